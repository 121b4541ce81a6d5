/*
 * Handles broadcasts by action name. A finished download is looked up in DownloadManager, and a
 * click on a download notification opens the system downloads screen. A permission request is
 * carried out against the top activity. The pair-device action and any action not listed do
 * nothing here.
 */
package com.obtazo.transfer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.obtazo.common.utils.PermissionUtils;
import com.obtazo.common.utils.ToastUtil;
import com.obtazo.fileserver.Constants;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

public class TransferBroadcastReceiver extends BroadcastReceiver {
    @SuppressLint("CheckResult")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // 0 is used when the broadcast carries no download ID.
            long downloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            DownloadManager downloadManager = (DownloadManager) context
                    .getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = downloadManager.query(query);
            // An unknown ID gives an empty cursor, so moveToFirst fails and the status check is
            // skipped, while the cursor is still closed below.
            if (c != null && c.moveToFirst()) {
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                }
            }
            if (c != null) {
                c.close();
            }
        }
        else if(DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // A receiver's context is not an activity, so the new-task flag is needed to start one
            // from it.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        else if (!Constants.ACTION_PAIR_DEVICE.equals(action)) {
            if(Constants.ACTION_REQUEST_PERMISSION.equals(action)) {
                Activity top = MainApplication.getInstance().getTopActivity();
                // Runtime permission requests exist only from API 23. RxPermissions also needs a
                // FragmentActivity to host the request, so when the top activity is missing or of
                // another type the request is dropped.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && top != null
                        && top instanceof FragmentActivity) {
                    RxPermissions rxPermissions = new RxPermissions((FragmentActivity)top);
                    rxPermissions
                            .request(intent.getStringExtra("key_permission"))
                            .subscribe(new Consumer<Boolean>() {
                                @Override
                                public void accept(Boolean granted) {
                                    // On denial the toast text comes from the string resource ID
                                    // in key_permission_toast. The app's settings page is then
                                    // opened so the user can grant the permission by hand.
                                    if (!granted) {
                                        ToastUtil.getInstance().showLongToast(
                                                intent.getIntExtra("key_permission_toast", 0));
                                        PermissionUtils.toSelfSetting();
                                    }
                                }
                            });
                }
            }
        }
    }
}
