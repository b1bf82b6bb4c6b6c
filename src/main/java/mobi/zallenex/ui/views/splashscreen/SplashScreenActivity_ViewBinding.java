/*
 * Looks up five views of SplashScreenActivity (an image, a container and three status views) and
 * assigns them to the activity's fields; unbind clears them. Binding happens once in a
 * constructor, and unbind afterwards reverses it exactly once.
 */
package mobi.zallenex.ui.views.splashscreen;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import mobi.zallenex.R;

/**
 * Binds SplashScreenActivity's splash image, content container and status views; unbind() nulls
 * every field.
 */
public class SplashScreenActivity_ViewBinding implements Unbinder {
  private SplashScreenActivity target;

  @UiThread
  public SplashScreenActivity_ViewBinding(SplashScreenActivity target) {
    // Binds against the window's decor view, so setContentView must come before this binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SplashScreenActivity_ViewBinding(SplashScreenActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has a different type, so a layout
    // mismatch fails here rather than as a null field later.
    target.splashImage = Utils.findRequiredViewAsType(source, R.id.splash_image, "field 'splashImage'", ImageView.class);
    // Typed as ViewGroup, so any container layout satisfies this lookup.
    target.contentContainer = Utils.findRequiredViewAsType(source, R.id.content_container, "field 'contentContainer'", ViewGroup.class);
    target.statusTitle = Utils.findRequiredViewAsType(source, R.id.status_title, "field 'statusTitle'", TextView.class);
    target.statusMessage = Utils.findRequiredViewAsType(source, R.id.status_message, "field 'statusMessage'", TextView.class);
    target.statusButton = Utils.findRequiredViewAsType(source, R.id.status_button, "field 'statusButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SplashScreenActivity target = this.target;
    // Clearing target below makes this check throw on any second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // The fields are nulled so the activity no longer holds the views after unbind.
    target.splashImage = null;
    target.contentContainer = null;
    target.statusTitle = null;
    target.statusMessage = null;
    target.statusButton = null;
  }
}
