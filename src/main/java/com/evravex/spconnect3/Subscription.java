package com.evravex.spconnect3;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The calendar and contacts sync subscriptions sold through the store's billing service: the
 * product details the price dialogs show, and the purchase the sync screens start. The store's
 * answer reaches the screens as the local broadcast "inapp_purchase_calendar" (request code 27)
 * or "inapp_purchase_contacts" (28).
 */
public class Subscription {

    /**
     * One product as the store describes it (a JSON object of the "DETAILS_LIST").
     */
    public static class ProductDetails {
        public String itemType;
        public String sku;
        public String type;
        public String price;
        public String title;
        public String description;
        public String json;

        /**
         * itemType is kept as given and is separate from the "type" field inside the JSON.
         */
        public ProductDetails(String itemType, String json) throws JSONException {
            this.itemType = itemType;
            this.json = json;
            // Malformed JSON throws JSONException here, before any field is set.
            JSONObject o = new JSONObject(json);
            // optString gives "" for a missing field, so a product without a price shows an empty
            // price.
            sku = o.optString("productId");
            type = o.optString("type");
            price = o.optString("price");
            title = o.optString("title");
            description = o.optString("description");
        }

        public String getSku() {
            return sku;
        }

        /**
         * The price formatted by the store, with its currency, e.g. "€2.99".
         */
        public String getPrice() {
            return price;
        }

        @Override
        public String toString() {
            return "ProductDetails:" + json;
        }
    }

    /**
     * Asks the store to sell sku (of type "subs" or "inapp"); requestCode is 27 for calendar sync
     * and 28 for contacts sync. Returns true when the store's purchase screen was started, whose
     * answer then comes back as the local broadcast; false when there is nothing to wait for.
     */
    public static boolean purchase(BaseFragment2 fragment, String sku, String type, int requestCode) {
        FragmentActivity activity = fragment.getActivity();
        // Once detached there is no activity, so nothing is started and no message is shown.
        if (activity == null)
            return false;
        IInAppBillingService service = MyApp.billingService;
        if (service != null) {
            try {
                // Billing API version 3, with an empty developer payload.
                Bundle response = service.getBuyIntent(3, activity.getPackageName(), sku, type, "");
                // getInt gives 0 when the key is missing, so only a missing BUY_INTENT then stops
                // the purchase.
                int responseCode = response.getInt("RESPONSE_CODE");
                PendingIntent buyIntent = response.getParcelable("BUY_INTENT");
                if (responseCode == 0 && buyIntent != null) {
                    PurchaseRelay.start(activity, buyIntent.getIntentSender(), requestCode);
                    return true;
                }
                // 7: the user owns it already, so the owned list is read again
                if (responseCode == 7) {
                    MyApp.loadSubscriptions();
                    return false;
                }
                // Every other refusal code is logged and then falls through to the failure
                // message.
                AppLog.error(requestCode == 28 ? 201 : 200, String.format("Purchase of %s refused by the store: %d", sku, responseCode));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reached when there is no billing service, when a call threw, or when the store refused.
        // The owned case (7) returns before this.
        fragment.showMessageDialog("", activity.getString(R.string.fail_connect_google_play));
        return false;
    }

    /**
     * A fragment without a view that starts the store's purchase screen and, when it answers,
     * reads the owned subscriptions again and tells the sync screens by a local broadcast (sent
     * asynchronously, so it arrives after the screen has resumed and registered its receiver).
     */
    public static class PurchaseRelay extends Fragment {
        static final String TAG = "PurchaseRelay";

        static void start(FragmentActivity activity, IntentSender sender, int requestCode) throws IntentSender.SendIntentException {
            FragmentManager fm = activity.getSupportFragmentManager();
            // The relay is looked up by tag so repeated purchases share one fragment instead of
            // stacking new ones.
            PurchaseRelay relay = (PurchaseRelay) fm.findFragmentByTag(TAG);
            if (relay == null) {
                relay = new PurchaseRelay();
                // commitNow attaches the fragment at once. It must be attached before it can start
                // the intent on the next line.
                fm.beginTransaction().add(relay, TAG).commitNow();
            }
            // The answer arrives in this fragment's onActivityResult with the same request code.
            // The zeros change no intent flags.
            relay.startIntentSenderForResult(sender, requestCode, new Intent(), 0, 0, 0, null);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The owned list is read again for every result code, cancels included.
            MyApp.loadSubscriptions();
            // Any request code other than 28 is reported as a calendar purchase.
            Intent result = new Intent(requestCode == 28 ? "inapp_purchase_contacts" : "inapp_purchase_calendar");
            result.putExtra("request_code", requestCode);
            result.putExtra("result_code", resultCode);
            // data may be null, for example when the user cancels.
            result.putExtra("billing_response_data", data);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(result);
        }
    }
}
