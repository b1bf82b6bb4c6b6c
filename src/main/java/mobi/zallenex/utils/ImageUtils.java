/*
 * Loads a drawable from the app's assets, joining a nonempty prefix as a folder in front of the
 * file name.
 */
package mobi.zallenex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public final class ImageUtils {
	private ImageUtils(){
		
	}

	public static Drawable getImageFromAssets(String prefix, String fileName, Context context) throws IOException{
		String path = fileName;
		// Prefix icons and file a.png open icons/a.png; a null or empty prefix opens the file name
		// alone.
		if(prefix != null && prefix.length() > 0){
			path = prefix + "/" + path;
		}
		// The asset stream is closed once the drawable is decoded.
		InputStream is = context.getResources().getAssets().open(path);
		Drawable icon;
		try {
			icon = Drawable.createFromStream(is, fileName);
		} finally {
			is.close();
		}
		return icon;
	}
}
