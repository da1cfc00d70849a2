/*
 * Wraps the Play Billing client as a process-wide singleton that sells one-time in-app products
 * and reports results to the game script as JSON events. init opens the connection and registers
 * the purchase listener. purchase looks up product details and launches the billing flow, and the
 * listener then posts an "onPurchase" event. queryIncompletePurchases posts an
 * "incompletePurchases" event with the outstanding purchases of one account. Both paths store each
 * reported purchase in the unconsumed map by order ID, and consume(orderId) later takes it out and
 * asks the billing client to consume it. init must run before the other billing calls, and dispose
 * ends the connection so a later init can build a new one.
 */
package com.cocos.game;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling {
    private static final String TAG = InAppBilling.class.getSimpleName();

    /**
     * Null until init and again after dispose; init treats a non-null client as already set up and
     * returns.
     */
    private BillingClient billingClient = null;
    /**
     * Purchases reported to the script but not yet consumed, keyed by Purchase.getOrderId(). A
     * later report of the same order replaces the earlier entry. consume removes the entry before
     * consuming, so each stored purchase is consumed at most once through consume.
     */
    private final HashMap<String, Purchase> unconsumed = new HashMap<>();

    public static InAppBilling getInstance() {
        return instance;
    }

    /**
     * Created eagerly when the class loads, and the constructor is private, so getInstance always
     * returns this one object.
     */
    private final static InAppBilling instance = new InAppBilling();


    private InAppBilling() {
    }

    /**
     * Acts only on order IDs recorded by queryIncompletePurchases or the purchase listener; an
     * unknown or already-consumed ID does nothing. Because the entry is removed first, a second
     * call with the same ID is a no-op even while the first consume is still in flight.
     */
    public void consume(String orderId) {
        if (unconsumed.containsKey(orderId)) {
            Purchase purchase = unconsumed.remove(orderId);
            // HashMap allows null values, so containsKey can be true while the removed value is
            // null.
            if (purchase == null) {
                return;
            }
            consumeAsync(purchase);
        }
    }

    /**
     * Consuming by purchase token lets the same product be bought again. The outcome of the
     * consume is only logged and is never sent to the game script.
     */
    public void consumeAsync(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            if (billingResult.getResponseCode() !=  BillingClient.BillingResponseCode.OK) {
                Log.i(TAG, "onConsumeResponse failed code=" + billingResult.getResponseCode());
                return;
            }
            Log.i(TAG, "onConsumeResponse success! \n" + purchaseToken);
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    public void dispose() {
        if (billingClient != null) {
            billingClient.endConnection();
            billingClient = null;
        }
    }

    /**
     * A second call while a client exists does nothing, so repeated activity setup does not open a
     * second connection. Setup success and disconnection are only logged. purchase checks
     * isReady() itself, which catches a connection that has not finished or has been lost.
     */
    public void init(Activity activity) {
        if (billingClient != null) {
            return;
        }
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.i(TAG, "connected." + billingResult);

            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.e(TAG, "disconnected.");
            }

        });
    }

    public void queryIncompletePurchases(String accountId) {
        Log.i(TAG, "queryIncompletePurchases - queryPurchasesAsync");
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchases) -> {
                    Log.i(TAG, "onPurchasesResponse, billingResult=" + billingResult);
                    try {
                        JSONObject eventJsonObject = new JSONObject();
                        eventJsonObject.put("type", "incompletePurchases");

                        JSONObject resultJsonObject = new JSONObject();

                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                            resultJsonObject.put("Code", 0);
                            JSONArray jsonArrayInner = new JSONArray();
                            Objects.requireNonNull(purchases);
                            Log.i(TAG, "Objects, size=" + purchases.size());
                            for (int i = 0; i < purchases.size(); i++) {
                                Purchase purchase = purchases.get(i);
                                AccountIdentifiers ids = purchase.getAccountIdentifiers();
                                if (ids != null) {
                                    String obfuscatedAccountId = ids.getObfuscatedAccountId();
                                    if (accountId.equals(obfuscatedAccountId)) {
                                        JSONObject purchaseJsonObject = new JSONObject();
                                        purchaseJsonObject.put("AccountId", ids.getObfuscatedAccountId());
                                        purchaseJsonObject.put("ProfileId", ids.getObfuscatedProfileId());
                                        purchaseJsonObject.put("OrderId", purchase.getOrderId());
                                        // Original is nested as a parsed JSON object, not as an
                                        // escaped string. If it cannot be parsed, the
                                        // JSONException skips the whole event, not only this
                                        // receipt.
                                        purchaseJsonObject.put("Original", new JSONObject(purchase.getOriginalJson()));
                                        purchaseJsonObject.put("Signature", purchase.getSignature());
                                        // Only the first product ID of the purchase is sent.
                                        purchaseJsonObject.put("ProductId", purchase.getProducts().get(0));
                                        jsonArrayInner.put(purchaseJsonObject);
                                        Log.i(TAG, "purchaseJsonObject, purchaseJsonObject=" + purchaseJsonObject);
                                        // Recorded so that a later consume(orderId) call can find
                                        // and consume this purchase.
                                        unconsumed.put(purchase.getOrderId(), purchase);
                                    }
                                }
                            }
                            resultJsonObject.put("Receipts", jsonArrayInner);
                        } else {
                            resultJsonObject.put("Code", 1);
                            resultJsonObject.put("IapResponseCode", billingResult.getResponseCode());
                        }
                        eventJsonObject.put("result", resultJsonObject);
                        AppActivity.sendEventToJsGame(eventJsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
        );
    }

    /**
     * Receives the outcome of flows started by purchase, and any other purchase updates the
     * billing client delivers, and maps it to an onPurchase event. Code 0 carries the receipt
     * fields, 1 means the user cancelled, and 10000 means the purchase has no account identifiers.
     * 10001 means an OK result with an empty list, and 10002 with IapResponseCode covers every
     * other response code.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        Log.i(TAG, "onPurchasesUpdated, billingResult=" + billingResult);
        try {
            JSONObject rootJsonObject = new  JSONObject();
            rootJsonObject.put("type", "onPurchase");

            JSONObject resultJsonObject = new JSONObject();
            switch (billingResult.getResponseCode()) {
                case BillingClient.BillingResponseCode.OK:
                    if (Objects.requireNonNull(purchases).size() > 0) {
                        // Only the first purchase in the update is reported and recorded. For
                        // example, a list of two purchases yields one event, for purchases.get(0).
                        Purchase purchase = purchases.get(0);
                        AccountIdentifiers accountIdentifiers = purchase.getAccountIdentifiers();
                        if (accountIdentifiers != null) {
                            resultJsonObject.put("Code", 0);
                            resultJsonObject.put("AccountId", accountIdentifiers.getObfuscatedAccountId());
                            resultJsonObject.put("ProfileId", accountIdentifiers.getObfuscatedProfileId());
                            resultJsonObject.put("OrderId", purchase.getOrderId());
                            resultJsonObject.put("Original", new JSONObject(purchase.getOriginalJson()));
                            resultJsonObject.put("Signature", purchase.getSignature());
                            resultJsonObject.put("ProductId", purchase.getProducts().get(0));
                        } else {
                            resultJsonObject.put("Code", 10000);
                            resultJsonObject.put("ErrorMessage",
                                    "AccountIdentifiers is null");
                        }
                        // Recorded even when account identifiers are missing (Code 10000), so
                        // consume(orderId) still works for that order.
                        unconsumed.put(purchase.getOrderId(), purchase);
                    } else {
                        resultJsonObject.put("Code", 10001);
                        resultJsonObject.put("ErrorMessage", "Purchases is empty");
                    }
                    break;
                case BillingClient.BillingResponseCode.USER_CANCELED:
                    resultJsonObject.put("Code", 1);
                    break;

                default:
                    resultJsonObject.put("Code", 10002);
                    resultJsonObject.put("IapResponseCode",
                            billingResult.getResponseCode());
                    resultJsonObject.put("ErrorMessage",  "responseCode=" + billingResult.getResponseCode());
            }
            rootJsonObject.put("result", resultJsonObject);
            AppActivity.sendEventToJsGame(rootJsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    };

    public void purchase(final Activity activity, String sku,
                         String obfuscatedAccountId, String obfuscatedProfileId) {
        Log.i(TAG, "purchase=" + sku);
        if (billingClient == null) {
            Log.e(TAG, "billingClient is null!");
            return;
        }
        if (!billingClient.isReady()) {
            Log.e(TAG, "billingClient not ready!");
            return;
        }
        Log.i(TAG, "billingClient purchase start");
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(
                                Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                                        .setProductId(sku)//商品ID
                                        .setProductType(BillingClient.ProductType.INAPP)//商品類型
                                        .build()))
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    Log.i(TAG, "onProductDetailsResponse, billingResult=" + billingResult);
                    Objects.requireNonNull(productDetailsList);
                    Log.i(TAG, "productDetailsList, size=" + productDetailsList.size());
                    // Returns after the first detail whose ID equals sku, so at most one billing
                    // flow is launched per call.
                    for (int i = 0; i < productDetailsList.size(); i++) {
                        ProductDetails productDetails = productDetailsList.get(i);
                        Log.i(TAG, "onProductDetailsResponse, ProductDetails=" + productDetails.toString());
                        String productId = productDetails.getProductId();
                        if (productId.equals(sku)) {
                            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
                            BillingFlowParams.ProductDetailsParams productDetailsParams =
                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                            // productDetails comes from queryProductDetailsAsync()
                                            .setProductDetails(productDetails)
                                            .build();
                            productDetailsParamsList.add(productDetailsParams);
                            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setProductDetailsParamsList(productDetailsParamsList)
                                    .setObfuscatedAccountId(obfuscatedAccountId)
                                    .setObfuscatedProfileId(obfuscatedProfileId)
                                    .build();
                            Log.i(TAG, "onProductDetailsResponse, launchBillingFlow=" + billingFlowParams.toString());
                            // The result of the flow does not come back here; it arrives through
                            // purchasesUpdatedListener.
                            billingClient.launchBillingFlow(activity, billingFlowParams);
                            return;
                        }

                    }
                }
        );
    }
}
