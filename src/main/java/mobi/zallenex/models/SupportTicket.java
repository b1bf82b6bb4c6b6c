/*
 * Holds one support entry's title and answer text, which Gson reads from the "title" and "answer"
 * keys.
 */
package mobi.zallenex.models;

import com.google.gson.annotations.SerializedName;

public class SupportTicket {

    @SerializedName("answer")
    private String answer;
    @SerializedName("title")
    private String title;

    public String getTitle() {
        return title;
    }

    public String getAnswer() {
        return answer;
    }
}
