package mobi.zallenex.services.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import mobi.zallenex.models.survey.SurveyPage;
import mobi.zallenex.models.survey.SurveyQuestion;

/**
 * SurveyRequestData
 *
 * Request data to record user's survey response
 * <ul>
 * <li> Page: Identifier for page the user viewed when providing survey response </li>
 * <li> Questions: Map of question ids and answeres provided by user for the questions </li>
 * </ul>
 */
public class SurveyRequestData {

    /**
     * The page is required; it is held for validation but is transient, so only its label and the
     * answers are sent.
     */
    public SurveyRequestData(SurveyPage page) {
        this.page = page;
        this.pageLabel = page.getPageLabel();
    }

    public String getPageLabel() {
        return pageLabel;
    }

    public Map<String, String> getAnsweredQuestions() {
        return answeredQuestions;
    }

    public void addAnswer(String key, String answer) {
        answeredQuestions.put(key, answer);
    }

    /**
     * A required question counts as answered once its id is a key, even if the answer is empty.
     */
    public boolean hasUnansweredRequiredQuestions() {
        for(SurveyQuestion question : page.getQuestions()) {
            if(question.isRequired() && !answeredQuestions.containsKey(question.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Remove answers whose question ids are not on the page and are not used as answer values
     */
    public SurveyRequestData clean() {
        ArrayList<String> toRemove = new ArrayList<>();
        for(String questionId : answeredQuestions.keySet()) {
            // Keys that appear as some answer's value are kept even when they are not on the page.
            if(!page.hasQuestionId(questionId) && !answeredQuestions.containsValue(questionId)) {
                toRemove.add(questionId);
            }
        }
        // Removal happens in a second pass so the key set is not modified while it is being
        // iterated.
        for(String remove : toRemove) {
            answeredQuestions.remove(remove);
        }
        return this;
    }

    transient SurveyPage page;

    @SerializedName(value = "Page")
    String pageLabel;

    Map<String, String> answeredQuestions = new HashMap<>();
}
