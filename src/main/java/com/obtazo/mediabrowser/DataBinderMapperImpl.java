/*
 * Maps this module's two data-binding layouts to their generated binding classes. A layout
 * resource id is first translated through INTERNAL_LAYOUT_ID_LOOKUP to a small local constant,
 * then the view's tag is checked against the expected layout tag before the binding is
 * constructed. getLayoutId performs the reverse lookup from tag to resource id,
 * convertBrIdToString turns variable ids into names, and collectDependencies returns the mappers
 * of the base adapters library and the common module.
 */
package com.obtazo.mediabrowser;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obtazo.mediabrowser.databinding.MediabrowserActivityFilePickerBindingImpl;
import com.obtazo.mediabrowser.databinding.MediabrowserActivityMediaDetailsBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_MEDIABROWSERACTIVITYFILEPICKER = 1;

  private static final int LAYOUT_MEDIABROWSERACTIVITYMEDIADETAILS = 2;

  /**
   * Keys are layout resource ids and values are the local constants above; a missing key yields 0,
   * which getDataBinder treats as a layout not handled here.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(2);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.obtazo.mediabrowser.R.layout.mediabrowser_activity_file_picker, LAYOUT_MEDIABROWSERACTIVITYFILEPICKER);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.obtazo.mediabrowser.R.layout.mediabrowser_activity_media_details, LAYOUT_MEDIABROWSERACTIVITYMEDIADETAILS);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Zero means the layout id is not one of this module's two layouts, so control falls through
    // to return null.
    if(localizedLayoutId > 0) {
      // A tag is required because the layout is identified by comparing it, so an untagged view
      // throws instead of returning null.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_MEDIABROWSERACTIVITYFILEPICKER: {
          // A view whose tag does not match the expected layout tag is rejected with
          // IllegalArgumentException rather than bound with the wrong fields.
          if ("layout/mediabrowser_activity_file_picker_0".equals(tag)) {
            return new MediabrowserActivityFilePickerBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for mediabrowser_activity_file_picker is invalid. Received: " + tag);
        }
        case  LAYOUT_MEDIABROWSERACTIVITYMEDIADETAILS: {
          if ("layout/mediabrowser_activity_media_details_0".equals(tag)) {
            return new MediabrowserActivityMediaDetailsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for mediabrowser_activity_media_details is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup, so views[0] below is always present.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      // Neither layout is bound from several root views, so the switch has no cases and this
      // overload returns null after the tag check.
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    // Unknown tags give 0 rather than null, the same result as a null tag.
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Ids outside 0 to 3 give null, since SparseArray returns null for absent keys.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.obtazo.common.DataBinderMapperImpl());
    return result;
  }

  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "qRListener");
      sKeys.put(2, "viewModel");
      sKeys.put(3, "viewmodel");
    }
  }

  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(2);

    static {
      sKeys.put("layout/mediabrowser_activity_file_picker_0", com.obtazo.mediabrowser.R.layout.mediabrowser_activity_file_picker);
      sKeys.put("layout/mediabrowser_activity_media_details_0", com.obtazo.mediabrowser.R.layout.mediabrowser_activity_media_details);
    }
  }
}
