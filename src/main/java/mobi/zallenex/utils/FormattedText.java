package mobi.zallenex.utils;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

/**
 * Builds styled text piece by piece; each append styles only its own text plus the span start
 * described below.
 */
public class FormattedText {
	private final SpannableStringBuilder ssb = new SpannableStringBuilder();

	public FormattedText(String text, CharacterStyle ... styles){
		
		append(text, styles);		
	}
	
	public FormattedText append(String text, CharacterStyle ... styles){
		if(text != null){
			// After the first piece, the span starts one character early. For "ab" then "cd", the
			// styles of "cd" cover indexes 1 to 4.
			int start = ssb.length() == 0 ? 0 : ssb.length() -1;
			int end = ssb.length() + text.length();
			ssb.append(text);
			for(CharacterStyle style : styles){
				ssb.setSpan(style, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return this;
	}
	
	public CharSequence getFormattedTex(){
		return ssb;
	}

}
