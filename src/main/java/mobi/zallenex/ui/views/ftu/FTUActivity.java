/*
 * Runs the first-time setup flow: five slides in a pager that the user can only move through with
 * a single forward button. Each slide's action button reports the user's choice through
 * onActionButtonClickListener, which stores it in a flag and reconfigures the forward button, and
 * every page change sets the button's label, enabled state and progress label. A forward click on
 * the CPR alerts or community updates slide first makes sure location permissions are granted. The
 * permission result or the agency lookup then calls continueForward. On the last slide,
 * continueForward applies the stored choices, marks setup complete and opens the splash screen,
 * and onStop logs how far the user got.
 */
package mobi.zallenex.ui.views.ftu;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.LocationManager;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.agency.RoamingAgency;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.splashscreen.SplashScreenActivity;
import mobi.zallenex.ui.widgets.ftu.NonSwipeableViewPager;
import mobi.zallenex.utils.FabricEventsTracker;

public class FTUActivity extends BaseActivity implements FTUFragment.OnActionButtonClickListener {
    @BindView(R.id.sliding_tabs)
    TabLayout _ftuSlidingTabs;
    @BindView(R.id.ftu_viewpager)
    NonSwipeableViewPager _ftuViewPager;
    @BindView(R.id.ftu_forward_button)
    Button _ftuForwardButton;
    private FTUAdapter adapter;
    /**
     * Label of the last slide configured, logged by onStop. It stays "Start" on the first slide
     * and becomes "Finish" once setup completes.
     */
    private String _ftuProgressString;
    private boolean _isEulaAccepted;
    /**
     * Starts true, so forward on the CPR alerts slide needs location permission unless the user
     * switches alerts off. A denied permission also turns it off.
     */
    private boolean _areCprAlertsActivated;
    /**
     * Set only when the agency lookup finds an agency, so it can still be null when
     * updateUserSettings logs it.
     */
    private RoamingAgency _currentRoamingAgency;
    private boolean _isAgencyFollowed;
    private ProgressDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftu);
        ButterKnife.bind(this);

        // The adapter receives these same starting values so that the EULA and CPR slides draw
        // their action buttons in the matching state.
        _ftuProgressString = "Start";
        _isEulaAccepted = false;
        _areCprAlertsActivated = true;
        _isAgencyFollowed = false;

        adapter = new FTUAdapter(getFragmentManager(), _areCprAlertsActivated, _isEulaAccepted);
        _ftuViewPager.setAdapter(adapter);
        _ftuViewPager.addOnPageChangeListener(new FTUOnPageChangeListener());
        _ftuSlidingTabs.setupWithViewPager(_ftuViewPager); // connects tabs with viewpager

        final FTUActivity activity = this;

        _ftuForwardButton.setOnClickListener(v -> {
            // With alerts on, fine and background location must both be granted. If either is
            // missing, the request goes out and the click stops here, and the result with code 2
            // decides whether to advance. With alerts off, or with both permissions held, the
            // click falls through to continueForward.
            if (_ftuViewPager.getCurrentItem() == FTUAdapter.CPR_ALERTS_POSITION && _areCprAlertsActivated) {

                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    // No explanation needed; request the permission
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
                    return;
                }
            } else if(_ftuViewPager.getCurrentItem() == FTUAdapter.COMMUNITY_UPDATES_POSITION) {
                // With fine location granted, the agency lookup advances the flow itself. Without
                // it, result code 3 advances the flow whether or not the permission was granted.
                // The button stays disabled until the next slide is selected.
                disableForwardButton();
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // No explanation needed; request the permission
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 3);
                } else {
                    // Permission has already been granted
                    lookupRoamingAgency();
                }
                // The return is needed because advancing on this slide happens later, from the
                // permission result or the lookup callbacks.
                return;
            }
            // On the EULA slide this only runs after acceptance, because configureForwardButton
            // keeps the button disabled until then.
            continueForward();
        });
    }

    /**
     * Reads the last known location, then asks the app which agency covers it. Both callbacks end
     * in continueForward, so a failed lookup still moves the user on to the follow slide.
     */
    private void lookupRoamingAgency() {
        _isAgencyFollowed = false;
        PulsepointApp.getLastLocation(this, new LocationManager.LocationCallback() {
            @Override
            public void onSuccess(final Location location) {
                final RoamingAgency roamingAgency = PulsepointApp.getCurrentLocationAgency();
                if(roamingAgency != null && roamingAgency.hasAgency()) {
                    _currentRoamingAgency = roamingAgency;
                    // A single agency is preselected as followed. With several agencies the flag
                    // stays false, and the adapter leaves that slide without an action button.
                    if(!roamingAgency.hasMultipleAgencies()) {
                        _isAgencyFollowed = true;
                    }
                    adapter.swapWithRoamingAgency(roamingAgency, true);
                }
                // Runs whether or not an agency was found. With no agency, the follow slide keeps
                // its null-agency text.
                continueForward();
            }

            @Override
            public void onFailure(final Location location, String message) {
                continueForward();
            }
        });
    }

    /**
     * If there's another tab, go to it.  Otherwise, send user to SplashScreen
     */
    private void continueForward() {
        // With five slides, a click on position 4 gives next item 5, which is not below the count
        // of 5, so the flow takes the finish path.
        if (getNextItem() < adapter.getCount()) {
            _ftuViewPager.setCurrentItem(getNextItem(), true);
        } else {
            // Settings are applied and setup is marked complete before the splash screen starts.
            // finish() takes this activity off the back stack.
            updateUserSettings();
            _ftuProgressString = "Finish";
            startActivity(new Intent(this, SplashScreenActivity.class));
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Because this runs on every stop, leaving mid-flow records the slide the user reached,
        // and completing the flow records "Finish".
        FabricEventsTracker.logFTUProgressEvent(_ftuProgressString);
    }

    /**
     * Turns the stored choices into actions and logs the Yes/No of each prompt. Marking setup
     * complete comes last.
     */
    private void updateUserSettings() {
        if(_areCprAlertsActivated) {
            activateCprAlerts();
        } else {
            FabricEventsTracker.logCprAlertPromptEvent("No");
        }

        if(_isAgencyFollowed) {
            followAgency();
        } else {
            // The agency may be null here if the lookup found nothing.
            FabricEventsTracker.logFollowAgencyPromptEvent(String.valueOf(false), _currentRoamingAgency);
        }

        PulsepointApp.LocalSettings.setFTUAsCompleted();
    }

    /**
     * Saves the CPR setting, logs the acceptance and starts the location update service.
     */
    private void activateCprAlerts() {
        ServerSettingsManager.setCPR(true);
        FabricEventsTracker.logCprAlertPromptEvent("Yes");
        Intent intent = new Intent(this, LocationUpdateService.class);
        startService(intent);
    }

    private void followAgency() {
        FabricEventsTracker.logFollowAgencyPromptEvent(String.valueOf(true), _currentRoamingAgency);
        PulsepointApp.addAgency(RoamingAgency.clone(_currentRoamingAgency));
    }

    private int getNextItem() {
        return _ftuViewPager.getCurrentItem() + 1;
    }

    /**
     * Records the choice made with a slide's action button.
     */
    @Override
    public void onActionButtonClickListener(int fragmentID, boolean activated) {
        // The EULA and CPR choices change what forward does on their slides, so they reconfigure
        // the button. The follow choice is only read at the finish.
        switch (fragmentID) {
            case FTUAdapter.EULA_POSITION:
                _isEulaAccepted = activated;
                configureForwardButton(FTUAdapter.EULA_POSITION);
                break;
            case FTUAdapter.CPR_ALERTS_POSITION:
                _areCprAlertsActivated = activated;
                configureForwardButton(FTUAdapter.CPR_ALERTS_POSITION);
                break;
            case FTUAdapter.FOLLOW_AGENCY_POSITION:
                _isAgencyFollowed = activated;
                break;
            default:
                break;
        }
    }

    /**
     * Sets the forward button's label and enabled state for the given slide.
     */
    private void configureForwardButton(int index) {
        // The button is enabled first, then each case adjusts it. Only the EULA slide, while not
        // accepted, disables it again, and that also re-enables a button that was disabled before
        // the agency lookup.
        enableForwardButton();
        switch (index) {
            // No progress label is set here, so the label stays "Start" on the first slide.
            case FTUAdapter.GET_STARTED_POSITION:
                _ftuForwardButton.setText(R.string.Respond_FTU_ButtonLabel_GetStarted);

                break;
            case FTUAdapter.EULA_POSITION:
                _ftuProgressString = "EULA";
                _ftuForwardButton.setText(R.string.Respond_FTU_ButtonLabel_Continue);
                if (!_isEulaAccepted) {
                    disableForwardButton();
                }
                break;
            case FTUAdapter.CPR_ALERTS_POSITION:
                _ftuProgressString = "CPR Alerts";
                _ftuForwardButton.setText(R.string.Respond_FTU_ButtonLabel_Continue);
                break;
            case FTUAdapter.COMMUNITY_UPDATES_POSITION:
                _ftuProgressString = "Community Updates";
                _ftuForwardButton.setText(R.string.Respond_FTU_ButtonLabel_Continue);
                break;
            case FTUAdapter.FOLLOW_AGENCY_POSITION:
                _ftuProgressString = "Follow Agency";
                // Forward on this slide ends the flow, so its label reads Finish.
                _ftuForwardButton.setText(R.string.Respond_FTU_ButtonLabel_Finish);
                break;
            default:
                break;
        }
    }

    private void enableForwardButton() {
        _ftuForwardButton.setAlpha(1f);
        _ftuForwardButton.setEnabled(true);
        _ftuForwardButton.setTextColor(getResources().getColor(R.color.PulsePoint_White_500));
    }

    /**
     * Half alpha plus the disabled text colour marks the button as inactive, and setEnabled(false)
     * blocks clicks.
     */
    private void disableForwardButton() {
        _ftuForwardButton.setAlpha(.5f);
        _ftuForwardButton.setEnabled(false);
        _ftuForwardButton.setTextColor(getResources().getColor(R.color.abc_primary_text_disable_only_material_dark));
    }

    //TODO: Put this somewhere that can be reused!
    private ProgressDialog getDialog(){
        // Built on first use and reused on later calls, with a spinner and the searching message.
        if(progress == null){
            progress = new ProgressDialog(this, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage(PulsepointApp.getTranslatedString(R.string.Respond_FTU_FollowAgency_Searching_Title));
        }
        return progress;
    }

    private class FTUOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            // Tabs stay hidden on the get started and EULA slides and appear from the CPR alerts
            // slide onward.
            if (position <= 1) {
                _ftuSlidingTabs.setVisibility(View.GONE);
            } else {
                _ftuSlidingTabs.setVisibility(View.VISIBLE);
            }
            configureForwardButton(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults
    ) {
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults
        );

        switch (requestCode) {
            // Checks the background permission directly rather than reading grantResults. If it is
            // granted, the flow advances. Otherwise CPR alerts are turned off and the current
            // slide's action button is flipped to match, leaving the user on that slide.
            case 505: {
                if (
                    ContextCompat.checkSelfPermission(
                        this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    continueForward();
                } else {
                    _areCprAlertsActivated = false;
                    adapter.toggleActionButton(_ftuViewPager.getCurrentItem());
                }
                break;
            }
            // If fine location is granted, the lookup advances the flow. If it is denied, the flow
            // advances with no agency, and the follow slide keeps its default text.
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    lookupRoamingAgency();
                } else {
                    continueForward();
                }
                break;
            }

            // Fine location was granted. On API levels above P, background location is a separate
            // permission, so it is checked too. If it is missing, a dialog asks for always-allow
            // location and the flow does not advance. If fine location was denied, CPR alerts are
            // switched off as with code 505.
            case 2: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                        if (
                            ContextCompat.checkSelfPermission(
                                this, Manifest.permission.ACCESS_BACKGROUND_LOCATION
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            continueForward();
                        } else {
                            PulsePointDialogs.showAllowAlwaysLocation(
                                this, getSupportFragmentManager()
                            );
                        }
                    } else {
                        continueForward();
                    }
                } else {
                    _areCprAlertsActivated = false;
                    adapter.toggleActionButton(_ftuViewPager.getCurrentItem());
                }
                return;
            }
        }
    }

}
