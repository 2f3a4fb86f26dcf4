/*
 * Holds the message codes and command ids shared by both adaptor message handlers, plus two small
 * data holders. Command and extension ids are built from separate base values. Each enum maps an
 * id back to a constant by a linear lookup that falls back to _Unsupported. PIDStream flattens a
 * stream definition into one byte array.
 */
package com.dranobex.paclink.controller.messagecontroller;

import com.dranobex.paclink.helper.Helper;

public class MessageReceiverCommon {

    /**
     * Codes 32, 48, 49, 64, 65 and 80 travel as Message.what; the MESSAGING_STATE_ values 33 to 36
     * travel as arg1 of a HANDLE_MESSAGING_STATE message, the way MessagingManager sends them.
     */
    public static final int HANDLE_MESSAGING_ERROR = 48;
    public static final int HANDLE_MESSAGING_PGN_RESPONSE_SUCCESS = 64;
    public static final int HANDLE_MESSAGING_PGN_RESPONSE_ERROR = 65;
    public static final int HANDLE_MESSAGING_STATE = 32;
    public static final int MESSAGING_STATE_CONNECTED = 33;
    public static final int MESSAGING_STATE_DISCONNECTED = 34;
    public static final int MESSAGING_STATE_HARDWARE_REBOOT = 35; //this message is used to notify of an adaptor change/reboot
    public static final int MESSAGING_STATE_CONNECT_TIMEOUT = 36;
    public static final int HANDLE_MESSAGING_TIMEOUT = 49;
    public static final int MESSAGING_ADAPTOR_CHOICE_CHANGED = 80;

    /**
     * base ids for the command and extension enums
     */
    private static final int PIDCMD = 0x80;
    private static final int PIDEXT = 0xC4;
    /**
     * At 0x01F4 (500) this id is above any one-byte value, so it cannot collide with the command
     * range 0x80 to 0x93 or the extension range 0xC4 to 0xCB.
     */
    private static final int UNSUPPORTED = 0x01F4;



    /**
     * commands common to both adaptors
     */
    public enum PIDCommands {
        _First(PIDCMD + 0),
        Connect(PIDCMD + 1),
        Disconnect(PIDCMD + 2),
        AddStream(PIDCMD + 3),
        RemoveStream(PIDCMD + 4),
        RemoveAllStreams(PIDCMD + 5),
        StartStreaming(PIDCMD + 6),
        StopStreaming(PIDCMD + 7),
        Initialize(PIDCMD + 8),
        CleanHouse(PIDCMD + 9),
        SendMessage(PIDCMD + 10),
        SetHWDate(PIDCMD + 11),
        SetSecurity(PIDCMD + 12),
        ClearErrorMessage(PIDCMD + 13),
        RequestPGNs(PIDCMD + 14),
        ReceivePGNs(PIDCMD + 15),
        PGNRequestStatus(PIDCMD + 16),
        PriorityRequest(PIDCMD + 17),
        PriorityCancel(PIDCMD + 18),
        UpdateFirmware(PIDCMD + 19),
        _Unsupported(UNSUPPORTED);

        private final int id;

        PIDCommands(int id) {
            this.id = id;
        }

        /**
         * Scans the constants in declaration order and returns the first whose id matches, e.g.
         * 0x81 gives Connect; an id with no match gives _Unsupported.
         */
        public static PIDCommands forValue(int value) {
            for (int i = 0; i < PIDCommands.values().length; i++) {
                if (PIDCommands.values()[i].getValue() == value)
                    return PIDCommands.values()[i];
            }
            return _Unsupported;
        }

        public int getValue() {
            return id;
        }
    }



    public enum PIDExt {
        _First(PIDEXT + 0),
        HeartbeatOn(PIDEXT + 1),
        HeartbeatOff(PIDEXT + 2),
        DebugPrintOn(PIDEXT + 3),
        DebugPrintOff(PIDEXT + 4),
        WarningMessagesOn(PIDEXT + 5),
        WarningMessagesOff(PIDEXT + 6),
        Test(PIDEXT + 7),
        _Unsupported(UNSUPPORTED),
        /**
         * Heartbeat sits outside the PIDEXT run at 0xFF, so forValue(0xFF) still finds it even
         * though it is declared after _Unsupported.
         */
        Heartbeat(0xFF);

        private final int id;

        PIDExt(int id) {
            this.id = id;
        }

        public static PIDExt forValue(int value) {
            for (int i = 0; i < PIDExt.values().length; i++) {
                if (PIDExt.values()[i].getValue() == value)
                    return PIDExt.values()[i];
            }
            return _Unsupported;
        }

        public int getValue() {
            return id;
        }
    }


    /**
     * PIDStream for streaming data function
     */
    public final static class PIDStream {
        public byte StreamId;
        public int Interval;
        public byte PidsLen;
        public byte[] Pids;

        /**
         * Layout: byte 0 is StreamId, bytes 1 to 4 are Interval from Helper.Int2Bytes, byte 5 is
         * PidsLen, then the Pids bytes, so three PIDs give a 9-byte array. PidsLen is written as
         * stored, not taken from Pids.length.
         */
        public byte[] ToByteArray() {
            byte[] ByteArray = new byte[6 + Pids.length];
            ByteArray[0] = StreamId;
            System.arraycopy(Helper.Int2Bytes(Interval), 0, ByteArray, 1, 4);
            ByteArray[5] = PidsLen;
            System.arraycopy(Pids, 0, ByteArray, 6, Pids.length);
            return ByteArray;
        }

        /**
         * The copy shares the same Pids array, so changing an element through either object shows
         * in both.
         */
        @Override
        public PIDStream clone() {
            PIDStream varCopy = new PIDStream();

            varCopy.StreamId = this.StreamId;
            varCopy.Interval = this.Interval;
            varCopy.PidsLen = this.PidsLen;
            varCopy.Pids = this.Pids;

            return varCopy;
        }
    }

    public static class PGN_Error
    {
        public int source;
        public int pgn;
        public int status;

    }


}
