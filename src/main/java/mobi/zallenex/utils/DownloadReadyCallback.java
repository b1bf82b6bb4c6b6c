/*
 * Receives a finished task's result; CallbackAsyncTask calls it only when no error was caught.
 */
package mobi.zallenex.utils;

public interface DownloadReadyCallback<T> {
	public void onDownloadReady(T result);
}
