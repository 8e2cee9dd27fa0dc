/*
 * ButterKnife binding that fills UsePointActivity's two view fields from the layout and sends taps
 * on the use-point button to onClickUsePoint. unbind clears the fields and the listener again.
 */
package jp.co.galsaza.beebea;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class UsePointActivity_ViewBinding implements Unbinder {
  private UsePointActivity target;

  private View imbUsePointView;

  public UsePointActivity_ViewBinding(UsePointActivity target) {
    // Uses the window's decor view as the root for finding the views.
    this(target, target.getWindow().getDecorView());
  }

  public UsePointActivity_ViewBinding(final UsePointActivity target, View source) {
    this.target = target;

    View view;
    // The findRequired calls throw if the id is missing or has the wrong type, and the message
    // names the field.
    target.etEnterPoint = Utils.findRequiredViewAsType(source, R.id.etEnterPoint, "field 'etEnterPoint'", EditText.class);
    view = Utils.findRequiredView(source, R.id.imbUsePoint, "field 'imbUsePoint' and method 'onClickUsePoint'");
    target.imbUsePoint = Utils.castView(view, R.id.imbUsePoint, "field 'imbUsePoint'", ImageButton.class);
    imbUsePointView = view;
    // DebouncingOnClickListener drops rapid repeat taps, so one press triggers one
    // onClickUsePoint.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickUsePoint();
      }
    });
  }

  @Override
  public void unbind() {
    UsePointActivity target = this.target;
    // target is set to null on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etEnterPoint = null;
    target.imbUsePoint = null;

    // Removes the listener so the button no longer holds the activity.
    imbUsePointView.setOnClickListener(null);
    imbUsePointView = null;
  }
}
