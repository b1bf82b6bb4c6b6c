/*
 * Holds UI helpers shared across activities through a lazily created single instance.
 * attachSliderMenu fills the activity's navigation drawer with headers and menu entries, each
 * carrying a prebuilt Intent. Clicking an entry starts that Intent with a slide animation and
 * closes the drawer. attachSliderMenuToButton builds on it and ties a ToggleButton's checked state
 * to the drawer's open and closed events. The remaining helpers inflate a toggle button, launch
 * another installed app or its store page, and show a location-services popup that the caller can
 * dismiss.
 */
package mobi.zallenex.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.drawerlayout.widget.DrawerLayout;

import mobi.zallenex.R;
import mobi.zallenex.activities.menu.AppTeamActivity;
import mobi.zallenex.activities.menu.KeySponsorsActivity;
import mobi.zallenex.activities.notifications.SettingActivity;
import mobi.zallenex.adapters.SliderMenuAdapter;
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.more.AEDHowToActivity;
import mobi.zallenex.ui.views.more.CPRHowToActivity;
import mobi.zallenex.ui.views.more.UnitLegendActivity;
import mobi.zallenex.ui.views.pulsepointaed.PulsePointAEDActivity;

public class ViewManager {

    /**
     * Set on the first get() call and reused afterwards; the private constructor keeps other code
     * from creating more.
     */
    private static ViewManager instance;

    public static ViewManager get() {

        if (instance == null) {
            instance = new ViewManager();
        }

        return instance;
    }


    private ViewManager() {

    }

    /**
     * Clicking the button only ever opens the drawer. The drawer listener then sets the button's
     * checked state when the drawer opens or closes, including when this happens by swiping or
     * after a menu click.
     */
    public DrawerLayout attachSliderMenuToButton(final Activity forActivity, final ToggleButton button) {
        final DrawerLayout drawerLayout = this.attachSliderMenu(forActivity);
        // setDrawerListener holds a single listener, so calling this again on the same drawer
        // replaces the earlier one.
        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                button.setChecked(true);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                button.setChecked(false);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }

        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        return drawerLayout;
    }

    public DrawerLayout attachSliderMenu(final Activity forActivity) {
        // The first child of the content frame is the root of the activity's own layout. With
        // attachToRoot true, inflate returns that parent rather than the new views, so the cast
        // only succeeds when the activity's layout root is itself a DrawerLayout.
        ViewGroup activityRoot = (ViewGroup) ((ViewGroup) forActivity.findViewById(android.R.id.content)).getChildAt(0);
        final DrawerLayout drawerLayout = (DrawerLayout) forActivity.getLayoutInflater().inflate(R.layout.slider_menu, activityRoot, true);

        // setup menu items
        final ListView menu = (ListView) drawerLayout.findViewById(R.id.drawer);
        // Entries appear in the order they are added: a header, the four main screens, an
        // information header with three guides, then a final header with two entries.
        SliderMenuAdapter adapter = new SliderMenuAdapter(forActivity);

        adapter.add(new SliderMenuAdapter.HeaderItem(R.string.PulsePoint_AppName));
        Intent homeIntent = new Intent(forActivity, HomeActivity.class);
        // Each menu Intent is built once here and carries FLAG_ACTIVITY_NEW_TASK. The same Intent
        // object is reused on every click of its entry.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new SliderMenuAdapter.MenuItem(R.drawable.menu_home_icon, R.string.Respond_Menu_Home, homeIntent));


        Intent agencySearchIntent = new Intent(forActivity, AgencySearchActivity.class);
        agencySearchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new SliderMenuAdapter.MenuItem(R.drawable.menu_agencies_icon, R.string.Respond_Menu_AgencySearch, agencySearchIntent));

        Intent settingIntent = new Intent(forActivity, SettingActivity.class);
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new SliderMenuAdapter.MenuItem(R.drawable.menu_setup_icon, R.string.PulsePoint_Settings, settingIntent));

        Intent aedIntent = new Intent(forActivity, PulsePointAEDActivity.class);
        aedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new SliderMenuAdapter.MenuItem(R.drawable.menu_ppaed_icon, R.string.PulsePoint_AED_AppName, aedIntent));

        adapter.add(new SliderMenuAdapter.HeaderItem(R.string.Respond_Menu_Information));
        Intent cprIntent = new Intent(forActivity, CPRHowToActivity.class);
        cprIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new SliderMenuAdapter.MenuItem(R.drawable.menu_cpr_icon, R.string.Respond_CPR_Instructions_Title, cprIntent));

        Intent aedHowTo = new Intent(forActivity, AEDHowToActivity.class);
        aedHowTo.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new SliderMenuAdapter.MenuItem(R.drawable.menu_aedhowto_icon, R.string.PulsePoint_AED_Instructions_Title, aedHowTo));

        Intent unitStateIntent = new Intent(forActivity, UnitLegendActivity.class);
        unitStateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new SliderMenuAdapter.MenuItem(R.drawable.menu_unitstatus_icon, R.string.Respond_Menu_UnitStatusLegend, unitStateIntent));

        adapter.add(new SliderMenuAdapter.HeaderItem(R.string.Respond_Menu_Heroes));
        Intent keySponsorsIntent = new Intent(forActivity, KeySponsorsActivity.class);
        keySponsorsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new SliderMenuAdapter.MenuItem(R.drawable.menu_keysponsers_icon, R.string.Respond_Menu_KeySponsors, keySponsorsIntent));
        Intent appAboutIntent = new Intent(forActivity, AppTeamActivity.class);
        appAboutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new SliderMenuAdapter.MenuItem(R.drawable.menu_about_icon, R.string.Respond_Menu_AppTeam, appAboutIntent));

        menu.setAdapter(adapter);


        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Header rows are not MenuItem instances, so clicking one does nothing and leaves
                // the drawer open.
                if (menu.getItemAtPosition(position) instanceof SliderMenuAdapter.MenuItem) {
                    Intent intent = ((SliderMenuAdapter.MenuItem) menu.getItemAtPosition(position)).getIntent();
                    // Each Intent names an explicit class. Choosing the screen already showing
                    // therefore starts nothing and only closes the drawer.
                    if (!intent.getComponent().getClassName().equals(forActivity.getClass().getName())) {
                        forActivity.startActivity(intent);
                        // Called right after startActivity, so the slide-left animation replaces
                        // the default transition for this launch.
                        forActivity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                    }
                    drawerLayout.closeDrawer(menu);
                }
            }
        });

        return drawerLayout;
    }

    /**
     * With attachToRoot true, inflate returns parent. The lookup therefore returns the first view
     * with the toggle_button id anywhere under parent, which can be an earlier one if parent
     * already held one.
     */
    public ToggleButton createToggleButton(Activity forActivity, ViewGroup parent) {

        ToggleButton toggleButton = ((ToggleButton) forActivity.getLayoutInflater().inflate(R.layout.toggle_button, parent, true).findViewById(R.id.toggle_button));
        return toggleButton;
    }

    /**
     * applicationName is a package name. If that package is installed, its launch Intent is
     * started. Otherwise a VIEW Intent for the market details URI of that package opens the store.
     * In both cases the current activity finishes.
     */
    public void openAppOrAppStore(Activity currentActivity, String applicationName) {
        boolean isAppInstalled = appInstalledOrNot(currentActivity, applicationName);

        if (isAppInstalled) {
            Intent LaunchIntent = currentActivity.getPackageManager()
                    .getLaunchIntentForPackage(applicationName);
            currentActivity.startActivity(LaunchIntent);
            currentActivity.finish();
        } else {
            Intent launchIntent = new Intent(
                    "android.intent.action.VIEW");
            launchIntent.setData(Uri
                    .parse("market://details?id=" + applicationName));
            currentActivity.startActivity(launchIntent);
            currentActivity.finish();
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which gives
     * false; any successful lookup gives true.
     */
    public boolean appInstalledOrNot(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }


    /**
     * Builds the same centred popup layout with the location-services texts. Unlike the
     * SettingManager popups, it returns the window so the caller can dismiss it later, for example
     * once location services are back on.
     */
    public PopupWindow showLocationServiceOffWarning(Activity forActivity, View rootView) {
        View messageView = forActivity.getLayoutInflater().inflate(R.layout.popup, null, false);

        final PopupWindow popup = new PopupWindow(messageView, LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        popup.setFocusable(true);
        popup.showAtLocation(rootView, Gravity.CENTER, 0, 0);

        TextView popup_title = (TextView) messageView.findViewById(R.id.popup_title);
        popup_title.setText(forActivity.getText(R.string.Respond_LocationServices_Title));

        TextView popup_description = (TextView) messageView.findViewById(R.id.popup_description);
        popup_description.setText(forActivity.getText(R.string.Respond_LocationServices_Description));

        TextView popup_ok_button = (TextView) messageView.findViewById(R.id.popup_ok);
        popup_ok_button.setText(forActivity.getText(R.string.PulsePoint_OK));
        popup_ok_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

        return popup;
    }

}
