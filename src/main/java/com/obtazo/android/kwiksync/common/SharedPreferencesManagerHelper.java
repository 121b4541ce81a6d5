/*
 * Keeps app settings in private SharedPreferences files through one shared instance: a persistent
 * SSDP UUID, auth codes per MAC address, the local device id, the list of consolidated device MACs
 * and the keep-awake flag. initContext must be called first; until then every put does nothing and
 * most getters return an empty string or false. Each write uses commit, so it is saved
 * synchronously before the method returns.
 */
package com.obtazo.android.kwiksync.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obtazo.common.utils.JsonConvert;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SharedPreferencesManagerHelper {
    /**
     * Cached SSDP UUID; the empty string marks that it has not been loaded yet.
     */
    private String mSSDP_UUID = "";

    private static SharedPreferencesManagerHelper s_inst = new SharedPreferencesManagerHelper();
    private Context mContext;

    /**
     * Names starting with Pref are preference file names; the other constants are keys inside
     * those files.
     */
    public static final String PrefFileAuthKeyAndCode = "auth";
    public static final String KeyLocalDeviceId = "LocalDeviceId";
    public static final String PrefFileLocalDeviceInfo = "LocalDeviceInfo";
    public static final String PrefGeneralSettings = "GeneralSettings";
    public static final String KeepDeviceAwake = "KeepDeviceAwake";

    public static final String PrefFileConsolidate = "Consolidate";

    public static final String KeyConsolidateInfo = "ConsolidateInfo";
    public static final String KeyConsolidatedDevices = "ConsolidatedDevices";

    public static final String KeySelectedSources = "SelectedSources";
    public static final String KeySelectedTarget = "SelectedTarget";

    private SharedPreferencesManagerHelper() {

    }

    public static SharedPreferencesManagerHelper getInst() {
        return s_inst;
    }

    public void initContext(Context context) {
        mContext = context;
    }

    /**
     * Loads the UUID once and caches it. When none is stored, a random one is generated and saved,
     * so the device keeps the same id across launches. Without a context the random id is only
     * cached in memory, and because the field is then no longer empty, that id is kept even after
     * initContext is called. Synchronization keeps concurrent first calls from creating two ids.
     */
    public synchronized String getSSDPUUID()
    {
        if(mSSDP_UUID.equals(""))
        {
            if(null != mContext) {
                SharedPreferences sp = mContext.getSharedPreferences("ssdp_uuid", Context.MODE_PRIVATE);

                if (null != sp) {
                    mSSDP_UUID = sp.getString("ssdp_key", "");
                }

                if (mSSDP_UUID.equals("")) {
                    mSSDP_UUID = UUID.randomUUID().toString();
                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("ssdp_uuid", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putString("ssdp_key", mSSDP_UUID).commit();
                }
            }
            else
                mSSDP_UUID = UUID.randomUUID().toString();
        }
        return mSSDP_UUID;
    }

    /**
     * Auth codes live in the auth file, one entry per MAC address, replacing any earlier code for
     * the same address.
     */
    public void putAuthCode(String mac, String auth) {
        if(null != mContext) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(PrefFileAuthKeyAndCode, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(mac, auth);
            editor.commit();
        }
    }

    /**
     * Returns an empty string when no code is stored or no context is set.
     */
    public String getAuthCode(String mac) {
        if(null != mContext) {
            SharedPreferences sp = mContext.getSharedPreferences(PrefFileAuthKeyAndCode, Context.MODE_PRIVATE);

            if (null != sp) {
                return sp.getString(mac, "");
            }
        }

        return "";
    }

    public void putLocalDeviceId(String deviceId) {
        if(null != mContext) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(PrefFileLocalDeviceInfo, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(KeyLocalDeviceId, deviceId);
            editor.commit();
        }
    }

    public String getLocalDeviceId() {
        if(null != mContext) {
            SharedPreferences sp = mContext.getSharedPreferences(PrefFileLocalDeviceInfo, Context.MODE_PRIVATE);

            if (null != sp) {
                return sp.getString(KeyLocalDeviceId, "");
            }
        }

        return "";
    }

    /**
     * The consolidated MACs are stored as one JSON array string; an empty string or an empty list
     * means none. Matching is exact, so case must agree with how the address was added.
     */
    public boolean isConsolidatedDevice(String macAddress) {
        if(null != mContext && !TextUtils.isEmpty(macAddress)) {
            SharedPreferences pref = mContext.getSharedPreferences(PrefFileConsolidate, Context.MODE_PRIVATE);

            if (null != pref) {
                String consolidatedDevices = pref.getString(KeyConsolidatedDevices, "");

                if (!TextUtils.isEmpty(consolidatedDevices)) {
                    List<String> list = JsonConvert.fromJsonArray(consolidatedDevices, String.class);

                    if (null != list && !list.isEmpty()) {
                        return list.contains(macAddress);
                    }
                }

                return false;
            }
        }

        return false;
    }

    public void addConsolidatedDevice(String macAddress) {
        if(null != mContext && !TextUtils.isEmpty(macAddress)) {
            SharedPreferences sp = mContext.getSharedPreferences(PrefFileConsolidate, Context.MODE_PRIVATE);

            if (null != sp) {
                // A null parse result is treated as an empty list.
                List<String> list = JsonConvert.fromJsonArray(sp.getString(KeyConsolidatedDevices, ""), String.class);

                if (null == list) {
                    list = new ArrayList<>();
                }

                // Duplicates are skipped, and the file is rewritten only when a new address is
                // added.
                if (!list.contains(macAddress)) {
                    list.add(macAddress);

                    SharedPreferences sharedPreferences = mContext.getSharedPreferences(PrefFileConsolidate, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString(KeyConsolidatedDevices, JsonConvert.toJsonArray(list));
                    editor.commit();
                }
            }
        }
    }

    public void putKeepDeviceAwake(boolean keepDeviceAwake) {
        if(null != mContext) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(PrefGeneralSettings, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(KeepDeviceAwake, keepDeviceAwake);
            editor.commit();
        }
    }

    /**
     * Defaults to true when nothing is stored, but returns false when no context is set.
     */
    public boolean isKeepDeviceAwake() {
        if(null != mContext) {
            SharedPreferences sp = mContext.getSharedPreferences(PrefGeneralSettings, Context.MODE_PRIVATE);

            if (null != sp) {
                return sp.getBoolean(KeepDeviceAwake, true);
            }
        }

        return false;
    }
}
