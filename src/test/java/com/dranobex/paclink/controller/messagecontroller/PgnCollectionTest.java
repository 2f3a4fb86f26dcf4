/*
 * Builds PGN data as the adaptor would deliver it and reads it back through
 * PGNCollectionImplementation: model() gives a cleared PGNDataModel, put() splits a payload into
 * the 8-byte frames AddSourcePGN takes, and collection() sets the unit system in PersistentStorage
 * before building the decoder. b() is shared with the other message tests for writing byte arrays
 * as ints.
 */
package com.dranobex.paclink.controller.messagecontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.dranobex.paclink.controller.PGNDirectory.PGNs;
import com.dranobex.paclink.model.FaultDescriptor;
import com.dranobex.paclink.model.Identification;
import com.dranobex.paclink.model.PGNDataModel;
import com.dranobex.paclink.model.PaclinkAdaptorStates;
import com.dranobex.paclink.transferdata.SwitchState;
import com.dranobex.paclink.view.PersistentStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** PGN assembly in PGNDataModel and the decoding in PGNCollectionImplementation. */
@RunWith(RobolectricTestRunner.class)
public class PgnCollectionTest {
    private final PGNDataModel model = model();

    /** A fresh data model; the received data is static, so it is cleared. */
    public static PGNDataModel model() {
        PGNDataModel model = new PGNDataModel(new Handler(Looper.getMainLooper()), new PaclinkAdaptorStates(new Handler(Looper.getMainLooper())));
        model.CleanPGNs(true);
        return model;
    }

    public static PGNCollectionImplementation collection(PGNDataModel model, boolean metric) throws Exception {
        // The metric setting is written before construction; gaugesScalePerUnitSystem reads metric
        // values from an instance built before the imperial one, so each instance keeps the
        // setting it was built with.
        PersistentStorage.get(RuntimeEnvironment.getApplication()).metric(metric);
        return new PGNCollectionImplementation(model, new FaultDescriptor(RuntimeEnvironment.getApplication()).init(),
                new PaclinkAdaptorStates(new Handler(Looper.getMainLooper())));
    }

    public static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        // Each int is cut to its low byte, so 0xFF becomes the byte -1 and 130 becomes -126.
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    /** Stores data as the adaptor delivers it: one 8-byte frame, or 7 bytes a packet after the sequence number. */
    public static void put(PGNDataModel model, PGNs pgn, int source, byte[] data) throws Exception {
        // More than 8 bytes need ceil(length / 7) packets: 18 bytes give (18 + 6) / 7 = 3 packets
        // of 7, 7 and 4 bytes.
        int packets = data.length <= 8 ? 1 : (data.length + 6) / 7;
        for (int p = 1; p <= packets; p++) {
            byte[] frame = new byte[8];
            // Unused bytes stay 0xFF, so a 5-byte payload such as "SW12*" fills bytes 0 to 4 and
            // leaves 5 to 7 at 0xFF.
            Arrays.fill(frame, (byte) 0xFF);
            int from = packets == 1 ? 0 : (p - 1) * 7;
            int count = packets == 1 ? data.length : Math.min(7, data.length - from);
            System.arraycopy(data, from, frame, packets == 1 ? 0 : 1, count);
            if (packets > 1) frame[0] = (byte) p;
            // Every packet carries its number, the packet count and the full payload length, and
            // each must be accepted.
            assertTrue(model.AddSourcePGN(pgn.getValue(), (byte) source, (byte) p, (byte) packets, data.length, frame));
        }
    }

    @Test
    public void multiPacketMessageCompletesOnlyWithAllPackets() throws Exception {
        byte[] vin = "1XKYD49X5HJ123456*".getBytes();
        int pgn = PGNs.VehicleId.getValue();
        for (int p = 1; p <= 3; p++) {
            // Checked before each add, so the first two packets alone never make the message
            // exist.
            assertFalse(model.MessageDataExists(pgn, 0));
            byte[] frame = new byte[8];
            frame[0] = (byte) p;
            // Unlike put(), the unused bytes of the last frame are left 0 here.
            System.arraycopy(vin, (p - 1) * 7, frame, 1, Math.min(7, vin.length - (p - 1) * 7));
            assertTrue(model.AddSourcePGN(pgn, (byte) 0, (byte) p, (byte) 3, vin.length, frame));
        }
        assertTrue(model.MessageDataExists(pgn, 0));
        // The trailing * is not part of the VIN returned.
        assertEquals("1XKYD49X5HJ123456", collection(model, true).EngineVIN());
        // a packet number past the announced length is refused
        assertFalse(model.AddSourcePGN(pgn, (byte) 0, (byte) 4, (byte) 3, vin.length, new byte[8]));
    }

    @Test
    public void vinPrefersEngineAndMakesKwOrPb() throws Exception {
        PGNCollectionImplementation c = collection(model, true);
        put(model, PGNs.VehicleId, 49, "1XPBD49X5HJ123456*".getBytes());
        assertEquals("1XPBD49X5HJ123456", c.VIN());
        assertTrue(c.IsPB());
        assertFalse(c.IsKW());
        // Once the engine (source 0) reports a VIN, it replaces the source 49 one, and IsKW and
        // IsPB follow the new VIN.
        put(model, PGNs.VehicleId, 0, "2NKYD49X5HJ123456*".getBytes());
        assertEquals("2NKYD49X5HJ123456", c.VIN());
        assertTrue(c.IsKW());
        assertFalse(c.IsPB());
    }

    @Test
    public void componentIdSplitsAtStarsAndNamesMxEngines() throws Exception {
        PGNCollectionImplementation c = collection(model, true);
        // The * separated fields give make, model and serial in that order; MX11 counts as MX10,
        // not MX13.
        put(model, PGNs.ComponentId, 0, "PCAR*MX11*12345678*".getBytes());
        put(model, PGNs.SoftwareId, 0, "SW12*".getBytes());
        Identification engine = c.Engine();
        assertEquals("PCAR", engine.Make());
        assertEquals("MX11", engine.Model());
        assertEquals("12345678", engine.SerialNo());
        assertEquals("SW12", engine.SoftwareId());
        // Only source 0 identification was stored, so the cab reports nothing available.
        assertFalse(c.Cab().isAvailable);
        assertTrue(c.IsMX10());
        assertFalse(c.IsMX13());
    }

    @Test
    public void gaugesScalePerUnitSystem() throws Exception {
        put(model, PGNs.EEC1, 0, b(0, 0, 0, 0xE0, 0x2E, 0, 0, 0));           // 12000 * 0.125 rpm
        put(model, PGNs.EngineTemp, 0, b(130, 0, 0, 0, 0, 0, 0, 0));         // 130 - 40 C
        put(model, PGNs.CruiseControlVehSpeed, 0, b(0, 0, 0x64, 0, 0, 0, 0, 0)); // 25600 / 256 km/h
        put(model, PGNs.EngineFluidLevPres, 0, b(0, 0, 0, 100, 0, 0, 0, 0xFF)); // 100 * 4 kPa
        put(model, PGNs.VehicleDist, 0, b(0, 0, 0, 0, 0x40, 0x1F, 0, 0));    // 8000 * 0.125 km
        put(model, PGNs.FuelEconomy, 0, b(0, 0, 0, 0x14, 0, 0, 0, 0));       // 5120 / 512 km/L
        PGNCollectionImplementation metric = collection(model, true);
        // Both decoders read the same stored data; only the unit system differs.
        PGNCollectionImplementation imperial = collection(model, false);
        // RPM needs no unit conversion, so the imperial decoder still gives 12000 * 0.125 = 1500.
        assertEquals(1500, imperial.RPM());
        assertEquals(90f, metric.CoolantTemp(), 0.01);
        // 90 C is 90 * 9 / 5 + 32 = 194 F.
        assertEquals(194f, imperial.CoolantTemp(), 0.01);
        assertEquals(400f, metric.OilPressure(), 0.01);
        // 400 kPa is about 58.02 psi, 1000 km about 621.37 miles, 10 km/L about 23.52 mpg and 100
        // km/h about 62 mph, as the following assertions check.
        assertEquals(58.02f, imperial.OilPressure(), 0.01);
        assertEquals(1000f, metric.LoResDistance(), 0.01);
        assertEquals(621.37f, imperial.LoResDistance(), 0.01);
        assertEquals(10f, metric.InstFuelEcon(), 0.01);
        assertEquals(23.52f, imperial.InstFuelEcon(), 0.01);
        assertEquals(62, imperial.Speed());
        // 0xFF: not available
        assertEquals(-1f, metric.CoolantLevel(), 0);
        // Coolant level read -1 from the 0xFF in the eighth byte of EngineFluidLevPres; a 0xFF
        // temperature byte gives -99999 rather than 255 - 40.
        put(model, PGNs.EngineTemp, 0, b(0xFF, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(-99999f, metric.CoolantTemp(), 0);
    }

    @Test
    public void defAndTripFigures() throws Exception {
        PGNCollectionImplementation metric = collection(model, true);
        put(model, PGNs.AfterTreatment1, 0, b(200, 0, 0, 0, 0, 0, 0, 0));         // 200 * 0.5 L
        assertEquals(100f, metric.DefFuelUsed(), 0.01);
        // a full DEF tank (250 * 0.4 %) anchors the DEF used, with no fuel marker set
        put(model, PGNs.CatalystTank, 0, b(250, 0, 0, 0, 0, 0, 0, 0));
        assertEquals(0f, metric.TankDefUsed(), 0.01);
        // Trip 0x2694 = 9876 * 0.125 = 1234.5 km; total 0x3255CC = 3298764 * 0.125 = 412345.5 km.
        put(model, PGNs.VehicleDist, 0, b(0x94, 0x26, 0, 0, 0xCC, 0x55, 0x32, 0)); // trip 1234.5 km, total 412345.5 km
        assertEquals(1234.5f, metric.getTripDistance(), 0.01);
        // Distance alone does not set the trip; it counts as set once trip fuel data arrives.
        assertFalse(metric.TripSet());
        byte[] trip = new byte[26];
        trip[0] = 100;                                                             // drive 50 L
        trip[22] = 40;                                                             // idle 20 L
        // 26 bytes go in as four packets of 7, 7, 7 and 5 bytes.
        put(model, PGNs.TripFuelInfoLiquid, 0, trip);
        assertTrue(metric.TripSet());
        assertEquals(50f, metric.getTripFuelUsedDrive(), 0.01);
        assertEquals(20f, metric.getTripFuelUseIdle(), 0.01);
        // 12 bytes need two packets; the 200 sits at index 8.
        put(model, PGNs.Aftertreatment1SCRServiceInformationV2, 0, b(0, 0, 0, 0, 0, 0, 0, 0, 200, 0, 0, 0)); // 200 * 0.05 L
        assertEquals(10f, metric.getTripDEFUsed(), 0.01);
    }

    @Test
    public void switchesFallBackToCabAndMxSwapsCruisePairs() throws Exception {
        PGNCollectionImplementation c = collection(model, true);
        // engine: cruise switch NA (3), brake switch Off; set Off, coast On, resume Off, accel Off
        put(model, PGNs.CruiseControlVehSpeed, 0, b(0, 0, 0, 0x0C, 0x04, 0, 0, 0));
        // The cab (source 49) supplies the cruise switch only because the engine's is not
        // available; the brake switch stays the engine's Off.
        put(model, PGNs.CruiseControlVehSpeed, 49, b(0, 0, 0, 0x14, 0, 0, 0, 0));
        assertEquals(SwitchState.On, c.CruiseSwitch());
        assertEquals(SwitchState.Off, c.BrakeSwitch());
        assertEquals(SwitchState.On, c.CruiseSetCoast());
        assertEquals(SwitchState.Off, c.CruiseResumeAccel());
        // Once the engine's component id names an MX13, the set/coast and resume/accel readings
        // swap.
        put(model, PGNs.ComponentId, 0, "PCAR*MX13*12345678*".getBytes());
        assertEquals(SwitchState.Off, c.CruiseSetCoast());
        assertEquals(SwitchState.On, c.CruiseResumeAccel());
    }
}
