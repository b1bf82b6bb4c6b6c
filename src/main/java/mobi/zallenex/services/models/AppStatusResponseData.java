package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

/**
 * AppStatusResponseData - Response data for the app status endpoint
 * <ul>
 *     <li>IssueType: Value of the type of issue. Valid values are none, messageOnly, outage, and updateRequired </li>
 *     <li>Message: If the IssueType was set to messageOnly or outage, the message to display to the user. </li>
 *     <li>StoreLink:	If the IssueType was set to updateRequired, then this value will be the link to the app store to allow the user to update the app before proceeding. </li>
 *     <li>Title: An optional title to display on a dialog to the user regarding the message. </li>
 * </ul>
 */
public class AppStatusResponseData {


    /**
     * Returns true for "none" and for any unrecognized value, because only the three blocking
     * types are tested. The comparison ignores case, but a missing IssueType throws
     * NullPointerException.
     */
    public boolean clearToProceed() {
        String lowerCaseIssueType = issueType.toLowerCase();
        return !lowerCaseIssueType.equals("outage") && !lowerCaseIssueType.equals("messageonly") && !lowerCaseIssueType.equals("updaterequired");
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getStoreLink() {
        return storeLink;
    }

    @SerializedName(value = "IssueType")
    String issueType;

    @SerializedName(value = "Message")
    String message;

    @SerializedName(value = "StoreLink")
    String storeLink;

    @SerializedName(value = "Title")
    String title;
}
