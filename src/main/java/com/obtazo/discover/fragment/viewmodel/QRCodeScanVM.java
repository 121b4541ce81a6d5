/*
 * Joins the Wi-Fi network described by a scanned QR code. The constructor installs a listener that
 * parses the scanned text as HotSpot JSON with Gson and asks NeroWifiManager to connect with its
 * SSID and pre-shared key. On success the activity is finished, and on failure a toast is shown.
 * The listener is exposed as a bindable property, and the onScan binding adapter hands it to a
 * QRCodeReaderView.
 */
package com.obtazo.discover.fragment.viewmodel;

import android.app.Activity;
import android.graphics.PointF;
import android.widget.Toast;

import androidx.databinding.BaseObservable;
import androidx.databinding.Bindable;
import androidx.databinding.BindingAdapter;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obtazo.discover.R;
import com.obtazo.discover.model.HotSpot;
import com.obtazo.discover.qrcode.NeroWifiManager;

import java.lang.ref.WeakReference;

public class QRCodeScanVM extends BaseObservable{

    public QRCodeReaderView.OnQRCodeReadListener mQRListener;

    private WeakReference<Activity> weakReference;

    public QRCodeScanVM(Activity activity) {
        weakReference = new WeakReference<>(activity);
        setQRListener(new QRCodeReaderView.OnQRCodeReadListener() {
            @Override
            public void onQRCodeRead(String text, PointF[] points) {
                // The scanned text must be HotSpot JSON. Any other code is ignored.
                HotSpot hotSpot;
                try {
                    // Gson reports malformed JSON as JsonSyntaxException, a subclass of
                    // JsonParseException, so this one catch covers bad syntax and type mismatches.
                    hotSpot = new Gson().fromJson(text, HotSpot.class);
                } catch (JsonParseException e) {
                    return;
                }
                // fromJson returns null for empty input, so an empty scan is dropped here.
                if (hotSpot == null) {
                    return;
                }
                // The weak reference is read at call time, so connectWifi receives null if the
                // activity has already been collected.
                NeroWifiManager.getInstance().connectWifi(weakReference.get(),
                        hotSpot.getSsid(), hotSpot.getPreSharedKey(),
                        new NeroWifiManager.OnWifiConnectCallback() {
                            @Override
                            public void succeed() {
                                weakReference.get().finish();
                            }

                            @Override
                            public void failed() {
                                Toast.makeText(activity,
                                        activity.getString(R.string.discover_connection_failed),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                );
            }
        });
    }

    @Bindable
    public QRCodeReaderView.OnQRCodeReadListener getQRListener() {
        return mQRListener;
    }

    /**
     * Called from the constructor before any binding observes this object, so that first
     * notifyChange reaches no one. A later call makes the binding re-read every property,
     * including getQRListener.
     */
    public void setQRListener(QRCodeReaderView.OnQRCodeReadListener QRListener) {
        mQRListener = QRListener;
        notifyChange();
    }


    /**
     * Static binding adapter for the onScan attribute. It registers the bound listener on the
     * scanner view.
     */
    @BindingAdapter(value = {"onScan"})
    public static void onScan(QRCodeReaderView qrCodeReaderView, QRCodeReaderView.OnQRCodeReadListener onQRCodeReadListener) {
        qrCodeReaderView.setOnQRCodeReadListener(onQRCodeReadListener);
    }

}
