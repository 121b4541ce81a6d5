/*
 * Shows a toolbar screen titled "QR Code" whose content container holds one QR code display
 * fragment. Activity results are forwarded to the hotspot manager proxy before the default
 * handling runs.
 */
package com.obtazo.discover.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtazo.common.activity.ToolbarActivity;
import com.obtazo.discover.R;
import com.obtazo.discover.fragment.QRCodeShowFragment;
import com.obtazo.discover.qrcode.HotSpotManagerProxy;

public class QRCodeActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.discover_activity_qrcode);
        setToolbarTitle("QR Code");
        initFragment();
    }

    private void initFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // If a fragment is already in the container, as when recreation restores it, no second
        // copy is added.
        if (fragmentManager.findFragmentById(R.id.fragment_container) != null) {
            return;
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = new QRCodeShowFragment();
        fragmentTransaction.add(R.id.fragment_container, fragment, null);
        fragmentTransaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The proxy gets only the request code and this activity. The result code and data go only
        // to the superclass.
        HotSpotManagerProxy.getInstance().onActivityResult(requestCode, this);
        super.onActivityResult(requestCode, resultCode, data);
    }
}
