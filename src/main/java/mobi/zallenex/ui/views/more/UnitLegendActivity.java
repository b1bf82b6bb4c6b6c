/*
 * Shows the unit status legend screen. It logs a menu event, sets a translated header, and colours
 * three sample unit names inside a translated description. The sample names are passed into the
 * translation, and each one is then located by `indexOf` so the colour can be applied to its
 * characters.
 */
package mobi.zallenex.ui.views.more;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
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

		setContentView(R.layout.activity_more_unit_legend);

        FabricEventsTracker.logMenuUnitStatusEvent();

		initHeader(PulsepointApp.getTranslatedString(R.string.Respond_Menu_UnitStatusLegend));

		// The three sample names are formatting arguments, so the translated sentence contains
		// them verbatim and they can be found by text search.
		String translationString = PulsepointApp.getTranslatedString(R.string.Respond_UnitStatusLegend_Description, "E1", "?S21", "^Truck7");
		Spannable spannable = new SpannableString(translationString);
		// Span ends add each token's length (2, 4 and 7 characters). For example, if "E1" starts
		// at index 10, indices 10 and 11 are coloured. Only the first occurrence of each token
		// gets a colour.
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.PulsePoint_Units_Green)), translationString.indexOf("E1"), translationString.indexOf("E1") + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.PulsePoint_Units_Orange)), translationString.indexOf("?S21"), translationString.indexOf("?S21") + 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.PulsePoint_Red_500)), translationString.indexOf("^Truck7"), translationString.indexOf("^Truck7") + 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView descriptionView = (TextView)findViewById(R.id.unit_status_description);
		// `SPANNABLE` keeps the spans live in the TextView's text rather than flattening them.
		descriptionView.setText(spannable, TextView.BufferType.SPANNABLE);
	}
}
