/*
 * Holds only the message text from a support ticket reply.
 */
package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

public class SupportTicketResponseData {
    @SerializedName("message")
    String message;
}
