/*
 * Runs the CPR instructions screen. It fills a location-dependent step description and a
 * learn-more link from fetched location strings, and binds a toggle to the shared metronome
 * playback. It animates the pump picture on a repeating handler timer, and shows a shortcut to
 * another app only when that package is installed. onDestroy undoes the two long-lived pieces: it
 * removes all pending handler callbacks and stops the metronome.
 */
package mobi.zallenex.ui.views.more;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.services.MetronomeService;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.FabricEventsTracker;

public class CPRHowToActivity extends BaseActivity {

    /**
     * Delay in milliseconds between pump picture swaps, used for the first post and for every
     * repost.
     */
    private static final int PUMP_TIMER = 290;
    private boolean cprToggle = false;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_cpr_howto);
        FabricEventsTracker.logMenuCPRHowToEvent();
        initHeader(PulsepointApp.getTranslatedString(R.string.Respond_CPR_Instructions_Title));
        initContent();
    }

    private void initContent() {
        // set our redcross location string, have them click through to more indepth info page.
        PulsepointApp.fetchLocationStrings(this, it -> {
            TextView description = findViewById(R.id.cpr_info_step1_description3);
            description.setText(PulsepointApp.getTranslatedString(R.string.Respond_CPR_Instructions_Call_Description3, it));


            // The learn-more listener is attached only once the location callback runs. It
            // forwards that value to CPRLearnMoreActivity under ENT_BUNDLE_ID.
            findViewById(R.id.cpr_redcross_learnmore).setOnClickListener(v -> {
                Intent intent = new Intent(this, CPRLearnMoreActivity.class);
                intent.putExtra(CPRLearnMoreActivity.ENT_BUNDLE_ID, it);
                startActivity(intent);
            });
        });

        // setup the metronome
        ToggleButton metronomeButton = findViewById(R.id.cpr_info_metronome_text);
        // The initial checked state comes from the service, so the button matches playback that
        // was started earlier.
        metronomeButton.setChecked(MetronomeService.get().isPlaying());
        metronomeButton.setOnClickListener((view) -> {
            // A ToggleButton flips its own checked state before the click listener runs, so
            // isChecked here is the newly requested state.
            if(metronomeButton.isChecked()){
                MetronomeService.get().play();
            }else{
                MetronomeService.get().stop();
            }
        });

        // start the cprtoggle
        // Swaps the two pump images every 290 ms and reschedules itself, so it runs until the
        // handler's callbacks are removed.
        Runnable updateCPR = new Runnable(){
            public void run(){
                cprToggle = !cprToggle;

                ImageView imgView = findViewById(R.id.cpr_info_pump_photo);
                imgView.setBackgroundResource(cprToggle?R.drawable.pulsepoint_cpr_pump0:R.drawable.pulsepoint_cpr_pump1);
                // The callback is removed in onDestroy, which ends the reposting.
                handler.postDelayed(this, PUMP_TIMER);
            }
        };
        // The first swap comes after 290 ms: cprToggle goes from false to true and pump0 is shown,
        // then pump1 appears 290 ms later, and the two keep alternating.
        handler.postDelayed(updateCPR, PUMP_TIMER);

        // setup the redcross app deployment options, if they have it.
        if(PulsepointApp.appInstalledOrNot(this, "com.cube.arc.fa")){
            findViewById(R.id.cpr_redcross_container).setVisibility(View.VISIBLE);
            findViewById(R.id.redcross_app_icon).setOnClickListener(v -> PulsepointApp.openAppByName(this, "com.cube.arc.fa"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback and message on this handler, which ends the
        // pump loop.
        handler.removeCallbacksAndMessages(null);
        MetronomeService.get().stop();
    }
}
