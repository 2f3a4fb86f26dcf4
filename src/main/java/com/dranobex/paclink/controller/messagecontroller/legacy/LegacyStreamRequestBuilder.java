/*
 * Builds an AddStream request asking the adaptor to send a set of PIDs repeatedly under a stream
 * id and interval. build first converts the stored PIDs with convertPidPGNs into the same
 * plain-PID and PGN-entry layout used for one-shot requests. It then places the result, with the
 * id, interval and length, in a MessageReceiverCommon.PIDStream and serialises it. Finally it
 * prefixes the AddStream command byte. The PGNDataModel supplies the source addresses for
 * PGN-backed PIDs.
 */
package com.dranobex.paclink.controller.messagecontroller.legacy;

import com.dranobex.paclink.controller.PGNDirectory;
import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.controller.messagecontroller.IAdaptorRequestBuilder;
import com.dranobex.paclink.controller.messagecontroller.MessageReceiverCommon;
import com.dranobex.paclink.helper.Helper;
import com.dranobex.paclink.model.PGNDataModel;

import java.util.ArrayList;

public class LegacyStreamRequestBuilder implements IAdaptorRequestBuilder {
    PIDDirectory.PID[] mPIDs;
    private PGNDataModel mModel;
    private int mStreamId;
    private int mInterval;

    public LegacyStreamRequestBuilder(PGNDataModel Model, PIDDirectory.PID[] Pids, int StreamId, int Interval)
    {
        mModel = Model;
        mPIDs = Pids;
        mStreamId = StreamId;
        mInterval = Interval;
    }

    @Override
    public byte[] build()
    {

        MessageReceiverCommon.PIDStream PidStream = new MessageReceiverCommon.PIDStream();
        // The stream id and payload length are narrowed to bytes, while the interval is passed on
        // as an int.
        PidStream.StreamId = (byte) mStreamId;
        PidStream.Interval = mInterval;
        PidStream.Pids = convertPidPGNs(mPIDs);
        // Counts payload bytes, not PIDs, including the RequestPGNs marker, the count byte and the
        // five-byte entries.
        PidStream.PidsLen = (byte) PidStream.Pids.length;

        byte[] ReqStreamBytes = PidStream.ToByteArray();

        // Index 0 is reserved for the AddStream command, and the serialised stream is copied in
        // after it.
        byte[] DataStream = new byte[ReqStreamBytes.length+1];
        DataStream[0] = (byte) MessageReceiverCommon.PIDCommands.AddStream.getValue();
        System.arraycopy(ReqStreamBytes, 0, DataStream, 1, ReqStreamBytes.length);

        return DataStream;
    }

    private byte[] convertPidPGNs(PIDDirectory.PID[] Pids) {
        // Ends up as the PGN entry count: PGN-backed PIDs plus one per extra source.
        byte NofPGNs = 0;

        ArrayList<Byte> PidArray = new ArrayList<Byte>();

        //iterate to get PIDs
        for (PIDDirectory.PID Pid: Pids) {
            // PIDs with no PGN mapping become single bytes placed before any PGN section.
            if (!PGNDataModel.IsValid(Pid)) {
                PidArray.add((byte)Pid.getValue());
            }
            else {
                NofPGNs++;
            }
        }

        //iterate to get PGNs
        if (NofPGNs > 0) {
            PidArray.add((byte)MessageReceiverCommon.PIDCommands.RequestPGNs.getValue());

            //Get number of PGNs (based on sources) to be sent
            for (PIDDirectory.PID Pid: Pids) {
                // Adds one entry for each source past the first. For example, one plain PID plus
                // one PGN PID with two sources gives count 1 + 1 = 2 and a payload of 1 + 1 + 1 +
                // 2×5 = 13 bytes.
                int NofPidSources = mModel.getSources(Pid).size();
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
                        // RTS classification takes priority over BAM, and BAM PGNs are then forced
                        // on-request.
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
                        if (Type == (byte)PGNDataModel.RequestedTypes.BAM.getValue()) {
                            OnRequest = Helper.Bool2Byte(true);
                        }
                        else {
                            OnRequest = Helper.Bool2Byte(PGNDataModel.OnRequestPGNs.contains(PGN));
                        }
                        byte[] PGNBytes = Helper.Short2Bytes(PGN.getValue());
                        // Writes one five-byte entry per source address: type, source byte,
                        // on-request flag and the two PGN bytes.
                        for (Integer Source: mModel.getSources(Pid)) {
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

        // Copies the boxed list into a primitive array for PIDStream.Pids.
        byte[] PidBytes = new byte[PidArray.size()];
        for(int i = 0; i < PidBytes.length; i++)
        {
            PidBytes[i] = PidArray.get(i).byteValue();
        }

        return PidBytes;
    }
}
