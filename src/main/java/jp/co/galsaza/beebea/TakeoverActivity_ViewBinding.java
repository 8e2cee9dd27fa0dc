/*
 * Connects TakeoverActivity's imbTakeover field to the view with that id, and clears it on unbind;
 * the one-argument constructor searches the activity's decor view.
 */
package jp.co.galsaza.beebea;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class TakeoverActivity_ViewBinding implements Unbinder {
  private TakeoverActivity target;

  public TakeoverActivity_ViewBinding(TakeoverActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public TakeoverActivity_ViewBinding(TakeoverActivity target, View source) {
    this.target = target;

    target.imbTakeover = Utils.findRequiredViewAsType(source, R.id.imbTakeover, "field 'imbTakeover'", ImageButton.class);
  }

  @Override
  public void unbind() {
    TakeoverActivity target = this.target;
    // target is nulled on the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imbTakeover = null;
  }
}
