/*
 * Reads a reply whose message is an object describing the stored attachment, with every value kept
 * as a string.
 */
package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

public class SupportTicketWithPhotoResponseData {

    @SerializedName("message")
    Message message;

    /**
     * Message is private and the outer class has no getter, so code outside this class cannot read
     * these fields.
     */
    private class Message {

        @SerializedName("name")
        String name;

        @SerializedName("creatorId")
        String creatorId;

        @SerializedName("isPublic")
        String isPublic;

        @SerializedName("createdTime")
        String createdTime;

        @SerializedName("size")
        String size;

        @SerializedName("previewurl")
        String previewurl;

        @SerializedName("href")
        String href;

        @SerializedName("id")
        String id;
    }
}
