/*
 * Describes one agency search hit with a type string, two display lines and an id; getType turns
 * the type string into the enum.
 */
package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;

public class AgencySearchResult {

    public enum Type {
        AGENCY,
        CITY
    }

    @SerializedName("Type")
    String type;

    /**
     * The Display1 key feeds title and Display2 feeds subTitle, which SearchAgencyList uses for
     * sorting and display.
     */
    @SerializedName("Display1")
    String title;

    @SerializedName("Display2")
    String subTitle;

    @SerializedName("id")
    String id;

    public AgencySearchResult(String type, String title, String subTitle, String id) {
        this.type = type;
        this.title = title;
        this.subTitle = subTitle;
        this.id = id;
    }

    /**
     * Locale.ROOT keeps case mapping fixed: under a Turkish default, "city" would become "CİTY"
     * and fail valueOf. Text matching neither constant throws IllegalArgumentException, and a null
     * type throws NullPointerException.
     */
    public Type getType() {
        return Type.valueOf(type.toUpperCase(Locale.ROOT));
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getId() {
        return id;
    }
}
