/*
 * Checks that the Decisiv subscription items stay hidden while unpaid and that the purchase dialog
 * shows both prices. It then checks that a yearly purchase fails with a server-error toast and
 * removes the dialog.
 */
package com.dranobex.paclink.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.TextView;

import com.dranobex.paclink.host.AppHost;
import com.dranobex.paclink.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PurchaseJobTest {
    @Test
    public void unpaidPurchaseFailsAndClosesTheDialog() throws InterruptedException {
        AppHost host = new AppHost("purchase");
        host.act("wait:3");
        host.act("click:disclaimer_button");
        // act returns false for a hidden menu item. The || stops after a first true, which fails
        // the assertion anyway.
        assertFalse("subscription items stay hidden", host.act("menu:mSendToDecisiv") || host.act("menu:decisivCredentials"));
        assertTrue(host.act("menu:purchaseDecisiv"));
        // The dialog fragment is looked up by its tag in the activity's fragment manager.
        DialogFragment dialog = (DialogFragment) host.activity().getFragmentManager().findFragmentByTag("PURCHASE_FRAGMENT");
        assertTrue(dialog.getDialog().isShowing());
        assertEquals("$9.99 per month", ((TextView) dialog.getDialog().findViewById(R.id.purchaseMonthlyButtonText)).getText().toString());
        assertEquals("$99.99 per year", ((TextView) dialog.getDialog().findViewById(R.id.purchaseYearlyButtonText)).getText().toString());
        assertTrue(host.act("click:purchaseYearlyButton"));
        // The server-error toast must be the latest one shown.
        assertEquals(host.activity().getString(R.string.decisiv_purchase_server_error),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString());
        // After the failure the fragment is no longer in the manager.
        assertNull(host.activity().getFragmentManager().findFragmentByTag("PURCHASE_FRAGMENT"));
        // The kept reference is checked too; getDialog may be null once dismissed, and null counts
        // as closed.
        assertFalse(dialog.getDialog() != null && dialog.getDialog().isShowing());
        host.close();
    }
}
