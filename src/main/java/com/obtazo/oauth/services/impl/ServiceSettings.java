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
    private static Retrofit sRetrofit;

    public static synchronized String getBaseUrl() {
        return sBaseUrl;
    }

    public static synchronized void setBaseUrl(String baseUrl) {
        sBaseUrl = baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
        sRetrofit = null;
    }

    /**
     * The service at the base URL set now; the services ask for it at each call, so that a setting
     * made after the application's start applies.
     */
    static synchronized <T> T create(Class<T> service) {
        if (sRetrofit != null) {
            return sRetrofit.create(service);
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
        sRetrofit = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                // Answers come on the main thread, as Retrofit gives them on Android, since the
                // screens' callbacks touch their views.
                .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                .build();
        return sRetrofit.create(service);
    }
}
