package com.obtazo.oauth.services.impl;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Where the account server is: a setting, so that a run or test can point it at this machine.
 */
public class ServiceSettings {
    private static String sBaseUrl = "https://login.vendor.example/";

    public static synchronized String getBaseUrl() {
        return sBaseUrl;
    }

    public static synchronized void setBaseUrl(String baseUrl) {
        sBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    static <T> T create(Class<T> service) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        return new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // Answers come on the main thread, as Retrofit gives them on Android, since the
                // screens' callbacks touch their views.
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build()
                .create(service);
    }
}
