/*
 * Shows incident pins on the map and opens a slide-up details dialog for the chosen pin. Two lists
 * are kept in step: the incident records and the overlay items built from them, both appended in
 * the same order. New data comes in through addOverlayItems, which skips ids it already holds.
 * After any change to the items, refresh must run so the base overlay re-reads size and
 * createItem. A tap, or a call to focus, goes to the base tap handling and then to onBalloonTap,
 * which records the open item in currentItem and shows its dialog.
 */
package mobi.zallenex.incidents;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.readystatesoftware.mapviewballoons.BalloonItemizedOverlay;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mobi.zallenex.R;
import mobi.zallenex.utils.UiUtils;

/**
 * Map overlay for incident pins
 *
 */
class IncidentOverlays extends BalloonItemizedOverlay<IncidentOverlays.IncidentOverlayItem> {

    private static final String TAG = IncidentOverlays.class.getName();
    /**
     * Item whose details dialog is open, or null; the dialog's cancel listener resets it to null.
     */
    private IncidentOverlayItem currentItem;
    /**
     * Backs size and createItem, so indexes the base overlay passes in are positions in this list.
     */
    private List<IncidentOverlayItem> overlayItems = Collections.synchronizedList(new ArrayList<IncidentOverlayItem>());
    /**
     * Incident records by id; used to skip duplicates and to look up an item's details when its
     * balloon is tapped.
     */
    private IncidentInfoList incidents = new IncidentInfoList();
    private final IncidentsMapActivity mapActivity;
    /**
     * Dialog for currentItem; replaced on each new balloon tap and set to null when cancelled.
     */
    private Dialog detailsDialog;

    /**
     * Constructor
     *
     * @param mapView
     */
    public IncidentOverlays(MapView mapView, Drawable defaultMarker, IncidentsMapActivity incidentsMapActivity) {
        // Bottom-centre bounds place the pin's tip on the incident's point instead of the
        // drawable's middle.
        super(boundCenterBottom(defaultMarker), mapView);
        // Raises the balloon 60 pixels so it sits above the pin instead of covering it.
        setBalloonBottomOffset(60);
        this.mapActivity = incidentsMapActivity;
        // The base overlay expects populate before it draws; here it records zero items.
        populate();
    }

    /**
     * Linear search by incident id; only the first match is tapped and opened, and an unknown id
     * does nothing.
     */
    public void focus(String incidentId) {
        for (int i = 0; i < overlayItems.size(); i++) {
            if (overlayItems.get(i).getIncidentId().equals(incidentId)) {
                onTap(i);
                onBalloonTap(i, overlayItems.get(i));
                break;
            }
        }
    }

    GeoPoint getIncidentLocation(String incidentId) {
        IncidentInfo incident = incidents.getIncident(incidentId);
        // Returns null for an id not held by this overlay, so callers must check before moving the
        // map.
        return incident != null ? new GeoPoint(incident.getLatitudeE6(), incident.getLongitudeE6()) : null;
    }

    void addOverlayItems(IncidentInfoList incidents) {
        // An id already held is skipped, so downloading the same list again adds no duplicate
        // pins.
        for (IncidentInfo incident : incidents.getAllIncidents()) {
            IncidentInfo found = this.incidents.getIncident(incident.getIncidentId());
            if (found == null) {
                this.incidents.add(incident);
                addOverlayItem(incident);
            }
        }
        refresh();
    }

    void clear() {
        // Replaces the records instead of emptying them, then clears the items so both lists start
        // again from zero.
        incidents = new IncidentInfoList();
        overlayItems.clear();
        refresh();
    }

    void addOverlayItem(IncidentInfo incident) {
        IncidentOverlayItem overlayItem = new IncidentOverlayItem(new GeoPoint(incident.getLatitudeE6(), incident.getLongitudeE6()),
                incident.getIncidentTypeDescription(), incident.getFormattedAddress(), incident.getIncidentId());
        try {
            // Each pin uses its incident's own small icon; if the file cannot be read, a toast is
            // shown and the pin keeps the default marker.
            overlayItem.setMarker(boundCenterBottom(incident.getSmallIcon(mapActivity)));
        } catch (IOException e) {
            UiUtils.showToastErrorMessage("Unable to read file: " + e.getMessage(), e, mapActivity);
        }
        overlayItems.add(overlayItem);
    }

    @Override
    protected IncidentOverlayItem createItem(int index) {
        return overlayItems.get(index);
    }

    @Override
    public int size() {
        return overlayItems.size();
    }

    @Override
    protected boolean onTap(int index) {
        boolean retVal;
        // The record at the same index as the tapped item is compared, which works because records
        // and items are appended together. Tapping the incident whose dialog is open leaves it
        // open; any other tap cancels it, and the cancel listener also clears currentItem.
        if (currentItem != null && incidents.get(index) != null && currentItem.getIncidentId().equals(incidents.get(index).getIncidentId())) {
            retVal = super.onTap(index);
        } else {
            if (detailsDialog != null) {
                detailsDialog.cancel();
            }
            retVal = super.onTap(index);
        }
        return retVal;
    }

    @Override
    protected boolean onBalloonTap(int index, IncidentOverlayItem item) {
        boolean retVal;
        // A repeat tap on the open item returns false and leaves the dialog as it is.
        if (item.equals(this.currentItem)) {
            retVal = false;
        } else {
            if (detailsDialog != null) {
                // Dismiss, unlike cancel, does not call the cancel listener, so currentItem is set
                // straight away below.
                detailsDialog.dismiss();
            }
            this.currentItem = item;
            IncidentInfo incident = incidents.getIncident(item.getIncidentId());
            if (incident != null) {
                detailsDialog = UiUtils.createSlideUpDialog(R.layout.incident_list_item, mapActivity);
                detailsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clearing both lets the next tap on this same item open a new dialog.
                        detailsDialog = null;
                        currentItem = null;
                    }
                });
                IncidentListActivity.setIncidentInfo(incident, detailsDialog.findViewById(R.id.incident_details_root), mapActivity);

                detailsDialog.show();
                retVal = true;
            } else {
                retVal = false;
            }
        }
        return retVal;
    }

    /**
     * Returns the position of the original point in microdegrees
     *
     * @param degree
     * @return
     */
    static int normalize(double degree) {
        // Scales degrees to microdegrees and truncates toward zero, e.g. 37.7749 gives 37774900.
        return (degree == Double.NaN) ? 0 : Double.valueOf(degree * 1e6).intValue();
    }

    public static Drawable boundCenterBottom(Drawable pushpin) {
        return ItemizedOverlay.boundCenterBottom(pushpin);
    }

    protected void refresh() {
        // Clears the base overlay's remembered focus, which could otherwise point at an index that
        // changed.
        setLastFocusedIndex(-1);
        populate();
    }

    /**
     * Overlay item that carries the id of its incident
     *
     */
    public static class IncidentOverlayItem extends OverlayItem {

        /**
         * Ties the pin to its incident so taps can look up the full record and focus can find it.
         */
        private final String incidentId;

        /**
         * Constructor
         *
         * @param geoPoint
         * @param name
         * @param description
         * @param incidentId
         */
        public IncidentOverlayItem(GeoPoint geoPoint, String name,
                                   String description, String incidentId) {
            super(geoPoint, name, description);
            this.incidentId = incidentId;
        }

        /**
         * @return the incidentId
         */
        public String getIncidentId() {
            return incidentId;
        }
    }

}
