package mobi.zallenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import mobi.zallenex.activities.agency.gallery.GalleryAlbumListActivity;
import mobi.zallenex.activities.agency.gallery.GalleryPhotoListActivity;
import mobi.zallenex.activities.agency.gallery.GalleryPhotoPagerActivity;
import mobi.zallenex.managers.ServerSettingsManager;

public class OlderScreensTest extends AppTest {

    @Before
    public void freshState() {
        // The tests of a class share the app's statics; a fresh process would start without them.
        ServerSettingsManager.resetSettings();
        PulsepointApp.resetMyAgencies();
    }

    @Test
    public void theGalleryListsTheAgencysFlickrAlbumsAndOpensAPhotoFullScreen() {
        Intent intent = new Intent(app(), GalleryAlbumListActivity.class)
                .putExtra(GalleryAlbumListActivity.USERNAME, "aldervalleyfire")
                .putExtra(GalleryAlbumListActivity.AGENCY_NAME, "Alder Valley FD");
        GalleryAlbumListActivity albums = Robolectric.buildActivity(GalleryAlbumListActivity.class, intent).setup().get();
        ListView albumList = albums.findViewById(R.id.album_list);
        waitFor(() -> albumList.getAdapter() != null);
        assertEquals(List.of("Station 11 open house", "Training day"), texts(albumList.getAdapter(), albumList));
        assertTrue(texts(albums.getWindow().getDecorView()).contains("Alder Valley FD"));

        albumList.performItemClick(null, 0, 0);
        GalleryPhotoListActivity photos = next(GalleryPhotoListActivity.class);
        GridView grid = photos.findViewById(R.id.photo_grid);
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(3, grid.getAdapter().getCount());
        assertTrue(texts(photos.getWindow().getDecorView()).contains("Station 11 open house"));
        grid.getAdapter().getView(2, null, grid);
        waitFor(() -> !server.recorded("/farm66/65535/51003_a7b8c9_q.jpg").isEmpty());

        grid.performItemClick(null, 1, 1);
        GalleryPhotoPagerActivity pager = next(GalleryPhotoPagerActivity.class);
        ViewPager pages = pager.findViewById(R.id.photo_pager);
        waitFor(() -> pages.getAdapter() != null);
        assertEquals(1, pages.getCurrentItem());
        waitFor(() -> !server.recorded("/farm66/65535/51002_d4e5f6_b.jpg").isEmpty());
    }
}
