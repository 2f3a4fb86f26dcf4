/*
 * Runs the version 2 and version 1 message handlers against Link, a fake transport that records
 * each frame sent and returns one fixed reply, and collects what they post in Inbox, a main-looper
 * Handler. Request tests compare the sent bytes, or check them with assertR2Frame; reply tests
 * load link.reply with back-to-back records, call handleAdaptorData once and read the results from
 * the PaclinkAdaptorStates, the PGN model and the Inbox. receiverReconnects drives
 * MessagingManager's receiver thread through its looper.
 */
package com.dranobex.paclink.controller.messagecontroller;

import static com.dranobex.paclink.controller.messagecontroller.PgnCollectionTest.b;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dranobex.paclink.controller.PGNDirectory.PGNs;
import com.dranobex.paclink.controller.PIDDirectory.Mode;
import com.dranobex.paclink.controller.PIDDirectory.PID;
import com.dranobex.paclink.controller.communication.ICommunication;
import com.dranobex.paclink.controller.messagecontroller.MessageReceiverCommon.PIDCommands;
import com.dranobex.paclink.controller.messagecontroller.handler.FirmwareUpdateRequestBuilder;
import com.dranobex.paclink.controller.messagecontroller.handler.R2Messagehandler;
import com.dranobex.paclink.controller.messagecontroller.legacy.R1LegacyMessageHandler;
import com.dranobex.paclink.model.PGNDataModel;
import com.dranobex.paclink.model.PaclinkAdaptorStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Request frames and reply parsing of the version 2 (R2Messagehandler) and version 1 (R1LegacyMessageHandler) adaptor. */
@RunWith(RobolectricTestRunner.class)
public class AdaptorFramesTest {
    private final Inbox inbox = new Inbox();
    private final Link link = new Link();
    private final PGNDataModel model = PgnCollectionTest.model();
    /**
     * This adaptor state gets its own Inbox, so its messages never mix with the handler messages
     * checked in inbox.
     */
    private final PaclinkAdaptorStates adaptor = new PaclinkAdaptorStates(new Inbox());

    /** Collects the messages a handler is sent on the main looper. */
    public static class Inbox extends Handler {
        public final List<Message> got = new ArrayList<>();

        public Inbox() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a message once handleMessage returns, so a copy is kept.
            got.add(Message.obtain(msg));
        }

        public Message last(int what) {
            // Idles the main looper first so queued messages are delivered, then returns the
            // latest one with this what, or null if none came.
            shadowOf(Looper.getMainLooper()).idle();
            Message found = null;
            for (Message m : got) if (m.what == what) found = m;
            return found;
        }
    }

    /** Transport that keeps what is sent and hands out one given reply. */
    static class Link implements ICommunication {
        final List<byte[]> sent = new ArrayList<>();
        byte[] reply = new byte[0];
        public void SendData(byte[] data) { sent.add(data); }
        /**
         * Returns the same array on every call until the test replaces reply.
         */
        public byte[] GetData() { return reply; }
        public void Connect() {}
        public void Disconnect() {}
        public boolean IsConnected() { return true; }
        public boolean IsEnabled() { return true; }
        public void LastBondedDevice(String name) {}
        public void LastBondedDevicePIN(String pin) {}
        public boolean IsDataAvailable() { return true; }
        public String ErrorMessage() { return ""; }
        public boolean IsTimedOut() { return false; }
        public void Close() {}
        public void setmAdaptorVersion(int version) {}
    }

    private static byte[] cat(byte[]... parts) {
        byte[] all = new byte[0];
        for (byte[] p : parts) {
            int at = all.length;
            all = Arrays.copyOf(all, at + p.length);
            System.arraycopy(p, 0, all, at, p.length);
        }
        return all;
    }

    /**
     * Copies the half-open span, so range(frame, 0, 20) gives bytes 0 through 19.
     */
    private static byte[] range(byte[] frame, int from, int to) {
        return Arrays.copyOfRange(frame, from, to);
    }

    /** Version 2 frame: 4-byte length (unless -1), command, request id, then the payload; the check byte brings the payload sum to 0xFF. */
    private static void assertR2Frame(byte[] frame, int length, int command, byte[] afterId) {
        // Only the first of the four length bytes is compared, so -1 is passed for frames whose
        // length may not fit in one byte.
        if (length >= 0) assertEquals(length, frame[0] & 0xFF);
        assertEquals(command, frame[4] & 0xFF);
        assertArrayEquals(afterId, range(frame, 6, 6 + afterId.length));
        int sum = 0;
        // The sum runs from the command byte to the end, so trailing zero bytes do not change it;
        // for the connect frame 0x81 + 0x7E = 0xFF.
        for (int i = 4; i < frame.length; i++) sum += frame[i] & 0xFF;
        assertEquals(0xFF, sum & 0xFF);
    }

    @Test
    public void r2RequestFrames() {
        R2Messagehandler r2 = new R2Messagehandler(inbox, link, model, adaptor);
        r2.SendPID(PIDCommands.Connect);
        // The length 1 counts only the command byte; 0x81 + 0x7E = 0xFF and three zero bytes
        // follow.
        assertArrayEquals(b(1, 0, 0, 0, 0x81, 0x7E, 0, 0, 0), link.sent.get(0));
        r2.SendPID(PID.VIN);
        assertR2Frame(link.sent.get(1), 12, 0x8E, b(2, 5, 0, 1, 0xFE, 0xEC, 0x31, 1, 0xFE, 0xEC));
        r2.ResetIndividualFault(789, 2, "Brakes");
        // 789 = 0x0315 shows up low byte first as 0x15, 0x03, followed by the 2.
        assertR2Frame(link.sent.get(2), 13, 0x8A, b(0xC3, 0, 0, 1, 0, 0, 0, 0x15, 0x03, 2));
        r2.ResetFaults();
        assertR2Frame(link.sent.get(3), -1, 0x91, b(0, 0xFE, 0xCC, 0xFF));
        r2.SetSecurity("PACLINK-1", "1234");
        // Length 16 = command 1 + name-length byte 1 + 9 name bytes + pin-length byte 1 + 4 pin
        // bytes; byte 5 holds the name length here.
        assertArrayEquals(cat(b(16, 0, 0, 0, 0x8C, 9), "PACLINK-1".getBytes(), b(4), "1234".getBytes()),
                range(link.sent.get(4), 0, 20));
        assertR2Frame(link.sent.get(4), 16, 0x8C, b());
        // a name with a non-ASCII letter takes its UTF-8 bytes
        r2.SetSecurity("Müller", "1234");
        // ü takes two bytes in UTF-8, so the name length is 7 and the frame length 14.
        assertArrayEquals(cat(b(14, 0, 0, 0, 0x8C, 7), "Müller".getBytes(StandardCharsets.UTF_8), b(4), "1234".getBytes()),
                range(link.sent.get(5), 0, 18));
        // PIDs that no PGN backs: alone, in a list, and last after a PGN
        r2.SendPID(PID.DeviceId);
        assertArrayEquals(b(1, 0, 0, 0, 3, 0xFC, 0, 0, 0), link.sent.get(6));
        r2.SendPIDs(new PID[]{PID.DeviceId, PID.CANavailable}, Mode.NONE);
        // DeviceId and CANavailable go out as the bytes 3 and 1 with length 2; 3 + 1 + 0xFB =
        // 0xFF.
        assertArrayEquals(b(2, 0, 0, 0, 3, 1, 0xFB, 0, 0, 0), link.sent.get(7));
        r2.SendPIDs(new PID[]{PID.VIN, PID.DeviceId}, Mode.NONE);
        // The length 13 is the VIN request's 12 plus one byte for DeviceId, and the command byte
        // is 3.
        assertR2Frame(link.sent.get(8), 13, 3, b());
        // a request of more than 127 bytes keeps its check byte
        r2.SendPIDs(Arrays.stream(PID.values()).filter(PGNDataModel::IsValid).toArray(PID[]::new), Mode.NONE);
        // Every PID that PGNDataModel.IsValid accepts goes into one request, so the frame runs
        // past 135 bytes.
        assertTrue(link.sent.get(9).length > 135);
        assertR2Frame(link.sent.get(9), -1, 0x8E, b());
        r2.StreamSingleByte(new PID[]{PID.VIN}, 200);
        assertR2Frame(link.sent.get(10), 11, 0x83, b(200, 0, 0, 0, 1, 0, 1, 0xFE, 0xEC));
    }

    @Test
    public void firmwareFrames() throws Exception {
        R2Messagehandler r2 = new R2Messagehandler(inbox, link, model, adaptor);
        File firmware = File.createTempFile("firmware", ".bin");
        Files.write(firmware.toPath(), b(1, 2, 3));
        assertTrue(r2.UpdateFirmware(firmware));
        // The three file bytes appear after three zero bytes that follow the request id.
        assertR2Frame(link.sent.get(0), 17, 0x93, b(0, 0, 0, 1, 2, 3));
        // a missing file sends nothing
        File missing = new File(firmware.getParent(), "missing-firmware.bin");
        assertFalse(r2.UpdateFirmware(missing));
        // The count stays at 1, the frame from the existing file.
        assertEquals(1, link.sent.size());
        assertNull(new FirmwareUpdateRequestBuilder(missing).build());
    }

    /**
     * Reads MessagingManager's private mReceiverThread by reflection to reach its looper, so the
     * test can advance that thread's clock; renaming the field breaks this test.
     */
    private static Looper receiver(MessagingManager manager) throws Exception {
        Field thread = MessagingManager.class.getDeclaredField("mReceiverThread");
        thread.setAccessible(true);
        return ((HandlerThread) thread.get(manager)).getLooper();
    }

    /**
     * Idles the main looper and reports whether any HANDLE_MESSAGING_STATE message with this state
     * reached inbox.
     */
    private boolean stateSent(int state) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Message m : inbox.got) if (m.what == MessageReceiverCommon.HANDLE_MESSAGING_STATE && m.arg1 == state) return true;
        return false;
    }

    @Test
    public void receiverReconnects() throws Exception {
        MessagingManager manager = new MessagingManager(link, inbox, inbox, 2);
        Looper receiver = receiver(manager);
        // reconnect within the connection delay: the first connect's check is not the new one's
        manager.ConnectToAdaptor();
        // 50 s pass after the first connect but only 20 s after the second, so a timeout reported
        // here would come from the first connect.
        shadowOf(receiver).idleFor(Duration.ofSeconds(30));
        manager.DisconnectAdaptor();
        manager.ConnectToAdaptor();
        shadowOf(receiver).idleFor(Duration.ofSeconds(20));
        assertFalse(stateSent(MessageReceiverCommon.MESSAGING_STATE_CONNECT_TIMEOUT));
        // stop and connect again before the receiver takes the stop: the connect reply is read
        CountDownLatch busy = new CountDownLatch(1);
        // This runnable blocks the receiver thread until the latch opens, so the stop and the new
        // connect queue behind it and are both pending when it resumes.
        new Handler(receiver).post(() -> {
            try { busy.await(); } catch (InterruptedException e) { }
        });
        manager.StopMessageReading();
        manager.ConnectToAdaptor();
        // The reply is set while the receiver is still blocked, so the connect reply 0x81, 0, 0 is
        // there when the connect is handled.
        link.reply = b(0x81, 0, 0);
        busy.countDown();
        shadowOf(receiver).idleFor(Duration.ofMillis(100));
        assertTrue(stateSent(MessageReceiverCommon.MESSAGING_STATE_CONNECTED));
        manager.deinit();
    }

    @Test
    public void r2ParsesReplyRecords() {
        R2Messagehandler r2 = new R2Messagehandler(inbox, link, model, adaptor);
        // Records run back to back: 0 with nine version bytes, 1 with the CAN status, 3 with a
        // length and the device id, 0x8F with PGN data, 10 with an error, 0x81 for connected and
        // 0x90 with a PGN error.
        link.reply = cat(b(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), b(1, 1), b(3, 3), "ID1".getBytes(),
                b(0x8F, 100, 1, 0, 0xFE, 0xEE, 0, 1, 1, 0, 8, 130, 1, 2, 3, 4, 5, 6, 7),
                b(10, 2, 5), "a::bc".getBytes(), b(0x81, 0, 0), b(0x90, 7, 0xFE, 0xCA, 0, 200));
        assertTrue(r2.handleAdaptorData());
        assertEquals("1.2.3", adaptor.FirmwareVersion());
        assertEquals("4.5.6", adaptor.HWDate());
        assertEquals("7.8.9", adaptor.HardwareVersion());
        assertEquals(1, adaptor.getCanStatus());
        assertEquals("ID1", adaptor.getDeviceId());
        // The text after record 10 is 5 bytes, the byte before it, and its "::" comes out as CR LF
        // after the prefix; the version 1 test pairs a 1 there with a different prefix.
        assertEquals("PaclinkAdaptorStates's Input Message Buffer is Full" + "a\r\nbc", adaptor.ErrorMessage());
        assertEquals((byte) 130, model.GetMessageData(PGNs.EngineTemp, 0)[0]);
        MessageReceiverCommon.PGN_Error error = (MessageReceiverCommon.PGN_Error) inbox.last(MessageReceiverCommon.HANDLE_MESSAGING_PGN_RESPONSE_ERROR).obj;
        // Bytes 0xFE, 0xCA give the PGN 0xFECA and the last byte 200 the status.
        assertEquals(0xFECA, error.pgn);
        assertEquals(200, error.status);
        assertTrue(inbox.last(IMessageHandler.MESSAGE_ADAPTOR_CONNECTED) != null);
        // CAN status 0: no CAN bus
        link.reply = b(1, 0);
        assertTrue(r2.handleAdaptorData());
        assertEquals(0, adaptor.getCanStatus());
        // an unknown record drops the rest of the reply
        link.reply = b(0xA0, 0x81, 0, 0);
        assertFalse(r2.handleAdaptorData());
    }

    @Test
    public void r1RequestFrames() {
        R1LegacyMessageHandler r1 = new R1LegacyMessageHandler(inbox, link, model, adaptor);
        r1.SendPID(PIDCommands.Connect);
        // Version 1 has a one-byte length, and its check byte covers the length too: 1 + 0x81 =
        // 0x82, 0xFF - 0x82 = 0x7D.
        assertArrayEquals(b(1, 0x81, 0x7D), link.sent.get(0));
        // the checksum sums the length byte too and folds the carries back in: 1612 -> 6 + 76
        r1.ResetFaults();
        // 1612 = 0x64C; folding gives 0x4C + 0x06 = 0x52, and 0xFF - 0x52 = 0xAD.
        assertArrayEquals(b(14, 0x8A, 0xEA, 0xFF, 0xFF, 0xFF, 3, 0xCC, 0xFE, 0, 0, 0, 0, 0, 0, 0xAD), link.sent.get(1));
        r1.SendPIDs(new PID[]{PID.Version, PID.VIN, PID.ActiveFaults});
        // Only the first 19 bytes are compared: the length and the three PID entries.
        assertArrayEquals(b(18, 0, 0x8E, 3, 1, 0, 1, 0xFE, 0xEC, 1, 0x31, 1, 0xFE, 0xEC, 2, 0xFF, 1, 0xFE, 0xCA),
                range(link.sent.get(2), 0, 19));
        r1.AddStream(0xF1, 12000, new PID[]{PID.ActiveFaults});
        // The interval 12000 = 0x2EE0 appears low byte first as 0xE0, 0x2E.
        assertArrayEquals(b(14, 0x83, 0xF1, 0xE0, 0x2E, 0, 0, 7, 0x8E, 1, 2, 0xFF, 1, 0xFE, 0xCA),
                range(link.sent.get(3), 0, 15));
        r1.SetSecurity("PACLINK-1", "1234");
        // The same length 16 as version 2, but in one byte, with the name length right after the
        // command.
        assertArrayEquals(cat(b(16, 0x8C, 9), "PACLINK-1".getBytes(), b(4), "1234".getBytes()),
                range(link.sent.get(4), 0, 17));
    }

    @Test
    public void r1ParsesReplyRecords() {
        R1LegacyMessageHandler r1 = new R1LegacyMessageHandler(inbox, link, model, adaptor);
        // A lone 0x81 is enough for connected here, and the 0x8F record has one byte fewer before
        // the PGN than in version 2.
        link.reply = cat(b(0x81), b(8, 3), "abc".getBytes(), b(1, 0x80), b(0xFF), b(10, 1, 4), "a::b".getBytes(),
                b(0x8F, 1, 0xFE, 0xEE, 0, 1, 1, 0, 8, 130, 1, 2, 3, 4, 5, 6, 7),
                b(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 0x55));
        assertTrue(r1.handleAdaptorData());
        assertTrue(inbox.last(IMessageHandler.MESSAGE_ADAPTOR_CONNECTED) != null);
        assertEquals("abc", adaptor.SecurityName());
        assertEquals(0, adaptor.getCanStatus());
        assertEquals("Exception: Error=a\r\nb", adaptor.ErrorMessage());
        assertEquals((byte) 130, model.GetMessageData(PGNs.EngineTemp, 0)[0]);
        assertEquals("1.2.3", adaptor.FirmwareVersion());
        assertEquals("4.5.6", adaptor.HWDate());
        assertEquals("7.8.9", adaptor.HardwareVersion());
        link.reply = b(0xA0, 0x81, 0);
        assertFalse(r1.handleAdaptorData());
        // a name in multi-byte UTF-8 is skipped by its byte count
        link.reply = cat(b(8, 3), "Mü".getBytes(StandardCharsets.UTF_8), b(9, 2), "12".getBytes());
        // Mü is 3 bytes in UTF-8 and the length byte 3 counts bytes, so parsing lands on record 9
        // and reads the security code "12".
        assertTrue(r1.handleAdaptorData());
        assertEquals("Mü", adaptor.SecurityName());
        assertEquals("12", adaptor.SecurityCode());
    }
}
