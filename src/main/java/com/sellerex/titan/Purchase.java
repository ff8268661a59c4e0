/*
 * One purchase handed to the game; isNew is false for restored ones.
 */
package com.sellerex.titan;

public class Purchase {
    public String orderId;
    public String productId;
    public String originalJson;
    public String signature;
    public String purchaseToken;
    public boolean isNew;
}
