/*
 * Runs NotificationDB work off the main thread through CallbackAsyncTask subclasses. Each one is
 * created by a factory that attaches a shared error handler. Each task opens its own database
 * instance and closes it before returning. Saving a notification also broadcasts
 * PROP_SHOW_NOTIFICATIONS, so a resumed NotificationsActivity reloads its list.
 */
package mobi.zallenex.notifications;

import android.content.Intent;

import java.util.ArrayList;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.utils.CallbackAsyncTask;
import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.UiUtils;

public class NotificationTask {
	
	private static final String TAG = "NotificationTask";
	
	/**
	 * Default failure handling for the factory-built tasks: it logs the error and shows a
	 * connection error message against the application context.
	 */
	private static class ErrorHandler implements CallbackAsyncTask.ErrorCallback {
		public void onError(Throwable e) {
			UiUtils.logAndShowPulsePointConnectionError(e, PulsepointApp.getContext());
		}
	}
	
	
	/**
	 * Save notification in DB.
	 * Pass notification into params[0]
	 */
	public static class AddOrUpdateNotification extends CallbackAsyncTask<Notification, Void> {
		/**
		 * Private, so the only way to get one is the factory, which always sets the error handler.
		 */
		private AddOrUpdateNotification() {}
		
		@Override
		protected Void _doInBackground(Notification... params) throws Exception {
			// Only the first argument is saved; extra ones are ignored, and a call with no
			// arguments fails with ArrayIndexOutOfBoundsException.
			addOrUpdateNotification(params[0]);
			return null;
		}
	}
	
	/**
	 * Factory method to create this task
	 */
	public static AddOrUpdateNotification createAddOrUpdateNotificationTask() {
		AddOrUpdateNotification task = new AddOrUpdateNotification();
		task.setOnErrorCallback(new ErrorHandler());
		return task;
	}
	
	
	
	/**
	 * Read all notifications
	 * Pass ArrayList<Notification> into onDownloadReady()
	 */
	public static class GetAllNotifications extends CallbackAsyncTask<Void, ArrayList<Notification>> {
		private GetAllNotifications(DownloadReadyCallback<ArrayList<Notification>> callback) {
			super(callback);
		}
		
		@Override
		protected ArrayList<Notification> _doInBackground(Void... params) throws Exception {
			// The list is fully read into memory before close, so the callback gets plain objects
			// and no open cursor.
			NotificationDB db = new NotificationDB(PulsepointApp.getContext());
			db.open();
			ArrayList<Notification> notifications = db.getAllNotification();
			db.close();	
			
			return notifications;
		}
	}	
	
	/**
	 * Factory method to create this task
	 */
	public static GetAllNotifications createGetAllNotificationsTask(DownloadReadyCallback<ArrayList<Notification>> callback) {
		GetAllNotifications task = new GetAllNotifications(callback);
		task.setOnErrorCallback(new ErrorHandler());
		return task;
	}
	
	
	
	/**
	 * Delete expired notifications and locations
	 */
	public static class DeleteExpiredDBRecords extends CallbackAsyncTask<Void, Void> {
		private DeleteExpiredDBRecords() {}
		
		@Override
		protected Void _doInBackground(Void... params) throws Exception {
			NotificationDB db = new NotificationDB(PulsepointApp.getContext());
			db.open();
			// Notifications and locations are purged with the same one-day cutoff in a single open
			// and close.
			db.deleteExpiredNotifications();
			db.deleteExpiredLocations();
			db.close();	
			return null;
		}
	}	
	
	/**
	 * Factory method to create this task
	 */
	public static DeleteExpiredDBRecords createDeleteExpiredNotificationsTask() {
		DeleteExpiredDBRecords task = new DeleteExpiredDBRecords();
		task.setOnErrorCallback(new ErrorHandler());
		return task;
	}
	
	/**
	 * Saves the notification in DB and broadcasts a request to show notifications.
	 */
	public static void addOrUpdateNotification(Notification notification) {
		NotificationDB db = new NotificationDB(PulsepointApp.getContext());
		db.open();
		db.addNotification(notification);    
		db.close();
	
		// Sent after the insert has finished and the database is closed, so a receiver reloading
		// in response sees the new row.
		PulsepointApp.getContext().sendBroadcast(new Intent(NotificationsActivity.PROP_SHOW_NOTIFICATIONS));
	}

	
	
}
