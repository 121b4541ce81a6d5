/*
 * Wraps the history screen layout, whose root view is itself the FrameLayout exposed as
 * containerLayout, so both fields hold the same view. The inflate overloads build the view tree
 * and pass the root to bind, which casts it and constructs the binding; because the constructor is
 * private, instances only come from these paths.
 */
package com.obtazo.history.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obtazo.history.R;

public final class HistoryActivityHistoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout containerLayout;

  private HistoryActivityHistoryBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout containerLayout) {
    this.rootView = rootView;
    this.containerLayout = containerLayout;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HistoryActivityHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HistoryActivityHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false, so the parent only supplies layout parameters; attaching
    // happens explicitly below when requested.
    View root = inflater.inflate(R.layout.history_activity_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HistoryActivityHistoryBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The layout root is the container itself, so no child lookup is needed; a root of any other
    // view type throws ClassCastException.
    FrameLayout containerLayout = (FrameLayout) rootView;

    return new HistoryActivityHistoryBinding((FrameLayout) rootView, containerLayout);
  }
}
