/*
 * Radio screen with one toggle that plays or pauses RadioService, which it binds on creation. The
 * toggle is enabled only when the current agency has a radio feed URL; otherwise an alert is shown
 * and any playback is stopped. When the binding arrives, the button is synced to a service that is
 * already playing, or a checked button starts playback. Until then the service reference is null
 * and toggle does nothing.
 */
package mobi.zallenex.radio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ToggleButton;

import mobi.zallenex.R;
import mobi.zallenex.models.agency.Agency;
import mobi.zallenex.preferences.PulsePointPreferences;
import mobi.zallenex.utils.StringUtils;
import mobi.zallenex.utils.UiUtils;

public class RadioActivity extends Activity implements ServiceConnection {

    private static final String URL = "http://audio-mp3.ibiblio.org:8000/wcpe.mp3";
    private RadioService radioService;
    private ToggleButton button;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.radiolayout);

        button = (ToggleButton) findViewById(R.id.radioButton);
        // On a fresh start the controls are set up here; after a restore onRestoreInstanceState
        // does it, and onResume repeats it each time.
        if (savedInstanceState == null) {
            setupRadioControls();
        }

        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                toggle(button.isChecked());
            }
        });

        // Binding through the application context ties the connection to the application rather
        // than to this activity.
        boolean bound = getApplicationContext().bindService(new Intent(this, RadioService.class), this, Context.BIND_AUTO_CREATE);
        Log.d("PulsePoint Radio", "Bound=" + bound);
    }

    private void setupRadioControls() {
        Agency agency = PulsePointPreferences.getAgency();

        if (StringUtils.isNulOrEmpty(agency.getRadioFeedUrl())) {
            // Checking isEnabled first means the alert shows once, and stays quiet until the
            // button has been enabled again.
            if (button.isEnabled()) {
                UiUtils.alert("Radio feed is not setup for " + agency.getAgencyName(), this);
                button.setChecked(false);
                button.setEnabled(false);
                if (radioService != null) {
                    radioService.stop();
                }
            }
        } else {
            button.setEnabled(true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setupRadioControls();
        // Re-applies the restored checked state to the service if it is already connected.
        toggle(button.isChecked());
    }

    public void toggle(boolean enable) {
        if (radioService != null) {
            if (enable) {
                radioService.play();
            } else {
                radioService.pause();
            }
        }
    }

// Called when the connection with the service is established
    public void onServiceConnected(ComponentName className, IBinder service) {
    // Because we have bound to an explicit
    // service that is running in our own process, we can
    // cast its IBinder to a concrete class and directly access it.
    radioService = ((RadioService.RadioBinder) service).getService();
    // The button follows a service that is already playing; otherwise a button restored as checked
    // starts playback.
    if (radioService.getState() == RadioService.PlayerState.PLAYING) {
        button.setChecked(true);
    } else if (button.isChecked()) {
        radioService.play();
    }
}

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        radioService.stop();
    }

    @Override
    public void onResume() {
        super.onResume();
        setupRadioControls();
    }


}
