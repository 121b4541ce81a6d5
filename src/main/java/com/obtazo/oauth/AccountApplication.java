/*
 * Keeps the signed-in account's state as a process-wide singleton: the access and refresh tokens,
 * account name, email, user id and an ads-removed flag live in a private SharedPrefs file, while
 * two LiveData fields let observers follow the login and ads state. init must run with a Context
 * before any other call, because every getter and setter dereferences mApplicationPrefs, which is
 * null until then. Login status comes from whether a non-empty access token is stored, not from
 * mHasLogin.
 */
package com.obtazo.oauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obtazo.common.SharedPrefs;

public class AccountApplication {
    private final static String PREF_KEY_USER_ID = "pref_user_id";
    private static AccountApplication sInstance = new AccountApplication();
    private static String PREF_FILE_APPLICATION = "NERO_ACCOUNT_PREF";
    /**
     * Both LiveData fields hold no value until a setter runs, so observers get nothing at startup;
     * isLogin and isRemoveAds read the stored values instead.
     */
    private MutableLiveData<Boolean> mHasLogin = new MutableLiveData<>();
    private MutableLiveData<Boolean> mHasRemoveAds = new MutableLiveData<>();

    private Context mContext;

    public static AccountApplication getInstance() {
        return sInstance;
    }

    private static final String PREF_KEY_ACCOUNT_NAME = "pref_key_account_name";
    private static final String PREF_KEY_EMAIL = "pref_key_email";
    private static final String PREF_KEY_ACCESS_TOKEN = "pref_key_access_token";
    private static final String PREF_KEY_REFRESH_TOKEN = "pref_key_refresh_token";
    private static final String PREF_KEY_HAS_REMOVE_ADS = "pref_key_has_remove_ads";
    private SharedPrefs mApplicationPrefs = null;
    /**
     * Bound to the main looper, so posted writes run on the main thread, where LiveData.setValue
     * may be called.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public void init(Context context) {
        this.mContext = context;
        // Later calls replace the context but keep the first prefs object.
        if (mApplicationPrefs == null) {
            mApplicationPrefs = new SharedPrefs(context, PREF_FILE_APPLICATION, Context.MODE_PRIVATE);
        }
    }

    public boolean isLogin() {
        return !TextUtils.isEmpty(mApplicationPrefs.getString(PREF_KEY_ACCESS_TOKEN, ""));
    }

    /**
     * Calls setValue directly, so this must run on the main thread.
     */
    public void setLogout() {
        setAccessToken("");
        // The refresh token is cleared at once here, and setRefreshToken then posts a second
        // clear.
        mApplicationPrefs.setString(PREF_KEY_REFRESH_TOKEN, "");
        setRefreshToken("");
        setAccountName("");
        setEmail("");
        setUserId("");
        mHasLogin.setValue(false);
        setRemoveAds(false);
    }

    /**
     * The write runs later on the main thread, so a getRefreshToken call made right after this may
     * still return the old value.
     */
    public void setRefreshToken(String refreshToken) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mApplicationPrefs.setString(PREF_KEY_REFRESH_TOKEN, refreshToken);
            }
        });
    }

    /**
     * Can be called from a background thread because both the write and setValue run inside the
     * posted runnable; the stored token changes only once the main thread reaches it.
     */
    public void setAccessTokenASync(String accessToken) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mApplicationPrefs.setString(PREF_KEY_ACCESS_TOKEN, accessToken);
                mHasLogin.setValue(!TextUtils.isEmpty(accessToken));
            }
        });
    }

    public String getRefreshToken() {
        return mApplicationPrefs.getString(PREF_KEY_REFRESH_TOKEN, "");
    }

    public void setRemoveAds(boolean removeAds){
        mApplicationPrefs.setBoolean(PREF_KEY_HAS_REMOVE_ADS,removeAds);
        mHasRemoveAds.setValue(removeAds);
    }

    public boolean isRemoveAds(){
        return mApplicationPrefs.getBoolean(PREF_KEY_HAS_REMOVE_ADS,false);
    }

    /**
     * Synchronous counterpart of setAccessTokenASync, so setValue here needs the main thread; an
     * empty string marks the account as logged out.
     */
    public void setAccessToken(String accessToken) {
        mApplicationPrefs.setString(PREF_KEY_ACCESS_TOKEN, accessToken);
        mHasLogin.setValue(!TextUtils.isEmpty(accessToken));
    }

    public String getAccessToken() {
        return mApplicationPrefs.getString(PREF_KEY_ACCESS_TOKEN, "");
    }

    public void setAccountName(String accountName) {
        mApplicationPrefs.setString(PREF_KEY_ACCOUNT_NAME, accountName);
    }

    public String getAccountName() {
        return mApplicationPrefs.getString(PREF_KEY_ACCOUNT_NAME, "");
    }

    public void setEmail(String email) {
        mApplicationPrefs.setString(PREF_KEY_EMAIL, email);
    }

    public String getEmail() {
        return mApplicationPrefs.getString(PREF_KEY_EMAIL, "");
    }

    public void setUserId(String userId) {
        mApplicationPrefs.setString(PREF_KEY_USER_ID, userId);
    }

    public String getUserId() {
        return mApplicationPrefs.getString(PREF_KEY_USER_ID, "");
    }

    public Context getContext(){
        return mContext;
    }


    /**
     * @return field: hasLogin, true : has login, false: not login
     */
    public LiveData<Boolean> hasLogin(){
        return mHasLogin;
    }

    /**
     * @return field: hasRemoveAds, true : is removed ads, false: ads is not removed
     */
    public LiveData<Boolean> hasRemoveAds(){
        return mHasRemoveAds;
    }
}
