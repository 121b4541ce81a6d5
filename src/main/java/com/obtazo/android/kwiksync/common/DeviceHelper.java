/*
 * Reports the device name through AppUtil and sums storage figures for the system partition and
 * external storage. It also defines the MediaStore.Files column list for file queries.
 */
package com.obtazo.android.kwiksync.common;

import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import com.obtazo.android.kwiksync.entity.SpaceSize;
import com.obtazo.common.utils.AppUtil;

import java.io.File;

public class DeviceHelper {
    private static final long KILOBYTE = 1;
    public static final String[] ItemColumns = new String[] {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.SIZE};

    public static String getLocalDeviceName() {
       return AppUtil.getLocalDeviceName();
    }

    public static SpaceSize getDeviceSpaceSize(){
        long totalBytes = 0;
        long availableBytes = 0;

        File currentPath = new File(Environment.getRootDirectory().getAbsolutePath());
        StatFs stat = new StatFs(currentPath.getAbsolutePath());
        // Size is block count times block size: 1,000,000 blocks of 4096 bytes give 4,096,000,000
        // bytes.
        totalBytes = stat.getBlockCountLong() * stat.getBlockSizeLong();
        availableBytes = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();

        currentPath = Environment.getExternalStorageDirectory();
        stat = new StatFs(currentPath.getAbsolutePath());
        long externalTotal = stat.getBlockCountLong() * stat.getBlockSizeLong();
        long externalAvailable = stat.getAvailableBlocksLong() * stat.getBlockSizeLong();

        // Both totals and both free figures are added, so SpaceSize covers the system and external
        // storage together.
        totalBytes += externalTotal;
        availableBytes += externalAvailable;

        SpaceSize spaceSize = new SpaceSize();
        spaceSize.free = availableBytes;
        spaceSize.total = totalBytes;

        return spaceSize;
    }
}
