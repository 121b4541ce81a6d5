/*
 * Combines static helpers that build store and product page links with a process-wide singleton
 * holding app state. The link helpers fill an app placeholder into fixed templates, and one of
 * them also picks a language code from the default locale. The singleton keeps an in-memory
 * playback counter and a rated flag stored through PreferenceUtility, and the two together decide
 * when the rating dialog is due. init must give PreferenceUtility a context before the rated flag
 * is read or written.
 */
package com.obtazo.commonandroid;

import android.content.Context;
import android.util.Log;

import java.util.Locale;

/**
 * Shared data for every application.
 */

public class SharedData {
    public static final String INTENT_KEY_NEED_FOREGROUND = "INTENT_KEY_NEED_FOREGROUND";
    private static final String TAG = "Common SharedData";
    private static final String GOOGLE_STORE_URL_FORMAT_NSP = "https://play.google.com/store/apps/details?id=com.obtazo.streamingplayer&referrer=utm_source=[APP]AdZone&utm_campaign=NSP";
    private static final String GOOGLE_STORE_URL_FORMAT_WIFITRANSFER = "https://play.google.com/store/apps/details?id=com.obtazo.android.kwiksync&referrer=utm_source=[APP]AdZone&utm_campaign=WiFiTransfer";
    private static final String GOOGLE_STORE_URL_FORMAT_RECEIVER = "https://play.google.com/store/apps/details?id=com.obtazo.MediaHomeReceiver&referrer=utm_source=[APP]AdZone&utm_campaign=Receiver";
    private static final String GOOGLE_STORE_URL_FORMAT_BIU = "https://play.google.com/store/apps/details?id=com.obtazo.android.biu&referrer=utm_source=[APP]AdZone&utm_campaign=BIU";
    private static final String GOOGLE_STORE_URL_FORMAT_DRIVESPAN = "https://play.google.com/store/apps/details?id=com.obtazo.consolidator&referrer=utm_source=[APP]AdZone&utm_campaign=DS";
    private static final String GOOGLE_STORE_URL_FORMAT_AIRBURN = "https://play.google.com/store/apps/details?id=com.obtazo.airburn&referrer=utm_source=[APP]AdZone&utm_campaign=AirBurn";
    private static final String Nero_Stream_Stick_URL = "https://www.obtazo.com/enu/products/nero-easystream/?vlang=[LANGUAGE]&utm_source=[APP]AdZone&utm_campaign=NSS";
    /**
     * volatile lets the double-checked locking in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile SharedData instance = null;
    /**
     * The counter lives only in this object and is never saved, so it starts again at zero in each
     * process and after resetStreamingTimespan.
     */
    private long mStreamingTimespanMills = 0;
    private String msTranslatorSubscriptionKey = "";

    private SharedData() {
    }

    public static String getPackageNameForGoogleStore(String googleStorelink) {
        // Only the fixed store prefix is removed, so any query parameters after the id stay in the
        // result, and a link without that prefix comes back unchanged.
        return googleStorelink.replace("https://play.google.com/store/apps/details?id=", "");
    }

    public static String getGoogleStoreUrlNsp(String app) {
        // String.replace substitutes every placeholder occurrence and throws NullPointerException
        // when app is null; the sibling helpers behave the same way.
        return GOOGLE_STORE_URL_FORMAT_NSP.replace("[APP]", app);
    }

    public static String getGoogleStoreUrlWifitransfer(String app) {
        return GOOGLE_STORE_URL_FORMAT_WIFITRANSFER.replace("[APP]", app);
    }

    public static String getGoogleStoreUrlReceiver(String app) {
        return GOOGLE_STORE_URL_FORMAT_RECEIVER.replace("[APP]", app);
    }

    public static String getGoogleStoreUrlFormatBiu(String app) {
        return GOOGLE_STORE_URL_FORMAT_BIU.replace("[APP]", app);
    }

    public static String getGoogleStoreUrlFormatDrivespan(String app) {
        return GOOGLE_STORE_URL_FORMAT_DRIVESPAN.replace("[APP]", app);
    }

    public static String getGoogleStoreUrlFormatAirburn(String app) {
        return GOOGLE_STORE_URL_FORMAT_AIRBURN.replace("[APP]", app);
    }

    private static boolean isEqual(Locale locale1, Locale locale2) {
        // Both country and language must match, and null on either side gives false. Locale.GERMAN
        // has an empty country, so it matches only a bare "de" locale, not de_AT.
        return locale1 != null && locale2 != null &&
                locale1.getCountry().equals(locale2.getCountry()) &&
                locale1.getLanguage().equals(locale2.getLanguage());

    }

    public static String getNeroStreamStickUrl(String app) {
        // The first matching branch wins and "enu" is the fallback. For example, de_AT matches
        // none of the branches and keeps "enu".
        String language = "enu";
        Locale locale = Locale.getDefault();
        if (isEqual(locale, Locale.GERMANY) || isEqual(locale, Locale.GERMAN)) {
            language = "de";
        } else if (locale.toString().startsWith("es_ES")) {
            language = "es";
        } else if (isEqual(locale, Locale.FRENCH) || isEqual(locale, Locale.FRANCE) || locale.equals(Locale.CANADA_FRENCH)) {
            language = "fr";
        } else if (isEqual(locale, Locale.ITALIAN) || isEqual(locale, Locale.ITALY)) {
            language = "it";
        } else if (isEqual(locale, Locale.JAPANESE) || isEqual(locale, Locale.JAPAN)) {
            language = "jp";
        } else if (isEqual(locale, Locale.KOREAN) || isEqual(locale, Locale.KOREA)) {
            language = "Kr";
        } else if (locale.toString().startsWith("nl_NL") || locale.toString().startsWith("nl_AW")) {
            language = "nl";
        } else if (locale.toString().startsWith("pl_PL") || locale.toString().startsWith("pt_BR")) {
            language = "br";
        } else if (locale.toString().startsWith("ru_RU")) {
            language = "ru";
        } else if (isEqual(locale, Locale.SIMPLIFIED_CHINESE)) {
            language = "cn";
        } else if (isEqual(locale, Locale.TAIWAN)) {
            language = "tw";
        } else if (locale.toString().startsWith("cs")) {
            language = "cs";
        } else if (locale.toString().startsWith("sv")) {
            language = "se";
        }
        return Nero_Stream_Stick_URL.replace("[APP]", app).replace("[LANGUAGE]", language);
    }

    public static SharedData getInstance() {
        // The outer check skips the lock once the instance exists, and the inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (SharedData.class) {
                if (instance == null) {
                    instance = new SharedData();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        try {
            // init preference utility
            PreferenceUtility.init(context);
        } catch (Exception ex) {
            // Failures are logged at debug level and not rethrown, so callers are not told that
            // preference setup failed.
            Log.d(TAG, "init exception:" + ex.getMessage());
        }
    }

    public void uninit() {
    }

    public void AddStreamingDuration(long milliSeconds) {
        // Zero and negative durations are ignored, so the counter never decreases except through a
        // reset.
        if (milliSeconds > 0) {
            this.mStreamingTimespanMills += milliSeconds;
        }
    }

    public String getMsTranslatorSubscriptionKey() {
        return msTranslatorSubscriptionKey;
    }

    public void setMsTranslatorSubscriptionKey(String key) {
        msTranslatorSubscriptionKey = key;
    }

    public boolean getIsUserRated() {
        return PreferenceUtility.getBoolean("COMMON_PREFERENCE_KEY_IS_USER_RATED", false);
    }

    public void setUserRated(boolean isRated) {
        PreferenceUtility.applyBoolean("COMMON_PREFERENCE_KEY_IS_USER_RATED", isRated);
    }

    /**
     * The prompt is due only when the user has not rated and the counter is strictly above the
     * configured threshold; a value equal to it is not enough.
     */
    public boolean getIsNeedShowRatingDialog() {
        return !getIsUserRated() && mStreamingTimespanMills > Configuration.ContinuousPlaybackMillsWithoutRating;
    }

    public void resetStreamingTimespan() {
        mStreamingTimespanMills = 0;
    }
}
