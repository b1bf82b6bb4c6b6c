/*
 * Incident post read from JSON through Gson, with a message, created and last-updated dates, and
 * image attachments. Posts sort newest first by created date, and getAttachmentPaths turns the
 * attachments into large image URLs.
 */
package mobi.zallenex.models.incident;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IncidentPost implements Comparable<IncidentPost> {

    @SerializedName("ID")
    String id;

    @SerializedName("RecordCreated")
    Date createdDate;

    @SerializedName("Message")
    String message;

    @SerializedName("LastUpdated")
    Date lastUpdatedDate;

    @SerializedName(value = "Attachments")
    List<IncidentPostAttachment> attachments;

    public String getMessage() {
        return message;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    /**
     * Requires a non-null attachment list, so callers check hasAttachments() first. It returns one
     * large image URL for each attachment, in list order.
     */
    public ArrayList<String> getAttachmentPaths(Context context) {
        ArrayList<String> paths = new ArrayList<>();
        for (IncidentPostAttachment attach : getAttachments()) {
            paths.add(attach.getLargeImagePath(context));
        }
        return paths;
    }

    public List<IncidentPostAttachment> getAttachments() {
        return attachments;
    }

    public boolean hasAttachments() {
        return getAttachments() != null && !getAttachments().isEmpty();
    }

    /**
     * Compares in reverse order, so newer posts sort first. A null date on either side gives 0.
     */
    @Override
    public int compareTo(IncidentPost post) {
        if (getCreatedDate() != null && post.getCreatedDate() != null) {
            return post.getCreatedDate().compareTo(getCreatedDate());
        }
        return 0;
    }

}
