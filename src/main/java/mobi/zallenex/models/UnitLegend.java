/*
 * Wraps the unit legend list that Gson reads from the "UnitLegend" key. Each entry gives a unit
 * key, a description, an optional link and a header flag.
 */
package mobi.zallenex.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class UnitLegend {

    @SerializedName("UnitLegend")   private ArrayList<UnitLegendItem> legend;

    public ArrayList<UnitLegendItem> getLegendItems() {
        return legend;
    }

    /**
     * This is a non-static inner class, so each entry holds a reference to its enclosing legend.
     */
    public class UnitLegendItem {

        @SerializedName("Link") private String link;
        @SerializedName("Description")  private String description;
        @SerializedName("UnitKey")  private String unitKey;
        @SerializedName("IsHeader") private String isHeader;

        public String getUnitKey() {
            return unitKey;
        }

        public String getUnitDescription() {
            return description;
        }

        public String getUnitLink() {
            return link;
        }

        public boolean hasLink() {
            return link != null;
        }

        public boolean isHeader() {
            // The flag arrives as text, and only the exact lowercase "true" counts; "True", "1" or
            // null give false.
            return isHeader != null && isHeader.equals("true");
        }
    }
}
