/*
 * Builds the More tab: a fixed list of five menu rows that each open another screen, a version
 * label added to the header, and a bottom navigation bar that switches between top-level tabs.
 * onCreate clears the content panel, then for each entry inflates one list_item_more row, sets its
 * translated label and click target, and appends it. populateAppVersion reads the installed
 * package version and, when present, adds a centered label whose long press opens the debug
 * screen. The navigation listener starts the chosen tab's activity without a transition.
 */
package mobi.zallenex.ui.views.more;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;
import mobi.zallenex.ui.views.debug.DebugModeActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.more.support.SupportActivity;
import mobi.zallenex.ui.views.notifications.NotificationsActivity;
import mobi.zallenex.ui.views.verifiedresponder.VRHomeActivity;
import mobi.zallenex.utils.Util;

public class MoreActivity extends BaseActivity {
    @BindView(R.id.more_content) LinearLayout contentPanel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The bottom navigation theme is set before setContentView so views inflated from the
        // layout use it. The layout is set and bound here, before super.onCreate runs.
        setTheme(R.style.BottomNavTheme);
        setContentView(R.layout.activity_more);
        ButterKnife.bind(this);
        super.onCreate(savedInstanceState);
        initHeader(PulsepointApp.getTranslatedString(R.string.PulsePoint_More), true);

        //core items
        contentPanel.removeAllViews();
        // The panel was just emptied, so it holds only the rows added below, in the order CPR,
        // AED, unit legend, support, preferences. With a null parent, the row root's layout_
        // attributes are not applied, and addView gives the row the LinearLayout's default
        // parameters.
        View cprItem = getLayoutInflater().inflate(R.layout.list_item_more, null);
        ((TextView)cprItem.findViewById(R.id.more_item_label)).setText(PulsepointApp.getTranslatedString(R.string.Respond_CPR_Button_CPRHowTo));
        // Clicks are handled by the more_item_wrapper view inside the row, not by the row root.
        cprItem.findViewById(R.id.more_item_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MoreActivity.this, CPRHowToActivity.class));
            }
        });
        contentPanel.addView(cprItem);

        View aedItem = getLayoutInflater().inflate(R.layout.list_item_more, null);
        ((TextView)aedItem.findViewById(R.id.more_item_label)).setText(PulsepointApp.getTranslatedString(R.string.AED_Menu_AEDHowTo));
        aedItem.findViewById(R.id.more_item_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MoreActivity.this, AEDHowToActivity.class));
            }
        });
        contentPanel.addView(aedItem);

        View statusItem = getLayoutInflater().inflate(R.layout.list_item_more, null);
        ((TextView)statusItem.findViewById(R.id.more_item_label)).setText(PulsepointApp.getTranslatedString(R.string.Respond_Menu_UnitStatusLegend));
        statusItem.findViewById(R.id.more_item_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MoreActivity.this, UnitLegendActivity.class));
            }
        });
        contentPanel.addView(statusItem);

        // "special" items
        View supportItem = getLayoutInflater().inflate(R.layout.list_item_more, null);
        ((TextView)supportItem.findViewById(R.id.more_item_label)).setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_SupportFeedbackEnglishOnly));
        supportItem.findViewById(R.id.more_item_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MoreActivity.this, SupportActivity.class));
            }
        });
        contentPanel.addView(supportItem);

        View preferenceItem = getLayoutInflater().inflate(R.layout.list_item_more, null);
        ((TextView)preferenceItem.findViewById(R.id.more_item_label)).setText(PulsepointApp.getTranslatedString(R.string.PulsePoint_Preferences));
        preferenceItem.findViewById(R.id.more_item_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MoreActivity.this, PreferencesActivity.class));
            }
        });
        contentPanel.addView(preferenceItem);

        // version item
        populateAppVersion(findViewById(R.id.header_root));

        // Setup our base navigation
        BottomNavigationView nav = findViewById(R.id.bottom_nav);

        // Marks More as the current tab. This runs before the listener is set below, so it does
        // not launch any activity.
        nav.setSelectedItemId(R.id.nav_more);
        // Each time window insets are applied, the bar's height is reset to the fixed footer
        // dimension. The insets are returned unchanged.
        ViewCompat.setOnApplyWindowInsetsListener(nav, (v, insets) -> {
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = (int) getResources().getDimension(R.dimen.PulsePoint_NavFooter_Height);
            v.setLayoutParams(lp);
            return insets;
        });

        // The VR tab is removed from the menu unless the server settings report a professional VR
        // type; in that case the nav_vr case below cannot be selected.
        if(!ServerSettingsManager.hasProfessionalVRType()){
            nav.getMenu().removeItem(R.id.nav_vr);
        }

        nav.setOnNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.nav_agencies:
                    startActivity(new Intent(this, AgencySearchActivity.class));
                    // Passing 0, 0 switches tabs with no enter or exit animation.
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_notifications:
                    startActivity(new Intent(this, NotificationsActivity.class));
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_vr:
                    startActivity(new Intent(this, VRHomeActivity.class));
                    overridePendingTransition(0, 0);
                    break;
                case R.id.nav_incidents:
                    startActivity(new Intent(this, HomeActivity.class));
                    overridePendingTransition(0, 0);
                    break;
                // nav_more and any other id land here and do nothing, since this screen is already
                // More.
                default:
                    break;
            }
            // Returning false tells the bar not to show the tapped item as selected, so More stays
            // highlighted while the other tab's activity opens.
            return false;
        });
    }

    /**
     * Adds the version label to headerRoot. The label uses RelativeLayout.LayoutParams with
     * ALIGN_PARENT_BOTTOM, which only takes effect when headerRoot is a RelativeLayout.
     */
    private void populateAppVersion(ViewGroup headerRoot){
        try {
            // Flags 0 requests only the basic package info, which includes versionName.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;

            // A null or empty versionName adds no label, and a lookup failure caught below also
            // adds nothing.
            if(!Util.isNullOrEmpty(version)) {
                TextView appVersion = new TextView(this);
                appVersion.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Within this screen, a long press on the version label is the only way to
                        // reach DebugModeActivity.
                        startActivity(new Intent(MoreActivity.this, DebugModeActivity.class));
                        return false;
                    }
                });
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                appVersion.setLayoutParams(lp);
                appVersion.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                // Padding is converted from dp so it scales with screen density: 5 dp on top and 7
                // dp on the bottom.
                appVersion.setPadding(0, Util.dpToPx(this,5), 0,  Util.dpToPx(this,7));
                appVersion.setTextAppearance(this, R.style.PulsePoint_Text_Subtitle);
                appVersion.setText("PulsePoint Respond " + version);
                headerRoot.addView(appVersion);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
    }
}
