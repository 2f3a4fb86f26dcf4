/*
 * Encodes a one-shot legacy adaptor request for a set of PIDs, turning PGN-backed PIDs into
 * per-source PGN entries. build hands the PID array stored by the constructor to convertPidPGNs.
 * That method reads source addresses from the PGNDataModel instance and uses the static PGN sets
 * on PGNDataModel to classify each PGN. The output starts with the plain PIDs as single bytes.
 * Only if some PID maps to a PGN does it append a RequestPGNs marker, a count byte and five-byte
 * entries.
 */
package com.dranobex.paclink.controller.messagecontroller.legacy;

import com.dranobex.paclink.controller.PGNDirectory;
import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.controller.messagecontroller.IAdaptorRequestBuilder;
import com.dranobex.paclink.controller.messagecontroller.MessageReceiverCommon;
import com.dranobex.paclink.helper.Helper;
import com.dranobex.paclink.model.PGNDataModel;

import java.util.ArrayList;

public class LegacyPGNRequestBuilder implements IAdaptorRequestBuilder {
    private final boolean DEBUG = false;
    private final String TAG = LegacyPGNRequestBuilder.class.getSimpleName();
    private PGNDataModel mPGNModel;
    private PIDDirectory.PID[] mPids;

    public LegacyPGNRequestBuilder(PGNDataModel PGNModel, PIDDirectory.PID[] Pids) {
        mPGNModel = PGNModel;
        mPids = Pids;
    }

    @Override
    public byte[] build() {
        return convertPidPGNs(mPids);
    }

    private byte[] convertPidPGNs(PIDDirectory.PID[] Pids) {
        // Starts as the number of PGN-backed PIDs and is later raised by extra sources, because it
        // is written as the count byte once both passes finish.
        byte NofPGNs = 0;

        ArrayList<Byte> PidArray = new ArrayList<Byte>();

        //iterate to get PIDs
        for (PIDDirectory.PID Pid: Pids) {
            // PIDs rejected by PGNDataModel.IsValid go out as their own one-byte value ahead of
            // the marker; the others are only counted here and encoded after it.
            if (!PGNDataModel.IsValid(Pid)) {
                PidArray.add((byte)Pid.getValue());
            }
            else {
                NofPGNs++;
            }
        }

        //iterate to get PGNs
        if (NofPGNs > 0) {
            PidArray.add((byte) MessageReceiverCommon.PIDCommands.RequestPGNs.getValue());

            //Get number of PGNs (based on sources) to be sent
            for (PIDDirectory.PID Pid: Pids) {
                // A PID with several sources yields one entry per source, so each source beyond
                // the first adds one. For example, two PGN PIDs with three sources and one source
                // give 2 + 2 = 4.
                int NofPidSources = mPGNModel.getSources(Pid).size();
                if (NofPidSources > 1) {
                    NofPGNs += NofPidSources - 1;
                }
            }

            PidArray.add(NofPGNs);

            for (PIDDirectory.PID Pid: Pids) {
                if (PGNDataModel.IsValid(Pid)) {
                    PGNDirectory.PGNs PGN = PGNDataModel.getPGN(Pid);
                    if (!(PidArray.contains(PGN))) {
                        byte Type;
                        // The RTS set is checked before BAM, so a PGN listed in both is sent as
                        // RTS.
                        if (PGNDataModel.RTSPGNs.contains(PGN)) {
                            Type = (byte)PGNDataModel.RequestedTypes.RTS.getValue();
                        }
                        else if (PGNDataModel.BAMPGNs.contains(PGN)) {
                            Type = (byte)PGNDataModel.RequestedTypes.BAM.getValue();
                        }
                        else {
                            Type = (byte)PGNDataModel.RequestedTypes.Normal.getValue();
                        }

                        byte OnRequest;
                        // BAM PGNs are always flagged on-request, while the other types follow
                        // membership in OnRequestPGNs.
                        if (Type == (byte)PGNDataModel.RequestedTypes.BAM.getValue()) {
                            OnRequest = Helper.Bool2Byte(true);
                        }
                        else {
                            OnRequest = Helper.Bool2Byte(PGNDataModel.OnRequestPGNs.contains(PGN));
                        }
                        // The PGN value is split into two bytes once and reused for every source
                        // entry, in the order Short2Bytes returns them.
                        byte[] PGNBytes = Helper.Short2Bytes(PGN.getValue());
                        // Each source produces five bytes: type, source address narrowed to a
                        // byte, on-request flag and the two PGN bytes.
                        for (Integer Source: mPGNModel.getSources(Pid)) {
                            PidArray.add(Type);
                            PidArray.add(Source.byteValue());
                            PidArray.add(OnRequest);
                            PidArray.add(PGNBytes[0]);
                            PidArray.add(PGNBytes[1]);
                        }
                    }
                }
            }
        }

        // Unboxes the collected bytes into the array returned to build.
        byte[] PidBytes = new byte[PidArray.size()];
        for(int i = 0; i < PidBytes.length; i++)
        {
            PidBytes[i] = PidArray.get(i);
        }

        return PidBytes;
    }
}
