/*
 * Fetches HTTP resources through one shared client and turns their bodies into streams, files,
 * strings, JSON or bitmaps. getInputStream is the single place that issues the GET and rejects
 * non-2xx replies, and every other fetch builds on it and closes what it opened. Stream helpers
 * and query string parsing and building sit alongside.
 */
package mobi.zallenex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
	
	private static int BUFFER_SIZE = 4*1024;
    /**
     * Created once when the class loads and shared by every fetch in the process.
     */
    private static AndroidHttpClient client = AndroidHttpClient.newInstance("Android");
	static String TAG = HttpUtils.class.getName();
	
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFFER_SIZE];
		// Reads up to 4 KB per pass until end of stream; neither stream is closed here.
		int numberOfBytes = in.read(buffer);
		while (numberOfBytes != -1) {
			out.write(buffer, 0, numberOfBytes);
			numberOfBytes = in.read(buffer);
		}
	}
	
	public static InputStream getInputStream(String url) throws IOException {
		HttpResponse response = client.execute(new HttpGet(url));
		int code = response.getStatusLine().getStatusCode();
		// A 404 reply, for example, throws Error Code: 404; Not Found after its body is released.
		if (code < 200 || code > 299) {
			if (response.getEntity() != null) close(response.getEntity().getContent());
			throw new IOException("Error Code: " + code + "; "
					+ response.getStatusLine().getReasonPhrase());
		}
		// The caller owns the returned stream and must close it.
		return response.getEntity().getContent();
	}
	
	/** Writes the body of url to file; a failed download leaves no file behind. */
	public static void download(String url, File file) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		InputStream in = null;
		boolean done = false;
		try {
			in = getInputStream(url);
			copy(in, out);
			out.close();
			done = true;
		} finally {
			close(in);
			// done marks the success path, where out was already closed; otherwise out is closed
			// here before the delete.
			if (!done) {
				close(out);
				file.delete();
			}
		}
	}
	
	public static String getString(String url) throws IOException {
		InputStream in = getInputStream(url);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			copy(in, out);
			return out.toString();
		} finally {
			close(in, out);
		}
	}
	
	public static JSONObject getJsonObject(String url) throws IOException, JSONException {
		String json = getString(url);
		// A body that is the literal text null maps to a null result rather than a parse error.
		return json == null || "null".equals(json) ? null : new JSONObject(json);
	}
	
	public static Bitmap getImage(String url) throws IOException {
		Bitmap bm;
		InputStream in = null;
		try {
			in = getInputStream(url);
			// Returns null when the bytes are not a decodable image.
			bm = BitmapFactory.decodeStream(in);
		} finally {
			close(in);
		}
		return bm;
	}
	
	/**
	 * Skips null entries and logs a failing close, so the remaining ones still close.
	 */
	public static void close(Closeable ... cl){
		for(Closeable closable : cl){
			if(closable != null){
				try {
					closable.close();
				} catch (IOException e) {
					Log.i(TAG, e.getMessage(), e);
				}
			}
		}
	}
	public static List<String> getUrlParameter(URL url, String parmName){
		if(url == null || url.toString().length() == 0) throw new IllegalArgumentException("URL is empty");
		if(parmName == null || parmName.length() == 0) throw new IllegalArgumentException("Parameter name is empty");
		String query = url.getQuery();
		 if(query == null || query.length() == 0) return Collections.emptyList();
		 List<String> list = new ArrayList<String>();
				 
		 String[] parms = query.split("&");
		 for(String  parm : parms){
			 String[] nameValue = parm.split("=");
			 String name = nameValue[0];
			 String value = null;
			 // A bare name, or a value holding another equals sign, yields null; for the query
			 // a=1&b&a=x%20y, asking for a gives 1 and x y, and asking for b gives a single null.
			 if(nameValue.length == 2) value = nameValue[1];
			 try {
				if(parmName.equals(URLDecoder.decode(name, "utf-8"))){
				 list.add(value == null ? null : URLDecoder.decode(value, "utf-8"));
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		 }
		 return list;
	}

	/**
	 * Encodes each key and value, which must not be null, and ends every pair with an ampersand;
	 * root /p with q mapped to a b gives /p?q=a+b&. Pair order follows the map's iteration.
	 */
	public static String buildURL(String root, Map<String, String> parameters) {
		StringBuilder url = new StringBuilder(root);
		if(!root.endsWith("?")) url.append("?");
		for(Map.Entry<String, String> parm : parameters.entrySet()){
			try {
				url.append(URLEncoder.encode(parm.getKey(), "UTF-8")).append("=")
				.append(URLEncoder.encode(parm.getValue(), "UTF-8")).append("&");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
		return url.toString();
	}
}
