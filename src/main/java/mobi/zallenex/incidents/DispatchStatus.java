/*
 * Maps a unit's dispatch status code to a display label, a text color and a short marker prefix.
 * Static lookups take the raw code string and return a default for codes they do not recognise.
 * Colors are parsed from hex strings once, when the enum class loads.
 */
package mobi.zallenex.incidents;

import android.graphics.Color;

/**
 * This is enum defining various unit's dispatch status.
 */
public enum DispatchStatus {
    /**
     * The constant names are the status codes matched by valueOf. Renaming one changes which
     * incoming codes are recognised.
     */
    DP("Dispatched", Color.parseColor("#D56909"), "?"),
    AK("Acknowledged", Color.parseColor("#D56909"), ""),
    ER("Enroute", Color.parseColor("#1E9616"), ""),
    OS("Onscene", Color.parseColor("#D00404"), ""),
    AE("Available Onscene", Color.parseColor("#D00404"), "^"),
    TR("Transport", Color.parseColor("#AD8B08"), ""),
    TA("Transport Arrived", Color.parseColor("#2A74C0"), ""),
    AQ("Available in Quarters", Color.parseColor("#FFFFFF"), ""),
    AR("Available on Radio", Color.parseColor("#FFFFFF"), ""),
    ;

    private final String description;
    private final int color;
    private final String prefix;

    private DispatchStatus(String description, int color, String prefix) {
        this.color = color;
        this.description = description;
        this.prefix = prefix;
    }

    public int getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Returns -1 for an unknown code. As an ARGB int, -1 is 0xFFFFFFFF, which is opaque white, the
     * same value as Color.WHITE. A null code is not caught here, because valueOf throws
     * NullPointerException for it rather than IllegalArgumentException.
     */
    public static int getColor(String type) {
        int result = -1;
        try {
            DispatchStatus unitType = DispatchStatus.valueOf(type);
            result = unitType.getColor();
        } catch (IllegalArgumentException e) {
            // unknown type
        }
        return result;
    }

    /**
     * Returns an empty string for an unknown code, so the label is shown without a marker. For
     * example, "DP" gives "?", "AE" gives "^" and "ER" gives "".
     */
    public static String getPrefix(String type) {
        String result = "";
        try {
            DispatchStatus unitType = DispatchStatus.valueOf(type);
            result = unitType.getPrefix();
        } catch (IllegalArgumentException e) {
            // unknown type
        }
        return result;
    }

}
