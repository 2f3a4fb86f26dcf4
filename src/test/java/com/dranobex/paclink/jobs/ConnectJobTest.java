/*
 * Drives the app through the host to its connected state and checks the status line and the
 * adaptor's log along the way. Each test builds its own host, waits, accepts the disclaimer and
 * waits again before asserting. watch attaches a listener that records each new text a view shows,
 * so its list holds the states in order from the moment it is registered. The tests cover the
 * first connection with its PIN toast, reconnecting by button after the link drops, and the
 * preload of a version-1 adaptor with its progress wheel.
 */
package com.dranobex.paclink.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;
import android.widget.Toast;

import com.dranobex.paclink.host.AppHost;
import com.dranobex.paclink.ui.R;
import com.dranobex.paclink.view.PersistentStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/** Connecting to the adaptor, with the connection states on the status line. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectJobTest {
    /**
     * The application Robolectric shares with the activity, used for resource strings and for its
     * record of shown toasts.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void connectsAfterTheDisclaimerWithThePinHint() throws InterruptedException {
        AppHost host = new AppHost("connect-auto");
        // Registered before the disclaimer click, so the discovering state is still caught even
        // though it passes before the wait ends.
        List<String> status = watch(host, R.id.status_textview);
        host.act("wait:3");
        host.act("click:disclaimer_button");
        host.act("wait:5");
        assertTrue(status.toString(), status.contains(text(R.string.discovering_status)));
        // Checks the last recorded change rather than the current text, so the recorded sequence
        // must end on connected.
        assertEquals(text(R.string.connected_status), status.get(status.size() - 1));
        List<String> toasts = new ArrayList<>();
        // The application's shadow keeps every toast shown so far, and each custom layout carries
        // its message in toast_text.
        for (Toast toast : shadowOf(mApp).getShownToasts()) {
            toasts.add(((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        }
        // The PIN follows the default-PIN label directly, with no separator.
        assertTrue(toasts.toString(), toasts.contains(text(R.string.defaultPINText) + "1234"));
        // Index 0 is the first request the adaptor served, so the connect message must come first.
        assertEquals("v2 Connect", host.adaptor().served().get(0));
        host.close();
    }

    @Test
    public void reconnectsByTheConnectButtonAfterTheLinkDrops() throws InterruptedException {
        AppHost host = new AppHost("connect-button");
        host.act("wait:3");
        host.act("click:disclaimer_button");
        host.act("wait:5");
        // Watched only after the first connection, so the first recorded change is the drop to
        // offline.
        List<String> status = watch(host, R.id.status_textview);
        host.adaptor().dropLink();
        host.act("wait:1");
        assertTrue(host.describe().contains("The adaptor has disconnected."));
        // The disconnect dialog is closed before the status is checked and the connect button is
        // clicked.
        host.act("dialog:OK");
        assertEquals(text(R.string.offline_status), host.status());
        assertTrue(host.act("click:connectButton"));
        host.act("wait:5");
        assertEquals(text(R.string.offline_status), status.get(0));
        assertEquals(text(R.string.connected_status), status.get(status.size() - 1));
        // One connect for the first link and one for the button, so exactly two.
        assertEquals(2, host.adaptor().served().stream().filter("v2 Connect"::equals).count());
        host.close();
    }

    @Test
    public void preloadsAnAdaptorOfVersion1() throws InterruptedException {
        // The settings' new-adaptor switch, off.
        PersistentStorage.get(mApp).adaptorChoice(1);
        AppHost host = new AppHost("connect-v1");
        List<String> status = watch(host, R.id.status_textview);
        List<String> progress = watch(host, R.id.HomeProgressWheelText);
        host.act("wait:3");
        host.act("click:disclaimer_button");
        host.act("wait:5");
        assertEquals(text(R.string.preLoading_status), host.status());
        assertTrue(host.activity().findViewById(R.id.HomeProgressState).isShown());
        // The preload's steps time out after 61 s in all.
        for (int i = 0; i < 15 && !host.status().equals(text(R.string.connected_status)); i++) {
            // Up to 15 rounds of 5 s, 75 s in all, which leaves room for the preload's 61 s; the
            // loop stops as soon as the status reads connected.
            host.act("wait:5");
        }
        assertTrue(status.toString(), status.contains(text(R.string.preLoading_status)));
        assertEquals(text(R.string.connected_status), status.get(status.size() - 1));
        // Each progress text, once its percent sign is removed, must be an integer no lower than
        // the one before. For example, 10%, 40%, 80% passes and 40%, 30% fails. A text that isn't
        // an integer makes parseInt throw NumberFormatException, which fails the test.
        int shown = 0;
        for (String percent : progress) {
            int value = Integer.parseInt(percent.replace("%", ""));
            assertTrue(progress.toString(), value >= shown);
            shown = value;
        }
        // The last value must be at least 75, so the wheel got three quarters of the way or more
        // before it was hidden.
        assertTrue(progress.toString(), shown >= 75);
        assertFalse(host.activity().findViewById(R.id.HomeProgressState).isShown());
        assertEquals("v1 Connect", host.adaptor().served().get(0));
        host.close();
    }

    private String text(int id) {
        return mApp.getString(id);
    }

    /** The texts a view shows from now on, each change once. */
    private static List<String> watch(AppHost host, int id) {
        // Filled on whichever thread changes the view's text, and returned as the live list, so
        // the caller sees later changes.
        List<String> shown = new ArrayList<>();
        ((TextView) host.activity().findViewById(id)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips a repeat of the last recorded text, but a text that comes back after
                // another is recorded again. For example, offline, offline, connected, offline
                // gives [offline, connected, offline].
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(s.toString())) {
                    shown.add(s.toString());
                }
            }
        });
        return shown;
    }
}
