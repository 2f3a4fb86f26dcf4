/*
 * Checks the faults screens against an adaptor on a live connection. connect builds the host and
 * waits for Connected, and read taps a tab and checks its count. act runs host actions and fails
 * on the first one the host reports as not done. shows checks that each fragment appears in the
 * screen description, after texts has normalized the separators. The first test follows the lists,
 * their texts, the detail with freeze frame and the faults XML kept for Decisiv. The second clears
 * one inactive fault, then all of them after a confirmation, then faults stored after a clear.
 */
package com.dranobex.paclink.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dranobex.paclink.host.AppHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Fault lists with the fault files' texts, detail with freeze frame, clearing inactive faults. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaultsJobTest {
    /**
     * Assigned in connect, which each test calls first; close releases it afterwards.
     */
    private AppHost host;

    @After
    public void close() {
        host.close();
    }

    @Test
    public void listsFaultsWithTextsAndOpensDetail() throws InterruptedException {
        connect("faults-lists");
        act("click:fault_button");
        // Three active faults come from the adaptor before any fault file's text can apply.
        read("active", 3);
        shows("Engine #1|Engine Coolant Temperature. Data valid but above normal operational range - most severe level.|SPN|110|FMI|0|Count|3|",
                "Engine #1|Engine Injector Metering Rail 1 Pressure. Data valid but below normal operating range - moderately severe level.|SPN|157|FMI|18|Count|1|",
                "Cab Controller - Primary|Battery Potential / Power Input 1. Voltage below normal, or shorted to low source.|SPN|168|FMI|4|Count|2|");
        // The faults XML stored for Decisiv marks each fault's status; the tabs and newlines are
        // its indentation.
        assertTrue(faultsXml().contains("<Status>Active</Status>\n\t\t\t<Desc>Engine Coolant Temperature."));

        // Once the info screen has read VIN and engine make, the texts come from the MX and Namux files.
        act("click:info_button", "wait:2", "click:fault_button");
        shows("Engine #1|Engine Coolant Temperature.", "Engine #1|Fuel rail pressure below normal|P0087|Count|1|",
                "Cab Controller - Primary|Cab power supply voltage low|SPN|168|FMI|4|Count|2|");
        // Opens the detail of the first row in the list.
        act("click:lvcustom:0", "wait:1");
        assertEquals("Fault details (DetailFaultView)", host.screen());
        shows("Engine #1|Engine Coolant Temperature. Data valid but above normal operational range - most severe level.|SPN|110|FMI|0|"
                + "Freeze frame|Vehicle speed|54|Boost pressure|21.755661|Engine speed (rpm)|1450|Torque %|50|Load %|70");

        // back returns to the list, and then the inactive tab is read.
        act("click:back", "click:inactive");
        read("inactive", 2);
        // The header keeps both counts: 3 active from the earlier read and 2 inactive.
        shows("Active|3|Inactive|2|", "Cab Controller - Primary|Fuel level gauge sender circuit open or shorted high|SPN|96|FMI|3|Count|5|",
                "Brakes - System Controller|Wheel Sensor ABS Axle 1 Left. Data erratic, intermittent or incorrect.|SPN|789|FMI|2|Count|1|");
        assertTrue(faultsXml(), faultsXml().contains("<Status>Inactive</Status>\n\t\t\t<Desc>Wheel Sensor ABS Axle 1 Left."));
    }

    @Test
    public void clearsOneInactiveFaultThenAllAfterConsent() throws InterruptedException {
        connect("faults-clear");
        // A new faults screen lists what the adaptor sent last; a tap on the tab shown asks it again.
        act("click:fault_button", "click:inactive", "click:inactive", "wait:1", "click:info_button", "wait:2", "click:fault_button");
        shows("Inactive|2|Cab Controller - Primary|Fuel level gauge sender circuit open or shorted high|SPN|96|FMI|3|Count|5|Brakes - System Controller|Wheel Sensor ABS");
        // Long-presses row 1 and picks Clear this fault from its menu; the adaptor logs the clear
        // request with the number of faults cleared.
        act("longpress:lvcustom:1:Clear this fault");
        assertTrue(host.adaptor().served().contains("v2 DM22 clear 789-2: 1 faults cleared"));
        act("click:info_button", "click:fault_button", "click:inactive", "wait:1", "click:info_button", "click:fault_button");
        // One inactive fault is left, and the brakes group now shows its empty-list line.
        shows("Inactive|1|Brakes - System Controller|No Inactive Fault in Brakes - System Controller|Cab Controller - Primary|Fuel level");

        act("menu:mCleanInactiveFault");
        shows("dialog AlertDialog: Clear all inactive faults?|[NO]|[YES]");
        // NO must send nothing, so no DM3 appears in the served log.
        act("dialog:NO");
        assertFalse(String.join("\n", host.adaptor().served()).contains("DM3"));
        act("menu:mCleanInactiveFault", "dialog:YES", "wait:1");
        // After YES the clear request goes to address 255.
        assertTrue(host.adaptor().served().contains("v2 PriorityRequest DM3 to 255: 1 faults cleared"));
        // The list is empty right after the clear, and a dialog confirms the reset.
        shows("Inactive|0|PACLink\n", "dialog CustomDialog: Alert|Request Accepted : Inactive Faults are now Reset in Engine|[OK]");

        act("dialog:OK", "click:inactive", "wait:1", "click:info_button", "click:fault_button");
        shows("Inactive|0|Brakes - System Controller|No Inactive Fault in Brakes - System Controller|"
                + "Cab Controller - Primary|No Inactive Fault in Cab Controller - Primary|PACLink");

        // Faults stored after a clear show on the same screen, with their count.
        host.adaptor().putMessage(0xFECB, 49, (byte) 0x00, (byte) 0xFF, (byte) 0x60, (byte) 0x00, (byte) 0x03, (byte) 0x05, (byte) 0xFF, (byte) 0xFF);
        // The first stored fault is cleared again by a full clear here, and its dialog is closed,
        // so only the second one is left for the check below.
        act("click:inactive", "wait:1", "menu:mCleanInactiveFault", "dialog:YES", "wait:1", "dialog:OK");
        host.adaptor().putMessage(0xFECB, 49, (byte) 0x00, (byte) 0xFF, (byte) 0x64, (byte) 0x00, (byte) 0x01, (byte) 0x01, (byte) 0xFF, (byte) 0xFF);
        act("click:inactive", "wait:1");
        shows("Inactive|1|", "Cab Controller - Primary|Engine Oil Pressure. Data valid but below normal operational range"
                + " - most severe level.|SPN|100|FMI|1|Count|1|PACLink");
    }

    /** Starts the app, accepts the disclaimer and lets it connect to the adaptor stand-in. */
    private void connect(String label) throws InterruptedException {
        host = new AppHost(label);
        // The disclaimer click comes between the two waits.
        act("wait:3", "click:disclaimer_button", "wait:5");
        // Fails early if the link isn't up, before any faults screen is opened.
        assertEquals("Connected", host.status());
    }

    /** Taps a tab once: its count shows all faults that the adaptor sent. */
    private void read(String tab, int faults) throws InterruptedException {
        act("click:" + tab, "wait:5");
        // For example, the tab "inactive" with 2 faults checks for "Inactive|2|".
        shows(Character.toUpperCase(tab.charAt(0)) + tab.substring(1) + "|" + faults + "|");
    }

    private void act(String... actions) throws InterruptedException {
        for (String action : actions) {
            // The action itself is the failure message, so a failing step names what could not be
            // done.
            assertTrue(action, host.act(action));
        }
    }

    private void shows(String... parts) {
        String texts = texts();
        for (String part : parts) {
            // The whole description is the failure message, so a failure shows what the screen
            // held.
            assertTrue(texts, texts.contains(part));
        }
    }

    private String texts() {
        // For example, "Count | 3" becomes "Count|3", so expected strings need no spacing.
        return host.describe().replaceAll(" *\\| *", "|");
    }

    private String faultsXml() {
        // Returns an empty string when no faults have been stored yet.
        return host.activity().getSharedPreferences("DECISIV_FILE_SENDER", 0).getString("Faults", "");
    }
}
