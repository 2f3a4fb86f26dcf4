/*
 * Checks the information screen against the adaptor's bus data. It covers the VIN and component
 * details, and the adaptor's error banner with its show and clear buttons. It also covers a
 * refresh asking again for what was not answered while 11 was silent, and the screen still opening
 * after Bluetooth turns off. connect accepts the disclaimer and waits for the link, and shows
 * checks that every given text appears in the host's description of the screen.
 */
package com.dranobex.paclink.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.dranobex.paclink.host.AppHost;
import com.dranobex.paclink.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** The information screen with the VIN, the component details, refresh and the adaptor's error message. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InformationJobTest {
    /** The VIN and each component's make, model, serial and software id, as the bus data holds them. */
    private static final List<String> DETAILS = List.of("1XKYD49X5HJ123456", "PCAR", "MX13", "12345678",
            "2207A01*CAL4501", "DRANOBEX", "CECU3B-NAMUX4", "CECU3-4410", "EATON", "FO-16E318B-MXP", "S1095703",
            "5569917", "BNDWS", "EC80-ESP", "D261433071", "EC80-1102");

    @Test
    public void showsTheDetailsAndTheAdaptorError() throws InterruptedException {
        AppHost host = new AppHost("info-job");
        // Set before connecting, so the error is already there when the screen first reads it.
        host.adaptor().setErrorMessage("CAN 2 bus off");
        connect(host);
        host.act("click:info_button");
        // Called after the click and before the wait, so the answers pile up while the screen's
        // thread is held.
        holdTheScreenThread();
        host.act("wait:3");
        assertTrue(host.describe(), shows(host, DETAILS));

        // The error banner shows because the adaptor reported an error.
        assertTrue(host.activity().findViewById(R.id.ErrorLayout).isShown());
        host.act("click:ShowErrorButton");
        assertTrue(host.describe().contains("CAN 2 bus off"));
        host.act("dialog:OK");
        host.act("click:ClearErrorButton");
        host.act("wait:1");
        assertFalse(host.activity().findViewById(R.id.ErrorLayout).isShown());
        // Clearing also asks the adaptor to drop its message.
        assertTrue(host.adaptor().served().toString(), host.adaptor().served().contains("v2 ClearErrorMessage"));
        host.close();
    }

    @Test
    public void refreshAsksAgainForWhatIsMissing() throws InterruptedException {
        AppHost host = new AppHost("info-refresh");
        connect(host);
        // Silencing 11 keeps the last four details out of the first read.
        host.adaptor().setSilent(11, true);
        host.act("click:info_button");
        host.act("wait:3");
        // The first 12 details arrive, and BNDWS, the 13th, must be missing.
        assertTrue(host.describe(), shows(host, DETAILS.subList(0, 12)));
        assertFalse(host.describe(), shows(host, List.of("BNDWS")));
        host.adaptor().setSilent(11, false);
        // The refresh button is idle again 7 s after the screen asked.
        host.act("wait:5");
        // The served count before the refresh, so only the requests the refresh causes are
        // checked.
        int served = host.adaptor().served().size();
        assertTrue(host.act("click:refresh_info_button"));
        host.act("wait:3");
        List<String> asked = host.adaptor().served().subList(served, host.adaptor().served().size());
        // The refresh asks for the two messages with 11 that went unanswered.
        assertTrue(asked.toString(), asked.contains("v2 RequestPGNs FEEB/11 FEDA/11: 2 messages"));
        assertTrue(host.describe(), shows(host, DETAILS));
        host.close();
    }

    @Test
    public void opensWithoutVehicleDataOnceBluetoothIsOff() throws InterruptedException {
        AppHost host = new AppHost("info-bluetooth-off");
        connect(host);
        // Disabling the shadow adapter sends no broadcast by itself, so the state change is
        // broadcast by hand.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        host.activity().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        host.act("wait:1");
        // Closes the dialog that follows Bluetooth turning off, so the info button can be clicked.
        host.act("dialog:OK");
        assertTrue(host.act("click:info_button"));
        // screen() starts with the name of the screen now shown.
        assertTrue(host.screen().startsWith("Information"));
        host.close();
    }

    /** Starts the app, accepts the disclaimer and lets it connect to the adaptor stand-in. */
    private static void connect(AppHost host) throws InterruptedException {
        host.act("wait:3");
        host.act("click:disclaimer_button");
        host.act("wait:5");
    }

    /** The answers arrive while the screen's thread is busy, so they wait in its queue together. */
    private static void holdTheScreenThread() throws InterruptedException {
        // 30 rounds of 10 ms on the Robolectric clock make 300 ms of app time. Each round also
        // sleeps 20 ms in real time, about 600 ms in all, so the adaptor's threads can answer.
        for (int i = 0; i < 30; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(20);
        }
    }

    private static boolean shows(AppHost host, List<String> texts) {
        String shown = host.describe();
        // True for an empty list; otherwise each text must appear somewhere in the description.
        return texts.stream().allMatch(shown::contains);
    }
}
