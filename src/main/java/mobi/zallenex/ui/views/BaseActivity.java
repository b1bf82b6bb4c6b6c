/*
 * Base for screens that share a common header bar and that check the server for an active CPR
 * incident when the app returns from the background. onPause starts a static timer that flags the
 * app as backgrounded after two seconds. onResume reads that flag, calls checkForActiveCPRIncident
 * if it is set, then cancels the timer and clears the flag. Because the flag and timer are static,
 * moving between two of these activities within the window counts as staying in the foreground.
 * The initHeader overloads all funnel into one six-argument version that shows or hides header
 * buttons and routes their taps to overridable hooks.
 */
package mobi.zallenex.ui.views;

import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.incident.CPRIncident;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.CPRIncidentList;
import mobi.zallenex.services.models.KnownResponderAgency;
import mobi.zallenex.ui.dialogs.Info_Dialog;
import mobi.zallenex.ui.utils.PulsePointDialogs;
import mobi.zallenex.utils.DeviceID;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class BaseActivity extends PulsePointActivity {
	/**
	 * Milliseconds the app may spend with no resumed activity before the next resume counts as a
	 * return from the background.
	 */
	private static final int MAX_TIME_TO_WAIT = 2000;

	/**
	 * Shared across every instance: set by the timer task on the Timer's thread, then read and
	 * cleared on resume.
	 */
	private static boolean fromBackground = false;
	private static Timer timer;

	@Override
	protected void onResume() {
		super.onResume();
		if (fromBackground) {
			checkForActiveCPRIncident();
		}
		// Runs after the check so the flag is reset and a timer still pending from the last pause
		// cannot mark the app as backgrounded later.
		stopTimer();
	}

	protected void initHeader(String title, int menuId) {
		initHeader(title, menuId, false);
	}

	protected void initHeader(String title, int menuId, boolean hideBack) {
		initHeader(title, menuId, hideBack, true, true, true);
	}

	/**
	 * Header views are looked up on each call, so the layout must already be set. A missing title
	 * view ends with a ClassCastException naming the activity.
	 */
	protected void initHeader(String title, int menuId, boolean hideBack, boolean hideVR, boolean hideMap,
			boolean hideShare) {
		TextView titleText = (TextView) findViewById(R.id.header_title);
		if (titleText == null) {
			throw new ClassCastException(this + " must include common header");
		}
		if (title != null) {
			titleText.setText(title.toUpperCase());
		} else {
			titleText.setText("");
		}
		if (hideBack) {
			findViewById(R.id.common_header_back).setVisibility(View.GONE);
		} else {
			findViewById(R.id.common_header_back).setVisibility(View.VISIBLE);
			findViewById(R.id.common_header_back).setOnClickListener(v -> onHeaderBackPressed());
		}
		if (hideVR) {
			findViewById(R.id.header_VR).setVisibility(View.GONE);
		} else {
			findViewById(R.id.header_VR).setVisibility(View.VISIBLE);
			findViewById(R.id.header_VR).setOnClickListener(v -> showVerifiedAgencies());
		}
		if (hideMap) {
			findViewById(R.id.header_map).setVisibility(View.GONE);
		} else {
			findViewById(R.id.header_map).setVisibility(View.VISIBLE);
			findViewById(R.id.header_map).setOnClickListener(v -> onMenuItemPressed(1));
		}

		if (hideShare) {
			findViewById(R.id.header_share).setVisibility(View.GONE);
		} else {
			findViewById(R.id.header_share).setVisibility(View.VISIBLE);
			findViewById(R.id.header_share).setOnClickListener(v -> onMenuItemPressed(1));
		}

		// The shorter overloads pass -1 for no menu. Any id from 0 up wires the more button to
		// inflate that menu resource again on every tap.
		if (menuId > -1){
			ImageView mlMenu = (ImageView)findViewById(R.id.header_more);
			mlMenu.setVisibility(View.VISIBLE);
			mlMenu.setOnClickListener(v -> {
					ContextThemeWrapper wrapper = new ContextThemeWrapper(getBaseContext(), R.style.PopupMenuStyle);
					PopupMenu popup = new PopupMenu(wrapper, v);
					// The hook's return value tells the popup whether the item was handled.
					popup.setOnMenuItemClickListener(item -> onMenuItemPressed(item.getItemId()));
					MenuInflater inflater = popup.getMenuInflater();
					inflater.inflate(menuId, popup.getMenu());
					popup.show();
			});
		}

	}

	protected void initHeader(String title) {
		initHeader(title, -1, false);
	}

	protected void initHeader(String title, boolean hideBack) {
		initHeader(title, -1, hideBack);
	}

	protected void initHeader(String title, boolean hideBack, boolean hideVR) {
		initHeader(title, -1, hideBack, hideVR, true, true);
	}

	protected void initHeader(String title, boolean hideBack, boolean hideVR, boolean hideMap) {
		initHeader(title, -1, hideBack, hideVR, hideMap, true);
	}

	protected void initHeader(String title, boolean hideBack, boolean hideVR, boolean hideMap, boolean hideShare) {
		initHeader(title, -1, hideBack, hideVR, hideMap, hideShare);
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
		}
		fromBackground = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		startTimer();
	}

	// If no activity resumes within MAX_TIME_TO_WAIT, treat the app as having gone to the background
	private void startTimer() {
		// Each pause creates a fresh Timer that replaces the shared reference. With the 2000 ms
		// delay, a resume after 1500 ms cancels it, while a resume after 3000 ms finds the flag
		// already set.
		timer = new Timer();
		TimerTask t = new TimerTask() {
			@Override
			public void run() {
				fromBackground = true;
			}
		};
		timer.schedule(t, MAX_TIME_TO_WAIT);
	}

	private void checkForActiveCPRIncident() {
		// Only the first incident returned is considered. It is shown and recorded only when the
		// app does not already hold it as active, so later resumes do not show the same incident
		// again. A failed request leaves the screen unchanged.
		RestClient.getPulsePointApiClient().getActiveCprIncidents(DeviceID.getDeviceID().toString(),
				new Callback<CPRIncidentList>() {
					@Override
					public void success(CPRIncidentList incidents, Response response) {
						List<CPRIncident> cprIncidents = incidents.getIncidents();
						if (!Util.isNullOrEmpty(cprIncidents)) {
							CPRIncident incident = cprIncidents.get(0);
							if (!PulsepointApp.isActiveCPRIncident(incident)) {
								showCPRMessage(incident);
								PulsepointApp.addActiveCPRIncident(incident);
							}
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {

					}
				});
	}

	private void showCPRMessage(CPRIncident incident) {
		// The dialog is anchored to the first child of the window's content frame and posted to
		// that view, so it runs from the view's message queue rather than directly inside the
		// network callback.
		ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
		final View content = viewGroup.getChildAt(0);
		content.post(() -> PulsePointDialogs.showCPRNeededDialog(BaseActivity.this, content, incident, "BaseActivity"));
	}

	protected void onHeaderBackPressed() {
		finish();
	}

	protected void showVerifiedAgencies() {
		// With agencies A and B, the body becomes a newline, A, newline, B, newline. An empty list
		// leaves just the leading newline.
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		for (KnownResponderAgency agency : ServerSettingsManager.getVerifiedAgencies()) {
			builder.append(agency.getAgencyName());
			builder.append("\n");
		}
		Info_Dialog dialog = new Info_Dialog(BaseActivity.this);
		dialog.show(findViewById(R.id.activity_root), getText(R.string.PulsePoint_RegisteredAgencies), builder.toString());
	}
	
	/**
	 * The default returns false, meaning not handled. Subclasses override it for popup items and
	 * for the map and share buttons, which both pass 1.
	 */
	protected boolean onMenuItemPressed(int id) {
		return false;
	}
}
