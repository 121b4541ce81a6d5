/*
 * Process-wide singleton holding the ad module's context and a private preferences file that
 * records whether ad removal was bought. init() opens those preferences and then initializes
 * PaymentManager and ExternalADManager with the same context, so setContext() or init(Context)
 * must come first.
 */
package com.obtazo.adv;

import android.content.Context;

import com.obtazo.adv.external.ExternalADManager;
import com.obtazo.adv.pay.PaymentManager;
import com.obtazo.adv.utils.SharedPrefs;

public class NeroAdvManager {
    private static final String PREF_FILE_APPLICATION = "pref_file_application";
    private static final String PREF_KEY_AD_REMOVE_BOUGHT = "pref_key_ad_remove_bought";

    /**
     * volatile so the unlocked null check in getInstance() sees a fully built instance.
     */
    private static volatile NeroAdvManager sInstance;

    private Context mContext;
    private SharedPrefs mApplicationPrefs;

    public static NeroAdvManager getInstance() {
        if (sInstance == null) {
            // Locks on ExternalADManager.class rather than this class; the second null check under
            // the lock stops two threads from both creating an instance.
            synchronized (ExternalADManager.class) {
                if (sInstance == null) {
                    sInstance = new NeroAdvManager();
                }
            }
        }
        return sInstance;
    }

    public void init(){
        mApplicationPrefs = new SharedPrefs(mContext, PREF_FILE_APPLICATION, Context.MODE_PRIVATE);
        PaymentManager.getInstance().init(mContext);
        ExternalADManager.getInstance().init(mContext);
    }

    /**
     * setContext() and init() in one call.
     */
    public void init(Context context) {
        setContext(context);
        init();
    }

    /**
     * Only valid after init(), since mApplicationPrefs is null until then; returns false when
     * nothing was stored.
     */
    public boolean hasADRemoveBought() {
        return mApplicationPrefs.getBoolean(PREF_KEY_AD_REMOVE_BOUGHT, false);
    }

    public void setHasADRemoveBought(boolean hasAdRemoveBought) {
        mApplicationPrefs.setBoolean(PREF_KEY_AD_REMOVE_BOUGHT, hasAdRemoveBought);
    }

    public Context getContext() {
        return mContext;
    }

    public void setContext(Context mContext) {
        this.mContext = mContext;
    }
}
