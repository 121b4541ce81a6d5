/*
 * Callers start it through requestPermission with a permission name and a string resource for the
 * hint. onCreate reads both extras, shows the hint, asks for the permission through RxPermissions
 * and finishes once the answer arrives, granted or not.
 */
package com.obtazo.transfer.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.obtazo.transfer.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

/**
 * Requests a single runtime permission and shows a hint toast.
 */
public class RequestPermissionActivity extends AppCompatActivity {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets any Context, not only an activity, start this screen.
     * request_str must be a string resource id, since onCreate passes it straight to
     * Toast.makeText.
     */
    public static void requestPermission(Context context, String permission, int request_str) {
        Intent intent = new Intent(context, RequestPermissionActivity.class);
        intent.putExtra("key_permission", permission);
        intent.putExtra("key_permission_toast", request_str);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_dialog);
        // The window is stretched to the full screen.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        String permission = getIntent().getStringExtra("key_permission");
        int request_str = getIntent().getIntExtra("key_permission_toast", 0);
        Toast.makeText(this, request_str, Toast.LENGTH_SHORT).show();
        new RxPermissions(this).request(permission).subscribe(new Consumer<Boolean>() {
            @Override
            public void accept(Boolean granted) {
                // On denial the hint toast repeats only above API 23 and only if a direct check
                // still finds the permission missing; finish runs in every case, so the activity
                // never stays open after the answer.
                if (!granted) {
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(RequestPermissionActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(RequestPermissionActivity.this, request_str, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
                finish();
            }
        });
    }
}
