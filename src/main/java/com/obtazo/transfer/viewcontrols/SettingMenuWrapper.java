/*
 * Routes main-menu selections to actions: starting the about, history, QR-code and product-list
 * screens, navigating a router path, opening feedback, logging out and running an in-app purchase
 * that removes ads. The only instance state is one Intent for the product list, built on first
 * request and reused afterwards. showRemoveAdvOption prunes the remove-ads item from a Menu,
 * either at once or later when the observed ad flag turns false. doRemoveAdv shows a progress
 * dialog, queries SKU details asynchronously, then starts a purchase of the first entry if it is
 * not already bought.
 */
package com.obtazo.transfer.viewcontrols;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.alibaba.android.arouter.launcher.ARouter;
import com.obtazo.adv.external.ExternalADManager;
import com.obtazo.adv.pay.PaymentManager;
import com.obtazo.adv.pay.PaymentResult;
import com.obtazo.adv.pay.SkuDetailData;
import com.obtazo.adv.pay.SkuDetailListener;
import com.obtazo.common.utils.FeedbackUtils;
import com.obtazo.discover.activity.QRCodeActivity;
import com.obtazo.discover.qrcode.HotSpotManagerProxy;
import com.obtazo.history.HistoryActivity;
import com.obtazo.oauth.NeroOAuth;
import com.obtazo.transfer.R;
import com.obtazo.transfer.activity.AboutActivity;
import com.obtazo.uicommon.activity.ExploreNeroProductsActivity;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;

import java.util.ArrayList;
import java.util.List;

public class SettingMenuWrapper {

    /**
     * Cached by getExploreNeroProductsActivityIntent and never cleared, so its extras reflect the
     * Context passed on the first call.
     */
    private Intent mExploreNeroProductsIntent;

    /**
     * Both the FAQ and feedback items open the same feedback screen. True is returned for every
     * id, including ones not listed, so the caller treats each click as consumed.
     */
    public boolean onMenuItemClick(MenuItem item, Context context) {
        switch (item.getItemId()) {
            case R.id.menu_main_faq:
                feedback(context);
                break;
            case R.id.menu_main_explore:
                exploreNeroProducts(context);
                break;
            case R.id.menu_main_connect_pc_mac:
                connectToPCMac(context);
                break;
            case R.id.menu_main_receive_list:
                showReceivedList(context);
                break;
            case R.id.menu_main_remove_ads:
                doRemoveAdv(context);
                break;
            case R.id.menu_main_show_qr_code:
                showQrCode(context);
                break;
            case R.id.menu_main_logout:
                logout(context);
                break;
            case R.id.menu_main_feedback:
                FeedbackUtils.openFeedback(context);
                break;
            case R.id.menu_main_info:
                goInfo(context);
                break;
        }
        return true;
    }

    public void feedback(Context context) {
        FeedbackUtils.openFeedback(context);
    }

    public void goInfo(Context context) {
        context.startActivity(new Intent(context, AboutActivity.class));
    }

    public void exploreNeroProducts(Context context) {
        context.startActivity(getExploreNeroProductsActivityIntent(context));
    }

    public void connectToPCMac(Context context) {
        // The target is resolved by the router from this path string at runtime, and the context
        // is attached as the navigation tag.
        ARouter.getInstance().build("/webdav/WebDavActivity").setTag(context).navigation(context);
    }

    /**
     * The context argument is not used; logout acts on the shared OAuth singleton.
     */
    public void logout(Context context) {
        NeroOAuth.getInstance().logout();
    }

    /**
     * Static, so it can be called without a wrapper instance. While the user has the hotspot open,
     * only a toast is shown and the QR screen is not started.
     */
    public static void showQrCode(Context context) {
        if (HotSpotManagerProxy.getInstance().apIsUserOpen(context)) {
            Toast.makeText(context, context.getString(R.string.discover_my_qr_code_nero_open_tip), Toast.LENGTH_SHORT).show();
            return;
        }
        // The cast below requires an Activity; passing any other Context throws
        // ClassCastException.
        Intent intent = new Intent(context, QRCodeActivity.class);
        ((Activity) context).startActivity(intent);
    }

    public Intent getExploreNeroProductsActivityIntent(Context context) {

        // The first call builds and stores the Intent, and later calls return that same object
        // even with another context. For example, the app name read on the first call stays in the
        // extras.
        if (mExploreNeroProductsIntent == null) {

            mExploreNeroProductsIntent = new Intent(context, ExploreNeroProductsActivity.class);
            mExploreNeroProductsIntent.putExtra("AppName", context.getString(R.string.app_name));

            // Enum ordinals, not names, are sent; the receiving screen maps each back with
            // UserCase.fromInt, so reordering the enum constants changes which products appear.
            // Entries are added and read in this order.
            ArrayList<Integer> list = new ArrayList<>();

            list.add(NeroAdvEntity.UserCase.NERO_STREAM_STICK.ordinal());
            list.add(NeroAdvEntity.UserCase.WiFiTransfer_Consolidate_From_Mobile_Device.ordinal());
            list.add(NeroAdvEntity.UserCase.WiFiTransfer_Transfer_To_PC.ordinal());
            list.add(NeroAdvEntity.UserCase.AirBurn_BurnOnPC.ordinal());
            list.add(NeroAdvEntity.UserCase.BIU_Backup_To_PC.ordinal());
            list.add(NeroAdvEntity.UserCase.DriveSpan_Consolidate_All_Your_Devices.ordinal());
            list.add(NeroAdvEntity.UserCase.Receiver_Play_to_mobile.ordinal());

            mExploreNeroProductsIntent.putIntegerArrayListExtra("products", list);
        }

        return mExploreNeroProductsIntent;
    }

    /**
     * If ads are already off, the item is removed immediately. Otherwise a LiveData observer bound
     * to lifecycleOwner removes it once the flag becomes false. The item is never re-added when
     * the flag turns true again.
     */
    public void showRemoveAdvOption(final Menu menu, LifecycleOwner lifecycleOwner) {
        if (!ExternalADManager.getInstance().needShowAD()) {
            menu.removeItem(R.id.menu_main_remove_ads);
        } else {
            ExternalADManager.getInstance().getNeedShowAD().observe(lifecycleOwner, new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean needShow) {
                    if (!needShow) {
                        menu.removeItem(R.id.menu_main_remove_ads);
                    }
                }
            });
        }
    }

    public void doRemoveAdv(final Context context) {
        // The dialog is shown before the asynchronous SKU query and closed in its callback only if
        // still showing. The casts of context to Activity require an Activity.
        final ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.neroadv_loading));
        progressDialog.show();
        PaymentManager.getInstance().getSkuDetailData((Activity) context, new SkuDetailListener() {
            @Override
            public void onSkuDetailUpdated(PaymentResult paymentResult, List<SkuDetailData> list) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // A purchase starts only on a successful result with a non-empty list whose first
                // entry is non-null and not yet bought. Every other outcome just ends with the
                // dialog closed.
                if (paymentResult == PaymentResult.Successful) {
                    if (list != null && !list.isEmpty()) {
                        final SkuDetailData skuDetailData = list.get(0);
                        if (skuDetailData != null && !skuDetailData.hasBought) {
                            PaymentManager.getInstance().buyProduct((Activity) context, skuDetailData);
                        }
                    }
                }
            }
        });
    }

    public void showReceivedList(Context context) {
        context.startActivity(new Intent(context, HistoryActivity.class));
    }
}
