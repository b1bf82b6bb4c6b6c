package mobi.zallenex.models.survey;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SurveyQuestion implements Serializable {

    @SerializedName("ID")
    String id;

    @SerializedName("Question")
    String question;

    @SerializedName("Type")
    String type;

    @SerializedName("Answers")
    ArrayList<SurveyAnswer> answers;

    @SerializedName("IsRequired")
    String isRequired;

    /*
     * Gets the question id, for answer
     * tracking.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets if this Answer is a Radio Button type question
     * @return True if Answer type is radio.
     */
    public boolean isRadioType(){
        // Type matching ignores case; with a null or other type a question is neither radio nor
        // text.
        return type != null && type.toLowerCase().equals("radio");
    }

    /**
     * Gets if this question is a
     * simple text type.
     * @return True if answer type is text.
     */
    public boolean isTextType(){
        // Only "radio" and "text" are recognised here; callers must decide what to show for any
        // other type.
        return type != null && type.toLowerCase().equals("text");
    }

    /**
     * Gets if this question is required
     * to proceed with filling out the survey.
     * @return True if required
     */
    public boolean isRequired() {return isRequired != null && isRequired.toLowerCase().equals("true");}

    /**
     * Gets the question copy.
     * @return The question text.
     */
    public String getQuestion() {
        return question;
    }

    public ArrayList<SurveyAnswer> getAnswers() {
        // A missing "Answers" key yields a new empty list each call; adding to it does not change
        // this question.
        return answers == null ? new ArrayList<>() : answers;
    }
}
