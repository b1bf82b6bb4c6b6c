package mobi.zallenex.models.survey;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class SurveyPage implements Serializable {

    @SerializedName("Questions")
    ArrayList<SurveyQuestion> questions;

    @SerializedName("Page")
    String page;

    @SerializedName("SurveyComplete")
    String surveyComplete;

    @SerializedName("Message")
    String message;

    public String getMessage() {
        return message;
    }

    /**
     * Gets the Label for this Page
     * @return Page label.
     */
    public String getPageLabel() {
        return page;
    }

    /**
     * Gets the survey indiciator, if this
     * is the last set of questions for the survey.
     *
     * @return True if survey is complete, false otherwise.
     */
    public boolean isSurveyComplete() {
        return surveyComplete != null && surveyComplete.toLowerCase().equals("true");
    }

    /**
     * Gets the list of questions
     * associated with this page.
     *
     * @return Questions for this page.
     */
    public ArrayList<SurveyQuestion> getQuestions() {
        // A missing "Questions" key yields a new empty list on every call, so items added to that
        // returned list are not kept.
        return questions == null ? new ArrayList<>() : questions;
    }

    /**
     * Gets if this page has question
     * @param id The question id.
     * @return True if a question with this id is on this page.
     */
    public boolean hasQuestionId(String id){
        for(SurveyQuestion question : getQuestions()){
            // Calls equals on each question's id, so every question on the page needs a non-null
            // id; a null argument never matches.
            if(question.getId().equals(id)){
                return true;
            }
        }
        return false;
    }
}
