/*
 * Shows the profile screen for one map-layer item. onCreate reads the item's name, id,
 * coordinates, icon type, a key-value info map and a list of attachments from the intent extras,
 * then sorts the attachments. Media attachments fill a ViewPager2 of image and video pages, and a
 * map page always comes last. Info entries with non-empty values become key-value rows, and
 * pre-plan attachments become buttons that open PrePlanActivity.
 */
package mobi.zallenex.ui.views.maplayers;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.HashMap;

import mobi.zallenex.R;
import mobi.zallenex.models.MapLayerItem;
import mobi.zallenex.ui.views.BaseActivity;

public class MapLayerItemProfileActivity extends BaseActivity {
    public static final String MAP_LAYER_LATLNG_KEY = "key.map.layer.latlng";
    public static final String MAP_LAYER_ICON_TYPE_KEY = "key.map.layer.icon.type";
    public static final String MAP_LAYER_NAME_KEY = "key.map.layer.name";
    public static final String MAP_LAYER_ID_KEY = "key.map.layer.id";

    /**
     * These extras hold a HashMap of label to value and an ArrayList of attachments, and both are
     * read back with getSerializable.
     */
    public static final String MAP_LAYER_INFO_KEY = "key.map.layer.info";
    public static final String MAP_LAYER_ATTACHMENT_KEY = "key.map.layer.attachment";

    private MapItemImagePagerAdapter pagerAdapter;

    @BindView(R.id.maplayeritem_images_pager)
    ViewPager2 imagesPager;
    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    @BindView(R.id.map_layer_item_info_content)
    LinearLayout mapLayerItemInfoContent;

    @BindView(R.id.map_layer_item_info_buttons)
    LinearLayout mapLayerItemInfoButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maplayeritem_profile);
        ButterKnife.bind(this);

        pagerAdapter = new MapItemImagePagerAdapter(this);
        imagesPager.setAdapter(pagerAdapter);
        // Links the tabs to the pager. The true argument rebuilds the tabs when the adapter's data
        // changes, and the empty lambda leaves each tab without text or icon.
        new TabLayoutMediator(
                tabLayout,
                imagesPager,
                true, (tab, position) -> {
                }
            ).attach();

        String mapLayerName = getIntent().getExtras().getString(MAP_LAYER_NAME_KEY);
        String mapLayerId = getIntent().getExtras().getString(MAP_LAYER_ID_KEY);

        HashMap<String, String> mapLayerInfo = (HashMap<String, String>)getIntent().getExtras().getSerializable(MAP_LAYER_INFO_KEY);
        ArrayList<MapLayerItem.Attachment> mapLayerItemAttachments = (ArrayList<MapLayerItem.Attachment>)getIntent().getExtras().getSerializable(MAP_LAYER_ATTACHMENT_KEY);

        String latlng = getIntent().getExtras().getString(MAP_LAYER_LATLNG_KEY);
        String iconType = getIntent().getExtras().getString(MAP_LAYER_ICON_TYPE_KEY);

        initHeader(mapLayerName);

        // Pre-plan is checked first, so an attachment that is both pre-plan and media becomes a
        // button, and one that is neither is dropped.
        ArrayList<MapLayerItem.Attachment> preplanAttachments = new ArrayList<>();
        ArrayList<MapLayerItem.Attachment> mediaAttachments = new ArrayList<>();

        if(mapLayerItemAttachments != null) {
            for (MapLayerItem.Attachment a : mapLayerItemAttachments) {
                if (a.isPrePlan()) {
                    preplanAttachments.add(a);
                } else if (a.isMediaType()) {
                    mediaAttachments.add(a);
                }
            }
        }

        // Called even when there is no media, so the pager still gets its single map page.
        pagerAdapter.updateItems(mediaAttachments, latlng, iconType, mapLayerName);

        // The tab layout is made visible only when there are media pages; with the map page alone
        // it keeps the visibility set in the layout.
        if(mediaAttachments.size() > 0) {
            tabLayout.setVisibility(View.VISIBLE);
        }

        if(mapLayerInfo != null) {
            // Rows appear in HashMap iteration order, which need not match insertion order; null
            // or empty values are skipped.
            for(String key : mapLayerInfo.keySet()) {
                if(mapLayerInfo.get(key) != null && !mapLayerInfo.get(key).isEmpty()) {
                    createMapLayerInfo(key, mapLayerInfo.get(key));
                }
            }
        }

        for(MapLayerItem.Attachment a : preplanAttachments) {
            createPrePlanButtons(mapLayerId, a);
        }
    }

    public void createMapLayerInfo(String key, String value) {
        // Inflated without a parent, so the layout parameters on the row's root in XML are not
        // applied, and addView gives it the container's defaults.
        View mapLayerInfoView = getLayoutInflater().inflate(R.layout.list_item_map_layer_info, null);

        TextView mapLayerItemKey = mapLayerInfoView.findViewById(R.id.map_layer_item_key);
        TextView mapLayerItemValue = mapLayerInfoView.findViewById(R.id.map_layer_item_value);

        mapLayerItemKey.setText(key);
        mapLayerItemValue.setText(value);

        mapLayerItemInfoContent.addView(mapLayerInfoView);
    }

    public void createPrePlanButtons(String layerId, MapLayerItem.Attachment attachment) {
        // The themed wrapper applies the primary button style, and the tint then forces a white
        // background.
        Button button = new Button(new ContextThemeWrapper(this, R.style.PulsePoint_Button_Primary));
        button.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        button.setText(attachment.getName());
        button.setOnClickListener(v -> {
            Intent viewPreplanIntent = new Intent(MapLayerItemProfileActivity.this, PrePlanActivity.class);
            viewPreplanIntent.putExtra("key.map.layer.preplan.url", attachment.getFileName());
            viewPreplanIntent.putExtra("key.map.layer.preplan.title", attachment.getName());

            // Combines the layer id and the attachment name, e.g. layer "12" and attachment "Floor
            // 1" give "12-Floor 1".
            viewPreplanIntent.putExtra("key.map.layer.preplan.id", layerId + "-" + attachment.getName());

            startActivity(viewPreplanIntent);
        });
        mapLayerItemInfoButtons.addView(button);
    }

    /**
     * Positions below the media count map to media attachments, and the last position maps to the
     * map page.
     */
    private class MapItemImagePagerAdapter extends FragmentStateAdapter {
        private ArrayList<MapLayerItem.Attachment> mediaAttachments = new ArrayList<>();
        private String latlng;
        private String iconType;
        private String name;
        private Activity activity;

        public MapItemImagePagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
            activity = fragmentActivity;
        }

        public void updateItems(ArrayList<MapLayerItem.Attachment> mediaAttachments,
                                String latlng,
                                String iconType,
                                String name) {
            this.mediaAttachments = mediaAttachments;
            this.latlng = latlng;
            this.iconType = iconType;
            this.name = name;
            // Tells the pager to rebuild its pages from the new list.
            this.notifyDataSetChanged();
        }

        @Override
        public Fragment createFragment(int position) {
            // With two media attachments, positions 0 and 1 are media pages and position 2 is the
            // map.
            if(position >= mediaAttachments.size()) {
                // map fragment
                return MapLayerItemMapFragment.newInstance(latlng, iconType, name);
            } else {
                MapLayerItem.Attachment attachment = mediaAttachments.get(position);
                // Videos get a player page, and every other media attachment loads as an image
                // with its refresh period.
                if (attachment.isVideoType()) {
                    return MapLayerItemVideoFragment.newInstance(attachment.getMediaURL(activity));
                } else {
                    return MapLayerItemImageFragment.newInstance(attachment.getMediaURL(activity), attachment.refresh);
                }
            }
        }

        @Override
        public int getItemCount() {
            // add one for map view
            return mediaAttachments.size() + 1;
        }
    }
}
