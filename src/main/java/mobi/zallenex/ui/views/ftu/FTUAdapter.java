/*
 * Builds all five setup slides in the constructor and keeps them in a map keyed by pager position.
 * The pager reads slides through getItem and getCount. swapWithRoamingAgency later rewrites the
 * follow slide's arguments in place rather than replacing the fragment. The toggle and disable
 * methods pass calls through to the slide at a position.
 */
package mobi.zallenex.ui.views.ftu;

import android.app.FragmentManager;

import androidx.legacy.app.FragmentPagerAdapter;

import java.util.HashMap;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.agency.RoamingAgency;

/*
Slides, in order:

0. Get Started
1. EULA
2. CPR Alerts
3. Community Updates
4. Follow Agency
 */
public class FTUAdapter extends FragmentPagerAdapter {
    public static final int CPR_ALERTS_ENABLE = 5;
    /**
     * Positions double as map keys and as fragment IDs. getItem looks slides up by position and
     * getCount uses the map size, so the keys must run from 0 to 4 with no gaps.
     */
    public static final int FOLLOW_AGENCY_POSITION = 4;
    public static final int COMMUNITY_UPDATES_POSITION = 3;
    public static final int CPR_ALERTS_POSITION = 2;
    public static final int EULA_POSITION = 1;
    public static final int GET_STARTED_POSITION = 0;

    private final HashMap<Integer, FTUFragment> map;

    public FTUAdapter(FragmentManager fragmentManager, boolean areCprAlertsActivated, boolean isEulaAccepted) {
        super(fragmentManager);
        map = new HashMap<>();

        FTUFragment.Builder builder = new FTUFragment.Builder(GET_STARTED_POSITION, R.string.Respond_FTU_GetStarted_Headline, R.string.Respond_FTU_GetStarted_BodyText);
        builder.setImageResourceId(R.drawable.pulsepoint_logo_white);
        map.put(GET_STARTED_POSITION, builder.build());

        // The EULA body is formatted with the translated review phrase wrapped in <u> tags.
        builder = new FTUFragment.Builder(EULA_POSITION, PulsepointApp.getTranslatedString(R.string.Respond_FTU_Eula_Headline),
            PulsepointApp.getTranslatedString(R.string.Respond_FTU_Eula_BodyText, "<u>" + PulsepointApp.getTranslatedString(R.string.Respond_FTU_Eula_Review) + "</u>"));
        builder.setImageResourceId(R.drawable.pulsepoint_logo_white);
        // The second label is passed alongside isEulaAccepted, so the button's starting state
        // follows the activity's initial flag.
        builder.configureActionButton(R.string.Respond_FTU_Eula_ButtonLabel, R.string.Respond_FTU_Eula_ButtonLabel_Agree, isEulaAccepted);
        map.put(EULA_POSITION, builder.build());

        builder = new FTUFragment.Builder(CPR_ALERTS_POSITION, R.string.Respond_FTU_CPRAlerts_Headline, R.string.Respond_FTU_CPRAlerts_BodyText);
        builder.configureActionButton(R.string.Respond_FTU_CPRAlerts_ButtonLabel_AlertsActivated, R.string.Respond_FTU_CPRAlerts_ButtonLabel_ActivateAlerts, areCprAlertsActivated);
        builder.setImageResourceId(R.drawable.ftu_cpr_notification);
        builder.alignImageToBottom();
        map.put(CPR_ALERTS_POSITION, builder.build());

        builder = new FTUFragment.Builder(COMMUNITY_UPDATES_POSITION, R.string.Respond_FTU_GetUpdates_Headline, R.string.Respond_FTU_GetUpdates_BodyText);
        builder.setImageResourceId(R.drawable.ftu_app_screenshot);
        builder.alignImageToBottom();
        map.put(COMMUNITY_UPDATES_POSITION, builder.build());

        // Until swapWithRoamingAgency runs, the follow slide shows the null-agency body text and
        // has no action button.
        builder = new FTUFragment.Builder(FOLLOW_AGENCY_POSITION, R.string.Respond_FTU_FollowAgency_Headline, R.string.Respond_FTU_FollowAgency_BodyText_NullAgency);
        builder.setImageResourceId(R.drawable.ftu_map);
        builder.alignImageToBottom();
        map.put(FOLLOW_AGENCY_POSITION, builder.build());
    }

    public void swapWithRoamingAgency(RoamingAgency roamingAgency, boolean isAgencyFollowed) {
        FTUFragment.Builder builder = new FTUFragment.Builder(
            FOLLOW_AGENCY_POSITION,
            R.string.Respond_FTU_FollowAgency_Headline,
            R.string.Respond_FTU_FollowAgency_BodyText
        );

        builder.setAgency(roamingAgency);
        // With several agencies, no action button is configured, so the slide offers no follow
        // toggle.
        if(!roamingAgency.hasMultipleAgencies()) {
            builder.configureActionButton(
                R.string.Respond_FTU_FollowAgency_ButtonLabel_Following,
                R.string.Respond_FTU_FollowAgency_ButtonLabel_NotFollowing,
                isAgencyFollowed
            );
        }
        FTUFragment replacementFragment = builder.build();
        // The pager already holds the original fragment, so only its bundle is updated with the
        // arguments of the freshly built one.
        map.get(FOLLOW_AGENCY_POSITION).updateBundle(replacementFragment.getArguments());
    }

    public void toggleActionButton(int fragmentPosition) {
        // The lookup is by position, so a position without a slide would yield null before the
        // call.
        map.get(fragmentPosition).toggleActionButton();
    }

    public void disableActionButton(int fragmentPosition){
        map.get(fragmentPosition).disableActionButton();
    }

    @Override
    public FTUFragment getItem(int position) {
        return map.get(position);
    }

    @Override
    public int getCount() {
        // The count is always 5, since the constructor puts exactly five entries.
        return map.size();
    }
}
