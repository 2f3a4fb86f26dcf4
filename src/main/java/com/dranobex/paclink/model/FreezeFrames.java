/*
 * Collects the freeze frames in source 0's DM4 message when the object is built, decoding each
 * record with FreezeFrameBulider into mItems; Count() reports how many were decoded. Records are
 * walked by their leading length bytes. A VIN match turns on a simulator mode in which each step
 * and the end bound are one byte shorter.
 */
package com.dranobex.paclink.model;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.controller.PGNDirectory;
import com.dranobex.paclink.helper.Helper;
import com.dranobex.paclink.transferdata.FreezeFrame;

import java.util.ArrayList;

public class FreezeFrames {
    public ArrayList<FreezeFrame> mItems;
    private IPGNRoutineCollection mCollection;
    private PGNDataModel mStorage;
    private int sFFIndex;

    public FreezeFrames(IPGNRoutineCollection collection, PGNDataModel dataStorage) {
        mCollection = collection;
        mStorage = dataStorage;
        mItems = new ArrayList<FreezeFrame>();

        // Detect simulators by their VIN
        Boolean UsingSimulator;
        if (mCollection.VIN().contains("697930DTBP")) {
            UsingSimulator = true;
        } else {
            UsingSimulator = false;
        }

        // Read the freeze frame data of source 0
        byte[] DM4Codes;
        int Source = 0;
        DM4Codes = mStorage.GetMessageData(PGNDirectory.PGNs.DM4, Source);
        // Requires more than eight bytes and a nonzero first byte, which is the first record's
        // length.
        if ((DM4Codes != null) && (DM4Codes.length > 8) && (DM4Codes[0] != 0)) {
            sFFIndex = 0;
            int FFLength = DM4Codes.length;
            if (UsingSimulator) {
                FFLength -= 1;
            }
            for (int j = sFFIndex; j < FFLength; j = sFFIndex) {
                // A freeze frame needs the length byte and the twelve bytes after it
                if (j + 12 >= DM4Codes.length) {
                    break;
                }
                mItems.add(new FreezeFrameBulider(Source, DM4Codes, j).build(mCollection));
                // Moves past the record: a length byte of 13 at j = 0 puts the next record at 14,
                // or at 13 in simulator mode.
                sFFIndex += Helper.JavaUnsignedByte((DM4Codes[j])) + 1;
                if (UsingSimulator) {
                    sFFIndex -= 1;
                }
                // Stops when the index has not moved forward, as with a zero length byte in
                // simulator mode, which would otherwise loop forever.
                if (sFFIndex <= j) {
                    break;
                }
            }
        }

    }

    /**
     * Property to get the freeze frame count
     */
    public int Count() {
        return mItems.size();
    }

    public FreezeFrames() {
    }
}
