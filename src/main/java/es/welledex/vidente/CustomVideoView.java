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
	private int width;
	private int height;

	public CustomVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setView(VidenteActivity activity)
	{
		this.activity=activity;
	}

	/**
	 * The video's size is read once prepared, then the activity's own listener is called.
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
				updateVideoSize();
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

	public void updateVideoSize()
	{
		width=videowidth;
		height=videoheight;
		if(videowidth>0 && videoheight>0)
		{
			switch(scalemode)
			{
				case 1:
					if(dwidth*videoheight<dheight*videowidth)
					{
						width=dwidth;
						height=videoheight*dwidth/videowidth;
					}
					else
					{
						width=videowidth*dheight/videoheight;
						height=dheight;
					}
					break;
				case 2:
					width=dwidth;
					height=dheight;
					break;
			}
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if(width>0 && height>0)
			setMeasuredDimension(width, height);
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
