/*
 * Lets the purchase dialog's host learn whether a purchase succeeded or why it failed.
 */
package com.dranobex.paclink.billing;

public interface DecisivPurchaseDialogCallback
{
	void purchaseSuccessful();
	
	void purchaseFailed(PurchaseError error);
}
