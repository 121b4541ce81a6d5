/*
 * Fixes the labels and icons of the two tab buttons in QRCodeFragment. The text is loaded from
 * resources at construction, and the icons are stored as drawable resource ids in ObservableInt
 * fields for the layout.
 */
package com.obtazo.discover.fragment.viewmodel;

import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;

import com.obtazo.common.BaseApplication;
import com.obtazo.discover.R;

public class QRCodeVM {

    public ObservableField<String> scanText = new ObservableField<>();
    public ObservableField<String> showText = new ObservableField<>();

    public ObservableInt scanSrc = new ObservableInt();
    public ObservableInt showSrc = new ObservableInt();

    public QRCodeVM() {
        // Strings are resolved once through the application context, so later resource changes
        // appear only in a new instance.
        scanText.set(BaseApplication.getInstance().getApplicationContext().
                getString(R.string.discover_scan_qr_code));
        showText.set(BaseApplication.getInstance().getApplicationContext().
                getString(R.string.discover_my_qr_code));

        scanSrc.set(R.drawable.discover_ic_scan);
        showSrc.set(R.drawable.discover_ic_code);
    }

}
