/*
 * Connects the badge view in the activity's layout to the activity's onBadgeClicked handler, and
 * removes that connection again in unbind.
 */
package com.obtazo.android.kwiksync;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class KnowHowActivity_ViewBinding implements Unbinder {
  private KnowHowActivity target;

  /**
   * The view is kept so that unbind can clear its click listener.
   */
  private View view7f0800ff;

  public KnowHowActivity_ViewBinding(KnowHowActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public KnowHowActivity_ViewBinding(final KnowHowActivity target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.knowhow_google_badge, "method 'onBadgeClicked'");
    view7f0800ff = view;
    // DebouncingOnClickListener drops a second click that arrives right after the first, so a
    // quick double tap calls onBadgeClicked only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBadgeClicked(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // A binding can be released only once; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view7f0800ff.setOnClickListener(null);
    view7f0800ff = null;
  }
}
