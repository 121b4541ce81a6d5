/*
 * Sends broadcasts addressed to TransferBroadcastReceiver and checks which activity it starts. One
 * test checks the response to a download notification; the other checks the response to a
 * permission request from the file server.
 */
package com.obtazo.transfer;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.obtazo.AppTestRunner;
import com.obtazo.fileserver.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's receiver: a download notification opens the downloads, and the file server's request
 * for a permission asks the user, who is sent to the app's settings on a refusal.
 */
@RunWith(AppTestRunner.class)
public class TransferBroadcastReceiverTest {
    @Test
    public void downloadNotificationOpensTheDownloads() {
        Application app = RuntimeEnvironment.getApplication();
        // The explicit component delivers the broadcast to this receiver without relying on intent
        // filters.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED)
                .setComponent(new ComponentName(app, TransferBroadcastReceiver.class)));
        // The broadcast is delivered on the main looper, so it has to be idled before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(app).getNextStartedActivity().getAction());
    }

    /**
     * The receiver has to find an activity in front to ask from; the test builds one and answers
     * as the user.
     */
    @Test
    public void refusedPermissionRequestShowsWhyAndOpensTheSettings() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission request is expected on this FragmentActivity.
        FragmentActivity top = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // As AlbumFileManager sends it when storage may not be written.
        app.sendBroadcast(new Intent(Constants.ACTION_REQUEST_PERMISSION)
                .setComponent(new ComponentName(app, TransferBroadcastReceiver.class))
                .putExtra("key_permission", Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .putExtra("key_permission_toast", com.obtazo.fileserver.R.string.fileserver_error_no_storage_permission));
        // Delivers the broadcast, which leads to the permission request read below.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // Answers with a denial, which leads to the explanation toast and the settings screen.
        top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();

        // The toast shows the string whose id was sent in "key_permission_toast".
        assertEquals(app.getString(com.obtazo.fileserver.R.string.fileserver_error_no_storage_permission),
                ShadowToast.getTextOfLatestToast());
        // The next started activity is the app's details screen in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }
}
