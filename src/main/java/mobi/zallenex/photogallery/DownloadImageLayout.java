/*
 * A frame that overlays a centered indeterminate spinner and a centered image view, showing only
 * one of them at a time. Both constructors run init, so a layout inflated from XML and one built
 * in code behave alike. A new instance starts with the spinner showing. setImage with a non-null
 * bitmap switches to the image, and enableSpinner(true) switches back while another download runs.
 */
package mobi.zallenex.photogallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class DownloadImageLayout
		extends FrameLayout
{
	private ProgressBar spinner;
	private ImageView image;


	public DownloadImageLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public DownloadImageLayout(Context context)
	{
		super(context);
		init(context);
	}

	private void init(Context context)
	{
		spinner = new ProgressBar(context);
		spinner.setIndeterminate(true);
		spinner.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		image = new ImageView(context);
		image.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// The image fades in when it is made visible.
		image.setAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
		addView(spinner);
		addView(image);
		enableSpinner(true);
	}

	public void setImage(Bitmap bm)
	{
		// A null bitmap is only logged; the spinner stays up and any earlier image is kept hidden.
		if (bm == null)
			Log.d("PulsePoint DownloadImageLayout", "Image is null");

		if (bm != null)
		{
			image.setImageBitmap(bm);
			enableSpinner(false);
		}
	}

	public void enableSpinner(boolean enabled)
	{
		if (enabled)
		{
			image.setVisibility(View.GONE);
			spinner.setVisibility(View.VISIBLE);
		}
		else
		{
			image.setVisibility(View.VISIBLE);
			spinner.setVisibility(View.GONE);
		}
	}

	public ImageView getImage()
	{
		return image;
	}
}
