/*
 * Renders the unit summary for incidents shown as recent, drawing every unit and every listed
 * person in the same blue whatever their dispatch status.
 */
package mobi.zallenex.models.incident;

import android.content.Context;
import android.text.style.ForegroundColorSpan;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.ui.utils.FormattedText;
import mobi.zallenex.utils.Util;

public class RecentIncident extends Incident {
    @Override
    public CharSequence getFormattedUnits(Context context) {
        FormattedText formattedText = new FormattedText();

        if (!Util.isNullOrEmpty(getUnits())) {
            // add the preamble
            if (Util.isHighContrastTextEnabled(context)) {
                formattedText.append(context.getString(R.string.Respond_UnitStatus_Cleared) + ": ",
                    new ForegroundColorSpan(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_Blue_200)));
            }

            for (Unit unit : getUnits()) {
                // Each id is followed by a space, so the text ends with a trailing space: units E1
                // and M2 give "E1 M2 ".
                formattedText.append(unit.getId() + " ",
                    new ForegroundColorSpan(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_Blue_200)));
            }
        }
        
        // Personnel form a second block after the units, with their own label in high-contrast
        // mode. The two blocks run together with no separator beyond the trailing space.
        if (!Util.isNullOrEmpty(getPersonnelUnits())) {
            if (Util.isHighContrastTextEnabled(context)) {
                formattedText.append(context.getString(R.string.Respond_UnitStatus_Cleared) + ": ",
                    new ForegroundColorSpan(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_Blue_200)));
            }

            for (PersonnelUnit unit : getPersonnelUnits()) {
                // People whose status is exactly "UA" are left out. getDisplayInitials puts the
                // status prefix in front of the id.
                if(!unit.isUnavailable()){
                    formattedText.append(unit.getDisplayInitials() + " ",
                        new ForegroundColorSpan(PulsepointApp.getContext().getResources().getColor(R.color.PulsePoint_Blue_200)));
                }
            }
        }
        return formattedText.getFormattedText();
    }
}
