/*
 * Reports any failure of the background work as a logged error toast on the given context, with
 * the handler installed at construction.
 */
package mobi.zallenex.utils;

import android.content.Context;

public abstract class HttpAsyncTaskWithUIErrorReport<Result> extends HttpAsyncTask<Result>{
	
	private final Context context;

	public HttpAsyncTaskWithUIErrorReport(DownloadReadyCallback<Result> callback, Context context) {
		super(callback);
		this.context = context;
		setOnErrorCallback(new ErrorCallback() {		
			@Override
			public void onError(Throwable t) {
				// Runs from onPostExecute, so the toast is built on the UI thread.
				UiUtils.showToastErrorMessage(t.toString(), t, HttpAsyncTaskWithUIErrorReport.this.context); 			
			}
		});
	}
}
