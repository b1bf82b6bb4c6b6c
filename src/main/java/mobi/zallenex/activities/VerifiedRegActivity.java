/*
 * Handles a verified responder registration link: the query parameters of the opening URI supply a
 * token, agency name and agency id, which fill the screen's text and image. Submit sends the token
 * to the server, stores the returned settings and closes with a toast; cancel, a failed request or
 * a missing token also close the screen.
 */
package mobi.zallenex.activities;

import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import mobi.zallenex.R;
import mobi.zallenex.managers.SettingManager;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.APIError;
import mobi.zallenex.services.models.KnownResponderRegistration;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VerifiedRegActivity extends BaseActivity {


    @InjectView(R.id.register_submit)
    Button register_submit;

    @InjectView(R.id.agency_registration_name)
    TextView agency_reg_name;

    @InjectView(R.id.agency_registration_desc)
    TextView agency_registration_desc;

    @InjectView(R.id.agency_registration_image)
    ImageView agency_image;

    /**
     * Read from the intent's data URI in onCreate; each stays null when its parameter is absent.
     */
    String token = null;
    String agency_name = null;
    String agency_id = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verified_register);
        ButterKnife.inject(this);

        this.token = this.getIntent().getData().getQueryParameter("token");
        this.agency_name = this.getIntent().getData().getQueryParameter("agency");
        this.agency_id = this.getIntent().getData().getQueryParameter("id");

        if (Util.isNullOrEmpty(token)) {
            displayMessage(getString(R.string.Respond_Verified_Registration_Error));
            finish();
        }

        if (!Util.isNullOrEmpty(agency_name)) {
            agency_reg_name.setText(agency_name);
            // The layout text carries a {0} placeholder; with the agency name Central Fire, for
            // example, each {0} becomes Central Fire.
            agency_registration_desc.setText(agency_registration_desc.getText().toString().replace("{0}", this.agency_name));
        }

        if (!Util.isNullOrEmpty(agency_id)) {
            // The image path is the id put into /agencyimage/{id}, so id 42 yields
            // /agencyimage/42.
            RestClient.getPulsePointImageLoader(this).load(
                    RestClient.getPulsePointImageURL("/agencyimage/{id}".replace("{id}", this.agency_id), this, 140)).into(agency_image);
        }

    }

    @OnClick(R.id.register_submit)
    public void submitRegistration() {
        KnownResponderRegistration registration = new KnownResponderRegistration(token);
        RestClient.getEscapedPulsePointClient().registerAsKnownResponder(registration, new Callback<Settings>() {
            @Override
            public void success(Settings settings, Response response) {
                SettingManager.get().saveSettings(settings);
                // A null agency name turns the placeholder into an empty string rather than the
                // text null.
                displayMessage(getString(R.string.Respond_Verified_Registration_Success).replace("{0}", agency_name != null ? agency_name : ""));
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                APIError apiError = (APIError) error.getBodyAs(APIError.class);
                // Every failure shows the same general error message and closes the screen.
                displayMessage(getString(R.string.Respond_Verified_Registration_Error));
                finish();
            }
        });
    }

    public void displayMessage(String message){
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @OnClick(R.id.register_cancel)
    public void cancelRegistration(){
        // Leaves without contacting the server.
        finish();
    }
}
