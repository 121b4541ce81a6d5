/*
 * Holds the connection details read from a scanned QR string: website, device type, host IP and
 * port, network SSID and password, version and name. fromString fills an instance from the
 * colon-separated text, and getHost and isHostValidate turn the IP and port into an address and
 * check it.
 */
package com.obtazo.discover.model;

import android.content.Context;
import android.text.TextUtils;

import com.obtazo.common.entity.DeviceType;
import com.obtazo.discover.qrcode.QRCodeManager;

import org.apache.log4j.Logger;

public class TargetQRCodeInfo {
    private static Logger Log4j = Logger.getLogger(TargetQRCodeInfo.class);
    private static final String PATTERN_QR_CODE = "(^https?://.+)\\?(\\d+):([\\s\\S]*):(\\d+):([\\s\\S]*):([\\s\\S]*):([\\s\\S]*):((?:\\d+\\.?)+)";

    private String mWebsite;
    private String mIp;
    private String mSSID;
    private int mPort;
    private String mName;
    private String password;
    private String mVersion;
    private String mRequiredPhoneVersion;

    public static String EXTRA_PORT = "Port";
    public static String EXTRA_VERSION = "Version";
    public static String EXTRA_REQUIRED_ANDROID_VERSION = "RequireAndroidVersion";

    private DeviceType type;

    public String getWebsite() {
        return mWebsite;
    }

    public void setWebsite(String websiteUrl) {
        this.mWebsite = websiteUrl;
    }

    public String getIp() {
        return mIp;
    }

    public void setIp(String ip) {
        this.mIp = ip;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String SSID) {
        this.mSSID = SSID;
    }

    public int getPort() {
        return mPort;
    }

    public void setPort(int port) {
        this.mPort = port;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    public String getRequiredPhoneVersion() {
        return mRequiredPhoneVersion;
    }

    public void setRequiredPhoneVersion(String requiredPhoneVersion) {
        this.mRequiredPhoneVersion = requiredPhoneVersion;
    }

    public DeviceType getType() {
        return type;
    }

    public void setType(int typeValue) {
        this.type = DeviceType.fromValue(typeValue);
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public static TargetQRCodeInfo fromString(String content, Context context) {
        if (TextUtils.isEmpty(content)) return null;
        // The scheme's own colon counts as a separator, so a website with an explicit port, or any
        // raw colon in a field, changes the count and the text is rejected.
        String arrays[] = content.split(":");
        /*https://IP?typeValue:IP:Port:dp_SSID:dp_Password:Version:phone_name*/
        if (arrays == null || arrays.length != 8) return null;
        try {
            TargetQRCodeInfo info = new TargetQRCodeInfo();
            // Without a question mark, s has one element and s[1] throws; that throw, and a
            // non-numeric type or port, end in the catch below and a null result.
            String[] s = arrays[1].split("\\?");
            info.setWebsite(arrays[0] + ":" + s[0]);
            info.setType(Integer.valueOf(s[1]));
            info.setIp(arrays[2]);
            info.setPort(Integer.valueOf(arrays[3]));
            info.setSSID(QRCodeManager.decodeColon(arrays[4]));
            info.setPassword(QRCodeManager.decodeColon(arrays[5]));
            info.setVersion(arrays[6]);
            info.setName(QRCodeManager.decodeColon(arrays[7]));
            return info;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }

    public String getHost() {
        return "http://" + mIp + ":" + mPort;
    }

    /**
     * A port that was never set stays 0 and fails this check.
     */
    public boolean isHostValidate() {
        return !TextUtils.isEmpty(mIp) && mPort > 0;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
