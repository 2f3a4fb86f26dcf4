/*
 * Failure reasons: subscriptions unsupported, or a failed or unverifiable purchase.
 */
package com.dranobex.paclink.billing;

public enum PurchaseError
{
	UNSUPPORTED,
	SERVER_ERROR,
}
