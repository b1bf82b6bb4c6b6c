/*
 * Shows a responder badge screen with the agency name, logo and optional incident address taken
 * from the launching intent. It also shows the signed-in responder's picture, name and badge
 * number from stored settings. Views are bound in onCreate right after the layout is set, and the
 * back button just closes the screen.
 */
package mobi.zallenex.ui.views.cprmode;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.picasso.Callback;

import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.ui.views.BaseActivity;

public class VerifiedBadgeActivity extends BaseActivity {

    /**
     * Intent extra keys that a caller uses to pass the agency id, agency name and incident
     * address.
     */
    public static final String VERIFIED_AGENCY_ID = "verified.agency.id";
    public static final String VERIFIED_AGENCY_NAME = "verified.agency.name";
    public static final String VERIFIED_INCIDENT_ADDRESS = "verified.incident.address";

    /**
     * Filled by ButterKnife.bind in onCreate; they are null before that call.
     */
    @BindView(R.id.agency_name)
    TextView agency_name;
    @BindView(R.id.incident_address)
    TextView incident_address;
    @BindView(R.id.incident_container)
    LinearLayout incident_container;
    @BindView(R.id.agency_image)
    ImageView agency_image;
    @BindView(R.id.profile_img)
    ImageView profile_img;
    @BindView(R.id.responder_name)
    TextView responder_name;
    @BindView(R.id.responder_id)
    TextView responder_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verified_responder_badge);
        ButterKnife.bind(this);

        String agencyID = getIntent().getStringExtra(VERIFIED_AGENCY_ID);
        String agencyName = getIntent().getStringExtra(VERIFIED_AGENCY_NAME);
        String incidentAddress = getIntent().getStringExtra(VERIFIED_INCIDENT_ADDRESS);

        agency_name.setText(agencyName);

        // The agency id extra is required, because String.replace throws NullPointerException on a
        // null replacement; an id of "42" gives "/agencyimage/42".
        String agencyImageUrl = "/agencyimage/{id}".replace("{id}", agencyID);

        RestClient.getPulsePointImageLoader(this)
                .load(RestClient.getPulsePointImageURL(agencyImageUrl, this, 200))
                .into(agency_image);

        // A null or empty address hides the whole incident section instead of showing a blank
        // line.
        if (incidentAddress != null && !incidentAddress.equals(""))
        {
            incident_address.setText(incidentAddress);
        }
        else
        {
            incident_container.setVisibility(View.GONE);
        }

        // now display the logged in responder badge/profile image
        RestClient.getPulsePointImageLoader(this)
                .load(RestClient.getPulsePointProfileImageURL(this, 110))
                .into(profile_img, new Callback() {
                    @Override
                    public void onSuccess()
                    {

                    }
                    // If the profile image fails to load, a built-in person icon is shown instead.
                    @Override
                    public void onError()
                    {
                        profile_img.setImageResource(R.drawable.ic_person_white);
                    }
                });
        responder_name.setText(ServerSettingsManager.getKnownResponderName());
        // Prefixes the stored badge id with '#', so 1234 shows as #1234.
        responder_id.setText("#" + ServerSettingsManager.getKnownResponderBadgeID());
    }

    @OnClick(R.id.back_button)
    public void back(){
        finish();
    }
}
