/*
 * Fixes the task's parameters to strings, which subclasses here read as URLs.
 */
package mobi.zallenex.utils;

public abstract class HttpAsyncTask<Result> extends CallbackAsyncTask<String, Result> {

	public HttpAsyncTask(DownloadReadyCallback<Result> callback) {
		super(callback);
	}
}
