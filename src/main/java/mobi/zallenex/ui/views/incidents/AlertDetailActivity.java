/*
 * Shows one alert: the title and description come from intent extras, with the title going to the
 * header and the description into a bound text view. When the activity is opened with the
 * fromNotification flag, it also fetches server settings for this device and applies them, though
 * the response never changes what is displayed.
 */
package mobi.zallenex.ui.views.incidents;

import android.os.Bundle;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.DeviceID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AlertDetailActivity extends BaseActivity {

    /**
     * Extra keys; callers must use these names for onCreate to find the values.
     */
    public static final String DESCRIPTION = "description";
    public static final String TITLE = "title";

    @BindView(R.id.alert_detail_description)
    TextView alertDescription;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_detail);
        // Binding must follow setContentView, because it looks the views up in the inflated
        // layout.
        ButterKnife.bind(this);

        String headerTitle = getIntent().getStringExtra(TITLE);
        initHeader(headerTitle);

        String description = getIntent().getStringExtra(DESCRIPTION);
        // A missing extra leaves the layout's default text in place.
        if (description != null)
            alertDescription.setText(description);


        //Request Server Settings
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            RestClient.getPulsePointApiClient().getSettings(DeviceID.getDeviceID().toString(), new Callback<List<Settings>>() {
                @Override
                public void success(List<Settings> settingsList, Response response) {
                    // Settings are applied only when exactly one entry comes back; an empty list,
                    // several entries or a failed request all leave them untouched.
                    if (settingsList != null && settingsList.size() == 1) {
                        Settings settings = settingsList.get(0);
                        ServerSettingsManager.initSettings(settings);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                }
            });
        }

    }


}
