/*
 * Pairs a device item with a disk item; CTask.Targets and CStatus.Target hold values of this type.
 */
package com.obtazo.android.kwiksync.nativeLayer.model;

public class CTarget {
    public CFileItem Device;
    public CFileItem Disk;

    public CTarget() {
    }

    public CTarget(CFileItem device, CFileItem disk) {
        this.Device = device;
        this.Disk = disk;
    }
}
