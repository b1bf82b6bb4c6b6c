/*
 * Shows a verified responder's profile screen with name, badge, picture, verified agencies and
 * duty status, and lets the user change the picture and the duty. onCreate fills the header from
 * ServerSettingsManager, adds a row for each verified agency found locally, keeps the agencies
 * that have unit groups in availAgencies for the duty editor, and asks the server for the current
 * duty subscriptions. The onDuty flag drives the duty card: showDutyStatus picks setOnDuty or
 * setOffDuty, and each records the state in AppSettingsManager and rewires the edit icon. Duty
 * changes come back through the server callbacks and, from VRDutySubscriptionActivity, through
 * onActivityResult.
 */
package mobi.zallenex.ui.views.verifiedresponder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Callback;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.AppSettingsManager;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.models.verifiedresponder.VRUnitGroup;
import mobi.zallenex.models.verifiedresponder.VRUser;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.GenericResponse;
import mobi.zallenex.services.models.KnownResponderAgency;
import mobi.zallenex.services.models.UnitGroupSubscription;
import mobi.zallenex.services.models.VRProfileImage;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.more.MoreActivity;
import mobi.zallenex.ui.views.notifications.NotificationsActivity;
import mobi.zallenex.utils.DeviceID;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class VRHomeActivity extends BaseActivity {

    @BindView(R.id.vrName)
    TextView name;

    @BindView(R.id.vrBadge)
    TextView badgeNumber;

    @BindView(R.id.vr_agencies_content)
    LinearLayout vrAgenciesContent;

    @BindView(R.id.vr_duty_card)
    LinearLayout vrDutyCard;

    @BindView(R.id.vrDutySchedule)
    TextView vrDutySchedule;

    @BindView(R.id.vrDutyStatus)
    TextView vrDutyStatus;

    @BindView(R.id.vrDutyEdit)
    ImageView vrDutyEdit;

    @BindView(R.id.vr_duties)
    TextView vrDuties;

    @BindView(R.id.profile_img)
    AppCompatImageView profile_img;

    /**
     * Registered in onCreate and launched from onMenuItemPressed. A launcher has to be registered
     * before the activity reaches the started state, so this registration cannot move into a click
     * handler.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    /**
     * Holds the verified agencies that are known locally and have unit groups. It decides whether
     * the duty card shows, and its agency ids are sent to the duty editor.
     */
    private ArrayList<Agency> availAgencies = new ArrayList<>();
    /**
     * Written from the server reply, cleared when an off-duty request succeeds, and set true when
     * the duty editor returns OK. It is read only by showDutyStatus to choose which view to draw.
     */
    private boolean onDuty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before setContentView inflates the layout, or the views are
        // built with the previous theme.
        setTheme(R.style.BottomNavTheme);
        setContentView(R.layout.activity_vr_home);
        // Fills the @BindView fields through VRHomeActivity_ViewBinding. Every line below that
        // touches those fields depends on this call having run first.
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);

        initHeader(PulsepointApp.getTranslatedString(R.string.PulsePoint_ProfessionalResponder), R.menu.vr_profile_menu, true);

        name.setText(ServerSettingsManager.getKnownResponderName());
        // Prefixes the stored badge id with a hash sign, so an id of 123 shows as #123.
        badgeNumber.setText(String.format("%s%s", "#", ServerSettingsManager.getKnownResponderBadgeID()));

        // The image request uses the size value 110, the same value addVRAgency uses for logos. If
        // the load fails, the generic person icon replaces it.
        RestClient.getPulsePointImageLoader(this).load(RestClient.getPulsePointProfileImageURL(this, 110)).into(profile_img, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                profile_img.setImageResource(R.drawable.ic_person_white);
            }
        });

        availAgencies = new ArrayList<>();
        // An agency that getMyAgencyById cannot find locally is skipped entirely. It gets no row
        // and is not offered in the duty editor.
        for (KnownResponderAgency kra : ServerSettingsManager.getVerifiedAgencies()) {
            // get latest agency data
            Agency a = PulsepointApp.getMyAgencyById(kra.getAgencyID());
            if (a != null) {
                addVRAgency(a);
                if (a.hasUnitGroups()) {
                    // agency has unit groups
                    availAgencies.add(a);
                }
            }
        }
        // The duty card appears only when at least one listed agency has unit groups.
        if (!availAgencies.isEmpty()) {
            vrDutyCard.setVisibility(View.VISIBLE);
        } else {
            vrDutyCard.setVisibility(View.GONE);
        }

        // initial duty request
        RestClient.getPulsePointApiClient().getUnitGroupSubscriptions(
                DeviceID.getDeviceID().toString(),
                new retrofit.Callback<VRUser>() {
                    @Override
                    public void success(VRUser user, Response response) {
                        // onDuty must be stored before showDutyStatus runs, because showDutyStatus
                        // reads the flag to choose between the on-duty and off-duty views.
                        onDuty = user.isOnDuty();
                        showDutyStatus(user.getGroups(), user.getAutoOffDutyDateTime());
                    }

                    // On failure nothing is drawn, so the duty text keeps whatever the layout set.
                    @Override
                    public void failure(RetrofitError error) {
                    }
                });

        // The picker passes a null uri when the user cancels, and nothing happens in that case.
        // When an image is picked, the preview is set before the upload, so it stays on screen
        // even if the upload fails.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {

            if (uri != null) {
                profile_img.setImageURI(uri);
                try {
                    //getting bitmap object from uri
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(),uri);

                    // Fits the image inside 1000 by 1000 while keeping its proportions. For
                    // example, a 4000x3000 picture gives a ratio of min(0.25, 0.333) = 0.25, which
                    // becomes 1000x750.
                    bitmap = scaledImage(bitmap, 1000,1000);

                    // sending image to server
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument of 100 is ignored. The bytes are
                    // encoded with Base64.DEFAULT, which wraps the output with line breaks.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    String encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

                    RestClient.getPulsePointApiClient().postProfileImage(
                            new VRProfileImage(encodedImage),
                            new retrofit.Callback<GenericResponse>() {
                                @Override
                                public void success(GenericResponse response, Response raw) {
                                    // The upload result is only logged, and the preview is not
                                    // reverted on either outcome.
                                    Log.d("test", raw.getBody().toString());
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.d("test", String.valueOf(error.getMessage()));
                                }
                            });

                } catch (Exception e) {
                    // getMessage() can be null, so it is logged through String.valueOf.
                    Log.d("test", String.valueOf(e.getMessage()));
                }
            }
                });

        // Footer nav bar
        BottomNavigationView root = findViewById(R.id.bottom_nav);
        // The VR tab is selected before the listener below is attached, so this selection does not
        // start any navigation.
        root.setSelectedItemId(R.id.nav_vr);

        // Each inset pass resets the bar to the fixed footer height. The insets are returned
        // unchanged so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            ViewGroup.LayoutParams params = v.getLayoutParams();
            params.height = (int) getResources().getDimension(R.dimen.PulsePoint_NavFooter_Height);
            v.setLayoutParams(params);
            return insets;
        });

        // Handle Bottom Menu navigation
        root.setOnNavigationItemSelectedListener(item -> {

            Intent intent = null;
            switch (item.getItemId()) {
                case R.id.nav_agencies:
                    intent = new Intent(this, AgencySearchActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_incidents:
                    intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_notifications:
                    intent = new Intent(this, NotificationsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_more:
                    intent = new Intent(this, MoreActivity.class);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    break;
            }
            // Returning false leaves the tapped item unselected, so the VR tab stays highlighted.
            // The zero transitions turn off the animation between screens. The VR item has no
            // case, so tapping it does nothing.
            return false;
        });
    }

    @Override
    protected boolean onMenuItemPressed(int itemId) {
        // Opens the system picker limited to images for the profile_image item and reports it as
        // handled. Any other id returns false.
        switch(itemId) {
            case R.id.profile_image:
                // Update profile image
                pickMedia.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the same bitmap when both sides already fit. Otherwise it scales by the smaller of
     * the two ratios so both sides fit, rounds each side up, and uses unfiltered scaling because
     * the last argument is false. A null bitmap returns null.
     */
    private Bitmap scaledImage(Bitmap bitmap, double maxWidth, double maxHeight) {
        if (bitmap == null) {
            return null;
        }

        // Ratio bitmap dimensions (this will be our new
        // dimension)
        double ratio = Math.min(maxWidth / bitmap.getWidth(), maxHeight / bitmap.getHeight());

        if (bitmap.getWidth() <= maxWidth && bitmap.getHeight() <= maxHeight) {
            // no operation needs to be done
            return bitmap;
        } else {
            int width = (int) Math.ceil(bitmap.getWidth() * ratio);
            int height = (int) Math.ceil(bitmap.getHeight() * ratio);
            return Bitmap.createScaledBitmap(bitmap, width, height, false);
        }
    }

    /**
     * Chooses the view from onDuty rather than from the group list. An empty group list while on
     * duty is handled inside setOnDuty.
     */
    public void showDutyStatus(ArrayList<VRUnitGroup> activeGroups, String autoOffDutyDateTime) {
        if (onDuty) {
            setOnDuty(activeGroups, autoOffDutyDateTime);
        } else {
            setOffDuty(activeGroups);
        }
    }

    /**
     * Sends the current groups, the end time and the ids of agencies that have unit groups to the
     * duty screen; its result comes back to onActivityResult with request code SET_DUTY_STATUS.
     */
    public void launchEditDutyStatus(ArrayList<VRUnitGroup> activeGroups, String autoOffDutyDateTime) {
        // The ids follow the order of availAgencies, which is the order of the verified agencies
        // from settings.
        ArrayList<String> agencyIds = new ArrayList<>();
        for (Agency a : availAgencies) {
            agencyIds.add(a.getAgencyId());
        }
        // launch set on duty activity
        Intent i = new Intent(this, VRDutySubscriptionActivity.class);
        i.putExtra("vr.agency.unit.group.key", activeGroups);
        i.putExtra("vr.agency.unit.time.key", autoOffDutyDateTime);
        i.putExtra("vr.agency.with.units.key", agencyIds);
        startActivityForResult(i, VRDutySubscriptionActivity.SET_DUTY_STATUS);
    }

    /**
     * Records the off state, hides the schedule and duty lines, and makes the edit icon open the
     * duty editor straight away with no end time.
     */
    public void setOffDuty(ArrayList<VRUnitGroup> groups) {
        AppSettingsManager.setOffDuty();
        vrDutyStatus.setText(getString(R.string.PulsePoint_VR_OffDuty));
        vrDutySchedule.setVisibility(View.GONE);
        vrDuties.setVisibility(View.GONE);
        // A null list from the server becomes an empty list, so the editor always receives a list.
        ArrayList<VRUnitGroup> finalgroups = groups == null ? new ArrayList<>() : groups;
        vrDutyEdit.setOnClickListener(v -> {
            launchEditDutyStatus(finalgroups, null);
        });
    }

    public void setOnDuty(ArrayList<VRUnitGroup> activeGroups, String autoOffDutyDateTime) {
        // The groups are stored before any check. An empty list then sends an off-duty request,
        // and the off-duty view is drawn only after the server replies.
        AppSettingsManager.setOnDuty(activeGroups);

        vrDutyStatus.setText(getString(R.string.PulsePoint_VR_OnDuty));
        if (activeGroups.isEmpty()) {
            requestOffDuty();
        } else {
            // get agency names for each group
            HashMap<String, String> dutyAgencyNameById = new HashMap<>();
            for (VRUnitGroup g : activeGroups) {
                String agencyId = g.getAgencyId();
                if (!dutyAgencyNameById.containsKey(agencyId)) {
                    dutyAgencyNameById.put(agencyId, "");
                }
            }
            for (String agencyId : dutyAgencyNameById.keySet()) {
                Agency a = PulsepointApp.getMyAgencyById(agencyId);
                if (a == null) {
                    requestOffDuty();
                } else {
                    dutyAgencyNameById.put(agencyId, a.getShortName());
                }
            }

            // Set End time
            if (autoOffDutyDateTime != null) {
                // The output pattern follows the device's 12-hour or 24-hour setting. The input is
                // read as UTC and formatted in the device's default time zone. A string that does
                // not parse leaves the schedule line unchanged.
                SimpleDateFormat df = new SimpleDateFormat("E, MMM d, yyyy hh:mm a");
                if (DateFormat.is24HourFormat(this)) {
                    df = new SimpleDateFormat("E, MMM d, yyyy H:mm");
                }
                SimpleDateFormat dfIn = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                dfIn.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    Date d = dfIn.parse(autoOffDutyDateTime);
                    vrDutySchedule.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_VR_UntilDateTime, df.format(d)));
                    vrDutySchedule.setVisibility(View.VISIBLE);
                } catch (ParseException ignored) {
                    // fail gracefully
                }
            }

            // sort the groups
            activeGroups.sort((o1, o2) -> {
                if (!o1.getAgencyId().equals(o2.getAgencyId())) {
                    return o1.getAgencyId().compareTo(o2.getAgencyId());
                }
                return o1.getLabel().compareTo(o2.getLabel());
            });

            // Set Units
            StringBuilder sb = new StringBuilder();
            for (VRUnitGroup grp : activeGroups) {
                String agId = grp.getAgencyId();
                String agName = dutyAgencyNameById.get(agId);
                // Each group becomes a line of the form "label (short name)", and the trailing
                // newline is cut off below. For the example above, the text is "E1 (A)\nE2 (A)\nT1
                // (B)".
                sb.append(grp.getLabel()).append(" (").append(agName).append(")").append("\n");
            }
            if (sb.length() > 0) {
                vrDuties.setText(sb.substring(0, sb.length() - 1));
            }
            vrDuties.setVisibility(View.VISIBLE);

            // Setup Edit Page
            vrDutyEdit.setOnClickListener(v -> {
                BottomSheetDialog dialog = new BottomSheetDialog(this);
                dialog.setContentView(R.layout.fragment_duty_edit);

                Button off_duty_btn = dialog.findViewById(R.id.off_duty_button_submit);
                Button edit_duty_btn = dialog.findViewById(R.id.edit_duty_button_submit);
                off_duty_btn.setOnClickListener(v1 -> {
                    requestOffDuty();
                    dialog.dismiss();
                });
                edit_duty_btn.setOnClickListener(v12 -> {
                    launchEditDutyStatus(activeGroups, autoOffDutyDateTime);
                    dialog.dismiss();
                });
                dialog.show();
            });
        }
    }

    public void addVRAgency(Agency ag) {
        // Appends one row with the agency's logo and name to vrAgenciesContent. Rows appear in the
        // order of the calls.
        View layout_vr_agency = getLayoutInflater().inflate(R.layout.list_item_vr_agency, null);
        ImageView logo = layout_vr_agency.findViewById(R.id.agency_item_logo);
        RestClient.getPulsePointImageLoader(this).load(
                RestClient.getPulsePointImageURL(ag.getAgencyLogo(), this, 110)).into(logo);
        TextView name = layout_vr_agency.findViewById(R.id.agency_item_label);
        name.setText(ag.getAgencyName());
        vrAgenciesContent.addView(layout_vr_agency);
    }

    public void requestOffDuty() {
        // Posts a UnitGroupSubscription built with no arguments. On success it clears onDuty and
        // redraws the off state from the groups the server returns. On failure the screen does not
        // change.
        RestClient.getPulsePointApiClient().postUnitGroupSubscriptions(
                new UnitGroupSubscription(),
                new retrofit.Callback<VRUser>() {
                    @Override
                    public void success(VRUser user, Response response) {
                        onDuty = false;
                        setOffDuty(user.getGroups());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to an OK result from the duty editor. The extra keys match the ones
        // launchEditDutyStatus sends. If the returned list is empty, setOnDuty then requests off
        // duty.
        if (resultCode == RESULT_OK && requestCode == VRDutySubscriptionActivity.SET_DUTY_STATUS) {
            onDuty = true;
            ArrayList<VRUnitGroup> selectedGroupIds = (ArrayList<VRUnitGroup>) data.getExtras().get("vr.agency.unit.group.key");
            String fullDayDuty = data.getStringExtra("vr.agency.unit.time.key");

            showDutyStatus(selectedGroupIds, fullDayDuty);
        }
    }
}
