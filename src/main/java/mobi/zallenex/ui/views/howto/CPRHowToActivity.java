/*
 * Shows CPR instructions with a two-frame pumping animation, a metronome toggle, a link to the
 * learn-more screen and an optional shortcut to an external package. The LIVE_CPR extra is read
 * again in onCreate, onBackPressed and initContent. When it is true, both the system back key and
 * the header back button open ActiveCPRActivity, and the external-package section is not made
 * visible. The animation handler and the metronome run from initContent until onDestroy clears the
 * handler and stops the metronome.
 */
package mobi.zallenex.ui.views.howto;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.services.MetronomeService;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.cprmode.ActiveCPRActivity;
import mobi.zallenex.utils.FabricEventsTracker;

public class CPRHowToActivity extends BaseActivity {

    /**
     * Milliseconds between animation frames; a full pump cycle uses two frames, so it takes 580
     * ms.
     */
    private static final int PUMP_TIMER = 290;
    private boolean cprToggle = false;
    private Handler pumpHandler;

    /**
     * Intent extra key; when true, this screen was opened while CPR is in progress.
     */
    public static final String LIVE_CPR = "live_cpr";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cpr_howto);

        FabricEventsTracker.logMenuCPRHowToEvent();
        initHeader(PulsepointApp.getTranslatedString(R.string.Respond_CPR_Instructions_Title));

        boolean cprInProgress = getIntent().getBooleanExtra(LIVE_CPR, false);
        // The header back listener is replaced only in live CPR mode; otherwise the header keeps
        // whatever behavior initHeader gave it.
        if(cprInProgress){
            findViewById(R.id.common_header_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    navigateBackToLiveCPR();
                }
            });
        }
        initContent();
    }

    @Override
    public void onBackPressed() {
        boolean cprInProgress = getIntent().getBooleanExtra(LIVE_CPR, false);
        if(cprInProgress){
            navigateBackToLiveCPR();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * Opens ActiveCPRActivity with suppress.initial.dialog set to true; this activity does not
     * call finish here.
     */
    private void navigateBackToLiveCPR(){
        Intent intent = new Intent(this, ActiveCPRActivity.class);
        intent.putExtra("suppress.initial.dialog", true);
        startActivity(intent);
    }

    private void initContent() {

        boolean cprInProgress = getIntent().getBooleanExtra(LIVE_CPR, false);
        TextView cpr_info_step1_description =  (TextView)findViewById(R.id.cpr_info_step1_description3);
        cpr_info_step1_description.setText(PulsepointApp.getTranslatedString(R.string.Respond_CPR_Instructions_Call_Description3, PulsepointApp.getENT()));

        final ToggleButton metronomeButton = (ToggleButton)findViewById(R.id.cpr_info_metronome_text);
        // The toggle starts from the service's current state, so a metronome that is already
        // playing shows as checked.
        metronomeButton.setChecked(MetronomeService.get().isPlaying());
        metronomeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips its checked state before onClick runs, so isChecked already
                // holds the state the user just chose.
                if (metronomeButton.isChecked()){
                    MetronomeService.get().play();
                }else{
                    MetronomeService.get().stop();
                }
            }
        });

        pumpHandler = new Handler();
        // The runnable posts itself again on every run, so the animation goes on until the
        // handler's callbacks are removed in onDestroy.
        pumpHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // cprToggle starts false, so the first tick sets it true and shows pump0, the next
                // tick shows pump1, and so on.
                cprToggle = !cprToggle;
                findViewById(R.id.cpr_info_pump_photo).setBackgroundResource(cprToggle ? R.drawable.pulsepoint_cpr_pump0 : R.drawable.pulsepoint_cpr_pump1);
                pumpHandler.postDelayed(this, PUMP_TIMER);
            }
        }, PUMP_TIMER);

        findViewById(R.id.cpr_redcross_learnmore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CPRHowToActivity.this,CPRLearnMoreActivity.class);
                startActivity(intent);
            }
        });

        // The external-package section is made visible only when not in live CPR and the package
        // is installed; no other branch here changes its visibility.
        boolean installed = PulsepointApp.appInstalledOrNot(this,"com.cube.arc.fa");
        if(!cprInProgress && installed){
            findViewById(R.id.cpr_redcross_container).setVisibility(View.VISIBLE);
            findViewById(R.id.redcross_app_icon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PulsepointApp.openAppByName(CPRHowToActivity.this,"com.cube.arc.fa");
                }
            });
        }
    }

    //region On destroy
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, which ends the self-reposting
        // runnable so it stops touching this destroyed activity's views. The metronome is stopped
        // even if it was playing before this screen opened.
        pumpHandler.removeCallbacksAndMessages(null);
        MetronomeService.get().stop();
    }
    //endregion
}
