/*
 * Android inflates a system toast layout; this uses a bare LinearLayout with one TextView.
 */
package es.welledex.vidente.stubs;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stand-in for the view that Android gives a text toast below target SDK 30, which Robolectric's
 * ShadowToast leaves null: a LinearLayout holding the message TextView. Registered in
 * robolectric.properties.
 */
@Implements(Toast.class)
public class ToastViewShadow extends ShadowToast
{
	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration)
	{
		final Toast toast=ShadowToast.makeText(context, text, duration);
		final LinearLayout layout=new LinearLayout(context);
		final TextView message=new TextView(context);
		message.setText(text);
		layout.addView(message);
		toast.setView(layout);
		return toast;
	}
}
