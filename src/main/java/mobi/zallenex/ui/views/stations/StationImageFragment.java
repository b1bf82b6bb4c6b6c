/*
 * One pager page showing a single station image. The file name travels in the fragment arguments
 * and is read in onCreate. onCreateView then loads it into the image view through RestClient's
 * image loader and URL helper.
 */
package mobi.zallenex.ui.views.stations;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import mobi.zallenex.R;
import mobi.zallenex.services.RestClient;

public class StationImageFragment extends Fragment {

    private String stationImage;

    // create the new fragment with station image filename
    public static StationImageFragment newInstance(String stationImage) {
        StationImageFragment fragment = new StationImageFragment();
        // Arguments, unlike constructor fields, are restored when the system recreates the
        // fragment, so the file name survives recreation.
        Bundle args = new Bundle();
        args.putString("stationImage", stationImage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.stationImage = getArguments().getString("stationImage");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the pager attaches the view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.pager_station_image_view, container, false);
        // load the station image 
        ImageView img = (ImageView) rootView.findViewById(R.id.station_imageview);
        RestClient.getPulsePointImageLoader(getActivity())
            .load(RestClient.getPulsePointImageURL(stationImage, getActivity(), 110))
            .into(img);
        return rootView;
    }
}
