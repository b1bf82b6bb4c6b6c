/*
 * Shows the app team screen. After setting the layout it logs an analytics event, sets the header
 * title and attaches the slider menu, then makes four section backgrounds partly transparent. The
 * settings menu item is consumed, and other items go to the superclass.
 */
package mobi.zallenex.activities.menu;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import mobi.zallenex.R;
import mobi.zallenex.ui.views.BaseActivity;
import mobi.zallenex.managers.ViewManager;

public class AppTeamActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_team);

		Answers.getInstance().logCustom(new CustomEvent("View App Team"));

		initHeader();

		LinearLayout layout = (LinearLayout) findViewById(R.id.special_thanks);
		// Drawable alpha runs from 0 to 255, so 140 leaves the thanks section about 55% opaque
		// (140/255), a little stronger than the three division sections set to 100, about 39%.
		layout.getBackground().setAlpha(140);

		layout = (LinearLayout) findViewById(R.id.iOS_division);
		layout.getBackground().setAlpha(100);

		layout = (LinearLayout) findViewById(R.id.android_division);
		layout.getBackground().setAlpha(100);

		layout = (LinearLayout) findViewById(R.id.management_division);
		layout.getBackground().setAlpha(100);
	}
	
	private void initHeader() {
		TextView textView = (TextView) findViewById(R.id.header_title);
		textView.setText(R.string.Respond_Menu_AppTeam);
		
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
