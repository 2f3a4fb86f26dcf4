/*
 * Feeds raw diagnostic messages into a PGNDataModel by source address and checks the faults, texts
 * and freeze frames that the collection built on it reports. DM1 messages become active faults and
 * DM2 messages inactive ones, each a FaultInfo with its source name and one item of code,
 * description and count. The collection reads the model at each call, so messages stored after it
 * is made still show. A stored vehicle or component id and the default locale decide which text
 * row a code is read from.
 */
package com.dranobex.paclink.model;

import static com.dranobex.paclink.controller.messagecontroller.PgnCollectionTest.b;
import static com.dranobex.paclink.controller.messagecontroller.PgnCollectionTest.collection;
import static com.dranobex.paclink.controller.messagecontroller.PgnCollectionTest.put;
import static org.junit.Assert.assertEquals;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.controller.PGNDirectory.PGNs;
import com.dranobex.paclink.controller.messagecontroller.PgnCollectionTest;
import com.dranobex.paclink.transferdata.FaultInfo;
import com.dranobex.paclink.transferdata.FreezeFrame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Locale;

/** DM1/DM2/DM4 decoding in FaultParser and FreezeFrames, and the text look-ups of FaultDescriptor. */
@RunWith(RobolectricTestRunner.class)
public class FaultsTest {
    /**
     * A new model for each test, since JUnit makes a new instance per test method.
     */
    private final PGNDataModel model = PgnCollectionTest.model();

    /** A DM1/DM2 message: lamp bytes, then one DTC of four bytes per {SPN, FMI, occurrences}. */
    private static byte[] dm(int[]... dtcs) {
        // Two lamp bytes, left zero, then four bytes per DTC: dm({110, 0, 3}) gives the six bytes
        // 0, 0, 110, 0, 0, 3.
        byte[] data = new byte[2 + 4 * dtcs.length];
        for (int i = 0; i < dtcs.length; i++) {
            int spn = dtcs[i][0];
            // The third byte holds SPN bits 16 to 18 in its top three bits above the FMI: SPN
            // 0x7FFFF with FMI 12 gives 7 << 5 | 12 = 0xEC.
            System.arraycopy(b(spn, spn >> 8, ((spn >> 16) & 7) << 5 | dtcs[i][1], dtcs[i][2]), 0, data, 2 + 4 * i, 4);
        }
        return data;
    }

    /**
     * Every fault checked here must hold exactly one item.
     */
    private static void assertItem(FaultInfo fault, String source, String code, String text) {
        assertEquals(source, fault.source);
        assertEquals(1, fault.mItems.size());
        assertEquals(code, fault.mItems.get(0).mCode);
        assertEquals(text, fault.mItems.get(0).mDescription);
    }

    @Test
    public void j1939TextJoinsSpnAndFmiRows() throws Exception {
        put(model, PGNs.DM1, 0, dm(new int[]{110, 0, 3}));
        put(model, PGNs.DM2, 11, dm(new int[]{789, 2, 1}));
        IPGNRoutineCollection c = collection(model, true);
        FaultInfo[] active = c.getAllActive();
        assertEquals(1, active.length);
        // Source 0 reads as Engine #1; the code joins SPN and FMI with a dash, and the text joins
        // the SPN row and the FMI row with a period.
        assertItem(active[0], "Engine #1", "110-0",
                "Engine Coolant Temperature. Data valid but above normal operational range - most severe level.");
        assertEquals(3, active[0].mItems.get(0).mFaultCount);
        FaultInfo[] inactive = c.getAllInactive();
        assertEquals(1, inactive.length);
        assertItem(inactive[0], "Brakes - System Controller", "789-2",
                "Wheel Sensor ABS Axle 1 Left. Data erratic, intermittent or incorrect.");
        // a DM1 of the global source (255) is read too
        put(model, PGNs.DM1, 255, dm(new int[]{110, 0, 3}));
        // Read again after the put: the fault of the global source 255 follows the one of source
        // 0.
        active = c.getAllActive();
        assertEquals(2, active.length);
        assertEquals("Global", active[1].source);
        assertEquals("110-0", active[1].mItems.get(0).mCode);
    }

    @Test
    public void mxRowOnlyForMxEngine() throws Exception {
        put(model, PGNs.DM1, 0, dm(new int[]{157, 18, 1}));
        IPGNRoutineCollection c = collection(model, true);
        assertItem(c.getAllActive()[0], "Engine #1", "157-18", "Engine Injector Metering Rail 1 Pressure. "
                + "Data valid but below normal operating range - moderately severe level.");
        // Once a component id is stored, the same SPN 157 with FMI 18 reads as P0087 with its own
        // text instead of the two J1939 rows.
        put(model, PGNs.ComponentId, 0, "PCAR*MX13*12345678*".getBytes());
        assertItem(c.getAllActive()[0], "Engine #1", "P0087", "Fuel rail pressure below normal");
    }

    @Test
    public void namuxAndDisplayRowsOnlyForKwOrPbVin() throws Exception {
        put(model, PGNs.DM1, 49, dm(new int[]{168, 4, 2}));
        put(model, PGNs.DM2, 49, dm(new int[]{96, 3, 5}));
        IPGNRoutineCollection c = collection(model, true);
        assertItem(c.getAllActive()[0], "Cab Controller - Primary", "168-4",
                "Battery Potential / Power Input 1. Voltage below normal, or shorted to low source.");
        assertItem(c.getAllInactive()[0], "Cab Controller - Primary", "96-3",
                "Fuel Level 1. Voltage above normal, or shorted to high source.");
        // Once a vehicle id is stored, both the DM1 and the DM2 code of source 49 read from their
        // own single rows.
        put(model, PGNs.VehicleId, 0, "1XKYD49X5HJ123456*".getBytes());
        assertItem(c.getAllActive()[0], "Cab Controller - Primary", "168-4", "Cab power supply voltage low");
        assertItem(c.getAllInactive()[0], "Cab Controller - Primary", "96-3",
                "Fuel level gauge sender circuit open or shorted high");
    }

    @Test
    public void dtcBitsAndEmptySlots() throws Exception {
        // SPN 0x7FFFF with FMI 12 and the conversion bit set, then an all-zero and an all-0xFF slot
        put(model, PGNs.DM1, 3, b(0, 0xFF, 0xFF, 0xFF, 0xEC, 0x85, 0, 0, 0, 0, 0xFF, 0xFF, 0xFF, 0xFF));
        FaultInfo[] active = collection(model, true).getAllActive();
        assertEquals(1, active.length);
        // SPN 524287 has no row, so its description is the fixed text not listed.
        assertItem(active[0], "Transmission #1", "524287-12", "not listed ..");
        assertEquals(5, active[0].mItems.get(0).mFaultCount);
    }

    @Test
    public void spanishLocaleReadsSpanishRows() throws Exception {
        Locale locale = Locale.getDefault();
        // The text rows follow Locale.getDefault(), and the old default is restored even when an
        // assertion fails, so later tests see it unchanged.
        Locale.setDefault(new Locale("es"));
        try {
            put(model, PGNs.DM1, 0, dm(new int[]{110, 0, 3}));
            put(model, PGNs.DM1, 49, dm(new int[]{168, 4, 2}));
            // With the vehicle id stored, source 49's code reads the Spanish cab row.
            put(model, PGNs.VehicleId, 0, "1XKYD49X5HJ123456*".getBytes());
            FaultInfo[] active = collection(model, true).getAllActive();
            assertItem(active[0], "Motor #1", "110-0", "Temperatura del refrigerante del motor. "
                    + "Datos válidos pero por encima del rango normal de funcionamiento - nivel más grave.");
            assertItem(active[1], "Controlador de cabina - primario", "168-4", "Tensión de alimentación de la cabina baja");
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void freezeFramesDecodeDm4() throws Exception {
        // Two frames of thirteen bytes, each starting with 12; frame two has FMI 2 and holds 0xFF
        // where frame one holds 100.
        put(model, PGNs.DM4, 0, b(
                12, 110, 0, 0, 1, 175, 100, 0xE0, 0x2E, 50, 130, 0, 0x64,
                12, 190, 0, 2, 1, 125, 0xFF, 0, 0, 0, 40, 0, 0));
        List<FreezeFrame> frames = collection(model, true).getFreezeFrames();
        assertEquals(2, frames.size());
        FreezeFrame f = frames.get(0);
        assertEquals("Engine #1", f.Source);
        assertEquals(110, f.SPN);
        assertEquals(0, f.FMI);
        assertEquals(50, f.PctTorque);
        // The byte 100 reads as a boost of 200, while 0xFF in the same place reads as -1.
        assertEquals(200f, f.BoostPressure, 0);
        // 0xE0, 0x2E read low byte first is 12000, and the RPM reported is 1500, one eighth of it.
        assertEquals(1500, f.RPM);
        assertEquals(50, f.PctLoad);
        // The coolant byte 130 reads as 90 and the torque byte 175 as 50, each less a fixed offset
        // of 40 and 125.
        assertEquals(90f, f.CoolantTemp, 0);
        assertEquals(100, f.Speed);
        assertEquals(190, frames.get(1).SPN);
        assertEquals(2, frames.get(1).FMI);
        assertEquals(-1f, frames.get(1).BoostPressure, 0);
    }
}
