/*
 * Caches downloaded images as files in a named folder under the app cache and shows them in a
 * layout. A cached file is decoded at once on the calling thread; otherwise a background task
 * writes it first, and the decode runs when that task finishes. clear removes every named folder
 * together with the shared root.
 */
package mobi.zallenex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import mobi.zallenex.photogallery.DownloadImageLayout;

public class ImageCache {

	private static final String ROOT_CACHE_DIR_NAME = "image_gallery";
	private final File cacheDir;

	private ImageCache(String name, File rootCacheDir) {
		cacheDir = new File(rootCacheDir, name);
		if (!cacheDir.exists())
			cacheDir.mkdir();
	}

	public static synchronized ImageCache newInstance(String name,
			Context context) {
		// mkdir creates a single level, so the shared root must exist before the constructor makes
		// the named folder inside it.
		File rootDir = new File(context.getCacheDir(), ROOT_CACHE_DIR_NAME);
		if (!rootDir.exists())
			rootDir.mkdir();
		ImageCache ic = new ImageCache(name, rootDir);
		return ic;
	}
	
	public static void clear(Context context) {
		File rootDir = new File(context.getCacheDir(), ROOT_CACHE_DIR_NAME);
		if (rootDir.exists()) {
			// Deletes one level of nested files so each folder is empty before its own delete.
			for (File f : rootDir.listFiles()) {
				if (f.isDirectory()) {
					for (File nested : f.listFiles())
						nested.delete();
				}
				f.delete();
			}
			rootDir.delete();
		}
	}

	public void downloadImage(DownloadImageLayout image, String imageUrl,
			String imageFile) {
		File cacheFile = new File(cacheDir, imageFile);		
		if (cacheFile.exists()) {			
			 setImage(image, cacheFile);
		} else {
			// Called only when the download succeeded; a failed task just logs, leaving the layout
			// unchanged.
			DownloadReadyCallback<Void> callBack = new DownloadReadyCallback<Void>() {			
				@Override
				public void onDownloadReady(Void result) {
					 setImage(image, cacheFile);
				}
			};
			ImageDownloadTask imageTask = new ImageDownloadTask(callBack);		
			// The task reads the URL first and the target path second.
			imageTask.execute(new String[] { imageUrl, cacheFile.getAbsolutePath() });
		}
	}
	
	private void setImage(DownloadImageLayout image, File cacheFile){		
		Bitmap bm = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());		
		// The bitmap is null if the file cannot be decoded.
		image.setImage(bm);
	}
	
	 private static class ImageDownloadTask extends HttpAsyncTask<Void>{
		    private String fileName;
			private String url;
			public ImageDownloadTask(DownloadReadyCallback<Void> callback){
				super(callback);				
			    setOnErrorCallback(new ErrorCallback() {					
					@Override
					public void onError(Throwable t) {
						Log.w("PulsePointImageCache", t.getMessage(), t);						
					}
				});
			}
			

			@Override
			protected Void _doInBackground(String... parms) throws IOException {
				url = parms[0];
				fileName = parms[1];

				// Get the image from the web and write it to the new file
				HttpUtils.download(url, new File(fileName));
				
				return null;
			}
			
		}
}
