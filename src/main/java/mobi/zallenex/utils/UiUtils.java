/*
 * Shows errors, messages, alerts and dialogs on a given context, and reads a theme attribute for
 * image backgrounds. Error reporting always logs and toasts, and when the test preference asks for
 * stack traces it also opens an alert holding the full trace. The dialog builders return unshown
 * dialogs for the caller to show.
 */
package mobi.zallenex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import mobi.zallenex.R;
import mobi.zallenex.preferences.PulsePointPreferences;
import mobi.zallenex.preferences.TestPreferences;

public class UiUtils {
	private static final String TAG = "PulsePointError";

	public static void showToastErrorMessage(String message, Throwable t,
			Context context) {
		Log.e(TAG, message, t);
		// The test flag is read on every call, so changing it applies to the next error.
		TestPreferences testPrefs = PulsePointPreferences.getTestPreferences();
		if(testPrefs.isShowErrorStackTraces()){
			alert(message + ";"+t.toString()+ "\n\n" + getStackTrace(t), "TEST MODE", context);
		}
		// Centered with no offset, the same placement as showToastMessage.
		Toast toast = Toast.makeText(context, "Error: " + message,
				Toast.LENGTH_SHORT);

		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0,
				0);
		toast.show();
	}

	public static void showToastMessage(String message, Context context) {
		Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);

		toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0,
				0);
		toast.show();
	}

	private static String getStackTrace(Throwable t) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		// Prints the full trace, causes included, into a string for the test-mode alert.
		t.printStackTrace(printWriter);
		return result.toString();
	}

	/**
	 * Both connection helpers pass a fixed message through showToastErrorMessage, so they log and
	 * toast the same way.
	 */
	public static void logAndShowPulsePointConnectionError(Throwable e,
			Context context) {
		showToastErrorMessage("Unable to connect to Pulse Point Server", e,
				context);
	}

	public static void logAndShowFlickrConnectionError(Throwable e,
			Context context) {
		showToastErrorMessage("Unable to connect to Photo Server", e, context);
	}

	public static void alert(final String message, Context context) {
		alert(message, null, context);
	}

	public static void alert(final String message, final String title, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		// A null or empty title leaves the dialog untitled.
		if(StringUtils.hasValue(title))
			builder.setTitle(title);
		builder.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		AlertDialog alert = builder.create();		
		alert.show();
	}
	
	public static int getImageBackgroundResource(Context context){
		TypedArray imageStyles = context
				.obtainStyledAttributes(R.styleable.ImageGallery);
		// Reads the first attribute of the ImageGallery styleable from the current theme, 0 if
		// unset; recycle releases the array and must follow the read.
		int imageBackgroundId = imageStyles.getResourceId(0, 0);
		
		imageStyles.recycle();
		return imageBackgroundId;
	}

	public static Dialog createProgressDialog(String message, Activity activity) {
		ProgressDialog loadingDialog = new ProgressDialog(activity);
		loadingDialog.setMessage(message);
		loadingDialog.setIndeterminate(true);
		// Neither back press nor an outside touch cancels it, so the caller must dismiss it.
		loadingDialog.setCancelable(false);
		return loadingDialog;
	}
	
	public static Dialog createSlideUpDialog(int layoutId, Context activity){
		Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setCancelable(true);
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView (layoutId);
		Window window = dialog.getWindow();
		// Not touch modal and not dimmed, so touches outside the dialog reach the window behind
		// it.
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, 
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);		
		window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, 
				WindowManager.LayoutParams.WRAP_CONTENT);
		window.setWindowAnimations(R.style.CprInfoAnimation);
		return dialog;
	}
	
	public static final int TRUNCATE_SIZE = 100;
	
	public static void truncateWidth(View view){
		// Replaces the params with LinearLayout ones that carry only width and height; a width of
		// 400 becomes 300 pixels.
		view.setLayoutParams(new LinearLayout.LayoutParams(view.getLayoutParams().width - TRUNCATE_SIZE, view.getLayoutParams().height));
	}
}
