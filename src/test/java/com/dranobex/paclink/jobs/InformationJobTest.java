package com.dranobex.paclink.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranobex.paclink.host.AppHost;
import com.dranobex.paclink.ui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/** Job 3: the information screen with the VIN, the component details, refresh and the adaptor's error message. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InformationJobTest {
    /** The VIN and each component's make, model, serial and software id, as the bus data holds them. */
    private static final List<String> DETAILS = List.of("1XKYD49X5HJ123456", "PCAR", "MX13", "12345678",
            "2207A01*CAL4501", "DRANOBEX", "CECU3B-NAMUX4", "CECU3-4410", "EATON", "FO-16E318B-MXP", "S1095703",
            "5569917", "BNDWS", "EC80-ESP", "D261433071", "EC80-1102");

    @Test
    public void showsTheDetailsRefreshesAndShowsTheAdaptorError() throws InterruptedException {
        AppHost host = new AppHost("info-job");
        host.adaptor().setErrorMessage("CAN 2 bus off");
        host.act("wait:3");
        host.act("click:disclaimer_button");
        host.act("wait:5");
        host.act("click:info_button");
        // The answers arrive while the screen's thread is busy: the controller keeps only the newest PGN message
        // queued for it (PacLinkManager.postPGNRequestUpdateToActivity), so fields stay empty.
        for (int i = 0; i < 30; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            Thread.sleep(20);
        }
        host.act("wait:8");
        assertFalse(shows(host, DETAILS));
        // Refresh asks again for what is missing, as often as a person taps it (once per 7 s).
        for (int tap = 0; tap < 5 && !shows(host, DETAILS); tap++) {
            int served = host.adaptor().served().size();
            host.act("click:refresh_info_button");
            host.act("wait:8");
            List<String> asked = host.adaptor().served().subList(served, host.adaptor().served().size());
            assertTrue(asked.toString(), asked.stream().anyMatch(line -> line.contains("RequestPGNs")));
        }
        assertTrue(host.describe(), shows(host, DETAILS));

        assertTrue(host.activity().findViewById(R.id.ErrorLayout).isShown());
        host.act("click:ShowErrorButton");
        assertTrue(host.describe().contains("CAN 2 bus off"));
        host.act("dialog:OK");
        host.act("click:ClearErrorButton");
        host.act("wait:1");
        assertFalse(host.activity().findViewById(R.id.ErrorLayout).isShown());
        assertTrue(host.adaptor().served().toString(), host.adaptor().served().contains("v2 ClearErrorMessage"));
        host.close();
    }

    private static boolean shows(AppHost host, List<String> texts) {
        String shown = host.describe();
        return texts.stream().allMatch(shown::contains);
    }
}
