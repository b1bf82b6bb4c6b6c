/*
 * Builds a static CPR learn-more page from translated strings. onCreate reads the location string
 * passed in the launching intent, then appends title and description rows to two containers
 * through populateContent. The info container gets three rows and the FAQ container gets thirteen
 * question-and-answer rows. Rows appear in call order, and the location string is passed only into
 * the third info title and the sixth answer.
 */
package mobi.zallenex.ui.views.more;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.ui.views.BaseActivity;

public class CPRLearnMoreActivity extends BaseActivity {

    /**
     * Extra key under which CPRHowToActivity passes the location value. Both screens use this same
     * constant, so the key always matches.
     */
    public static final String ENT_BUNDLE_ID = "ENT_LOCATION_STRING";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_cpr_learnmore);
        initHeader(PulsepointApp.getTranslatedString(R.string.Respond_CPR_Instructions_LearnMore_Title));
        // getStringExtra returns null when the extra is absent or is not a String, and that null
        // is then handed to getTranslatedString as is.
        String locationString = getIntent().getStringExtra(ENT_BUNDLE_ID);

        ViewGroup infoContainer = findViewById(R.id.info_container);
        populateContent(infoContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Text1), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Text2));
        populateContent(infoContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Text3, locationString), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Text3_1));
        populateContent(infoContainer, PulsepointApp.getTranslatedString(R.string.PulsePoint_CPR_Instructions_Pump_Description1), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Text5));

        // The FAQ rows pair QuestionN with AnswerN for N from 1 to 13. To add a row, add one more
        // call in the position where it should appear.
        ViewGroup faqContainer = findViewById(R.id.faq_container);
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question1), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer1));
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question2), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer2));
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question3), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer3));
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question4), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer4));
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question5), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer5));
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question6), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer6, locationString));
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question7), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer7));
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question8), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer8));
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question9), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer9));
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question10), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer10));
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question11), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer11));
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question12), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer12));
        populateContent(faqContainer, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question13), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer13));
    }

    /**
     * Inflates one row, sets its title and description text, and appends it to the end of the
     * given container, so repeated calls stack rows top to bottom.
     */
    private void populateContent(ViewGroup container, String title, String description){
        // Passing the container with attachToRoot false builds the row's root layout parameters
        // for that container type without adding the row yet. The addView call below does the
        // attaching.
        View qaItem = getLayoutInflater().inflate(R.layout.list_item_cpr_learnmore_qa_item, container, false);
        ((TextView)qaItem.findViewById(R.id.cpr_learnmore_title)).setText(title);
        ((TextView)qaItem.findViewById(R.id.cpr_learnmore_description)).setText(description);
        container.addView(qaItem);
    }
}
