/* Stand-in for the MapView balloons library's BalloonItemizedOverlay (com.readystatesoftware.mapviewballoons): an ItemizedOverlay that, when an item is tapped, shows a balloon (title and snippet) above it on the MapView and hands a tap on the balloon to onBalloonTap. */
package com.readystatesoftware.mapviewballoons;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {

    private final MapView mapView;
    private int balloonBottomOffset;
    private TextView balloon;

    public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        super(defaultMarker);
        this.mapView = mapView;
    }

    /** Pixels between the item's point and the balloon's bottom. */
    public void setBalloonBottomOffset(int pixels) {
        balloonBottomOffset = pixels;
    }

    @Override
    protected boolean onTap(int index) {
        super.onTap(index);
        showBalloon(index);
        return true;
    }

    /** The balloon of the item at index was tapped; true if handled. */
    protected boolean onBalloonTap(int index, Item item) {
        return false;
    }

    protected void hideBalloon() {
        if (balloon != null) {
            mapView.removeView(balloon);
            balloon = null;
        }
    }

    private void showBalloon(final int index) {
        hideBalloon();
        final Item item = getItem(index);
        StringBuilder text = new StringBuilder();
        if (item.getTitle() != null) {
            text.append(item.getTitle());
        }
        if (item.getSnippet() != null && item.getSnippet().length() > 0) {
            text.append(text.length() > 0 ? "\n" : "").append(item.getSnippet());
        }
        TextView view = new TextView(mapView.getContext());
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        view.setPadding(16, 12, 16, 12);
        view.setOnClickListener(v -> onBalloonTap(index, item));
        mapView.addView(view, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), 0, -balloonBottomOffset));
        balloon = view;
    }
}
