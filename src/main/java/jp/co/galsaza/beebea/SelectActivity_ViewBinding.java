package jp.co.galsaza.beebea;

import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the two buttons of SelectActivity and sends their clicks and the privacy link's click to
 * its handlers.
 */
public class SelectActivity_ViewBinding implements Unbinder {
  private SelectActivity target;

  private View imbTakeoverView;
  private View imbRegistrationView;
  private View tvUrlView;

  public SelectActivity_ViewBinding(SelectActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public SelectActivity_ViewBinding(final SelectActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.imbTakeover, "field 'imbTakeover' and method 'onClickTakeover'");
    target.imbTakeover = Utils.castView(view, R.id.imbTakeover, "field 'imbTakeover'", ImageButton.class);
    imbTakeoverView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTakeover();
      }
    });
    view = Utils.findRequiredView(source, R.id.imbRegistration, "field 'imbRegistration' and method 'onClickRegistration'");
    target.imbRegistration = Utils.castView(view, R.id.imbRegistration, "field 'imbRegistration'", ImageButton.class);
    imbRegistrationView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickRegistration();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_url, "method 'onClickUrl'");
    tvUrlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickUrl();
      }
    });
  }

  @Override
  public void unbind() {
    SelectActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imbTakeover = null;
    target.imbRegistration = null;

    imbTakeoverView.setOnClickListener(null);
    imbTakeoverView = null;
    imbRegistrationView.setOnClickListener(null);
    imbRegistrationView = null;
    tvUrlView.setOnClickListener(null);
    tvUrlView = null;
  }
}
