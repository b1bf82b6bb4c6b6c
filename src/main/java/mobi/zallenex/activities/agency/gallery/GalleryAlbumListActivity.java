/*
 * Shows the photo albums that belong to the username passed in the launching intent, under a
 * header that carries the agency name and a back button that finishes the screen. Two requests run
 * one after the other through the Flickr API service: the username is first resolved to a user id,
 * and only when that lookup returns a user is the album list fetched with that id. A non-empty
 * result becomes the list's adapter, and tapping a row opens the photo list screen with that
 * album's id and title. Request failures are only logged to Crashlytics, so the list simply stays
 * empty.
 */
package mobi.zallenex.activities.agency.gallery;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import mobi.zallenex.R;
import mobi.zallenex.models.gallery.GalleryAlbum;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.FlickrGalleryList;
import mobi.zallenex.services.models.FlickrUser;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.FlickrGalleryUtil;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GalleryAlbumListActivity extends BaseActivity {

    public static final String AGENCY_NAME = "agency_name";
    public static final String USERNAME = "username";
    /**
     * Sent unchanged as the second argument of every getAlbumList request made here.
     */
    private static final int GALLERY_LIST = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_album_list);
        initHeader();

        // Declared final because both the click listener and the nested request callbacks capture
        // it.
        final ListView container = (ListView) findViewById(R.id.album_list);
        container.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // getItemAtPosition goes through the adapter's getItem, so once an adapter is set
                // every row yields a GalleryAlbum.
                Object data = adapterView.getItemAtPosition(position);
                if (data instanceof GalleryAlbum) {
                    Intent intent = new Intent(GalleryAlbumListActivity.this, GalleryPhotoListActivity.class);
                    // The album id and title travel as extras under the keys
                    // GalleryPhotoListActivity reads back in its own onCreate.
                    intent.putExtra(GalleryPhotoListActivity.ALBUM_ID, ((GalleryAlbum) data).getId());
                    intent.putExtra(GalleryPhotoListActivity.ALBUM_NAME, ((GalleryAlbum) data).getTitle());
                    startActivity(intent);
                }
            }
        });

        String username = getIntent().getStringExtra(USERNAME);
        // The album request is started from inside this callback because it needs the user id that
        // this lookup returns.
        RestClient.getFlickrAPIServiceAPIService().findUserId(username, new Callback<FlickrUser>() {
            @Override
            public void success(FlickrUser flickrUser, Response response) {
                // A null response or a response without a user ends the chain without a second
                // request or a log entry.
                if (flickrUser != null && flickrUser.getUser() != null) {

                    RestClient.getFlickrAPIServiceAPIService().getAlbumList(flickrUser.getUser().getId(),
                            GALLERY_LIST, new Callback<FlickrGalleryList>() {
                        @Override
                        public void success(FlickrGalleryList flickrGalleryList, Response response) {
                            List<GalleryAlbum> albums = flickrGalleryList.getAlbums();

                            // An adapter is set only when the list has albums, so an empty result
                            // leaves the ListView with no adapter at all.
                            if (!Util.isNullOrEmpty(albums)) {
                                container.setAdapter(new GalleryAlbumDataAdapter(albums));
                            }
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            Crashlytics.log(Log.ERROR, "GeneralLog", retrofitError.getMessage());
                        }
                    });
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Crashlytics.log(Log.ERROR, "GeneralLog", retrofitError.getMessage());
            }
        });
    }

    /**
     * Reuses the shared header views: the title shows the AGENCY_NAME extra, the menu button is
     * hidden and the back button is shown and wired to finish.
     */
    private void initHeader() {
        ((TextView) findViewById(R.id.header_title)).setText(getIntent().getStringExtra(AGENCY_NAME));
        findViewById(R.id.common_header_menu).setVisibility(View.GONE);
        findViewById(R.id.common_header_back).setVisibility(View.VISIBLE);
        findViewById(R.id.common_header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GalleryAlbumListActivity.this.finish();
            }
        });
    }

    /**
     * Backs the album ListView with the album list it was built from, reusing row views that the
     * ListView hands back.
     */
    class GalleryAlbumDataAdapter extends BaseAdapter {

        private List<GalleryAlbum> albums;

        protected GalleryAlbumDataAdapter(List<GalleryAlbum> albums) {
            this.albums = albums;
        }

        @Override
        public int getCount() {
            return this.albums.size();
        }

        @Override
        public GalleryAlbum getItem(int position) {
            return albums.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just the positions; the click handler ignores the id and works from the
            // item instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            // Recycled rows have their text and image cleared when the album has no title or image
            // URL, so no content from a previous album remains.
            if (convertView == null) {
                // Inflated without a parent, so a row is created only when the ListView has no
                // recycled view to offer.
                convertView = getLayoutInflater().inflate(R.layout.gallery_album_horizontal, null);
            }

            GalleryAlbum album = getItem(position);

            if (!Util.isNullOrEmpty(album.getTitle())) {
                ((TextView) convertView.findViewById(R.id.album_text)).setText(album.getTitle());
            } else {
                ((TextView) convertView.findViewById(R.id.album_text)).setText("");
            }

            if (!Util.isNullOrEmpty(album.getImageUrl())) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.album_image);
                // The preview URL is assembled from the album's gallery data (farm, server and
                // secret) together with its image URL field, which fills the id slot.
                String url = FlickrGalleryUtil.getPreviewPhotoURL(album.getGalleryData().getFarm(),
                        album.getGalleryData().getServer(), album.getImageUrl(), album.getGalleryData().getSecret());
                RestClient.getPulsePointImageLoader(GalleryAlbumListActivity.this).load(url).into(imageView);
            } else {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.album_image);
                // Cancelling any load still pending on this recycled ImageView keeps an earlier
                // album's image from arriving after the image has been cleared.
                RestClient.getPulsePointImageLoader(GalleryAlbumListActivity.this).cancelRequest(imageView);
                imageView.setImageDrawable(null);
            }


            return convertView;
        }
    }
}
