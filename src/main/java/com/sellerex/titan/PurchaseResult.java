/*
 * One failed purchase: the store's response code, the product and an error text.
 */
package com.sellerex.titan;

public class PurchaseResult {
    public int responseCode;
    public String productId;
    public String error;
}
