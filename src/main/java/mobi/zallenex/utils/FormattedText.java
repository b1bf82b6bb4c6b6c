/*
 * Accumulates text in one spannable builder, styling each appended piece with the styles given for
 * it.
 */
package mobi.zallenex.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

/**
 * Builds styled text piece by piece; each append styles only its own text.
 */
public class FormattedText {
	private final SpannableStringBuilder ssb = new SpannableStringBuilder();

	public FormattedText(String text, CharacterStyle ... styles){
		
		append(text, styles);		
	}
	
	public FormattedText append(String text, CharacterStyle ... styles){
		if(text != null){
			int start = ssb.length();
			int end = ssb.length() + text.length();
			ssb.append(text);
			for(CharacterStyle style : styles){
				// Exclusive bounds keep later appends unstyled; for ab in bold then cd in italic,
				// bold spans 0 to 2 and italic spans 2 to 4.
				ssb.setSpan(style, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return this;
	}
	
	public CharSequence getFormattedText(){
		return ssb;
	}

}
