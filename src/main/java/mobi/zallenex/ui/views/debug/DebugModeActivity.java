/*
 * Hosts the debug screen: it sets the layout and a translated header, then adds DebugMainFragment
 * to R.id.content only on a fresh start, because after recreation the fragment manager restores
 * the fragment already shown.
 */
package mobi.zallenex.ui.views.debug;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import mobi.zallenex.PulsepointApp;
import mobi.zallenex.R;
import mobi.zallenex.ui.views.BaseActivity;

public class DebugModeActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_more_debug_mode);
    initHeader(PulsepointApp.getTranslatedString(R.string.Respond_Debug_Title));
    if (savedInstanceState != null) return;
    FragmentTransaction t = getSupportFragmentManager().beginTransaction();
    t.replace(R.id.content, new DebugMainFragment());
    t.commit();
  }

}
