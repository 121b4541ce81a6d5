/*
 * Plain data holder for a device: identity, name, URL, type, file item and API number, all public
 * and mutable.
 */
package com.obtazo.android.kwiksync.common;

import com.obtazo.android.kwiksync.nativeLayer.model.CEnumObject;
import com.obtazo.android.kwiksync.nativeLayer.model.CFileItem;

public class Device {
    public String id;
    public String name;
    public String url;
    public String code;
    public boolean cot;
    public CEnumObject.DeviceType type;
    public CFileItem fileItem;
    public int api;
}
