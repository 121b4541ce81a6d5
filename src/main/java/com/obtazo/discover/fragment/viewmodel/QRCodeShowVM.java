/*
 * Supplies the QR code and network name that QRCodeShowFragment displays. initViewModel must run
 * before openHotSpot, because it stores the fragment whose activity openHotSpot uses. If
 * QRCodeManager already holds both a hotspot and its bitmap, they are shown at once. Otherwise
 * apLoading is set and HotSpotManagerProxy is asked to open a hotspot, whose result QRCodeManager
 * turns into a bitmap. A failure shows the reason and finishes the host activity.
 */
package com.obtazo.discover.fragment.viewmodel;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.databinding.BindingAdapter;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

import com.obtazo.common.BaseApplication;
import com.obtazo.common.utils.ToastUtil;
import com.obtazo.discover.model.HotSpot;
import com.obtazo.discover.qrcode.HotSpotManager;
import com.obtazo.discover.qrcode.HotSpotManagerProxy;
import com.obtazo.discover.qrcode.QRCodeManager;

public class QRCodeShowVM extends ViewModel {

    private Context mApplicationContext;
    private HotSpotManagerProxy mHotSpotManagerProxy;
    private HotSpotManager mHotSpotManager;

    public ObservableField<Bitmap> mQRCode = new ObservableField<>();

    public ObservableField<String> mDeviceName = new ObservableField<>();

    /**
     * True from the start of openHotSpot until a bitmap arrives.
     */
    public ObservableBoolean apLoading = new ObservableBoolean();

    private QRCodeManager mQRCodeManager;

    private Fragment mFragment;

    public void initViewModel(Fragment fragment) {
        mApplicationContext = BaseApplication.getInstance().getApplicationContext();
        mHotSpotManagerProxy = HotSpotManagerProxy.getInstance();
        mHotSpotManager = HotSpotManager.getInstance();

        mQRCodeManager = QRCodeManager.getInstance();

        mFragment = fragment;
        HotSpot hotSpot = mQRCodeManager.getHotSpot();
        Bitmap bitmap = mQRCodeManager.getCurrentBitmap();
        // Both must be present to reuse them. A hotspot without a bitmap, or a bitmap without a
        // hotspot, opens the hotspot again.
        if (hotSpot == null || bitmap == null) {
            apLoading.set(true);
            openHotSpot();
        } else {
            mDeviceName.set(mQRCodeManager.getHotSpot().getSsid());
            mQRCode.set(bitmap);
            apLoading.set(false);
        }

    }

    public void openHotSpot() {
        HotSpotManagerProxy.getInstance().openHotSpot(mFragment.getActivity(), new HotSpotManager.OnHotSpotResult() {
            @Override
            public void succeed(HotSpot hotSpot) {
                // A null hotspot here, or a null bitmap below, returns without clearing apLoading,
                // so the screen stays in its loading state.
                if (hotSpot == null) {
                    return;
                }

                QRCodeManager qrCodeManager = QRCodeManager.getInstance();
                Bitmap bitmap = qrCodeManager.generateHotSpotInfoCode(hotSpot);

                if (bitmap != null) {
                    apLoading.set(false);
                    mDeviceName.set(hotSpot.getSsid());
                    mQRCode.set(bitmap);
                }
            }

            @Override
            public void failed(String reason) {
                ToastUtil.getInstance().showLongToast(reason);
                // mFragment is null after onCleared and getActivity is null once detached, so a
                // late failure only shows the toast.
                if (mFragment != null && mFragment.getActivity() != null) {
                    mFragment.getActivity().finish();
                }
            }
        });
    }


    /**
     * Static binding adapter for the setBitmap attribute. It puts the bound bitmap into the
     * ImageView.
     */
    @BindingAdapter(value = {"setBitmap"})
    public static void setBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // Drops the fragment so that a hotspot callback arriving after this view model is cleared
        // does not hold it. The failure callback checks for this null.
        mFragment = null;
    }
}
