/*
 * Checks that PurchaseValidator.verifyPurchase returns false for a null, an empty and a
 * non-matching signature, and for empty purchase data, all against the public key string read from
 * the app's resources through Robolectric.
 */
package com.dranobex.paclink.billing;

import static org.junit.Assert.assertFalse;

import com.dranobex.paclink.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A purchase with a missing or bad signature never validates. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseValidatorTest {

    @Test
    public void refusesMissingOrBadSignature() {
        String key = RuntimeEnvironment.getApplication().getString(R.string.public_key);
        String purchase = "{\"productId\":\"decisiv\",\"purchaseToken\":\"t\"}";
        assertFalse(PurchaseValidator.verifyPurchase(key, purchase, null));
        assertFalse(PurchaseValidator.verifyPurchase(key, purchase, ""));
        // A non-empty signature must fail too when it was not made for this purchase data, not
        // only an absent one.
        assertFalse(PurchaseValidator.verifyPurchase(key, purchase, "c2lnbmF0dXJl"));
        assertFalse(PurchaseValidator.verifyPurchase(key, "", "c2lnbmF0dXJl"));
    }
}
