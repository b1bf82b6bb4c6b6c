package mobi.zallenex.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.widget.CompoundButton;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.incident.IncidentType;

/**
 * Small helpers shared by the screens and models: empty checks, sizes, dates, device name.
 */
public class Util {

    private Util() {
    }

    public static boolean isNullOrEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNullOrEmpty(Collection<?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(Map<?, ?> value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNullOrEmpty(Object[] value) {
        return value == null || value.length == 0;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * "Today" (PulsePoint_Today) for a date of today, otherwise the day relative to today, e.g.
     * "Yesterday" or "3 days ago".
     */
    public static String formatPrettyDaySpan(Date date) {
        if (date == null) {
            return "";
        }
        if (DateUtils.isToday(date.getTime())) {
            return PulsepointApp.getTranslatedString(R.string.PulsePoint_Today);
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS).toString();
    }

    /**
     * How long ago the time was, e.g. "5 minutes ago".
     */
    public static String formatPrettyTimeSpan(Date date) {
        return date == null ? "" : formatPrettyTimeSpan(date.getTime());
    }

    public static String formatPrettyTimeSpan(long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * The time between the two dates, e.g. "1 hr 5 min".
     */
    public static String formatPrettyDuration(Date end, Date start) {
        long minutes = Math.max(0, end.getTime() - start.getTime()) / DateUtils.MINUTE_IN_MILLIS;
        return minutes >= 60 ? (minutes / 60) + " hr " + (minutes % 60) + " min" : minutes + " min";
    }

    public static boolean isHighContrastTextEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "high_text_contrast_enabled", 0) == 1;
    }

    /**
     * The incident type of a code, or null for a code no type has.
     */
    public static IncidentType getIncidentType(String code) {
        try {
            return IncidentType.valueOf(code);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    public static String getDeviceName() {
        String model = Build.MODEL;
        return model.startsWith(Build.MANUFACTURER) ? model : Build.MANUFACTURER + " " + model;
    }

    /**
     * Checks or unchecks the button, showing a checkmark beside its text while it is checked.
     */
    public static void toggleCheckmarkButton(CompoundButton button, boolean checked) {
        button.setChecked(checked);
        button.setCompoundDrawablesWithIntrinsicBounds(checked ? R.drawable.pulsepoint_checkmark_white : 0, 0, 0, 0);
    }

    /**
     * The address as a query for a navigation URI.
     */
    public static String formatNavAddress(String address) {
        return Uri.encode(address);
    }
}
