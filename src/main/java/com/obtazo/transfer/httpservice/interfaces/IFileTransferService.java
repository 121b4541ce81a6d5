/*
 * Declares the peer's HTTP endpoints for Retrofit, resolved against the base URL the caller builds
 * with. Each endpoint except the HEAD probe is a POST that carries the caller's header map and a
 * body serialized by the configured converter. Each is offered as a Call for blocking or enqueued
 * use, and exchange, pause, resume and end also as an Observable. Paths have no leading slash, so
 * they are appended to the base URL's path rather than replacing it.
 */
package com.obtazo.transfer.httpservice.interfaces;

import com.obtazo.common.entity.Device;
import com.obtazo.transfer.entity.TransferStatusInfo;
import com.obtazo.transfer.httpservice.ResponseInfo;
import com.obtazo.transfer.upload.UploadFiles;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HEAD;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface IFileTransferService {
    /**
     * Pairing and its Observable twin below share this path; they differ only in return type.
     */
    @POST("info/v1/exchange")
    Observable<ResponseInfo<Device>> pairDeviceObservable(@HeaderMap Map<String, String> headers, @Body Device senderDev);

    @POST("info/v1/exchange")
    Call<ResponseInfo<Device>> pairDevice(@HeaderMap Map<String, String> headers, @Body Device senderDev);

    @POST("filedrop/v1/create")
    Call<ResponseInfo<Object>> initUpload(@HeaderMap Map<String, String> headers, @Body UploadFiles uploadfiles);

    @POST("filedrop/v1/pause")
    Call<ResponseInfo<Object>> pause(@HeaderMap Map<String, String> headers, @Body TransferStatusInfo statusInfo);

    @POST("filedrop/v1/resume")
    Call<ResponseInfo<Object>> resume(@HeaderMap Map<String, String> headers, @Body TransferStatusInfo statusInfo);

    @POST("filedrop/v1/end")
    Call<ResponseInfo<Object>> end(@HeaderMap Map<String, String> headers, @Body TransferStatusInfo statusInfo);

    @POST("filedrop/v1/end")
    Observable<ResponseInfo<Object>> endObservable(@HeaderMap Map<String, String> headers, @Body TransferStatusInfo statusInfo);

    @POST("filedrop/v1/pause")
    Observable<ResponseInfo<Object>> pauseObservable(@HeaderMap Map<String, String> headers, @Body TransferStatusInfo statusInfo);

    @POST("filedrop/v1/resume")
    Observable<ResponseInfo<Object>> resumeObservable(@HeaderMap Map<String, String> headers, @Body TransferStatusInfo statusInfo);

    /**
     * A body-less HEAD request to a fixed file path with no headers, hence Call<Void>.
     */
    @HEAD("Internal Storage/DCIM/Camera/IMG_20210701_132425.jpg")
    Call<Void> getHead();

}
