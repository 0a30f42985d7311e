/*
 * Tests VidenteActivity in Robolectric against a temporary folder that serves as external storage
 * and, through MediaStoreProvider, as the media library. Robolectric's player does nothing by
 * itself, so helpers fire the VideoView shadow's prepared, completion and error listeners, and
 * touch builds whole gestures on the main view from a shared clock. Each test launches a fresh
 * activity from a launcher or view intent; leave runs pause, stop and destroy, which the saving
 * tests need before reading preferences or relaunching.
 */
package es.welledex.vidente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListAdapter;

import es.welledex.vidente.stubs.MediaStoreProvider;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VidenteActivityTest
{
	@Rule
	public TemporaryFolder folder=new TemporaryFolder();

	private final Context context=RuntimeEnvironment.getApplication();
	private ActivityController<VidenteActivity> controller;
	private VidenteActivity activity;
	private CustomVideoView video;
	/**
	 * Event clock in ms; each gesture moves it on by its length plus 1000, so gestures never look
	 * like quick repeats unless a test winds it back, as the double tap does.
	 */
	private long time=10000;

	/** The media store holds a, b and C in folders that sort otherwise by path. */
	@Before
	public void media() throws IOException
	{
		ShadowEnvironment.setExternalStorageDirectory(folder.getRoot().toPath());
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// By path the order is b, y/C, z/a, while the playlist orders by bare name, case aside: a,
		// b, C; notes.txt is neither video nor audio and never appears.
		file("b.mp4");
		file("y/C.mp4");
		file("z/a.mp3");
		file("notes.txt");
	}

	private void file(String name) throws IOException
	{
		final File file=new File(path(name));
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	private String path(String name)
	{
		return new File(folder.getRoot(), name).getPath();
	}

	private SharedPreferences prefs()
	{
		// The preferences file the activity saves to; tests seed it before launch and read it
		// after leaving.
		return context.getSharedPreferences("VidenteActivity", Context.MODE_PRIVATE);
	}

	private void launch(Intent intent)
	{
		controller=Robolectric.buildActivity(VidenteActivity.class, intent).setup();
		activity=controller.get();
		video=activity.findViewById(R.id.video);
	}

	private void launch()
	{
		launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	private void leave()
	{
		controller.pause().stop().destroy();
	}

	private String playing()
	{
		return shadowOf(video).getVideoPath();
	}

	private MediaPlayer prepare()
	{
		final MediaPlayer player=new MediaPlayer();
		// This is the wrapper set by CustomVideoView, so it also hands the player's video size,
		// 0x0 unless set, to the activity.
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		return player;
	}

	/** The player prepares and reaches the position, so playback starts. */
	private void play()
	{
		activity.onSeekComplete(prepare());
	}

	private void complete()
	{
		shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
	}

	private void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Pointer 0 goes down on the first point, moves through the others, goes up on the last. */
	private void touch(long duration, float... xy)
	{
		final View main=activity.findViewById(R.id.main);
		final long down=time;
		time+=duration+1000;
		// Index of the last x. Event times are spread evenly: touch(100, 100, 100, 300, 100) sends
		// DOWN at down and UP at down+100*2/2; with three points the middle one sits at down+50.
		final int last=xy.length-2;
		for(int i=0;i<=last;i+=2)
		{
			final int action=(i==0)? MotionEvent.ACTION_DOWN: (i==last)? MotionEvent.ACTION_UP: MotionEvent.ACTION_MOVE;
			main.dispatchTouchEvent(MotionEvent.obtain(down, down+duration*i/last, action, xy[i], xy[i+1], 0));
		}
	}

	private void tap()
	{
		touch(50, 100, 100, 100, 100);
	}

	private AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void choose(int item)
	{
		shadowOf(dialog()).clickOnItem(item);
		// Idling runs the work the click posts to the main looper.
		idle(0);
	}

	private String toast()
	{
		return ShadowToast.getTextOfLatestToast();
	}

	/** Opens the settings menu and picks the item with that id. */
	private void settings(int id)
	{
		shadowOf(activity).clickMenuItem(R.id.settings);
		final ListAdapter items=dialog().getListView().getAdapter();
		for(int i=0;i<items.getCount();i++)
		{
			// Items are matched by id, so the order of the settings list does not matter.
			if(((MenuItem)items.getItem(i)).getItemId()==id) choose(i);
		}
	}

	@Test
	public void launchPlaysSavedFileAtItsPositionInPlaylistSortedByBareName()
	{
		prefs().edit().putString("CURFILE", path("y/C.mp4")).putInt("CURPOSITION", 7000).commit();
		launch();
		assertEquals(path("y/C.mp4"), playing());
		// Preparing alone restores the saved position; no seek completion is needed for it.
		prepare();
		assertEquals(7000, video.getCurrentPosition());
		// C is last in the sorted playlist a, b, C, so completion wraps to a and then b.
		complete();
		assertEquals(path("z/a.mp3"), playing());
		complete();
		assertEquals(path("b.mp4"), playing());
	}

	@Test
	public void viewIntentPlaysOneFileClosesOnCompletionAndSavesNothing()
	{
		launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(path("b.mp4")))));
		assertEquals(path("b.mp4"), playing());
		complete();
		assertTrue(activity.isFinishing());
		leave();
		assertTrue(prefs().getAll().isEmpty());
	}

	@Test
	public void playbackShowsNameAfterSeekMovesOnAtCompletionAndDropsFailingFile()
	{
		launch();
		play();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		// The name toast appears 600 ms after playback starts, not 599.
		idle(599);
		assertNull(toast());
		idle(1);
		assertEquals("a", toast());

		complete();
		assertEquals(path("b.mp4"), playing());
		// The failing file gets a notification and playback moves on to C.
		shadowOf(video).getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		final NotificationManager nm=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		final Notification note=shadowOf(nm).getAllNotifications().get(0);
		assertEquals("MediaPlayer error", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(path("y/C.mp4"), playing());
		complete();
		assertEquals(path("z/a.mp3"), playing());
	}

	@Test
	public void tapPausesAndResumesAndQuickSecondTapCloses()
	{
		launch();
		play();
		tap();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		assertEquals("a\npaused", toast());
		tap();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals("a", toast());
		// Winding the clock back puts this tap 50 ms after the last one ended, close enough to
		// count as a double tap.
		time-=1000;
		tap();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void horizontalSwipesMoveThroughPlaylistWrappingAtBothEnds()
	{
		launch();
		// A rightward swipe goes back and a leftward one forward: from a, the first entry, back
		// wraps to C; forward from C wraps to a.
		touch(100, 100, 100, 300, 100);
		assertEquals(path("y/C.mp4"), playing());
		touch(100, 300, 100, 100, 100);
		assertEquals(path("z/a.mp3"), playing());
		touch(100, 300, 100, 100, 100);
		assertEquals(path("b.mp4"), playing());
	}

	@Test
	public void verticalSwipesChangeMusicVolume()
	{
		launch();
		final AudioManager audio=(AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		// An upward swipe raises the music stream by one step, a downward one lowers it.
		touch(100, 100, 300, 100, 100);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		touch(100, 100, 100, 100, 300);
		touch(100, 100, 100, 100, 300);
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void diagonalSwipesSeekByTenSecondsOrGoBackAndOpenOptionsMenu()
	{
		launch();
		play();
		// A down-left swipe seeks forward 10 s from 0. Down-right seeks back: from 6000 it lands
		// on 0 in the same file, from 4000 it goes to the previous file.
		touch(100, 200, 100, 100, 200);
		assertEquals(10000, video.getCurrentPosition());
		video.seekTo(6000);
		touch(100, 100, 100, 200, 200);
		assertEquals(0, video.getCurrentPosition());
		assertEquals(path("z/a.mp3"), playing());
		video.seekTo(4000);
		touch(100, 100, 100, 200, 200);
		assertEquals(path("y/C.mp4"), playing());

		assertNull(shadowOf(activity).getOptionsMenu());
		// An up-right swipe opens the options menu.
		touch(100, 100, 200, 200, 100);
		assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.about));
	}

	@Test
	public void longPressPicksFileAndLoopCloses()
	{
		launch();
		// A still 1000 ms press opens the picker, whose items are the bare names in playlist
		// order.
		touch(1000, 100, 100, 100, 100);
		assertEquals("C", dialog().getListView().getAdapter().getItem(2));
		choose(1);
		assertEquals(path("b.mp4"), playing());
		// The press goes out to 300,300 and returns near its start, a loop that closes the app.
		touch(1000, 100, 100, 300, 300, 110, 100);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void emptyPlaylistPickerShowsEmptyMessage() throws IOException
	{
		ShadowEnvironment.setExternalStorageDirectory(folder.newFolder().toPath());
		launch();
		assertNull(playing());
		touch(1000, 100, 100, 100, 100);
		// On an empty playlist item 0 is the cancel entry, and picking it reports the empty
		// playlist.
		assertEquals("cancel", dialog().getListView().getAdapter().getItem(0));
		choose(0);
		assertEquals("The playlist is empty", toast());
	}

	@Test
	public void secondFingerRestartsCurrentFile()
	{
		launch();
		play();
		video.seekTo(8000);
		// A second pointer during the gesture stops playback; the next prepare starts the same
		// file from 0.
		activity.findViewById(R.id.main).dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 100, 0));
		activity.findViewById(R.id.main).dispatchTouchEvent(MotionEvent.obtain(time, time+50, MotionEvent.ACTION_POINTER_DOWN, 150, 100, 0));
		activity.findViewById(R.id.main).dispatchTouchEvent(MotionEvent.obtain(time, time+100, MotionEvent.ACTION_UP, 100, 100, 0));
		assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
		prepare();
		assertEquals(0, video.getCurrentPosition());
		assertEquals(path("z/a.mp3"), playing());
	}

	@Test
	public void stillPressShowsMediaControllerForFiveSeconds()
	{
		launch();
		// The media controller shows as one more window root, counted before and after.
		final int windows=WindowManagerGlobal.getInstance().getViewRootNames().length;
		touch(300, 100, 100, 100, 100);
		// A 300 ms still press shows it, and it is gone after 5000 ms.
		assertEquals(windows+1, WindowManagerGlobal.getInstance().getViewRootNames().length);
		idle(5000);
		assertEquals(windows, WindowManagerGlobal.getInstance().getViewRootNames().length);
	}

	@Test
	public void optionsMenuLoadsMediaStoreSourcesAndResets()
	{
		launch();
		// all_video holds b and C in that order, so completion moves from b to C; all_audio holds
		// only a, so completion plays it again.
		shadowOf(activity).clickMenuItem(R.id.all_video);
		assertEquals(path("b.mp4"), playing());
		complete();
		assertEquals(path("y/C.mp4"), playing());
		shadowOf(activity).clickMenuItem(R.id.reset);
		assertEquals(path("b.mp4"), playing());
		shadowOf(activity).clickMenuItem(R.id.all_audio);
		complete();
		assertEquals(path("z/a.mp3"), playing());
		shadowOf(activity).clickMenuItem(R.id.all_media);
		complete();
		assertEquals(path("b.mp4"), playing());
		shadowOf(activity).clickMenuItem(R.id.close);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionsMenuDialogsAndDirectoryPick() throws IOException
	{
		launch();
		shadowOf(activity).clickMenuItem(R.id.about);
		assertNotNull(dialog().findViewById(R.id.about_root));

		shadowOf(activity).clickMenuItem(R.id.directory);
		final Intent pick=shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("org.openintents.action.PICK_DIRECTORY", pick.getAction());
		file("pick.d/f.mp4");
		file("pick.d/e.txt");
		file("pick.d/d");
		file("pick.d/.hidden.mp4");
		file("pick.d/cover.jpg");
		shadowOf(activity).receiveResult(pick, VidenteActivity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path("pick.d")))));
		// The chosen directory is stored with a trailing slash.
		assertEquals(path("pick.d")+"/", prefs().getString("DIRBASE", null));
		// The directory playlist starts at d, a file without extension, and three completions
		// bring it back to d.
		assertEquals(path("pick.d/d"), playing());
		complete();
		complete();
		complete();
		assertEquals(path("pick.d/d"), playing());

		// With activity checking on, starting the directory picker fails as nothing handles it,
		// and the app shows a message instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadowOf(activity).clickMenuItem(R.id.directory);
		assertEquals("No file manager available", shadowOf(dialog()).getMessage());
	}

	@Test
	public void settingsMenuSetsVerboseClockAndOrientationAndReopensAfterCancel()
	{
		launch();
		settings(R.id.verbose);
		play();
		// After the verbose toggle no name toast appears at 600 ms.
		idle(600);
		assertNull(toast());

		final View small=activity.findViewById(R.id.clock_small);
		final View big=activity.findViewById(R.id.clock_big);
		settings(R.id.menu_clock);
		// Choice 1 shows the small clock, 2 the big one, and 0 hides the big one.
		choose(1);
		assertEquals(View.VISIBLE, small.getVisibility());
		assertEquals(View.INVISIBLE, big.getVisibility());
		settings(R.id.menu_clock);
		choose(2);
		assertEquals(View.INVISIBLE, small.getVisibility());
		assertEquals(View.VISIBLE, big.getVisibility());
		settings(R.id.menu_clock);
		choose(0);
		assertEquals(View.INVISIBLE, big.getVisibility());

		settings(R.id.menu_orientation);
		// Orientation choice 2 is landscape; 1, used in the saving test, is portrait.
		choose(2);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

		settings(R.id.menu_orientation);
		// Cancelling a settings submenu reopens the settings list, whose first item is verbose.
		dialog().cancel();
		idle(0);
		assertEquals(R.id.verbose, ((MenuItem)dialog().getListView().getAdapter().getItem(0)).getItemId());
	}

	@Test
	public void leavingSavesSettingsFileAndPositionForNextStart()
	{
		launch();
		settings(R.id.verbose);
		settings(R.id.menu_clock);
		choose(2);
		settings(R.id.menu_orientation);
		choose(1);
		// A leftward swipe moves from a to b, which with position 4000 is saved on leaving.
		touch(100, 300, 100, 100, 100);
		play();
		video.seekTo(4000);
		leave();

		launch();
		assertEquals(path("b.mp4"), playing());
		prepare();
		assertEquals(4000, video.getCurrentPosition());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.clock_big).getVisibility());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertEquals(false, prefs().getBoolean("VERBOSE", true));
	}

	@Test
	@Config(qualifiers="w480dp-h800dp")
	public void videoSizeFollowsSizeModeAndRotation()
	{
		launch();
		final MediaPlayer player=new MediaPlayer();
		// The shadow's size fields are set by reflection, since no real video is loaded.
		ReflectionHelpers.setField(shadowOf(player), "videoWidth", 320);
		ReflectionHelpers.setField(shadowOf(player), "videoHeight", 240);
		shadowOf(video).getOnPreparedListener().onPrepared(player);
		idle(100);
		assertSize(320, 240);
		settings(R.id.menu_size);
		choose(1);
		idle(100);
		// Mode 1 on 480x800: 480*240 < 800*320, so width limits, giving 480 by 240*480/320 = 360.
		assertSize(480, 360);

		RuntimeEnvironment.setQualifiers("w800dp-h480dp");
		controller.configurationChange();
		// On 800x480 mode 1 becomes height-limited: 320*480/240 = 640 by 480.
		idle(500);
		assertSize(640, 480);
		// An up-left swipe cycles the size mode: 1 to 2 fills 800x480, then 2 to 0 returns to
		// 320x240.
		touch(100, 200, 200, 100, 100);
		idle(100);
		assertSize(800, 480);
		touch(100, 200, 200, 100, 100);
		idle(100);
		assertSize(320, 240);
	}

	private void assertSize(int width, int height)
	{
		assertEquals(width+"x"+height, video.getMeasuredWidth()+"x"+video.getMeasuredHeight());
	}
}
