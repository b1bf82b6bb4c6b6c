/*
 * Shows CPR instructions with a metronome toggle and a compression image that flips between two
 * pictures. The LIVE_CPR intent extra picks the mode. When it is true, the header shows a back
 * button, back press starts ActiveCPRActivity, and the Red Cross section is hidden. Otherwise the
 * slider menu is attached and the learn-more and app links are wired. The pump animation runs on
 * pumpHandler from onCreate until onDestroy clears its callbacks and stops the shared metronome.
 */
package mobi.zallenex.activities.menu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.activities.ActiveCPRActivity;
import mobi.zallenex.managers.ViewManager;
import mobi.zallenex.services.MetronomeService;

public class CPRHowToActivity extends Activity {
	/**
	 * Intent extra key. When the extra is absent it reads as false, so the screen opens in menu
	 * mode.
	 */
	public static final String LIVE_CPR = "live_cpr";
	/**
	 * Delay in milliseconds between image swaps, so one full two-image cycle takes 580 ms.
	 */
	private static final int PUMP_TIMER = 290;
	/**
	 * Says which pump image is showing. It is flipped on each tick before the background is set.
	 */
	private boolean cprToggle = false;
	private final Handler pumpHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_cpr_howto);

		Answers.getInstance().logCustom(new CustomEvent("View CPR How-to"));

		initHeader();
		initContent();
	}
	
	private void initHeader() {
		TextView textView = (TextView) findViewById(R.id.header_title);
		textView.setText(getString(R.string.Respond_CPR_Instructions_Title).toUpperCase());
		
        // The same extra is read again in onBackPressed and initContent, so all three keep the
        // same mode for the life of the intent.
        final boolean cprInProgress = getIntent().getBooleanExtra(LIVE_CPR, false);
		if (cprInProgress){
			findViewById(R.id.common_header_menu).setVisibility(View.GONE);
			findViewById(R.id.common_header_back).setVisibility(View.VISIBLE);
			findViewById(R.id.common_header_back).setOnClickListener(new OnClickListener() {				
				@Override
				public void onClick(View v) {
					navigateBackToLiveCPR();
				}
			});
		}
		else{
			final ToggleButton menuButton = (ToggleButton) findViewById(
					R.id.common_header_menu);
			ViewManager.get().attachSliderMenuToButton(this, menuButton);
		}
	}
	
	/**
	 * handles back navigation from activity.
	 * if coming from within live ACTIVE CPR, take the 
	 * user back to the active CPR screen, rather than quit out
	 * of the app.
	 */
	@Override
	public void onBackPressed() {
        final boolean cprInProgress = getIntent().getBooleanExtra(LIVE_CPR, false);
        if (cprInProgress){
        	navigateBackToLiveCPR();
        } 
        else {
        	super.onBackPressed();
        }
	}
	
	/**
	 * navigates back to the active cpr screen
	 */
	private void navigateBackToLiveCPR(){
		// back out to activity
		final Intent returnIntent = new Intent(this, ActiveCPRActivity.class);
		// The extra is set to true on a new ActiveCPRActivity intent, and this activity is not
		// finished here.
		returnIntent.putExtra("suppress.initial.dialog", true);
		startActivity(returnIntent);
	}

	@SuppressLint("NewApi")
	private void initContent() {
		final TextView textView = (TextView) findViewById(R.id.cpr_info_step1_description3);
		textView.setText(getString(R.string.Respond_CPR_Instructions_Call_Description3).replace("%1$s",PulsepointApp.getENT()));
		
		final ToggleButton metronomeButton = (ToggleButton)findViewById(R.id.cpr_info_metronome_text);
		// The checked state comes from the shared MetronomeService, so a metronome already playing
		// shows as on when this screen opens.
		metronomeButton.setChecked(MetronomeService.get().isPlaying());
        updateToggleButtonStyle(metronomeButton);
		metronomeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A ToggleButton flips its checked state before calling the click listener, so
				// isChecked() here is the new state the user chose.
				if (metronomeButton.isChecked()) {
					MetronomeService.get().play();
				} else {
					MetronomeService.get().stop();					
				}
                updateToggleButtonStyle(metronomeButton);
			}
		});
		
		// cpr pump animation..
		// The runnable posts itself again each time, so the swap runs on the main thread until the
		// handler's callbacks are removed in onDestroy.
		pumpHandler.postDelayed(new Runnable(){
			public void run() {
				cprToggle = !cprToggle;
				findViewById(R.id.cpr_info_pump_photo).setBackgroundResource( cprToggle? R.drawable.cpr_pump0 : R.drawable.cpr_pump1);
				pumpHandler.postDelayed(this, PUMP_TIMER);
			}			
		}, PUMP_TIMER);

		boolean cprInProgress = getIntent().getBooleanExtra(LIVE_CPR, false);
		// The Red Cross section is hidden during live CPR, and its click listeners are only
		// attached when it is visible.
		findViewById(R.id.cpr_redcross_container).setVisibility(cprInProgress?View.GONE:View.VISIBLE);
		if(!cprInProgress){
			findViewById(R.id.cpr_redcross_learnmore).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(CPRHowToActivity.this, CPRLearnMoreActivity.class);
					startActivity(intent);
					CPRHowToActivity.this.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
				}
			});
			findViewById(R.id.redcross_app_icon).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ViewManager.get().openAppOrAppStore(CPRHowToActivity.this, "com.cube.arc.fa");	
				}
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		pumpHandler.removeCallbacksAndMessages(null);
		// stop() runs whatever the toggle shows, so leaving this screen also silences a metronome
		// that was started before it opened.
		MetronomeService.get().stop();
	}

    private void updateToggleButtonStyle(ToggleButton metronomeButton) {
        // White text when checked and black when not. It is called after every state change so the
        // colour follows the toggle.
        metronomeButton.setTextColor(metronomeButton.isChecked() ? Color.WHITE : Color.BLACK);
    }
}
