/*
 * Binds eight views of an IncidentListFragment from a layout into its package-visible fields, and
 * clears them again. inject looks up each id in source through the ButterKnife Finder and casts
 * the result to the field's type. reset nulls the same eight fields so the target no longer holds
 * those views. The ids and field names match the @InjectView annotations on the fragment.
 */
package mobi.zallenex.fragments;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import mobi.zallenex.R;

/**
 * The T bound lets inject assign the fragment's fields directly, and lets subclasses of the
 * fragment reuse this injector.
 */
public class IncidentListFragment$$ViewInjector<T extends IncidentListFragment>  implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {

        // Each field takes two steps: findRequiredView fails if the id is missing from source, and
        // castView fails if the view has another type. The quoted field text is used only to label
        // those failures.
        View view = (View) finder.findRequiredView(source, R.id.incident_list, "field 'incidentListView'");
        target.incidentListView = (ListView) finder.castView(view, R.id.incident_list, "field 'incidentListView'");
        view = (View) finder.findRequiredView(source, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'");
        target.swipeRefreshLayout = (SwipeRefreshLayout) finder.castView(view, R.id.swipe_refresh_layout, "field 'swipeRefreshLayout'");
        view = (View) finder.findRequiredView(source, R.id.radio_stitch_center, "field 'radioDrawerTab'");
        target.radioDrawerTab = (ImageView) finder.castView(view, R.id.radio_stitch_center, "field 'radioDrawerTab'");
        view = (View) finder.findRequiredView(source, R.id.radio_button, "field 'radioButton'");
        target.radioButton = (ImageView) finder.castView(view, R.id.radio_button, "field 'radioButton'");
        view = (View) finder.findRequiredView(source, R.id.home_radio, "field 'radioContainer'");
        target.radioContainer = (RelativeLayout) finder.castView(view, R.id.home_radio, "field 'radioContainer'");
        view = (View) finder.findRequiredView(source, R.id.cpr_only_container, "field 'cprOnlyContainer'");
        target.cprOnlyContainer = (LinearLayout) finder.castView(view, R.id.cpr_only_container, "field 'cprOnlyContainer'");
        view = (View) finder.findRequiredView(source, R.id.cpr_only_description, "field 'cprOnlyDescription'");
        target.cprOnlyDescription = (TextView) finder.castView(view, R.id.cpr_only_description, "field 'cprOnlyDescription'");
        view = (View) finder.findRequiredView(source, R.id.cpr_notification_button, "field 'cprNotificationButton'");
        target.cprNotificationButton = (Button) finder.castView(view, R.id.cpr_notification_button, "field 'cprNotificationButton'");
    }

    /**
     * Nulls exactly the fields inject set. Any field added to inject needs a matching line here.
     */
    @Override
    public void reset(T target) {
        target.incidentListView = null;
        target.swipeRefreshLayout = null;
        target.radioDrawerTab = null;
        target.radioButton = null;
        target.radioContainer = null;
        target.cprOnlyContainer = null;
        target.cprOnlyDescription = null;
        target.cprNotificationButton = null;
    }
}
