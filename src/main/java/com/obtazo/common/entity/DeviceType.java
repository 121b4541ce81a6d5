package com.obtazo.common.entity;

import android.text.TextUtils;

/**
 * Kind of a peer. The ordinal is the wire value (NSD TXT "type", QR code field, exchange JSON).
 */
public enum DeviceType {
    Android,
    iOS,
    Windows,
    Mac;

    /**
     * Unknown values give Android, the kind this app runs on.
     */
    public static DeviceType fromValue(int value) {
        DeviceType[] types = values();
        if (value >= 0 && value < types.length) {
            return types[value];
        }
        return Android;
    }

    public static DeviceType fromValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return Android;
        }
        try {
            return fromValue(Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            for (DeviceType type : values()) {
                if (type.name().equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
            return Android;
        }
    }
}
