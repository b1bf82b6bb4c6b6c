/*
 * Shows a profile screen for one map layer item, built from values passed in the launching intent.
 * The screen has a swipeable pager of images that always ends with a map page, a list of non-empty
 * key/value info rows, and one button per pre-plan attachment. onCreate reads the extras and
 * splits the attachments into images and pre-plans. It hands the image file names, location and
 * icon type to the pager adapter, then inflates the info rows and buttons into the two bound
 * layouts. Each button opens PrePlanActivity for its own attachment.
 */
package mobi.zallenex.ui.views.stations;

import android.content.Intent;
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

    @BindView(R.id.station_images_pager)
    ViewPager2 stationImagesPager;

    @BindView(R.id.tab_layout)
    TabLayout tabLayout;

    @BindView(R.id.map_layer_item_info_content)
    LinearLayout mapLayerItemInfoContent;

    @BindView(R.id.map_layer_item_info_buttons)
    LinearLayout mapLayerItemInfoButtons;

    /**
     * Intent extra keys that StationListActivity fills from a Station; name, location and icon
     * type are read back as strings, while info and attachments are read as serializables.
     */
    public static final String MAP_LAYER_NAME_KEY = "key.map.layer.name";
    public static final String MAP_LAYER_INFO_KEY = "key.map.layer.info";
    public static final String MAP_LAYER_ATTACHMENT_KEY = "key.map.layer.attachment";
    public static final String MAP_LAYER_LATLNG_KEY = "key.map.layer.latlng";
    public static final String MAP_LAYER_ICON_TYPE_KEY = "key.map.layer.icon.type";

    private StationImagePagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_profile);
        ButterKnife.bind(this);

        pagerAdapter = new StationImagePagerAdapter(this);
        stationImagesPager.setAdapter(pagerAdapter);
        // The tab strip follows the pager, one indicator per page, and the empty configure
        // callback leaves the tabs without text. Passing true makes the mediator rebuild the tabs
        // when the adapter reports a change, which matters because updateItems runs after attach.
        new TabLayoutMediator(tabLayout, stationImagesPager, true,
            (tab, position) -> {}
        ).attach();
        
        // get all the necessary bundled properties
        String name = getIntent().getExtras().getString(MAP_LAYER_NAME_KEY);
        // Unchecked casts: the info extra must be a HashMap of strings and the attachments extra
        // an ArrayList of attachments, or a ClassCastException is thrown here.
        HashMap<String, String> infoMap = (HashMap<String, String>)getIntent().getExtras().getSerializable(MAP_LAYER_INFO_KEY);
        ArrayList<MapLayerItem.Attachment> attachments = (ArrayList<MapLayerItem.Attachment>)getIntent().getExtras().getSerializable(MAP_LAYER_ATTACHMENT_KEY);
        String latlng = getIntent().getExtras().getString(MAP_LAYER_LATLNG_KEY);
        String iconType = getIntent().getExtras().getString(MAP_LAYER_ICON_TYPE_KEY);

        initHeader(name);

        // Attachments flagged as pre-plan become buttons; every other attachment is treated as an
        // image, and only its file name reaches the pager.
        ArrayList<MapLayerItem.Attachment> prePlanAttachments = new ArrayList<>();
        ArrayList<String> stationImages = new ArrayList<>();
        
        // create any images and pre-plan buttons
        if(attachments != null){
            for(MapLayerItem.Attachment attachment : attachments){
                // separate the pre-plan links 
                if(attachment.isPrePlan()){
                    prePlanAttachments.add(attachment);
                }else{
                    stationImages.add(attachment.getFileName());
                }
            }
        }
        // Called even with no images, so the pager still has its single map page; for example, 3
        // images give 4 pages, with the map last.
        pagerAdapter.updateItems(stationImages, latlng, iconType);
        // The tabs are only made visible when there is something besides the map page to swipe
        // through; otherwise they keep the visibility set in the layout.
        if(stationImages.size() > 0){
            tabLayout.setVisibility(View.VISIBLE);
        }

        // create any map layer information
        if(infoMap != null){
            // HashMap iteration order is not defined, so rows may appear in any order; a key whose
            // value is null or empty gets no row.
            for(String key : infoMap.keySet()){
                if(infoMap.get(key) != null && !infoMap.get(key).isEmpty()) {
                    createMapLayerInfo(key, infoMap.get(key));
                }
            }
        }

        // create any buttons for pre-plan links
        for(MapLayerItem.Attachment attachment : prePlanAttachments){
            createPrePlanButtons(attachment);
        }
    }

    /**
     * Inflates one key/value row without a parent and appends it to the info layout, so rows stack
     * in call order.
     */
    public void createMapLayerInfo(String key, String value){
        View layerInfoView = getLayoutInflater().inflate(R.layout.list_item_map_layer_info, null);
        TextView keyView = (TextView)layerInfoView.findViewById(R.id.map_layer_item_key);
        keyView.setText(key);
        TextView valueView = (TextView)layerInfoView.findViewById(R.id.map_layer_item_value);
        valueView.setText(value);
        mapLayerItemInfoContent.addView(layerInfoView);
    }

    public void createPrePlanButtons(MapLayerItem.Attachment attachment){
        // A view created in code takes no style from XML, so wrapping the activity in the button
        // style theme is what gives the new Button its look.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this, R.style.PulsePoint_Button_Primary);
        Button btnPrePlan = new Button(contextThemeWrapper);
        btnPrePlan.setText(attachment.getName());
        // The lambda captures this attachment, so each button opens its own document. The file
        // name goes in as the document URI, and the name becomes both the title and, in
        // PrePlanActivity, the cache file name.
        btnPrePlan.setOnClickListener(view -> {
            Intent intent = new Intent(MapLayerItemProfileActivity.this, PrePlanActivity.class);
            intent.putExtra(PrePlanActivity.DOCUMENT_URI_KEY, attachment.getFileName());
            intent.putExtra(PrePlanActivity.DOCUMENT_TITLE_KEY, attachment.getName());
            startActivity(intent);
        });
        mapLayerItemInfoButtons.addView(btnPrePlan);
    }

    // pager adapter for station images and a map segment
    private class StationImagePagerAdapter extends FragmentStateAdapter {

        /**
         * Starts empty, so before updateItems runs the adapter reports one page, the map.
         */
        private ArrayList<String> stationImages = new ArrayList<>();
        private String latlng;
        private String iconType;

        public StationImagePagerAdapter(FragmentActivity fa){
            super(fa);
        }

        /**
         * Replaces the list by reference rather than copying it, then tells the pager that every
         * page may have changed.
         */
        public void updateItems(ArrayList<String> stationImages, String latlng, String iconType){
            this.stationImages = stationImages;
            this.latlng = latlng;
            this.iconType = iconType;
            this.notifyDataSetChanged();
        }
        
        // generate either a new image fragment, or a new map fragment (for the last item)
        @Override
        public Fragment createFragment(int position) {
            // Positions 0 to size-1 are images, and the position equal to size is the map; with 2
            // images, position 2 returns the map fragment.
            return position >= this.stationImages.size() ?
                StationMapFragment.newInstance(latlng, iconType) :
                StationImageFragment.newInstance(this.stationImages.get(position));
        }

        @Override
        public int getItemCount() {
            // The extra page is the map, so the count is never below one.
            return this.stationImages.size() + 1;
        }
    }
}
