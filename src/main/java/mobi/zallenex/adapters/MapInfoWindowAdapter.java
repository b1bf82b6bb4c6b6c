/*
 * Builds custom map info windows for markers whose MapItem, looked up by marker id, is an Incident
 * or an AED. An incident window is filled synchronously and also marks the incident as selected in
 * the optional map fragment. An AED window shows the name, description, access and hours, and may
 * start two asynchronous loads: Google Places opening hours and the AED photo. Each load stores
 * its result on the AED and calls marker.showInfoWindow, which runs getInfoWindow again so the
 * stored value appears. Any other marker gets null and keeps the map's default window.
 */
package mobi.zallenex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Map;

import mobi.zallenex.R;
import mobi.zallenex.fragments.IncidentMapFragment;
import mobi.zallenex.models.AED;
import mobi.zallenex.models.MapItem;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.GooglePlacesResponse;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Maps marker ids to the item each marker represents; getInfoWindow only reads it.
     */
    private Map<String, MapItem> itemMap;
    private Context context;
    /**
     * May be null; with the two-argument constructor, selection is not reported anywhere.
     */
    private IncidentMapFragment mapFragment;
    /**
     * Holds a strong reference to the current Picasso target, since Picasso keeps only weak
     * references to Target objects and an unreferenced target could be collected before the image
     * arrives.
     */
    private Target aedImageTarget;

    public MapInfoWindowAdapter(Map<String, MapItem> itemMap, Context context) {
        this (itemMap, context, null);
    }

    public MapInfoWindowAdapter(Map<String, MapItem> itemMap, Context context, IncidentMapFragment mapFragment) {
        this.itemMap = itemMap;
        this.context = context;
        this.mapFragment = mapFragment;
    }

    /**
     * Returning null here while getInfoWindow returns a view makes the map use that view as the
     * whole window. When both return null, the map draws its default window.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;    
    }

    /**
     * Runs each time the window opens or is shown again. A fresh view is inflated on every call,
     * so nothing carries over from an earlier call. The marker and context are final so the
     * callbacks below can reopen the window.
     */
    @Override
    public View getInfoWindow(final Marker marker) {
        LayoutInflater inflater =  (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        final Context context = this.context;
        final View v;

        MapItem mapItem = itemMap.get(marker.getId());

        if (mapItem instanceof Incident) {
            if (mapFragment != null) {
                mapFragment.setSelectedIncident(((Incident)mapItem).getIncidentId());
            }
            v = inflater.inflate(R.layout.incident_map_item, null);
            Incident incident = (Incident)mapItem;
            
            int iconResource =
                    IncidentType.getIcon(this.context, IncidentType.IconType.LIST, incident.getIncidentType());
            ((ImageView)v.findViewById(R.id.map_item_icon)).setImageResource(iconResource);

            int alarmLevelResourceId = incident.getAlarmLevelIcon(this.context);
            // Zero means there is no alarm level; the freshly inflated view needs no clearing.
            if (alarmLevelResourceId != 0) {
                ((ImageView)v.findViewById(R.id.map_item_alarm_level)).setImageResource(alarmLevelResourceId);
            }
            
            ((TextView)v.findViewById(R.id.map_item_line1)).setText(incident.getIncidentTypeDescription(this.context));
            ((TextView)v.findViewById(R.id.map_item_line2)).setText(incident.getAddress());
            ((TextView)v.findViewById(R.id.map_item_line3)).setText(incident.getFormattedUnits());

            ((TextView)v.findViewById(R.id.map_item_time)).setText(incident.getTime());
            ((TextView)v.findViewById(R.id.map_item_pretty_date)).setText(
                    Util.formatPrettyDaySpan(context, incident.getCallReceivedTime()));

            TextView durationView = (TextView)v.findViewById(R.id.map_item_line4_optional);
            // The optional duration line is hidden entirely when empty, so it takes no space in
            // the window.
            if (Util.isNullOrEmpty(incident.getDuration())) {
                durationView.setVisibility(View.GONE);
            } else {
                durationView.setText(incident.getDuration());
                durationView.setVisibility(View.VISIBLE);
            }

        } else if (mapItem instanceof AED) {
            v = inflater.inflate(R.layout.incident_aed_item, null);
            final AED aed = (AED)mapItem;

            ((TextView)v.findViewById(R.id.map_aed_name)).setText(aed.getName());
            ((TextView)v.findViewById(R.id.map_aed_desc))
                    .setText(aed.getDescription() == null ? "" : aed.getDescription().toUpperCase());

            // A private AED shows the private label and the private icon, or its bleeding-kit
            // variant when it has a kit. A public AED with a kit gets the kit icon; otherwise the
            // layout's default icon stays. When an open string exists, the hours and the more-info
            // hint are shown; otherwise the hours text and clock are hidden.
            if (aed.getIsPrivate() || !Util.isNullOrEmpty(aed.getOpenStr())) {
                if (aed.getIsPrivate()) {
                    // show the private access label
                    v.findViewById(R.id.map_aed_private).setVisibility(View.VISIBLE);
                    if (aed.hasBleedingControlKit()) {
                        ((ImageView)v.findViewById(R.id.aed_icon)).setImageDrawable(
                                context.getResources().getDrawable(R.drawable.mapview_aed_icon_bleeding_kit_private));
                    } else {
                        ((ImageView)v.findViewById(R.id.aed_icon)).setImageDrawable(
                                context.getResources().getDrawable(R.drawable.mapview_aed_icon_private));
                    }
                } else if (aed.hasBleedingControlKit()) {
                    ((ImageView)v.findViewById(R.id.aed_icon)).setImageDrawable(
                            context.getResources().getDrawable(R.drawable.mapview_aed_icon_bleeding_kit));
                }

                if (!Util.isNullOrEmpty(aed.getOpenStr())) {
                    ((TextView)v.findViewById(R.id.map_aed_hours)).setText(aed.getOpenStr());
                    v.findViewById(R.id.more_info_txt).setVisibility(View.VISIBLE);
                } else {
                    // hide if empty
                    v.findViewById(R.id.map_aed_hours).setVisibility(View.GONE);
                    v.findViewById(R.id.clock).setVisibility(View.GONE);
                }
            } else {
                // When the AED is neither private nor has hours, only the kit icon may change, and
                // the more-info hint is hidden.
                if (aed.hasBleedingControlKit()) {
                    ((ImageView)v.findViewById(R.id.aed_icon)).setImageDrawable(
                            context.getResources().getDrawable(R.drawable.mapview_aed_icon_bleeding_kit));
                }
                v.findViewById(R.id.more_info_txt).setVisibility(View.GONE);
            }

            // Hours are requested only for AEDs with a place id, and only until a request
            // succeeds, because hoursRequested is set only in success. After a failure the flag
            // stays false, so the next opening tries again.
            if (!Util.isNullOrEmpty(aed.getPlacedID())) {
                // check google for opening hours
                if (!aed.hoursRequested()) {
                    RestClient.getGoogleAPIServiceAPIService().isOpenNow(aed.getPlacedID(), new Callback<GooglePlacesResponse>() {
                        @Override
                        public void success(GooglePlacesResponse s, Response r) {
                            // Set first, so later openings skip the request even when the place
                            // lists no hours.
                            aed.setHoursRequested(true);
                            CustomEvent googlePlacesEvent = new CustomEvent("View AED with Google Place");
                            // When hours are listed, the open string becomes the localized
                            // open-now or closed-now text. Otherwise the open string is left
                            // unchanged and the event records "Not Listed".
                            if (s.hasHours()) {
                                if (s.isOpenNow()) {
                                    aed.setOpenStr(context.getResources().getString(R.string.Respond_Map_AED_OpenNow));
                                    googlePlacesEvent.putCustomAttribute("Was Open", "True");
                                } else {
                                    aed.setOpenStr(context.getResources().getString(R.string.Respond_Map_AED_ClosedNow));
                                    googlePlacesEvent.putCustomAttribute("Was Open", "False");
                                }

                            } else {
                                googlePlacesEvent.putCustomAttribute("Was Open", "Not Listed");
                            }
                            Answers.getInstance().logCustom(googlePlacesEvent);
                            // An info window is drawn as a snapshot, so reopening it is what makes
                            // the new hours text visible.
                            marker.showInfoWindow();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            Crashlytics.log(Log.ERROR, "GeneralLog", error.toString());
                        }
                    });
                }
            }

            // A bitmap cached on the AED by an earlier load is shown at once, and the image view
            // is made visible only in that case.
            Bitmap aedBitmap = aed.getImageBitmap();
            if (aedBitmap != null) {
                ((ImageView)v.findViewById(R.id.map_aed_img)).setImageBitmap(aedBitmap);
                v.findViewById(R.id.map_aed_img).setVisibility(View.VISIBLE);
            }
            // load the image
            if (!Util.isNullOrEmpty(aed.getImageStr()) && aedBitmap == null) {
                // The photo is fetched only when the AED has an image string and no cached bitmap.
                // On load, the bitmap is cached on the AED and the window is reopened so the
                // branch above shows it.
                RestClient.getPulsePointImageLoader(context).load(RestClient.getPulsePointImageURL(
                            aed.getImageStr(), context, 50)).into(aedImageTarget = new Target() {
                    @Override
                    public void onPrepareLoad(Drawable d) {}
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                        aed.setImageBitmap(bitmap);
                        marker.showInfoWindow();
                    }
                    @Override
                    public void onBitmapFailed(Drawable drawable) {
                        // A failure is only logged. No bitmap is cached, so a later opening starts
                        // the load again.
                        Crashlytics.log(Log.ERROR, "GeneralLog", String.valueOf(drawable));
                    }
                });
            }
        } else {
            // Other item types, and marker ids that are absent from the map, fall back to the
            // default window.
            v = null;
        }
        return v;
    }
}
