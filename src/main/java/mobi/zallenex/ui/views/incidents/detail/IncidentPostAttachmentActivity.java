package mobi.zallenex.ui.views.incidents.detail;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import mobi.zallenex.R;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.ui.views.maplayers.MapLayerItemImageFragment;

/**
 * Shows the images attached to an incident post, one page each, opening at the one that was
 * tapped. Tapping a page opens that image full screen, where it can be zoomed.
 */
public class IncidentPostAttachmentActivity extends BaseActivity {

    /**
     * Intent extra key for the image URLs of the post's attachments, in the post's order.
     */
    public static final String ATTACHMENT_PATHS_KEY = "key.incident.post.attachment";

    /**
     * Intent extra key for the index of the image to open at.
     */
    public static final String ATTACHMENT_POSITION_KEY = "key.incident.post.attachment.position";

    @BindView(R.id.incident_post_attachment_pager)
    ViewPager2 attachmentPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incident_post_attachment);
        ButterKnife.bind(this);
        initHeader("");

        ArrayList<String> paths = getIntent().getStringArrayListExtra(ATTACHMENT_PATHS_KEY);
        attachmentPager.setAdapter(new AttachmentPagerAdapter(this, paths));
        // ViewPager2 clamps the index to the pages it has, so an out-of-range position opens the
        // nearest image.
        attachmentPager.setCurrentItem(getIntent().getIntExtra(ATTACHMENT_POSITION_KEY, 0), false);
    }

    private static class AttachmentPagerAdapter extends FragmentStateAdapter {
        private final ArrayList<String> paths;

        AttachmentPagerAdapter(FragmentActivity fragmentActivity, ArrayList<String> paths) {
            super(fragmentActivity);
            this.paths = paths;
        }

        @Override
        public Fragment createFragment(int position) {
            // A refresh of -1 loads the image once, with no timed reload.
            return MapLayerItemImageFragment.newInstance(paths.get(position), -1);
        }

        @Override
        public int getItemCount() {
            return paths.size();
        }
    }
}
