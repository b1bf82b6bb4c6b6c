/*
 * Wires IncidentMapFragment's view fields to the views in a root View the caller passes in, and
 * attaches click handlers to the map settings button and the list button. Each view is found by id
 * in that root and cast to the field's declared type; the fields cover the MapView, the incident
 * popup, its AED and map layer variants, and the more buttons. unbind reverses all of it: it nulls
 * the fields, removes both click listeners and drops its own references, and it may run only once
 * per instance.
 */
package mobi.zallenex.ui.views.incidents.map;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;

import mobi.zallenex.R;

public class IncidentMapFragment_ViewBinding implements Unbinder {
  private IncidentMapFragment target;

  /**
   * Held so unbind can detach the settings button's listener; without it the listener would keep
   * calling into the fragment after unbinding.
   */
  private View mapSettingsButtonView;

  /**
   * Same role for the list button, which has a click handler but no field on the fragment.
   */
  private View listButtonView;

  @UiThread
  public IncidentMapFragment_ViewBinding(final IncidentMapFragment target, View source) {
    this.target = target;

    target.mapContainer = Utils.findRequiredViewAsType(source, R.id.map_view, "field 'mapContainer'", MapView.class);
    // Scratch variable reused for the two clickable views; each is kept in its own field before
    // the variable is reassigned.
    View view;
    view = Utils.findRequiredView(source, R.id.map_settings_button, "field 'mapSettingsButton' and method 'mapSettingsClick'");
    target.mapSettingsButton = Utils.castView(view, R.id.map_settings_button, "field 'mapSettingsButton'", ImageView.class);
    mapSettingsButtonView = view;
    // Debounced, so repeated clicks delivered before the listener re-enables itself do not call
    // mapSettingsClick again.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.mapSettingsClick();
      }
    });
    // The popup fields from here to layerMoreButton must all exist in the layout; they are plain
    // lookups with no listeners, so unbind only has to null them.
    target.map_popup = Utils.findRequiredViewAsType(source, R.id.map_popup, "field 'map_popup'", RelativeLayout.class);
    target.mapIncidentContent = Utils.findRequiredViewAsType(source, R.id.map_incident_content, "field 'mapIncidentContent'", LinearLayout.class);
    target.mapItemIcon = Utils.findRequiredViewAsType(source, R.id.map_item_icon, "field 'mapItemIcon'", ImageView.class);
    target.mapItemAlarmLevel = Utils.findRequiredViewAsType(source, R.id.map_item_alarm_level, "field 'mapItemAlarmLevel'", ImageView.class);
    target.mapIncidentType = Utils.findRequiredViewAsType(source, R.id.map_incident_type, "field 'mapIncidentType'", TextView.class);
    target.mapIncidentAddress = Utils.findRequiredViewAsType(source, R.id.map_incident_address, "field 'mapIncidentAddress'", TextView.class);
    target.mapIncidentUnits = Utils.findRequiredViewAsType(source, R.id.map_incident_units, "field 'mapIncidentUnits'", TextView.class);
    target.mapItemAgency = Utils.findRequiredViewAsType(source, R.id.map_item_agency, "field 'mapItemAgency'", TextView.class);
    target.verified_responder_icon = Utils.findRequiredViewAsType(source, R.id.verified_responder_icon, "field 'verified_responder_icon'", ImageView.class);
    target.mapItemTime = Utils.findRequiredViewAsType(source, R.id.map_item_time, "field 'mapItemTime'", TextView.class);
    target.mapItemPrettyDate = Utils.findRequiredViewAsType(source, R.id.map_item_pretty_date, "field 'mapItemPrettyDate'", TextView.class);
    target.map_item_agency_time = Utils.findRequiredViewAsType(source, R.id.map_item_agency_time, "field 'map_item_agency_time'", TextView.class);
    target.map_item_agency_timezone = Utils.findRequiredViewAsType(source, R.id.map_item_agency_timezone, "field 'map_item_agency_timezone'", TextView.class);
    target.incidentMoreButton = Utils.findRequiredViewAsType(source, R.id.incident_more_button, "field 'incidentMoreButton'", LinearLayout.class);
    target.mapAEDContent = Utils.findRequiredViewAsType(source, R.id.map_aed_content, "field 'mapAEDContent'", LinearLayout.class);
    target.mapAEDImage = Utils.findRequiredViewAsType(source, R.id.map_aed_img, "field 'mapAEDImage'", ImageView.class);
    target.mapAEDName = Utils.findRequiredViewAsType(source, R.id.map_aed_name, "field 'mapAEDName'", TextView.class);
    target.mapAEDDesc = Utils.findRequiredViewAsType(source, R.id.map_aed_desc, "field 'mapAEDDesc'", TextView.class);
    target.mapAEDAccess = Utils.findRequiredViewAsType(source, R.id.map_aed_access, "field 'mapAEDAccess'", LinearLayout.class);
    target.mapAEDAccessImage = Utils.findRequiredViewAsType(source, R.id.aed_access_img, "field 'mapAEDAccessImage'", ImageView.class);
    target.mapAEDAccessLabel = Utils.findRequiredViewAsType(source, R.id.aed_access_label, "field 'mapAEDAccessLabel'", TextView.class);
    target.moreInfoTxt = Utils.findRequiredViewAsType(source, R.id.more_info_txt, "field 'moreInfoTxt'", RelativeLayout.class);
    target.mapAEDIncludes = Utils.findRequiredViewAsType(source, R.id.map_aed_includes, "field 'mapAEDIncludes'", TextView.class);
    target.mapLayerContent = Utils.findRequiredViewAsType(source, R.id.map_layer_content, "field 'mapLayerContent'", LinearLayout.class);
    target.mapLayerName = Utils.findRequiredViewAsType(source, R.id.map_layer_name, "field 'mapLayerName'", TextView.class);
    target.layerMoreButton = Utils.findRequiredViewAsType(source, R.id.layer_more_button, "field 'layerMoreButton'", LinearLayout.class);
    // The description names only the method, since the list button is not stored on the fragment.
    view = Utils.findRequiredView(source, R.id.list_button, "method 'showList'");
    listButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.showList();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    IncidentMapFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so that a repeated unbind hits the check above rather than nulling the fields
    // twice.
    this.target = null;

    target.mapContainer = null;
    target.mapSettingsButton = null;
    target.map_popup = null;
    target.mapIncidentContent = null;
    target.mapItemIcon = null;
    target.mapItemAlarmLevel = null;
    target.mapIncidentType = null;
    target.mapIncidentAddress = null;
    target.mapIncidentUnits = null;
    target.mapItemAgency = null;
    target.verified_responder_icon = null;
    target.mapItemTime = null;
    target.mapItemPrettyDate = null;
    target.map_item_agency_time = null;
    target.map_item_agency_timezone = null;
    target.incidentMoreButton = null;
    target.mapAEDContent = null;
    target.mapAEDImage = null;
    target.mapAEDName = null;
    target.mapAEDDesc = null;
    target.mapAEDAccess = null;
    target.mapAEDAccessImage = null;
    target.mapAEDAccessLabel = null;
    target.moreInfoTxt = null;
    target.mapAEDIncludes = null;
    target.mapLayerContent = null;
    target.mapLayerName = null;
    target.layerMoreButton = null;

    // Listeners are removed through the kept views because the fragment has no field for the list
    // button, and the settings button's field is already null by this point.
    mapSettingsButtonView.setOnClickListener(null);
    mapSettingsButtonView = null;
    listButtonView.setOnClickListener(null);
    listButtonView = null;
  }
}
