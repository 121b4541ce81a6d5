/*
 * Shows a dismissible prompt offering to display a QR code. onCreateView inflates the layout and
 * turns the dialog window into a transparent, full-width, dimmed panel that closes on back or
 * outside touch. onViewCreated then styles the app name in the title and wires two controls: the
 * close icon only dismisses, while the show button dismisses, asks SettingMenuWrapper to show the
 * QR code and finishes the host activity. Both methods rely on getDialog() returning the dialog
 * this fragment is shown in.
 */
package com.obtazo.transfer.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;
import com.obtazo.transfer.R;
import com.obtazo.transfer.viewcontrols.SettingMenuWrapper;

public class AdviceShowQRCodeDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Window window = getDialog().getWindow();
        // attachToRoot is false: the content view only supplies layout parameters, and the dialog
        // attaches the returned view itself.
        View v = inflater.inflate(R.layout.dialog_advice_show_qrcode, (ViewGroup) window.findViewById(android.R.id.content), false);

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setDimAmount(0.35f);
        getDialog().setCancelable(true);
        getDialog().setCanceledOnTouchOutside(true);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String productName = getResources().getString(R.string.app_name);
        Link link = new Link(productName)
                .setTextColor(getResources().getColor(R.color.common_colorAccent))
                .setTextColorOfHighlightedLink(getResources().getColor(R.color.common_colorAccent))
                .setHighlightAlpha(.4f).setUnderlined(false).setBold(false);
        // Each occurrence of the app name in the title text is drawn in the accent colour, neither
        // underlined nor bold, at 40% highlight alpha when touched.
        LinkBuilder.on((TextView) view.findViewById(R.id.txtTitle)).addLink(link).build();

        view.findViewById(R.id.imgClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.btnShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getContext() is read before finish() so the QR code request runs while the
                // fragment is still attached.
                dismiss();
                SettingMenuWrapper.showQrCode(getContext());
                getActivity().finish();
            }
        });
    }
}
