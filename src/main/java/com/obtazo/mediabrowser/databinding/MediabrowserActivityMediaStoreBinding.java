/*
 * Inflates the media store screen and looks up its tab strip and ViewPager2 under a LinearLayout
 * root. This is a plain view binding with no variables or rebinding. If either view is absent,
 * bind throws a NullPointerException naming the missing id's resource name, and both inflate
 * overloads go through bind.
 */
package com.obtazo.mediabrowser.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.obtazo.mediabrowser.R;

public final class MediabrowserActivityMediaStoreBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final ViewPager2 viewPager;

  private MediabrowserActivityMediaStoreBinding(@NonNull LinearLayout rootView,
      @NonNull TabLayout tabLayout, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.tabLayout = tabLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MediabrowserActivityMediaStoreBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and not attached, so the caller places the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MediabrowserActivityMediaStoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false and adds the view by hand afterwards. That way bind
    // receives the layout's own root rather than the parent, which inflating with attach true
    // would return. A true attachToParent with a null parent throws at addView.
    View root = inflater.inflate(R.layout.mediabrowser_activity_media_store, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MediabrowserActivityMediaStoreBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which is reported in the exception.
    int id;
    // Each lookup assigns id before searching, so a break out of this labeled block leaves id
    // holding the view that was not found.
    missingId: {
      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout. Any other root type throws
      // ClassCastException.
      return new MediabrowserActivityMediaStoreBinding((LinearLayout) rootView, tabLayout,
          viewPager);
    }
    // getResourceName turns the numeric id into its full resource name for a readable exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
