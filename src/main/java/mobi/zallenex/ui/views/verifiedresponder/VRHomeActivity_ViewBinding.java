/*
 * Assigns the @BindView fields of VRHomeActivity by looking up each view id in a source view, and
 * sets them back to null on unbind. The one-argument constructor uses the activity window's decor
 * view as the source. Each description string names the field for the error raised when a view is
 * missing or has another type.
 */
package mobi.zallenex.ui.views.verifiedresponder;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

public class VRHomeActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which marks the bindings as already cleared.
     */
    private VRHomeActivity target;

    @UiThread
    public VRHomeActivity_ViewBinding(VRHomeActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public VRHomeActivity_ViewBinding(VRHomeActivity target, View source) {
        this.target = target;

        target.name = Utils.findRequiredViewAsType(source, R.id.vrName, "field 'name'", TextView.class);
        target.badgeNumber = Utils.findRequiredViewAsType(source, R.id.vrBadge, "field 'badgeNumber'", TextView.class);
        target.vrAgenciesContent = Utils.findRequiredViewAsType(source, R.id.vr_agencies_content, "field 'vrAgenciesContent'", LinearLayout.class);
        target.vrDutyCard = Utils.findRequiredViewAsType(source, R.id.vr_duty_card, "field 'vrDutyCard'", LinearLayout.class);
        target.vrDutySchedule = Utils.findRequiredViewAsType(source, R.id.vrDutySchedule, "field 'vrDutySchedule'", TextView.class);
        target.vrDutyStatus = Utils.findRequiredViewAsType(source, R.id.vrDutyStatus, "field 'vrDutyStatus'", TextView.class);
        target.vrDutyEdit = Utils.findRequiredViewAsType(source, R.id.vrDutyEdit, "field 'vrDutyEdit'", ImageView.class);
        target.vrDuties = Utils.findRequiredViewAsType(source, R.id.vr_duties, "field 'vrDuties'", TextView.class);
        target.profile_img = Utils.findRequiredViewAsType(source, R.id.profile_img, "field 'profile_img'", AppCompatImageView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        VRHomeActivity target = this.target;
        // A second unbind call fails here, because the first call cleared target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is cleared before the fields are nulled, so this binding cannot be reused
        // afterwards.
        this.target = null;

        target.name = null;
        target.badgeNumber = null;
        target.vrAgenciesContent = null;
        target.vrDutyCard = null;
        target.vrDutySchedule = null;
        target.vrDutyStatus = null;
        target.vrDutyEdit = null;
        target.vrDuties = null;
        target.profile_img = null;
    }
}
