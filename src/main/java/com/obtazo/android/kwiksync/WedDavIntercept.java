/*
 * Routing interceptor that requires SD card access before the WebDAV screen opens. For the path
 * /webdav/WebDavActivity, matched ignoring case, it expects the caller to have put its Activity in
 * the postcard's tag. If a removable card is present and no access grant is on record, it shows a
 * dialog and interrupts the navigation. Otherwise it records the stored grant and lets navigation
 * continue. Every other path continues unchanged.
 */
package com.obtazo.android.kwiksync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;
import com.alibaba.android.arouter.facade.template.IInterceptor;
import com.obtazo.android.kwiksync.activity.WebDavActivity;
import com.obtazo.common.BaseApplication;
import com.obtazo.common.utils.DeviceStorageUtil;
import com.obtazo.common.viewcontrols.CustomDialog;

public class WedDavIntercept implements IInterceptor {
    /**
     * Request code passed to startActivityForResult, so the calling activity receives the
     * folder-picker result with code 100.
     */
    public final static int SDCARD_PERMISSION_REQUEST = 100;
    @Override
    public void process(final Postcard postcard, final InterceptorCallback callback) {
        if (postcard != null && postcard.getPath().equalsIgnoreCase("/webdav/WebDavActivity") ) {
            // The tag must be an Activity, because the permission dialog casts it to run on its UI
            // thread and to launch the picker.
            if (checkSDCardPermission((Context) postcard.getTag())) {
                // The tag is cleared before continuing so the Activity reference is not carried on
                // with the postcard.
                postcard.setTag(null);
                callback.onContinue(postcard);
            } else {
                // Interrupting with null passes no exception; the dialog shown by the check takes
                // over from here.
                callback.onInterrupt(null);
            }
        } else {
            callback.onContinue(postcard);
        }
    }

    private boolean checkSDCardPermission(final Context context) {
        // With no SD card, no grant is needed and navigation proceeds.
        if (!DeviceStorageUtil.hasSDCard()) {
            return true;
        }
        // Navigation is blocked when no grant URI is stored or the resolver lists no persisted URI
        // permissions. Any persisted grant passes the size test; it is not compared with the
        // stored URI.
        if (BaseApplication.getInstance().getSDCardPermissionUri() == null
                || BaseApplication.getInstance().getContentResolver().getPersistedUriPermissions() == null
                || BaseApplication.getInstance().getContentResolver().getPersistedUriPermissions().size() <= 0 ) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CustomDialog.Builder builder = new CustomDialog.Builder()
                            .setContext(context)
                            .setTitle(BaseApplication.getInstance().getString(com.obtazo.android.kwiksync.webdav.R.string.webdav_edit_sdcard_title))
                            .setMessage(BaseApplication.getInstance().getString(com.obtazo.android.kwiksync.webdav.R.string.webdav_edit_sdcard_permission_hint))
                            .setPositive(BaseApplication.getInstance().getString(com.obtazo.android.kwiksync.webdav.R.string.webdav_grant), new CustomDialog.onContinueClickListener() {
                                @Override
                                public void onContinueClick() {
                                    // Grant opens the system folder picker so the user can choose
                                    // the card's root, and the result returns to that activity.
                                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                                    ((Activity) context).startActivityForResult(intent, SDCARD_PERMISSION_REQUEST);
                                }
                            }).setNegative(BaseApplication.getInstance().getString(com.obtazo.android.kwiksync.webdav.R.string.common_no), new CustomDialog.onCancelClickListener() {
                                @Override
                                public void onCancelClick() {
                                    // Declining still opens WebDavActivity, directly rather than
                                    // through the router, so this check does not run again.
                                    Intent intent = new Intent(context, WebDavActivity.class);
                                    context.startActivity(intent);
                                }
                            });
                    CustomDialog dialog = builder.build();
                    dialog.show();
                }
            });
            // false is returned while the dialog is only queued on the UI thread, so the
            // navigation is interrupted before the user answers.
            return false;
        }
        // With a grant on record, the stored URI is copied into DeviceStorageUtil before
        // navigation continues.
        DeviceStorageUtil.setSDCardPermissionUri(BaseApplication.getInstance().getSDCardPermissionUri());
        return true;
    }

    /**
     * Nothing needs setting up when the router initializes.
     */
    @Override
    public void init(Context context) {
    }
}
