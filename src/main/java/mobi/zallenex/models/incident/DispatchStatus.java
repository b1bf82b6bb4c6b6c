package mobi.zallenex.models.incident;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;

/**
 * Each status pairs a display label with a color resource id and a prefix drawn before the unit in
 * the unit list.
 */
public enum  DispatchStatus {
    DP("Dispatched", R.color.PulsePoint_Units_Orange, "?"),
    AK("Acknowledged", R.color.PulsePoint_Units_Orange, ""),
    ER("Enroute", R.color.PulsePoint_Units_Green, ""),
    SG("Staged",R.color.PulsePoint_Red_500, "~"),
    OS("Onscene", R.color.PulsePoint_Red_500, ""),
    AE("Available Onscene", R.color.PulsePoint_Red_500, "^"),
    TR("Transport", R.color.PulsePoint_Units_Yellow, ""),
    TA("Transport Arrived", R.color.PulsePoint_Units_Teal, ""),
    AQ("Available in Quarters", R.color.PulsePoint_Blue_200, ""),
    AR("Available on Radio",R.color.PulsePoint_Blue_200, ""),
    CL("Cleared", R.color.PulsePoint_Blue_200, ""),
    UA("Unavailable", R.color.PulsePoint_Blue_200, "");

    /**
     * The color used to display this status value
     */
    private final int color;

    /**
     * The string description of the status
     */
    private final String description;

    /**
     * The prefix to add before the status in the units to be rendered
     */
    private final String prefix;

    DispatchStatus(String description, int color, String prefix) {
        this.color = color;
        this.description = description;
        this.prefix = prefix;
    }

    public int getColor() {
        return this.color;
    }

    public String getDescription() {
        return this.description;
    }

    public String getPrefix() {
        return this.prefix;
    }

    /**
     * Resolves the status code to an actual color value, not a resource id. An unknown or null
     * code falls back to the Cleared color. The lookup uses the deprecated single-argument
     * getColor, which ignores the theme.
     */
    public static int getColor(String status) {
        try {
            DispatchStatus statusEnum = DispatchStatus.valueOf(status);
            return PulsepointApp.getContext().getResources().getColor(
                    statusEnum.getColor());
        } catch (Exception exc) {
            // if any error, return the cleared color as a default
            return PulsepointApp.getContext().getResources().getColor(
                    CL.getColor());
        }
    }

    /**
     * An unknown or null code yields an empty prefix, so callers can always concatenate the
     * result.
     */
    public static String getPrefix(String status) {
        try {
            DispatchStatus statusEnum = DispatchStatus.valueOf(status);
            return statusEnum.getPrefix();
        } catch (Exception exc) {
            // if any error, return an empty prefix
            return "";
        }

    }
}
