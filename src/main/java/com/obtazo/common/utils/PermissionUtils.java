/*
 * Runtime-permission helpers: check-or-request for the camera, the storage permission set for the
 * running API level, and opening the app's page in system settings so the user can grant
 * permissions by hand.
 */
package com.obtazo.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obtazo.common.BaseApplication;

public class PermissionUtils {
    /**
     * The request code that the Activity's onRequestPermissionsResult receives for the camera
     * prompt.
     */
    public static final int REQUEST_CODE_CAMERA = 0x0c;

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    private static final String[] STORAGE_PERMISSIONS_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    /**
     * True when the camera may be used now; otherwise asks for it (from an Activity) and returns
     * false.
     */
    public static boolean requestCamera(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Only an Activity can show the prompt; from any other context nothing is asked and the
        // caller just gets false.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.CAMERA}, REQUEST_CODE_CAMERA);
        }
        return false;
    }

    /**
     * The storage permissions this API level uses (media permissions from API 33 on).
     */
    public static String[] storagePermissions() {
        // From API 33 on, the two storage permissions no longer grant media access to apps
        // targeting it, so the three media permissions take their place.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? STORAGE_PERMISSIONS_33 : STORAGE_PERMISSIONS;
    }

    /**
     * Opens this app's page in the system settings.
     */
    public static void toSelfSetting() {
        Context context = BaseApplication.getInstance();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        // The application context is not an Activity, so startActivity needs NEW_TASK or it
        // throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
