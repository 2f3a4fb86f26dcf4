/*
 * Decodes a pair of lamp status bytes into four on/off flags and four flash states, and builds
 * fault lamp bits that can be decoded back through the same constructor. Each byte packs four
 * 2-bit fields, from the high pair down: Malfunction, RedStop, AmberWarn, Protect. Byte 0 drives
 * the flags and byte 1 the flash states; SetOn writes byte 0 of an internal array that FaultLamps
 * then decodes.
 */
package com.dranobex.paclink.model;

import com.dranobex.paclink.helper.Helper;

public class Lamps {
    private boolean Malfunction;
    private boolean RedStop;
    private boolean AmberWarn;
    private boolean Protect;
    private FlashStatus MalfunctionFlash = FlashStatus.None;
    private FlashStatus RedStopFlash = FlashStatus.None;
    private FlashStatus AmberWarnFlash = FlashStatus.None;
    private FlashStatus ProtectFlash = FlashStatus.None;
    private byte[] mFaultLamps = new byte[2];

    /**
     * Maps a 2-bit field: 0 to Slow, 1 to Fast, 2 to Reserved, 3 to None; any other value falls
     * through to None.
     */
    private FlashStatus status(int value) {
        FlashStatus flashStatus = FlashStatus.None;
        switch (value) {
            case 0:
                flashStatus = FlashStatus.Slow;
                break;
            case 1:
                flashStatus = FlashStatus.Fast;
                break;
            case 2:
                flashStatus = FlashStatus.Reserved;
                break;
            case 3:
                flashStatus = FlashStatus.None;
                break;
        }
        return flashStatus;
    }

    public enum FlashStatus {
        Slow(0),
        Fast(1),
        Reserved(2),
        None(3);

        FlashStatus(int value) {
        }
    }

    public Lamps(byte[] LampBytes) {
        // Example: 0x44 gives a Malfunction field of (0x44 & 0xC0) / 64 = 1 and an AmberWarn field
        // of (0x44 & 0x0C) / 4 = 1, with the other two fields 0.
        int LampByte = Helper.JavaUnsignedByte(LampBytes[0]);
        Malfunction = Helper.CBool((byte) ((LampByte & 0xC0) / 64));
        RedStop = Helper.CBool((byte) ((LampByte & 0x30) / 16));
        AmberWarn = Helper.CBool((byte) ((LampByte & 0x0C) / 4));
        Protect = Helper.CBool((byte) ((LampByte & 0x3)));

        LampByte = Helper.JavaUnsignedByte(LampBytes[1]);
        MalfunctionFlash = status((LampByte & 0xC0) / 64);
        RedStopFlash = status((LampByte & 0x30) / 16);
        AmberWarnFlash = status((LampByte & 0x0C) / 4);
        ProtectFlash = status((LampByte & 0x03));
    }

    /**
     * Byte 1 of the array is never written in this class, so each flash state of the result
     * decodes from 0.
     */
    public Lamps FaultLamps() {
        return new Lamps(mFaultLamps);
    }

    public boolean IsOn() {
        return (Malfunction | RedStop | AmberWarn | Protect);
    }

    /**
     * Sets only the low bit of the lamp's field, so Malfunction adds 0x40; bits already set stay
     * set.
     */
    public void SetOn(LampType lampType) {
        switch (lampType) {
            case Malfunction:
                mFaultLamps[0] |= (1 << 6);
                break;
            case RedStop:
                mFaultLamps[0] |= (1 << 4);
                break;
            case AmberWarn:
                mFaultLamps[0] |= (1 << 2);
                break;
            case Protect:
                mFaultLamps[0] |= ((byte) 1);
                break;
        }
    }

    public enum LampType {
        Malfunction,
        RedStop,
        AmberWarn,
        Protect
    }

}
