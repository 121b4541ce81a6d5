/*
 * Keeps one process-wide payment backend and tracks whether the user owns ad removal, either from
 * a store purchase or from a serial number. init chooses a backend from PaymentFactory the first
 * time a Context is supplied, and keeps it only if its service is not reported NotAvailable.
 * initPayment must then be called with an Activity before any purchase work. The backend reports
 * back through the InternalPaymentListener callbacks. These update the observable ad-removal flag,
 * mirror it into NeroAdvManager and pass purchase results on to the registered PurchaseListeners,
 * while failures appear as short toasts chosen by result kind.
 */
package com.obtazo.adv.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obtazo.adv.NeroAdvManager;
import com.obtazo.adv.R;
import com.obtazo.adv.google.PaymentFactory;
import com.obtazo.adv.serialnumber.SerialNumberManager;
import com.obtazo.adv.utils.ToastUtil;
import com.obtazo.oauth.OAuthManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class PaymentManager implements InternalPaymentListener{
    private static volatile PaymentManager sInstance;

    /**
     * These are exclusive bounds for isPaymentRequestCode: only 8001 to 8099 count as payment
     * codes, so the four public codes below fall inside and 8000 and 8100 themselves do not.
     */
    private static final int REQUEST_CODE_START = 8000;
    private static final int REQUEST_CODE_END = 8100;
    public static final int REQUEST_CODE_HANDLE_ERROR  = 8001;
    public static final int REQUEST_CODE_LOGIN  = 8002;
    public static final int REQUEST_CODE_BUY = 8003;
    public static final int REQUEST_CODE_SIGN_AGREEMENT = 8004;

    private Payment mPayment;
    private static final int MASK_AD = 1;
    private  Context mContext;
    /**
     * This has no value until init sets it, and getPaymentInfo unboxes getValue() directly, so
     * init must run first.
     */
    private MutableLiveData<Boolean> mHasBoughtADRemove = new MutableLiveData<>();

    /**
     * Makes the backend's init run at most once per process, even if several activities call
     * initPayment.
     */
    private boolean mHasPaymentInited = false;

    private HashSet<PurchaseListener> mPurchaseListeners = new HashSet<>();

    private PaymentManager() {

    }

    /**
     * Uses double-checked locking; the volatile field makes the fully built instance visible to
     * other threads.
     */
    public static PaymentManager getInstance() {
        if (sInstance == null) {
            synchronized (PaymentManager.class) {
                if (sInstance == null) {
                    sInstance = new PaymentManager();

                }
            }
        }
        return sInstance;
    }

    /**
     * Only the first call takes effect while no Context is stored; later calls are ignored, even
     * with a different Context. LiveData.setValue here must run on the main thread.
     */
    public void init(Context context) {
        if(mContext == null) {
            mContext = context;
            mHasBoughtADRemove.setValue(NeroAdvManager.getInstance().hasADRemoveBought()
                    || hasBoughtFromSerialNumber());
            Payment currentPayment = PaymentFactory.createPayment(context);
            // If the factory returns null or the service reports NotAvailable, mPayment stays null
            // and every entry point that checks isSupportPayment falls back to BillingNotSupport.
            if(currentPayment != null && isPaymentSupport(currentPayment)) {
                mPayment = currentPayment;
                mPayment.setPaymentListener(this);
            }

        }
    }

    public void initPayment(Activity activity) {
        // This is a no-op unless init found a backend, and it runs the backend's init only once.
        if(isSupportPayment() && !mHasPaymentInited) {
            mHasPaymentInited = true;
            mPayment.init(activity);
        }
    }

    private boolean isPaymentSupport(Payment payment) {
        // Any availability value other than NotAvailable counts as supported.
        return payment.isServiceAvailable(null) != PaymentServiceAvailability.NotAvailable;
    }

    public boolean isSupportPayment() {
        return mPayment != null;
    }

    public void onActivityPaymentResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Only codes inside the payment range reach the backend, so unrelated activity results are
        // left alone.
        if(mPayment == null || !isPaymentRequestCode(requestCode)) {
            return;
        }
        mPayment.onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Returns a bit mask: MASK_AD (1) when ad removal is owned, otherwise 0.
     */
    public int getPaymentInfo(){
        if (mHasBoughtADRemove.getValue()){
            return MASK_AD;
        }

        return 0;
    }

    public void addPurchaseListener(PurchaseListener listener) {
        mPurchaseListeners.add(listener);
    }

    public void removePurchaseListener(PurchaseListener listener) {
        mPurchaseListeners.remove(listener);
    }

    private void notifyPurchaseResult(PaymentResult paymentResult, Product product) {
        for(PurchaseListener l : mPurchaseListeners) {
            l.onProductPurchased(paymentResult, product);
        }
    }

    /**
     * The listener is called exactly once on each path, after the error toast when the result is
     * not Successful. When billing is unsupported it receives BillingNotSupport and a null list.
     */
    public void getSkuDetailData(Activity activity, SkuDetailListener listener) {
        if(isSupportPayment()) {
            mPayment.getSkuDetail(activity, new PaymentActionListener() {
                @Override
                public void onPaymentActionResult(PaymentResult paymentResult, Object o) {
                    if(paymentResult != PaymentResult.Successful) {
                        showErrorToast(paymentResult);
                    }
                    //noinspection unchecked
                    listener.onSkuDetailUpdated(paymentResult, (List<SkuDetailData>)o);
                }
            });
        } else {
            showErrorToast(PaymentResult.BillingNotSupport);
            listener.onSkuDetailUpdated(PaymentResult.BillingNotSupport, null);
        }
    }

    public void showManageSubscription(Activity activity, int origin) {
        if(isSupportPayment()) {
            mPayment.showManageSubscription(activity, origin);
        } else {
            showErrorToast(PaymentResult.BillingNotSupport);
        }
    }

    public void buyProduct(Activity activity, SkuDetailData skuDetailData) {
        // Calls the backend directly with no support check, so it requires isSupportPayment() to
        // be true.
        mPayment.purchaseProduct(activity, skuDetailData);
    }

    public void setBoughtFromSerialNumber(){
        // Recomputes the flag from both sources after a serial number is accepted; it uses
        // setValue, so it must run on the main thread.
        mHasBoughtADRemove.setValue(
                NeroAdvManager.getInstance().hasADRemoveBought() || hasBoughtFromSerialNumber());
    }

    public boolean hasBoughtFromSerialNumber(){
        return SerialNumberManager.getInstance().hasValidSerialNumber();
    }

    public LiveData<Boolean> hasBoughtADRemove() {
        return mHasBoughtADRemove;
    }

    //------- Payment Listener ---------------
    @Override
    public void onPurchasedInfoUpdated(ArrayList<PurchasedData> purchasedDatas) {
        // Only the ad-removal products are of interest here
        boolean hasRemoveAD = false;
        // A null or empty list leaves hasRemoveAD false. Otherwise a single ad-removal product
        // anywhere in the list is enough to set it.
        if(purchasedDatas == null || purchasedDatas.isEmpty()) {

        } else {
            for(PurchasedData pd : purchasedDatas) {
                if(isADRemove(pd.product)) {
                    hasRemoveAD = true;
                }
            }
        }

        notifyADRemove(hasRemoveAD);
    }

    /**
     * Listeners are told about every outcome first. A successful ad-removal purchase then sets the
     * flag and reports the subscription to OAuthManager, whose exceptions are caught and printed
     * so they cannot stop the callback. Any non-success result shows a toast.
     */
    @Override
    public void onPurchaseProductFinished(PaymentResult paymentResult, Product product) {
        // Notify Remove AD status if successfully.
        notifyPurchaseResult(paymentResult, product);
        if(paymentResult == PaymentResult.Successful) {
            if(isADRemove(product)) {
                notifyADRemove(true);
                try {
                    OAuthManager.getInstance().sendAppStoreSubscription();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if(paymentResult != PaymentResult.Successful) {
            showErrorToast(paymentResult);
        }
    }

    private void showErrorToast(PaymentResult paymentResult) {
        // ServiceNotAvailable and BillingNotSupport share one message, and results not listed get
        // the unknown-error message.
        switch (paymentResult) {
            case ServiceNotAvailable:
            case BillingNotSupport:
                ToastUtil.getInstance().showShortToast(R.string.neroadv_payment_not_support);
                break;
            case NetError:
                ToastUtil.getInstance().showShortToast(R.string.neroadv_error_check_phone_network);
                break;
            case Canceled:
                ToastUtil.getInstance().showShortToast(R.string.neroadv_cancel_payment);
                break;
            case NeedHandlerError:
                ToastUtil.getInstance().showShortToast(R.string.neroadv_handle_payment_error);
                break;
            default:
                ToastUtil.getInstance().showShortToast(R.string.neroadv_error_unknown);
        }
    }

    private void notifyADRemove(boolean hasRemoved) {
        // Acts only on a change of value; postValue lets this run from a non-main thread, and the
        // new state is also persisted through NeroAdvManager.
        if(mHasBoughtADRemove.getValue() != hasRemoved) {
            mHasBoughtADRemove.postValue(hasRemoved);
            NeroAdvManager.getInstance().setHasADRemoveBought(hasRemoved);
        }
    }

    private boolean isADRemove(Product product) {
        // The four ad-removal products (forever and three durations) return true, and every other
        // product returns false.
        switch (product) {
            case ADRemoveForever:
            case ADRemoveOneMonth:
            case ADRemoveSixMonth:
            case ADRemoveOneYear:
                return true;
            default:
                return false;
        }
    }

    public static boolean isPaymentRequestCode(int requestCode) {
        // For example, 8003 gives true, while 8000 and 8100 give false because both bounds are
        // exclusive.
        return requestCode > REQUEST_CODE_START && requestCode < REQUEST_CODE_END;
    }
}
