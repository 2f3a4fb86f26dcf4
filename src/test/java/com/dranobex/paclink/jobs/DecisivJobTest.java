/*
 * Checks the Decisiv account dialog and the sending of gathered vehicle data to the Decisiv
 * service. start connects the app before each test, and close releases the host after it. pick
 * calls the activity's option handler with a fake menu item, so items hidden in the menu still
 * run. credentials stores a fixed dealer ID with the given user and password, and gatherData
 * visits the information, active faults and gauges screens. The dialog helpers read Robolectric's
 * record of shown dialogs and its latest toast.
 */
package com.dranobex.paclink.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranobex.paclink.host.AppHost;
import com.dranobex.paclink.ui.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The Decisiv items are hidden while unpaid, so each test picks them through onOptionsItemSelected directly. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecisivJobTest {
    /**
     * Built fresh in start for each test and released in close.
     */
    private AppHost host;

    @Before
    public void start() throws InterruptedException {
        host = new AppHost("decisiv");
        host.act("wait:3");
        host.act("click:disclaimer_button");
        host.act("wait:3");
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void credentialsAreStoredAndShownAgain() throws InterruptedException {
        credentials("dealer", "secret");
        // Mode 0 is Context.MODE_PRIVATE. The dialog's OK must write all three fields to this
        // preferences file under these keys.
        SharedPreferences prefs = host.activity().getSharedPreferences("DECISIV_FILE_SENDER", 0);
        assertEquals("D-1042", prefs.getString("DealerID", null));
        assertEquals("dealer", prefs.getString("Username", null));
        assertEquals("secret", prefs.getString("Password", null));
        // The reopened dialog must be filled from the stored values, which text reads from the
        // dialog now on top.
        pick(R.id.decisivCredentials);
        assertEquals("D-1042", text(R.id.txt_account_dealer));
        assertEquals("dealer", text(R.id.txt_account_user));
        assertEquals("secret", text(R.id.txt_account_password));
    }

    @Test
    public void sendWithGoodCredentialsShowsSuccessAndReturnsHome() throws InterruptedException {
        credentials("dealer", "secret");
        gatherData();
        pick(R.id.mSendToDecisiv);
        host.act("wait:1");
        // progressShown also counts dialogs already dismissed, so this holds even though the send
        // finished within the wait.
        assertTrue("progress dialog shown", progressShown());
        // null means no dialog is still showing once the send is done.
        assertNull("no dialog left open", topDialog());
        assertEquals(host.activity().getString(R.string.decisiv_success_text), toast());
        assertTrue(host.screen().startsWith("Home"));
    }

    @Test
    public void sendWithWrongPasswordShowsTheError() throws InterruptedException {
        // Only the password differs from the good case, and the service rejects it.
        credentials("dealer", "wrong");
        gatherData();
        pick(R.id.mSendToDecisiv);
        host.act("wait:1");
        assertTrue("progress dialog shown", progressShown());
        assertEquals(host.activity().getString(R.string.decisiv_error_text), ((TextView) topDialog().findViewById(R.id.AlertText)).getText().toString());
    }

    @Test
    public void sendBeforeDataIsGatheredShowsMissingDataAndSendsNothing() throws InterruptedException {
        credentials("dealer", "secret");
        // System.out is swapped for a buffer, so the server's log lines for this send can be
        // searched afterwards.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            pick(R.id.mSendToDecisiv);
            host.act("wait:1");
        } finally {
            // Restored in finally, even if pick throws, so later tests print to the real stream;
            // the captured text is then echoed to it.
            System.setOut(out);
            out.print(log);
        }
        assertEquals(host.activity().getString(R.string.decisiv_missing_data), ((TextView) topDialog().findViewById(R.id.AlertText)).getText().toString());
        // The absence of a POST line in the captured log shows that nothing reached the server.
        assertFalse("server log", log.toString().contains("decisiv: POST"));
    }

    private void pick(int item) throws InterruptedException {
        // The RoboMenuItem carries only the id, which is all the selection handler is given.
        host.activity().onOptionsItemSelected(new RoboMenuItem(item));
        host.act("wait:0");
    }

    private void credentials(String user, String password) throws InterruptedException {
        pick(R.id.decisivCredentials);
        // The dealer ID is fixed, and credentialsAreStoredAndShownAgain expects it back.
        host.act("type:txt_account_dealer=D-1042");
        host.act("type:txt_account_user=" + user);
        host.act("type:txt_account_password=" + password);
        // act returns false when the button can't be clicked, so this also proves the dialog was
        // open.
        assertTrue(host.act("click:ok_button"));
    }

    /** Visits the screens that store the VIN, the faults and the gauges. */
    private void gatherData() throws InterruptedException {
        host.act("click:info_button");
        host.act("wait:3");
        host.act("click:fault_button");
        host.act("click:active");
        host.act("wait:3");
        host.act("click:gauge_button");
        host.act("wait:3");
    }

    private String text(int id) {
        // Throws NullPointerException when no dialog is showing, since topDialog then returns
        // null.
        return ((TextView) topDialog().findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static Dialog topDialog() {
        // Walks every dialog shown so far, in order, and keeps the last one still showing, or null
        // when all are closed. For example, [progress (dismissed), alert (showing)] gives the
        // alert.
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            top = dialog.isShowing() ? dialog : top;
        }
        return top;
    }

    private static boolean progressShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View content = dialog.findViewById(android.R.id.content);
            // A progress dialog's content holds a ProgressBar as its first child. Dialogs without
            // a content view are skipped.
            if (content != null && ((ViewGroup) content).getChildAt(0) instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }
}
