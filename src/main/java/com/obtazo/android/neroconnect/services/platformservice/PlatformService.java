/*
 * Exposes read-only RPC web methods that report device details: build properties, a friendly
 * device name from preferences, telephony identifiers and SIM state, and the app's own package
 * version. A single PlatformInfo is built when the class loads, copying the static Build fields,
 * and both getDeviceInfo and getPlatformInfo hand out that same instance. The other methods build
 * a fresh result on each call from the Context given to the constructor. The onRegister and
 * onUnregister hooks do no setup or teardown.
 */
package com.obtazo.android.neroconnect.services.platformservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obtazo.android.neroconnect.R;
import com.obtazo.android.serializer.annotation.XmlElement;
import com.obtazo.android.serializer.annotation.XmlRootElement;
import com.obtazo.android.webservice.RPCService;
import com.obtazo.android.webservice.annotation.WebMethod;
import com.obtazo.android.webservice.annotation.WebService;

@WebService
public class PlatformService extends RPCService {
    /**
     * Each field is copied from the matching Build constant when an instance is constructed, and
     * each element name spells out the path of that constant.
     */
    @XmlRootElement(namespace = "urn:android.obtazo.com:xsd", name = "PSPlatformInfo")
    public static class PlatformInfo {

        @XmlElement(name = "android.os.Build.BOARD")
        public String BOARD = Build.BOARD;

        @XmlElement(name = "android.os.Build.BRAND")
        public String BRAND = Build.BRAND;

        @XmlElement(name = "android.os.Build.DEVICE")
        public String DEVICE = Build.DEVICE;

        @XmlElement(name = "android.os.Build.DISPLAY")
        public String DISPLAY = Build.DISPLAY;

        @XmlElement(name = "android.os.Build.FINGERPRINT")
        public String FINGERPRINT = Build.FINGERPRINT;

        @XmlElement(name = "android.os.Build.HOST")
        public String HOST = Build.HOST;

        @XmlElement(name = "android.os.Build.ID")
        public String ID = Build.ID;

        @XmlElement(name = "android.os.Build.MODEL")
        public String MODEL = Build.MODEL;

        @XmlElement(name = "android.os.Build.PRODUCT")
        public String PRODUCT = Build.PRODUCT;

        @XmlElement(name = "android.os.Build.TAGS")
        public String TAGS = Build.TAGS;

        @XmlElement(name = "android.os.Build.TYPE")
        public String TYPE = Build.TYPE;

        @XmlElement(name = "android.os.Build.USER")
        public String USER = Build.USER;

        /**
         * Build.TIME is a primitive long and is autoboxed into this Long.
         */
        @XmlElement(name = "android.os.Build.TIME")
        public Long TIME = Build.TIME;

        @XmlElement(name = "android.os.Build.VERSION.INCREMENTAL")
        public String VERSION_INCREMENTAL = Build.VERSION.INCREMENTAL;

        @XmlElement(name = "android.os.Build.VERSION.RELEASE")
        public String VERSION_RELEASE = Build.VERSION.RELEASE;

        @XmlElement(name = "android.os.Build.VERSION.SDK")
        public String VERSION_SDK = Build.VERSION.SDK;
    }

    @XmlRootElement(namespace = "urn:android.obtazo.com:xsd", name = "com.obtazo.android.neroconnect.services.platformservice.PlatformService.DeviceInfo")
    public static class DeviceInfo {
        public String friendlyName;
        public String manufacturer;
        public String model;

        public PlatformInfo platformInfo;
    }

    /**
     * Holds the package name, version name and version code; getApkVersion fills it from
     * PackageInfo.
     */
    @XmlRootElement(namespace = "urn:android.obtazo.com:xsd", name = "PSApkInfo")
    public static class ApkInfo {

        @XmlElement(name = "android.package")
        public String PackageName;

        @XmlElement(name = "android.version")
        public String Version;

        @XmlElement(name = "android.versionCode")
        public Integer VersionCode;
    }

    /**
     * Holds the values returned by TelephonyManager as they are, plus simState as a text label
     * made in getTelephonyInfo.
     */
    @XmlRootElement(namespace = "urn:android.obtazo.com:xsd", name = "PSTelephonyInfo")
    public static class TelephonyInfo {
        public String deviceId;
        public String simCountryIso;
        public String simOperator;
        public String simOperatorName;
        public String simSerialNumber;
        public String simState;
        public String subscriberId;
    }

    /**
     * Static and final, so it is created once per class load; its fields are public, so changing
     * one would alter every later getDeviceInfo and getPlatformInfo response.
     */
    private static final PlatformInfo mPlatformInfo = new PlatformInfo();
    /**
     * Assigned in the constructor and used for preferences, system services and the package
     * manager, so it must not be null when a web method runs.
     */
    protected Context mContext = null;

    public PlatformService(Context context) {
        mContext = context;
    }

    @WebMethod(readOnly = true, comment = "Returns device specific details of the phone")
    public DeviceInfo getDeviceInfo() {
        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        final DeviceInfo deviceInfo = new DeviceInfo();
        // If no preference is stored under the key read from resources, the default null is
        // returned and friendlyName stays null.
        deviceInfo.friendlyName = sharedPrefs.getString(mContext.getString(R.string.libneroconnect_pref_deviceName_key), null);

        // The manufacturer comes from the BRAND value held in the shared PlatformInfo.
        deviceInfo.manufacturer = mPlatformInfo.BRAND;
        deviceInfo.model = mPlatformInfo.MODEL;

        // Refers to the shared static instance; no copy is made.
        deviceInfo.platformInfo = mPlatformInfo;

        return deviceInfo;
    }

    @WebMethod(readOnly = true, comment = "Returns platform specific details of the phone")
    public PlatformInfo getPlatformInfo() {
        return mPlatformInfo;
    }

    @WebMethod(readOnly = true, comment = "Returns the unique device and subscriber IDs, for example, the IMEI and IMSI for GSM and the MEID for CDMA phones.")
    public TelephonyInfo getTelephonyInfo() {
        final TelephonyInfo telephonyInfo = new TelephonyInfo();

        // The system service object is cast to TelephonyManager before it is used.
        final TelephonyManager telephonyManager = (TelephonyManager) (mContext.getSystemService(Context.TELEPHONY_SERVICE));

        telephonyInfo.deviceId = telephonyManager.getDeviceId(); // device ID or null if phone is not available
        telephonyInfo.subscriberId = telephonyManager.getSubscriberId();
        telephonyInfo.simCountryIso = telephonyManager.getSimCountryIso();
        telephonyInfo.simOperator = telephonyManager.getSimOperator();
        telephonyInfo.simOperatorName = telephonyManager.getSimOperatorName();
        telephonyInfo.simSerialNumber = telephonyManager.getSimSerialNumber();

        // Maps the known SIM states to fixed labels, for example SIM_STATE_READY becomes "READY";
        // any other value, including SIM_STATE_UNKNOWN, falls through to "UNKNOWN".
        switch (telephonyManager.getSimState()) {
            case TelephonyManager.SIM_STATE_ABSENT:
                telephonyInfo.simState = "ABSENT";
                break;
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
                telephonyInfo.simState = "NETWORK_LOCKED";
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
                telephonyInfo.simState = "PIN_REQUIRED";
                break;
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
                telephonyInfo.simState = "PUK_REQUIRED";
                break;
            case TelephonyManager.SIM_STATE_READY:
                telephonyInfo.simState = "READY";
                break;
            default:
                telephonyInfo.simState = "UNKNOWN";
                break;
        }

        return telephonyInfo;
    }

    @WebMethod(readOnly = true)
    public ApkInfo getApkVersion() {
        // Looks up the app's own package, so the name always refers to the running APK.
        final String packageName = mContext.getPackageName();
        ApkInfo apkInfo = null;

        try {
            // A flags value of 0 asks for only the basic PackageInfo fields.
            final PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
            apkInfo = new ApkInfo();

            apkInfo.PackageName = pInfo.packageName;
            apkInfo.Version = pInfo.versionName;
            // versionCode is a primitive int and is autoboxed into the Integer field.
            apkInfo.VersionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The error is logged and apkInfo stays null, so callers receive null when the lookup
            // fails.
            Log.e(this.getClass().getSimpleName(), "getApkVersion", e);
        }

        return apkInfo;
    }

    @Override
    public void onRegister() {

    }

    @Override
    public void onUnregister() {

    }
}
