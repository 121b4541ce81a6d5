/*
 * Binds the settings activity's know-how text view into its mKnowHow field, and clears that field
 * again on unbind.
 */
package com.obtazo.android.kwiksync;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PreferencesActivity_ViewBinding implements Unbinder {
  private PreferencesActivity target;

  public PreferencesActivity_ViewBinding(PreferencesActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public PreferencesActivity_ViewBinding(PreferencesActivity target, View source) {
    this.target = target;

    // Throws if the layout has no view with this id, or if that view is not a TextView.
    target.mKnowHow = Utils.findRequiredViewAsType(source, R.id.setting_knowhow, "field 'mKnowHow'", TextView.class);
  }

  @Override
  public void unbind() {
    PreferencesActivity target = this.target;
    // A second unbind throws, because the target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mKnowHow = null;
  }
}
