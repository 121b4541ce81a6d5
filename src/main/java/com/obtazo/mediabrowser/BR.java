/*
 * Fixed integer ids for data-binding variables, numbered zero through three.
 */
package com.obtazo.mediabrowser;

public class BR {
  public static final int _all = 0;

  public static final int qRListener = 1;

  public static final int viewModel = 2;

  public static final int viewmodel = 3;
}
