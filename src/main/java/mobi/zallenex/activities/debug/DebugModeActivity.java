package mobi.zallenex.activities.debug;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.ToggleButton;

import mobi.zallenex.R;
import mobi.zallenex.fragments.debug.DebugMainFragment;
import mobi.zallenex.managers.ViewManager;

/**
 * Debug screen with the shared header and slider menu; its body is filled by a fragment each time
 * the activity resumes.
 */
public class DebugModeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_debug_mode);

		initHeader();
	}
	
	private void initHeader() {
		TextView textView = (TextView) findViewById(R.id.header_title);
		textView.setText(getString(R.string.Respond_Debug_Title));

		ToggleButton menuButton = (ToggleButton) findViewById(
			R.id.common_header_menu);
		ViewManager.get().attachSliderMenuToButton(this, menuButton);
	}
	
	/* 
	 * onResume
	 *   Shows the main debug fragment in the content area.
	 * 
	 */
	@Override
	protected void onResume(){		
		super.onResume();
		
		// The main debug fragment is shown only when R.id.content is empty, so a fragment the user
		// opened, or one restored after recreation, stays.
		if (getFragmentManager().findFragmentById(R.id.content) != null) return;
		FragmentTransaction fragManager = this.getFragmentManager().beginTransaction();
		fragManager.replace(R.id.content, new DebugMainFragment());
		fragManager.commit();	
	}
	
}
