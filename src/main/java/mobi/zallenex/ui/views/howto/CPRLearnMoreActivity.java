/*
 * Builds the CPR learn-more screen entirely from translated strings. onCreate first adds four
 * title/description rows to info_container, then thirteen question/answer rows to faq_container.
 * Each row goes through populateContent, which inflates one item layout and appends it. The order
 * of the calls is therefore the on-screen order, so adding or moving a row means adding or moving
 * a call. The Text3 title and Answer6 take PulsepointApp.getENT() as their format argument.
 */
package mobi.zallenex.ui.views.howto;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.ui.views.BaseActivity;

public class CPRLearnMoreActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpr_learnmore);
        initHeader(PulsepointApp.getTranslatedString(R.string.Respond_CPR_Instructions_LearnMore_Title));

        // The info section reuses two compression description strings that also belong to the CPR
        // instructions screen, paired here as one title and description.
        ViewGroup container = (ViewGroup) findViewById(R.id.info_container);
        populateContent(container, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Text1),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Text2));


        populateContent(container, PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Text3, PulsepointApp.getENT()),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Text3_1));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_Instructions_Compression_Description1),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Text5));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_Instructions_Compression_Description2),PulsepointApp.getTranslatedString(R.string.Respond_CPR_Instructions_Compression_Description3));
        // The container variable is reassigned here, so every populateContent call below adds to
        // the FAQ section rather than the info section.
        container = (ViewGroup)findViewById(R.id.faq_container);
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question1),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer1));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question2),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer2));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question3),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer3));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question4),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer4));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question5),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer5));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question6), PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer6, PulsepointApp.getENT()));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question7),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer7));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question8),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer8));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question9),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer9));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question10),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer10));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question11),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer11));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question12),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer12));
        populateContent(container,PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Question13),PulsepointApp.getTranslatedString(R.string.Respond_CPR_LearnMore_Answer13));
    }
    /**
     * Inflating with the container as parent but attachToRoot false gives the row the container's
     * layout params without attaching it. addView then appends the row at the end, so rows appear
     * in call order. Each call inflates a new view, so calling it twice with the same strings
     * shows two identical rows.
     */
    private void populateContent(ViewGroup container, String title, String description ){
        View view = getLayoutInflater().inflate(R.layout.list_item_cpr_learnmore_qa_item,container,false);
        ((TextView)view.findViewById(R.id.cpr_learnmore_title)).setText(title);
        ((TextView)view.findViewById(R.id.cpr_learnmore_description)).setText(description);
        container.addView(view);
    }
}
