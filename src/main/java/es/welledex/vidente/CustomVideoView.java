/*
 * Measures the video view from three inputs kept in fields: the video's size, captured when the
 * player prepares, the display size, which the activity sets, and the mode. setActivity must come
 * before the player prepares, since the prepared callback calls back into the activity;
 * updateVideoSize then triggers onMeasure.
 */
package es.welledex.vidente;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * A VideoView whose size follows the size mode: 0 the video's own size, 1 the largest size that
 * fits the display keeping the aspect ratio, 2 the whole display.
 */
public class CustomVideoView extends VideoView
{
	private VidenteActivity activity;
	private int scalemode=0;
	private int dwidth;
	private int dheight;
	private int videowidth;
	private int videoheight;

	public CustomVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setActivity(VidenteActivity activity)
	{
		this.activity=activity;
	}

	/**
	 * The video's size is read once prepared and handed to the activity, which re-lays the view
	 * out; then the activity's own listener is called.
	 */
	@Override
	public void setOnPreparedListener(final MediaPlayer.OnPreparedListener listener)
	{
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer player)
			{
				videowidth=player.getVideoWidth();
				videoheight=player.getVideoHeight();
				activity.callbackSize(videowidth, videoheight);
				listener.onPrepared(player);
			}
		});
	}

	public void setDisplaySize(int width, int height)
	{
		dwidth=width;
		dheight=height;
	}

	public int setScaleMode(int mode)
	{
		scalemode=mode;
		return scalemode;
	}

	public int nextScaleMode()
	{
		return setScaleMode((scalemode+1)%3);
	}

	/**
	 * Asks for a new layout, whose onMeasure works out the size from the video's size, the display
	 * size and the mode.
	 */
	public void updateVideoSize()
	{
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Before preparing, both video sizes are 0, so the view measures like a plain VideoView.
		if(videowidth<=0 || videoheight<=0)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width=videowidth;
		int height=videoheight;
		switch(scalemode)
		{
			case 1:
				// Compares aspect ratios by cross-multiplying: true when the display is narrower
				// than the video, so width limits. Display 480x800 and video 320x240 give 115200 <
				// 256000, so 480x360.
				if(dwidth*videoheight<dheight*videowidth)
				{
					width=dwidth;
					height=videoheight*dwidth/videowidth;
				}
				else
				{
					// Height limits here; display 800x480 gives 640x480, with integer division
					// rounding down.
					width=videowidth*dheight/videoheight;
					height=dheight;
				}
				break;
			case 2:
				width=dwidth;
				height=dheight;
				break;
		}
		setMeasuredDimension(width, height);
	}
}
