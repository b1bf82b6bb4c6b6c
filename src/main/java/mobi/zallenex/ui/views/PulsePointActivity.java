/*
 * Root activity that applies a theme and pads the content view clear of the system bars, plus two
 * helpers subclasses can call.
 */
package mobi.zallenex.ui.views;

import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import mobi.zallenex.R;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.utils.DeviceID;

public abstract class PulsePointActivity extends FragmentActivity {

	public void reloadActivity() {
		// Re-runs the resume logic directly, without any lifecycle transition.
		onResume();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.NoBottomNavTheme);
		View decorView = findViewById(android.R.id.content);
		// Padding tracks the system-bar insets, so a 24 px status bar gives 24 px top padding. The
		// insets are returned so child views still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(decorView, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return windowInsets;
		});
	}

	public void dismissSurvey() {
		RestClient.getPulsePointApiClient().clearSurvey(DeviceID.getDeviceID().toString(), RestClient.getIgnoredResponse());
	}
}
