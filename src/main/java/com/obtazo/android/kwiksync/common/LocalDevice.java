/*
 * Describes this phone as a sync device through a single shared instance and lists its storage
 * volumes as Disk entries. Each volume is built as a CFileItem with its total and usable space,
 * then converted to a Disk tagged with the SSDP server's local device id. Internal storage is the
 * emulated, non-removable primary storage. The SD card is either removable emulated primary
 * storage or a volume found from the app's external files directories. On API 23 and later, a
 * missing read-storage permission yields an empty list.
 */
package com.obtazo.android.kwiksync.common;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.obtazo.android.kwiksync.R;
import com.obtazo.android.kwiksync.SSDP.SSDPSerever;
import com.obtazo.android.kwiksync.WifiSyncApplication;
import com.obtazo.android.kwiksync.entity.Disk;
import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.CFileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalDevice extends Device{
    public static final int LocalDevicePort = 7890;
    public static final int DeviceIdLength = 8;
    private List<Disk> diskList;
    private static LocalDevice s_inst = new LocalDevice();

    public static LocalDevice getLocalDevice() {
        if (s_inst == null){
            synchronized (LocalDevice.class){
                if (s_inst == null){
                    s_inst = new LocalDevice();
                }
            }
        }
        return s_inst;
    }

    /**
     * Rebuilds the list on every call and replaces the cached field, so the result reflects
     * current free space.
     */
    public List<Disk> getDiskList(){
        diskList = getDiskListImpl();
        return diskList;
    }

    private List<Disk> getDiskListImpl(){
        List<Disk> diskList = new ArrayList<>();
        // Uses the Application object as the context, so this depends on
        // WifiSyncApplication.onCreate having run.
        Context context = WifiSyncApplication.getInstance();

        // Without read permission no volume is probed and an empty list is returned.
        if (isStorageReadable(context)) {
            File internalStorage = getInternalStorageFile();
            if (internalStorage != null) {
                CFileItem item = CFileItem.createDiskFileItem(context.getString(R.string.device_storage), internalStorage.getAbsolutePath(), CEnumObject.DiskType.Internal, internalStorage.getTotalSpace(), internalStorage.getUsableSpace(), false);
                Disk disk = DataConvertHelper.convertToDisk(SSDPSerever.getInstance().getLocalDeviceId(), item);
                diskList.add(disk);
            }
            File sdcard = getSDCardFile(context);
            if (sdcard != null) {
                CFileItem item = CFileItem.createDiskFileItem(context.getString(R.string.device_sdcard), sdcard.getAbsolutePath(), CEnumObject.DiskType.External, sdcard.getTotalSpace(), sdcard.getUsableSpace(), false);
                Disk disk = DataConvertHelper.convertToDisk(SSDPSerever.getInstance().getLocalDeviceId(), item);
                diskList.add(disk);
            }
        }
        return diskList;
    }

    private File getInternalStorageFile(){
        // Primary storage counts as internal only when it is emulated and not removable; otherwise
        // no internal disk is listed.
        if (Environment.isExternalStorageEmulated() && !Environment.isExternalStorageRemovable()){
            return Environment.getExternalStorageDirectory();
        }
        return null;

    }

    /**
     * If primary storage is removable, it is the SD card only when it is emulated. Otherwise, the
     * first app files directory outside primary storage is cut back to its volume root; for
     * example "/storage/XXXX/Android/data/app/files" becomes "/storage/XXXX".
     */
    private File getSDCardFile(Context context){
        File primaryStorage = Environment.getExternalStorageDirectory();

        if (Environment.isExternalStorageRemovable()) {
            if (Environment.isExternalStorageEmulated()) {
                return primaryStorage;
            }
        } else {
            File[] dirs = context.getExternalFilesDirs(null);
            String primaryStoragePath = primaryStorage.getAbsolutePath();

            // the first app files dir outside the primary storage lies on the SD card
            for (File file : dirs) {
                // getExternalFilesDirs can return null entries for volumes that are not mounted,
                // so those are skipped.
                if (file != null) {
                    String path = file.getAbsolutePath();

                    if (!path.startsWith(primaryStoragePath)) {
                        int index = path.indexOf("/Android");


                        return new File(path.substring(0, index));
                    }
                }
            }
        }

        return null;
    }

    /**
     * Before API 23 storage permission is granted at install time, so the check always passes
     * there.
     */
    private boolean isStorageReadable(Context context){
        return  (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
                ?(ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) : true;

    }
}
