/*
 * Shows the key sponsors page in a WebView. onCreate sets the layout, has ButterKnife bind
 * webView, logs an analytics event, sets the header title, attaches the slider menu and then loads
 * a page whose lang query parameter comes from the current locale. The settings menu item is
 * consumed, and other items go to the superclass.
 */
package mobi.zallenex.activities.menu;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

import butterknife.ButterKnife;
import butterknife.BindView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Locale;

import mobi.zallenex.R;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.managers.ViewManager;

public class KeySponsorsActivity extends BaseActivity {
 
	@BindView(R.id.sponsorsView) WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_key_sponsors);
		// bind must follow setContentView, because sponsorsView only exists once the layout is
		// inflated.
		ButterKnife.bind(this);

		Answers.getInstance().logCustom(new CustomEvent("View Key Sponsors"));

		initHeader();
		
		// load page
		final Locale locale = getResources().getConfiguration().locale;
		// The parameter is language and country joined by "_": en-US gives lang=en_US. A locale
		// with no country gives an empty country, so the value ends in "_", for example "fr_".
		webView.loadUrl("http://www.rescue-alerts.example/key-sponsors-app.html?lang="+locale.getLanguage()+"_"+locale.getCountry());
		
		
	}
	
	private void initHeader() {
		TextView textView = (TextView) findViewById(R.id.header_title);
		textView.setText(R.string.Respond_Menu_KeySponsors);
		
		initSliderMenu();
	}
	
	private void initSliderMenu() {
		ToggleButton menuButton = (ToggleButton) findViewById(
			R.id.common_header_menu);
		ViewManager.get().attachSliderMenuToButton(this, menuButton);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	
}
