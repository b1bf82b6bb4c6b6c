/*
 * Receives the broadcast that ImageDownloadService sends when an image file is ready, decodes that
 * file and passes the URL and bitmap to the callback.
 */
package mobi.zallenex.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

public class ImageDownloadResult extends BroadcastReceiver{
	public static String ACTION = "image.downloaded";
	private ImageDownloadComplete callback;
	
	public interface ImageDownloadComplete{
		public void onDownloadComplete(String url, Bitmap image);
	}
	
	public ImageDownloadResult(ImageDownloadComplete callback){
		this.callback = callback;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();	
		String url = extras.getString(ImageDownloadService.IMAGE_URL);
		Log.d("PulsePoint Image Download", "imageUrl:" + url);
		
		// Decoding runs inside onReceive; a missing or unreadable file gives a null bitmap.
		Bitmap bm = BitmapFactory.decodeFile(extras
				.getString(ImageDownloadService.FILE_PATH));
		callback.onDownloadComplete(url, bm);
	
	}

}
