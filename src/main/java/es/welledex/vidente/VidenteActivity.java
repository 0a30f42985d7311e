/*
 * Plays a playlist of file paths one at a time in a CustomVideoView. The list comes from one of
 * three sources: a directory stored in preferences, the device media store (video, audio or both),
 * or a single file URI the activity was launched with. Touch gestures on the main view drive
 * playback: taps pause, swipes change file, volume, position or scale mode, and long presses open
 * the picker or close. Playback always runs move() to setVideoPath, then onPrepared seeks to the
 * stored position, then onSeekComplete starts it and schedules a name toast. Settings and the
 * current file are read in onResume and saved in onPause.
 */
package es.welledex.vidente;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VidenteActivity extends Activity
	implements OnTouchListener,
		OnErrorListener,
		OnCompletionListener,
		OnSeekCompleteListener,
		OnPreparedListener
{
	
// ================ constants and definitions section ================
	
	private static final String DIRBASE="DIRBASE";
	/**
	 * Preference keys, shared by savePreferences and onResume. DIRBASE, above, is written by
	 * setCurrentDir and holds either a directory path ending in '/' or one of the markers below.
	 */
	private static final String CURFILE="CURFILE";
	private static final String CURPOSITION="CURPOSITION";
	private static final String VERBOSE="VERBOSE";
	private static final String CLOCK="CLOCK";
	private static final String SCALEMODE="SCALEMODE";
	private static final String ORIENTATION="ORIENTATION";
	
	/**
	 * Stored under DIRBASE in place of a real path; getFiles turns each marker into a media store
	 * query instead of a directory listing.
	 */
	private static final String FAKEDIR_ALL_MEDIA="~ALLMEDIA";
	private static final String FAKEDIR_ALL_AUDIO="~ALLAUDIO";
	private static final String FAKEDIR_ALL_VIDEO="~ALLVIDEO";
	
	/**
	 * Matches a final extension: a dot, then one or more characters that are neither dot nor
	 * slash, at the end of input. It is compiled in onCreate and read by the static stripfilename,
	 * so onCreate must run first.
	 */
	private static Pattern patext;

	/**
	 * These values double as item indices in the orientationSettings dialog and are passed
	 * straight to setOrientation.
	 */
	private static final int ORIENTATION_AUTO=0;
	private static final int ORIENTATION_PORTRAIT=1;
	private static final int ORIENTATION_LANDSCAPE=2;
	
	/**
	 * TOUCH_SIMPLE is set when the first finger goes down, TOUCH_DOUBLE when any extra pointer
	 * goes down or up, and TOUCH_NONE after ACTION_UP or ACTION_CANCEL.
	 */
	private static final int TOUCH_NONE=0;
	private static final int TOUCH_SIMPLE=1;
	private static final int TOUCH_DOUBLE=2;

	/**
	 * These values double as item indices in the clockSettings dialog.
	 */
	private static final int CLOCK_NONE=0;
	private static final int CLOCK_SMALL=1;
	private static final int CLOCK_BIG=2;
	
// ================ object members section ================
	
// preferences
	private int scalemode=0;
	private boolean from_uri=false;
	private boolean verbose=true;
	private int clock=CLOCK_NONE;
	/**
	 * One of the ORIENTATION_* values, assigned only in setOrientation.
	 */
	private int orientation;

// views
	private CustomVideoView videoview;
	
	/**
	 * Created on first need in onTouch, then re-anchored and reused.
	 */
	private MediaController controller;
	
// status flags
	private boolean backtosettings=false;

// screen and input management
	private int min_swipe;
	/**
	 * min_swipe, above, is the system touch slop in pixels; these timeouts are in milliseconds.
	 * All three are refreshed on every resume.
	 */
	private int double_tap_timeout;
	private int long_press_timeout;
	/**
	 * Display size in pixels from getScreenDims, also handed to the video view.
	 */
	private int dwidth;
	private int dheight;
	/**
	 * xini/yini hold the first-down point. xmin..ymax form the bounding box of pointer 0's path,
	 * grown in ACTION_MOVE, which lets ACTION_UP tell a back-and-forth scribble from a straight
	 * swipe.
	 */
	private float xini;
	private float xmin;
	private float xmax;
	private float yini;
	private float ymin;
	private float ymax;
	/**
	 * Event time of the last tap that reached toggleVideoPause; the next tap is compared with it
	 * to spot a double tap.
	 */
	private long lastevtime;
	private int touch_action_type;
	/**
	 * True means the current gesture must not trigger a single-finger action; multi-pointer and
	 * cancel events set it.
	 */
	private boolean touch_action_done=true;
	/**
	 * Set by the diagonal seek swipes so that the next onSeekComplete skips its name toast;
	 * onSeekComplete then clears it.
	 */
	private boolean touch_seek=false;

// file and directory to be played
	private String currentdir;
	/**
	 * Full paths, sorted by bare name; current indexes into this list and is -1 when nothing is
	 * selected.
	 */
	private ArrayList<String> files;
	private int current=-1;

// current video state
	private int position=0;
	/**
	 * position is the time in ms that onPrepared seeks to for the next loaded file, and it is also
	 * saved as CURPOSITION.
	 */
	private boolean video_paused=false;
	
// UI, toasting and notifications
	private Toast toast;
	/**
	 * The handler is created in onSeekComplete. The delayed name toast is the only thing ever
	 * posted to it, so removeCallbacksAndMessages(null) cancels that toast.
	 */
	private Handler handler;
	private String empty_playlist;
	private String paused;

// other services
	private AudioManager audiomanager;
	
// ================ class life-cycle section ================
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
		View mainview=findViewById(R.id.main);
        // The main view takes every touch and hosts the settings context menu that settings() and
        // SubdialogListener reopen.
        mainview.setOnTouchListener(this);
        registerForContextMenu(mainview);
        
        videoview=(CustomVideoView)findViewById(R.id.video);
		videoview.setOnPreparedListener(this);
        videoview.setOnErrorListener(this);
        videoview.setOnCompletionListener(this);
        videoview.setActivity(this);

		empty_playlist=getString(R.string.empty_playlist);
		paused=getString(R.string.paused);

		// For example, "/sdcard/a.b/clip.mp4" matches ".mp4", while "/sdcard/a.b/clip" has no
		// match because the class excludes '/'.
		if(patext==null) patext=Pattern.compile("\\.[^\\./]+\\z");	// to get a file name without extension
		
        boolean load=true;
        Intent intent=getIntent();
        Uri data=intent.getData();
        if(data!=null && !data.equals(Uri.EMPTY))
		{
			String scheme=data.getScheme();
			if(scheme!=null && scheme.equals("file"))
			{
				currentdir="";
				files=new ArrayList<String>();
				files.add(data.getPath());
				from_uri=true;
				load=false;
			}
		}
		if(load) getFiles();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		getScreenDims();
        final ViewConfiguration vc=ViewConfiguration.get(this);
        min_swipe=vc.getScaledTouchSlop();
		double_tap_timeout=ViewConfiguration.getDoubleTapTimeout();
		long_press_timeout=ViewConfiguration.getLongPressTimeout();
		
// loading preferences
		SharedPreferences prefs=getPreferences(MODE_PRIVATE);
		verbose=prefs.getBoolean(VERBOSE, verbose);
		// getInt throws ClassCastException if the key holds another type; the catch then keeps the
		// current clock value.
		try
		{
			clock=prefs.getInt(CLOCK, clock);
		}
		catch(Exception e)
		{}
		setOrientation(prefs.getInt(ORIENTATION, ORIENTATION_AUTO));
		scalemode=prefs.getInt(SCALEMODE, 0);
		videoview.setScaleMode(scalemode);
	    
		updateClockVisibility();	// just initial

		// If the saved file is in the list, playback resumes at its index and saved position. For
		// example, with CURFILE "/v/b.mp4" at 42000 ms and files [a, b, c], current becomes 1 and
		// move(0,42000) reloads b for onPrepared to seek. Otherwise an index kept from an earlier
		// resume is reused with the last position, or index 0 is used at 0 ms.
		if(files!=null && files.size()>0)
		{
// restoring current video
			final String curfile=prefs.getString(CURFILE, null);
			if(curfile!=null)
			{
				final int cur=files.indexOf(curfile);
				if(cur>=0)
				{
					current=cur;
					position=prefs.getInt(CURPOSITION, 0);
				}
			}
			if(current<0)
			{
				current=0;
				move(0,0);
			}
			else
			{
	        	move(0,position);
			}
		}
		// Keeps the first tap after resuming from being taken as the second tap of a double tap.
		lastevtime=0;
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// If the user paused, toggleVideoPause already stored the position; otherwise the live
		// position is taken, or 0 if nothing is playing. onResume's move() loads the file again
		// after stopPlayback.
		if(!video_paused)
		{
			position=(videoview.isPlaying())? videoview.getCurrentPosition(): 0;
		}
		videoview.stopPlayback();
		
		// After this, preferences are saved only for playlist sessions, so a URI-launched file
		// never replaces the stored current file.
		toastcancel();

// saving preferences
		if(!from_uri) savePreferences();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newconf)
	{ 
		super.onConfigurationChanged(newconf);
		
		// Re-measuring is posted on a new main-thread Handler and runs 500 ms later. It then gives
		// the display size to the view and recomputes the video size.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				getScreenDims();
				videoview.updateVideoSize();
				updateScaleMode();
			}
		}, 500);
	}
	
	private void getScreenDims()
	{
		final DisplayMetrics metrics=new DisplayMetrics(); 
		// Reads the default display's pixel size; the view receives it for its scale-mode sizing.
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		dwidth=metrics.widthPixels;
		dheight=metrics.heightPixels;
		videoview.setDisplaySize(dwidth,dheight);
	}

// ================ event handling section ================	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuinfo)
	{
		super.onCreateContextMenu(menu, view, menuinfo);
		MenuInflater inflater=getMenuInflater();
		inflater.inflate(R.menu.settingsmenu, menu);
		menu.setHeaderTitle(R.string.menu_settings);
		
		// The context menu is inflated on each opening, so the checkable verbose item shows the
		// current flag every time.
		MenuItem menuitem=menu.findItem(R.id.verbose);
		if(menuitem!=null) menuitem.setChecked(verbose);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Each dialog-opening entry builds a SubdialogListener, whose constructor sets
		// backtosettings, so leaving that dialog without a choice reopens this menu. Every id
		// returns true, unknown ones included.
		final int sel=item.getItemId();
		switch(sel)
		{
			case R.id.verbose:
				verbose=!verbose;
				item.setChecked(verbose);
				break;
			case R.id.menu_clock:
				clockSettings();
				break;
			case R.id.menu_size:
				sizeSettings();
				break;
				
			case R.id.menu_orientation:
				orientationSettings();
				break;

		}
		return true;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        
        MenuItem menuitem=menu.findItem(R.id.verbose);
		if(menuitem!=null) menuitem.setChecked(verbose);

        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id=item.getItemId();
		switch(id)
		{
			case R.id.about:
				about();
				break;
			case R.id.settings:
				settings();
				break;
	
			case R.id.select:
				selectFile();
				break;
			case R.id.directory:
				changedir();
				break;
			// These entries rebuild the playlist from the media store, store the matching marker
			// as current directory, and start at the first sorted entry.
			case R.id.all_video:
				getVideoFiles();
				moveToFirst();
				break;
			case R.id.all_audio:
				getAudioFiles();
				moveToFirst();
				break;
			case R.id.all_media:
				getMediaFiles();
				moveToFirst();
				break;
			case R.id.reset:
				reset();
				break;

			case R.id.close:
				finish();
				break;
			default:
				return super.onOptionsItemSelected(item);
				
		}
		return true;
    }
	
	private void clockSettings()
	{
		final CharSequence[] items=
		{
			getString(R.string.menulabel_showclock_none),
			getString(R.string.menulabel_showclock_small),
			getString(R.string.menulabel_showclock_big),
		};
		final AlertDialog.Builder builder=new Builder(this);
		builder.setTitle(R.string.menu_showclock);

		final ClockDialogListener listener=new ClockDialogListener();
		// The current clock value serves as the checked index. The listener handles both item
		// clicks and dismissal.
		builder.setSingleChoiceItems(items, clock, listener);
		
		final AlertDialog dialog=builder.create();
		dialog.setOnDismissListener(listener);
		dialog.show();
	}
	
	private void orientationSettings()
	{
		final CharSequence[] items=
		{
			getString(R.string.orientation_auto),
			getString(R.string.orientation_portrait),
			getString(R.string.orientation_landscape),
		};
		final AlertDialog.Builder builder=new Builder(this);
		builder.setTitle(R.string.menu_orientation);

		final OrientationDialogListener listener=new OrientationDialogListener();
		// The current orientation value serves as the checked index.
		builder.setSingleChoiceItems(items, orientation, listener);
		
		final AlertDialog dialog=builder.create();
		dialog.setOnDismissListener(listener);
		dialog.show();
	}
	
	private void sizeSettings()
	{
		final CharSequence[] items=
		{
			getString(R.string.size_original),
			getString(R.string.size_expand),
			getString(R.string.size_full),
		};
		final AlertDialog.Builder builder=new Builder(this);
		builder.setTitle(getString(R.string.menu_size));

		final SizeDialogListener listener=new SizeDialogListener();
		// The current scale mode serves as the checked index.
		builder.setSingleChoiceItems(items, scalemode, listener);
		
		final AlertDialog dialog=builder.create();
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	private void selectFile()
	{
		final AlertDialog.Builder builder=new Builder(this);
		builder.setTitle("pick a file");
		CharSequence[] items=null;
		final int n=(files==null)? 0: files.size();
		// Names are listed in playlist order, so the clicked index is also an index into files.
		// With an empty list, the lone cancel entry is out of range in FileDialogListener and gets
		// the empty-playlist toast.
		if(n>0)
		{
			items=new CharSequence[n];
			
			for(int i=0;i<n;i++)
			{
				items[i]=stripfilename(files.get(i));
			}
		}
		else
		{
			items=new CharSequence[1];
			items[0]=getString(R.string.cancel);
		}
		builder.setItems(items, new FileDialogListener());
		final AlertDialog dialog=builder.create();
		dialog.show();
	}

	private void settings()
	{
		// The settings menu is the main view's context menu, opened here by code.
		openContextMenu(findViewById(R.id.main));
	}
	
	private void about()
	{
		final LayoutInflater inflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout=inflater.inflate(R.layout.about, (ViewGroup)findViewById(R.id.about_root));
		final AlertDialog.Builder builder=new Builder(this);
		builder.setTitle(R.string.about_title);
		builder.setView(layout);
        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener()
        {
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
        });
		builder.show();
	}

	public boolean onTouch(View view, MotionEvent ev)
	{
		final int action=ev.getAction();
		// Masking drops the pointer-index bits so that multi-touch actions match the base
		// constants.
		final int actiontype=action&MotionEvent.ACTION_MASK;
		switch(actiontype)
		{
			// A second finger turns the gesture into a two-finger one. Single-finger actions are
			// then disabled, and the final ACTION_UP restarts the current file from 0 ms.
			case MotionEvent.ACTION_POINTER_DOWN:
				touch_action_type=TOUCH_DOUBLE;
				touch_action_done=true;
				break;

			case MotionEvent.ACTION_POINTER_UP:
				touch_action_type=TOUCH_DOUBLE;
				touch_action_done=true;
				break;
				
			case MotionEvent.ACTION_DOWN:
			{
				final float x=ev.getX();
				xini=xmin=xmax=x;
				final float y=ev.getY();
				yini=ymin=ymax=y;
				touch_action_done=false;
				touch_action_type=TOUCH_SIMPLE;
			}	break;
			
			case MotionEvent.ACTION_UP:
				// A press longer than the long-press timeout either closes the activity or opens
				// the picker. It closes if it scribbled (net move under 50 px, path range over 100
				// px) and opens the picker otherwise. For example, going 300 px right and back to
				// 20 px from start closes. A tap under 200 ms within the slop toggles pause.
				if(!touch_action_done && touch_action_type!=TOUCH_NONE)
				{
					final long evtime=ev.getEventTime();
					final long duration=evtime-ev.getDownTime();
					final float xmove=ev.getX()-xini;
					final float ymove=ev.getY()-yini;
					final float move=(float)Math.sqrt(xmove*xmove+ymove*ymove);
					final float xrange=xmax-xmin;
					final float yrange=ymax-ymin;
					final float range=(float)Math.sqrt(xrange*xrange+yrange*yrange);

					if(duration>long_press_timeout)
					{
						if(move<50 && range>100)
							finish();
						else
							selectFile();
					}
					else if(duration<200 && move<min_swipe && range<min_swipe)
					{
						toggleVideoPause(evtime);
					}
					else
					{
						// The dominant axis must exceed twice the other. Down lowers volume, up
						// raises it, right goes to the previous file and left to the next.
						// Diagonals: up-right opens options, up-left cycles scale mode, down-right
						// seeks back 10 s, down-left forward 10 s. For example, xmove=-120 and
						// ymove=-20 gives move(1,0).
						final float axmove=Math.abs(xmove);
						final float aymove=Math.abs(ymove);
						if(aymove>min_swipe || axmove>min_swipe)
						{
							if(aymove>2*axmove) // to avoid undesired events
							{
								if(ymove>0)
									volumeDown();
								else
									volumeUp();
							}
							else if(axmove>2*aymove)
							{
								move((xmove>0)? -1: 1, 0);
							}
							else if(xmove>min_swipe && ymove<-min_swipe)
							{
								openOptionsMenu();
							}
							else if(xmove<-min_swipe && ymove<-min_swipe)
							{
								toggleScaleMode();
							}
							else if(xmove>min_swipe && ymove>min_swipe)
							{
								touch_seek=true;
								movePosition(-10000);
							}
							else if(xmove<-min_swipe && ymove>min_swipe)
							{
								touch_seek=true;
								movePosition(10000);
							}
						}
						else
						{
							// Reached when both net components stay within the slop but the press
							// was no quick tap, such as a 300 ms still press. The media controller
							// is shown for 5 s.
							if(controller==null) controller=new MediaController(this);
							controller.setAnchorView(view);
							controller.setMediaPlayer(videoview);
							controller.show(5000);
						}
					}
				}
				else if(touch_action_type==TOUCH_DOUBLE)
				{
					move(0,0);
				}
				// Every ACTION_UP ends the gesture, whatever was done.
				touch_action_type=TOUCH_NONE;
				break;
				
			case MotionEvent.ACTION_MOVE:
				if(!touch_action_done)
				{
					// Only pointer id 0 grows the bounding box, and batched historical samples are
					// included so that a fast stroke keeps its extremes.
					final int hist=ev.getHistorySize();
					final int n=ev.getPointerCount();
					for(int i=0;i<n;i++)
					{
						if(ev.getPointerId(i)==0)
						{
							for(int h=0;h<hist;h++)
							{
								final float x=ev.getHistoricalX(i,h);
								final float y=ev.getHistoricalY(i,h);
								if(x<xmin) xmin=x;
								if(x>xmax) xmax=x;
								if(y<ymin) ymin=y;
								if(y>ymax) ymax=y;
							}
							{
								final float x=ev.getX(i);
								final float y=ev.getY(i);
								if(x<xmin) xmin=x;
								if(x>xmax) xmax=x;
								if(y<ymin) ymin=y;
								if(y>ymax) ymax=y;
							}
						}
					}
				}
				break;
				
			case MotionEvent.ACTION_CANCEL:
				touch_action_type=TOUCH_NONE;
				touch_action_done=true;
				break;
				
		}
		return true;
	}
	
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
// Remove the file from the list and play next
		notify("MediaPlayer error", "File: "+getCurrentName());
		mp.reset();
		if(files!=null && current>=0 && current<files.size())
		{
			files.remove(current);
			move(0,0);
		}
		return true;
	}
	
	public void onPrepared(MediaPlayer player)
	{
		// The seek listener is set on each prepared player. The seek to the stored position comes
		// first, and onSeekComplete starts playback.
		player.setOnSeekCompleteListener(this);
        if(current>=0) videoview.seekTo(position);
	}
	
	public void onSeekComplete(MediaPlayer player)
	{
// resuming playback once the seek has completed
		if(!video_paused) videoview.start();

		String name=getCurrentName();
		// The name toast appears 600 ms after the seek when verbose, unless a swipe seek or the
		// visible controller caused it. Any earlier pending toast is dropped first. Swipe seeks
		// also land here, so they resume playback unless the user paused.
		if(verbose && name!=null && !touch_seek && !controllerIsShowing())
		{
			if(handler==null)
			{
				handler=new Handler();
			}
			else
			{
				handler.removeCallbacksAndMessages(null);
			}
			handler.postDelayed(
				new Runnable()
				{
					public void run()
					{
						toastcurrent();
					}
				},
				600
			);
		}
		touch_seek=false;
	}
	
	public void callbackSize(int width, int height)
	{
		// Forces the view to re-measure and redraw after a size change.
		videoview.requestLayout();
		videoview.invalidate();
	}
	
	private void setScaleMode(int mode)
	{
		// Stores the mode the view returns rather than the one requested.
		scalemode=videoview.setScaleMode(mode);
		videoview.updateVideoSize();
		updateScaleMode();
	}
	
	private void toggleScaleMode()
	{
		scalemode=videoview.nextScaleMode();
		videoview.updateVideoSize();
		updateScaleMode();
	}
	
	private void updateScaleMode() {}
	
	/**
	 * A lone URI file closes the activity; a playlist moves on, wrapping from the last file to the
	 * first.
	 */
	public void onCompletion(MediaPlayer player)
	{
		if(from_uri)
			finish();
		else
			move(1, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch(requestCode)
		{
			// Request code 1 is the directory pick started in changedir. existsDir yields the path
			// with a trailing '/' or null if it is not an existing directory.
			case 1:
				if(resultCode==RESULT_OK && intent!=null)
				{
					final Uri uri=intent.getData();
					if(uri!=null)
					{
						final String dirname=existsDir(uri.getPath());
						setCurrentDir(dirname);
						getFiles();
						moveToFirst();
						// Saved at once, so the new directory's first file and position are
						// stored.
						savePreferences();
					}
				}
		}
	}
	
	class ClockDialogListener extends SubdialogListener implements OnClickListener
	{
		public void onClick(DialogInterface dialog, int item)
		{
			changeClockMode(item);
			// done() clears backtosettings before dismissing, so a confirmed choice does not
			// reopen the settings menu.
			done(dialog);
		}
	}
	
	class OrientationDialogListener extends SubdialogListener implements OnClickListener
	{
		public void onClick(DialogInterface dialog, int item)
		{
			setOrientation(item);
			done(dialog);
		}
	}

	class SizeDialogListener extends SubdialogListener implements OnClickListener
	{
		public void onClick(DialogInterface dialog, int item)
		{
			// Any index other than 1 or 2 falls back to mode 0.
			int mode;
			switch(item)
			{
				case 1:
					mode=1;
					break;
				case 2:
					mode=2;
					break;
				default:
					mode=0;
					break;
			}
			setScaleMode(mode);
			done(dialog);
		}
	}
	
	/**
	 * Shares the activity's backtosettings flag. The constructor sets it, done() clears it, and a
	 * dismissal with the flag still set, such as back or an outside touch, reopens the settings
	 * context menu.
	 */
	class SubdialogListener implements DialogInterface.OnDismissListener
	{
		public SubdialogListener()
		{
			backtosettings=true;
		}
		
		protected void done(DialogInterface dialog)
		{
			backtosettings=false;
			dialog.dismiss();
		}
		
		public void onDismiss(DialogInterface dialog)
		{
			if(backtosettings) openContextMenu(findViewById(R.id.main));
			backtosettings=false;
		}
	}
	
	private void setOrientation(int orientation)
	{
		// Values outside the three constants leave the requested orientation unchanged but are
		// still stored.
		switch(orientation)
		{
			case ORIENTATION_PORTRAIT:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				break;
			case ORIENTATION_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case ORIENTATION_AUTO:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;
		}
		this.orientation=orientation;
	}
	
	class FileDialogListener implements OnClickListener
	{
			public void onClick(DialogInterface dialog, int item)
			{
				dialog.dismiss();
				final int n=(files==null)? 0: files.size();
				// Valid because selectFile built its items in the order of files.
				if(item<n)
				{
					current=item;
					move(0, 0);
				}
				else
				{
					toastmsgEmpty();
				}
			}
	}
	
	private void changeClockMode(int newclock)
	{
		// The views are only touched when the mode actually changes.
		if(clock!=newclock)
		{
			clock=newclock;
			updateClockVisibility();
		}
	}
	
	private void updateClockVisibility()
	{
		final View clockviewsmall=findViewById(R.id.clock_small);
		final View clockviewbig=findViewById(R.id.clock_big);
		// At most one of the two clock views is visible; an unknown value leaves both as they
		// were.
		switch(clock)
		{
			case CLOCK_NONE:
				clockviewsmall.setVisibility(View.INVISIBLE);
				clockviewbig.setVisibility(View.INVISIBLE);
				break;
			case CLOCK_SMALL:
				clockviewsmall.setVisibility(View.VISIBLE);
				clockviewbig.setVisibility(View.INVISIBLE);
				break;
			case CLOCK_BIG:
				clockviewsmall.setVisibility(View.INVISIBLE);
				clockviewbig.setVisibility(View.VISIBLE);
				break;
		}
	}
	
// ================ class private methods section ================
	
	private void move(int n, int newpos)
	{
		// Cancels any visible or pending name toast first. The step wraps in both directions: with
		// 3 files, current 2 and n=1 gives 0, and current 0 and n=-1 gives 2. n=0 reloads the
		// current file. position is set here and read by onPrepared once the new path is prepared.
		toastcancel();
		if(handler!=null) handler.removeCallbacksAndMessages(null);
		
		final int nfiles=(files==null)? 0: files.size();
		if(nfiles!=0)
		{
			current+=n;
			
			if(current>=nfiles) current=0;
			else if(current<0) current=nfiles-1;

			String filename=getCurrentFile();
			if(filename!=null)
			{
				videoview.stopPlayback();
				videoview.setVideoPath(filename);
				position=newpos;
			}
		}
		else
		{
			toastmsgEmpty();
		}
	}
	
	private void moveToFirst()
	{
		// -1 plus the step of 1 lands on index 0.
		current=-1;
		move(1, 0);
	}

	private void movePosition(int offset)
	{
		if(current>=0)	// there is a file playing
		{
			int curpos=videoview.getCurrentPosition();
			if(curpos>=0)	// the current position is known
			{
				int newpos=curpos+offset;
				// Back seeks that would go below 0 clamp to 0 if over half the offset has played,
				// else go to the previous file. Example: at 7000 ms, -10000 gives 0; at 4000 ms it
				// moves to the previous file.
				if(newpos<0 && curpos>-offset/2) newpos=0;
				if(newpos>=0)
				{
					videoview.seekTo(newpos);
				}
				else
				{
					move(-1,0); // previous
				}
			}
		}
	}
	
	private void toggleVideoPause(long evtime)
	{
		// A second tap inside the double-tap timeout of the last toggling tap closes the activity.
		if(evtime-lastevtime<double_tap_timeout)
		{
			finish();
		}
		else
		{
			lastevtime=evtime;

			String name=getCurrentName();
			if(name==null)
			{
				toastmsgEmpty();
			}
			else
			{
				// A player that is not playing and not marked paused is treated as paused, so this
				// tap starts it.
				if(!video_paused && !videoview.isPlaying())
					video_paused=true;

				if(video_paused)
				{
					videoview.start();
					video_paused=false;
				}
				else
				{
					// The position is stored on pause so that onPause keeps it.
					position=videoview.getCurrentPosition();
					videoview.pause();
					video_paused=true;
				}
				toastname(name);
			}
		}
	}
	
	private void toastcancel()
	{
		if(toast!=null) toast.cancel();
	}
	
	private void toastmsg(CharSequence text)
	{
		// A pending delayed name toast is dropped so it cannot replace this message.
		if(handler!=null)
		{
			handler.removeCallbacksAndMessages(null);
		}
		if(toast==null)
		{
			// One Toast is reused. On first creation its default layout's text view is centred so
			// that the two-line "name, paused" text lines up.
			toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
			LinearLayout toastlayout=(LinearLayout)toast.getView();
			TextView toasttext=(TextView)toastlayout.getChildAt(0);
			toasttext.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		else
		{
			toastcancel();
		}
		toast.setText(text);
		toast.show();
	}
	
	private void toastname(String name)
	{
		// Verbose shows the name plus a paused line. Quiet mode shows only the paused text, or
		// hides the toast while playing.
		if(verbose)
		{
			toastmsg(name+((video_paused)? "\n"+paused: ""));
		}
		else
		{
			if(video_paused)
				toastmsg(paused);
			else
				toastcancel();
		}
	}
		
	private void toastcurrent()
	{
		String name=getCurrentName();
		if(name!=null) toastname(name);
	}
	
	private void toastmsgEmpty()
	{
		toastmsg(empty_playlist);
	}

	private void notify(String title, String msg)
	{
		NotificationManager nm=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// Fixed id 0 means each error notification replaces the last; it clears itself when tapped
		// and carries an empty intent.
		Notification note=new Notification(R.drawable.icon, title, System.currentTimeMillis());
		note.flags|=Notification.FLAG_AUTO_CANCEL;
		
		note.setLatestEventInfo(getApplicationContext(), title, msg, PendingIntent.getActivity(this, 0, new Intent(), 0));
		nm.notify(0, note);
	}

	private void volumeMove(int how)
	{
		toastcancel();
		if(audiomanager==null)
		{
			audiomanager=(AudioManager)getSystemService(AUDIO_SERVICE);
		}
		// Moves the music stream one step; the system volume UI is shown only in verbose mode.
		audiomanager.adjustStreamVolume(AudioManager.STREAM_MUSIC,how,(verbose)? AudioManager.FLAG_SHOW_UI: 0);
	}
	
	private void volumeUp()
	{
		volumeMove(AudioManager.ADJUST_RAISE);
	}
	
	private void volumeDown()
	{
		volumeMove(AudioManager.ADJUST_LOWER);
	}
	
	private boolean controllerIsShowing()
	{
		return (controller!=null && controller.isShowing());
	}
	
	private void savePreferences()
	{
		SharedPreferences.Editor edprefs=getPreferences(MODE_PRIVATE).edit();
		edprefs.putBoolean(VERBOSE, verbose);
		edprefs.putInt(CLOCK, clock);
		edprefs.putInt(ORIENTATION, orientation);
		edprefs.putInt(SCALEMODE, scalemode);
		// Current file and position are saved only while an entry is selected; otherwise both are
		// removed so the next resume starts at index 0.
		if(current>=0)
		{
			edprefs.putString(CURFILE, getCurrentFile());
			edprefs.putInt(CURPOSITION, position);
		}
		else
		{
			edprefs.remove(CURFILE);
			edprefs.remove(CURPOSITION);
		}
		edprefs.commit();
	}
	
	private void changedir()
	{
// asks an external file manager for a directory
		try
		{
			// Asks another app for a directory through the pick-directory action; the answer
			// arrives in onActivityResult with request code 1. A dialog is shown if no app handles
			// it.
			Intent dirintent=new Intent("org.openintents.action.PICK_DIRECTORY");
		    dirintent.putExtra("org.openintents.extra.TITLE", getString(R.string.directory_select));
		    dirintent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.directory_use));
		    startActivityForResult(dirintent, 1);
		}
		catch(ActivityNotFoundException e)
		{
			new AlertDialog.Builder(this)
				.setMessage("No file manager available")
				.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				})
				.show();
		}
	}
	
	private void reset()
	{
		if(videoview!=null) videoview.stopPlayback();
		// With currentdir cleared, the list is rebuilt only from the stored DIRBASE.
		currentdir=null;
		getFiles();
		moveToFirst();
	}
	
// ================ static methods section ================
	
	private static String stripfilename(String name)
	{
		// The extension is cut before the directory part: "/sdcard/Movies/trip.day1.mp4" becomes
		// "trip.day1".
		Matcher m=patext.matcher(name); 
		if(m.find())
		{
			name=name.substring(0,m.start());
		}
		final int p=name.lastIndexOf('/');
		if(p>=0) name=name.substring(p+1);
		return name;
	}

// ================ filesystem scanning methods section ================
	
	private String getCurrentName()
	{
		String name=getCurrentFile();
		if(name!=null) name=stripfilename(name);
		return name;
	}

	private String getCurrentFile()
	{
		// Null when there is no list or the index is out of range.
		return (files!=null && current>=0 && current<files.size())? files.get(current): null;
	}
	
	private void getFiles()
	{
		files=null;
		String dirname=getInitialDir();
		// A missing DIRBASE or the all-media marker loads both media queries.
		if(dirname==null ||  dirname.equals(FAKEDIR_ALL_MEDIA))
		{
			getMediaFiles();
		}
		else if(dirname.equals(FAKEDIR_ALL_AUDIO))
		{
			getAudioFiles();
		}
		else if(dirname.equals(FAKEDIR_ALL_VIDEO))
		{
			getVideoFiles();
		}
		else
		{
			try
			{
				File dir=new File(dirname);
				currentdir=dirname;
				if(dir!=null && dir.exists())
				{
					// Lists the directory without names starting with '.' or ending in ".jpg",
					// then prefixes each with currentdir, which needs a trailing '/'. If list()
					// returns null, Arrays.asList throws; the empty catch then leaves files null,
					// which plays as an empty list.
					files=new ArrayList<String>(Arrays.asList(dir.list(
						new FilenameFilter()
						{
							@Override
							public boolean accept(File dirfile, String name)
							{
								return (!name.substring(0,1).equals(".") && !name.endsWith(".jpg"));
							}
						}
					)));
					if(files!=null && files.size()!=0)
					{
						final ArrayList<String> nfiles=new ArrayList<String>();
						for(int i=0;i<files.size();i++)
						{
							nfiles.add(currentdir+files.get(i));
						}
						files=nfiles;
					}
				}
				sortfiles();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	private void getVideoFiles()
	{
		setCurrentDir(FAKEDIR_ALL_VIDEO);
		files=addMediaFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DATA, null);
		sortfiles();
	}
	
	private void getAudioFiles()
	{
		setCurrentDir(FAKEDIR_ALL_AUDIO);
		files=addMediaFiles(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.DATA, null);
		sortfiles();
	}
	
	private void getMediaFiles()
	{
		setCurrentDir(FAKEDIR_ALL_MEDIA);
		// Videos are collected first, audio is appended to the same list, and then all are sorted
		// together by name.
		files=addMediaFiles(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.VideoColumns.DATA, null);
		files=addMediaFiles(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.AudioColumns.DATA, files);
		sortfiles();
	}
	
	private ArrayList<String> addMediaFiles(Uri uri, String data, ArrayList<String> files)
	{
		try
		{
// gets Media files
			int count=0;
			{
				final String[] columns={data};
				// The cursor's lifetime is tied to the activity by managedQuery.
				final Cursor mediacursor=managedQuery(uri, columns, null, null, null);
				if(mediacursor!=null) count=mediacursor.getCount(); 
				if(count>0)
				{
					// The list is only created when rows exist, so this returns null when the
					// query is empty and no list was passed. An exception keeps whatever was
					// gathered.
					if(files==null) files=new ArrayList<String>();
					final int column=mediacursor.getColumnIndexOrThrow(data);
					for(int i=0;i<count;i++)
					{
						mediacursor.moveToPosition(i);
						files.add(mediacursor.getString(column));
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		return files;
	}

	private void sortfiles()
	{
		if(files!=null && files.size()!=0)
		{
			Collections.sort(files, new Comparator<String>()
			{
				public int compare(String s1, String s2)
				{
					// Compares bare names without case, ignoring directories: "/b/Alpha.mp4" sorts
					// before "/a/beta.mp3".
					return stripfilename(s1).compareToIgnoreCase(stripfilename(s2));
				}
			});
		}
	}

	private void setCurrentDir(String dirname)
	{
		// DIRBASE is written only when the value differs, with null handled. Choosing the same
		// source again shows "Not changed", though callers still rebuild the list.
		if(
			(currentdir!=null && (dirname==null || !currentdir.equals(dirname))) ||
			(currentdir==null && dirname!=null)
		)
		{
			SharedPreferences.Editor edprefs=getPreferences(MODE_PRIVATE).edit();
			edprefs.putString(DIRBASE, dirname);
			edprefs.commit();
			
			currentdir=dirname;
		}
		else
		{
			toastmsg("Not changed");
		}
	}
	
	private String getInitialDir()
	{
		return getPreferences(MODE_PRIVATE).getString(DIRBASE, null);
	}

	private String existsDir(String dirname)
	{
		File dir=null;
		try
		{
			dir=new File(dirname);
		}
		catch(Exception e)
		{
		}
		// Returns the path with a trailing '/' only for an existing directory, else null; new
		// File(null) throws and is caught.
		dirname=(dir!=null && dir.exists() && dir.isDirectory())? dir.getPath()+"/": null;
		return dirname;
	}
}
