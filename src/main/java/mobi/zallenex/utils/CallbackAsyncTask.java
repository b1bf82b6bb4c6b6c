/*
 * Runs a subclass's _doInBackground off the UI thread and then, on the UI thread, makes at most
 * one callback: the result goes to the ready callback, or a caught throwable goes to the error
 * callback. When the matching callback is absent, that outcome is dropped.
 */
package mobi.zallenex.utils;

import android.os.AsyncTask;
import android.util.Log;

public abstract class CallbackAsyncTask<Params, Result> extends
		AsyncTask<Params, Void, Result> {
	private static String TAG = CallbackAsyncTask.class.getName();
	/**
	 * Set only by a failed background run; onPostExecute checks it to choose the error path over
	 * the result, which is null then.
	 */
	private Throwable t;
	private DownloadReadyCallback<Result> downloadReadyCallback;
	private ErrorCallback errorCallback;

	public CallbackAsyncTask(DownloadReadyCallback<Result> callback) {
		this.downloadReadyCallback = callback;
	}

	public CallbackAsyncTask() {
	}
	
	public void setOnErrorCallback(ErrorCallback errorCallback){
		this.errorCallback = errorCallback;
	}
	
	public boolean hasErrorCallback(){
		return errorCallback!= null;
	}

	@Override
	protected Result doInBackground(Params... parms) {
		Result result = null;
		try {
			result = _doInBackground(parms);
		} catch (Throwable t) {
			Log.w(TAG, t.getMessage(), t);
			this.t = t;
		}
		return result;
	}
	
	protected void onError(Throwable t){
		if(errorCallback != null) errorCallback.onError(this.t);
	}

	protected abstract Result _doInBackground(Params... parms) throws Exception;

	@Override
	protected void onPostExecute(Result result) {

		if (t != null) {
			onError(t);
		} else if (downloadReadyCallback != null) {
			downloadReadyCallback.onDownloadReady(result);
		}
	}

	public void cancel() {
		if (!isCancelled()) {
			if (getStatus() != Status.FINISHED) {
				// Interrupts the worker if it is running; after cancellation the framework skips
				// onPostExecute, so neither callback fires.
				cancel(true);
			}
		}
	}
	
	public static interface ErrorCallback{
		public void onError(Throwable t);
	}
}
