/*
 * Receives the outcome of one purchase started through purchaseSku.
 */
package com.dranobex.paclink.billing;

public interface PurchaseResponse
{
	void onSuccess();
	
	void onFailure(PurchaseError error);
}
