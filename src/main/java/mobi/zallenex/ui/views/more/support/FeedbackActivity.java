package mobi.zallenex.ui.views.more.support;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.maps.model.LatLng;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.SupportTicketRequestData;
import mobi.zallenex.services.models.SupportTicketResponseData;
import mobi.zallenex.services.models.SupportTicketWithPhotoResponseData;
import mobi.zallenex.ui.dialogs.Action_DialogFragment;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.LocationFetcher;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Feedback form opened from the support screen. Sends the contact details, subject, description,
 * the last known location and an optional screenshot as a support ticket, then tells the user the
 * outcome: on success the screen closes, on failure the form stays so it can be sent again.
 */
public class FeedbackActivity extends BaseActivity {

    @BindView(R.id.feedback_email) TextView feedback_email;
    @BindView(R.id.feedback_fname) TextView feedback_fname;
    @BindView(R.id.feedback_lname) TextView feedback_lname;
    @BindView(R.id.feedback_subject) TextView feedback_subject;
    @BindView(R.id.feedback_comment) TextView feedback_comment;
    @BindView(R.id.feedback_button_submit) Button feedback_button_submit;
    @BindView(R.id.support_add_screenshot) ImageView support_add_screenshot;
    @BindView(R.id.screenshot_view_container) RelativeLayout screenshot_view_container;
    @BindView(R.id.support_view_screenshot) ImageView support_view_screenshot;

    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    /**
     * The picked screenshot; null until one is picked, and the ticket is then sent without one.
     */
    private Bitmap screenshot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_support_feedback);
        ButterKnife.bind(this);

        initHeader(PulsepointApp.getTranslatedString(R.string.PulsePoint_SupportFeedbackEnglishOnly));

        // Registered in onCreate because activity result launchers must be registered before the
        // activity is started.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            if (uri != null) {
                try {
                    screenshot = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                    support_view_screenshot.setImageBitmap(screenshot);
                    screenshot_view_container.setVisibility(View.VISIBLE);
                    support_add_screenshot.setVisibility(View.GONE);
                } catch (Exception e) {
                    // An unreadable image is left out; the form keeps its previous screenshot.
                }
            }
        });

        feedback_button_submit.setOnClickListener(v -> sendFeedback());
    }

    @OnClick({R.id.support_add_screenshot, R.id.screenshot_edit})
    public void addScreenshot() {
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * Looks up the last known location first; without one (no fix or no permission) the ticket is
     * sent without a location.
     */
    private void sendFeedback() {
        // Disabled while the ticket is on its way, so a second tap does not send it twice.
        feedback_button_submit.setEnabled(false);
        LocationFetcher.getLastKnownLocation(this, new LocationFetcher.LocationCallback() {
            @Override
            public void onLocationReceived(Location location) {
                sendTicket(new LatLng(location.getLatitude(), location.getLongitude()));
            }

            @Override
            public void onLocationError(String error) {
                sendTicket(null);
            }
        });
    }

    private void sendTicket(LatLng location) {
        SupportTicketRequestData ticket = new SupportTicketRequestData(
                feedback_email.getText().toString(),
                feedback_fname.getText().toString(),
                feedback_lname.getText().toString(),
                feedback_subject.getText().toString(),
                feedback_comment.getText().toString(),
                location);

        if (screenshot == null) {
            RestClient.getPulsePointSupportAPIService().createSupportTicket(ticket, new Callback<SupportTicketResponseData>() {
                @Override
                public void success(SupportTicketResponseData responseData, Response response) {
                    showTicketSent();
                }

                @Override
                public void failure(RetrofitError error) {
                    showTicketNotSent();
                }
            });
        } else {
            ticket.addScreenshot(screenshot);
            RestClient.getPulsePointSupportAPIService().createSupportTicketWithPhoto(ticket, new Callback<SupportTicketWithPhotoResponseData>() {
                @Override
                public void success(SupportTicketWithPhotoResponseData responseData, Response response) {
                    showTicketSent();
                }

                @Override
                public void failure(RetrofitError error) {
                    showTicketNotSent();
                }
            });
        }
    }

    private void showTicketSent() {
        Toast.makeText(this, PulsepointApp.getTranslatedString(R.string.PulsePoint_Feedback_Sent_Message), Toast.LENGTH_LONG).show();
        finish();
    }

    private void showTicketNotSent() {
        feedback_button_submit.setEnabled(true);
        Action_DialogFragment actionDialog = Action_DialogFragment.newInstance(
                PulsepointApp.getTranslatedString(R.string.PulsePoint_AnErrorOccurred),
                PulsepointApp.getTranslatedString(R.string.PulsePoint_Feedback_Error_Message));
        actionDialog.setPositiveButton(PulsepointApp.getTranslatedString(R.string.PulsePoint_OK), null);
        // The answer may arrive after the activity saved its state.
        actionDialog.showAllowingStateLoss(getSupportFragmentManager(), "");
    }
}
