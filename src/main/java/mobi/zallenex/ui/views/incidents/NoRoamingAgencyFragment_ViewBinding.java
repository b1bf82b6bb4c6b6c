/*
 * Binds NoRoamingAgencyFragment's view fields and click handlers to views in its inflated layout,
 * and removes them again in unbind. The constructor finds nine required views and assigns them to
 * the fragment's fields. It wires four clickable views, the CPR toggle and the add,
 * location-services and location-access buttons, to debouncing listeners that call the fragment's
 * handlers. unbind nulls the fields and detaches the listeners; a second call throws.
 */
package mobi.zallenex.ui.views.incidents;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;

import mobi.zallenex.R;

public class NoRoamingAgencyFragment_ViewBinding implements Unbinder {
    /**
     * Null after unbind, which is how a repeated unbind is detected.
     */
    private NoRoamingAgencyFragment target;

    /**
     * Kept only so unbind can remove the click listeners; of these, only the toggle is also a
     * field on the fragment.
     */
    private View cprToggleView;
    private View addButtonView;
    private View locationServicesButtonView;

    private View locationAccessButtonView;

    @UiThread
    public NoRoamingAgencyFragment_ViewBinding(final NoRoamingAgencyFragment target, View source) {
        this.target = target;

        View view;
        target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", LinearLayout.class);
        target.map_container = Utils.findRequiredViewAsType(source, R.id.map_container, "field 'map_container'", RelativeLayout.class);
        target.incidentMapView = Utils.findRequiredViewAsType(source, R.id.map_view, "field 'incidentMapView'", MapView.class);
        // The toggle is found once and then cast, because the same view is both the cpr_toggle
        // field and the onCPRClick target.
        view = Utils.findRequiredView(source, R.id.settings_item_toggle, "field 'cpr_toggle' and method 'onCPRClick'");
        target.cpr_toggle = Utils.castView(view, R.id.settings_item_toggle, "field 'cpr_toggle'", ToggleButton.class);
        cprToggleView = view;
        // The debouncing listener ignores quick repeat taps, so a double tap flips the CPR setting
        // only once.
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onCPRClick();
            }
        });
        target.location_mask = Utils.findRequiredViewAsType(source, R.id.location_mask, "field 'location_mask'", LinearLayout.class);
        target.location_denied = Utils.findRequiredViewAsType(source, R.id.location_denied, "field 'location_denied'", LinearLayout.class);
        target.empty_description = Utils.findRequiredViewAsType(source, R.id.empty_description, "field 'empty_description'", TextView.class);
        target.empty_title = Utils.findRequiredViewAsType(source, R.id.empty_title, "field 'empty_title'", TextView.class);
        target.cpr_label = Utils.findRequiredViewAsType(source, R.id.cpr_label, "field 'cpr_label'", TextView.class);
        // The add button has no field on the fragment; only its click is bound, so this reference
        // is what unbind uses to clear it.
        view = Utils.findRequiredView(source, R.id.add_button, "method 'onAddClick'");
        addButtonView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAddClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.location_services_button, "method 'enableLocationServices'");
        locationServicesButtonView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.enableLocationServices();
            }
        });
        view = Utils.findRequiredView(source, R.id.location_access_button, "method 'enableLocationAccess'");
        locationAccessButtonView = view;
        view.setOnClickListener( new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.enableLocationAccess();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        // Copying to a local and nulling the field before any clearing makes a second unbind hit
        // the check and throw.
        NoRoamingAgencyFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.content = null;
        target.map_container = null;
        target.incidentMapView = null;
        target.cpr_toggle = null;
        target.location_mask = null;
        target.location_denied = null;
        target.empty_description = null;
        target.empty_title = null;
        target.cpr_label = null;

        // The listeners capture the fragment, so removing them stops the views from holding it
        // after unbinding.
        cprToggleView.setOnClickListener(null);
        cprToggleView = null;
        addButtonView.setOnClickListener(null);
        addButtonView = null;
        locationServicesButtonView.setOnClickListener(null);
        locationServicesButtonView = null;
        locationAccessButtonView.setOnClickListener(null);
        locationAccessButtonView = null;
    }
}
