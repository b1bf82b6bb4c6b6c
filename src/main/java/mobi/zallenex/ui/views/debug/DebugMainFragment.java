/*
 * Builds a debug screen that shows the device ID and build number, lets the user switch a sandbox
 * mode on with an API key, edit or reset the API subdomain, email a diagnostics report and browse
 * recorded location fixes. onCreateView inflates the layout and binds the view fields through
 * ButterKnife, then loadContent fills them and wires most buttons before initListeners wires the
 * sandbox toggle and key button; binding must come first because every later step reads those
 * fields. The location list is rebuilt from LocationUpdateService on each onResume, while the
 * initial load and each swipe refresh ask the server for the last stored location. Tapping a list
 * row or the map button replaces this screen with DebugMapFragment on the back stack.
 */
package mobi.zallenex.ui.views.debug;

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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.PulsePointLocation;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.services.LocationUpdateService.LocationData;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DebugMainFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

  /**
   * Shown in txtDebugText both when the key field is blank and when the server rejects the
   * settings update sent with the key.
   */
  private static final String WRONG_API_KEY = "Sorry, that API key does not work. Try again.";
  /**
   * The view fields are package-private because DebugMainFragment_ViewBinding assigns them during
   * ButterKnife.bind, so they are null before onCreateView and after unbind.
   */
  TextView txtDeviceId;
  TextView txtAppVersion;
  ToggleButton butSandboxCheckbox;
  EditText txtKeyInput;
  EditText txtAPISubdomain;
  SwipeRefreshLayout swipe_refresh_layout;
  Button butAPISubdomain;
  Button getButAPISubdomainReset;
  Button butDebugMapView;
  Button butDebugEmail;
  TextView txtLastLocation;
  LinearLayout layoutDebugLocationHeader;
  ListView listLocation;
  TextView txtDebugText;
  Button butKey;
  LinearLayout layoutAPIWrapper;
  /**
   * Bundle key under which showMap(int) passes the tapped list position; DebugMapFragment reads it
   * to pick the marker to zoom to.
   */
  public static final String SELECTED_LOCATION_ID = "select_location_id";
  /**
   * Created lazily by getDialog and reused for every show and hide.
   */
  private ProgressDialog progress;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_sandbox, container, false);
    // Must run before loadContent and initListeners, which dereference the bound view fields.
    ButterKnife.bind(this, v);
    loadContent();
    initListeners();
    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    // Rebuilding the adapter here is what picks up fixes recorded while the screen was hidden;
    // nothing refreshes the list while it stays visible.
    updateLocationList();
  }

  private void loadContent() {
    txtDeviceId.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_Debug_DeviceID, DeviceID.getDeviceID().toString()));

    // Stays empty if the package lookup fails, so the version line then shows its label with a
    // blank value.
    String versionCode = "";
    try {
      versionCode = String.valueOf(PulsepointApp.getContext().getPackageManager().getPackageInfo(
          PulsepointApp.getContext().getPackageName(), 0).versionCode);
    } catch (PackageManager.NameNotFoundException e) {
    }
    txtAppVersion.setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_Debug_AppVersion, versionCode));

    // sandbox
    boolean isSandbox = PulsepointApp.LocalSettings.isSandbox();
    // Set before initListeners attaches the change listener, so restoring the stored state does
    // not clear the key field or call disableSandbox.
    butSandboxCheckbox.setChecked(isSandbox);
    // Hides the key panel unless the stored setting says sandbox is on; the stored key is
    // prefilled only in that case.
    toggleAPIInputVisibility(isSandbox);
    if (isSandbox) {
      txtKeyInput.setText(PulsepointApp.LocalSettings.getSandboxKey());
    }
    // api subdomain
    String apiSubdomain = PulsepointApp.LocalSettings.getSubdomain();
    // A null stored subdomain falls back to "api", the same value the reset button writes.
    if (apiSubdomain == null) {
      apiSubdomain = "api";
    }
    txtAPISubdomain.setText(apiSubdomain);

    // Starts the server request at once; its callback is also what stops the swipe spinner.
    loadLastLocation();

    swipe_refresh_layout.setOnRefreshListener(this);

    // a long press turns on editing mode
    butAPISubdomain.setOnLongClickListener(view -> {
      txtAPISubdomain.setEnabled(true);
      txtAPISubdomain.setTextColor(getResources().getColor(R.color.PulsePoint_White_500));
      txtAPISubdomain.requestFocus();
      butAPISubdomain.setText(getString(R.string.PulsePoint_Save));
      return true;
    });
    // A plain tap saves only after a long press has enabled the field: it stores the typed text
    // through enableSubdomain, greys and disables the field, and restores the Edit label. A tap
    // while the field is disabled does nothing.
    butAPISubdomain.setOnClickListener(view -> {
      if (txtAPISubdomain.isEnabled()) {
        PulsepointApp.enableSubdomain(txtAPISubdomain.getText().toString());
        txtAPISubdomain.setTextColor(getResources().getColor(R.color.PulsePoint_Grey_700));
        txtAPISubdomain.setEnabled(false);
        butAPISubdomain.setText(getString(R.string.PulsePoint_Edit));
      }
    });
    // Reset also acts only in editing mode; it stores and shows "api" and leaves editing mode the
    // same way a save does.
    getButAPISubdomainReset.setOnClickListener(view -> {
      if (txtAPISubdomain.isEnabled()) {
        PulsepointApp.enableSubdomain("api");
        txtAPISubdomain.setText("api");
        txtAPISubdomain.setTextColor(getResources().getColor(R.color.PulsePoint_Grey_700));
        txtAPISubdomain.setEnabled(false);
        butAPISubdomain.setText(getString(R.string.PulsePoint_Edit));
      }
    });

    butDebugMapView.setOnClickListener(view -> showMap(new DebugMapFragment()));
    butDebugEmail.setOnClickListener(view -> {
      // email
      String subject = PulsepointApp.getTranslatedString(R.string.Respond_Debug_Contact_Subject);
      StringBuilder bodyText = new StringBuilder("\n");

      // The report is built in blocks. The first block needs package info and the telephony
      // service, and any exception there skips the rest of that block, so version or carrier lines
      // may be missing while the device lines after the try block are still added.
      String message = "---";

      try {
        PackageInfo pInfo = requireActivity().getPackageManager().getPackageInfo(requireActivity().getPackageName(), 0);
        // The version name goes into the subject as well as the body, so subject "X" with version
        // 1.2 becomes "X 1.2".
        subject = subject + " " + pInfo.versionName;
        message +=
            "\nPulsePoint Respond Version: " + pInfo.versionName +
                "\nPulsePoint Respond Build #: " + pInfo.versionCode;
        TelephonyManager manager = (TelephonyManager) requireActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();
        message +=
            "\nCarrier: " + carrierName;
      } catch (Exception e) {
      }
      message +=
          "\nDevice: Android" +
              "\nManufacturer: " + Build.MANUFACTURER +
              "\nModel: " + Build.MODEL +
              "\nAPI: " + Build.VERSION.SDK_INT +
              "\nProduct: " + Build.VERSION.RELEASE +
              "\n";
      // Element 0 is reported as the last update, matching the list where position 0 carries the
      // highest counter; an empty list gives "Unknown" instead.
      List<LocationUpdateService.LocationData> locationList = LocationUpdateService.getLocationList();
      if (!locationList.isEmpty()) {
        LocationUpdateService.LocationData locationData = locationList.get(0);
        message +=
            "Last Location Update: " + locationData.getLocation().getLatitude() + "," + locationData.getLocation().getLongitude() +
                "\n";
      } else {
        message +=
            "Last Location Update: Unknown\n";
      }

      message +=
          "Device ID: " + DeviceID.getDeviceID().toString() +
              "\nGCM Registration ID: " + ServerSettingsManager.getGCMRegistrationID();

      bodyText.append(message);

      // ACTION_SENDTO with a bare mailto: URI restricts resolution to email apps; recipient,
      // subject and body travel as extras.
      Intent intent = new Intent(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse("mailto:"));
      String[] addresses = {"feedback@mail.example"};
      intent.putExtra(Intent.EXTRA_EMAIL, addresses);
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      intent.putExtra(Intent.EXTRA_TEXT, bodyText.toString());
      // When no app can handle the intent the tap does nothing and no message is shown.
      if (intent.resolveActivity(requireActivity().getPackageManager()) != null) {
        startActivity(intent);
      }
    });
  }

  /**
   * Asks the server for this device's stored locations and shows the date of element 0; a null or
   * empty result leaves the previous text in place. The spinner is stopped on success and on
   * failure alike, so a swipe refresh ends once the request finishes.
   */
  private void loadLastLocation() {
    RestClient.getPulsePointApiClient().getLastLocation(DeviceID.getDeviceID().toString(), new Callback<ArrayList<PulsePointLocation>>() {
      @Override
      public void success(ArrayList<PulsePointLocation> locations, Response response) {
        if (locations != null && !locations.isEmpty()) {
          PulsePointLocation firstItem = locations.get(0);
          txtLastLocation.setText("Last Location Update: " + firstItem.getLastLocationDateTime());
        }
        swipe_refresh_layout.setRefreshing(false);
      }

      @Override
      public void failure(RetrofitError error) {
        swipe_refresh_layout.setRefreshing(false);
      }
    });
  }

  private void updateLocationList() {

    final List<LocationData> data = LocationUpdateService.getLocationList();
    // The header is hidden when the list is null or empty.
    layoutDebugLocationHeader.setVisibility(Util.isNullOrEmpty(data) ? View.GONE : View.VISIBLE);
    final LocationListAdapter adapter = new LocationListAdapter(data);

    listLocation.setAdapter(adapter);
  }

  /**
   * The position is an index into LocationUpdateService.getLocationList, which DebugMapFragment
   * reads again itself to find the matching marker.
   */
  public void showMap(int selectedPosition) {
    Fragment fragment = new DebugMapFragment();
    Bundle bundle = new Bundle();
    bundle.putInt(SELECTED_LOCATION_ID, selectedPosition);
    fragment.setArguments(bundle);
    showMap(fragment);
  }

  /**
   * Replaces whatever occupies R.id.content, where DebugModeActivity placed this fragment, and
   * records the change on the back stack so Back returns to the debug screen.
   */
  private void showMap(Fragment fragment) {
    FragmentTransaction t = requireActivity().getSupportFragmentManager().beginTransaction();
    t.replace(R.id.content, fragment);
    t.addToBackStack(null);
    t.commit();
  }

  private void initListeners() {

    // Each toggle clears the key field. Turning on only reveals the input, since the sandbox is
    // enabled later by the key button; turning off disables it at once and reloads settings from
    // the server, and a failed reload leaves the status text unchanged.
    butSandboxCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
        txtKeyInput.setText("");
        toggleAPIInputVisibility(isChecked);
        if (isChecked) {
          // show the API input
          txtDebugText.setText("NOTE: if an invalid API key is detected, the system will automatically turn OFF sandbox");
        } else {
          // turn it off
          PulsepointApp.disableSandbox();
          RestClient.getPulsePointApiClient().getSettings(
              DeviceID.getDeviceID().toString(),
              new Callback<List<Settings>>() {
                @Override
                public void success(List<Settings> settingsList, Response response) {
                  // Settings are stored only when exactly one object comes back; zero or several
                  // leave the current ones in place, though the text still changes.
                  if (settingsList != null && settingsList.size() == 1) {
                    ServerSettingsManager.initSettings(settingsList.get(0));
                  }
                  txtDebugText.setText("You are logged out");
                }

                @Override
                public void failure(RetrofitError error) {
                }
              });
        }
      }
    );

    butKey.setOnClickListener(view -> {
        // The key is trimmed first, so a key of only spaces counts as empty and shows the error
        // without any request.
        String key = txtKeyInput.getText().toString().trim();
        if (Util.isNullOrEmpty(key)) {
          txtDebugText.setText(WRONG_API_KEY);
        } else {
          enableDebugMode(key);
        }
      }
    );
  }

  /**
   * Shows the spinner, switches the sandbox on with the key, resets server settings, then reloads
   * them. A rejected update switches the sandbox off and refreshes both endpoints again. If the
   * reload fails, the spinner is hidden.
   */
  private void enableDebugMode(String key) {
    // Repeats the caller's emptiness check, so a direct call with a blank key does nothing and
    // shows no spinner.
    if (!Util.isNullOrEmpty(key)) {
      // enable the sandbox
      showLoadingScreen();
      PulsepointApp.enableSandbox(key);
      // The update is sent under the new key with the body from resetSettings; its failure is what
      // the code treats as a bad key.
      RestClient.getPulsePointApiClient().updateSettings(
          ServerSettingsManager.resetSettings(),
          new Callback<Settings>() {
            @Override
            public void success(Settings me, Response response) {
              RestClient.getPulsePointApiClient().getSettings(
                  DeviceID.getDeviceID().toString(),
                  new Callback<List<Settings>>() {
                    @Override
                    public void success(List<Settings> settingsList, Response response) {
                      // As in the sandbox-off path, settings are stored only for exactly one
                      // result, yet the text says logged in either way.
                      if (settingsList != null && settingsList.size() == 1) {
                        ServerSettingsManager.initSettings(settingsList.get(0));
                      }
                      txtDebugText.setText("You are logged in");
                      hideLoadingScreen();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                      hideLoadingScreen();
                    }
                  });
            }

            @Override
            public void failure(RetrofitError error) {
              txtDebugText.setText(WRONG_API_KEY);
              PulsepointApp.disableSandbox();
              // Called after disableSandbox, so both endpoints are rebuilt with the sandbox
              // already off.
              RestClient.refreshPulsePointEndpoint();
              RestClient.refreshPulsePointV2Endpoint();
              hideLoadingScreen();
            }
          });
    }
  }

  private void toggleAPIInputVisibility(boolean isSandboxOn) {
    layoutAPIWrapper.setVisibility(isSandboxOn ? View.VISIBLE : View.GONE);
  }

  /**
   * Built on first use against the current activity and then kept, so showLoadingScreen and
   * hideLoadingScreen act on the same dialog.
   */
  public ProgressDialog getDialog() {
    if (progress == null) {
      progress = new ProgressDialog(getActivity(), 3);
      progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      progress.setMessage("Please wait");
    }
    return progress;
  }

  public void showLoadingScreen() {
    getDialog().setTitle("Activating");
    getDialog().show();
  }

  public void hideLoadingScreen() {
    getDialog().dismiss();
  }

  /**
   * Read-only adapter over the list given at construction; isEnabled returns false so the ListView
   * ignores row selection, and taps are handled by a click listener on each row's container
   * instead.
   */
  class LocationListAdapter extends BaseAdapter {
    private final List<LocationData> items;

    private LocationListAdapter(List<LocationData> data) {
      // Keeps the caller's list reference rather than building its own list.
      items = data;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public LocationData getItem(final int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
      // Uses the position itself as the id.
      return position;
    }

    @Override
    public boolean isEnabled(int position) {
      return false;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
      // Inflates and builds a ViewHolder only for new rows; recycled rows reuse the holder stored
      // as their tag.
      if (convertView == null) {
        convertView = requireActivity().getLayoutInflater().inflate(R.layout.list_item_sandbox_location, null);
        convertView.setTag(new ViewHolder(
            (TextView) convertView.findViewById(R.id.location_counter),
            (TextView) convertView.findViewById(R.id.location_date),
            (TextView) convertView.findViewById(R.id.location_battery),
            (TextView) convertView.findViewById(R.id.location_latlng),
            convertView.findViewById(R.id.location_item_container)
        ));
      }

      final ViewHolder holder = (ViewHolder) convertView.getTag();
      final LocationData locationData = getItem(position);
      // The listener is set on every bind so a recycled row opens the map at its current position,
      // not the one it first showed.
      holder.location_item_container.setOnClickListener(view -> {
        showMap(position);
      });
      // Counts down from the list size: with 5 items, position 0 shows 5 and position 4 shows 1.
      holder.counterText.setText(PulsepointApp.getTranslatedString(R.string.Respond_Debug_Location_Counter, getCount() - position));
      // Joins a relative day label from Util.formatPrettyDaySpan and a time-of-day string with " @
      // ".
      final String date = Util.formatPrettyDaySpan(locationData.getDate()) + " @ " + DateFormat.getTimeInstance(3).format(locationData.getDate());
      holder.dateText.setText(date);
      holder.latlngText.setText(PulsepointApp.getTranslatedString(R.string.Respond_Debug_Location_LatLng,
          locationData.getLocation().getLatitude(),
          locationData.getLocation().getLongitude()));
      return convertView;
    }
  }

  /**
   * Holds a row's child views so each is looked up once per inflated row rather than on every
   * bind.
   */
  static class ViewHolder {
    final TextView counterText;
    final TextView dateText;
    final TextView batteryText;
    final TextView latlngText;
    final View location_item_container;

    ViewHolder(TextView counterText, TextView dateText, TextView batteryText, TextView latlngText, View location_item_container) {
      this.counterText = counterText;
      this.dateText = dateText;
      this.batteryText = batteryText;
      this.latlngText = latlngText;
      this.location_item_container = location_item_container;
    }
  }

  /**
   * A swipe reloads only the server's last location; the local list is rebuilt in onResume.
   */
  @Override
  public void onRefresh() {
    loadLastLocation();
  }
}
