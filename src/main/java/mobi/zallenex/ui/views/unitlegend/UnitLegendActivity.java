/*
 * Shows the unit status legend screen. It logs a menu analytics event, sets the header, and fills
 * a description in which three sample unit labels are colored green, orange and red.
 */
package mobi.zallenex.ui.views.unitlegend;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.utils.FabricEventsTracker;

public class UnitLegendActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit_legend);
        FabricEventsTracker.logMenuUnitStatusEvent();

        initHeader(PulsepointApp.getTranslatedString(R.string.Respond_Menu_UnitStatusLegend));

        // The three sample labels are passed as arguments to the translated description. Each span
        // below finds its label by first occurrence, so every translation must contain all three;
        // otherwise indexOf returns -1 and setSpan throws.
        String unitStatusText = PulsepointApp.getTranslatedString(R.string.Respond_UnitStatusLegend_Description, "E1", "?S21", "^Truck7");
        Spannable spanRange = new SpannableString(unitStatusText);
        // The span lengths 2, 4 and 7 equal the lengths of "E1", "?S21" and "^Truck7", so changing
        // a sample label means updating its length too.
        spanRange.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.PulsePoint_Units_Green)), unitStatusText.indexOf("E1"), unitStatusText.indexOf("E1") + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanRange.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.PulsePoint_Units_Orange)), unitStatusText.indexOf("?S21"), unitStatusText.indexOf("?S21") + 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanRange.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.PulsePoint_Red_500)), unitStatusText.indexOf("^Truck7"), unitStatusText.indexOf("^Truck7") + 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextView tv = (TextView) findViewById(R.id.unit_status_description);
        // The SPANNABLE buffer type keeps the color spans attached to the displayed text.
        tv.setText(spanRange, TextView.BufferType.SPANNABLE);
    }
}
