/*
 * Balloon map overlay that draws one pin per AEDInfo in a list that can be replaced. Items are
 * built on demand by index through createItem. size reports zero until a list is set, so the
 * populate call in the constructor creates no items.
 */
package mobi.zallenex.incidents;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.util.List;

public class AedOverlay extends BalloonItemizedOverlay<OverlayItem> {
    private List<AEDInfo> aedList;

    public List<AEDInfo> getAedList() {
        return aedList;
    }

    public void setAedList(List<AEDInfo> aedList) {
        this.aedList = aedList;
        // Focus is cleared before populate because the previously focused index may not exist in
        // the new list.
        setLastFocusedIndex(-1);
        populate();
    }

    public AedOverlay(Drawable defaultMarker, MapView mapView) {
        super(boundCenterBottom(defaultMarker), mapView);
        populate();
        setBalloonBottomOffset(20);
    }

    protected OverlayItem createItem(int i) {
        AEDInfo aedInfo = aedList.get(i);
        OverlayItem overlayItem = new OverlayItem(new GeoPoint(aedInfo.getLatitude(), aedInfo.getLongitude()), aedInfo
                .getName(), aedInfo.getDescription());
        return overlayItem;
    }

    public int size() {
        return aedList == null ? 0 : aedList.size();
    }

    public void hideBalloon() {
        super.hideBalloon();
    }
}
