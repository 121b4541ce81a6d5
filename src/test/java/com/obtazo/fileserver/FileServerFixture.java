package com.obtazo.fileserver;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.obtazo.fileserver.http.HttpServer;
import com.obtazo.fileserver.http.apt.ServiceHouse;
import com.obtazo.fileserver.service.device.AlbumDeviceManager;
import com.obtazo.fileserver.service.file.AlbumFileManager;
import com.obtazo.transfer.upload.UploadFileManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts this test's app file server on 127.0.0.1 (the surefire settings pick a free port) over a
 * primary storage volume, as a fresh process would: the singletons kept by the test JVM from
 * earlier tests are dropped first.
 */
public final class FileServerFixture {
    private FileServerFixture() {
    }

    public static int start() throws Exception {
        HttpServer.getInstance().stop();
        ServiceHouse.services.clear();
        drop(AlbumFileManager.class, "sInstance");
        drop(AlbumDeviceManager.class, "sInstance");
        drop(UploadFileManager.class, "sInstance");
        addPrimaryVolume();
        AlbumServiceManager.getInstance().connectService();
        return HttpServer.getInstance().getPort();
    }

    /**
     * Gives the emulated phone its primary shared storage, as every phone has.
     */
    public static void addPrimaryVolume() {
        Context app = RuntimeEnvironment.getApplication();
        StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).resetStorageVolumeList();
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", storageRoot(),
                "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
    }

    public static void stop() {
        AlbumServiceManager.getInstance().disconnectService();
    }

    /**
     * The volume holding the app's external files directories.
     */
    public static File storageRoot() {
        File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        return files.getParentFile().getParentFile().getParentFile().getParentFile();
    }

    public static void drop(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
