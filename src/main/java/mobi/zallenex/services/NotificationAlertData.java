/*
 * Gson model of a push alert, holding its title, a string-resource name under loc-key and that
 * string's format arguments under loc-args.
 */
package mobi.zallenex.services;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

class NotificationAlertData {
    @SerializedName("title")
    String title;

    @SerializedName("loc-key")
    String desc;

    @SerializedName("loc-args")
    ArrayList<String> descArgs;

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public ArrayList<String> getDescArgs() {
        return descArgs;
    }
}
