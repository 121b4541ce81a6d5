/*
 * Sets up app-wide services when the process starts and tears some of them down in onTerminate.
 * onCreate runs its steps in a fixed order: store the static instance, load fonts, subscribe to
 * push topics, create settings, set the sync client heartbeat, initialize preferences, the WebDAV
 * HTTP helper and the native global service, then shared data, routing and ads. Other code reaches
 * this object through getInstance. From it they get the typefaces, the sync client keyed by app id
 * 305, and the WebDAV HTTP client and context delegated to one static helper. handleErrorMessage
 * turns server result codes into localized text.
 */
package com.obtazo.android.kwiksync;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obtazo.adv.NeroAdvManager;
import com.obtazo.airborne.client.IABClient;
import com.obtazo.airborne.client.util.ClientHolder;
import com.obtazo.android.kwiksync.SSDP.SSDPSerever;
import com.obtazo.android.kwiksync.common.SharedPreferencesManagerHelper;
import com.obtazo.android.kwiksync.entity.CustomServerInfo;
import com.obtazo.android.kwiksync.entity.Settings;
import com.obtazo.android.kwiksync.exception.WifiSyncServerResultCode;
import com.obtazo.android.kwiksync.nativeLayer.CGlobalService;
import com.obtazo.android.kwiksync.server.WTHttpServer;
import com.obtazo.android.sync.SyncApplication;
import com.obtazo.android.webdavbrowser.HttpClientContext;
import com.obtazo.android.webdavbrowser.HttpClientContextHelper;
import com.obtazo.commonandroid.PreferenceUtility;
import com.obtazo.commonandroid.SharedData;

import org.apache.http.client.HttpClient;
import org.apache.http.protocol.HttpContext;

public class WifiSyncApplication extends SyncApplication implements HttpClientContext {

    private static final String LOG_TAG = HttpClientContextHelper.class.getSimpleName();

    /**
     * Assigned in onCreate and never cleared, so it is null only before the Application has been
     * created.
     */
    static WifiSyncApplication instance;

    /**
     * One helper per process: onCreate and onTerminate drive its lifecycle, and getHttpClient and
     * getHttpContext forward to it.
     */
    private static HttpClientContextHelper webdavClientHelper = new HttpClientContextHelper();

    private Settings setting;
    private Typeface typeRegular;
    private Typeface typeLight;
    private Typeface typeBold;

    /**
     * Passed to ClientHolder.getInstance as the key for this app's client holder.
     */
    private int mAppId = 305;
    private double mCapabilityVer = 3.0;

    private static final String MediaServerDevice = "urn:schemas-upnp-org:device:MediaServer:1";
    private static final String MediaHomeFriendlyName = "Nero MediaHome";
    private static final String MediaHomeModelName = "Nero MediaHome";
    private static final String MediaHomeModelVersion1 = "1.0";
    private static final String MediaHomeModelVersion2 = "2.0";

    public CustomServerInfo server;

    public int getAppId() {
        return mAppId;
    }

    public double getABClientCapabilityVersion() {
        return mCapabilityVer;
    }

    /**
     * Returns null if called before onCreate has run.
     */
    public static WifiSyncApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        Log.d("WifiSyncApplication", "onCreate()");
        super.onCreate();
        // Set right after super.onCreate, so every later step and any caller of getInstance sees
        // this object.
        instance = this;
        initFont();
        // A failure to subscribe to the push topics is swallowed so the rest of startup still
        // runs.
        try {
            FirebaseMessaging.getInstance().subscribeToTopic("global");
            FirebaseMessaging.getInstance().subscribeToTopic("android");
            FirebaseMessaging.getInstance().subscribeToTopic("sync");
        } catch (Exception e) {
        }
        setting = new Settings(this);
        // getClient goes through the client holder for this app id, so the holder is set up here
        // before the heartbeat is applied.
        getClient().SetHeartBeat(5);
        PreferenceUtility.init(this);

        SharedPreferencesManagerHelper.getInst().initContext(getApplicationContext());

        // init webdav client
        webdavClientHelper.onCreate(this);
        // init native global service
        CGlobalService.init();
        // Runs after CGlobalService.init so the native layer is loaded before its interface is
        // checked.
        CGlobalService.checkIsInterfaceMatched();
        initComponentSharedObjects();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ARouter.init(this);
        NeroAdvManager.getInstance().init(this);
    }

    /**
     * SharedData is initialized with this context before the translator key is stored in it.
     */
    private void initComponentSharedObjects() {
        SharedData.getInstance().init(this);
        SharedData.getInstance().setMsTranslatorSubscriptionKey("YOUR_MS_TRANSLATOR_SUBSCRIPTION_KEY");
    }

    /**
     * Releases the native service, shared data and WebDAV helper, then stops SSDP and the HTTP
     * server. An error while stopping the HTTP server is printed and ignored. On production
     * devices the platform does not call onTerminate.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        CGlobalService.uninit();
        SharedData.getInstance().uninit();
        webdavClientHelper.onTerminate();

        SSDPSerever.getInstance().stop();
        try {
            WTHttpServer.getInst().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Typeface.createFromAsset throws if an asset is missing, which would abort onCreate. Until
     * this runs, the three getters return null.
     */
    private void initFont() {
        this.typeRegular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
        this.typeLight = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
        this.typeBold = Typeface.createFromAsset(getAssets(), "Roboto-Bold.ttf");

    }

    public Typeface getTypeRegular() {
        return typeRegular;
    }

    public Typeface getTypeLight() {
        return typeLight;
    }

    public Typeface getTypeBold() {
        return typeBold;
    }

    /**
     * Each call resolves the holder again through getClientHolder rather than caching a client.
     */
    public IABClient getClient() {
        return getClientHolder().getClient();
    }

    public ClientHolder getClientHolder() {
        return ClientHolder.getInstance(getAppId(), WifiSyncApplication.this);
    }

    public Settings getSetting() {
        return setting;
    }

    /**
     * Codes are compared with enum ordinals, so the mapping follows the declaration order of
     * WifiSyncServerResultCode. For example, ERROR_FILE_IOEXCEPTION yields the
     * failed_transfer_files text, and an incompatible server gets two strings joined by a newline.
     * An unmatched code returns null and logs a null title.
     */
    public String handleErrorMessage(int errorCode){
        String errorMessage = null;
        String errorTitle = null;
        if (errorCode == WifiSyncServerResultCode.ERROR_REQUEST_MESSAGE.ordinal()){
            errorMessage = getString(R.string.error_connect);
            errorTitle = "request message error";
        }else if (errorCode == WifiSyncServerResultCode.ERROR_REQUEST_INTERFACE_NOT_EXIST.ordinal()){
            errorMessage = getString(R.string.error_connect);
            errorTitle = "request interface name error";
        }else if (errorCode == WifiSyncServerResultCode.ERROR_REQUEST_INVALID_ID.ordinal()){
            errorMessage = getString(R.string.failed_access_files);
            errorTitle = "request id invalid error";
        }else if (errorCode == WifiSyncServerResultCode.ERROR_REQUEST_INVALID_ARGUMENTS.ordinal()){
            errorMessage = getString(R.string.failed_access_files);
            errorTitle = "request arguments error";
        }else if (errorCode == WifiSyncServerResultCode.ERROR_FILE_NOT_EXIST.ordinal()){
            errorMessage = getString(R.string.failed_access_files);
            errorTitle = "file is not exist error";
        }else if (errorCode == WifiSyncServerResultCode.ERROR_FILE_CREATE_FAIL.ordinal()){
            errorMessage = getString(R.string.failed_transfer_files);
            errorTitle = "file create fail error";
        }else if (errorCode == WifiSyncServerResultCode.ERROR_FILE_IOEXCEPTION.ordinal()){
            errorMessage = getString(R.string.failed_transfer_files);
            errorTitle = "file ioexception error";
        }else if (errorCode == WifiSyncServerResultCode.ERROR_JSON_DATA_PARSE.ordinal()){
            errorMessage = getString(R.string.failed_transfer_files);
            errorTitle = "json data parse error";
        }else if (errorCode == WifiSyncServerResultCode.ERROR_FILE_TYPE_INVALID.ordinal()){
            errorMessage = getString(R.string.failed_transfer_files);
            errorTitle = "file type invalid error";
        }else if (errorCode == WifiSyncServerResultCode.ERROR_INCAPABILITY_SERVER.ordinal()){
            errorMessage = getString(R.string.version_not_compatible) + "\n" + getString(R.string.install_proposal);
            errorTitle = "Incapability Server";
        }
        // Logs the numeric code with the English title, while only the localized message is
        // returned.
        Log.d("WifiSyncApplication", getString(R.string.error_msg_prompt, errorCode, errorTitle));
        return errorMessage;
    }

    @Override
    public HttpClient getHttpClient() {
        return webdavClientHelper.getHttpClient();
    }

    @Override
    public HttpContext getHttpContext() {
        return webdavClientHelper.getHttpContext();
    }

    /**
     * MultiDex.install must run here, after super, so secondary dex files are loadable before
     * onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(base);
    }
}
