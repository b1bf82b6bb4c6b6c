/*
 * Shows and saves developer test settings, and lists recorded location updates. The two checkboxes
 * mirror the sandbox-endpoint and stack-trace flags of the stored test preferences. Saving writes
 * the flags back, then starts a background task that sends the notification preferences for the
 * current agency. Location rows come from the notification database, with a count and an average
 * interval over one day, and tapping a row opens that point in a maps app. When there are rows the
 * list adapter owns the location cursor and onDestroy releases it through the adapter; when there
 * are none the cursor is closed at once.
 */
package mobi.zallenex.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import mobi.zallenex.R;
import mobi.zallenex.notifications.NotificationDB;
import mobi.zallenex.rest.PulsePointAsyncTask;
import mobi.zallenex.utils.DeviceID;

public class TestSettingsActivity extends Activity implements View.OnClickListener{


    /**
     * Loaded once in onCreate, changed in place by onClick and then stored back.
     */
    private TestPreferences prefs;

    private CheckBox useSandBox;
    private CheckBox showStackTraces;

    /**
     * Stays null when the database holds no locations, which is why onDestroy checks it before
     * releasing the cursor.
     */
    private LocationAdapter adapter;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.test_settings);

        prefs = PulsePointPreferences.getTestPreferences();

        useSandBox = (CheckBox) findViewById(R.id.use_sand_box);
        showStackTraces = (CheckBox) findViewById(R.id.show_stack_traces);
        ListView locations = (ListView) findViewById(R.id.location_data);
        TextView deviceID = (TextView) findViewById(R.id.device_id);

        Button save = (Button) findViewById(R.id.save_test_settings);
        save.setOnClickListener(this);

        useSandBox.setChecked(prefs.isUseSandBoxEndpoint());
        showStackTraces.setChecked(prefs.isShowErrorStackTraces());

        deviceID.setText(DeviceID.getDeviceID().toString());

        // The database is closed right after the query, while the returned cursor is kept and read
        // afterwards.
        NotificationDB db = new NotificationDB(this);
        db.open();
        Cursor locationCursor = db.getLocations();
        locationCursor.getCount();
        db.close();

        if(locationCursor.getCount() != 0) {
            TextView locationUpdated = (TextView) findViewById(R.id.location_updates);
            // Treats the stored updates as spanning one day: 86400 seconds divided by the row
            // count in integer division, so 48 rows give 1800 seconds. The zero check above keeps
            // this from dividing by zero.
            int averageSecondsBetweenUpdates = 60 * 60 * 24 / locationCursor.getCount();
            // Appends to whatever text the layout already gives this label.
            locationUpdated.setText(locationUpdated.getText() + "Number of updated :" + locationCursor.getCount() + " Average: " + averageSecondsBetweenUpdates + " seconds");


            // From here the adapter holds the cursor; without an adapter the else branch closes it
            // instead.
            adapter = new LocationAdapter(this, locationCursor);
            locations.setAdapter(adapter);
            locations.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // CursorAdapter.getItem moves the adapter's shared cursor to this row and
                    // returns that same cursor, so the reads below come from the tapped row.
                    Cursor cursor = (Cursor) adapter.getItem(position);
                    double longitude = cursor.getDouble(adapter.LONGITUDE_COLUMN);
                    double latitude = cursor.getDouble(adapter.LATITUDE_COLUMN);
                    cursor.moveToPrevious();

                    // Start and destination are the same point, so the map only centres on the
                    // tapped location at zoom level 16.
                    String uri = "http://maps.google.com/maps?saddr="+latitude+","+longitude+"&daddr="+latitude+","+longitude+"&z=16";
                    Intent maps = new Intent(android.content.Intent.ACTION_VIEW,Uri.parse(uri));
                    // Pins the intent to one specific maps activity rather than letting the system
                    // choose a handler.
                    maps.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                    startActivity(maps);
                }
            });
        } else {
            locationCursor.close();
        }

    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            // CursorAdapter.changeCursor closes the cursor it replaces, so passing null releases
            // the location cursor.
            adapter.changeCursor(null);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // The checkbox values are copied into prefs and stored before the update task is created.
        prefs.setShowErrorStackTraces(showStackTraces.isChecked());
        prefs.setUseSandBoxEndpoint(useSandBox.isChecked());
        PulsePointPreferences.setTestPreferences(prefs);

        // Sends the stored notification preferences for the current agency from a background task,
        // with null as the second constructor argument.
        PulsePointAsyncTask.UpdatePreferencesTask task =  new PulsePointAsyncTask.UpdatePreferencesTask(PulsePointPreferences.getAgency().getAgencyId(), null, this);
        task.execute(PulsePointPreferences.getNotificationPreferences());
    }

    /**
     * Binds each location row, comparing it with the row that follows it in the cursor to show the
     * time and distance between the two; the last row shows zeros.
     */
    private static class LocationAdapter extends CursorAdapter{


        /**
         * Column indexes are looked up once by name in the constructor. The coordinate ones are
         * public because the click handler in the activity reads them.
         */
        public final int LONGITUDE_COLUMN;
        public final int LATITUDE_COLUMN;
        private int ACCURACY_COLUMN;
        private int TIME_COLUMN;
        private int PROVIDER_COLUMN;

        public LocationAdapter(Context context, Cursor c) {
            // false turns off automatic requery, so the adapter shows the cursor as it was
            // queried.
            super(context, c, false);
            LONGITUDE_COLUMN = c.getColumnIndex("longitude");
            LATITUDE_COLUMN = c.getColumnIndex("latitude");
            ACCURACY_COLUMN = c.getColumnIndex("accuracy");
            TIME_COLUMN = c.getColumnIndex("update_time");
            PROVIDER_COLUMN = c.getColumnIndex("provider");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            View v = LayoutInflater.from(context).inflate(R.layout.location_grid_row, viewGroup, false);
            // Fills the new row right away as well, so the freshly inflated view already shows the
            // current row.
            bindView(v, context, cursor);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            TextView updateTimeText = (TextView) view.findViewById(R.id.location_update_time);
            TextView timeSinceLastUpdateText = (TextView) view.findViewById(R.id.time_since_last_update);
            TextView distanceText = (TextView) view.findViewById(R.id.distance_since_last_update);
            TextView accuracyText = (TextView) view.findViewById(R.id.location_accuracy);

            long time = cursor.getLong(TIME_COLUMN);
            double longitude = cursor.getDouble(LONGITUDE_COLUMN);
            double latitude = cursor.getDouble(LATITUDE_COLUMN);
            int accuracy = cursor.getInt(ACCURACY_COLUMN);
            String provider = cursor.getString(PROVIDER_COLUMN);

            // SimpleDateFormat accepts the millisecond timestamp as a Number and shows only hours,
            // minutes and seconds in the device's time zone, dropping the date.
            updateTimeText.setText(new SimpleDateFormat("HH:mm:ss").format(time) + " ");
            accuracyText.setText(String.valueOf(accuracy) + " meters");

            Location location = new Location(provider);
            location.setLongitude(longitude);
            location.setLatitude(latitude);
            // The last row has no following row to compare with, so time and distance are shown as
            // zero.
            if(cursor.isLast()) {
                timeSinceLastUpdateText.setText(String.valueOf(0) + " minutes");
                distanceText.setText(String.valueOf(0) + " meters");
            } else {
                // Steps to the following row to read its values; the moveToPrevious below returns
                // the cursor to this row so the adapter's position is unchanged.
                cursor.moveToNext();
                Location prevLocation = new Location(cursor.getString(PROVIDER_COLUMN));
                double prevLongitude = cursor.getDouble(LONGITUDE_COLUMN);
                double prevLatitude = cursor.getDouble(LATITUDE_COLUMN);
                long prevTime = cursor.getLong(TIME_COLUMN);

                prevLocation.setLongitude(prevLongitude);
                prevLocation.setLatitude(prevLatitude);

                // For a difference of 125000 ms this gives 125 seconds, 2 minutes and 5 left over,
                // shown as "2:05 minutes".
                long totalSeconds = (time - prevTime) / 1000;
                long minutes = totalSeconds / 60;
                long secondsReminder = totalSeconds % 60;
                String secondsText = secondsReminder < 10 ? "0" +  String.valueOf(secondsReminder) : String.valueOf(secondsReminder);

                timeSinceLastUpdateText.setText(minutes + ":" + secondsText + " minutes");
                // distanceTo returns meters as a float, and intValue truncates it to whole meters.
                distanceText.setText(String.valueOf(Float.valueOf(location.distanceTo(prevLocation)).intValue()) + " meters");
                cursor.moveToPrevious();

            }

        }
    }
}
