/*
 * Connects the three legend views of AgencyUnitStatusActivity to its fields by id, and clears them
 * on unbind. The one-argument constructor searches the activity's window decor view. Each lookup
 * throws, naming the field, if the id is missing or the view has the wrong type.
 */
package mobi.zallenex.ui.views.agencies;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

@SuppressWarnings("UnusedDeclaration")
public class AgencyUnitStatusActivity_ViewBinding implements Unbinder {
  private AgencyUnitStatusActivity target;

  public AgencyUnitStatusActivity_ViewBinding(AgencyUnitStatusActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public AgencyUnitStatusActivity_ViewBinding(AgencyUnitStatusActivity target, View source) {
    this.target = target;

    target.profile_scrollview = Utils.findRequiredViewAsType(source, R.id.profile_scrollview, "field 'profile_scrollview'", ScrollView.class);
    target.unitLegendContainer = Utils.findRequiredViewAsType(source, R.id.agency_unit_legend, "field 'unitLegendContainer'", LinearLayout.class);
    target.unitLegendItemContainer = Utils.findRequiredViewAsType(source, R.id.agency_unit_legend_item_container, "field 'unitLegendItemContainer'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    AgencyUnitStatusActivity target = this.target;
    // Clearing target first means unbind works once; a second call throws instead of silently
    // doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.profile_scrollview = null;
    target.unitLegendContainer = null;
    target.unitLegendItemContainer = null;
  }
}
