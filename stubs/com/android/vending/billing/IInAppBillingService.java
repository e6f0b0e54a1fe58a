// Stand-in for Google Play's in-app billing service interface: the members that IabHelper calls.
// Each Bundle answer holds RESPONSE_CODE (0 is OK) and the keys that IabHelper reads.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    static IInAppBillingService asInterface(IBinder binder) {
        return (IInAppBillingService) binder.queryLocalInterface(DESCRIPTOR);
    }

    int isBillingSupported(int apiVersion, String packageName, String type);

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle);

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

    int consumePurchase(int apiVersion, String packageName, String purchaseToken);
}
