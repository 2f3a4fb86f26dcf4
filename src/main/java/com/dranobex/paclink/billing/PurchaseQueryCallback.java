package com.dranobex.paclink.billing;

import android.support.annotation.Nullable;

import com.android.billingclient.api.Purchase;

/**
 * Receives the result of BillingManager.checkForPurchases once connected.
 */
public interface PurchaseQueryCallback
{
	/**
	 * Called when the Google Play purchase query has returned.
	 * @param purchase - The last known active subscription, or null if there is none.
	 */
	void queryReturned(@Nullable Purchase purchase);
}
