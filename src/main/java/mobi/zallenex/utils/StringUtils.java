/*
 * Null-safe emptiness checks; whitespace-only text still counts as having a value.
 */
package mobi.zallenex.utils;

public class StringUtils {

	private StringUtils() {
	}

	public static boolean hasValue(CharSequence str) {
		return str != null && str.length() > 0;
	}

	public static boolean isNulOrEmpty(CharSequence str) {
		return !hasValue(str);
	}
}
