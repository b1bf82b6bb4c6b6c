/*
 * Robolectric tests that drive the app's older screens one at a time: the photo gallery, the older
 * settings list, the slider menu, the sponsors and survey web views, the CPR prompt, the AED
 * screen and the early agency info screen. Each test checks what the screen shows, which screen it
 * opens next and what it sends to the test server. Every test builds its activity with Robolectric
 * and waits for asynchronous loads with the AppTest helpers. It then acts by clicking views and
 * reads the requests the server recorded. The settings tests first have the server keep a followed
 * agency through follow, and row finds a settings line by its label.
 */
package mobi.zallenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import mobi.zallenex.activities.agency.gallery.GalleryAlbumListActivity;
import mobi.zallenex.activities.agency.gallery.GalleryPhotoListActivity;
import mobi.zallenex.activities.agency.gallery.GalleryPhotoPagerActivity;
import mobi.zallenex.activities.menu.AppTeamActivity;
import mobi.zallenex.activities.menu.KeySponsorsActivity;
import mobi.zallenex.activities.notifications.SettingActivity;
import mobi.zallenex.fragments.dialogs.CPRKnowledgeDialogFragment;
import mobi.zallenex.managers.ServerSettingsManager;
import mobi.zallenex.models.Settings;
import mobi.zallenex.services.LocationUpdateService;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.ui.views.agencies.AgencyInfoActivity;
import mobi.zallenex.ui.views.agencies.AgencySearchActivity;
import mobi.zallenex.ui.views.cprmode.SurveyActivity;
import mobi.zallenex.ui.views.debug.DebugModeActivity;
import mobi.zallenex.ui.views.pulsepointaed.PulsePointAEDActivity;

public class OlderScreensTest extends AppTest {

    @Before
    public void freshState() {
        // The tests of a class share the app's statics; a fresh process would start without them.
        ServerSettingsManager.resetSettings();
        // Both resets run before every test method, so a test never starts from the followed
        // agencies or options another test left behind.
        PulsepointApp.resetMyAgencies();
    }

    @Test
    public void theGalleryListsTheAgencysFlickrAlbumsAndOpensAPhotoFullScreen() {
        // The agency name comes in as an extra, and the header shows it; the check after the album
        // list reads it back from the screen's texts.
        Intent intent = new Intent(app(), GalleryAlbumListActivity.class)
                .putExtra(GalleryAlbumListActivity.USERNAME, "aldervalleyfire")
                .putExtra(GalleryAlbumListActivity.AGENCY_NAME, "Alder Valley FD");
        // setup() runs create, start, resume and visible, so the screen starts loading its albums
        // at once.
        GalleryAlbumListActivity albums = Robolectric.buildActivity(GalleryAlbumListActivity.class, intent).setup().get();
        ListView albumList = albums.findViewById(R.id.album_list);
        // The adapter is set only once the album list has come back from the server, so every
        // check on the rows waits for it.
        waitFor(() -> albumList.getAdapter() != null);
        assertEquals(List.of("Station 11 open house", "Training day"), texts(albumList.getAdapter(), albumList));
        assertTrue(texts(albums.getWindow().getDecorView()).contains("Alder Valley FD"));

        // Position 0 is the first album, and its title is what the photo list's header must show.
        albumList.performItemClick(null, 0, 0);
        // next yields the screen the click started, as an activity of the given class.
        GalleryPhotoListActivity photos = next(GalleryPhotoListActivity.class);
        GridView grid = photos.findViewById(R.id.photo_grid);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(texts(photos.getWindow().getDecorView()).contains("Station 11 open house"));
        // Asking the adapter for the view at position 2 makes it request the third photo's
        // thumbnail, and the wait below finds that request among the server's records.
        grid.getAdapter().getView(2, null, grid);
        waitFor(() -> !server.recorded("/farm66/65535/51003_a7b8c9_q.jpg").isEmpty());

        // Position 1 opens the pager, which must start on that same photo rather than on the
        // first.
        grid.performItemClick(null, 1, 1);
        GalleryPhotoPagerActivity pager = next(GalleryPhotoPagerActivity.class);
        ViewPager pages = pager.findViewById(R.id.photo_pager);
        waitFor(() -> pages.getAdapter() != null);
        assertEquals(1, pages.getCurrentItem());
        // The pager requests the second photo's image at a path that differs from the grid
        // thumbnail's.
        waitFor(() -> !server.recorded("/farm66/65535/51002_d4e5f6_b.jpg").isEmpty());
    }

    @Test
    public void thePhotoPagerStaysOnThePhotoShownWhenTheUserComesBack() {
        // The pager is opened directly, with an album id and a start index of 1 and no photo list
        // before it.
        Intent intent = new Intent(app(), GalleryPhotoPagerActivity.class)
                .putExtra(GalleryPhotoListActivity.ALBUM_ID, "72157001")
                .putExtra(GalleryPhotoPagerActivity.PHOTO_INDEX, 1);
        ActivityController<GalleryPhotoPagerActivity> pager = Robolectric.buildActivity(GalleryPhotoPagerActivity.class, intent).setup();
        ViewPager pages = pager.get().findViewById(R.id.photo_pager);
        waitFor(() -> pages.getAdapter() != null);

        // A pause and resume must not send the pager back to page 0.
        pager.pause().resume();
        assertEquals(1, pages.getCurrentItem());
    }

    @Test
    public void theOlderSettingsScreenSavesAChangedAlertTypeToTheServer() {
        // The screen lists followed agencies, and the wait below looks for one by name, so the
        // server must keep one before the screen opens.
        follow("AVF01");
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ViewGroup content = screen.findViewById(R.id.settings_content);
        waitFor(() -> row(content, "Alder Valley FD") != null);

        // Requests already recorded are counted, so the one this click sends is found at index
        // sent whatever earlier setup posted.
        int sent = server.recorded("/settings").size();
        // After the reset, structure fire starts off, so one click turns it on.
        row(content, "Structure Fire").performClick();
        waitFor(() -> server.recorded("/settings").size() > sent);
        JsonObject settings = server.recorded("/settings").get(sent);
        // Options travel as the strings "1" and "0", not as JSON booleans.
        assertEquals("1", settings.get("SFOption").getAsString());
        assertEquals("0", settings.get("WSFOption").getAsString());
        // The followed agencies stay as the server keeps them, and the rest of the app sees the change.
        assertFalse(settings.has("AgencyID"));
        // The shared settings may change after the request is sent, so this waits rather than
        // asserting once.
        waitFor(ServerSettingsManager::isStructureFire);
    }

    @Test
    public void theOlderSettingsScreenStartsFromTheSettingsLoadedFromTheServer() {
        follow("AVF01");
        // The splash hands the settings the server keeps on to ServerSettingsManager.
        Settings loaded = new Settings();
        loaded.setStructureFire(true);
        // With structure fire already on in the loaded settings, the same click must turn it off,
        // which shows that the screen started from these settings and not from defaults.
        ServerSettingsManager.initSettings(loaded);
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ViewGroup content = screen.findViewById(R.id.settings_content);
        waitFor(() -> row(content, "Alder Valley FD") != null);

        int sent = server.recorded("/settings").size();
        row(content, "Structure Fire").performClick();
        waitFor(() -> server.recorded("/settings").size() > sent);
        assertEquals("0", server.recorded("/settings").get(sent).get("SFOption").getAsString());
    }

    @Test
    public void theOlderSettingsScreensVersionLineOpensDebugModeOnALongPress() {
        // No followed agency is needed, because the version row shows either way.
        SettingActivity screen = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ViewGroup content = screen.findViewById(R.id.settings_content);
        waitFor(() -> row(content, "App version code: 1.0") != null);

        // Only a long press opens the debug screen.
        row(content, "App version code: 1.0").performLongClick();
        next(DebugModeActivity.class);
    }

    @Test
    public void theSliderMenuOfTheOlderScreensOpensTheCurrentScreens() {
        AppTeamActivity team = Robolectric.buildActivity(AppTeamActivity.class).setup().get();
        assertEquals(List.of("App Team", "Special Thanks", "iOS Team", "Android Team", "Management"),
                texts(team.getWindow().getDecorView()));

        // The header's menu button opens the drawer, and the drawer is the menu list's parent.
        team.findViewById(R.id.common_header_menu).performClick();
        ListView menu = team.findViewById(R.id.drawer);
        DrawerLayout drawer = (DrawerLayout) menu.getParent();
        // The drawer slides open over several frames, so it reads as open only after frames has
        // run.
        frames(drawer);
        assertTrue(drawer.isDrawerOpen(menu));
        // There are twelve entries, and the heading is at position 0, so position 2 is Agencies.
        assertEquals(List.of("Zallenex", "Home", "Agencies", "Settings", "Zallenex AED", "Information", "Hands-Only CPR",
                "Using an AED", "Unit Status Legend", "Heroes", "Key Sponsors", "App Team"), texts(menu.getAdapter(), menu));

        menu.performItemClick(null, 2, 2);
        next(AgencySearchActivity.class);
        // The drawer closes after the next screen opens, again over a second of frames.
        frames(drawer);
        assertFalse(drawer.isDrawerOpen(menu));
    }

    @Test
    public void keySponsorsShowsTheSponsorsPageInTheUsersLanguage() {
        KeySponsorsActivity sponsors = Robolectric.buildActivity(KeySponsorsActivity.class).setup().get();
        assertTrue(texts(sponsors.getWindow().getDecorView()).contains("Key Sponsors"));
        // The page address carries the device locale as lang, en_US under the default test
        // configuration.
        assertEquals("http://www.rescue-alerts.example/key-sponsors-app.html?lang=en_US",
                shadowOf((WebView) sponsors.findViewById(R.id.sponsorsView)).getLastLoadedUrl());
    }

    @Test
    public void theWebViewSurveyLoadsItsPageAndALinkToTheOrganisationsSiteClosesIt() {
        // The survey page arrives in the url extra and is loaded exactly as given.
        String page = "http://127.0.0.1:8321/surveys/cpr_survey?incidentid=1001";
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class,
                new Intent(app(), SurveyActivity.class).putExtra("url", page)).setup().get();
        WebView web = survey.findViewById(R.id.surveyView);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        assertEquals(List.of("Survey", "Close"), texts(survey.getWindow().getDecorView()));

        // A link inside the survey returns false, so the web view loads it in place and the screen
        // stays open.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1:8321/surveys/cpr_survey?page=2"));
        assertFalse(survey.isFinishing());
        // A link to another site returns true: the web view doesn't load it, and the screen
        // finishes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://responder-app.example/"));
        assertTrue(survey.isFinishing());
    }

    @Test
    public void answeringYesToTheCprPromptTurnsOnCprAlerts() {
        // The team screen only hosts the dialog here.
        AppTeamActivity host = Robolectric.buildActivity(AppTeamActivity.class).setup().get();
        // The dialog uses the platform fragment manager, not the androidx one.
        new CPRKnowledgeDialogFragment().show(host.getFragmentManager(), "cpr");
        // The dialog appears only after the fragment transaction runs, so the test waits for it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do You Know CPR?", shadowOf(prompt).getTitle().toString());

        // Yes sends CPROption "1" as this test's first settings request and starts the location
        // update service.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !server.recorded("/settings").isEmpty());
        assertEquals("1", server.recorded("/settings").get(0).get("CPROption").getAsString());
        assertEquals(LocationUpdateService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void theAedAppScreenOpensTheAedAppOrItsStorePage() {
        // With the AED app not installed, the screen opens the app's store page and finishes.
        PulsePointAEDActivity store = Robolectric.buildActivity(PulsePointAEDActivity.class).setup().get();
        Uri storePage = shadowOf(app()).getNextStartedActivity().getData();
        assertEquals("market://details", storePage.getScheme() + "://" + storePage.getHost());
        assertTrue(store.isFinishing());
        // The store link's id parameter is the AED app's package name, and that name is reused to
        // install the app below.
        String aedApp = storePage.getQueryParameter("id");

        // Installing the package alone isn't enough: the package manager must also resolve the
        // app's launcher intent to a main activity.
        PackageInfo installed = new PackageInfo();
        installed.packageName = aedApp;
        shadowOf(app().getPackageManager()).installPackage(installed);
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = aedApp;
        main.activityInfo.name = aedApp + ".MainActivity";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(aedApp), main);

        // A fresh screen now launches that main activity directly and again finishes.
        PulsePointAEDActivity screen = Robolectric.buildActivity(PulsePointAEDActivity.class).setup().get();
        assertEquals(aedApp + ".MainActivity", shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theEarlyAgencyInfoScreenShowsTheAgencyAndFollowsIt() {
        // The agency is fetched from the server by the id extra 1101.
        AgencyInfoActivity info = Robolectric.buildActivity(AgencyInfoActivity.class,
                new Intent(app(), AgencyInfoActivity.class).putExtra("id", "1101")).setup().get();
        waitFor(() -> texts(info.getWindow().getDecorView()).contains("Alder Valley Fire Department"));
        assertTrue(texts(info.getWindow().getDecorView()).containsAll(List.of("AVFD", "Serving ALDER VALLEY, ORCHARD HILLS",
                "Alder Valley Fire Department serves the city of Alder Valley and Orchard Hills from two stations.")));
        // A one-element array lets the lambda hand the map back out.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) info.findViewById(R.id.agency_info_map)).getMapAsync(m -> map[0] = m);
        // The camera is placed after the map is ready, so the test waits for zoom 14 as well as
        // for the map.
        waitFor(() -> map[0] != null && map[0].getCameraPosition().zoom == 14f);
        CameraPosition camera = map[0].getCameraPosition();
        // The map sits a little above the agency's position, so the agency shows above the middle.
        assertTrue(camera.target.latitude > 37.29 && camera.target.latitude < 37.30);

        // The follow button acts once the followed agencies are in.
        waitForTheFollowedAgencies();
        // The followed agencies start empty after the reset, so following sends a request whose
        // AgencyID is exactly AVF01.
        info.findViewById(R.id.btn_following).performClick();
        waitFor(() -> server.recorded("/settings").stream().anyMatch(s -> s.has("AgencyID") && "AVF01".equals(s.get("AgencyID").getAsString())));
    }

    /** Has the server keep these followed agencies for this device. */
    private static void follow(String agencyIds) {
        // Only the agencies are set on the settings that are posted.
        Settings settings = new Settings();
        settings.setAgenciesIds(agencyIds);
        // A one-element array lets the anonymous callback report success.
        boolean[] done = new boolean[1];
        RestClient.getPulsePointApiClient().updateSettings(settings, new retrofit.Callback<Settings>() {
            @Override
            public void success(Settings answer, retrofit.client.Response response) {
                done[0] = true;
            }

            @Override
            public void failure(retrofit.RetrofitError error) {
                // Rethrowing makes a failed update surface as an error instead of leaving the wait
                // to run on.
                throw error;
            }
        });
        // The method returns only once the server has answered, so the screen opened next sees the
        // followed agency.
        waitFor(() -> done[0]);
    }

    /** The clickable row of the settings list that shows this label. */
    private static View row(ViewGroup list, String label) {
        // Only direct children are searched, and each child matches on its own text or on the text
        // of its settings or agency label.
        for (int i = 0; i < list.getChildCount(); i++) {
            View item = list.getChildAt(i);
            // findViewById gives null in rows without that id, and instanceof is false for null,
            // so those rows are passed over.
            for (View view : Arrays.asList(item, item.findViewById(R.id.settings_item_label), item.findViewById(R.id.setting_agency_label))) {
                if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
                    // The clickable part may be a wrapper inside the row; the wrapper is returned
                    // when present, and the row itself otherwise.
                    View wrapper = item.findViewById(R.id.settings_item_wrapper);
                    return wrapper != null ? wrapper : item;
                }
            }
        }
        // null when no row shows the label, which lets callers wait until the list fills.
        return null;
    }

    /** A second of frames: the drawer slides as the host draws it. */
    private static void frames(View view) {
        // 60 steps of 16 ms make about one second at 60 frames a second.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // computeScroll moves the drawer's slide forward, as drawing would on a device.
            view.computeScroll();
        }
    }
}
