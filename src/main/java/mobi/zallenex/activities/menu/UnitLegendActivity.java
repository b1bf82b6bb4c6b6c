/*
 * Shows the unit status legend screen. It sets the header title and slider menu, fills the
 * description's {1}, {2} and {3} placeholders with sample unit labels, and colours each label
 * green, orange or red in a spannable set on the description view.
 */
package mobi.zallenex.activities.menu;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.ToggleButton;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import mobi.zallenex.R;
import mobi.zallenex.activities.BaseActivity;
import mobi.zallenex.managers.ViewManager;

public class UnitLegendActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_unit_legend);

		Answers.getInstance().logCustom(new CustomEvent("View Unit Legend"));

		initHeader();

		
		Resources r = getResources();
		// Each placeholder is replaced literally with one sample label. The span code below looks
		// for these exact labels.
		String description = r.getString(R.string.Respond_UnitStatusLegend_Description).replace("{1}","E1").replace("{2}","?S21").replace("{3}","^Truck7");
		Spannable wordtoSpan = new SpannableString(description);
		
		
		// Each span ends at start plus the label's length: 2 for "E1", 4 for "?S21", 7 for
		// "^Truck7". indexOf finds the first match only. If a label is missing it returns -1, and
		// setSpan rejects that start.
		wordtoSpan.setSpan(new ForegroundColorSpan(Color.GREEN), description.indexOf("E1"), description.indexOf("E1")+2,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordtoSpan.setSpan(new ForegroundColorSpan(this.getResources().getColor(R.color.orange)), description.indexOf("?S21"), description.indexOf("?S21")+4,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), description.indexOf("^Truck7"), description.indexOf("^Truck7")+7,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		TextView t = (TextView)findViewById(R.id.unit_status_description);
		// BufferType.SPANNABLE keeps the colour spans when the text is set.
		t.setText(wordtoSpan,BufferType.SPANNABLE);
	}

	private void initHeader() {
		TextView textView = (TextView) findViewById(R.id.header_title);
		textView.setText(getString(R.string.Respond_Menu_UnitStatusLegend).toUpperCase());

		ToggleButton menuButton = (ToggleButton) findViewById(
				R.id.common_header_menu);
		ViewManager.get().attachSliderMenuToButton(this, menuButton);
	}

}
