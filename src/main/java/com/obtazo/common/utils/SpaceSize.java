package com.obtazo.common.utils;

/**
 * Mutable holder; both fields stay 0 until set.
 */
public class SpaceSize {
    /* total space */
    public long total;
    /* free space */
    public long free;
}
