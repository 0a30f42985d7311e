/*
 * Resolves the activity for the launch or view intent through the package manager and builds it.
 * Robolectric's MediaPlayer never prepares by itself, so the view's prepared listener and the
 * activity's seek callback are called by hand before the main looper is idled and the result
 * printed.
 */
package es.welledex.vidente;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import es.welledex.vidente.stubs.MediaStoreProvider;

import java.io.File;
import java.net.URLConnection;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the app in Robolectric as Android does, from the launcher with the media
 * store serving a folder, or with a VIEW intent for a file, then plays the host's part of a
 * player that has prepared and prints what the screen shows.
 * mvn -B -q test -Dtest=Start -Dmedia=FOLDER_OR_FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void start() throws Exception
	{
		// The media property is required; without it new File(null) throws NullPointerException.
		final File media=new File(System.getProperty("media")).getAbsoluteFile();
		final Context context=RuntimeEnvironment.getApplication();
		Intent intent;
		if(media.isDirectory())
		{
			// MediaProvider lists the files under external storage, so this folder becomes the
			// library.
			ShadowEnvironment.setExternalStorageDirectory(media.toPath());
			intent=context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		}
		else
		{
			// The type is guessed from the extension and is null when unknown.
			intent=new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(media),
				URLConnection.guessContentTypeFromName(media.getName()));
		}
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		final String name=context.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		final Activity activity=Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
			.setup().get();

		final VideoView video=activity.findViewById(R.id.video);
		final MediaPlayer player=new MediaPlayer();
		// No path means nothing was queued, so there is no player to drive.
		if(shadowOf(video).getVideoPath()!=null)
		{
			shadowOf(video).getOnPreparedListener().onPrepared(player);
			((VidenteActivity)activity).onSeekComplete(player);
			// The name toast appears after 600 ms in VidenteActivityTest.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		}
		System.out.println("video view: "+shadowOf(video).getVideoPath());
		System.out.println("toast: "+ShadowToast.getTextOfLatestToast());
	}
}
