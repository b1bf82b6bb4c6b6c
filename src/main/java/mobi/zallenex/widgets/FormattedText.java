/*
 * Builds styled text piece by piece: each appended string gets the given character styles over
 * exactly its own range, and getFormattedText returns the builder itself.
 */
package mobi.zallenex.widgets;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public class FormattedText {
    private final SpannableStringBuilder ssb;

    public FormattedText(String text, CharacterStyle... styles) {
        ssb = new SpannableStringBuilder();
        append(text, styles);
    }

    public void append(String text, CharacterStyle... styles) {
        // A null text is skipped along with its styles.
        if (text != null) {
            int start = ssb.length();
            int end;
            // end is computed before appending; with 5 chars already present and "abc", the styles
            // cover 5 to 8.
            end = ssb.length() + text.length();
            ssb.append(text);
            for (CharacterStyle style : styles) {
                // EXCLUSIVE_EXCLUSIVE keeps a style from spreading onto text appended later.
                ssb.setSpan(style, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    public CharSequence getFormattedText() {
        return ssb;
    }
}
