/*
 * Plays one video attachment inside the map-layer item pager. newInstance stores the URL in the
 * arguments and onCreate reads it back. onCreateView builds an ExoPlayer, attaches it to the
 * layout's player view and starts playback at once, and onDestroyView releases the player.
 */
package mobi.zallenex.ui.views.maplayers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import mobi.zallenex.R;

public class MapLayerItemVideoFragment extends Fragment {
    private String videoURL;

    private ExoPlayer player;
    private StyledPlayerView playerView;

    public static MapLayerItemVideoFragment newInstance(String url) {
        MapLayerItemVideoFragment fragment = new MapLayerItemVideoFragment();

        Bundle args = new Bundle();
        args.putString("mapitem_videoURL", url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            videoURL = getArguments().getString("mapitem_videoURL");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.pager_maplayeritem_video_view, container, false);

        // A new player is built each time the view is created, which pairs with the release in
        // onDestroyView.
        player = new ExoPlayer.Builder(getActivity()).build();
        playerView = rootView.findViewById(R.id.maplayeritem_video);
        playerView.setPlayer(player);

        MediaItem mediaItem = MediaItem.fromUri(videoURL);
        player.setMediaItem(mediaItem);
        // prepare loads the media and play starts it as soon as it is ready, so the video starts
        // without a tap.
        player.prepare();
        player.play();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        player.release();
    }
}
