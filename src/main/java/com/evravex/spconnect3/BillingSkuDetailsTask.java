/*
 * Looks up product details for in-app and subscription SKUs on a background task. run sends up to
 * two queries, one for each item type, and merges them into one map keyed by SKU. querySkuDetails
 * reads the shared billing service reference on every call. It returns an empty map when the
 * service is null, when the response is missing or not code 0, or when any call throws.
 */
package com.evravex.spconnect3;

import android.os.Bundle;

import com.evravex.spconnect3.Subscription.ProductDetails;
import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BillingSkuDetailsTask extends BackgroundTask {

    private String packageName;
    private ArrayList<String> inAppSkus;
    private ArrayList<String> subscriptionSkus;

    public Map<String, ProductDetails> results;

    public BillingSkuDetailsTask(String packageName, ArrayList<String> inAppSkus, ArrayList<String> subscriptionSkus) {
        this.packageName = packageName;
        this.inAppSkus = inAppSkus;
        this.subscriptionSkus = subscriptionSkus;
    }

    // call the querySkuDetails billing method, return list.
    public Map<String, ProductDetails> querySkuDetails(String packageName, String itemType, ArrayList<String> inAppSkus) {
        Map<String, ProductDetails> items = new HashMap<String, ProductDetails>();
        try {
            IInAppBillingService service = MyApp.billingService;
            if (service != null) {
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", inAppSkus);
                Bundle response1 = service.getSkuDetails(3, packageName, itemType, querySkus);
                if (response1 != null) {
                    int responseCode1 = response1.getInt("RESPONSE_CODE");
                    // Only response code 0 is read. Any other code leaves the map empty and is not
                    // reported to the caller.
                    if (responseCode1 == 0) {
                        ArrayList<String> response = response1.getStringArrayList("DETAILS_LIST");
                        for (String details : response) {
                            ProductDetails product = new ProductDetails(itemType, details);
                            // Entries are keyed by the SKU parsed from each details string, so a
                            // repeated SKU keeps only its last entry.
                            items.put(product.getSku(), product);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return items;
    }

    @Override
    public void run() {
        // results is rebuilt on each run, so a run with no SKUs in either list still leaves an
        // empty map rather than null.
        results = new HashMap<String, ProductDetails>();
        // send a request for in-app items
        if (inAppSkus != null && inAppSkus.size() > 0) {
            Map<String, ProductDetails> items1 = querySkuDetails(packageName, "inapp", inAppSkus);
            results.putAll(items1);
        }
        // send a request for subscription items
        if (subscriptionSkus != null && subscriptionSkus.size() > 0) {
            Map<String, ProductDetails> items2 = querySkuDetails(packageName, "subs", subscriptionSkus);
            // A SKU that appears in both lists ends up with its subscription entry, because
            // subscriptions are merged second.
            results.putAll(items2);
        }
    }


}
