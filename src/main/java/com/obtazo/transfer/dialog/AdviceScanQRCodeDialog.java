/*
 * Shows a three-button dialog over its host activity. Each button dismisses the dialog first. Scan
 * and Show then end the host, Scan with a result and Show without one.
 */
package com.obtazo.transfer.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.obtazo.transfer.R;
import com.obtazo.transfer.activity.NoDeviceHelpActivity;
import com.obtazo.transfer.viewcontrols.SettingMenuWrapper;

/**
 * Dialog that suggests scanning the other phone's QR code. Scan hands the answer back to the
 * activity that started the host (MainActivity then opens the scanner); Show opens this phone's
 * own QR code.
 */
public class AdviceScanQRCodeDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Window window = getDialog().getWindow();
        // The window's content view is passed only so the layout's own params are read;
        // attachToRoot is false because DialogFragment adds the returned view itself.
        View v = inflater.inflate(R.layout.dialog_advice_scan_qrcode, (ViewGroup) window.findViewById(android.R.id.content), false);
        // A transparent window background lets the layout's own shape show instead of the platform
        // dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Makes the dialog full width and as tall as its content, and dims the screen behind by 35
        // percent.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                Activity host = getActivity();
                Intent data = new Intent();
                data.putExtra(NoDeviceHelpActivity.IS_NEED_SCAN_QRCODE, true);
                // The result is set on the host activity, not this dialog, so it reaches whichever
                // activity started the host.
                host.setResult(Activity.RESULT_OK, data);
                host.finish();
            }
        });

        view.findViewById(R.id.btnShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                SettingMenuWrapper.showQrCode(getContext());
                // No result is set here, so the host's caller gets whatever the host already had,
                // RESULT_CANCELED unless it was set earlier.
                getActivity().finish();
            }
        });
    }
}
