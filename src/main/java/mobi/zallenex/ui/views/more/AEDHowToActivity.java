/*
 * Shows the AED instructions screen. After layout and view binding, it logs a menu event and sets
 * the translated title. It then fills the call-for-help heading and description once location
 * strings arrive through a callback.
 */
package mobi.zallenex.ui.views.more;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.FabricEventsTracker;

public class AEDHowToActivity extends BaseActivity {

    @BindView(R.id.textview_call_help) TextView aed_how_to_step1_text;
    @BindView(R.id.textView_step_1) TextView aed_how_to_step1_description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_aedhow_to);
        ButterKnife.bind(this);
        FabricEventsTracker.logMenuAEDHowToEvent();
        initHeader(PulsepointApp.getTranslatedString(R.string.PulsePoint_AED_Instructions_Title));

        // Both texts are set inside the callback because each translation takes the fetched
        // location value it as an extra argument. Until the callback runs, the two views keep
        // whatever text they already had.
        PulsepointApp.fetchLocationStrings(this, it -> {
            aed_how_to_step1_text.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_AED_Instructions_Call_Title, it));
            aed_how_to_step1_description.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_AED_Instructions_Call_Description, it));
        });
    }
}
