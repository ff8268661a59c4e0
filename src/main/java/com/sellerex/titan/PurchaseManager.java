package com.sellerex.titan;

import android.content.Intent;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The store-independent part of in-app purchases: the game's products and the results that a
 * store's manager collects for the game. Worker threads add to the lists, hence Vector.
 */
public abstract class PurchaseManager {
    protected final GameApp activity;

    protected final Vector<String> productIds = new Vector<>();
    private final Hashtable<String, String> productTypes = new Hashtable<>();
    private final Vector<String> consumableProductIds = new Vector<>();

    protected final Vector<Purchase> purchases = new Vector<>();
    protected final Vector<Purchase> consumablePurchases = new Vector<>();
    protected final Vector<String> cancelledProductIds = new Vector<>();
    protected final Vector<PurchaseResult> failedPurchases = new Vector<>();
    protected final Vector<String> startedPurchases = new Vector<>();

    // A JSON array of product details once a query ends. Also the lock of its writer.
    protected volatile String productDetails = "";
    protected volatile String productDetailsError = "";
    protected volatile int productDetailsErrorCode;
    protected int pendingPurchaseCount;

    protected PurchaseManager(GameApp activity) {
        this.activity = activity;
    }

    /** Registers one of the game's products. type is "inapp" or "subs". */
    public void addProduct(String productId, String type, boolean consumable) {
        // A duplicate call lists the id twice, and the later type replaces the earlier one.
        productIds.add(productId);
        productTypes.put(productId, type);
        if (consumable) {
            consumableProductIds.add(productId);
        }
    }

    protected String getProductType(String productId) {
        String type = productTypes.get(productId);
        // A product that was never registered counts as "inapp".
        return type == null ? "inapp" : type;
    }

    protected boolean isKnownProduct(String productId) {
        return productIds.contains(productId);
    }

    /**
     * Hands the game the oldest purchase, or null. One of a consumable product then waits in
     * consumablePurchases until it is consumed.
     */
    public Purchase takePurchase() {
        // Vector locks each call alone. Holding its lock here keeps the check, the removal and the
        // move to consumablePurchases one step, so two takers never get the same purchase.
        synchronized (purchases) {
            if (purchases.isEmpty()) {
                return null;
            }
            Purchase p = purchases.remove(0);
            // Non-consumable purchases are handed over and kept nowhere.
            if (consumableProductIds.contains(p.productId)) {
                consumablePurchases.add(p);
            }
            return p;
        }
    }

    protected void removeConsumable(int index) {
        // index must be within consumablePurchases, or Vector throws
        // ArrayIndexOutOfBoundsException.
        consumablePurchases.remove(index);
    }

    /**
     * Empties every list but leaves productDetails, its error fields and pendingPurchaseCount as
     * they are.
     */
    public void dispose() {
        productIds.clear();
        productTypes.clear();
        consumableProductIds.clear();
        purchases.clear();
        consumablePurchases.clear();
        cancelledProductIds.clear();
        failedPurchases.clear();
        startedPurchases.clear();
    }

    public abstract void onActivityResult(int resultCode, Intent data);

    protected abstract void resetState();

    public abstract String getPrice(String sku);

    protected abstract void purchase(String sku);

    protected abstract boolean isReady();

    protected abstract void consume(String orderId);

    public abstract void checkPurchases();

    protected abstract void setAccountId(String accountId);
}
