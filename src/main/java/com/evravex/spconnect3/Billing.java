package com.evravex.spconnect3;

/**
 * The subscriptions under the name the calendar settings screen uses: Billing.ProductDetails is
 * Subscription.ProductDetails.
 */
public class Billing extends Subscription {
}
