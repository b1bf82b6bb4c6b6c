/*
 * Shows the AED instructions screen. The layout is set first, then ButterKnife binds the two step
 * views, a menu event is logged and the translated header is set. Finally both views get
 * translated text, with PulsepointApp.getENT() passed as the format argument.
 */
package mobi.zallenex.ui.views.howto;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.FabricEventsTracker;

public class AEDHowToActivity extends BaseActivity{
    @BindView(R.id.textview_call_help) TextView aed_how_to_step1_text;
    @BindView(R.id.textView_step_1) TextView aed_how_to_step1_description;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aedhow_to);
        // Binding must follow setContentView, because the generated binding searches the window's
        // decor view. Called earlier, the required-view lookup would fail and the setText calls
        // below could not run.
        ButterKnife.bind(this);
        FabricEventsTracker.logMenuAEDHowToEvent();
        initHeader(PulsepointApp.getTranslatedString(R.string.PulsePoint_AED_Instructions_Title));

        aed_how_to_step1_text.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_AED_Instructions_Call_Title, PulsepointApp.getENT()));
        aed_how_to_step1_description.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_AED_Instructions_Call_Description, PulsepointApp.getENT()));

    }
}
