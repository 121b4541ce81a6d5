/*
 * Puts the Play Billing client behind the AbsPaymentImpl payment interface. It checks Play
 * services availability, connects the billing client, lists active products with their prices and
 * whether each was bought, launches purchases and acknowledges them. The public entry points
 * getSkuDetail and purchaseProduct first check availability and then call prepare, which connects
 * once and keeps the inherited mPrepared flag set until the service disconnects. Only after that
 * do they query or launch. Product listings pass through nested listeners that end in the caller's
 * PaymentActionListener, while purchase outcomes arrive later in onPurchasesUpdated and are
 * reported through notifyPurchaseResult, with handleFailure turning billing codes into
 * PaymentResult values.
 */
package com.obtazo.adv.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obtazo.adv.pay.AbsPaymentImpl;
import com.obtazo.adv.pay.PaymentActionListener;
import com.obtazo.adv.pay.PaymentResult;
import com.obtazo.adv.pay.PaymentServiceAvailability;
import com.obtazo.adv.pay.Product;
import com.obtazo.adv.pay.ProductType;
import com.obtazo.adv.pay.PurchasedData;
import com.obtazo.adv.pay.SkuDetailData;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the billing client's PurchasesUpdatedListener in prepare, so the outcome of every
 * flow started by launchBillingFlow comes back to onPurchasesUpdated in this class.
 */
public class GooglePaymentImpl extends AbsPaymentImpl implements PurchasesUpdatedListener {
    private static String TAG = "GooglePaymentImpl";
    /**
     * Built lazily on the first prepare call and reused after that. The query and launch methods
     * read it without a null check, so prepare must have run first; the public entry points make
     * sure of this by calling prepare before anything else.
     */
    private BillingClient mBillingClient;
    /**
     * Package-private, so callers obtain instances through PaymentFactory.createPayment.
     */
    GooglePaymentImpl(Context context){
        super(context);
    }

    /**
     * Maps the Play services status to three states. SUCCESS gives Available. A code the user can
     * resolve gives AvailableButInError, after the resolution dialog is shown with request code
     * 8001 when an activity is given. Any other code gives NotAvailable.
     */
    @Override
    public PaymentServiceAvailability isServiceAvailable(Activity activity) {
        GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
        // The check uses the stored context rather than the activity, so it still runs when
        // activity is null; the activity is needed only to show the dialog.
        int rcode = googleApi.isGooglePlayServicesAvailable(mContext);
        Log.d(TAG, "isServicesAvailable:" + rcode);
        if(rcode != ConnectionResult.SUCCESS){
            if(googleApi.isUserResolvableError(rcode)){
                if(activity != null){
                    googleApi.showErrorDialogFragment(activity, rcode, 8001);
                }
                return PaymentServiceAvailability.AvailableButInError;
            }else {
                return PaymentServiceAvailability.NotAvailable;
            }
        }else{
            return PaymentServiceAvailability.Available;
        }
    }

    /**
     * If the client is already connected, this reports Successful at once. Otherwise it starts a
     * connection, and the listener is called later from onBillingSetupFinished with either
     * Successful or a code mapped by handleFailure.
     */
    @Override
    public void prepare(Activity activity, boolean needConnect, PrepareListener listener) {
        if(!mPrepared) {
            if (null == mBillingClient) {
                // Pending purchases are enabled, and this object is set as the purchases listener,
                // so purchase results are routed to onPurchasesUpdated.
                mBillingClient = BillingClient.newBuilder(activity)
                        .enablePendingPurchases().setListener(this).build();
            }

            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    int rcode = billingResult.getResponseCode();
                    Log.d(TAG, "onBillingSetupFinished:" + rcode);
                    if(rcode == BillingClient.BillingResponseCode.OK){
                        // The flag is set only on OK, so a failed setup leaves the next prepare
                        // call free to try the connection again.
                        mPrepared = true;
                        listener.onPrepared(PaymentResult.Successful);
                    }else{
                        listener.onPrepared(handleFailure(rcode));
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Clearing the flag makes the next prepare call reconnect instead of reporting
                    // success on a dropped connection. No listener is notified here.
                    mPrepared = false;
                }
            });
        }else{
            listener.onPrepared(PaymentResult.Successful);
        }
    }

    @Override
    public void refreshPurchasedInfo(Activity activity, boolean needConnect, PaymentActionListener listener) {
        // One list collects both the in-app and the subscription purchases, and the listener
        // receives it once at the end.
        List<PurchasedData> finalResult = new ArrayList<>();
        refreshPurchasedInfo(listener, finalResult);
    }

    /**
     * Queries in-app purchases first and then, if the device supports subscriptions, subscription
     * purchases, appending each batch to finalResult. The second query is nested in the first
     * callback, so the listener fires only once, after both queries have finished.
     */
    private void refreshPurchasedInfo(PaymentActionListener listener, List<PurchasedData> finalResult) {
        QueryPurchasesParams purchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        mBillingClient.queryPurchasesAsync(
                purchasesParams,
                new PurchasesResponseListener() {
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<Purchase> purchases) {
                        fillPurchasedData(purchases, finalResult);
                        // When subscriptions are unsupported, the subscription query is skipped
                        // and the in-app response code alone decides between success with the list
                        // and a mapped failure with null.
                        if(mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() != BillingClient.BillingResponseCode.OK){
                            int rcode = billingResult.getResponseCode();
                            if(rcode == BillingClient.BillingResponseCode.OK){
                                listener.onPaymentActionResult(PaymentResult.Successful, finalResult);
                            }else{
                                Log.d(TAG, "queryInAppPurchases:" + rcode);
                                listener.onPaymentActionResult(handleFailure(rcode), null);
                            }
                            return;
                        }
                        QueryPurchasesParams subPurchasesParams = QueryPurchasesParams.newBuilder()
                                .setProductType(BillingClient.ProductType.SUBS)
                                .build();
                        mBillingClient.queryPurchasesAsync(subPurchasesParams, new PurchasesResponseListener() {
                            @Override
                            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                                int rcode = billingResult.getResponseCode();
                                if(rcode == BillingClient.BillingResponseCode.OK){
                                    // Subscription purchases are appended after the in-app ones.
                                    // On failure the listener receives null rather than the partly
                                    // filled list.
                                    fillPurchasedData(list, finalResult);
                                    listener.onPaymentActionResult(PaymentResult.Successful, finalResult);
                                }else{
                                    Log.d(TAG, "querySubPurchases:" + rcode);
                                    listener.onPaymentActionResult(handleFailure(rcode), null);
                                }
                            }
                        });
                    }
                }
        );
    }

    /**
     * Null or empty input adds nothing. Each purchase with at least one product id becomes one
     * PurchasedData whose product comes from the first id only, so a purchase that covers several
     * products is recorded under its first product.
     */
    private void fillPurchasedData(List<Purchase> purchases, List<PurchasedData> finalResult){
        if(purchases != null && !purchases.isEmpty()){
            for(Purchase purchase : purchases){
                if(purchase.getProducts().size() > 0) {
                    PurchasedData tempData = new PurchasedData();
                    tempData.purchaseTime = purchase.getPurchaseTime();
                    tempData.purchaseState = purchase.getPurchaseState();
                    tempData.purchaseToken = purchase.getPurchaseToken();
                    tempData.product = Product.fromProductId(purchase.getProducts().get(0));
                    finalResult.add(tempData);
                }
            }
        }
    }

    /**
     * Runs the chain availability, then prepare, then refreshPurchasedInfo, then the private
     * product-details query, then hasBought marking, then notifyPurchasedInfo, and finally the
     * listener. A failure at any stage ends with the listener receiving that result and null.
     */
    @Override
    public void getSkuDetail(Activity activity, PaymentActionListener listener) {
        PaymentServiceAvailability availability = isServiceAvailable(activity);

        switch (availability){
            case Available:
                prepare(activity, true, result -> {
                    if(result == PaymentResult.Successful){
                        refreshPurchasedInfo(activity, true, new PaymentActionListener() {
                            @Override
                            public void onPaymentActionResult(PaymentResult result, Object data) {
                                if(result == PaymentResult.Successful) {
                                    // This cast holds because the public refreshPurchasedInfo
                                    // passes the ArrayList it created.
                                    ArrayList<PurchasedData> purchasedList = (ArrayList<PurchasedData>) data;
                                    List<SkuDetailData> finalResult = new ArrayList<>();
                                    // The first listener receives the product details for
                                    // post-processing. The caller's listener is passed as
                                    // finalListener, so a failed details query reaches the caller
                                    // directly and skips hasBought marking.
                                    getSkuDetail(new PaymentActionListener() {
                                        @Override
                                        public void onPaymentActionResult(PaymentResult result, Object data) {
                                            finalResult.addAll((List<SkuDetailData>) data);
                                            if (!finalResult.isEmpty()) {
                                                for (SkuDetailData skuDetail : finalResult) {
                                                    boolean hasBought = false;
                                                    if (purchasedList != null && !purchasedList.isEmpty()) {
                                                        for (PurchasedData d : purchasedList) {
                                                            // Products are compared by identity. For example, if
                                                            // the purchase list holds one purchase of product P,
                                                            // only the entries whose product is P get hasBought
                                                            // set to true, and every other entry is set to
                                                            // false.
                                                            if (d.product == skuDetail.product) {
                                                                hasBought = true;
                                                                break;
                                                            }
                                                        }
                                                    }
                                                    skuDetail.hasBought = hasBought;
                                                }
                                            }
                                            if (purchasedList != null) {
                                                // Purchased info is published on every successful
                                                // listing, even when the list is empty.
                                                notifyPurchasedInfo(purchasedList);
                                            }
                                            listener.onPaymentActionResult(PaymentResult.Successful, finalResult);
                                        }
                                    }, listener);
                                }else{
                                    listener.onPaymentActionResult(result, null);
                                }
                            }
                        });
                    }else{
                        listener.onPaymentActionResult(result, null);
                    }
                });
                break;
            case NotAvailable:
                listener.onPaymentActionResult(PaymentResult.BillingNotSupport, null);
                break;
            // The resolution dialog has already been shown by isServiceAvailable, so the caller is
            // only told that the error needs handling.
            case AvailableButInError:
                listener.onPaymentActionResult(PaymentResult.NeedHandlerError, null);
                break;
        }
    }

    /**
     * Builds a single query that covers every active product. InApp products that are not flagged
     * as subscriptions go in as INAPP. Subscription products that are flagged as subscriptions go
     * in as SUBS, but only when the device supports subscriptions. A product whose type and
     * subscription flag disagree is left out.
     */
    private void getSkuDetail(PaymentActionListener tempListener, PaymentActionListener finalListener){
        boolean isSubSupport = (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK);
        List<SkuDetailData> finalResult = new ArrayList<>();
        QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

        Product[] products = Product.values();
        for(Product product : products){
            if(product.isActive()){
                QueryProductDetailsParams.Product.Builder pbuilder =
                        QueryProductDetailsParams.Product.newBuilder();
                if(product.getProductType() == ProductType.InApp){
                    if(!product.isSubscription()){
                        pbuilder.setProductId(product.getProductId())
                                .setProductType(BillingClient.ProductType.INAPP);
                        productList.add(pbuilder.build());
                    }
                }else if(product.getProductType() == ProductType.Subscription){
                    if(product.isSubscription() && isSubSupport){
                        pbuilder.setProductId(product.getProductId())
                                .setProductType(BillingClient.ProductType.SUBS);
                        productList.add(pbuilder.build());
                    }
                }
            }

        }
        // When no product qualifies, no query is sent and the first listener receives an empty
        // Successful list, so hasBought marking still runs on nothing.
        if(!productList.isEmpty()){
            paramsBuilder.setProductList(productList);
            mBillingClient.queryProductDetailsAsync(paramsBuilder.build(),
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                             @NonNull List<ProductDetails> list) {
                            int rcode = billingResult.getResponseCode();
                            if(rcode == BillingClient.BillingResponseCode.OK){
                                fillSkuDetailData(list, finalResult);
                                tempListener.onPaymentActionResult(PaymentResult.Successful, finalResult);
                            }else{
                                Log.d(TAG, "querySkuDetailsAsync:" + rcode);
                                // Failures bypass the first listener and go straight to
                                // finalListener, so the caller gets the mapped result with null
                                // data.
                                finalListener.onPaymentActionResult(handleFailure(rcode),null);
                            }
                        }
                    });
        }else{
            tempListener.onPaymentActionResult(PaymentResult.Successful, finalResult);
        }
    }

    /**
     * A variant that queries one type only. It selects products by isSubscription alone and
     * ignores getProductType. A SUBS request on a device without subscription support, or a type
     * other than INAPP or SUBS, yields Successful with an empty list.
     */
    private void getSkuDetail(String skuType, PaymentActionListener tempListener, PaymentActionListener finalListener){
        // This is true for every non-SUBS type, so the feature check matters only when
        // subscriptions are requested.
        boolean isSubSupport = !BillingClient.ProductType.SUBS.equals(skuType) || (mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS).getResponseCode() == BillingClient.BillingResponseCode.OK);
        List<SkuDetailData> finalResult = new ArrayList<>();
        if(isSubSupport) {
            QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
            List<QueryProductDetailsParams.Product> productList = new ArrayList<>();

            Product[] products = Product.values();
            for (Product product : products) {
                if(product.isActive()) {
                    QueryProductDetailsParams.Product.Builder pbuilder =
                            QueryProductDetailsParams.Product.newBuilder();
                    if(skuType.equals(BillingClient.ProductType.INAPP)) {
                        if(!product.isSubscription()) {
                            pbuilder.setProductId(product.getProductId())
                                    .setProductType(BillingClient.ProductType.INAPP);
                            productList.add(pbuilder.build());
                        }
                    }else if(skuType.equals(BillingClient.ProductType.SUBS)) {
                        if(product.isSubscription()) {
                            pbuilder.setProductId(product.getProductId())
                                    .setProductType(BillingClient.ProductType.SUBS);
                            productList.add(pbuilder.build());
                        }
                    }
                }
            }
            if(!productList.isEmpty()) {
                paramsBuilder.setProductList(productList);
                mBillingClient.queryProductDetailsAsync(paramsBuilder.build(),
                        new ProductDetailsResponseListener() {
                            @Override
                            public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                                 @NonNull List<ProductDetails> list) {
                                int rcode = billingResult.getResponseCode();
                                if(rcode == BillingClient.BillingResponseCode.OK){
                                    fillSkuDetailData(list, finalResult);
                                    tempListener.onPaymentActionResult(PaymentResult.Successful, finalResult);
                                }else{
                                    Log.d(TAG, "querySkuDetailsAsync:" + rcode);
                                    finalListener.onPaymentActionResult(handleFailure(rcode),null);
                                }
                            }
                        });
            }else{
                tempListener.onPaymentActionResult(PaymentResult.Successful, finalResult);
            }
        }else{
            tempListener.onPaymentActionResult(PaymentResult.Successful, finalResult);
        }
    }

    /**
     * Converts each ProductDetails into SkuDetailData. INAPP prices come from the one-time offer.
     * SUBS prices come from the first pricing phase of the first offer. A subscription with no
     * offers or no phases keeps price and currency unset, but it is still added to the list.
     */
    private void fillSkuDetailData(List<ProductDetails> skuDetailsList, List<SkuDetailData> skuDetails){
        if(skuDetailsList != null && !skuDetailsList.isEmpty()){
            for(ProductDetails sd : skuDetailsList){
                SkuDetailData tsd = new SkuDetailData();
                if(sd.getProductType().equals(BillingClient.ProductType.INAPP)) {
                    tsd.price = sd.getOneTimePurchaseOfferDetails().getFormattedPrice();
                    tsd.currency = sd.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                }
                if(sd.getProductType().equals(BillingClient.ProductType.SUBS)
                        && sd.getSubscriptionOfferDetails() != null
                        && sd.getSubscriptionOfferDetails().size() > 0
                        && sd.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().size() > 0) {
                    // Only the first phase of the first offer is read; any later phases of that
                    // offer are not shown.
                    ProductDetails.PricingPhase phase = sd.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList().get(0);
                    tsd.price = phase.getFormattedPrice();
                    tsd.currency = phase.getPriceCurrencyCode();
                }
                tsd.product = Product.fromProductId(sd.getProductId());
                tsd.productName = sd.getTitle();
                tsd.productDesc = sd.getDescription();
                // The raw ProductDetails is kept because purchaseProduct casts it back to build
                // the billing flow.
                tsd.skuDetails = sd;
                skuDetails.add(tsd);
            }
        }
    }

    /**
     * Nothing is returned from this method. Failures before the launch are reported through
     * notifyPurchaseResult right away, and the result of a started flow arrives later in
     * onPurchasesUpdated.
     */
    @Override
    public void purchaseProduct(Activity activity, SkuDetailData skuDetailData) {
        PaymentServiceAvailability availability = isServiceAvailable(activity);

        switch (availability){
            case Available:
                prepare(activity, true, result -> {
                   if(result == PaymentResult.Successful){
                       try {
                           // The product being bought is recorded in the base class field before
                           // the flow starts.
                           mProduct = skuDetailData.product;
                           BillingFlowParams.ProductDetailsParams productDetailsParams =
                                   BillingFlowParams.ProductDetailsParams.newBuilder()
                                           .setProductDetails((ProductDetails) skuDetailData.skuDetails)
                                           .build();
                           List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                           productDetailsParamsList.add(productDetailsParams);
                           BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                   .setProductDetailsParamsList(productDetailsParamsList)
                                   .build();
                           // OK here only means the purchase screen was launched; whether the
                           // purchase succeeded is decided in onPurchasesUpdated.
                           int rcode = mBillingClient.launchBillingFlow(activity, billingFlowParams).getResponseCode();
                           if(rcode != BillingClient.BillingResponseCode.OK){
                               Log.d(TAG, "launchBillingFlow:" + rcode);
                               notifyPurchaseResult(handleFailure(rcode));
                           }
                       }catch (Exception e){
                           // Any exception while building or launching the flow is reported as
                           // Unknown. This includes a skuDetails value that is not a
                           // ProductDetails.
                           notifyPurchaseResult(PaymentResult.Unknown);
                       }
                   }else{
                       notifyPurchaseResult(result);
                   }
                });
                break;
            case NotAvailable:
                notifyPurchaseResult(PaymentResult.BillingNotSupport);
                break;
            case AvailableButInError:
                notifyPurchaseResult(PaymentResult.NeedHandlerError);
                break;
        }
    }

    /**
     * Both OK and ITEM_ALREADY_OWNED count as success, but only when purchases are present; a null
     * or empty list gives Unknown. Acknowledgement is started before success is reported and is
     * not waited for.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> list) {
        int rcode = billingResult.getResponseCode();
        Log.d(TAG, "onPurchasesUpdated:" + rcode);
        if(rcode == BillingClient.BillingResponseCode.OK
                || rcode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
            if(list != null && !list.isEmpty()){
                acknowledgePurchase(list);
                notifyPurchaseResult(PaymentResult.Successful);
            }else{
                notifyPurchaseResult(PaymentResult.Unknown);
            }
        }else{
            notifyPurchaseResult(handleFailure(rcode));
        }
    }

    /**
     * Only purchases that are PURCHASED and not yet acknowledged are acknowledged, so pending
     * purchases are skipped. The acknowledgement result is only logged and never reaches any
     * listener.
     */
    private void acknowledgePurchase(List<Purchase> purchases){
        for(Purchase purchase : purchases){
            if(purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                if(!purchase.isAcknowledged()){
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    mBillingClient.acknowledgePurchase(acknowledgePurchaseParams,
                            new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                                    int rcode = billingResult.getResponseCode();
                                    Log.d(TAG, "acknowledgePurchase:" + rcode);
                                }
                            });
                }
            }
        }
    }

    /**
     * Has an empty body, because billing results arrive through onPurchasesUpdated rather than
     * through activity results.
     */
    @Override
    public void onActivityResult(Activity activity, int i, int i1, Intent intent) {

    }

    /**
     * Maps billing codes to PaymentResult values. For example, USER_CANCELED gives Canceled,
     * BILLING_UNAVAILABLE gives BillingNotSupport, and SERVICE_UNAVAILABLE or SERVICE_TIMEOUT give
     * NetError. Any other code, such as ITEM_UNAVAILABLE, falls to Unknown.
     */
    private PaymentResult handleFailure(int rcode){
        PaymentResult result = PaymentResult.Unknown;
        switch (rcode){
            case BillingClient.BillingResponseCode.USER_CANCELED:
                result = PaymentResult.Canceled;
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                result = PaymentResult.BillingNotSupport;
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                result = PaymentResult.NetError;
                break;
            default:
                result = PaymentResult.Unknown;
                break;
        }

        return result;
    }

    /**
     * Opens the store's subscription management page with the caller's request code. If starting
     * the activity throws, for example when no app handles the view intent, the exception is only
     * printed.
     */
    @Override
    public void showManageSubscription(Activity activity, int i) {
        try {
            activity.startActivityForResult(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions")), i);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
