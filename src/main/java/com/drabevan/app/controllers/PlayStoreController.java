package com.drabevan.app.controllers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.drabevan.app.Utils;
import com.drabevan.app.models.InAppModel;
import com.drabevan.app.models.PlayStoreModel;
import com.drabevan.app.scheduling.ThreadPoolExecutor;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the bound in-app billing service. Every call to it holds this object's lock. mService
 * stays null until the connection is made and becomes null again after a disconnect.
 */
public class PlayStoreController {
    /**
     * Billing API version passed to every service call.
     */
    private static final int INAPP_API_VERSION = 3 ;
    private IInAppBillingService mService;
    private final PlayStoreModel mPlayStoreModel;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public PlayStoreController(Context a_context, PlayStoreModel a_playStoreModel) {
        mContext = a_context;
        mPlayStoreModel = a_playStoreModel;

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit; Android 5.0 and later reject implicit
        // intents passed to bindService.
        serviceIntent.setPackage("com.android.vending");
        a_context.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns the owned product ids, or null on a non-zero RESPONSE_CODE or a remote error. A null
     * continuation token asks for the first page only.
     */
    private synchronized ArrayList<String> getOwnedInAppItems() {
        ArrayList<String> result = null;

        try {
            Bundle ownedItems = mService.getPurchases(INAPP_API_VERSION, mContext.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                result = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            }
        } catch (RemoteException e) {
            Utils.logException("Error during retrieving purchased items", e);
        }
        return result;
    }

    /**
     * Logs each owned product id with its purchase JSON.
     */
    public synchronized void listPurchasedItems() {
        try {
            Bundle ownedItems = mService.getPurchases(INAPP_API_VERSION, mContext.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                Utils.logWarning("Purchased items:");
                // The item and purchase-data lists run in parallel: index i in each describes the
                // same purchase.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String sku = ownedSkus.get(i);

                    Utils.logWarning("  " + sku + " " + purchaseData);
                }
            }
        } catch (RemoteException e) {
            Utils.logException("Error during retrieving purchased items", e);
        }
    }

    /**
     * Not synchronized itself; both callers already hold the lock. Any exception, not only
     * RemoteException, is logged and gives null. Example: models with ids "a" and "b" send
     * ITEM_ID_LIST ["a","b"]. Each entry of DETAILS_LIST that comes back is a JSON string holding
     * productId and price.
     */
    private ArrayList<String> getInAppItems(Collection<InAppModel> items) {
        ArrayList<String> skuList = new ArrayList<>();
        for (InAppModel model : items) {
            skuList.add(model.getId());
        }
        Bundle querySKUs = new Bundle();
        querySKUs.putStringArrayList("ITEM_ID_LIST", skuList);

        ArrayList<String> result = null;
        try {
            Bundle skuDetails = mService
                    .getSkuDetails(INAPP_API_VERSION, mContext.getPackageName(), "inapp", querySKUs);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                result = skuDetails.getStringArrayList("DETAILS_LIST");
            }
        } catch (Exception e) {
            Utils.logException("Error during retrieving in-app items", e);
        }
        return result;
    }

    public synchronized void listPrices() {
        ArrayList<String> itemsList = getInAppItems(mPlayStoreModel.inAppsModels.values());
        if (itemsList != null) {
            for (String thisResponse : itemsList) {
                try {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    Utils.logWarning(sku + " price " + price);
                } catch (JSONException e) {
                    Utils.logException("Error while reading in app item", e);
                }
            }
        }
    }

    /**
     * The purchase flow returns to the activity's onActivityResult with request code 1001.
     * "devPayload" is sent as the developer payload on every purchase. Any failure, including a
     * missing BUY_INTENT, is logged, not thrown.
     */
    public synchronized void buyItem(Activity activity, InAppModel inAppModel) {
        String id = inAppModel.getId();
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(INAPP_API_VERSION, activity.getPackageName(),
                   id, "inapp", "devPayload");
            Utils.logWarning("made buy intent: " + buyIntentBundle.get("RESPONSE_CODE"));
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        } catch (Exception e) {
            Utils.logException("Error during purchasing in-app item: " + id, e);
        }
    }

    public synchronized void consumeItem(String id) {
        try {
            // Example: package com.drabevan.app and id "x" give "inapp:com.drabevan.app:x".
            String purchaseToken = "inapp:" + mContext.getPackageName() + ":" + id;
            int response = mService.consumePurchase(INAPP_API_VERSION, mContext.getPackageName(), purchaseToken);
            if (response == 0) {
                Utils.logWarning("consumed item: " + id);
            }
        } catch (Exception e) {
            Utils.logException("Error during consuming in-app item: " + id, e);
        }
    }

    /**
     * True only when the sku is in the first page of owned items and RESPONSE_CODE is 0. Any
     * remote error yields false.
     */
    public synchronized boolean hasPurchased(String sku) {
        boolean result = false;

        try {
            Bundle ownedItems = mService.getPurchases(INAPP_API_VERSION, mContext.getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                Utils.logWarning("Purchased items:");
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String id = ownedSkus.get(i);

                    Utils.logWarning("  " + id + " " + purchaseData);
                    if (id.equals(sku)) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (RemoteException e) {
            Utils.logException("Error during retrieving purchased items", e);
        }
        return result;
    }

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (PlayStoreController.this) {
                mService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, final IBinder service) {
            synchronized (PlayStoreController.this) {
                mService = IInAppBillingService.Stub.asInterface(service);
                ThreadPoolExecutor.instance.submit(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (PlayStoreController.this) {
                            final ArrayList<String> itemsList = getInAppItems(mPlayStoreModel.inAppsModels.values());
                            final ArrayList<String> ownedItemsList = getOwnedInAppItems();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (itemsList != null) {
                                        for (String thisResponse : itemsList) {
                                            try {
                                                JSONObject object = new JSONObject(thisResponse);
                                                String id = object.getString("productId");
                                                String price = object.getString("price");
                                                Utils.logWarning(id + " price " + price);
                                                // Each returned productId must be a key in
                                                // inAppsModels; only JSONException is caught here.
                                                mPlayStoreModel.inAppsModels.get(id).setPrice(price);
                                            } catch (JSONException e) {
                                                Utils.logException("Error while reading in app item", e);
                                            }
                                        }
                                    }
                                    // When fetching owned items fails, the feature state stays as
                                    // it was.
                                    if (ownedItemsList != null) {
                                        mPlayStoreModel.setHasFeatures(ownedItemsList);
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    };
}
