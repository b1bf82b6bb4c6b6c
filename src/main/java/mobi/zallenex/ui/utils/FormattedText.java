package mobi.zallenex.ui.utils;

import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

public class FormattedText {
    private final SpannableStringBuilder ssb;

    public FormattedText() {
        this("");
    }

    public FormattedText(String text, CharacterStyle... styles) {
        ssb = new SpannableStringBuilder();
        append(text, styles);
    }

    public void append(String str, CharacterStyle... styles) {
        if(str == null) return;
        // The new spans start at the first appended character, so they do not cover text
        // already in the builder.
        int start = ssb.length();
        // This is computed before the append, so it is the old length plus the new length; with
        // "ab" present, appending "cd" gives end 4.
        int end = ssb.length() + str.length();
        ssb.append(str);
        for (CharacterStyle style : styles) {
            // 33 is Spanned.SPAN_EXCLUSIVE_INCLUSIVE, so text inserted at the span's end takes the
            // style and text inserted at its start does not.
            ssb.setSpan(style, start, end, 33);
        }
    }

    public CharSequence getFormattedText() {
        return ssb;
    }
}
