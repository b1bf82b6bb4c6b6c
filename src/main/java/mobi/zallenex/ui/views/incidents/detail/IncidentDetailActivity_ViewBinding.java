/*
 * The constructor looks up each view id in the source view and writes the view straight into the
 * activity's field. The map container is the one view that also gets a click listener, which calls
 * onMapClick and is kept in mapContainerView. unbind checks that the binding is still live,
 * forgets the activity, sets every bound field back to null and detaches the map listener. The
 * fields written in the constructor and the fields cleared in unbind form matching lists, so a
 * view added to one needs the same line in the other. After unbind the activity's view fields are
 * null, so code that touches them must run before it.
 */
package mobi.zallenex.ui.views.incidents.detail;

import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import mobi.zallenex.R;

/**
 * Binds the incident detail screen's view fields, and clears them again in unbind.
 * ButterKnife.bind(this) in onCreate uses this class.
 */
public class IncidentDetailActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and nulled at the start of unbind; null marks the binding as cleared.
   */
  private IncidentDetailActivity target;

  /**
   * Kept only so unbind can detach the click listener from the map container.
   */
  private View mapContainerView;

  @UiThread
  public IncidentDetailActivity_ViewBinding(IncidentDetailActivity target) {
    // Views are looked up from the window's decor view, so setContentView must run before binding.
    this(target, target.getWindow().getDecorView());
  }

  /**
   * The activity's fields are written directly from this class, so they cannot be private in the
   * activity.
   */
  @UiThread
  public IncidentDetailActivity_ViewBinding(final IncidentDetailActivity target, View source) {
    this.target = target;

    // Holds a raw view that needs more than a field assignment; only the map container uses it.
    View view;

    // Each lookup throws if the id is missing or the view has a different type.
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.incident_swipe_container, "field 'swipeRefreshLayout'", SwipeRefreshLayout.class);
    target.agencyIncidentNumber = Utils.findRequiredViewAsType(source, R.id.agency_incident_number, "field 'agencyIncidentNumber'", TextView.class);
    target.agencyIncidentCallType = Utils.findRequiredViewAsType(source, R.id.agency_incident_call_type, "field 'agencyIncidentCallType'", TextView.class);
    target.agencyDeterminantCode = Utils.findRequiredViewAsType(source, R.id.agency_determinant_code, "field 'agencyDeterminantCode'", TextView.class);
    target.callTypeDescription = Utils.findRequiredViewAsType(source, R.id.call_type_description, "field 'callTypeDescription'", TextView.class);
    target.agencyIncidentCallTypeDescription = Utils.findRequiredViewAsType(source, R.id.agency_incident_call_type_description, "field 'agencyIncidentCallTypeDescription'", TextView.class);
    target.address = Utils.findRequiredViewAsType(source, R.id.address, "field 'address'", TextView.class);
    target.incidentID = Utils.findRequiredViewAsType(source, R.id.incidentID, "field 'incidentID'", TextView.class);
    // Each time value and its label are bound as separate fields, so the activity can set or
    // change each one on its own.
    target.callReceived = Utils.findRequiredViewAsType(source, R.id.call_received, "field 'callReceived'", TextView.class);
    target.arrived = Utils.findRequiredViewAsType(source, R.id.arrived_time, "field 'arrived'", TextView.class);
    target.arrivedLabel = Utils.findRequiredViewAsType(source, R.id.arrived_time_label, "field 'arrivedLabel'", TextView.class);
    target.closed = Utils.findRequiredViewAsType(source, R.id.closed_time, "field 'closed'", TextView.class);
    target.closedLabel = Utils.findRequiredViewAsType(source, R.id.closed_time_label, "field 'closedLabel'", TextView.class);
    target.onscene = Utils.findRequiredViewAsType(source, R.id.onscene_time, "field 'onscene'", TextView.class);
    target.transport = Utils.findRequiredViewAsType(source, R.id.transport_time, "field 'transport'", TextView.class);
    target.transportArrived = Utils.findRequiredViewAsType(source, R.id.transport_on_scene_time, "field 'transportArrived'", TextView.class);
    target.enroute = Utils.findRequiredViewAsType(source, R.id.enroute_time, "field 'enroute'", TextView.class);
    target.dispatched = Utils.findRequiredViewAsType(source, R.id.dispatch_time, "field 'dispatched'", TextView.class);
    target.cleared = Utils.findRequiredViewAsType(source, R.id.cleared_time, "field 'cleared'", TextView.class);
    target.callReceivedLabel = Utils.findRequiredViewAsType(source, R.id.call_received_label, "field 'callReceivedLabel'", TextView.class);
    target.onsceneLabel = Utils.findRequiredViewAsType(source, R.id.onscene_time_label, "field 'onsceneLabel'", TextView.class);
    target.transportLabel = Utils.findRequiredViewAsType(source, R.id.transport_time_label, "field 'transportLabel'", TextView.class);
    target.transportArrivedLabel = Utils.findRequiredViewAsType(source, R.id.transport_on_scene_time_label, "field 'transportArrivedLabel'", TextView.class);
    target.enrouteLabel = Utils.findRequiredViewAsType(source, R.id.enroute_time_label, "field 'enrouteLabel'", TextView.class);
    target.dispatchedLabel = Utils.findRequiredViewAsType(source, R.id.dispatch_time_label, "field 'dispatchedLabel'", TextView.class);
    target.clearedLabel = Utils.findRequiredViewAsType(source, R.id.cleared_time_label, "field 'clearedLabel'", TextView.class);
    // The header's agency logo, name and action icons, all ImageViews except the name.
    target.agencyLogo = Utils.findRequiredViewAsType(source, R.id.agency_logo, "field 'agencyLogo'", ImageView.class);
    target.agencyName = Utils.findRequiredViewAsType(source, R.id.agency_name, "field 'agencyName'", TextView.class);
    target.units_info = Utils.findRequiredViewAsType(source, R.id.units_info, "field 'units_info'", ImageView.class);
    target.agencyRadio = Utils.findRequiredViewAsType(source, R.id.agency_scanner, "field 'agencyRadio'", ImageView.class);
    target.narrativeSort = Utils.findRequiredViewAsType(source, R.id.narrative_sort_mode, "field 'narrativeSort'", ImageView.class);
    target.narrativeVisible = Utils.findRequiredViewAsType(source, R.id.narrative_visibility, "field 'narrativeVisible'", ImageView.class);
    target.mapNavigationButton = Utils.findRequiredViewAsType(source, R.id.map_navigate, "field 'mapNavigationButton'", ImageView.class);
    // The lookup and the cast are split so the raw View can take a listener; the description names
    // both the field and onMapClick, so a missing id reports both uses.
    view = Utils.findRequiredView(source, R.id.incident_detail_map_container, "field 'map_container' and method 'onMapClick'");
    target.map_container = Utils.castView(view, R.id.incident_detail_map_container, "field 'map_container'", AbsoluteLayout.class);
    mapContainerView = view;
    // DebouncingOnClickListener ignores further clicks until the main thread re-enables it, so a
    // quick double tap runs onMapClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Calls through the constructor's final target parameter, which the anonymous class
        // captures; that is why the parameter is declared final.
        target.onMapClick();
      }
    });
    // The narrative, history and posts sections each bind two LinearLayouts: the content id and
    // the matching _panel id.
    target.narrativeContentPanel = Utils.findRequiredViewAsType(source, R.id.incident_timeline, "field 'narrativeContentPanel'", LinearLayout.class);
    target.incidentNarrativePanel = Utils.findRequiredViewAsType(source, R.id.incident_timeline_panel, "field 'incidentNarrativePanel'", LinearLayout.class);
    target.historyContentPanel = Utils.findRequiredViewAsType(source, R.id.incident_history, "field 'historyContentPanel'", LinearLayout.class);
    target.incidentHistoryPanel = Utils.findRequiredViewAsType(source, R.id.incident_history_panel, "field 'incidentHistoryPanel'", LinearLayout.class);
    target.postContentPanel = Utils.findRequiredViewAsType(source, R.id.incident_posts, "field 'postContentPanel'", LinearLayout.class);
    target.incident_posts_panel = Utils.findRequiredViewAsType(source, R.id.incident_posts_panel, "field 'incident_posts_panel'", LinearLayout.class);
    target.agencyIncidentNumberLabel = Utils.findRequiredViewAsType(source, R.id.agency_incident_number_label, "field 'agencyIncidentNumberLabel'", TextView.class);
    target.agencyIncidentCallTypeLabel = Utils.findRequiredViewAsType(source, R.id.agency_incident_call_type_label, "field 'agencyIncidentCallTypeLabel'", TextView.class);
    target.agencyDeterminantCodeLabel = Utils.findRequiredViewAsType(source, R.id.agency_determinant_code_label, "field 'agencyDeterminantCodeLabel'", TextView.class);
    target.commonPlaceName = Utils.findRequiredViewAsType(source, R.id.commonplace_name, "field 'commonPlaceName'", TextView.class);
    // The P2_ ids bind command name, first-due station, jurisdiction and location comment, each
    // with its own label field.
    target.commandName = Utils.findRequiredViewAsType(source, R.id.P2_commandName, "field 'commandName'", TextView.class);
    target.commandNameLabel = Utils.findRequiredViewAsType(source, R.id.P2_commandName_label, "field 'commandNameLabel'", TextView.class);
    target.firstDueStation = Utils.findRequiredViewAsType(source, R.id.P2_firstDueStation, "field 'firstDueStation'", TextView.class);
    target.firstDueStationLabel = Utils.findRequiredViewAsType(source, R.id.P2_firstDueStation_label, "field 'firstDueStationLabel'", TextView.class);
    target.jurisdiction = Utils.findRequiredViewAsType(source, R.id.P2_jurisdiction, "field 'jurisdiction'", TextView.class);
    target.jurisdictionLabel = Utils.findRequiredViewAsType(source, R.id.P2_jurisdiction_label, "field 'jurisdictionLabel'", TextView.class);
    target.locationComment = Utils.findRequiredViewAsType(source, R.id.P2_locationComment, "field 'locationComment'", TextView.class);
    target.locationCommentLabel = Utils.findRequiredViewAsType(source, R.id.P2_locationComment_label, "field 'locationCommentLabel'", TextView.class);
    // The formatted cross streets, tactical channel, priority and alarm level views are bound
    // without label fields.
    target.formattedCrossStreets = Utils.findRequiredViewAsType(source, R.id.formattedCrossStreets, "field 'formattedCrossStreets'", TextView.class);
    target.formattedTacticalChannel = Utils.findRequiredViewAsType(source, R.id.formattedTacticalChannel, "field 'formattedTacticalChannel'", TextView.class);
    target.formattedPriority = Utils.findRequiredViewAsType(source, R.id.formattedPriority, "field 'formattedPriority'", TextView.class);
    target.formattedAlarmLevel = Utils.findRequiredViewAsType(source, R.id.formattedAlarmLevel, "field 'formattedAlarmLevel'", TextView.class);
    target.additional_info_panel = Utils.findRequiredViewAsType(source, R.id.incidentAdditionalInfo, "field 'additional_info_panel'", LinearLayout.class);
    target.streetViewThumbnail = Utils.findRequiredViewAsType(source, R.id.streetViewThumbnail, "field 'streetViewThumbnail'", ImageView.class);
    // The personnel list, its empty-state text and the panel around them are bound as three
    // separate fields.
    target.personnel_list = Utils.findRequiredViewAsType(source, R.id.personnel_list, "field 'personnel_list'", LinearLayout.class);
    target.empty_statuses = Utils.findRequiredViewAsType(source, R.id.empty_person_units, "field 'empty_statuses'", TextView.class);
    target.personnel_panel = Utils.findRequiredViewAsType(source, R.id.personnel_panel, "field 'personnel_panel'", LinearLayout.class);
    // The response status panel and its label are the last views bound; unbind clears them last as
    // well.
    target.personnel_response_status_panel = Utils.findRequiredViewAsType(source, R.id.incident_response_status, "field 'personnel_response_status_panel'", LinearLayout.class);
    target.personnel_response_status_label = Utils.findRequiredViewAsType(source, R.id.incident_response_status_label, "field 'personnel_response_status_label'", TextView.class);
  }

  /**
   * CallSuper means a subclass that overrides unbind must call this one, or these fields stay set.
   */
  @Override
  @CallSuper
  public void unbind() {
    // The field is copied to a local first, so the rest of unbind can reach the activity while the
    // binding already reads as cleared.
    IncidentDetailActivity target = this.target;
    // unbind may run only once. A second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulled before the fields, so the check above throws on any later call even if clearing below
    // fails.
    this.target = null;

    // Clears each field the constructor set, in the same order; a field bound above but not
    // cleared here would keep its view in the activity after unbind.
    target.swipeRefreshLayout = null;
    target.agencyIncidentNumber = null;
    target.agencyIncidentCallType = null;
    target.agencyDeterminantCode = null;
    target.callTypeDescription = null;
    target.agencyIncidentCallTypeDescription = null;
    target.address = null;
    target.incidentID = null;
    target.callReceived = null;
    target.arrived = null;
    target.arrivedLabel = null;
    target.closed = null;
    target.closedLabel = null;
    target.onscene = null;
    target.transport = null;
    target.transportArrived = null;
    target.enroute = null;
    target.dispatched = null;
    target.cleared = null;
    target.callReceivedLabel = null;
    target.onsceneLabel = null;
    target.transportLabel = null;
    target.transportArrivedLabel = null;
    target.enrouteLabel = null;
    target.dispatchedLabel = null;
    target.clearedLabel = null;
    target.agencyLogo = null;
    target.agencyName = null;
    target.units_info = null;
    target.agencyRadio = null;
    target.narrativeSort = null;
    target.narrativeVisible = null;
    target.mapNavigationButton = null;
    // The field is cleared like the others; the listener on the same view is removed below through
    // mapContainerView.
    target.map_container = null;
    target.narrativeContentPanel = null;
    target.incidentNarrativePanel = null;
    target.historyContentPanel = null;
    target.incidentHistoryPanel = null;
    target.postContentPanel = null;
    target.incident_posts_panel = null;
    target.agencyIncidentNumberLabel = null;
    target.agencyIncidentCallTypeLabel = null;
    target.agencyDeterminantCodeLabel = null;
    target.commonPlaceName = null;
    target.commandName = null;
    target.commandNameLabel = null;
    target.firstDueStation = null;
    target.firstDueStationLabel = null;
    target.jurisdiction = null;
    target.jurisdictionLabel = null;
    target.locationComment = null;
    target.locationCommentLabel = null;
    target.formattedCrossStreets = null;
    target.formattedTacticalChannel = null;
    target.formattedPriority = null;
    target.formattedAlarmLevel = null;
    target.additional_info_panel = null;
    target.streetViewThumbnail = null;
    target.personnel_list = null;
    target.empty_statuses = null;
    target.personnel_panel = null;
    target.personnel_response_status_panel = null;
    target.personnel_response_status_label = null;

    // Removing the listener drops the anonymous class's reference to the activity, which the view
    // would otherwise keep.
    mapContainerView.setOnClickListener(null);
    mapContainerView = null;
  }
}
