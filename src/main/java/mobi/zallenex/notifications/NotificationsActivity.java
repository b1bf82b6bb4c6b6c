/*
 * Lists the stored notifications for the current agency, loading them on a background task. It
 * reloads whenever the screen resumes, and when a PROP_SHOW_NOTIFICATIONS broadcast arrives while
 * it is in front. The loaded list lives in the adapter and is saved into the instance state, so a
 * recreated screen shows it at once. Tapping a row opens its incident on the map when it has an
 * incident id, or shows its message in a dialog when it does not.
 */
package mobi.zallenex.notifications;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import java.util.ArrayList;

import mobi.zallenex.R;
import mobi.zallenex.incidents.IncidentInfo;
import mobi.zallenex.incidents.IncidentsMapActivity;
import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.utils.CallbackAsyncTask;
import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.ImageUtils;
import mobi.zallenex.utils.StringUtils;
import mobi.zallenex.utils.UiUtils;

public class NotificationsActivity extends ListActivity implements DownloadReadyCallback<ArrayList<Notification>> {
	
	private static final String TAG = "NotificationActivity";
	/**
	 * Broadcast action sent by NotificationTask after each saved notification, and the one the
	 * receiver below listens for.
	 */
	public static final String PROP_SHOW_NOTIFICATIONS = "show.notifications";
	private static final String PROP_NOTIFICATIONS = "notifications";
	
	/**
	 * The latest load, kept so that an unfinished one can be cancelled when state is saved.
	 */
	private NotificationTask.GetAllNotifications task;
	private NotificationAdapter adapter;
	
	private ProgressBar progress;
	private TextView empty;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.noitification_list);
		progress = (ProgressBar) findViewById(R.id.notification_list_progress_bar);
		
		empty = (TextView) findViewById(R.id.no_alerts);

		// A restored list is shown straight away and skips the initial load here, but onResume
		// still runs a fresh load afterwards.
		if (savedInstanceState != null ) {
			ArrayList<Notification> notifications = (ArrayList<Notification>) savedInstanceState.getSerializable(PROP_NOTIFICATIONS);
			adapter = new NotificationAdapter(notifications, this);
			setListAdapter(adapter);
		}
		if (adapter == null) {
			onRefresh();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An unfinished load is cancelled before the current list is saved.
		if(task != null && task.getStatus()!= AsyncTask.Status.FINISHED) {
			task.cancel();
		}
		if(adapter != null) {
			// Only the adapter's current list is saved; with no adapter yet, nothing is stored and
			// onCreate loads again.
			outState.putSerializable(PROP_NOTIFICATIONS, adapter.getNotifications());
		}
	}
	
	
	
	/**
	 * Replaces the adapter wholesale instead of changing the old list; the empty text shows only
	 * for an empty result.
	 */
	public void onDownloadReady(ArrayList<Notification> notifications) {
		showProgress(false);
		
		if (notifications.size() == 0)
			empty.setVisibility(View.VISIBLE);
		else
			empty.setVisibility(View.GONE);
		
		adapter = new NotificationAdapter(notifications, this);
		setListAdapter(adapter);
	}
	
	public void onRefresh() {
		showProgress(true);
		// Each call starts a new task and overwrites the field, so only the newest load can be
		// cancelled.
		task = NotificationTask.createGetAllNotificationsTask(this);
		CallbackAsyncTask.ErrorCallback errorCallback = new CallbackAsyncTask.ErrorCallback() {
			public void onError(Throwable error) {
				showProgress(false);
				UiUtils.showToastErrorMessage("Unable to read notifications from database", error, NotificationsActivity.this);					
			}			
		};
		
		// Replaces the factory's connection error handler with one that also hides the spinner and
		// reports a database read failure.
		task.setOnErrorCallback(errorCallback);
		task.execute();
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {	
		@Override
		public void onReceive(Context context, Intent intent) {
			onRefresh();
		}
	};
	
	
	@Override
	protected void onResume() {
		onRefresh();
		// Registered here and unregistered in onPause so each register has its unregister. A
		// broadcast arriving while paused is missed, but the next onResume reloads anyway.
		registerReceiver(receiver, new IntentFilter(PROP_SHOW_NOTIFICATIONS));
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		unregisterReceiver(receiver);
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes straight into the adapter's list, which is the same list the rows
		// were drawn from.
		Notification notification = adapter.getNotifications().get(position);
		
		// if the id is not empty and not null, then we have to open the incident in the mapActivity
		if (StringUtils.hasValue(notification.getIncidentId())) {
		
			Intent i = new Intent(this, IncidentsMapActivity.class);
			// Keeps the map screen out of the back stack once the user leaves it.
			i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			i.putExtra("incident", notification.getIncidentId());
			startActivity(i);
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(notification.getMessage());
			// The stored type may match no constant, including the empty string written for a
			// null type, so the name is looked up as in the list rows.
			builder.setTitle(IncidentType.getName(notification.getType()))
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			AlertDialog alert = builder.create();	
			alert.show();
			
		}
		
	}

	private void showProgress(boolean show) {
		if(show)
			progress.setVisibility(View.VISIBLE);
		else
			progress.setVisibility(View.GONE);
	}
	
	/**
	 * Binds each notification to a reused incident list row, alternating dark and light
	 * backgrounds.
	 */
	static class NotificationAdapter extends BaseAdapter {
	
		
		private final ArrayList<Notification> notifications;
		private final Context context;
		private Drawable darkBackground;
		private Drawable lightBackground;
	
		public NotificationAdapter(ArrayList<Notification> notifications, Context context) {
			this.context = context;
			this.notifications = notifications;
			// Both backgrounds are loaded once per adapter and reused for every row.
			darkBackground = context.getApplicationContext().getResources().getDrawable(R.drawable.dark_cell_arrow);
			lightBackground = context.getApplicationContext().getResources().getDrawable(R.drawable.light_cell_arrow);
		}
	
	
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
	
			// A row is inflated only when no recycled view is offered; otherwise the recycled view
			// is refilled.
			if(v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
				v = vi.inflate(R.layout.incident_list_item, null);
			}
	
			Notification notification = notifications.get(position);
			setNotificationInfo(notification, v, context);
			// Even positions get the dark background and odd ones the light, so rows 0, 1 and 2 go
			// dark, light, dark.
			if (position % 2 == 0) 
				v.setBackgroundDrawable(darkBackground);
			else 
				v.setBackgroundDrawable(lightBackground);
			return v;
		}
	
		public void setNotificationInfo(Notification notification, View v, Context context) {
			ImageView icon = (ImageView) v.findViewById(R.id.incident_icon);
			TextView txtDate = (TextView) v.findViewById(R.id.incident_date);
			TextView txtType = (TextView) v.findViewById(R.id.incident_type);
			TextView txtAddress = (TextView) v.findViewById(R.id.incident_address);
			TextView txtUnits = (TextView) v.findViewById(R.id.incident_units);
			TextView txtMessage = (TextView) v.findViewById(R.id.message);
			
			txtDate.setText(IncidentInfo.DATE_SHOW_FORMAT.format(notification.getReceivedTime()));
			txtType.setText(IncidentType.getName(notification.getType()));
			// Notifications carry no units, so that field of the shared row layout is always
			// hidden.
			txtUnits.setVisibility(View.GONE);
			try {
				icon.setImageDrawable(ImageUtils.getImageFromAssets("incident_icons", notification.getType()+"@2x.png", context));
			} catch (IOException e) {
				try {
					Log.e(TAG, "Cannot find icon for incident type. Error:"+e.getMessage(), e);
					icon.setImageDrawable(ImageUtils.getImageFromAssets("incident_icons", "UNKNOWN"+"@2x.png", context));
				} catch(IOException e1) {
					UiUtils.showToastErrorMessage(e.getMessage(), e1, context);
				}
				
			}
			// Without an incident id the message goes in the message view; with one it goes in the
			// address view, and the other view is hidden.
			if (StringUtils.isNulOrEmpty(notification.getIncidentId())) {
				txtAddress.setVisibility(View.GONE);
				txtMessage.setVisibility(View.VISIBLE);
				txtMessage.setText(notification.getMessage());
				
			}
			else {
				txtAddress.setVisibility(View.VISIBLE);
				txtMessage.setVisibility(View.GONE);
				txtAddress.setText(notification.getMessage());
			}
			
			
		}
		public ArrayList<Notification> getNotifications() {
			return notifications;
		}
	
		@Override
		public int getCount() {	
			// A null list counts as empty.
			return notifications == null ? 0 : notifications.size();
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
