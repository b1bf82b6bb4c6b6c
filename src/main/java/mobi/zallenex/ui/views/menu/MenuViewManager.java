/*
 * Builds the navigation drawer on top of an activity's existing layout, through one shared
 * manager. attachSliderMenu inflates the menu layout into the activity's root view and fills a
 * MenuAdapter with five launch items and one divider. It then wires the list, the optional AED row
 * and the back button so each action closes the drawer. It must run after the activity has called
 * setContentView, since it reads the first child of the content frame. The returned DrawerLayout
 * lets the caller open the drawer.
 */
package mobi.zallenex.ui.views.menu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;
import mobi.zallenex.ui.views.more.AEDHowToActivity;
import mobi.zallenex.ui.views.more.CPRHowToActivity;
import mobi.zallenex.ui.views.more.UnitLegendActivity;
import mobi.zallenex.ui.views.notifications.NotificationsActivity;
import mobi.zallenex.ui.views.pulsepointaed.PulsePointAEDActivity;

public class MenuViewManager {

    /**
     * Created lazily on the first get call; it holds no per-activity state, so one instance serves
     * every activity.
     */
    private static MenuViewManager instance;

    public static MenuViewManager get() {
        if (instance == null) {
            instance = new MenuViewManager();
        }
        return instance;
    }

    private MenuViewManager() {
    }

    // Attach the slider menu and supporing components to the inflated layout
    public DrawerLayout attachSliderMenu(final Activity forActivity) {
        // The content frame's first child is the root of the layout passed to setContentView; with
        // none set, getChildAt returns null and the next calls fail.
        final ViewGroup activityRoot = (ViewGroup) ((ViewGroup) forActivity.findViewById(android.R.id.content)).getChildAt(0);
        // With attachToRoot true, inflate returns the root passed in, not the inflated view. This
        // cast therefore only works when the activity's own root view is a DrawerLayout.
        final DrawerLayout drawerLayout = (DrawerLayout) forActivity.getLayoutInflater().inflate(R.layout.menu, activityRoot, true);
        final RelativeLayout drawer = (RelativeLayout) drawerLayout.findViewById(R.id.drawer);
        // The list is looked up after inflation because it comes from the menu layout that was
        // just attached.
        final ListView menu = (ListView) activityRoot.findViewById(R.id.menu_list);
        final MenuAdapter adapter = new MenuAdapter(forActivity);

        Intent agencySearchIntent = new Intent(forActivity, AgencySearchActivity.class);
        // Each menu intent gets FLAG_ACTIVITY_NEW_TASK before it is wrapped in an ActionItem,
        // which starts it unchanged on tap.
        agencySearchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new MenuAdapter.MenuItem.ActionItem(R.drawable.menu_icon_agencies, R.string.Respond_Menu_AgencySearch, agencySearchIntent, forActivity));

        Intent notificationsIntent = new Intent(forActivity, NotificationsActivity.class);
        notificationsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new MenuAdapter.MenuItem.ActionItem(R.drawable.menu_icon_notifications, R.string.Respond_Menu_Notifications, notificationsIntent, forActivity));

        // The divider sits at position 2. It separates agency search and notifications at
        // positions 0 and 1 from the CPR, AED how-to and unit legend items at 3 to 5.
        adapter.add(new MenuAdapter.MenuItem.DividerItem());

        Intent cprIntent = new Intent(forActivity, CPRHowToActivity.class);
        cprIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new MenuAdapter.MenuItem.ActionItem(R.drawable.menu_icon_cpr, R.string.Respond_CPR_Instructions_Title, cprIntent, forActivity));

        Intent aedHowToIntent = new Intent(forActivity, AEDHowToActivity.class);
        aedHowToIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new MenuAdapter.MenuItem.ActionItem(R.drawable.menu_icon_aedhowto, R.string.PulsePoint_AED_Instructions_Title, aedHowToIntent, forActivity));

        Intent unitLegendIntent = new Intent(forActivity, UnitLegendActivity.class);
        unitLegendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        adapter.add(new MenuAdapter.MenuItem.ActionItem(R.drawable.menu_icon_unitstatus, R.string.Respond_Menu_UnitStatusLegend, unitLegendIntent, forActivity));

        menu.setAdapter(adapter);
        menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MenuAdapter.MenuItem item = (MenuAdapter.MenuItem) menu.getItemAtPosition(position);
                // Divider taps are skipped, so they neither run the empty onClick nor close the
                // drawer.
                if (!(item instanceof MenuAdapter.MenuItem.DividerItem)) {
                    item.onClick();
                    drawerLayout.closeDrawer(drawer);
                }
            }
        });

        // Only add the item if PP app is installed
        boolean isPPAppInstalled = PulsepointApp.appInstalledOrNot(forActivity, "org.pulsepoint.aeds.android");
        // The AED row is a fixed view in the drawer layout, not an adapter item. It is made
        // visible and clickable only when that package is found; otherwise it keeps the visibility
        // set in the layout.
        if (isPPAppInstalled) {
            drawerLayout.findViewById(R.id.pp_aed_menu_item).setVisibility(View.VISIBLE);
            drawerLayout.findViewById(R.id.pp_aed_menu_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(forActivity, PulsePointAEDActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    forActivity.startActivity(intent);
                    drawerLayout.closeDrawer(drawer);
                }
            });
        }

        // The back button only closes the drawer and launches nothing.
        drawerLayout.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(drawer);
            }
        });

        return drawerLayout;
    }

}
