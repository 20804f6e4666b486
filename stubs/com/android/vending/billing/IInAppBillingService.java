// Stand-in for the Play Store's in-app billing service (AIDL, API version 3), which is not
// rebuilt. It answers as a store where nothing has been paid: no purchases, no item details or
// prices, every buy refused (BILLING_UNAVAILABLE, no BUY_INTENT) and nothing to consume.
//
// Only a test's own call makes it report a purchase: the test makes a service,
// `IInAppBillingService.Stub billing = new IInAppBillingService.Stub() {};`, calls
// `billing.addPurchaseForTest(sku)`, and hands it to the app's binding, e.g. with Robolectric's
// `shadowOf(application).setComponentNameAndServiceForBindService(component, billing)` before the
// bind, or by calling onServiceConnected(component, billing) on the connection that
// `shadowOf(application).getBoundServiceConnections()` lists.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int RESULT_OK = 0;
        private static final int RESULT_BILLING_UNAVAILABLE = 3;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        /**
         * Filled only by addPurchaseForTest.
         */
        private final ArrayList<String> mOwnedSkus = new ArrayList<>();

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service bound in this process, or for any other binder a stand-in that owns nothing.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService)
                return (IInAppBillingService) local;
            return new Stub() {};
        }

        /**
         * For tests only: makes this service report the SKU as bought.
         */
        public synchronized void addPurchaseForTest(String sku) {
            mOwnedSkus.add(sku);
        }

        /**
         * The store's tokens are opaque; here one is built, e.g. "inapp:com.example.app:gold".
         */
        private static String purchaseToken(String packageName, String sku) {
            return "inapp:" + packageName + ":" + sku;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * The type is ignored, so in-app items and subscriptions are not told apart.
         */
        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String sku : mOwnedSkus) {
                // The store's purchase JSON also carries orderId, packageName, purchaseTime and
                // purchaseState; here only productId and purchaseToken.
                data.add("{\"productId\":" + JSONObject.quote(sku)
                        + ",\"purchaseToken\":" + JSONObject.quote(purchaseToken(packageName, sku)) + "}");
                // The store signs each purchase; here each signature is empty.
                signatures.add("");
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwnedSkus));
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE", signatures);
            return result;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (String sku : mOwnedSkus) {
                if (purchaseToken(packageName, sku).equals(purchaseToken)) {
                    mOwnedSkus.remove(sku);
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
