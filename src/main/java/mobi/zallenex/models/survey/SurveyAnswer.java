package mobi.zallenex.models.survey;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SurveyAnswer implements Serializable {

    @SerializedName("AnswerFormat")
    String answerFormat;

    @SerializedName("ID")
    String id;

    @SerializedName("Value")
    String value;

    @SerializedName("UserDefinedAnswer")
    String userDefinedAnswer;

    /**
     * Gets the Answer Value
     * @return Answer Value
     */
    public String getValue() {
        return value;
    }

    /**
     * The Answer Id - for value
     * tracking.
     */
    public String getId() {
        return id;
    }

    /**
     * Flags this answer as user defined answer,
     * for which user input is asked.
     */
    public boolean isUserDefinedAnswer() {
        // Only a case-insensitive "true" marks the answer user defined; null or any other text,
        // such as "yes" or "1", counts as false.
        return userDefinedAnswer != null && userDefinedAnswer.toLowerCase().equals("true");
    }

}
