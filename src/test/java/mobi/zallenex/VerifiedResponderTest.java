/*
 * Robolectric tests that cover verified responder registration from a link, duty subscriptions to
 * unit groups, profile photo upload, the responder badge and the CPR survey. They drive the
 * screens by clicks and check both on-screen text and the requests the test server recorded. A
 * test usually opens a link through the manifest's intent filter, registers, starts the app past
 * its walkthrough to home, then moves to VRHomeActivity. From there editDuty, chooseGroups and the
 * date and time pickers build a subscription. Activities started for a result are finished by
 * hand, and returnTo carries their result back.
 */
package mobi.zallenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import mobi.zallenex.models.Survey;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.CPRIncidentResponse;
import mobi.zallenex.ui.dialogs.Action_DialogFragment;
import mobi.zallenex.ui.views.agencies.AgencyProfileActivity;
import mobi.zallenex.ui.views.cprmode.VerifiedBadgeActivity;
import mobi.zallenex.ui.views.incidents.HomeActivity;
import mobi.zallenex.ui.views.splashscreen.SplashScreenActivity;
import mobi.zallenex.ui.views.survey.NativeSurveyActivity;
import mobi.zallenex.ui.views.verifiedresponder.VRAgenciesActivity;
import mobi.zallenex.ui.views.verifiedresponder.VRDutySubscriptionActivity;
import mobi.zallenex.ui.views.verifiedresponder.VRHomeActivity;
import mobi.zallenex.ui.views.verifiedresponder.VRUnitGroupsActivity;
import mobi.zallenex.ui.views.verifiedresponder.VerifiedRegActivity;
import mobi.zallenex.utils.DeviceID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class VerifiedResponderTest extends AppTest {

    /**
     * The test expects this token to be accepted for Alder Valley Fire Department (AVF01) as a
     * professional responder; a test swaps it for another token to see registration fail.
     */
    private static final String PRO_LINK = "zallenex://register_verified?token=VR-AVF-PRO-7731"
            + "&agency=Alder%20Valley%20Fire%20Department&id=AVF01&vrtype=professional";
    /**
     * The community counterpart, for Brookmere Fire Protection District under id BFP02.
     */
    private static final String COMMUNITY_LINK = "zallenex://register_verified?token=VR-BFP-COM-4410"
            + "&agency=Brookmere%20Fire%20Protection%20District&id=BFP02&vrtype=community";
    /**
     * This toast is expected both for a token the server refuses and for a link that has no token
     * at all.
     */
    private static final String REGISTRATION_ERROR = "Registration failed. The link may have expired or already been used.";

    /** ButterKnife's click debounce re-enables clicks through the main looper: let it run. */
    @After
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aValidRegistrationLinkRegistersTheDeviceAndHomeOpensTheResponderTab() {
        // Before anything is sent, the screen already shows the responder type and the agency name
        // taken from the link's query.
        VerifiedRegActivity registration = openLink(PRO_LINK);
        assertTrue(texts(decor(registration)).containsAll(List.of("Professional Responder", "Alder Valley Fire Department")));
        register(registration);
        assertEquals("You are now registered as a Professional Responder with Alder Valley Fire Department.",
                ShadowToast.getTextOfLatestToast());
        // The first recorded /register_verified body carries the link's token under "Token".
        assertEquals("VR-AVF-PRO-7731", server.recorded("/register_verified").get(0).get("Token").getAsString());

        // After a professional registers, the bottom navigation holds nav_vr; clicking it opens
        // VRHomeActivity, which shows the profile the server returns.
        home().findViewById(R.id.nav_vr).performClick();
        VRHomeActivity vr = next(VRHomeActivity.class);
        waitFor(() -> texts(decor(vr)).containsAll(List.of("Jordan Reyes", "#AV-2231", "Off Duty", "Alder Valley Fire Department")));
    }

    @Test
    public void aBadTokenShowsTheErrorAndRegistersNothing() {
        // A token the server does not know gives the error toast and leaves home without a nav_vr
        // item.
        register(openLink(PRO_LINK.replace("VR-AVF-PRO-7731", "VR-AVF-PRO-0000")));
        assertEquals(REGISTRATION_ERROR, ShadowToast.getTextOfLatestToast());
        assertNull(((BottomNavigationView) home().findViewById(R.id.bottom_nav)).getMenu().findItem(R.id.nav_vr));

        // The toast record is reset so the next check sees a toast raised by the token-less link,
        // not the one left by the refused token.
        ShadowToast.reset();
        VerifiedRegActivity noToken = openLink("zallenex://register_verified?agency=Alder%20Valley%20Fire%20Department");
        assertTrue("a link without a token closes at once", noToken.isFinishing());
        assertEquals(REGISTRATION_ERROR, ShadowToast.getTextOfLatestToast());
        // Only one registration request was recorded, so the link without a token closed without
        // posting.
        assertEquals(1, server.recorded("/register_verified").size());
    }

    @Test
    public void aCommunityResponderIsRegisteredWithoutTheResponderTab() {
        VerifiedRegActivity registration = openLink(COMMUNITY_LINK);
        assertTrue(texts(decor(registration)).contains("Registered CPR Responder"));
        register(registration);
        assertEquals("You are now registered as a Registered CPR Responder with Brookmere Fire Protection District.",
                ShadowToast.getTextOfLatestToast());
        assertNull(((BottomNavigationView) home().findViewById(R.id.bottom_nav)).getMenu().findItem(R.id.nav_vr));
    }

    @Test
    public void choosingUnitGroupsForDutyPostsTheSubscriptionAndVRHomeShowsThem() {
        VRHomeActivity vr = vrHome(PRO_LINK);
        VRDutySubscriptionActivity duty = editDuty(vr);
        VRUnitGroupsActivity groups = chooseGroups(duty, "Alder Valley FD Units and Groups");
        waitFor(() -> texts(decor(groups)).containsAll(List.of("Engine companies", "E11, E12, E13, T11", "Medic units", "M11, M12, M13")));
        // Tapping the row selects Medic units; leaving the groups screen hands the choice back to
        // the duty screen through returnTo.
        tap(groups, "Medic units");
        groups.onBackPressed();
        returnTo(duty, groups);
        assertTrue(texts(decor(duty)).contains("Medic units"));

        duty.findViewById(R.id.on_duty_button_submit).performClick();
        waitFor(duty::isFinishing);
        JsonObject posted = last("/unit_group_subscriptions");
        // Medic units is expected to be group 502, so the post's groupIDs is a one-element array,
        // [502].
        assertEquals("[502]", posted.get("groupIDs").toString());
        assertTrue(posted.get("onDuty").getAsBoolean());
        returnTo(vr, duty);
        assertTrue(texts(decor(vr)).containsAll(List.of("On Duty", "Medic units (Alder Valley FD)")));

        // A newly built VRHomeActivity shows the same duty, so the state is not held only by the
        // screen that received the result.
        VRHomeActivity reopened = Robolectric.buildActivity(VRHomeActivity.class).setup().get();
        waitFor(() -> texts(decor(reopened)).containsAll(List.of("On Duty", "Medic units (Alder Valley FD)")));
    }

    @Test
    public void withTwoDutyAgenciesTheAgencyIsChosenFirstAndItsGroupsAreSearched() {
        // Registering the community link and then the professional link leaves two agencies, and
        // the duty screen asks for an agency before it offers groups.
        register(openLink(COMMUNITY_LINK));
        VRHomeActivity vr = vrHome(PRO_LINK);
        VRDutySubscriptionActivity duty = editDuty(vr);
        assertTrue(texts(decor(duty)).contains("Choose an agency first."));

        duty.findViewById(R.id.subscription_agency_field).performClick();
        VRAgenciesActivity agencies = next(VRAgenciesActivity.class);
        assertTrue(texts(decor(agencies)).containsAll(List.of("Brookmere FPD", "Alder Valley FD")));
        tap(agencies, "Brookmere FPD");
        // The header's back button finishes VRAgenciesActivity, with Brookmere chosen as its
        // result.
        agencies.findViewById(R.id.common_header_back).performClick();
        returnTo(duty, agencies);

        VRUnitGroupsActivity groups = chooseGroups(duty, "Brookmere FPD Units and Groups");
        waitFor(() -> texts(decor(groups)).contains("Brookmere engines"));
        ((EditText) groups.findViewById(R.id.search_unitgroup_text)).setText("e22");
        // Typing e22 must cause a second /unit_groups request, scoped to BFP02 with the typed text
        // as token, after which the list shows the group whose units are E21, E22.
        waitFor(() -> server.recorded("/unit_groups").size() == 2 && texts(decor(groups)).contains("E21, E22"));
        JsonObject search = last("/unit_groups");
        assertEquals("BFP02", search.get("agencyids").getAsString());
        assertEquals("e22", search.get("token").getAsString());
        tap(groups, "Brookmere engines");
        groups.findViewById(R.id.common_header_back).performClick();
        returnTo(duty, groups);

        duty.findViewById(R.id.on_duty_button_submit).performClick();
        waitFor(duty::isFinishing);
        assertEquals("[601]", last("/unit_group_subscriptions").get("groupIDs").toString());
        returnTo(vr, duty);
        assertTrue(texts(decor(vr)).contains("Brookmere engines (Brookmere FPD)"));
    }

    @Test
    public void aDutyEndTimeMustLieAheadIsPostedInUtcAndGoingOffDutyEndsTheDuty() {
        VRHomeActivity vr = vrHome(PRO_LINK);
        VRDutySubscriptionActivity duty = editDuty(vr);
        VRUnitGroupsActivity groups = chooseGroups(duty, "Alder Valley FD Units and Groups");
        waitFor(() -> texts(decor(groups)).contains("Engine companies"));
        tap(groups, "Engine companies");
        groups.onBackPressed();
        returnTo(duty, groups);

        // The request count taken before two bad submits, used later to show that neither submit
        // posted.
        int requests = server.recorded("/unit_group_subscriptions").size();
        // With only a date chosen, submit is refused with a prompt for the time.
        pickEndDate(duty, LocalDate.now().plusDays(2));
        duty.findViewById(R.id.on_duty_button_submit).performClick();
        assertEquals("Please Select a Time", ShadowToast.getTextOfLatestToast());
        // A time on yesterday's date puts the end in the past, which is refused with the
        // future-date toast.
        pickEndTime(duty, LocalDate.now().minusDays(1));
        duty.findViewById(R.id.on_duty_button_submit).performClick();
        assertEquals("Please Select a Future Date", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.recorded("/unit_group_subscriptions").size());

        LocalDate day = LocalDate.now().plusDays(2);
        pickEndTime(duty, day);
        duty.findViewById(R.id.on_duty_button_submit).performClick();
        waitFor(duty::isFinishing);
        // The end is built in the device's zone and then converted to UTC. For example, 18:30 in a
        // zone at UTC-7 is posted as 01:30 on the next day.
        ZonedDateTime end = day.atTime(LocalTime.of(18, 30)).atZone(ZoneId.systemDefault());
        assertEquals(end.withZoneSameInstant(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
                last("/unit_group_subscriptions").get("autoOffDutyDateTime").getAsString());
        returnTo(vr, duty);
        // VR home shows the same instant in local time. For example, 18:30 appears as "06:30 PM"
        // after the weekday, month, day and year.
        String until = "Until " + new SimpleDateFormat("E, MMM d, yyyy hh:mm a").format(Date.from(end.toInstant()));
        assertTrue(texts(decor(vr)).containsAll(List.of("On Duty", until, "Engine companies (Alder Valley FD)")));

        // While on duty, the edit button opens a bottom sheet instead of the duty screen, and its
        // off button posts onDuty false.
        vr.findViewById(R.id.vrDutyEdit).performClick();
        ((BottomSheetDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.off_duty_button_submit).performClick();
        waitFor(() -> texts(decor(vr)).contains("Off Duty"));
        assertFalse(last("/unit_group_subscriptions").get("onDuty").getAsBoolean());
        assertFalse(texts(decor(vr)).contains("Engine companies (Alder Valley FD)"));
    }

    @Test
    public void aChosenProfilePhotoIsUploaded() {
        VRHomeActivity vr = vrHome(PRO_LINK);
        vr.findViewById(R.id.header_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Change profile picture", menu.getMenu().getItem(0).getTitle().toString());
        // The first menu item is triggered by calling the popup's click listener directly.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));

        // The host's photo picker answers with the chosen image.
        ShadowActivity.IntentForResult picker = shadowOf(vr).getNextStartedActivityForResult();
        // The result hands back a URI to a framework drawable, which can be read through the
        // android.resource scheme.
        Uri photo = Uri.parse("android.resource://android/" + android.R.drawable.ic_menu_edit);
        shadowOf(vr).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo));
        waitFor(() -> !server.recorded("/update_profile_image").isEmpty());
        JsonObject upload = last("/update_profile_image");
        assertEquals(DeviceID.getDeviceID().toString(), upload.get("deviceID").getAsString());
        // The image is posted as MIME Base64. Bytes 1 to 3 of a PNG file, right after its first
        // signature byte, are the letters PNG.
        byte[] png = Base64.getMimeDecoder().decode(upload.get("image").getAsString());
        assertEquals("PNG", new String(png, 1, 3));
    }

    @Test
    public void theBadgeOfAVerifiedAgencyShowsTheResponder() {
        register(openLink(PRO_LINK));
        AgencyProfileActivity profile = Robolectric.buildActivity(AgencyProfileActivity.class,
                new Intent(app(), AgencyProfileActivity.class).putExtra("id", "1101")).setup().get();
        // The test waits for header_more to become visible before clicking it, because the menu is
        // not usable until then.
        waitFor(() -> profile.findViewById(R.id.header_more).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.header_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Responder badge", menu.getMenu().getItem(0).getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));

        VerifiedBadgeActivity badge = next(VerifiedBadgeActivity.class);
        assertTrue(texts(decor(badge)).containsAll(List.of("Alder Valley Fire Department", "Jordan Reyes", "#AV-2231")));
        // The badge must fetch both the responder's profile image and the agency's image for 1101.
        waitFor(() -> !server.recorded("/profile_image").isEmpty() && !server.recorded("/agencyimage/1101").isEmpty());
    }

    @Test
    public void aPendingSurveyIsOfferedOnHomeAndEachAnsweredPageIsPosted() {
        Action_DialogFragment offer = surveyOffer(homeWithPendingSurvey());
        assertTrue(texts(offer.getDialog().getWindow().getDecorView()).containsAll(List.of("CPR Alert Survey",
                "You were alerted to a cardiac arrest near 450 BIRCH ST, ALDER VALLEY, CA. Would you take a moment to tell us what happened?")));
        NativeSurveyActivity survey = startSurvey(offer);
        View nextButton = survey.findViewById(R.id.survey_button_next);
        // next stays disabled until the required first question has an answer.
        assertFalse("the required question is unanswered", nextButton.isEnabled());
        tap(survey, "Yes");
        nextButton.performClick();
        waitFor(() -> texts(decor(survey)).containsAll(List.of("Was an AED used?", "What did you do?", "Back")));
        tap(survey, "No");
        ((EditText) survey.findViewById(R.id.survey_answer_text)).setText("Compressions until the medics came");
        nextButton.performClick();
        waitFor(() -> texts(decor(survey)).containsAll(List.of("Thank you for responding and for telling us what happened.", "Done")));

        List<JsonObject> posts = server.recorded("/cpr_survey");
        // Entries 1 and 2 are the two answered pages, with arrival's "Yes" sent as a1 and care's
        // "No" as a5 beside q3's free text. Entry 0 is a post made before any answer.
        assertEquals(JsonParser.parseString("{\"Page\":\"arrival\",\"q1\":\"a1\"}"), withoutQuery(posts.get(1)));
        assertEquals(JsonParser.parseString("{\"Page\":\"care\",\"q2\":\"a5\",\"q3\":\"Compressions until the medics came\"}"), withoutQuery(posts.get(2)));
        // The incident id travels in the query, not in the body, which is why withoutQuery strips
        // it from the comparison.
        assertEquals("1002", posts.get(2).getAsJsonObject("_query").get("incidentid").getAsString());
        // On the thank-you page the same button reads Done and finishes the survey.
        nextButton.performClick();
        assertTrue(survey.isFinishing());
    }

    @Test
    public void goingBackAndAnsweringOtherPostsItsTextAndSkipsToTheLastPage() {
        NativeSurveyActivity survey = startSurvey(surveyOffer(homeWithPendingSurvey()));
        tap(survey, "Yes");
        survey.findViewById(R.id.survey_button_next).performClick();
        waitFor(() -> texts(decor(survey)).contains("Was an AED used?"));
        survey.findViewById(R.id.survey_button_back).performClick();
        waitFor(() -> texts(decor(survey)).containsAll(List.of("Did you reach the patient?", "Cancel")));

        ((EditText) tap(survey, "Other").findViewById(R.id.survey_answer_other)).setText("Called for help");
        // Answering Other with text posts the text keyed by its answer id a3, and the survey goes
        // straight to the thank-you page instead of the AED page.
        survey.findViewById(R.id.survey_button_next).performClick();
        waitFor(() -> texts(decor(survey)).containsAll(List.of("Thank you for responding and for telling us what happened.", "Done")));
        assertEquals(JsonParser.parseString("{\"Page\":\"arrival\",\"q1\":\"a3\",\"a3\":\"Called for help\"}"), withoutQuery(last("/cpr_survey")));
    }

    @Test
    public void dismissingTheOfferedSurveyClearsItOnTheServer() {
        Action_DialogFragment offer = surveyOffer(homeWithPendingSurvey());
        // The negative button declines the offer, after which a /survey request that carries
        // "complete" is awaited.
        offer.getDialog().findViewById(R.id.button_negative).performClick();
        waitFor(() -> server.recorded("/survey").stream().anyMatch(q -> q.has("complete")));

        // The one-element array lets the anonymous callback hand the fetched survey back to the
        // test.
        Survey[] answer = new Survey[1];
        RestClient.getPulsePointApiClient().getSurvey(DeviceID.getDeviceID().toString(), new Callback<Survey>() {
            @Override
            public void success(Survey survey, Response response) {
                answer[0] = survey;
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed fetch is rethrown rather than left to time out the wait.
                throw error;
            }
        });
        waitFor(() -> answer[0] != null);
        // After the decline, the server no longer offers a native survey for this device.
        assertFalse(answer[0].hasNativeSurvey());
    }

    // ---------------------------------------------------------------- steps

    /** Opens a link the way the host does: the manifest's intent filter picks the activity. */
    private static VerifiedRegActivity openLink(String link) {
        // BROWSABLE matches how a browser opens the link. The resolve check proves that the
        // manifest routes the link to VerifiedRegActivity, and only then is the intent pointed at
        // that class explicitly.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app().getPackageManager().resolveActivity(intent, 0);
        assertEquals(VerifiedRegActivity.class.getName(), target.activityInfo.name);
        intent.setClassName(app(), target.activityInfo.name);
        return Robolectric.buildActivity(VerifiedRegActivity.class, intent).setup().get();
    }

    private static void register(VerifiedRegActivity registration) {
        registration.findViewById(R.id.register_submit).performClick();
        waitFor(registration::isFinishing);
    }

    /** Starts the app after its walkthrough was done: the splash opens home. */
    private static HomeActivity home() {
        // Marking the walkthrough as completed makes the splash open home instead of FTUActivity.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PulsepointApp.LocalSettings.setFTUAsCompleted();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        return next(HomeActivity.class);
    }

    private static VRHomeActivity vrHome(String link) {
        register(openLink(link));
        home().findViewById(R.id.nav_vr).performClick();
        VRHomeActivity vr = next(VRHomeActivity.class);
        // The test waits until vrDutyEdit has a click listener, so that clicks made by later steps
        // are not lost on an unwired view.
        waitFor(() -> vr.findViewById(R.id.vrDutyEdit).hasOnClickListeners());
        return vr;
    }

    private static VRDutySubscriptionActivity editDuty(VRHomeActivity vr) {
        vr.findViewById(R.id.vrDutyEdit).performClick();
        VRDutySubscriptionActivity duty = next(VRDutySubscriptionActivity.class);
        waitFor(() -> true);
        return duty;
    }

    private static VRUnitGroupsActivity chooseGroups(VRDutySubscriptionActivity duty, String label) {
        // The label heads one agency's section. The groups field is looked up under the label's
        // parent, so with several agencies the field of that agency is the one clicked.
        assertTrue(texts(decor(duty)).contains(label));
        ((View) find(decor(duty), label).getParent()).findViewById(R.id.subscription_groups_field).performClick();
        return next(VRUnitGroupsActivity.class);
    }

    private static void pickEndTime(VRDutySubscriptionActivity duty, LocalDate day) {
        pickEndDate(duty, day);
        duty.findViewById(R.id.subscription_time_field).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Every picked end time is 18:30, which the UTC and display checks rebuild.
        time.updateTime(18, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static void pickEndDate(VRDutySubscriptionActivity duty, LocalDate day) {
        duty.findViewById(R.id.subscription_date_field).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so March, month 3 of LocalDate, is passed as 2.
        date.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** A device that responded to the CPR alert of incident 1002, which has since closed. */
    private HomeActivity homeWithPendingSurvey() {
        // A responding answer for incident 1002 is sent first. Once it is recorded, the incident's
        // ClosedDateTime is set in the server data so that home then finds a survey to offer.
        RestClient.getPulsePointApiClient().sendCPRIncidentResponse(
                new CPRIncidentResponse("1002", CPRIncidentResponse.RESPONSE_CODE_RESPONDING), RestClient.getIgnoredResponse());
        waitFor(() -> !server.recorded("/alert_response").isEmpty());
        server.data().getAsJsonArray("incidents").forEach(i -> {
            if ("1002".equals(i.getAsJsonObject().get("ID").getAsString())) {
                i.getAsJsonObject().addProperty("ClosedDateTime", "now-5m");
            }
        });
        return home();
    }

    private static Action_DialogFragment surveyOffer(HomeActivity home) {
        Action_DialogFragment[] offer = new Action_DialogFragment[1];
        // Polls the fragments until one is an Action_DialogFragment; the assignment inside the
        // lambda stores it in the array so it can be returned.
        waitFor(() -> (offer[0] = (Action_DialogFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof Action_DialogFragment).findFirst().orElse(null)) != null);
        return offer[0];
    }

    private static NativeSurveyActivity startSurvey(Action_DialogFragment offer) {
        offer.getDialog().findViewById(R.id.button_positive).performClick();
        NativeSurveyActivity survey = next(NativeSurveyActivity.class);
        // The wait ends once the first page's question, Cancel and Next are showing.
        waitFor(() -> texts(decor(survey)).containsAll(List.of("Did you reach the patient?", "Cancel", "Next")));
        return survey;
    }

    // ---------------------------------------------------------------- helpers

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Delivers the result the finished callee set to the activity that started it. */
    private static void returnTo(Activity caller, Activity callee) {
        // Each call uses up the caller's next started-for-result record, so the calls must follow
        // the order in which the callees were started. The callee must already be finishing, so
        // that its result code and intent are final.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
                shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        waitFor(() -> true);
    }

    /** Taps the text on screen: the click goes to the nearest clickable view that holds it. */
    private static View tap(Activity activity, String text) {
        View view = find(decor(activity), text);
        // The loop climbs from the found text to the nearest clickable ancestor, such as a list
        // row, because the text view itself may not take clicks.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        waitFor(() -> true);
        return view;
    }

    private static TextView find(View view, String text) {
        // Hidden views, and views that have no visible area on screen, are skipped along with
        // their children, so off-screen pages are not matched.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return null;
        }
        // A match needs the whole text to be equal; children are searched depth first, and the
        // first match in child order wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private JsonObject last(String path) {
        // The path must have at least one recorded request; the last one in the list is the
        // latest.
        List<JsonObject> requests = server.recorded(path);
        return requests.get(requests.size() - 1);
    }

    /** The answers a survey post carried, without its query parameters. */
    private static JsonObject withoutQuery(JsonObject post) {
        // The copy leaves the server's recorded request untouched for later checks.
        JsonObject copy = post.deepCopy();
        copy.remove("_query");
        return copy;
    }
}
