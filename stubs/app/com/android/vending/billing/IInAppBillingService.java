/*
 * Stand-in for the store's in-app billing service (com.android.vending.billing, billing API 3),
 * which no package registry serves and whose service can't be had here. The interface has the
 * calls the app makes; Stub.asInterface gives the local Unpaid service for any binder, and Unpaid
 * answers unpaid: no purchases, no product details and no buy intent (BILLING_UNAVAILABLE). Only a
 * test's own call (Unpaid.addPurchase) may set a purchase; the app never calls it.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

    /**
     * Details of the given products ("ITEM_ID_LIST"): "RESPONSE_CODE" and "DETAILS_LIST", one
     * JSON object per known product.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * The store's purchase screen for sku: "RESPONSE_CODE" and, when it is 0, "BUY_INTENT" (a
     * PendingIntent).
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * The products of this type the user owns: "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST",
     * "INAPP_PURCHASE_DATA_LIST", "INAPP_DATA_SIGNATURE_LIST" and "INAPP_CONTINUATION_TOKEN".
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder: a local one as it is; the store's own can't be talked to
         * here, so any other binder gets the unpaid service. null stays null (not connected).
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService)
                return (IInAppBillingService) local;
            return new Unpaid();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * The service as it answers here: nothing is bought and nothing can be. A test may add a
     * purchase of its own; the app only reads them.
     */
    class Unpaid extends Stub {
        private static final int BILLING_UNAVAILABLE = 3;

        // type ("subs" or "inapp") -> owned product ids, set by tests only
        private final Map<String, List<String>> purchases = new HashMap<String, List<String>>();

        /**
         * For tests: records sku of this type as owned, as if the user had bought it.
         */
        public synchronized void addPurchase(String type, String sku) {
            List<String> owned = purchases.get(type);
            if (owned == null) {
                owned = new ArrayList<String>();
                purchases.put(type, owned);
            }
            owned.add(sku);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            // the store's catalogue isn't reachable: no product is known
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
            return result;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            List<String> owned = purchases.get(type);
            if (owned != null) {
                for (String sku : owned) {
                    items.add(sku);
                    data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}");
                    // Every signature is empty here, while the store signs each purchase data
                    // string.
                    signatures.add("");
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }
    }
}
