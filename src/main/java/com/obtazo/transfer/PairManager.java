/*
 * Holds the one device currently chosen for pairing. It starts pairing requests against that
 * device or against a device read from a QR code, each time sending this phone's own record from
 * AlbumDeviceManager. setCurrentDevice must be called with a non-null device before the host, ip,
 * port or pair methods, since each one reads its fields directly.
 */
package com.obtazo.transfer;

import android.util.Log;

import com.obtazo.common.entity.Device;
import com.obtazo.discover.model.TargetQRCodeInfo;
import com.obtazo.fileserver.service.device.AlbumDeviceManager;
import com.obtazo.transfer.httpservice.AsyncCallback;
import com.obtazo.transfer.httpservice.impl.FileTransferServiceImpl;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PairManager {
    private static PairManager sInstance = new PairManager();

    private Device mCurrentDevice;

    public static PairManager getInstance() {
        return sInstance;
    }

    public String getHost() {
        return "http://" + mCurrentDevice.getIp() + ":" + mCurrentDevice.getPort();
    }

    public Device getCurrentDevice() {
        return mCurrentDevice;
    }

    public void setCurrentDevice(Device device) {
        Log.i("---setCurrentDevice", "currentDevice == null " + (device == null)
                +" currentDevice.getIp() " + (device == null ? null : device.getIp()));

        mCurrentDevice = device;
    }

    public String getAvailableIp() {
        return mCurrentDevice.getIp();
    }

    public int getClientPort() {
        return mCurrentDevice.getPort();
    }

    public void pair(AsyncCallback<Device> callback) {
        // Uses the device's own getHost() rather than the URL built by getHost() above, and the
        // result arrives later through the callback.
        FileTransferServiceImpl service = new FileTransferServiceImpl(mCurrentDevice.getHost());
        service.pairDeviceAsync(callback, AlbumDeviceManager.getInstance().getDeviceSelf());

    }

    public Observable<Device> pairQRCodeDevice(TargetQRCodeInfo mTargetQRCodeInfo) {
        // The request runs on an IO thread and its result is delivered on the Android main thread.
        FileTransferServiceImpl service = new FileTransferServiceImpl(mTargetQRCodeInfo.getHost());
        return service.pairDeviceAsync(AlbumDeviceManager.getInstance().getDeviceSelf())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

}
