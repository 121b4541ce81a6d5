/*
 * Gives each of four binding names its own fixed int id, counting up from zero.
 */
package com.obtazo.common;

public class BR {
  public static final int _all = 0;

  public static final int qRListener = 1;

  public static final int viewModel = 2;

  public static final int viewmodel = 3;
}
