/*
 * Integer IDs for binding variable names, mirrored by InnerBrLookup in DataBinderMapperImpl.
 */
package com.obtazo.transfer;

public class BR {
  public static final int _all = 0;

  public static final int qRListener = 1;

  public static final int viewModel = 2;

  public static final int viewmodel = 3;
}
