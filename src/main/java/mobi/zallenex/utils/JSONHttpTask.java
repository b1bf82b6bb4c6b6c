/*
 * Fetches JSON from the first URL parameter in the background; failures become an error toast, and
 * a literal null body hands the callback a null object.
 */
package mobi.zallenex.utils;

import android.content.Context;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHttpTask extends HttpAsyncTaskWithUIErrorReport<JSONObject> {

	public JSONHttpTask(DownloadReadyCallback<JSONObject> callback, Context context) {
		super(callback, context);
	}

	@Override
	protected JSONObject _doInBackground(String... url) throws IOException, JSONException {
		return HttpUtils.getJsonObject(url[0]);
	}
}
