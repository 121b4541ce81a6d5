/*
 * Client for one peer device's transfer API: each instance builds a Retrofit service on a single
 * base URL and offers pairing, upload setup, pause, resume and end. Each request sends the shared
 * DefaultHeader map. Blocking forms unwrap the envelope through the inherited get; pairDevice,
 * pause, resume and end print the WifiTransferException and return null or false, while initUpload
 * rethrows it. Callback forms hand the raw envelope to the given callback. Of the Observable forms
 * only pairDeviceAsync unwraps; pause, resume and end emit the raw envelope for the caller to
 * check.
 */
package com.obtazo.transfer.httpservice.impl;

import com.obtazo.common.entity.Device;
import com.obtazo.transfer.WifiTransferException;
import com.obtazo.transfer.entity.TransferStatusInfo;
import com.obtazo.transfer.httpservice.AbstractRetrofitService;
import com.obtazo.transfer.httpservice.AsyncCallback;
import com.obtazo.transfer.httpservice.ResponseInfo;
import com.obtazo.transfer.httpservice.interfaces.IFileTransferService;
import com.obtazo.transfer.upload.UploadFiles;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.apache.log4j.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class FileTransferServiceImpl extends AbstractRetrofitService {
    private IFileTransferService mService;
    private Retrofit mRetrofit;
    private Logger log4j = Logger.getLogger(FileTransferServiceImpl.class);
    /**
     * Shared by every instance built from a URL string; the Device constructor does not set it and
     * so uses Retrofit's default client.
     */
    private static final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(60, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();
    public FileTransferServiceImpl(Device device) {
        String host = device.getHost();
        // Retrofit rejects a base URL that is malformed or whose path does not end in "/", so the
        // host string must satisfy both.
        mRetrofit = new Retrofit.Builder()
                .baseUrl(host)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .build();
        mService = mRetrofit.create(IFileTransferService.class);
    }

    public FileTransferServiceImpl(String url) {
        mRetrofit = new Retrofit.Builder()
                .baseUrl(url)
                .client(mClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
                .build();
        mService = mRetrofit.create(IFileTransferService.class);
    }

    public String getHost() {
        return mRetrofit.baseUrl().host();
    }

    /**
     * Returns null both when the peer rejects pairing and when the connection fails, so callers
     * cannot tell the two apart.
     */
    public Device pairDevice(Device senderDev) {
        Call<ResponseInfo<Device>> response = mService.pairDevice(DefaultHeader, senderDev);
        try {
            return get(response);
        } catch (WifiTransferException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns true on success; any failure arrives as the thrown WifiTransferException.
     */
    public boolean initUpload(UploadFiles files) throws WifiTransferException {
        Call<ResponseInfo<Object>> response = mService.initUpload(DefaultHeader, files);
        this.get(response);
        return true;
    }

    public void pairDeviceAsync(AsyncCallback<Device> callback, Device senderDev) {
        mService.pairDevice(DefaultHeader, senderDev).enqueue(callback);
    }

    public Observable<Device> pairDeviceAsync(Device senderDev) {
        Observable<ResponseInfo<Device>> pairDeviceObs = mService.pairDeviceObservable(DefaultHeader, senderDev);
        // Each envelope becomes a one-item Observable; a WifiTransferException thrown by get
        // inside subscribe is delivered to the subscriber as onError by Observable.create.
        return pairDeviceObs.flatMap(new Function<ResponseInfo<Device>, ObservableSource<Device>>() {
            @Override
            public ObservableSource<Device> apply(ResponseInfo<Device> deviceResponseInfo) throws Exception {
                return Observable.create(new ObservableOnSubscribe<Device>() {
                    @Override
                    public void subscribe(ObservableEmitter<Device> emitter) throws Exception {
                        emitter.onNext(get(deviceResponseInfo));
                        emitter.onComplete();
                    }
                });
            }
        });
    }

    /**
     * Blocking; false on any rejection or connection failure.
     */
    public boolean pause(TransferStatusInfo statusInfo) {
        Call<ResponseInfo<Object>> response = mService.pause(DefaultHeader, statusInfo);
        try {
            this.get(response);
            return true;
        } catch (WifiTransferException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void pauseAsync(Callback<ResponseInfo<Object>> callback, TransferStatusInfo statusInfo) {
        mService.pause(DefaultHeader, statusInfo).enqueue(callback);
    }

    /**
     * Emits the raw envelope, so the subscriber must check its code itself.
     */
    public Observable<ResponseInfo<Object>> pauseAsync(TransferStatusInfo transferInfo) {
        return mService.pauseObservable(DefaultHeader, transferInfo);
    }

    public boolean resume(TransferStatusInfo statusInfo) {
        Call<ResponseInfo<Object>> response = mService.resume(DefaultHeader, statusInfo);
        try {
            this.get(response);
            return true;
        } catch (WifiTransferException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void resumeAsync(Callback<ResponseInfo<Object>> callback, TransferStatusInfo statusInfo) {
        mService.resume(DefaultHeader, statusInfo).enqueue(callback);
    }

    public Observable<ResponseInfo<Object>> resumeAsync(TransferStatusInfo transferInfo) {
        return mService.resumeObservable(DefaultHeader, transferInfo);
    }

    public boolean end(TransferStatusInfo statusInfo) {
        Call<ResponseInfo<Object>> response = mService.end(DefaultHeader, statusInfo);
        try {
            this.get(response);
            return true;
        } catch (WifiTransferException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The response and its status are not inspected, and an IOException is only printed, so this
     * returns true in every case.
     */
    public boolean getHead() {
        Call<Void> response = mService.getHead();
        try {
            response.execute();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    public void endAsync(Callback<ResponseInfo<Object>> callback, TransferStatusInfo statusInfo) {
        mService.end(DefaultHeader, statusInfo).enqueue(callback);
    }

    public Observable<ResponseInfo<Object>> endAsync(TransferStatusInfo transferInfo) {
        return mService.endObservable(DefaultHeader, transferInfo);
    }
}
