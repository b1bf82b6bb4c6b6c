/*
 * Shows one album's photos full screen in a ViewPager, fetching the album by the id in the
 * launching intent and opening at the PHOTO_INDEX extra. The inner adapter inflates one page per
 * position and loads the large image into it. The adapter also records the page in focus in
 * currentIndex, and onResume moves the pager back to that page. The close button finishes the
 * activity, and a failed request is only logged to Crashlytics.
 */
package mobi.zallenex.activities.agency.gallery;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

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

public class GalleryPhotoPagerActivity extends BaseActivity {

    public static final String PHOTO_INDEX = "photoIndex";
    /**
     * The position of the page on screen.
     */
    private int currentIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery_photo_pager);

        findViewById(R.id.pager_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GalleryPhotoPagerActivity.this.finish();
            }
        });

        final String albumId = getIntent().getStringExtra(GalleryPhotoListActivity.ALBUM_ID);
        final ViewPager photoPager = (ViewPager) findViewById(R.id.photo_pager);
        RestClient.getFlickrAPIServiceAPIService().getAlbum(albumId, new Callback<FlickrAlbumList>() {
            @Override
            public void success(FlickrAlbumList flickrAlbumList, Response response) {
                final List<GalleryPhoto> photos = flickrAlbumList.getPhotos();
                if (photos != null) {
                    photoPager.setAdapter(new GalleryPhotoPagerAdapter(photos));
                    // Called after setAdapter so the index refers to pages that now exist; a
                    // missing extra starts at page 0.
                    photoPager.setCurrentItem(getIntent().getIntExtra(PHOTO_INDEX, 0));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                Crashlytics.log(Log.ERROR, "GeneralLog", retrofitError.toString());
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        final ViewPager photoPager = (ViewPager) findViewById(R.id.photo_pager);
        // On the first resume currentIndex is still 0, and later resumes return the pager to the
        // last page that setPrimaryItem recorded.
        photoPager.setCurrentItem(currentIndex);
    }

    class GalleryPhotoPagerAdapter extends PagerAdapter {

        private List<GalleryPhoto> photos;

        protected GalleryPhotoPagerAdapter(List<GalleryPhoto> photos) {
            this.photos = photos;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own root view, because instantiateItem returns that
            // view.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh page view is inflated for every position the pager asks for; pages are not
            // reused.
            View viewRoot = getLayoutInflater().inflate(R.layout.gallery_photo_viewer, null);
            final ImageView imageView = (ImageView) viewRoot.findViewById(R.id.photo_view);
            GalleryPhoto photo = photos.get(position);
            String url = FlickrGalleryUtil.getPhotoURL(photo.getFarm(), photo.getServer(),
                    photo.getId(), photo.getSecret(), "b");
            RestClient.getPulsePointImageLoader(GalleryPhotoPagerActivity.this).load(url).into(imageView);

            // The page has to be added to the container before it is returned, since the pager
            // finds it through isViewFromObject.
            container.addView(viewRoot);
            return viewRoot;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // The pager calls this for the page in focus, which keeps currentIndex up to date for
            // onResume.
            currentIndex = position;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the root view that instantiateItem added and returned as this page's key.
            container.removeView((View) object);
        }
    }
}
