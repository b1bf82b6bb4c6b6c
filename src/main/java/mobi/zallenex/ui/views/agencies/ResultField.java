/*
 * Base for agency search-result rows. updateView splits the title into a name and a bracketed
 * state, wires the follow toggle and the container around it, and sets the toggle from the
 * followed list. When the server supports verified agencies, it also fetches the agency to show or
 * hide a verified badge. A toggle change goes through checkFollowButton, which applies the follow
 * limit and fetches the full agency before adding it to or removing it from the app's lists and
 * the search activity. Sandbox mode sends these requests to the sandbox endpoint, and both
 * endpoints' replies are handled the same way.
 */
package mobi.zallenex.ui.views.agencies;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.AppSettingsManager;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.agency.ShapeAgency;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.AgencySearchResult;
import mobi.zallenex.services.models.SearchAgencyList;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;
import mobi.zallenex.ui.views.notifications.NotificationsActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

abstract class ResultField implements ISearchItem {
    final AgencySearchResult data;
    /**
     * May be null; updateView then shows the toggle as not following.
     */
    final SearchAgencyList followedAgencies;
    final AgencySearchActivity context;

    public ResultField(AgencySearchResult agency, SearchAgencyList followed, AgencySearchActivity context) {
        this.data = agency;
        this.followedAgencies = followed;
        this.context = context;
    }

    @Override
    public void updateView(int position, View view) {
        // Title
        final TextView title = (TextView)view.findViewById(R.id.agency_search_result_item_title);
        title.setText(stripState(data.getTitle()));

        final TextView location = (TextView)view.findViewById(R.id.agency_search_result_item_location);
        location.setText(getState(data.getTitle()));

        final ToggleButton followButton = (ToggleButton)view.findViewById(R.id.btn_following);
        // The agency id on the tag is what the listener passes to checkFollowButton and what
        // failure callbacks compare against, so a recycled row is reset only for the agency it
        // still shows.
        followButton.setTag(data.getId());
        followButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                ResultField.this.checkFollowButton(isChecked, followButton, v.getTag().toString());
            }
        });

        LinearLayout btnContainer = (LinearLayout)view.findViewById(R.id.btn_container);
        btnContainer.setTag(data.getId());
        // Tapping anywhere in the container flips the toggle, whose listener then asks for the new
        // state.
        btnContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                followButton.toggle();
            }
        });

        // A null followed list counts as not following.
        final boolean isFollowing = followedAgencies != null ? followedAgencies.contains(data.getId()) : false;
        Util.toggleCheckmarkButton(followButton, isFollowing);

        // Set verified if necessary
        if (ServerSettingsManager.hasVerifiedAgencies()) {
            final ImageView imgVerified = (ImageView) view.findViewById(R.id.agency_search_result_item_verified);
            // The tag ties the badge to this row's agency, so a late reply for a recycled row is ignored.
            imgVerified.setVisibility(View.GONE);
            imgVerified.setTag(data.getId());
            if (PulsepointApp.LocalSettings.isSandbox()) {
                // Both branches send the agency id and the device id; only the endpoint differs.
                RestClient.getPulsePointApiClient().getAgency_Sandbox(data.getId(), DeviceID.getDeviceID().toString(), new Callback<ShapeAgency>() {
                    @Override
                    public void success(final ShapeAgency shapeAgency, Response response) {
                        if (data.getId().equals(imgVerified.getTag())) {
                            imgVerified.setVisibility(ServerSettingsManager.isVerifiedForAgency(shapeAgency) ? View.VISIBLE : View.GONE);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (data.getId().equals(imgVerified.getTag())) {
                            imgVerified.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                RestClient.getPulsePointApiClient().getAgency(data.getId(), DeviceID.getDeviceID().toString(), new Callback<ShapeAgency>() {
                    @Override
                    public void success(final ShapeAgency shapeAgency, Response response) {
                        if (data.getId().equals(imgVerified.getTag())) {
                            imgVerified.setVisibility(ServerSettingsManager.isVerifiedForAgency(shapeAgency) ? View.VISIBLE : View.GONE);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if (data.getId().equals(imgVerified.getTag())) {
                            imgVerified.setVisibility(View.GONE);
                        }
                    }
                });
            }

        }
    }

    public String getId() {
        return data.getId();
    }

    /**
     * Cuts at the first "[" when it is past index 0. Example: "Harbor Fire [CA]" gives "Harbor
     * Fire " with the trailing space kept. A title with no "[", or one starting with "[", is
     * returned unchanged.
     */
    private static String stripState(String title) {
        return title.indexOf("[") > 0 ? title.substring(0, title.indexOf("[")) : title;
    }

    /**
     * Removes "United States" first, then returns the text between the first "[" and the first
     * "]". Example: "Harbor Fire [CA]" gives "CA". Without a "[" after the first character the
     * result is "".
     */
    private static String getState(String title) {
        String state = title.replace("United States", "");
        if(state.indexOf("[") > 0){
            state = state.substring(state.indexOf("[") + 1, state.indexOf("]"));
        } else {
            state = "";
        }
        return state;
    }

    /**
     * Shows the requested state on the toggle right away; isFollowing reads the followed list as
     * it is now.
     */
    private void checkFollowButton(boolean isChecked, ToggleButton followButton, final String agencyID) {
        Util.toggleCheckmarkButton(followButton, isChecked);
        final boolean isFollowing = followedAgencies.contains(agencyID);

        // A request is sent only when the requested state differs from the list. Example: checking
        // an agency already in the list does nothing more.
        if((isChecked && !isFollowing) || (!isChecked && isFollowing)) {
            // Following beyond MAX_AGENCY_COUNT shows a warning and unchecks the toggle without
            // any request. Unfollowing has no limit.
            if(isChecked && followedAgencies.size() >= NotificationsActivity.MAX_AGENCY_COUNT) {
                PulsePointDialogs.showMaxFollowWarning(context, context.findViewById(R.id.search_agency_root));
                Util.toggleCheckmarkButton(followButton, false);
            } else {
                // The full agency is fetched before any list changes. A failed request changes no
                // list, and the toggle is set back to the followed state.
                if (PulsepointApp.LocalSettings.isSandbox()) {
                    RestClient.getPulsePointApiClient().getAgency_Sandbox(agencyID, DeviceID.getDeviceID().toString(), new Callback<ShapeAgency>() {
                        @Override
                        public void success(final ShapeAgency shapeAgency, Response response) {
                            // Checked: adds the agency to the app, makes it the selected agency
                            // and tells the activity. Unchecked: removes it from the app and from
                            // My Feed by agency id, and tells the activity. Success does not
                            // compare the row's tag.
                            if (isChecked) {
                                PulsepointApp.addAgency(shapeAgency);
                                PulsepointApp.setSelectedAgency(shapeAgency);
                                context.addAgency(shapeAgency);
                            } else {
                                PulsepointApp.removeAgency(shapeAgency);
                                AppSettingsManager.removeAgencyFromMyFeed(shapeAgency.getAgencyId());
                                context.removeAgency(shapeAgency);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // The toggle is restored to its state from before the change only if
                            // the button still shows this agency.
                            if (agencyID.equals(followButton.getTag())) {
                                Util.toggleCheckmarkButton(followButton, isFollowing);
                            }
                        }
                    });
                } else {
                    RestClient.getPulsePointApiClient().getAgency(agencyID, DeviceID.getDeviceID().toString(), new Callback<ShapeAgency>() {
                        @Override
                        public void success(final ShapeAgency shapeAgency, Response response) {
                            if (isChecked) {
                                PulsepointApp.addAgency(shapeAgency);
                                PulsepointApp.setSelectedAgency(shapeAgency);
                                context.addAgency(shapeAgency);
                            } else {
                                PulsepointApp.removeAgency(shapeAgency);
                                AppSettingsManager.removeAgencyFromMyFeed(shapeAgency.getAgencyId());
                                context.removeAgency(shapeAgency);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            if (agencyID.equals(followButton.getTag())) {
                                Util.toggleCheckmarkButton(followButton, isFollowing);
                            }
                        }
                    });
                }
            }
        }
    }
}
