/*
 * Acts as an ARouter interceptor that lets every route through unchanged, and also offers helpers
 * that check usage-stats access and external-storage write permission, ask for the write
 * permission at runtime through RxPermissions, and open the usage-access settings screen. The
 * helpers are independent of the routing path and of each other, and none keeps state.
 */
package com.obtazo.common.router.interceptor;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.callback.InterceptorCallback;
import com.alibaba.android.arouter.facade.template.IInterceptor;
import com.obtazo.common.BaseApplication;
import com.tbruyelle.rxpermissions2.RxPermissions;

public class PermissionInterceptor implements IInterceptor {


    @Override
    public void process(Postcard postcard, InterceptorCallback callback) {
        // Continues every postcard without any check, so routing is never blocked here.
        callback.onContinue(postcard);
    }

    @Override
    public void init(Context context) {

    }

    public static boolean hasPermissionToUsageStats(Context context) {
        // Before API 23 access is reported as granted without asking AppOps.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), context.getPackageName());
        // Only MODE_ALLOWED counts; MODE_DEFAULT and every other mode count as no access.
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    public boolean hasPermissionToWriteExternal(Context context) {
        // On Android 10 and later, an app outside legacy external storage gets false whatever its
        // grant state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!Environment.isExternalStorageLegacy()) {
                return false;
            }
        }
        int permissionResult = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasPermission = (permissionResult == PackageManager.PERMISSION_GRANTED);
        return hasPermission;
    }


    public boolean checkPermissionRequest(Context ctx) {

        // The fast path needs an API level above 23 and a granted permission; on 23 or lower this
        // test is false, so the request below always runs.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                && (ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }
        ((Activity) ctx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RxPermissions rxPermissions = new RxPermissions((FragmentActivity) ctx);
                rxPermissions.setLogging(false);
                rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> {
                    if (!granted) {
                        // After a refusal the grant is checked again, and the toast shows only on
                        // API levels above 23 while it is still not granted.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                                && (ctx.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                != PackageManager.PERMISSION_GRANTED)) {
                            Toast.makeText(ctx, "Permission denied", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
        return false;
    }

    /**
     * 申请网络状态读取权限
     */
    private void requestReadNetworkStats() {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        // NEW_TASK is needed because the activity is started from the application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getInstance().getApplicationContext().startActivity(intent);
    }
}
