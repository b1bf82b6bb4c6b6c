/*
 * Builds custom info windows for Google Map markers by looking up the marker's id in a shared map
 * of MapItem objects. Incidents and AEDs each get their own layout. Any other item type, or an
 * unknown marker, yields null, and the map then falls back to getInfoContents. For AEDs, the
 * opening status from Google Places and the image loaded through Picasso are stored on the AED
 * object, and marker.showInfoWindow() is called again. That call re-runs getInfoWindow, which
 * draws from the cached values. Info windows are drawn as a snapshot, so anything that arrives
 * later only appears after this redraw.
 */
package mobi.zallenex.ui.views.incidents.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Map;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.models.AED;
import mobi.zallenex.models.MapItem;
import mobi.zallenex.models.incident.Incident;
import mobi.zallenex.models.incident.IncidentType;
import mobi.zallenex.services.RestClient;
import mobi.zallenex.services.models.GooglePlacesResponse;
import mobi.zallenex.utils.FabricEventsTracker;
import mobi.zallenex.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    /**
     * Keyed by Marker.getId(). A marker missing from the map gives a null item, and neither branch
     * below runs.
     */
    private final Map<String, MapItem> itemMap;
    private final Context context;
    /**
     * Null when the two-argument constructor is used; otherwise it is told the selected incident
     * id every time an incident window is built.
     */
    private final IncidentMapFragment mapFragment;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target; a Target held only
     * by a local could be collected before the bitmap arrives. Each new AED image request replaces
     * the previous target.
     */
    private Target aedImageTarget;

    public MapInfoWindowAdapter(Map<String, MapItem> itemMap, Context context) {
        this(itemMap, context, null);
    }

    public MapInfoWindowAdapter(Map<String, MapItem> itemMap, Context context, IncidentMapFragment mapFragment){
        this.itemMap = itemMap;
        this.context = context;
        this.mapFragment = mapFragment;
    }

    @Override
    public View getInfoWindow(final Marker marker) {
        View v = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        MapItem mapItem = itemMap.get(marker.getId());
        if (mapItem instanceof Incident) {
            if (this.mapFragment != null) {
                mapFragment.setSelectedIncident(((Incident) mapItem).getIncidentId());
            }
            v = inflater.inflate(R.layout.map_incident_item, null);
            Incident incident = (Incident) mapItem;
            int iconResource = IncidentType.getIcon(context, IncidentType.IconType.LIST, incident.getIncidentType());
            ((ImageView) v.findViewById(R.id.map_item_icon)).setImageResource(iconResource);
            ((ImageView) v.findViewById(R.id.map_item_icon)).setColorFilter(context.getResources().getColor(R.color.PulsePoint_Blue_200), PorterDuff.Mode.SRC_ATOP); // icon should be Blue in general.

            int alarmLevelResourceId = incident.getAlarmLevelIcon(context);
            // A resource id of 0 means the incident has no alarm-level icon, so the image view
            // keeps its layout default.
            if(alarmLevelResourceId != 0) {
                ((ImageView) v.findViewById(R.id.map_item_alarm_level)).setImageResource(alarmLevelResourceId);
            }

            ((TextView) v.findViewById(R.id.map_incident_type)).setText(incident.getIncidentTypeDescription());

            ((TextView) v.findViewById(R.id.map_incident_address)).setText(incident.getAddress());
            ((TextView) v.findViewById(R.id.map_incident_units)).setText(incident.getFormattedUnits(context));
            ((TextView) v.findViewById(R.id.map_item_time)).setText(incident.getTime(DateFormat.is24HourFormat(context)));
            ((TextView) v.findViewById(R.id.map_item_pretty_date)).setText(Util.formatPrettyDaySpan(incident.getCallReceivedTime()));
            final TextView durationView = (TextView) v.findViewById(R.id.map_incident_duration);
            // Example: an empty duration hides the row entirely; a non-empty one is inserted into
            // the translated Respond_Incident_Duration text.
            if (Util.isNullOrEmpty(incident.getDuration())) {
                durationView.setVisibility(View.GONE);
            } else {
                durationView.setText(PulsepointApp.getTranslatedString(R.string.Respond_Incident_Duration, incident.getDuration()));
                durationView.setVisibility(View.VISIBLE);
            }
            if (!incident.isShareable()) {
                v.findViewById(R.id.incident_share_button).setVisibility(View.GONE);
            } else {
                v.findViewById(R.id.incident_share_button).setVisibility(View.VISIBLE);
            }
        } else if (mapItem instanceof AED) {
            v = inflater.inflate(R.layout.map_aed_item, null);
            final AED aed = (AED)mapItem;
            ((TextView) v.findViewById(R.id.map_aed_name)).setText(aed.getName());
            ((TextView) v.findViewById(R.id.map_aed_desc)).setText((aed.getDescription() == null ? "" : aed.getDescription().toUpperCase()));


            // Icon choice: private AEDs get the private icon or the private bleeding-kit icon, and
            // public AEDs with a kit get the kit icon. A public AED without a kit keeps the
            // layout's default icon. A non-empty open string shows the hours and more_info_txt; an
            // empty one hides the hours and clock. In the private-without-hours case,
            // more_info_txt is left as in the layout.
            if(aed.isPrivate() || !Util.isNullOrEmpty(aed.getOpenStr())) {
                if(aed.isPrivate()){
                    v.findViewById(R.id.map_aed_private).setVisibility(View.VISIBLE);
                    if(aed.hasBleedingControlKit()){
                        ((ImageView) v.findViewById(R.id.aed_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.mapview_aed_icon_bleeding_kit_private));
                    }else {
                        ((ImageView) v.findViewById(R.id.aed_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.mapview_aed_icon_private));
                    }
                }else{
                    if(aed.hasBleedingControlKit()){
                        ((ImageView) v.findViewById(R.id.aed_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.mapview_aed_icon_bleeding_kit));
                    }
                }

                if(!Util.isNullOrEmpty(aed.getOpenStr())){
                    ((TextView) v.findViewById(R.id.map_aed_hours)).setText(aed.getOpenStr());
                    v.findViewById(R.id.more_info_txt).setVisibility(View.VISIBLE);
                }else{
                    v.findViewById(R.id.map_aed_hours).setVisibility(View.GONE);
                    v.findViewById(R.id.clock).setVisibility(View.GONE);
                }

            }else{
                if(aed.hasBleedingControlKit()){
                    ((ImageView) v.findViewById(R.id.aed_icon)).setImageDrawable(context.getResources().getDrawable(R.drawable.mapview_aed_icon_bleeding_kit));
                }
                v.findViewById(R.id.more_info_txt).setVisibility(View.GONE);
            }
            // The Places request is made at most until one succeeds: success sets hoursRequested,
            // while failure only logs, so opening the window again retries. A success without
            // hours leaves the open string unchanged, but still stops further requests.
            if(!Util.isNullOrEmpty(aed.getPlacedID()) && !aed.hoursRequested()){
                RestClient.getGoogleAPIServiceAPIService().isOpenNow(aed.getPlacedID(), new Callback<GooglePlacesResponse>() {
                    @Override
                    public void success(GooglePlacesResponse googleResponse, Response response) {
                        aed.setHoursRequested();
                        FabricEventsTracker.logGooglePlaceAEDStatus(googleResponse);
                        if(googleResponse.hasHours()){
                            if(googleResponse.isOpenNow()){
                                aed.setOpenStr(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_OpenNow));
                            }else{
                                aed.setOpenStr(PulsepointApp.getTranslatedString(R.string.Respond_Map_AED_ClosedNow));
                            }
                        }

                        // Redraws the window; getInfoWindow runs again, and since hoursRequested
                        // is now set, no second request is made.
                        marker.showInfoWindow();

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Crashlytics.log(Log.ERROR,"GeneralLog", error.toString());
                    }
                });

            }

            // A bitmap cached by an earlier Picasso load is shown directly, which avoids loading
            // it again.
            Bitmap aed_image = aed.getImageBitmap();
            if(aed_image != null){
                ((ImageView)v.findViewById(R.id.map_aed_img)).setImageBitmap(aed_image);
                v.findViewById(R.id.map_aed_img).setVisibility(View.VISIBLE);
            }

            // An image is fetched only when the AED has an image string and no cached bitmap. On
            // success the bitmap is cached and the window redrawn, and that redraw takes the
            // cached branch above, so it does not loop. On failure the error is only logged, and
            // the next open tries again.
            if(!Util.isNullOrEmpty(aed.getImageStr()) && aed_image == null) {

                aedImageTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        aed.setImageBitmap(bitmap);
                        marker.showInfoWindow();
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Crashlytics.log(Log.ERROR,"GeneralLog", String.valueOf(errorDrawable));
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                };
                RestClient.getPulsePointImageLoader(context).load(RestClient.getPulsePointImageURL(aed.getImageStr(),context,50)).into(aedImageTarget);
            }
        }
        return v;
    }

    /**
     * Returning null here as well lets the map draw its default window whenever getInfoWindow
     * returned null.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
