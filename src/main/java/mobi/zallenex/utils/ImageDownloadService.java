/*
 * Downloads images into files under the app cache on a pool of ten threads and announces each
 * finished file by broadcast. Each start request names a URL, a folder and a file; it is answered
 * at once if the file exists, ignored while the same URL is in flight, and otherwise queued. The
 * images map holds the URLs in flight and loses an entry when its download ends, in success or
 * failure, so a later request can retry.
 */
package mobi.zallenex.utils;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDownloadService extends Service {

	public static final String DIRECTORY_NAME = "directory.name";
	public static final String FILE_NAME = "file.name";
	public static final String IMAGE_URL = "image.url";
	public static final String FILE_PATH = "file.path";

	/**
	 * Maps each URL in flight to its target path; entries are added on the main thread and removed
	 * on pool threads.
	 */
	private ConcurrentHashMap<String, String> images = new ConcurrentHashMap<String, String>();
	private ExecutorService executor;

	@Override
	public void onCreate() {
		executor = Executors.newFixedThreadPool(10);
	}

	@Override
	public void onDestroy() {
		// Interrupts running downloads and drops queued ones.
		executor.shutdownNow();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {

		if (intent != null) {
			Log.d("PulsePoint ImageDownloadService", "OnStartCommand");
			Bundle extras = intent.getExtras();
			File cacheDir = new File(getCacheDir(),
					extras.getString(DIRECTORY_NAME));
			if (!cacheDir.exists()) {
				Log.d("PulsePoint ImageDownloadService", "creating directory:"
						+ cacheDir.getAbsolutePath());
				cacheDir.mkdir();
			}
			String url = extras.getString(IMAGE_URL);
			Log.d("PulsePoint ImageDownloadService", "url:" + url);
			File cacheFile = new File(cacheDir, extras.getString(FILE_NAME));
			// A repeated URL is not fetched again; the running download broadcasts once its file
			// has been fully written.
			if (images.containsKey(url)) {
				Log.d("PulsePoint ImageDownloadService",
						"download already started");
			} else if (cacheFile.exists()) {
				Log.d("PulsePoint ImageDownloadService",
						"image exists in the cache");
				broadcastResponse(intent);
			} else {
				images.put(url, cacheFile.toString());
				executor.execute(new Runnable() {
					public void run() {
						download(intent);
					}
				});
			}

		}

		// The service is not restarted after its process is killed, so requests pending at that
		// moment are not redelivered.
		return Service.START_NOT_STICKY;
	}

	private void broadcastResponse(Intent intent) {
		Intent broadcastResult = new Intent(ImageDownloadResult.ACTION);
		Bundle extras = intent.getExtras();
		String url = extras.getString(IMAGE_URL);
		File cacheFile = cacheFile(extras);
		Log.d("PulsePoint ImageDownloadService", "broadcasting response; url:"
				+ url + " file:" + cacheFile.getAbsolutePath());
		broadcastResult.putExtra(IMAGE_URL, url);
		broadcastResult.putExtra(FILE_PATH, cacheFile.getAbsolutePath());
		sendBroadcast(broadcastResult);
	}

	/** The file a request names, in the folder it names. */
	private File cacheFile(Bundle extras) {
		return new File(new File(getCacheDir(), extras.getString(DIRECTORY_NAME)), extras.getString(FILE_NAME));
	}

	protected void download(Intent intent) {
		Bundle extras = intent.getExtras();
		File cacheFile = cacheFile(extras);
		String url = extras.getString(IMAGE_URL);
		try {
			// Rechecks the file, which an earlier download may have written since this request was
			// queued.
			if (!cacheFile.exists()) {
				Log.d("PulsePoint ImageDownloadService",
						"downloading file. url: " + url + " file:"
								+ cacheFile.getAbsolutePath());
				HttpUtils.download(url, cacheFile);
			}
			images.remove(url);
			broadcastResponse(intent);
		} catch (IOException e) {
			// No broadcast on failure; dropping the entry lets the next request for this URL try
			// again.
			images.remove(url);
			Log.e("PulsePoint Download Image Service", e.toString());
		}
	}

	/**
	 * Builds the start intent that onStartCommand reads; it carries no path, since the service
	 * derives the file from the folder and file names.
	 */
	public static Intent createDownloadImageIntent(Context context, String url,
			String dir, String file) {
		Intent intent = new Intent(context, ImageDownloadService.class);
		intent.putExtra(DIRECTORY_NAME, dir);
		intent.putExtra(FILE_NAME, file);
		intent.putExtra(IMAGE_URL, url);
		return intent;
	}
}
