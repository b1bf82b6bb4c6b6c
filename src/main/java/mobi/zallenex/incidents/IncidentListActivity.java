/*
 * Shows either the live or the recent incident list, selected by isLive. isLive comes from the
 * launching intent or from saved state, and it decides the cached slot, the menu highlight and the
 * download task used. On resume the screen first shows whatever list is cached, then may start a
 * download. When the download finishes, onDownloadReady stores the result in the matching
 * IncidentInfoList slot and rebuilds the adapter. Tapping a row opens the map screen with that
 * incident's id.
 */
package mobi.zallenex.incidents;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

import mobi.zallenex.R;
import mobi.zallenex.preferences.PulsePointPreferences;
import mobi.zallenex.rest.PulsePointAsyncTask;
import mobi.zallenex.utils.CallbackAsyncTask;
import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.ImageUtils;
import mobi.zallenex.utils.StringUtils;
import mobi.zallenex.utils.UiUtils;

/**
 * This is the list of PulsePoint incidents.
 * 
 */

public class IncidentListActivity extends ListActivity implements DownloadReadyCallback<IncidentInfoList> {

	/**
	 * These are intent-extra keys. PROP_LIVE is also the key under which isLive is saved across
	 * rotation.
	 */
	public static final String PROP_INCIDENT_INFO = "incident_info";
	public static final String PROP_AED_INFO = "aed_info";
	public static final String PROP_LIVE = "live";
	public static final String PROP_INCIDENT_ID = "incident";

	private static final String TAG = IncidentListActivity.class.getName();
	private ListItemAdapter adapter;
	private boolean isLive;
	private IncidentsMenuLayout menu;
	private ProgressBar progress;
	private TextView empty;
	
	/**
	 * This is static so any screen using the same row layout can bind an incident. The view must
	 * contain all five ids. If the type's icon is missing, it falls back to the UNKNOWN icon, and
	 * a toast appears only if that also fails.
	 */
	public static void setIncidentInfo(IncidentInfo incidentInfo, View view, Context context) {
		ImageView icon = (ImageView) view.findViewById(R.id.incident_icon);

		TextView tvDate = (TextView) view.findViewById(R.id.incident_date);
		tvDate.setText(incidentInfo.getFormattedCallReceivedTime() + " " + incidentInfo.getDuration());

		TextView tvType = (TextView) view.findViewById(R.id.incident_type);
		tvType.setText(incidentInfo.getIncidentTypeDescription());

		TextView tvAddress = (TextView) view.findViewById(R.id.incident_address);
		CharSequence address = incidentInfo.getFormattedAddress();
		TextView tvUnits = (TextView) view.findViewById(R.id.incident_units);

		CharSequence units = incidentInfo.getFormattedUnits();

		tvAddress.setText(address);
		// The units view is shown again when there are units, so a recycled row whose earlier
		// incident had no units does not keep it hidden.
		if (StringUtils.hasValue(units)) {
			tvUnits.setText(units);
			tvUnits.setVisibility(View.VISIBLE);
		} else {
			tvUnits.setVisibility(View.GONE);
		}
		try {
			icon.setImageDrawable(incidentInfo.getLargeIcon(context));

		} catch (IOException e) {
			// No icon found?
			try {
				Log.e(TAG, "Cannot find icon for incident type. Error:" + e.getMessage(), e);
				icon.setImageDrawable(ImageUtils.getImageFromAssets("incident_icons",
						"UNKNOWN@2x.png", context));
			} catch (IOException ignore) {
				UiUtils.showToastErrorMessage(e.getMessage(), ignore, context);
			}
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.incident_list);
		menu = (IncidentsMenuLayout) findViewById(R.id.incidentsMenu);
		menu.setParentActivity(this);
		progress = (ProgressBar) findViewById(R.id.incident_list_progress_bar);
		empty = (TextView)findViewById(R.id.no_incidents);
		
		// Saved state takes precedence over the intent, so a tab chosen through refresh survives
		// rotation. On first creation the intent must carry extras, or getBoolean is called on
		// null.
		if (savedInstanceState != null) {
			isLive = savedInstanceState.getBoolean(PROP_LIVE);
		} else {
			Bundle extras = getIntent().getExtras();
			isLive = extras.getBoolean(PROP_LIVE);
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		// The live tab always refetches on resume. The recent tab fetches only while no adapter
		// exists, which means it has no cached list yet. After that, the recent tab is served from
		// the cache until the user forces a refresh.
		if (isLive) {
			loadData(true);
		} else {
			loadData(false);
			if (adapter == null) {
				onRefresh();
			}
		}
	}

	/**
	 * Switches tabs. It updates the mode, shows the cached list for it, and always starts a
	 * download.
	 */
	public void refresh(boolean isLive) {
		this.isLive = isLive;
		loadData(true);
	}

	/**
	 * Shows the cached list right away, if there is one, so the screen is not blank while
	 * downloading. The force flag decides whether a download follows.
	 */
	public void loadData(boolean force) {
		if (isLive) {
			menu.setActiveMenu(IncidentsMenuLayout.ActiveMenu.LIVE);
		} else {
			menu.setActiveMenu(IncidentsMenuLayout.ActiveMenu.LOG);
		}
		
		IncidentInfoList list;
		if (isLive) {
			list = IncidentInfoList.getLiveIncidents();
		} else {
			list = IncidentInfoList.getRecentIncidents();
		}
		// A missing cache leaves the previous adapter in place until the download arrives.
		if (list != null) {
			adapter = new ListItemAdapter(list, this);
			setListAdapter(adapter);
			togleEmpty(list);
		}

		if (force) {
			onRefresh();
		}
	}

	/**
	 * Does nothing when no agency is set: no progress bar and no task. On failure, the error
	 * callback hides the progress bar and reports the connection error.
	 */
	public void onRefresh() {
		if (PulsePointPreferences.getAgency() != null) {
			CallbackAsyncTask.ErrorCallback errorCallback = new CallbackAsyncTask.ErrorCallback() {

				@Override
				public void onError(Throwable e) {
					showProgress(false);
					UiUtils.logAndShowPulsePointConnectionError(e, IncidentListActivity.this);
				}
			};
			PulsePointAsyncTask<Void, IncidentInfoList> task;
			if (isLive) {
				task = new PulsePointAsyncTask.LiveIncidentsTask(this, this);
			} else {
				task = new PulsePointAsyncTask.RecentIncidentsTask(this, this);
			}

			task.setOnErrorCallback(errorCallback);
			// The progress bar is shown before execute, so onDownloadReady or the error callback
			// can hide it.
			showProgress(true);
			task.execute();
		}
	}

	private void showProgress(boolean show) {
		if (show) {
			progress.setVisibility(View.VISIBLE);
		} else {
			progress.setVisibility(View.GONE);
		}
	}

	/**
	 * Stores the result in the slot for the current value of isLive, then rebuilds the adapter.
	 * The empty-label check runs before storing.
	 */
	@Override
	public void onDownloadReady(IncidentInfoList incidentInfoList) {
		showProgress(false);
		togleEmpty(incidentInfoList);
		try {
			if (isLive) {
				IncidentInfoList.setLiveIncidents(incidentInfoList);
			} else {
				IncidentInfoList.setRecentIncidents(incidentInfoList);
			}
			adapter = new ListItemAdapter(incidentInfoList, this);
			setListAdapter(adapter);
		} catch (Exception e) {
			UiUtils.showToastErrorMessage(e.getMessage(), e, this);
		}
	}

	/**
	 * Shows the "no incidents" label only when the list has zero entries. The list must be
	 * non-null.
	 */
	private void togleEmpty(IncidentInfoList incidentInfoList) {
		if(incidentInfoList.size() == 0) {
			empty.setVisibility(View.VISIBLE);
		} else {
			empty.setVisibility(View.GONE);
		}
	}

	// support for rotation
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// This is what onCreate reads back after rotation.
		outState.putBoolean(PROP_LIVE, isLive);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// Reads from the adapter's own list, so the position matches the row actually shown.
		IncidentInfo incidentInfo = adapter.getIncidentList().get(position);
		Intent intent = new Intent(this, IncidentsMapActivity.class);
		// NO_HISTORY keeps the map screen out of the back stack once the user leaves it.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.putExtra(IncidentListActivity.PROP_INCIDENT_ID, incidentInfo.getIncidentId());
		this.startActivity(intent);
	}

	/**
	 * Adapts an IncidentInfoList to list rows. It recycles convertView and alternates dark and
	 * light backgrounds by position.
	 */
	static class ListItemAdapter extends BaseAdapter {
		private final IncidentInfoList incidentList;
		private final Context context;
		private Drawable darkBackground;
		private Drawable lightBackground;

		public ListItemAdapter(IncidentInfoList incidentList, Context context) {
			this.context = context;
			this.incidentList = incidentList;
			// Both backgrounds are loaded once per adapter and shared by every row it builds.
			darkBackground = context.getApplicationContext().getResources().getDrawable(R.drawable.dark_cell_arrow);
			lightBackground = context.getApplicationContext().getResources().getDrawable(R.drawable.light_cell_arrow);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.incident_list_item, null);
			}

			// The background is set on every call because a recycled view may come from a row of
			// the other parity. For example, position 0 is dark and position 1 is light.
			if (position % 2 == 0) {
				v.setBackgroundDrawable(darkBackground);
			} else {
				v.setBackgroundDrawable(lightBackground);
			}

			IncidentInfo incidentInfo = getIncident(position);
			// setIncidentInfo rewrites every field, so nothing stale from a recycled row remains.
			setIncidentInfo(incidentInfo, v, context);
			return v;
		}

		public IncidentInfo getIncident(int position)   {
			return incidentList.get(position);
		}

		public IncidentInfoList getIncidentList() {
			return incidentList;
		}
		
		@Override
		public int getCount() {
			return incidentList == null ? 0 : incidentList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

}
