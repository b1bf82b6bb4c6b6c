/*
 * Sets up the main screen as five tabs, each of which hosts its own activity: incidents, radio,
 * photos, alerts and settings, with tab indices 0 to 4 in that order. On a fresh launch it also
 * starts three background jobs: downloading heartbeat settings, updating agency info and deleting
 * expired notification records. The selected tab gets a highlighted background and a white title,
 * and every other tab gets a plain background and a gray title. A change listener reapplies this
 * styling on each switch. Startup then runs the licence check first, and after that agency
 * selection. Choosing an agency saves it, registers for push messages and refreshes the settings
 * tab.
 */
package mobi.zallenex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import mobi.zallenex.heartbeat.HeartBeatPreferences;
import mobi.zallenex.incidents.IncidentListActivity;
import mobi.zallenex.notifications.NotificationTask;
import mobi.zallenex.notifications.NotificationsActivity;
import mobi.zallenex.photogallery.AlbumListActivity;
import mobi.zallenex.preferences.AgencySelector;
import mobi.zallenex.preferences.PreferencesActivity;
import mobi.zallenex.preferences.PulsePointPreferences;
import mobi.zallenex.preferences.TestPreferences;
import mobi.zallenex.preferences.TestSettingsActivity;
import mobi.zallenex.radio.RadioActivity;
import mobi.zallenex.rest.PulsePointAsyncTask;
import mobi.zallenex.utils.DownloadReadyCallback;
import mobi.zallenex.utils.UiUtils;

public class MainActivity extends TabActivity {

  /**
   * Background for tabs that are not selected. It is shared by every unselected tab view.
   */
  private Drawable bkgrdToolbar;

  /**
   * Background for the selected tab.
   */
  private Drawable bkgrdToolbar_select;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    // The saved state is null only on a fresh start, not when the activity is recreated, for
    // example after rotation. Checking it keeps the downloads and the cleanup from running again
    // on each recreation.
    if (savedInstanceState == null)
    {
      // The callback writes the downloaded heartbeat settings into preferences through
      // HeartBeatPreferences.save.
      new PulsePointAsyncTask.HeartBeatSettingTask(new DownloadReadyCallback<HeartBeatPreferences>() {
        @Override
        public void onDownloadReady(HeartBeatPreferences result) {
          HeartBeatPreferences.save(MainActivity.this, result);
        }
      }, this).execute();
      new PulsePointAsyncTask.UpdateAgencyInfoTask(this).execute();
      deleteExpiredDBRecords();
    }

    final TabHost tabHost = getTabHost();

    final TabWidget tab = getTabWidget();

    Resources res = getResources();

    bkgrdToolbar = res.getDrawable(R.drawable.tab_bkgrd);
    bkgrdToolbar_select = res.getDrawable(R.drawable.tab_bkgrd_f2);

    Intent intent = new Intent().setClass(this, IncidentListActivity.class);
    intent.putExtra("live", true);

    TabHost.TabSpec spec = tabHost.newTabSpec("incidents").setIndicator("Incidents", res.getDrawable(R.drawable.ic_tab_incidents)).setContent(intent);

    tabHost.addTab(spec);

    // Child tab views are indexed in the order they were added, so index 0 is the tab just added.
    // It starts highlighted because tab 0 is the default selection.
    tab.getChildTabViewAt(0).setBackgroundDrawable(bkgrdToolbar_select);

    TextView tv = (TextView) tab.getChildAt(0).findViewById(android.R.id.title);
    // A white title marks the selected tab. The other tabs below get gray (#808080).
    tv.setTextColor(Color.parseColor("#ffffff"));

    intent = new Intent().setClass(this, RadioActivity.class);
    spec = tabHost.newTabSpec("radio").setIndicator("Radio", res.getDrawable(R.drawable.ic_tab_radio)).setContent(intent);

    tabHost.addTab(spec);

    tab.getChildTabViewAt(1).setBackgroundDrawable(bkgrdToolbar);

    tv = (TextView) tab.getChildAt(1).findViewById(android.R.id.title);
    tv.setTextColor(Color.parseColor("#808080"));

    intent = new Intent().setClass(this, AlbumListActivity.class);
    spec = tabHost.newTabSpec("photos").setIndicator("Photos", res.getDrawable(R.drawable.ic_tab_photos)).setContent(intent);

    tabHost.addTab(spec);

    tab.getChildTabViewAt(2).setBackgroundDrawable(bkgrdToolbar);

    tv = (TextView) tab.getChildAt(2).findViewById(android.R.id.title);

    tv.setTextColor(Color.parseColor("#808080"));

    intent = new Intent().setClass(this, NotificationsActivity.class);
    spec = tabHost.newTabSpec("notifications").setIndicator("Alerts", res.getDrawable(R.drawable.ic_tab_notifications)).setContent(intent);

    tabHost.addTab(spec);

    tab.getChildTabViewAt(3).setBackgroundDrawable(bkgrdToolbar);

    tv = (TextView) tab.getChildAt(3).findViewById(android.R.id.title);
    tv.setTextColor(Color.parseColor("#808080"));

    intent = new Intent().setClass(this, PreferencesActivity.class);
    spec = tabHost.newTabSpec("settings").setIndicator("Settings", res.getDrawable(R.drawable.ic_tab_settings)).setContent(intent);

    tabHost.addTab(spec);

    tab.getChildTabViewAt(4).setBackgroundDrawable(bkgrdToolbar);

    tv = (TextView) tab.getChildAt(4).findViewById(android.R.id.title);
    tv.setTextColor(Color.parseColor("#808080"));

    tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
      @Override
      public void onTabChanged(String tabId) {
        // The bound of 5 must equal the number of tabs added above. Otherwise getChildTabViewAt
        // returns null for a missing index, or some tabs keep stale styling.
        for (int i = 0; i < 5; i++)
        {
          tab.getChildTabViewAt(i).setBackgroundDrawable(bkgrdToolbar);
          TextView tv = (TextView) tab.getChildAt(i).findViewById(android.R.id.title);
          tv.setTextColor(Color.parseColor("#808080"));
        }
        // The listener first resets all five tabs to the unselected look and then restyles only
        // the current tab. This way exactly one tab is ever highlighted.
        tab.getChildTabViewAt(tabHost.getCurrentTab()).setBackgroundDrawable(bkgrdToolbar_select);

        TextView tv = (TextView) tab.getChildAt(tabHost.getCurrentTab()).findViewById(android.R.id.title);
        tv.setTextColor(Color.parseColor("#ffffff"));

        // The current activity is the one belonging to the tab just switched to. The incident list
        // is refreshed each time its tab is shown again.
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        if (currentActivity instanceof IncidentListActivity)
        {
          ((IncidentListActivity) currentActivity).onRefresh();
        }

      }
    });

    Bundle extras = getIntent().getExtras();
    // Index 3 is the Alerts tab. A launch from a push notification carries
    // show.notifications=true, so it opens there instead of on the incident list.
    if (extras != null && extras.getBoolean("show.notifications"))
    {
      Log.i("MainActivity.onCreate", String.valueOf(extras.getBoolean("show.notifications")));
      tabHost.setCurrentTab(3);
    }
    else
    {
      tabHost.setCurrentTab(0);
    }

    // The licence check comes first. While it is pending, agency selection is postponed until the
    // Accept button calls selectAgency.
    if (!acceptedLicence())
    {
      showLicenceAgreement();
    }
    else if (!PulsePointPreferences.hasAgency())
    {
      // Index 4 is the Settings tab, where the chosen agency is shown.
      tabHost.setCurrentTab(4);
      selectAgency();
    }
  }

  /**
   * Shows the agency picker over the Settings tab. Its dismiss listener acts only when an agency
   * was actually chosen, so cancelling leaves the preferences as they were.
   */
  private void selectAgency()
  {
    getTabHost().setCurrentTab(4);
    final AgencySelector selector = new AgencySelector(this);
    selector.setOnDismissListener(new DialogInterface.OnDismissListener()
    {
      @Override
      public void onDismiss(DialogInterface dialog)
      {
        if (selector.getSelectedAgency() != null)
        {
          PulsePointPreferences.setAgency(selector.getSelectedAgency());
          // This call must come after setAgency, because registerWithC2DMService registers only
          // when an agency is stored.
          PulsePointApplication.registerWithC2DMService(PulsepointApp.getContext());
          // The activity is looked up by its tab tag "settings". It is null if that tab's activity
          // has not been created yet, in which case there is nothing to refresh.
          PreferencesActivity settings = (PreferencesActivity) getLocalActivityManager().getActivity("settings");
          if (settings != null)
          {
            settings.refresh();
          }
        }
      }
    });
    selector.selectAgency();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // The test settings menu exists only in test mode. Returning false means no options menu is
    // shown at all.
    TestPreferences testPrefs = PulsePointPreferences.getTestPreferences();
    if (testPrefs.isTestMode())
    {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.test_settings_menu, menu);
      return true;
    }
    return false;

  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    boolean success = false;
    switch (item.getItemId())
    {
      case R.id.test_settings:
        startActivity(new Intent(this, TestSettingsActivity.class));
        success = true;
        break;
      default:
        success = super.onOptionsItemSelected(item);
        break;
    }
    return success;
  }

  /**
   * The notification intent uses SINGLE_TOP together with CLEAR_TOP, so a running instance
   * receives it here instead of in onCreate. The cast below relies on setCurrentTab(3) having made
   * the Alerts activity current.
   */
  @Override
  protected void onNewIntent(Intent intent) {

    boolean showNotifications = intent.getExtras().getBoolean("show.notifications");
    Log.i("MainActivity.onNewIntent", String.valueOf(showNotifications));
    if (showNotifications) {
      getTabHost().setCurrentTab(3);
      NotificationsActivity na = (NotificationsActivity) getLocalActivityManager().getCurrentActivity();
      na.onRefresh();
    }
  }

  private void deleteExpiredDBRecords() {
    NotificationTask.DeleteExpiredDBRecords task = NotificationTask.createDeleteExpiredNotificationsTask();
    task.execute();
  }

  /**
   * The dialog is not cancellable, so the user must choose. Deny closes the activity, and Accept
   * saves the accepted.licence flag and then moves on to agency selection.
   */
  private void showLicenceAgreement()
  {
    View v = LayoutInflater.from(this).inflate(R.layout.licence_agreement, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(false);
    builder.setNegativeButton("Deny", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        finish();
      }
    });
    builder.setPositiveButton("Accept", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PulsepointApp.getContext());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("accepted.licence", true);
        editor.commit();
        selectAgency();
      }
    });
    builder.setView(v);
    builder.create().show();

    // The text view belongs to the dialog's inflated view, so filling it after show() still
    // updates the visible dialog. The HTML asset is decoded as UTF-8 and rendered through
    // Html.fromHtml.
    try
    {
      InputStream file = getAssets().open("PulsePoint.html");
      byte[] content = new byte[file.available()];
      file.read(content);
      file.close();
      TextView text = (TextView) v.findViewById(R.id.licence_agreement_text);
      text.setText(Html.fromHtml(new String(content, "UTF-8")));
    }
    catch (IOException e)
    {
      UiUtils.showToastErrorMessage("Error loading licence agreement", e, this);
    }
  }

  /**
   * Returns false until the Accept button has stored the flag.
   */
  private boolean acceptedLicence()
  {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(PulsepointApp.getContext());
    boolean acceptedLicence = preferences.getBoolean("accepted.licence", false);
    return acceptedLicence;
  }
}
