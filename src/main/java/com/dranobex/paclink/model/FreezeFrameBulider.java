/*
 * Turns one raw freeze-frame record into a FreezeFrame. The constructor copies the record's bytes
 * out of the message buffer, and build() converts them into display values through the routine
 * collection and tags the result with a source name. The record starts at Index with a length
 * byte, followed by a four-byte DTC, then torque, boost, two RPM bytes, load, coolant temperature
 * and two speed bytes. Index + 12 must therefore lie inside the buffer.
 */
package com.dranobex.paclink.model;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.transferdata.DTC;
import com.dranobex.paclink.transferdata.FreezeFrame;

public class FreezeFrameBulider {

    private int mSource;
    private DTC dtc;
    private int _SPN;
    private int _FMI;
    private byte FF_PctTorque;
    private byte FF_BoostPressure;
    private byte[] FF_RPM = new byte[2];
    private byte FF_PctLoad;
    private byte FF_CoolTemp;
    private byte[] FF_Speed = new byte[2];

    public FreezeFrameBulider(int Source, byte[] FFBytes, int Index) {

        mSource = Source;
        byte[] DTCBytes = new byte[4];
        // Skips the length byte at Index, because the DTC occupies Index+1 to Index+4.
        System.arraycopy(FFBytes, Index + 1, DTCBytes, 0, 4);
        dtc = new DTC(DTCBytes, true);
        _SPN = dtc.SPN;
        _FMI = dtc.FMI;
        FF_PctTorque = FFBytes[Index + 5];
        FF_BoostPressure = FFBytes[Index + 6];
        FF_RPM[0] = FFBytes[Index + 7];
        FF_RPM[1] = FFBytes[Index + 8];
        FF_PctLoad = FFBytes[Index + 9];
        FF_CoolTemp = FFBytes[Index + 10];
        FF_Speed[0] = FFBytes[Index + 11];
        FF_Speed[1] = FFBytes[Index + 12];
    }

    public int Source() {
        return mSource;
    }

    public FreezeFrame build(IPGNRoutineCollection collection) {
        FreezeFrame MX10FreezeFrame = new FreezeFrame();

        MX10FreezeFrame.Source = collection.getFaultSourceStringValue(mSource);

        MX10FreezeFrame.RPM = collection._RPM(FF_RPM, 0);
        MX10FreezeFrame.Speed = collection._Speed(FF_Speed, 0);
        MX10FreezeFrame.BoostPressure = collection._IntakePressure(FF_BoostPressure);
        MX10FreezeFrame.PctLoad = collection._PctLoad(FF_PctLoad);
        MX10FreezeFrame.CoolantTemp = collection._CoolantTemp(FF_CoolTemp);
        MX10FreezeFrame.PctTorque = collection._PctTorque(FF_PctTorque);
        MX10FreezeFrame.SPN = _SPN;
        MX10FreezeFrame.FMI = _FMI;

        return MX10FreezeFrame;
    }

}
