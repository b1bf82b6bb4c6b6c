/*
 * Builds one page of a survey inside a fragment. It reads a serialized page from the arguments
 * under PAGE_KEY, shows the page's optional message, and fills a vertical container with a label
 * and answer rows for each question. Radio-type questions get toggle rows grouped by question id,
 * so that picking one checks it and unchecks the others. A user-defined choice also has an edit
 * field that is enabled when chosen and cleared when another choice is picked. Text-type questions
 * get one edit field. Every pick or keystroke goes to the listener from
 * setOnAnswerSelectedListener, which the handlers call directly, so it has to be set before the
 * user taps or types.
 */
package mobi.zallenex.ui.views.survey;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.zallenex.R;
import mobi.zallenex.models.survey.SurveyAnswer;
import mobi.zallenex.models.survey.SurveyPage;
import mobi.zallenex.models.survey.SurveyQuestion;

public class SurveyQuestionFragment extends Fragment {

    /**
     * Gets each answer change. The answer is null for free-text questions. The text is the typed
     * text, the other-field text for a user-defined choice, or empty for a plain choice.
     */
    public interface OnAnswerSelectedListener {
        public void onAnswerSelected(
                SurveyQuestion question, SurveyAnswer answer, String answerText);
    }

    /**
     * Maps a question id to that question's toggle buttons. Text questions map to an empty list.
     */
    HashMap<String, ArrayList<ToggleButton>> radioAnswers = new HashMap<>();
    /**
     * Maps a question id to its user-defined answer field. A later user-defined answer for the
     * same question replaces the earlier entry.
     */
    HashMap<String, EditText> radioOtherField = new HashMap<>();
    /**
     * Scratch list that is filled while one radio question is built and then cloned into
     * radioAnswers.
     */
    ArrayList<ToggleButton> radioButtons = new ArrayList<>();

    public static final String PAGE_KEY = "key-survey-page";

    @BindView(R.id.survey_message)
    TextView surveyMessage;
    @BindView(R.id.survey_questions_container)
    LinearLayout surveyQuestions;

    OnAnswerSelectedListener callback;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup rootView =
                (ViewGroup) inflater.inflate(R.layout.fragment_survey_question, container, false);
        // Binding fills surveyMessage and surveyQuestions from the inflated root, so onViewCreated
        // can use them.
        ButterKnife.bind(this, rootView);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The fragment has to be created with an arguments bundle that holds the page under
        // PAGE_KEY.
        SurveyPage surveyPage = (SurveyPage) this.getArguments().getSerializable(PAGE_KEY);
        surveyQuestions.removeAllViews();
        // The message is shown only when it is non-null and non-empty; otherwise GONE hides it and
        // takes no space.
        if (surveyPage != null &&
                surveyPage.getMessage() != null &&
                !surveyPage.getMessage().isEmpty()) {
            surveyMessage.setText(surveyPage.getMessage());
            surveyMessage.setVisibility(View.VISIBLE);
        } else {
            surveyMessage.setVisibility(View.GONE);
        }
        // Each question appends its label and then its answer rows, so the layout follows the
        // page's question order.
        for (SurveyQuestion question : surveyPage.getQuestions()) {
            createQuestion(question);
        }
    }

    public void setOnAnswerSelectedListener(OnAnswerSelectedListener callback) {
        this.callback = callback;
    }

    private void createQuestion(SurveyQuestion question) {
        View questionView =  getLayoutInflater().inflate(R.layout.list_item_survey_question, null);
        TextView surveyLabel = (TextView) questionView.findViewById(R.id.survey_question_label);
        surveyLabel.setText(question.getQuestion());
        surveyQuestions.addView(questionView);
        // Every question gets an entry here, and it stays empty unless a radio question replaces
        // it below.
        radioAnswers.put(question.getId(), new ArrayList<ToggleButton>());
        if (question.isRadioType()) {
            // The shared scratch list is cleared before this question's toggles are collected, and
            // the clone gives the question its own list. For example, question A with 3 answers
            // stores a clone of 3; when question B later clears the scratch list, A's entry still
            // holds 3.
            radioButtons.clear();
            for (SurveyAnswer answer : question.getAnswers()) {
                createRadioAnswer(question, answer);
            }
            radioAnswers.put(question.getId(), (ArrayList<ToggleButton>) radioButtons.clone());
        } else if (question.isTextType()) {
            createTextAnswer(question);
        }
    }

    /**
     * A free-text question reports its full current text with a null answer.
     */
    private void createTextAnswer(final SurveyQuestion question) {
        View answerView =
                getLayoutInflater().inflate(R.layout.list_item_survey_answer_text, null);
        EditText editText = (EditText) answerView.findViewById(R.id.survey_answer_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change, deletions included, so an emptied field reports "".
                SurveyQuestionFragment.this.callback.onAnswerSelected(question, null, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        surveyQuestions.addView(answerView);
    }

    /**
     * Adds one row for one choice. The toggle is tagged with the answer id so that a selection can
     * later be matched against it.
     */
    private void createRadioAnswer(final SurveyQuestion question, final SurveyAnswer answer) {
        View answerView =  getLayoutInflater().inflate(R.layout.list_item_survey_answer_radio, null);
        TextView surveyLabel = (TextView) answerView.findViewById(R.id.survey_answer_label);
        surveyLabel.setText(answer.getValue());
        ToggleButton toggleButton = (ToggleButton) answerView.findViewById(R.id.survey_item_toggle);
        toggleButton.setTag(answer.getId());
        radioButtons.add(toggleButton);
        // Every radio row has this field, but only user-defined choices make it visible. It is
        // still handed to the click listener either way.
        final EditText userDefinedEditText = (EditText) answerView.findViewById(R.id.survey_answer_other);
        if (answer.isUserDefinedAnswer()) {
            userDefinedEditText.setVisibility(View.VISIBLE);
            userDefinedEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Reports the typed text, paired with this user-defined answer, on each
                    // change.
                    SurveyQuestionFragment.this.callback.onAnswerSelected(question, answer, s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
            radioOtherField.put(question.getId(), userDefinedEditText);
        }
        // Both the row and its toggle get a listener, so tapping either one picks the answer. The
        // toggle's own checked flip is then overwritten by clearRadioSelectionForQuestion.
        answerView.setOnClickListener(new RadioButtonClickListener(question, answer, userDefinedEditText));
        toggleButton.setOnClickListener(new RadioButtonClickListener(question, answer, userDefinedEditText));
        surveyQuestions.addView(answerView);
    }

    /**
     * Acts as a radio group: only the toggle whose tag equals answerId ends up checked. For
     * example, tags a1, a2, a3 with answerId a2 give false, true, false. Tapping an already
     * checked toggle flips it off, and this sets it back on.
     */
    private void clearRadioSelectionForQuestion(String questionId, String answerId) {
        for (ToggleButton radioButton : radioAnswers.get(questionId)) {
            if (! radioButton.getTag().equals(answerId)) {
                radioButton.setChecked(false);
            } else {
                radioButton.setChecked(true);
            }
        }
    }

    /**
     * Only acts when the field is enabled, so repeated taps on plain choices do nothing more.
     * setText("") fires the field's TextWatcher, which reports the user-defined answer with empty
     * text before onClick reports the new choice.
     */
    private void clearRadioOtherFieldForQuestion(String questionId) {
        EditText editText = radioOtherField.get(questionId);
        if (editText != null && editText.isEnabled()) {
            editText.setEnabled(false);
            editText.setText("");
        }
    }

    /**
     * Shared click handler for one choice row and its toggle. It holds the question, the answer
     * and that row's other field.
     */
    class RadioButtonClickListener implements View.OnClickListener {

        SurveyQuestion question;
        SurveyAnswer answer;
        EditText userDefinedEditText;

        public RadioButtonClickListener(
                final SurveyQuestion question,
                final SurveyAnswer answer,
                EditText userDefinedEditText
        ) {
            this.question = question;
            this.answer = answer;
            this.userDefinedEditText = userDefinedEditText;
        }

        @Override
        public void onClick(View v) {
            // Updates the check states before the choice is reported.
            SurveyQuestionFragment.this.clearRadioSelectionForQuestion(
                    question.getId(), answer.getId());
            String answerText = "";
            // A user-defined choice enables its field and reports whatever text the field already
            // holds, which may be empty. A plain choice disables and empties the question's other
            // field instead.
            if (answer.isUserDefinedAnswer()) {
                userDefinedEditText.setEnabled(true);
                answerText = userDefinedEditText.getText().toString();
            } else {
                SurveyQuestionFragment.this.clearRadioOtherFieldForQuestion(question.getId());
            }
            // Runs last, so the listener's final value for the question is this choice.
            SurveyQuestionFragment.this.callback.onAnswerSelected(question, answer, answerText);
        }

    }

}
