/*
 * Builds product entries from a fixed list of use cases. The enum's ordinal indexes the title and
 * description string tables, and the link is the products page with the use case's name and the
 * calling app's name as query values. The outer class only groups NeroAdvEntity and cannot be
 * instantiated.
 */
package com.obtazo.uicommon.customcontroller;

import android.content.Context;

import com.obtazo.commonandroid.R;

/**
 * The vendor's other products that the apps point to ("explore products"): one entry per use case,
 * with its title, a line on what it does and the page that tells more.
 */
public final class NeroAdvertisement {
    private NeroAdvertisement() {
    }

    public static class NeroAdvEntity {
        private static final String PRODUCTS_PAGE = "http://www.vendor.example/";

        /**
         * The ordinal is what travels in Intents, so the order stays fixed.
         */
        public enum UserCase {
            NERO_STREAM_STICK, WiFiTransfer_Consolidate_From_Mobile_Device, WiFiTransfer_Transfer_To_PC,
            AirBurn_BurnOnPC, BIU_Backup_To_PC, DriveSpan_Consolidate_All_Your_Devices,
            Receiver_Play_to_mobile, NSP_PlayToTV, NSP_PlayToTVFromPC;

            /**
             * Throws ArrayIndexOutOfBoundsException for any value outside 0 to 8.
             */
            public static UserCase fromInt(int value) {
                return values()[value];
            }
        }

        /**
         * Indexed by UserCase ordinal. Entry i must belong to the i-th constant, and both arrays
         * hold one entry per constant (nine), so adding a constant without strings here makes
         * createNeroAdvertisement throw.
         */
        private static final int[] TITLES = {R.string.uicommon_product_stream_stick, R.string.uicommon_product_from_mobile,
                R.string.uicommon_product_to_pc, R.string.uicommon_product_burn_on_pc, R.string.uicommon_product_backup_to_pc,
                R.string.uicommon_product_all_devices, R.string.uicommon_product_play_to_mobile,
                R.string.uicommon_product_play_to_tv, R.string.uicommon_product_play_to_tv_from_pc};

        private static final int[] DESCRIPTIONS = {R.string.uicommon_product_stream_stick_text, R.string.uicommon_product_from_mobile_text,
                R.string.uicommon_product_to_pc_text, R.string.uicommon_product_burn_on_pc_text, R.string.uicommon_product_backup_to_pc_text,
                R.string.uicommon_product_all_devices_text, R.string.uicommon_product_play_to_mobile_text,
                R.string.uicommon_product_play_to_tv_text, R.string.uicommon_product_play_to_tv_from_pc_text};

        private final UserCase mUserCase;
        private final String mTitle;
        private final String mDescription;
        private final String mLink;

        /**
         * Private, so entries are made only by createNeroAdvertisement.
         */
        private NeroAdvEntity(UserCase userCase, String title, String description, String link) {
            mUserCase = userCase;
            mTitle = title;
            mDescription = description;
            mLink = link;
        }

        /**
         * The page link names the app that points to it as the referrer.
         */
        public static NeroAdvEntity createNeroAdvertisement(Context context, UserCase userCase, String appName) {
            // For example, NSP_PlayToTV has ordinal 7, which selects uicommon_product_play_to_tv
            // and its _text string.
            int i = userCase.ordinal();
            // For NSP_PlayToTV and the app name "My App", the link ends with
            // "?product=NSP_PlayToTV&referrer=My%20App"; a null name gives an empty referrer.
            return new NeroAdvEntity(userCase, context.getString(TITLES[i]), context.getString(DESCRIPTIONS[i]),
                    PRODUCTS_PAGE + "?product=" + userCase.name() + "&referrer=" + android.net.Uri.encode(appName == null ? "" : appName));
        }

        public UserCase getUserCase() {
            return mUserCase;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getDescription() {
            return mDescription;
        }

        public String getLink() {
            return mLink;
        }
    }
}
