/*
 * Shows the AED instructions screen. onCreate sets the layout, logs an analytics event, sets the
 * header title and attaches the slider menu, then looks up the step text views, scroll view and
 * image views into fields. Only the first step's title and description get text here, with the
 * "%1$s" token filled from PulsepointApp.getENT(); the other steps keep whatever text the layout
 * gives them. The settings menu item is consumed and every other item goes to the superclass.
 */
package mobi.zallenex.activities.menu;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.activities.BaseActivity;
import mobi.zallenex.managers.ViewManager;

public class AEDHowToActivity extends BaseActivity {
	/**
	 * These view fields are only filled in onCreate, so they are null before it runs.
	 */
	TextView aed_how_to_step1_description;
	TextView aed_how_to_step1_text;
	
	TextView aed_how_to_step2_description;
	TextView aed_how_to_step2_text;

	TextView aed_how_to_step3_description;
	TextView aed_how_to_step3_text;

	TextView aed_how_to_step4_description;
	TextView aed_how_to_step4_text;
	
	ScrollView scrollView;
	
	ImageView imageView;
	ImageView imageView2;
	ImageView imageView3;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_aedhow_to);

		Answers.getInstance().logCustom(new CustomEvent("View AED How-to"));

		initHeader();

		aed_how_to_step1_text = (TextView) findViewById(R.id.textView);
		// String.replace swaps every literal "%1$s" and reads no other format specifiers, so a
		// stray "%" in the translated text cannot break it as String.format could.
		aed_how_to_step1_text.setText(getString(R.string.PulsePoint_AED_Instructions_Call_Title).replace("%1$s",PulsepointApp.getENT()));
		
		aed_how_to_step1_description = (TextView) findViewById(R.id.textView2);
		aed_how_to_step1_description.setText(getString(R.string.PulsePoint_AED_Instructions_Call_Description).replace("%1$s",PulsepointApp.getENT()));

		aed_how_to_step2_text = (TextView) findViewById(R.id.textView3);
		aed_how_to_step2_description = (TextView) findViewById(R.id.textView4);
		
		aed_how_to_step3_text = (TextView) findViewById(R.id.textView5);
		aed_how_to_step3_description = (TextView) findViewById(R.id.textView6);
		
		aed_how_to_step4_text = (TextView) findViewById(R.id.textView7);
		aed_how_to_step4_description = (TextView) findViewById(R.id.textView8);

		scrollView = (ScrollView) findViewById(R.id.scrollView);

		imageView = (ImageView) findViewById(R.id.imageView);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
	}
	
	private void initHeader() {
		TextView textView = (TextView) findViewById(R.id.header_title);
		// toUpperCase() with no argument uses the device's default locale for the header title.
		textView.setText(getString(R.string.PulsePoint_AED_Instructions_Title).toUpperCase());
		
		initSliderMenu();
	}
	
	private void initSliderMenu() {
		ToggleButton menuButton = (ToggleButton) findViewById(
			R.id.common_header_menu);
		ViewManager.get().attachSliderMenuToButton(this, menuButton);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Returning true marks the settings item as handled even though nothing is done for it.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
