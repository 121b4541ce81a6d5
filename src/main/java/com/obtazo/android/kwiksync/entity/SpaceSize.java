/*
 * Holds a pair of long values: a total and a free space amount.
 */
package com.obtazo.android.kwiksync.entity;

public class SpaceSize {
    public long total;
    public long free;
}
