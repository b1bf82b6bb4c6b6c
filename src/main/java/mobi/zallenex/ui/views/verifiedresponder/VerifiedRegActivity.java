/*
 * Shows a responder registration screen opened from a link URI whose query carries a token, agency
 * name, agency id and responder type, and lets the user submit or cancel. onCreate reads those
 * parameters after the views are bound. It uses them to fill in the title, description and agency
 * image, and it disables submit in sandbox mode. submitRegistration sends the token to the server,
 * shows a result toast, then refreshes settings from the server before closing. Each outcome of
 * submit or cancel ends in finish().
 */
package mobi.zallenex.ui.views.verifiedresponder;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.KnownResponderRegistration;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VerifiedRegActivity extends BaseActivity {
    /**
     * These view fields are filled by the matching view binding when ButterKnife.bind runs, and
     * they stay null until then.
     */
    Button register_submit;
    TextView agency_reg_name;
    TextView agency_registration_desc;
    ImageView agency_image;
    TextView agency_registration_title;

    /**
     * Query parameters from the launching URI; each one stays null when its parameter is absent.
     */
    String token = null;
    String agency_name = null;
    String agency_id = null;
    String vr_type = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verified_responder_registration);
        // Binding must come after setContentView, because the views are looked up in the layout
        // that was just set.
        ButterKnife.bind(this);
        token = this.getIntent().getData().getQueryParameter("token");
        agency_name = this.getIntent().getData().getQueryParameter("agency");
        agency_id = this.getIntent().getData().getQueryParameter("id");
        vr_type = this.getIntent().getData().getQueryParameter("vrtype");

        //Choose the correct title text
        String register_title = null;
        //default is just a regular responder
        if(null != vr_type && vr_type.equals("professional")) {
            register_title = PulsepointApp.getTranslatedString(R.string.PulsePoint_ProfessionalResponder);
        }
        else if(null != vr_type && vr_type.equals("community")) {
            register_title = PulsepointApp.getTranslatedString(R.string.PulsePoint_RegisteredCPRResponder);
        }
        else {
            register_title = PulsepointApp.getTranslatedString(R.string.PulsePoint_Responder);
        }
        agency_registration_title.setText(register_title);

        // Without a token there is nothing to register, so an error toast is shown and the
        // activity is asked to close.
        if (Util.isNullOrEmpty(token)) {
            displayMessage(PulsepointApp.getTranslatedString(R.string.PulsePoint_ResponderRegistration_Error));
            finish();
        }
        if (!Util.isNullOrEmpty(agency_name)) {
            agency_reg_name.setText(agency_name);
            // The chosen title is passed twice to the formatted description, with the agency name
            // between the two.
            agency_registration_desc.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_ResponderRegistration_Description, register_title, agency_name, register_title));
        }
        if (!Util.isNullOrEmpty(agency_id)) {
            // The agency id is put into the image path template, and the loader puts the result
            // straight into the bound image view.
            RestClient.getPulsePointImageLoader(this)
                    .load(RestClient.getPulsePointImageURL("/agencyimage/{id}".replace("{id}", agency_id), this, 140))
                    .into(agency_image);
        }
        // In sandbox mode the submit button is disabled and drawn at 30% opacity, so no
        // registration request can be sent from it.
        if(PulsepointApp.LocalSettings.isSandbox()) {
            register_submit.setEnabled(false);
            register_submit.setAlpha(0.3f);
            displayMessage("VR Registration is not allowed while in Sandbox Mode");
        }
        else {
            register_submit.setEnabled(true);
            register_submit.setAlpha(1.0f);
        }
    }

    public void submitRegistration() {
        // The token read in onCreate is wrapped as the request body, and the result comes back
        // later through this callback.
        RestClient.getEscapedPulsePointClient().registerAsKnownResponder(new KnownResponderRegistration(token), new Callback<Settings>() {
            @Override
            public void success(Settings settings, Response response) {
                // Here any vr_type other than professional, including null, is reported as a
                // registered CPR responder, unlike the three-way title choice in onCreate.
                int title_text = "professional".equals(vr_type) ? R.string.PulsePoint_ProfessionalResponder : R.string.PulsePoint_RegisteredCPRResponder;
                displayMessage(PulsepointApp.getTranslatedString(R.string.PulsePoint_ResponderRegistration_Success, PulsepointApp.getTranslatedString(title_text),agency_name));
                //after successful registration, refresh the settings from the server
                RestClient.getPulsePointApiClient().getSettings(DeviceID.getDeviceID().toString(), new Callback<List<Settings>>() {
                    @Override
                    public void success(List<Settings> settingsList, Response response) {
                        // Settings are applied only when exactly one entry comes back. An empty,
                        // null or longer list leaves the current settings as they are, and the
                        // screen closes either way.
                        if (settingsList != null && settingsList.size() == 1) {
                            ServerSettingsManager.initSettings(settingsList.get(0));
                        }
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failed settings refresh only closes the screen, because the
                        // registration itself has already succeeded.
                        finish();
                    }
                });
            }

            @Override
            public void failure(RetrofitError error) {
                displayMessage(PulsepointApp.getTranslatedString(R.string.PulsePoint_ResponderRegistration_Error));
                finish();
            }
        });
    }

    public void displayMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    public void cancelRegistration() {
        finish();
    }
}
