/*
 * Stand-in for the Play Store's billing service, a host that is not rebuilt here. It serves its
 * own catalogue, which the host's setup fills with addProduct, and answers unpaid: nothing is
 * owned and every purchase flow ends RESULT_CANCELED unless a test calls completePurchase.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayStoreStandIn extends IInAppBillingService.Stub {
    private final Context context;
    // sku -> details: productId, type, price, title
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    // sku -> purchase data, for what is owned
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private int orderCount;

    public PlayStoreStandIn(Context context) {
        this.context = context;
    }

    public synchronized void addProduct(String sku, String type, String price, String title) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price).put("title", title));
    }

    /**
     * For tests only: the user pays for sku. Returns the data of the flow's RESULT_OK.
     */
    public synchronized Intent completePurchase(String sku) throws JSONException {
        JSONObject data = new JSONObject().put("orderId", "GPA.standin." + (++orderCount)).put("productId", sku)
                .put("purchaseToken", UUID.randomUUID().toString()).put("purchaseState", 0);
        owned.put(sku, data);
        return new Intent().putExtra("INAPP_PURCHASE_DATA", data.toString())
                .putExtra("INAPP_DATA_SIGNATURE", signature(data.toString()));
    }

    /**
     * A hex hash of the data, not the Play Store's RSA signature over it, so it would fail a real
     * signature check.
     */
    private static String signature(String data) {
        return Integer.toHexString(data.hashCode());
    }

    private String typeOf(String sku) {
        JSONObject details = catalogue.get(sku);
        return details == null ? null : details.optString("type");
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int a(int apiVersion, String packageName, String type) {
        boolean supported = apiVersion >= 3 && apiVersion <= 6 && ("inapp".equals(type) || "subs".equals(type));
        return supported ? 0 : 3;
    }

    @Override
    public synchronized int b(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            if (entry.getValue().optString("purchaseToken").equals(purchaseToken)) {
                owned.remove(entry.getKey());
                return 0;
            }
        }
        return 8;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (type.equals(typeOf(sku))) {
                details.add(catalogue.get(sku).toString());
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return getBuyIntentExtraParams(apiVersion, packageName, sku, type, developerPayload, new Bundle());
    }

    @Override
    public synchronized Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        if (!type.equals(typeOf(sku))) {
            return response(4);
        }
        if (owned.containsKey(sku)) {
            return response(7);
        }
        // No purchase screen exists behind this intent; the flow's result is whatever the test
        // passes back, unlike the Play Store, which shows its own purchase screen.
        Intent flow = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
                .putExtra("sku", sku).putExtra("developerPayload", developerPayload).putExtras(extraParams);
        Bundle bundle = response(0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, flow, PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    /**
     * continuationToken is ignored and no continuation token is returned, so all owned items of
     * the type come in one reply, while the Play Store may split them.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, JSONObject> entry : owned.entrySet()) {
            if (type.equals(typeOf(entry.getKey()))) {
                items.add(entry.getKey());
                data.add(entry.getValue().toString());
                signatures.add(signature(entry.getValue().toString()));
            }
        }
        Bundle bundle = response(0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }
}
