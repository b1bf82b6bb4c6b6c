/*
 * Builds the CPR learn-more page by inflating one title and description row per call into two
 * containers: four information rows into info_container, then thirteen question and answer rows
 * into faq_container. Rows appear in the order of the populateContent calls. The header hides the
 * menu button and shows a back button that finishes the activity with a slide-right transition.
 */
package mobi.zallenex.activities.menu;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;

public class CPRLearnMoreActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cpr_learnmore);
		
		initHeader();
		initContent();
	}
	
	private void initHeader() {
		TextView textView = (TextView) findViewById(R.id.header_title);
		textView.setText(getString(R.string.Respond_CPR_Instructions_LearnMore_Title));
		
		findViewById(R.id.common_header_menu).setVisibility(View.GONE);
		findViewById(R.id.common_header_back).setVisibility(View.VISIBLE);
		findViewById(R.id.common_header_back).setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
				// overridePendingTransition is called right after finish() so the slide-right
				// animation is used for this exit.
				finish();
				CPRLearnMoreActivity.this.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
			}
		});
	}
	
	private void initContent() {
		ViewGroup parent = (ViewGroup)findViewById(R.id.info_container);
		
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Text1), getString(R.string.Respond_CPR_LearnMore_Text2));
		// Only this row and the sixth answer have "%1$s" replaced. Every other string is shown as
		// the resources give it.
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Text3).replace("%1$s",PulsepointApp.getENT()), getString(R.string.Respond_CPR_LearnMore_Text3_1));
		// These two rows take their titles and texts from the instruction screen's compression
		// strings rather than from the learn-more set.
		populateContent(parent, getString(R.string.Respond_CPR_Instructions_Compression_Description1), getString(R.string.Respond_CPR_LearnMore_Text5));
		populateContent(parent, getString(R.string.Respond_CPR_Instructions_Compression_Description2), getString(R.string.Respond_CPR_Instructions_Compression_Description3));
		
		// parent now points at the FAQ container, so every call below adds to that list.
		parent = (ViewGroup)findViewById(R.id.faq_container);
		
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question1), getString(R.string.Respond_CPR_LearnMore_Answer1));
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question2), getString(R.string.Respond_CPR_LearnMore_Answer2));
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question3), getString(R.string.Respond_CPR_LearnMore_Answer3));
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question4), getString(R.string.Respond_CPR_LearnMore_Answer4));
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question5), getString(R.string.Respond_CPR_LearnMore_Answer5));
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question6), getString(R.string.Respond_CPR_LearnMore_Answer6).replace("%1$s",PulsepointApp.getENT()));
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question7), getString(R.string.Respond_CPR_LearnMore_Answer7));
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question8), getString(R.string.Respond_CPR_LearnMore_Answer8));
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question9), getString(R.string.Respond_CPR_LearnMore_Answer9));
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question10), getString(R.string.Respond_CPR_LearnMore_Answer10));
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question11), getString(R.string.Respond_CPR_LearnMore_Answer11));
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question12), getString(R.string.Respond_CPR_LearnMore_Answer12));
		populateContent(parent, getString(R.string.Respond_CPR_LearnMore_Question13), getString(R.string.Respond_CPR_LearnMore_Answer13));
		
		
	}
	
	private void populateContent(ViewGroup parent, String title, String description) {
		LayoutInflater inflater = getLayoutInflater();
		// Inflating with the parent but attachToRoot false gives the row the container's layout
		// params without adding it, so addView below adds it exactly once.
		View item = inflater.inflate(R.layout.cpr_learnmore_qa_item, parent, false);
		((TextView)item.findViewById(R.id.cpr_learnmore_title)).setText(title);
		((TextView)item.findViewById(R.id.cpr_learnmore_description)).setText(description);
		// Each row is appended at the end, so a second run of initContent would add duplicate
		// rows.
		parent.addView(item);
	}
}
