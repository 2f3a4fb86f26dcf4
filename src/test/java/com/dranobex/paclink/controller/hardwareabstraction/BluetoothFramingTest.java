/*
 * Drives the Bluetooth channel through Robolectric's shadow RFCOMM socket: connect() builds an
 * enabled adapter with one bonded device, waits for the link and clears what the reader holds,
 * then each test writes raw bytes into the socket's input and reads what the channel wrote from
 * its output sink. Incoming frames here are a 0, the length twice, the data and a check byte, and
 * errors arrive on the Inbox observer as HANDLE_BLUETOOTH_ERROR messages.
 */
package com.dranobex.paclink.controller.hardwareabstraction;

import static com.dranobex.paclink.controller.hardwareabstraction.BluetoothEvent.BLUETOOTH_DEVICE_READ_TIMEOUT;
import static com.dranobex.paclink.controller.hardwareabstraction.BluetoothEvent.BLUETOOTH_ERROR_MESSAGE;
import static com.dranobex.paclink.controller.hardwareabstraction.BluetoothEvent.HANDLE_BLUETOOTH_ERROR;
import static com.dranobex.paclink.controller.messagecontroller.PgnCollectionTest.b;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.dranobex.paclink.controller.messagecontroller.AdaptorFramesTest.Inbox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.PipedInputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Frame headers and checksums of both adaptor versions on the Bluetooth channel, fed through the socket, and its read timeout. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothFramingTest {
    private final Inbox observer = new Inbox();
    private Bluetooth bt;
    private ShadowBluetoothSocket socket;

    /**
     * Polls up to 300 times, 10 ms apart (about 3 s), idling the main looper each time so messages
     * the channel posts reach the Inbox; the final assertTrue fails the test if the condition
     * never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Bytes written to the shadow socket's input feeder are what the channel's reader receives;
     * the flush makes them readable at once.
     */
    private void feed(byte[] bytes) throws IOException {
        socket.getInputStreamFeeder().write(bytes);
        socket.getInputStreamFeeder().flush();
    }

    @Before
    public void connect() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("PACLINK-1");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")));
        bt = new Bluetooth(app, observer, "PACLINK", "PACLINK-1");
        await(bt::IsConnected);
        // the reader drops what it finds when it starts: probe until a frame (valid in both versions) comes through
        for (int i = 0; i < 50 && !bt.IsDataAvailable(); i++) {
            feed(b(0, 1, 1, 0x01, 0xFE));
            Thread.sleep(50);
        }
        assertTrue(bt.IsDataAvailable());
        // The extra 50 ms lets probe frames still in flight arrive, and the drain empties the
        // queue so each test sees only its own frames.
        Thread.sleep(50);
        while (bt.IsDataAvailable()) bt.GetData();
    }

    /**
     * Waits until at least count bytes the channel wrote are in the output sink, then reads
     * exactly that many; an IOException from available() counts as not ready yet.
     */
    private byte[] sent(int count) throws Exception {
        PipedInputStream sink = socket.getOutputStreamSink();
        await(() -> {
            try {
                return sink.available() >= count;
            } catch (IOException e) {
                return false;
            }
        });
        return sink.readNBytes(count);
    }

    @After
    public void close() {
        // Closes the channel after each test; the next test's connect() builds a new one.
        bt.Close();
    }

    @Test
    public void version2FramesChecksumTheData() throws Exception {
        // Version 2 framing: outgoing 0x10, 0x20 get the length 2 in four bytes, low byte first,
        // and the check byte 0xFF - 0x30 = 0xCF.
        bt.setmAdaptorVersion(2);
        bt.SendData(b(0x10, 0x20));
        assertArrayEquals(b(2, 0, 0, 0, 0x10, 0x20, 0xCF), sent(7));
        // a frame, one led by 0xFF (not queued), and one whose signed byte sum is 0 (check byte 0xFF)
        feed(b(0, 3, 3, 0x81, 0, 0, 0x7E, 0, 1, 1, 0xFF, 0, 0, 2, 2, 0x10, 0xF0, 0xFF));
        await(bt::IsDataAvailable);
        assertArrayEquals(b(0x81, 0, 0), bt.GetData());
        await(bt::IsDataAvailable);
        assertArrayEquals(b(0x10, 0xF0), bt.GetData());
        // 0x05 + 0x00 falls short of 0xFF, so this frame is refused with a checksum error instead
        // of being queued.
        feed(b(0, 1, 1, 0x05, 0x00));
        await(() -> observer.last(HANDLE_BLUETOOTH_ERROR) != null);
        assertEquals(BLUETOOTH_ERROR_MESSAGE, observer.last(HANDLE_BLUETOOTH_ERROR).arg1);
        assertEquals("Data Checksum Error.", bt.ErrorMessage());
        assertFalse(bt.IsDataAvailable());
    }

    @Test
    public void version2FrameEndsAtItsChecksum() throws Exception {
        bt.setmAdaptorVersion(2);
        bt.SendData(b(0x10));
        bt.SendData(b(0x20));
        // Each frame stops right after its check byte (0x10 + 0xEF = 0xFF, 0x20 + 0xDF = 0xFF), so
        // the second frame's length starts at byte 6.
        assertArrayEquals(b(1, 0, 0, 0, 0x10, 0xEF, 1, 0, 0, 0, 0x20, 0xDF), sent(12));
    }

    @Test
    public void aSilentLinkTimesOutAtItsDeadlineAndAConnectResumesIt() throws Exception {
        // 40 s without data, in two steps: the check set when the link fell silent is due at 31 s
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        // The pause between the two clock steps lets the channel's threads run once at 20 s before
        // the clock passes the deadline.
        Thread.sleep(100);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        await(() -> observer.last(HANDLE_BLUETOOTH_ERROR) != null && observer.last(HANDLE_BLUETOOTH_ERROR).arg1 == BLUETOOTH_DEVICE_READ_TIMEOUT);
        // The read timeout leaves the channel disconnected until Connect() is called.
        assertFalse(bt.IsConnected());
        bt.Connect();
        await(bt::IsConnected);
        bt.SendData(b(1, 0x81, 0x7D));
        assertArrayEquals(b(1, 0x81, 0x7D), sent(3));
    }

    @Test
    public void version1FramesFoldCarriesAndCheckTheHeader() throws Exception {
        // Without setmAdaptorVersion the channel uses version 1 framing, which sends the given
        // bytes unchanged.
        bt.SendData(b(1, 0x81, 0x7D));
        assertArrayEquals(b(1, 0x81, 0x7D), sent(3));
        // 0xF0 + 0x20 = 0x110 folds to 0x11, so the check byte is 0xEE; it stays at the end of the data
        feed(b(0, 2, 2, 0xF0, 0x20, 0xEE));
        await(bt::IsDataAvailable);
        assertArrayEquals(b(0xF0, 0x20, 0xEE), bt.GetData());
        // The two length bytes 1 and 0 disagree, so the frame is rejected with the length-check
        // error and not queued.
        feed(b(0, 1, 0, 0x81, 0x7E));
        await(() -> observer.last(HANDLE_BLUETOOTH_ERROR) != null);
        assertEquals("Data Length Check Error. If error persists, please reconnect Adaptor", bt.ErrorMessage());
        assertFalse(bt.IsDataAvailable());
    }
}
