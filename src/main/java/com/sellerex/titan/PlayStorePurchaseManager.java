/*
 * Talks to the Play Store in-app billing service through its binder interface and stores owned
 * items, product details and purchase outcomes in collections and fields inherited from
 * PurchaseManager. The constructor binds the service and registers a receiver for purchase-update
 * broadcasts; onServiceConnected posts onBillingReady through GameApp.postRunnable, which restarts
 * the product-details query, re-reads owned purchases and replays a purchase requested before the
 * binder arrived. Product details are fetched on worker threads in batches drained from
 * pendingSkus, a purchase is launched on a worker thread and settled in onActivityResult, and
 * consumption also runs on its own thread. billingService, the error fields and the state flags
 * are therefore read and written from several threads and from the binder callbacks.
 */
package com.sellerex.titan;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayStorePurchaseManager extends PurchaseManager {
    /**
     * Set by any response code 0 and cleared by code 3. isReady also needs billingReady and
     * serviceConnected.
     */
    boolean billingAvailable;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; the entry points check
     * it before using the service.
     */
    IInAppBillingService billingService;
    /**
     * First follows the bindService result, then whether asInterface produced an interface.
     */
    private boolean billingReady;
    /**
     * Result of bindService; resetState uses it to choose error -100 (bind refused) or -101
     * (bound, but no service yet).
     */
    boolean serviceBound;
    private boolean serviceConnected;
    /**
     * SKUs still waiting for a details query. resetState fills it from productIds, and
     * takeSkusByType drains it in batches.
     */
    private final Vector<String> pendingSkus = new Vector<>();
    /**
     * Error from one chain of detail batches; copied to productDetailsError and
     * productDetailsErrorCode when the chain ends, then reset to "" and 0.
     */
    private String errorMessage = "";
    private int errorCode = 0;
    /**
     * SKU of the purchase flow last launched; onActivityResult falls back to it as the result's
     * productId and clears it on a cancel.
     */
    private String pendingPurchaseSku = "";
    /**
     * SKU asked for while billingService was null; onBillingReady replays it once and then clears
     * it.
     */
    private String deferredPurchaseSku = "";
    private String developerPayload = "";

    /**
     * When non-empty, each purchase first tries getBuyIntentWithAccount.
     */
    private String accountId = "";

    /**
     * Any purchase-update broadcast re-reads owned in-app items and subscriptions.
     */
    private final BroadcastReceiver purchasesUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            queryPurchases();
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            // asInterface returns null for a null binder, which the check below turns into
            // billingReady false.
            billingService = IInAppBillingService.Stub.asInterface(binder);
            serviceConnected = true;
            if (billingService == null) {
                billingReady = false;
            } else {
                billingReady = true;
            }

            // onBillingReady is posted through GameApp.postRunnable rather than run here on the
            // binder callback.
            GameApp.getInstance().postRunnable(new Runnable() {
                @Override
                public void run() {
                    onBillingReady();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After a disconnect, calls that check billingService skip their work, and isReady
            // turns false through serviceConnected.
            billingService = null;
            serviceConnected = false;
        }
    };

    /**
     * super must set activity before bindBillingService uses it to bind and register, because
     * binding starts during construction.
     */
    public PlayStorePurchaseManager(GameApp gameApp, String developerPayload) {
        super(gameApp);

        this.developerPayload = developerPayload;

        bindBillingService();
    }

    /**
     * Accepts the code stored as Integer or Long; any other type, and a missing key, yields -1.
     * For example, a Long 3 gives 3.
     */
    private static int getResponseCode(Bundle bundle, String key) {
        Object responseCode = bundle.get(key);
        int result = -1;
        if (responseCode instanceof Integer) {
            result = (Integer) responseCode;
        } else if (responseCode instanceof Long) {
            result = ((Long) responseCode).intValue();
        }

        return result;
    }

    /**
     * Walks three parallel lists by index, so item i's JSON and signature sit at index i in the
     * other two lists. An entry counts only when its SKU is known, its JSON productId equals the
     * listed SKU, its signature is non-empty, and both productId and purchaseToken are non-empty.
     * Response 0 marks billing available, 3 marks it unavailable, and other codes leave the fields
     * unchanged.
     */
    private void handleOwnedItems(Bundle bundle) {
        if (bundle != null) {
            int responseCode = getResponseCode(bundle, "RESPONSE_CODE");
            if (responseCode == 0) {
                billingAvailable = true;

                ArrayList<String> items = bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> dataList = bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                if (items != null && dataList != null && signatureList != null) {
                    for (int i = 0; i < items.size(); ++i) {
                        String sku = items.get(i);
                        // SKUs that isKnownProduct rejects are skipped before their JSON is
                        // parsed.
                        if (isKnownProduct(sku)) {
                            String data = dataList.get(i);
                            String sig = signatureList.get(i);

                            try {
                                JSONObject purchase = new JSONObject(data);
                                // A missing productId, purchaseToken or purchaseState throws
                                // JSONException, which skips only this entry; orderId is optional
                                // and defaults to "".
                                String productId = purchase.getString("productId");
                                if (sku.equals(productId)) {
                                    if (sig != null && !sig.isEmpty()) {
                                        String orderId = purchase.optString("orderId", "");
                                        String purchaseToken = purchase.getString("purchaseToken");
                                        int purchaseState = purchase.getInt("purchaseState");
                                        if (productId != null && !productId.isEmpty() && purchaseToken != null && !purchaseToken.isEmpty()) {
                                            Purchase p = new Purchase();
                                            p.orderId = orderId;
                                            p.productId = productId;
                                            p.originalJson = data;
                                            p.signature = sig;
                                            p.purchaseToken = purchaseToken;
                                            p.isNew = false;

                                            // Owned items from this query are stored with isNew
                                            // false. State 0 goes into purchases, state 1 puts the
                                            // product id into cancelledProductIds, and any other
                                            // state records nothing.
                                            if (purchaseState == 0) {
                                                purchases.add(p);
                                            } else if (purchaseState == 1) {
                                                cancelledProductIds.add(productId);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                GameApp.debuggerException(e);
                            }
                        }
                    }
                }
            } else if (responseCode == 3) {
                billingAvailable = false;
            } else {
                describeResponseCode(responseCode);
            }
        }
    }

    /**
     * Runs one batch of the details chain: it takes up to 20 in-app SKUs and then the subs SKUs
     * that fit the remaining cap, queries both types on a new thread, and appends every returned
     * detail object to the shared array. While SKUs remain and no error was recorded, the thread
     * calls this method again with the same array, so details build up across batches. For
     * example, 45 queued in-app SKUs are fetched in three batches of 20, 20 and 5. If nothing of
     * either type can be taken, no thread starts and productDetails is left unchanged.
     */
    private void querySkuDetails(final JSONArray array) {
        if (!pendingSkus.isEmpty()) {
            final ArrayList<String> pendingInAppSkus = takeSkusByType("inapp");
            final ArrayList<String> pendingSubsSkus = takeSkusByType("subs");
            if (!pendingInAppSkus.isEmpty() || !pendingSubsSkus.isEmpty()) {
                new Thread() {
                    @Override
                    public void run() {
                        if (!pendingInAppSkus.isEmpty()) {
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("ITEM_ID_LIST", pendingInAppSkus);
                            try {
                                // Response 0 appends the details. -1, which getResponseCode
                                // returns when no code is present, becomes error -4. Other codes
                                // are stored with their description, and 3 also clears
                                // billingAvailable. Internal code -2 marks bad JSON, -3 a missing
                                // DETAILS_LIST, and -5 any exception from the call.
                                Bundle skuDetails = billingService.getSkuDetails(3, activity.getPackageName(), "inapp", bundle);
                                int responseCode = getResponseCode(skuDetails, "RESPONSE_CODE");
                                if (responseCode == 0) {
                                    billingAvailable = true;
                                    ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                                    if (detailsList != null) {
                                        try {
                                            Iterator<String> iterator = detailsList.iterator();

                                            while (iterator.hasNext()) {
                                                // A JSONException partway through stops the rest of
                                                // this list but keeps the objects already put.
                                                array.put(new JSONObject(iterator.next()));
                                            }
                                        } catch (JSONException e) {
                                            errorMessage = e.getMessage();
                                            errorCode = -2;
                                            GameApp.debuggerException(e);
                                        }
                                    } else {
                                        errorMessage = "<>";
                                        errorCode = -3;
                                    }
                                } else if (responseCode == -1) {
                                    errorMessage = "UNABLE TO GET PRODUCTS";
                                    errorCode = -4;
                                } else {
                                    if (responseCode == 3) {
                                        billingAvailable = false;
                                    }

                                    errorMessage = describeResponseCode(responseCode);
                                    errorCode = responseCode;
                                }
                            } catch (Exception e) {
                                errorMessage = e.getMessage();
                                errorCode = -5;
                                GameApp.debuggerException(e);
                            }
                        }

                        // The subs pass runs even after a failed in-app pass, and its error, if
                        // any, overwrites the in-app one.
                        if (!pendingSubsSkus.isEmpty()) {
                            Bundle bundle = new Bundle();
                            bundle.putStringArrayList("ITEM_ID_LIST", pendingSubsSkus);
                            try {
                                Bundle skuDetails = billingService.getSkuDetails(3, activity.getPackageName(), "subs", bundle);
                                int responseCode = getResponseCode(skuDetails, "RESPONSE_CODE");
                                if (responseCode == 0) {
                                    billingAvailable = true;
                                    ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                                    if (detailsList != null) {
                                        try {
                                            Iterator<String> iterator = detailsList.iterator();

                                            while (iterator.hasNext()) {
                                                array.put(new JSONObject(iterator.next()));
                                            }
                                        } catch (JSONException e) {
                                            errorMessage = e.getMessage();
                                            errorCode = -2;
                                            GameApp.debuggerException(e);
                                        }
                                    } else {
                                        errorMessage = "<>";
                                        errorCode = -3;
                                    }
                                } else if (responseCode == -1) {
                                    errorMessage = "UNABLE TO GET PRODUCTS";
                                    errorCode = -4;
                                } else {
                                    if (responseCode == 3) {
                                        billingAvailable = false;
                                    }

                                    errorMessage = describeResponseCode(responseCode);
                                    errorCode = responseCode;
                                }
                            } catch (Exception e) {
                                errorMessage = e.getMessage();
                                errorCode = -5;
                                GameApp.debuggerException(e);
                            }
                        }

                        // An error from either pass ends the chain with SKUs still queued.
                        // resetState does not refill a non-empty queue, so the next chain resumes
                        // with those SKUs.
                        if (!pendingSkus.isEmpty() && errorCode == 0) {
                            querySkuDetails(array);
                        } else {
                            synchronized (array) {
                                synchronized (productDetails) {
                                    // JSONArray.toString gives compact JSON array text, "[]" when
                                    // no details came back.
                                    productDetails = array.toString();
                                }
                            }

                            // Publishing and then resetting the accumulators lets the next chain
                            // start with no error recorded.
                            productDetailsError = errorMessage;
                            productDetailsErrorCode = errorCode;
                            errorMessage = "";
                            errorCode = 0;
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Turns the service's numeric codes into names for error text. Codes without a case, such as
     * 2, give "Unknown billing error " plus the number, here "Unknown billing error 2".
     */
    private static String describeResponseCode(int responseCode) {
        String result;
        switch (responseCode) {
            case 0:
                result = "BILLING_RESPONSE_RESULT_OK";
                break;
            case 1:
                result = "BILLING_RESPONSE_RESULT_USER_CANCELED";
                break;
            case 6:
                result = "BILLING_RESPONSE_RESULT_ERROR";
                break;
            case 3:
                result = "BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE";
                break;
            case 4:
                result = "BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE";
                break;
            case 5:
                result = "BILLING_RESPONSE_RESULT_DEVELOPER_ERROR";
                break;
            case 7:
                result = "BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED";
                break;
            case 8:
                result = "BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED";
                break;
            default:
                result = "Unknown billing error " + responseCode;
        }

        return result;
    }

    // Removes up to 20 pending SKUs of the given type and returns them.
    private ArrayList<String> takeSkusByType(String type) {
        // The cap is the smaller of the whole queue size and 20, counted across both types. For
        // example, with 22 in-app and 3 subs queued, the in-app pass takes 20 (cap 20). The subs
        // pass then sees 5 left, so its cap is 5, and it takes its 3. SKUs of the other type are
        // skipped and stay queued. The queue's own lock keeps a worker's take and a second
        // resetState from walking it at the same time.
        synchronized (pendingSkus) {
            int itemCount = Math.min(pendingSkus.size(), 20);
            ArrayList<String> result = new ArrayList<>(itemCount);
            Iterator<String> iterator = pendingSkus.iterator();

            outer:
            while (true) {
                String sku;
                // The inner loop skips SKUs of the other type, and the labeled break ends the
                // whole scan when the iterator runs out; an empty queue gives a cap of 0 and
                // returns an empty list at once.
                do {
                    if (!iterator.hasNext()) {
                        break outer;
                    }

                    sku = iterator.next();
                } while (!getProductType(sku).equals(type));

                result.add(sku);
                // Removing through the iterator drains the queue mid-walk; removing through
                // pendingSkus itself would make the next iterator call throw
                // ConcurrentModificationException.
                iterator.remove();
                if (result.size() >= itemCount) {
                    break;
                }
            }

            return result;
        }
    }

    /**
     * Returns null, so that purchase falls back to getBuyIntent, when accountId is empty, when the
     * call to a with version 6 returns anything but 0, or when any call throws. Otherwise it
     * requests a version-6 buy intent whose extra params carry accountId.
     */
    private Bundle getBuyIntentWithAccount(String sku) {
        Bundle result = null;
        if (accountId != null && !accountId.isEmpty()) {
            try {
                String packageName = activity.getPackageName();
                String skuType = getProductType(sku);

                int billingVersion = billingService.a(6, packageName, skuType);
                if (billingVersion == 0) {
                    Bundle buyIntentExtraParams = new Bundle();
                    buyIntentExtraParams.putString("accountId", accountId);
                    result = billingService.getBuyIntentExtraParams(6, packageName, sku, skuType, developerPayload, buyIntentExtraParams);
                }
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    /**
     * Order matters: resetState restarts the details chain, queryPurchases refreshes owned items,
     * and only then is a deferred purchase replayed.
     */
    private void onBillingReady() {
        if (billingService != null) {
            resetState();
        }

        if (billingService != null) {
            queryPurchases();
        }

        if (!deferredPurchaseSku.isEmpty()) {
            if (billingService != null) {
                this.purchase(deferredPurchaseSku);
            }
            // Cleared even while billingService is still null, so a deferred request is tried at
            // most once.
            deferredPurchaseSku = "";
        }
    }

    /**
     * Reads owned in-app items, then subscriptions. An exception in the first call skips the
     * second one too.
     */
    private void queryPurchases() {
        if (billingService != null) {
            try {
                // A null continuation token asks for the first page of owned items.
                Bundle ownedInApp = billingService.getPurchases(3, activity.getPackageName(), "inapp", null);
                handleOwnedItems(ownedInApp);

                Bundle ownedSubs = billingService.getPurchases(3, activity.getPackageName(), "subs", null);
                handleOwnedItems(ownedSubs);
            } catch (Exception e) {
                GameApp.debuggerException(e);
            }
        }
    }

    /**
     * unbindService and unregisterReceiver throw IllegalArgumentException for a connection or
     * receiver that is not registered, so dispose must run once after each bindBillingService.
     */
    @Override
    public final void dispose() {
        activity.unbindService(serviceConnection);
        activity.unregisterReceiver(purchasesUpdatedReceiver);
        super.dispose();
    }

    /**
     * Settles the purchase started by purchase(). A retryable outcome puts the SKU into
     * cancelledProductIds; an outcome that is neither retryable nor finalized adds the
     * PurchaseResult to failedPurchases; a finalized state-0 result was already added to
     * purchases. For example, RESULT_OK with purchaseState 0 for a known SKU adds a Purchase with
     * isNew true, while purchaseState 2 sets error "refunded" and ends in failedPurchases.
     */
    @Override
    public final void onActivityResult(int resultCode, Intent data) {
        boolean finalized = false;
        boolean allowRetry = false;
        String sku = "";
        PurchaseResult result = new PurchaseResult();
        result.responseCode = resultCode;
        result.productId = pendingPurchaseSku;
        if (resultCode == Activity.RESULT_OK) {
            String data2 = data.getStringExtra("INAPP_PURCHASE_DATA");
            String sig = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (data2 != null && sig != null) {
                try {
                    JSONObject purchase = new JSONObject(data2);
                    sku = purchase.getString("productId");

                    if (sku != null) {
                        result.productId = sku;
                    }

                    if (!sig.isEmpty()) {
                        String orderId = purchase.optString("orderId", "");
                        String purchaseToken = purchase.getString("purchaseToken");
                        int purchaseState = purchase.getInt("purchaseState");

                        if (sku != null && !sku.isEmpty() && purchaseToken != null && !purchaseToken.isEmpty()) {
                            Purchase p = new Purchase();
                            p.orderId = orderId;
                            p.productId = sku;
                            p.originalJson = data2;
                            p.signature = sig;
                            p.purchaseToken = purchaseToken;
                            p.isNew = true;

                            // An unknown SKU is neither stored nor marked retryable, so it ends in
                            // failedPurchases.
                            if (!isKnownProduct(sku)) {
                                allowRetry = false;

                            } else if (purchaseState == 0) {
                                allowRetry = false;
                                finalized = true;
                                purchases.add(p);
                            } else if (purchaseState == 1) {
                                allowRetry = true;
                                finalized = true;
                            } else {
                                // Any purchaseState other than 0 and 1 is reported as "refunded".
                                allowRetry = false;
                                result.error = "refunded";
                            }
                        } else {
                            allowRetry = false;
                        }
                    } else {
                        allowRetry = false;
                    }
                } catch (Exception e) {
                    result.error = e.getMessage();
                    allowRetry = false;
                    finalized = false;
                    GameApp.debuggerException(e);
                }
            } else {
                allowRetry = false;
                finalized = false;
            }
        } else if (resultCode == Activity.RESULT_CANCELED && !pendingPurchaseSku.isEmpty()) {
            finalized = false;
            allowRetry = true;
            sku = pendingPurchaseSku;
            pendingPurchaseSku = "";
        }

        // A finalized state-1 result also sets allowRetry, so it lands in cancelledProductIds and
        // not in failedPurchases.
        if (allowRetry) {
            cancelledProductIds.add(sku);
        } else if (!finalized) {
            failedPurchases.add(result);
        }

        synchronized (this) {
            // Locks the same monitor as the increment in purchase() and clamps at 0, so an extra
            // result never drives the count negative.
            pendingPurchaseCount = Math.max(pendingPurchaseCount - 1, 0);
        }
    }

    /**
     * Without a service, it publishes empty details with error -100 or -101. With one, it refills
     * the queue from productIds only when the queue is empty and then starts a new chain with an
     * empty array.
     */
    @Override
    protected final void resetState() {
        // Clearing the accumulators first keeps an old error from stopping the new chain at its
        // first continuation check.
        errorMessage = "";
        errorCode = 0;
        if (billingService == null) {
            productDetails = "";
            productDetailsError = "No Billing service available";
            if (!serviceBound) {
                productDetailsErrorCode = -100;
            } else {
                productDetailsErrorCode = -101;
            }
        } else {
            if (pendingSkus.isEmpty()) {
                pendingSkus.addAll(productIds);
            }

            querySkuDetails(new JSONArray());
        }
    }

    /**
     * Queries one SKU on the caller's thread and returns the raw JSON detail string of the first
     * entry, not a parsed price. It returns "" when billingService is null, the code is not 0, the
     * list is missing or empty, or the call throws.
     */
    @Override
    public final String getPrice(String sku) {
        String result;
        if (billingService == null) {
            result = "";
        } else {
            ArrayList<String> itemIdList = new ArrayList<>(1);
            itemIdList.add(sku);
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("ITEM_ID_LIST", itemIdList);
            String skuType = getProductType(sku);

            try {
                Bundle skuDetails = billingService.getSkuDetails(3, activity.getPackageName(), skuType, bundle);
                int responseCode = getResponseCode(skuDetails, "RESPONSE_CODE");
                if (responseCode == 0) {
                    ArrayList<String> detailsList = skuDetails.getStringArrayList("DETAILS_LIST");
                    if (detailsList != null && !detailsList.isEmpty()) {
                        // The early return skips the "" assignment below, which only the failure
                        // paths reach.
                        return detailsList.get(0);
                    }
                }
            } catch (Exception e) {
                GameApp.debuggerException(e);
            }

            result = "";
        }

        return result;
    }

    /**
     * Without a service, the SKU is only stored for onBillingReady to replay, and a second call
     * before connection overwrites it. Otherwise the count rises before the worker starts, and
     * each increment is undone once, either by the worker when launching fails or by
     * onActivityResult.
     */
    @Override
    protected final void purchase(final String sku) {
        if (billingService == null) {
            deferredPurchaseSku = sku;
        } else {
            pendingPurchaseSku = sku;
            final String skuType = getProductType(sku);
            synchronized (this) {
                ++pendingPurchaseCount;
            }

            new Thread() {
                @Override
                public void run() {
                    boolean response = false;
                    PurchaseResult result = new PurchaseResult();
                    result.productId = sku;
                    try {
                        Bundle buyIntentBundle = getBuyIntentWithAccount(sku);
                        // A null bundle from the account-aware path means falling back to the
                        // version-3 buy intent without accountId.
                        if (buyIntentBundle == null) {
                            buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(), sku, skuType, developerPayload);
                        }

                        int responseCode = getResponseCode(buyIntentBundle, "RESPONSE_CODE");
                        result.responseCode = responseCode;
                        if (responseCode == 0) {
                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            // A code of 0 with no BUY_INTENT leaves response false, so the failure
                            // path below runs with no error text.
                            if (pendingIntent != null) {
                                try {
                                    int flagsValues = 0;
                                    int flagsMask = 0;
                                    int extraFlags = 0;
                                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 10000004, new Intent(), flagsValues, flagsMask, extraFlags);
                                    // The SKU is recorded only after startIntentSenderForResult
                                    // returned without throwing.
                                    startedPurchases.add(sku);
                                    response = true;
                                } catch (IntentSender.SendIntentException e) {
                                    result.error = e.getMessage();
                                    GameApp.debuggerException(e);
                                }
                            }
                        } else {
                            result.error = describeResponseCode(responseCode);
                        }
                    } catch (Exception e) {
                        result.error = e.getMessage();
                        GameApp.debuggerException(e);
                    }

                    // Each way of not launching the flow both undoes this call's increment and
                    // reports the result as failed.
                    if (!response) {
                        synchronized (PlayStorePurchaseManager.this) {
                            pendingPurchaseCount = Math.max(pendingPurchaseCount - 1, 0);
                        }

                        failedPurchases.add(result);
                    }

                }
            }.start();
        }
    }

    /**
     * For example, after a code-3 reply billingAvailable is false, so this stays false until a
     * later code-0 reply, even while connected.
     */
    @Override
    protected final boolean isReady() {
        return billingReady && billingAvailable && serviceConnected;
    }

    /**
     * Finds the first consumable whose orderId matches, removes it at once through
     * removeConsumable, then passes its purchaseToken to billingService.b at version 3 on a new
     * thread. An unmatched orderId changes nothing. An error on that thread only reaches
     * GameApp.debuggerException, and the entry stays removed.
     */
    @Override
    protected final void consume(String orderId) {
        for (int i = 0; i < consumablePurchases.size(); ++i) {
            final Purchase p = consumablePurchases.get(i);
            if (orderId.equals(p.orderId)) {
                // p was read before the removal, so the thread still has its token after the list
                // shifts.
                removeConsumable(i);
                new Thread() {
                    @Override
                    public void run() {
                        if (billingService != null) {
                            try {
                                billingService.b(3, activity.getPackageName(), p.purchaseToken);
                            } catch (Exception e) {
                                GameApp.debuggerException(e);
                            }
                        }

                    }
                }.start();
                // Stops at the first match, because the removal shifted the indexes after i.
                break;
            }
        }

    }

    /**
     * Re-runs the whole ready sequence only when a connected service has reported billing
     * unavailable; in every other state it does nothing.
     */
    @Override
    public final void checkPurchases() {
        if (!billingAvailable && serviceConnected && billingService != null) {
            onBillingReady();
        }
    }

    /**
     * Read on every purchase, so a change affects only purchases started after it.
     */
    @Override
    protected final void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public final void bindBillingService() {
        // Flags start optimistic. billingReady then follows the bind result, and serviceConnected
        // stays false until onServiceConnected.
        serviceConnected = false;
        billingAvailable = true;
        billingReady = true;

        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Binding with an implicit service intent is rejected from Android 5.0 on, so the Play
        // Store package is named explicitly.
        intent.setPackage("com.android.vending");
        serviceBound = activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        billingReady = serviceBound;


        IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        // From here on, each broadcast with this action runs queryPurchases through
        // purchasesUpdatedReceiver until dispose unregisters it.
        activity.registerReceiver(purchasesUpdatedReceiver, filter);
    }
}
