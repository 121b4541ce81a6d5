/*
 * Maps views inflated from this module's layouts to their generated binding classes. A layout
 * resource id is first turned into a small local constant through INTERNAL_LAYOUT_ID_LOOKUP, then
 * the root view's tag is checked against the one expected tag string before the matching binding
 * is built. getLayoutId does the reverse lookup from tag to layout resource, convertBrIdToString
 * turns binding variable ids into names, and collectDependencies hands the framework the mappers
 * of the base adapters library and the common module to consult as well.
 */
package com.obtazo.discover;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.obtazo.discover.databinding.DiscoverFragmentQrcodeBindingImpl;
import com.obtazo.discover.databinding.DiscoverFragmentQrcodeScanBindingImpl;
import com.obtazo.discover.databinding.DiscoverFragmentQrcodeShowBindingImpl;
import com.obtazo.discover.databinding.DiscoverFragmentRadarBindingImpl;
import com.obtazo.discover.databinding.DiscoverItemDeviceBindingImpl;
import com.obtazo.discover.databinding.DiscoverQrBtnBindingImpl;
import com.obtazo.discover.databinding.DiscoverViewTransferBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_DISCOVERFRAGMENTQRCODE = 1;

  private static final int LAYOUT_DISCOVERFRAGMENTQRCODESCAN = 2;

  private static final int LAYOUT_DISCOVERFRAGMENTQRCODESHOW = 3;

  private static final int LAYOUT_DISCOVERFRAGMENTRADAR = 4;

  private static final int LAYOUT_DISCOVERITEMDEVICE = 5;

  private static final int LAYOUT_DISCOVERQRBTN = 6;

  private static final int LAYOUT_DISCOVERVIEWTRANSFER = 7;

  /**
   * SparseIntArray.get returns 0 for a missing key, so the local constants start at 1 and a 0
   * result means the layout is not handled here.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(7);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.discover_fragment_qrcode, LAYOUT_DISCOVERFRAGMENTQRCODE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.discover_fragment_qrcode_scan, LAYOUT_DISCOVERFRAGMENTQRCODESCAN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.discover_fragment_qrcode_show, LAYOUT_DISCOVERFRAGMENTQRCODESHOW);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.discover_fragment_radar, LAYOUT_DISCOVERFRAGMENTRADAR);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.discover_item_device, LAYOUT_DISCOVERITEMDEVICE);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.discover_qr_btn, LAYOUT_DISCOVERQRBTN);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.discover_view_transfer, LAYOUT_DISCOVERVIEWTRANSFER);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For a layout id from another module this gives 0, which skips straight to the null return.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Every known layout must carry a tag on its root; a null tag throws RuntimeException before
      // any case is tried.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_DISCOVERFRAGMENTQRCODE: {
          // The tag must match exactly; any other non-null tag throws IllegalArgumentException
          // instead of falling back to null.
          if ("layout/discover_fragment_qrcode_0".equals(tag)) {
            return new DiscoverFragmentQrcodeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for discover_fragment_qrcode is invalid. Received: " + tag);
        }
        case  LAYOUT_DISCOVERFRAGMENTQRCODESCAN: {
          if ("layout/discover_fragment_qrcode_scan_0".equals(tag)) {
            return new DiscoverFragmentQrcodeScanBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for discover_fragment_qrcode_scan is invalid. Received: " + tag);
        }
        case  LAYOUT_DISCOVERFRAGMENTQRCODESHOW: {
          if ("layout/discover_fragment_qrcode_show_0".equals(tag)) {
            return new DiscoverFragmentQrcodeShowBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for discover_fragment_qrcode_show is invalid. Received: " + tag);
        }
        case  LAYOUT_DISCOVERFRAGMENTRADAR: {
          if ("layout/discover_fragment_radar_0".equals(tag)) {
            return new DiscoverFragmentRadarBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for discover_fragment_radar is invalid. Received: " + tag);
        }
        case  LAYOUT_DISCOVERITEMDEVICE: {
          if ("layout/discover_item_device_0".equals(tag)) {
            return new DiscoverItemDeviceBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for discover_item_device is invalid. Received: " + tag);
        }
        case  LAYOUT_DISCOVERQRBTN: {
          if ("layout/discover_qr_btn_0".equals(tag)) {
            return new DiscoverQrBtnBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for discover_qr_btn is invalid. Received: " + tag);
        }
        case  LAYOUT_DISCOVERVIEWTRANSFER: {
          if ("layout/discover_view_transfer_0".equals(tag)) {
            return new DiscoverViewTransferBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for discover_view_transfer is invalid. Received: " + tag);
        }
      }
    }
    // Null means this mapper does not handle the layout.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, meaning no layout.
    if (tag == null) {
      return 0;
    }
    // An unknown tag also gives 0; a known one gives its layout resource id.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // SparseArray.get returns null for an unknown id; for example 2 gives "viewModel".
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    // Initial capacity matches the two mappers added below.
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    result.add(new com.obtazo.common.DataBinderMapperImpl());
    return result;
  }

  /**
   * Holder class; its table is filled on first access to sKeys, not when the mapper is loaded.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(3);

    static {
      sKeys.put(0, "_all");
      sKeys.put(1, "qRListener");
      sKeys.put(2, "viewModel");
    }
  }

  /**
   * Reverse of the tag check in getDataBinder: each expected root tag mapped back to its layout
   * resource id.
   */
  private static class InnerLayoutIdLookup {
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(7);

    static {
      sKeys.put("layout/discover_fragment_qrcode_0", R.layout.discover_fragment_qrcode);
      sKeys.put("layout/discover_fragment_qrcode_scan_0", R.layout.discover_fragment_qrcode_scan);
      sKeys.put("layout/discover_fragment_qrcode_show_0", R.layout.discover_fragment_qrcode_show);
      sKeys.put("layout/discover_fragment_radar_0", R.layout.discover_fragment_radar);
      sKeys.put("layout/discover_item_device_0", R.layout.discover_item_device);
      sKeys.put("layout/discover_qr_btn_0", R.layout.discover_qr_btn);
      sKeys.put("layout/discover_view_transfer_0", R.layout.discover_view_transfer);
    }
  }
}
