/*
 * Connects the fullscreen activity's image field to the view with id imageMapItemViewer and clears
 * it again on unbind. The single-argument constructor searches the activity window's decor view;
 * the two-argument one searches any given root.
 */
package mobi.zallenex.ui.views.maplayers;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.ortiz.touchview.TouchImageView;

import mobi.zallenex.R;

public class MapLayerImageFullscreenActivity_ViewBinding implements Unbinder {
  private MapLayerImageFullscreenActivity target;

  @UiThread
  public MapLayerImageFullscreenActivity_ViewBinding(MapLayerImageFullscreenActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MapLayerImageFullscreenActivity_ViewBinding(MapLayerImageFullscreenActivity target,
      View source) {
    this.target = target;

    target.image = Utils.findRequiredViewAsType(source, R.id.imageMapItemViewer, "field 'image'", TouchImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MapLayerImageFullscreenActivity target = this.target;
    // The target is nulled after the first unbind, so a second call throws instead of clearing
    // again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
  }
}
