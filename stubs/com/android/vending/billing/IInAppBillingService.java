/*
 * Stand-in for the Play Store's in-app billing interface (outside code that no served package
 * holds under these names): the calls that PlayStorePurchaseManager makes, and a local-only Stub.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {
    /** Whether billing of type is supported at apiVersion: 0 if so. */
    int a(int apiVersion, String packageName, String type) throws RemoteException;

    /** Consumes the purchase with purchaseToken: 0 if done. */
    int b(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        /** The service behind a binder of this process, or null. */
        public static IInAppBillingService asInterface(IBinder binder) {
            // Remote binders give null here. Generated AIDL stubs return a proxy for them.
            return binder instanceof IInAppBillingService ? (IInAppBillingService) binder : null;
        }
    }
}
