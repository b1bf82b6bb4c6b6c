/*
 * Shows one album as a grid of square thumbnails, taking the album id and header title from the
 * launching intent and loading the photos with a single getAlbum request. The grid gets its
 * adapter only after the request succeeds with a non-null photo list; a failure is logged to
 * Crashlytics and the grid stays empty. Tapping a cell opens the full-screen pager with the same
 * album id and the tapped position, and the pager fetches the album again and uses that position
 * as its starting page.
 */
package mobi.zallenex.activities.agency.gallery;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import mobi.zallenex.R;
import mobi.zallenex.models.gallery.GalleryPhoto;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.FlickrAlbumList;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.FlickrGalleryUtil;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class GalleryPhotoListActivity extends BaseActivity {

    public static final String ALBUM_ID = "gallery_album_id";
    public static final String ALBUM_NAME = "gallery_album_name";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_photo_list);
        initHeader();

        // Final so the click listener can forward the same id to the pager screen.
        final String albumId = getIntent().getStringExtra(ALBUM_ID);

        final GridView photoGrid = (GridView) findViewById(R.id.photo_grid);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Object data = adapterView.getItemAtPosition(position);
                if (data instanceof GalleryPhoto) {
                    Intent intent = new Intent(GalleryPhotoListActivity.this, GalleryPhotoPagerActivity.class);
                    intent.putExtra(ALBUM_ID, albumId);
                    // The position indexes this grid's photo list, and the pager uses it as its
                    // first page.
                    intent.putExtra(GalleryPhotoPagerActivity.PHOTO_INDEX, position);
                    startActivity(intent);
                }
            }
        });

        RestClient.getFlickrAPIServiceAPIService().getAlbum(albumId, new Callback<FlickrAlbumList>() {
            @Override
            public void success(FlickrAlbumList flickrAlbumList, Response response) {
                final List<GalleryPhoto> photos = flickrAlbumList.getPhotos();
                // Only a null list is skipped; an empty list still installs an adapter, which
                // reports zero cells.
                if (photos != null) {
                    photoGrid.setAdapter(new GalleryPhotoDataAdapter(GalleryPhotoListActivity.this, photos));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Logs the error's toString, which names the error type as well as its message.
                Crashlytics.log(Log.ERROR, "GeneralLog", retrofitError.toString());
            }
        });
    }

    private void initHeader() {
        ((TextView) findViewById(R.id.header_title)).setText(getIntent().getStringExtra(ALBUM_NAME));
        findViewById(R.id.common_header_menu).setVisibility(View.GONE);
        findViewById(R.id.common_header_back).setVisibility(View.VISIBLE);
        findViewById(R.id.common_header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GalleryPhotoListActivity.this.finish();
            }
        });
    }

    class GalleryPhotoDataAdapter extends BaseAdapter {

        private List<GalleryPhoto> photos;
        /**
         * Kept for the image loader, which getView asks for with this context on every bind.
         */
        private Context context;

        protected GalleryPhotoDataAdapter(Context context, List<GalleryPhoto> photos) {
            this.context = context;
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public GalleryPhoto getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {

            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.gallery_photo, null);
            }

            ImageView image = (ImageView) convertView.findViewById(R.id.image);
            // The border drawable is set on each bind, so new and recycled cells look the same.
            image.setBackgroundResource(R.drawable.gallery_item_border);

            GalleryPhoto galleryPhoto = getItem(position);
            // The square thumbnail URL is built from the photo's farm, server, id and secret.
            String url = FlickrGalleryUtil.getSquareThumbnailURL(galleryPhoto.getFarm(),
                    galleryPhoto.getServer(), galleryPhoto.getId(), galleryPhoto.getSecret());
            // Each bind starts a load for the current photo's URL, so a recycled cell is always
            // asked to show its new photo.
            RestClient.getPulsePointImageLoader(context).load(url).into(image);
            return convertView;
        }
    }
}
