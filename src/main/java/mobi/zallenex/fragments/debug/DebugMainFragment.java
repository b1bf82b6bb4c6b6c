/*
 * Debug screen fragment that shows the device ID and build number, toggles a landscape preference,
 * lists recorded location updates with click-through to a map, builds a diagnostic email, and
 * switches sandbox mode on with an API key that is checked by a settings update call. onCreateView
 * inflates the layout and injects the landscape checkbox. onStart fills the remaining views and
 * wires their listeners through getActivity().findViewById. onResume rebuilds the location list.
 * One lazily created progress dialog is shared by showLoadingScreen and hideLoadingScreen.
 */
package mobi.zallenex.fragments.debug;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import java.text.DateFormat;
import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.SettingManager;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DebugMainFragment extends Fragment {

    /**
     * Shown both when the entered key is empty and when the settings call fails.
     */
    private static final String WRONG_API_KEY = "Sorry, that API key does not work. Try again.";
    /**
     * Bundle key that DebugMapFragment reads back from its arguments to pick the focused location.
     */
    public static final String SELECTED_LOCATION_ID = "select_location_id";

    /**
     * Set by the view injector; its checked state mirrors the "allow_landscape.shared_preference"
     * boolean.
     */
    @InjectView(R.id.landscape_mode)
    CheckBox enableLandscape;

    /**
     * Created on first use by getDialog and reused, so show and dismiss act on the same dialog.
     */
    private ProgressDialog progress;

    /**
     * Holds the list passed in; updateLocationList builds a new adapter on each resume instead of
     * notifying this one.
     */
    class LocationListAdapter extends BaseAdapter {

        private List<LocationUpdateService.LocationData> items;

        protected LocationListAdapter(List<LocationUpdateService.LocationData> items) {
            this.items = items;
        }


        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public LocationUpdateService.LocationData getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, and the same position is what showMap passes to the
            // map.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Rows are not selectable through the ListView; taps are handled by the listener on
            // each row's container.
            return false;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Inflates only when no recycled row is offered; the ViewHolder kept in the tag spares
            // findViewById on reused rows.
            if(convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.debug_location_item, null);
                convertView.setTag(new ViewHolder(
                        (TextView)convertView.findViewById(R.id.location_counter),
                        (TextView)convertView.findViewById(R.id.location_date),
                        (TextView)convertView.findViewById(R.id.location_battery),
                        (TextView)convertView.findViewById(R.id.location_latlng),
                        convertView.findViewById(R.id.location_item_container)
                ));
            }

            ViewHolder viewHolder = (ViewHolder)convertView.getTag();
            LocationUpdateService.LocationData data = getItem(position);
            // Set on every bind because a recycled row would otherwise keep the listener for its
            // previous position.
            viewHolder.location_item_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMap(position);
                }
            });

            //set info
            viewHolder.counterText.setText(getString(R.string.Respond_Debug_Location_Counter, getCount() - position));
            // The counter above counts down: with 5 items, position 0 shows 5 and position 4 shows
            // 1.
            String prettyDay = Util.formatPrettyDaySpan(getActivity(), data.getDate());
            String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(data.getDate());
            viewHolder.dateText.setText(prettyDay + " @ " + time);
            // Coordinates are boxed as Double to fill the format arguments of the string resource.
            viewHolder.latlngText.setText(getString(R.string.Respond_Debug_Location_LatLng, Double.valueOf(data.getLocation().getLatitude()), Double.valueOf(data.getLocation().getLongitude())));

            return convertView;
        }
    }

    /**
     * Views of one location row, kept in the row's tag.
     */
    class ViewHolder {
        TextView counterText;
        TextView dateText;
        TextView batteryText;
        TextView latlngText;
        View location_item_container;

        ViewHolder(TextView counterText, TextView dateText, TextView batteryText, TextView latlngText, View location_item_container) {
            this.counterText = counterText;
            this.dateText = dateText;
            this.batteryText = batteryText;
            this.latlngText = latlngText;
            this.location_item_container = location_item_container;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        View v = inflater.inflate(R.layout.fragment_debug_main, container, false);
        // Must run before enableLandscape is read on the next line; it also attaches the click
        // handler.
        ButterKnife.inject(this, v);
        // Unchecked when the preference has never been saved.
        enableLandscape.setChecked(PulsepointApp.getPref().getBoolean("allow_landscape.shared_preference", false));

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // loadContent and initListeners look up views through the activity, so the fragment's view
        // must already be attached to the activity's hierarchy, which holds by onStart but not
        // inside onCreateView.
        loadContent();
        initListeners();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-read on every resume so updates recorded while away appear, for example after
        // returning from the map.
        updateLocationList();
    }

    @OnClick(R.id.landscape_mode)
    public void enableLandscapeMode() {
        // Click listeners run after the CheckBox has toggled, so isChecked() is already the new
        // state; commit writes synchronously.
        PulsepointApp.getPref().edit().putBoolean("allow_landscape.shared_preference", enableLandscape.isChecked()).commit();
    }

    /**
     * Fills the device ID, build number and sandbox state, and wires the map and email buttons.
     */
    private void loadContent() {
        ((TextView)getActivity().findViewById(R.id.device_id)).setText(getString(R.string.PulsePoint_Debug_DeviceID, DeviceID.getDeviceID().toString()));

        //attempt to get the versionCode
        String appVersion = "";
        try {
            // Uses the numeric versionCode; if the lookup fails, appVersion stays empty and the
            // label shows a blank version.
            appVersion = String.valueOf(PulsepointApp.getContext().getPackageManager().getPackageInfo(PulsepointApp.getContext().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {}

        ((TextView)getActivity().findViewById(R.id.app_version)).setText(getString(R.string.PulsePoint_Debug_AppVersion, appVersion));

        boolean isSandbox = PulsepointApp.isSandbox();
        ((CheckBox)getActivity().findViewById(R.id.sandbox_checkbox)).setChecked(isSandbox);
        // The checkbox is set here, before initListeners attaches its change listener, so
        // restoring the state does not clear the key field.
        toggleAPIInputVisibility(isSandbox);
        // The saved key is restored only while sandbox is on, since the input is hidden otherwise.
        if(isSandbox) {
            //fill in previous key
            ((EditText)getActivity().findViewById(R.id.key_input)).setText(PulsepointApp.getPref().getString("pref.sandbox.key", ""));
        }

        getActivity().findViewById(R.id.debug_map_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No arguments are passed, so no location is preselected and the map fits all
                // points instead.
                showMap(new DebugMapFragment());
            }
        });

        getActivity().findViewById(R.id.debug_email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String to = "feedback@mail.example";
                String subject = DebugMainFragment.this.getResources().getString(R.string.Respond_Debug_Contact_Subject);
                StringBuilder body = new StringBuilder();
                body.append("\n---\n");
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to, null));

                //defense code -- catch and ignore any exceptions thrown when getting version or carrier data
                try {
                    //add version data to body & subject
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    // One try covers version and carrier, so if getPackageInfo fails, both the
                    // subject suffix and the version and carrier lines are skipped.
                    subject += " " + pInfo.versionName;
                    body.append("PulsePoint Respond Version: " + pInfo.versionName + "\n");
                    body.append("PulsePoint Respond Build #: " + pInfo.versionCode + "\n");

                    //carrier name
                    TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    body.append("Carrier: " + manager.getNetworkOperatorName() + "\n");
                } catch (Exception e) {}

                // Device lines are added whether or not the block above succeeded.
                body.append("Device: Android\n");
                body.append("Manufacturer: " + Build.MANUFACTURER + "\n");
                body.append("Model: " + Build.MODEL + "\n");
                body.append("API: " + Build.VERSION.SDK_INT + "\n");
                body.append("Product: " + Build.VERSION.RELEASE + "\n");

                //last location
                List<LocationUpdateService.LocationData> locations = LocationUpdateService.getLocationList();
                // Element 0 is reported as the last update; an empty list gives "Unknown".
                if(locations.size() > 0) {
                    LocationUpdateService.LocationData loc = locations.get(0);
                    body.append("Last Location Update: " + loc.getLocation().getLatitude() + "," + loc.getLocation().getLongitude() + "\n");
                } else {
                    body.append("Last Location Update: Unknown\n");
                }

                body.append("Device ID: " + DeviceID.getDeviceID().toString() + "\n");
                // Written with an empty value when no registration ID is stored; as the final
                // line, it gets no trailing newline.
                body.append("GCM Registration ID: " + PulsepointApp.getPref().getString("pref.gcm.registration.id", ""));
                emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());

                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // createChooser lets the user pick an email app on each send.
                startActivity(Intent.createChooser(emailIntent, getString(R.string.PulsePoint_Debug_Contact_Title)));
            }
        });

    }

    /**
     * Hides the header when the list is null or empty and binds a fresh adapter to the list view.
     */
    private void updateLocationList() {
        List<LocationUpdateService.LocationData> locations = LocationUpdateService.getLocationList();
        //hide header if no locations
        getActivity().findViewById(R.id.debug_location_header).setVisibility(Util.isNullOrEmpty(locations) ? View.GONE : View.VISIBLE);

        //update list
        LocationListAdapter adapter = new LocationListAdapter(locations);
        ListView list = (ListView)getActivity().findViewById(R.id.location_list);
        list.setAdapter(adapter);
    }

    //show map with selected location focused
    public void showMap(int id) {
        // The id is the row's list position, which the map compares against each location's index.
        Fragment mapFragment = new DebugMapFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(SELECTED_LOCATION_ID, id);
        mapFragment.setArguments(bundle);
        showMap(mapFragment);
    }

    private void showMap(Fragment mapFragment) {

        //commit transaction
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replaces whatever is in R.id.content; addToBackStack lets Back return to this debug
        // screen.
        transaction.replace(R.id.content, mapFragment, "map_fragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Wires the sandbox checkbox and the key button; runs on every onStart and replaces any
     * earlier listeners.
     */
    private void initListeners() {

        //enable/disable api key inputs
        final EditText inputField = (EditText)getActivity().findViewById(R.id.key_input);
        ((CheckBox)getActivity().findViewById(R.id.sandbox_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                //if disabling or enabling don't save key...
                inputField.setText("");
                // Toggling either way empties the input first, so a key typed before the switch is
                // never kept.
                toggleAPIInputVisibility(on);
                if(on) {
                    //show warning
                    ((TextView)getActivity().findViewById(R.id.debug_text)).setText("NOTE: if an invalid API key is detected, the system will automatically turn OFF sandbox");
                } else {
                    //turn off API key
                    PulsepointApp.disableSandbox();
                }
            }
        });

        // The key is submitted only through this button, not by toggling the checkbox.
        Button button = (Button)getActivity().findViewById(R.id.key_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String key = inputField.getText().toString().trim();
                // The key is trimmed first, so whitespace-only input counts as empty and shows the
                // error.
                if(Util.isNullOrEmpty(key)) {
                    ((TextView)getActivity().findViewById(R.id.debug_text)).setText(WRONG_API_KEY);
                } else {

                    //activate debug mode with new key
                    enableDebugMode(key);

                }
            }
        });
    }

    private void enableDebugMode(String sandboxApiKey) {
        // Empty keys are ignored here as well, so nothing is enabled and no dialog appears.
        if(!Util.isNullOrEmpty(sandboxApiKey)) {
            showLoadingScreen("Activating");
            // Sandbox is switched on before the settings request; the failure path switches it off
            // and refreshes the endpoint.
            PulsepointApp.enableSandbox(sandboxApiKey);

            RestClient.getPulsePointApiClient().updateSettings(SettingManager.get().getSettings(), new Callback<Settings>() {
                @Override
                public void success(Settings settings, Response response) {
                    //confirm, unless the user has left the screen
                    if (getActivity() != null) ((TextView)getActivity().findViewById(R.id.debug_text)).setText("You are logged in");
                    // The dialog is dismissed even when the activity is gone; the text update
                    // alone depends on getActivity().
                    hideLoadingScreen();
                }

                @Override
                public void failure(RetrofitError error) {
                    //on login error disable sandbox and show wrong key message
                    if (getActivity() != null) ((TextView)getActivity().findViewById(R.id.debug_text)).setText(WRONG_API_KEY);
                    // Sandbox is disabled before RestClient.refreshPulsePointEndpoint is called,
                    // and the dialog is hidden last.
                    PulsepointApp.disableSandbox();

                    //reset the endpoint to the regular one
                    RestClient.refreshPulsePointEndpoint();
                    hideLoadingScreen();
                }
            });
        }
    }

    private void toggleAPIInputVisibility(boolean shouldEnable) {
        // GONE rather than INVISIBLE, so the hidden key input takes no layout space.
        getActivity().findViewById(R.id.api_wrapper).setVisibility(shouldEnable ? View.VISIBLE : View.GONE);
    }

    public ProgressDialog getDialog() {
        if (progress == null) {
            // Bound to the activity present on first call; later calls return this same instance.
            progress = new ProgressDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setMessage("Please wait");
        }
        return progress;
    }

    public void showLoadingScreen(String id) {
        // The caller's id becomes the dialog title, for example "Activating", beneath which the
        // fixed "Please wait" message is shown.
        getDialog().setTitle(id);
        getDialog().show();
    }

    public void hideLoadingScreen() {
        getDialog().dismiss();
    }
}
