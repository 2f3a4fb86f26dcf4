/*
 * Takes the adaptor out of range before connecting, then checks that discovery gives up into demo
 * mode. It checks the status, the released Bluetooth receiver, the notice dialog, and the sample
 * VIN, make and faults on the information and faults screens. It ends by checking that the adaptor
 * served no request.
 */
package com.dranobex.paclink.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dranobex.paclink.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** With no adaptor found, the status reads Demo mode and the screens show the code's sample data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoJobTest {
    @Test
    public void showsDemoDataWhenNoAdaptorIsFound() throws InterruptedException {
        AppHost host = new AppHost("demo-job");
        // Called before the first wait, so discovery never finds the adaptor.
        host.adaptor().leaveRange();
        host.act("wait:3");
        host.act("click:disclaimer_button");
        // The 40 s covers the discovery timeout and the switch to demo mode.
        host.act("wait:40");
        assertEquals("Demo mode", host.status());
        // the discovery that timed out listens no more
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(BluetoothDevice.ACTION_FOUND)).isEmpty());
        String shown = host.describe();
        assertTrue(shown, shown.contains("dialog CustomDialog: No adaptor | No adaptor is connected. The screens show demo data until you connect."));
        // The notice dialog is closed before the screens are visited.
        assertTrue(host.act("dialog:OK"));

        host.act("click:info_button");
        String info = host.describe();
        assertTrue(info, info.contains("1XKDP4TX6DR958868") && info.contains("CMMNS"));
        host.act("click:fault_button");
        String faults = host.describe();
        assertTrue(faults, faults.contains("Open in air filter restriction circuit") && faults.contains("P0503"));
        // The demo data comes from the app's code, so the adaptor served nothing.
        assertTrue(host.adaptor().served().isEmpty());
        host.close();
    }
}
