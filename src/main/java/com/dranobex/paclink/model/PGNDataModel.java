/*
 * Caches parameter group data received per pair of group number and source address, reassembles
 * multi-packet transfers, and answers which group and which source addresses serve each PID. Each
 * constructor rebuilds the static tables that all instances share: request, RTS and BAM lists,
 * PID-to-source lists with an R1-firmware override, and a PID-to-group map. AddSourcePGN stores
 * incoming frames in the static SourcePGNs table under its lock and posts a success message to the
 * Handler once a group's data is complete. GetMessageData and MessageDataExists read the same
 * table under the same lock, and CleanPGNs empties it.
 */
package com.dranobex.paclink.model;

import android.os.Handler;
import android.util.Log;

import com.dranobex.paclink.controller.PGNDirectory.PGNs;
import com.dranobex.paclink.controller.PIDDirectory.PID;
import com.dranobex.paclink.controller.messagecontroller.MessageReceiverCommon;
import com.dranobex.paclink.transferdata.Source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class PGNDataModel {
    private static final String TAG = "PGNDataModel";
    private static final Boolean DEBUG = false;
    /**
     * Key is the decimal group number followed by the signed source byte, so group 65260 from
     * source 0xFF is stored as "65260-1"; every lookup must build the key the same way.
     */
    public static Hashtable<String, SourcePGN> SourcePGNs = new Hashtable<String, SourcePGN>();
    public static ArrayList<PGNs> OnRequestPGNs;
    public static ArrayList<PGNs> RTSPGNs;
    public static ArrayList<PGNs> BAMPGNs;
    public static PIDSources PidSources;
    public static PIDSources FirmwareR1DependentPidSources;
    /**
     * Stays null until the first instance is constructed, which is why IsValid and getPGN check
     * for null.
     */
    private static Hashtable<PID, PGNs> PidPGNs;
    private Handler mListener;
    IAdaptorState mDeviceInfo;

    public PGNDataModel(Handler listener, IAdaptorState deviceInfo) {
        mListener = listener;
        mDeviceInfo = deviceInfo;
        // Each construction reassigns all the static tables, replacing the ones seen by every
        // other instance.
        InitializePGNs();
    }

    /**
     * Tries three tiers: the R1-only list when the adaptor reports R1 firmware, then the general
     * list, then a single Global entry, so the result is never null or empty. Example: VIN yields
     * [0x0, 0x31]; a PID listed nowhere yields [Source.Global].
     */
    public ArrayList<Integer> getSources(PID pid) {
        ArrayList<Integer> sources = null;

        if (mDeviceInfo.FirmwareVersion().equals(IAdaptorState.ADAPTER_RELEASE_R1)) {
            sources = FirmwareR1DependentPidSources.Sources(pid);
        }

        if (sources == null || sources.size() == 0)
            sources = PidSources.Sources(pid);

        if (sources == null || sources.size() == 0) {
            sources = new ArrayList<Integer>();
            sources.add(Source.Global);
        }

        return sources;
    }

    public static boolean IsValid(PID Pid) {
        return (PidPGNs != null) ? PidPGNs.containsKey(Pid) : false;
    }

    public static PGNs getPGN(PID Pid) {
        return (PidPGNs != null) ? PidPGNs.get(Pid) : null;
    }

    /**
     * Numeric codes 0, 1 and 2 for plain, RTS and BAM requests, read back through getValue.
     */
    public enum RequestedTypes {
        Normal(0), RTS(1), BAM(2);
        private int type;

        RequestedTypes(int type) {
            this.type = type;
        }

        public int getValue() {
            return type;
        }
    }

    private void InitializePGNs() {
        OnRequestPGNs = new ArrayList<PGNs>();
        OnRequestPGNs.add(PGNs.AfterTreatment1);
        OnRequestPGNs.add(PGNs.GaseousFuelConsumption);
        OnRequestPGNs.add(PGNs.FuelInformation);
        OnRequestPGNs.add(PGNs.IdleOperation);
        OnRequestPGNs.add(PGNs.EngineHoursRevolutions);
        OnRequestPGNs.add(PGNs.FuelConsumption);
        OnRequestPGNs.add(PGNs.ComponentId);
        OnRequestPGNs.add(PGNs.SoftwareId);
        OnRequestPGNs.add(PGNs.VehicleId);
        OnRequestPGNs.add(PGNs.DM21);
        OnRequestPGNs.add(PGNs.DM23);
        OnRequestPGNs.add(PGNs.DM2);
        OnRequestPGNs.add(PGNs.DM4);
        OnRequestPGNs.add(PGNs.DM5);
        OnRequestPGNs.add(PGNs.DM1);

        // A group may sit in more than one list: ComponentId, SoftwareId, VehicleId, DM2 and DM4
        // are also on-request groups, as is DM1 in the BAM list.
        RTSPGNs = new ArrayList<PGNs>();
        RTSPGNs.add(PGNs.ComponentId);
        RTSPGNs.add(PGNs.SoftwareId);
        RTSPGNs.add(PGNs.VehicleId);
        RTSPGNs.add(PGNs.DM2);
        RTSPGNs.add(PGNs.DM4);
        RTSPGNs.add(PGNs.VehicleDist);
        RTSPGNs.add(PGNs.AftertreatmentTripSCRServiceInfoV2);
        RTSPGNs.add(PGNs.AftertreatmentV2TripInfo);
        RTSPGNs.add(PGNs.AftertreatmentV1TripInfo);

        BAMPGNs = new ArrayList<PGNs>();
        BAMPGNs.add(PGNs.DM1);

        // Entries are appended in order and duplicates are allowed, so a PID listed more than
        // once, such as VIN or InActiveFaults, gets every listed source back from Sources in
        // insertion order.
        PidSources = new PIDSources();
        PidSources.Add(PID.EngineId, 0x0);            //EngineId
        PidSources.Add(PID.CabId, 0x31);            //TsmId/CabId
        PidSources.Add(PID.TransId, 0x3);            //TransId
        PidSources.Add(PID.BrakesId, 0x0B);        //BrakesId

        PidSources.Add(PID.EngineSoftwareId, 0x0);            //EngineSwId
        PidSources.Add(PID.CabSoftwareId, 0x31);            //TsmSwId/CabSwId
        PidSources.Add(PID.TransSoftwareId, 0x3);            //TransSwId
        PidSources.Add(PID.BrakesSoftwareId, 0x0B);        //BrakesSwId

        PidSources.Add(PID.VIN, 0x0);
        PidSources.Add(PID.VIN, 0x31);            //getting VIN from TSM

        PidSources.Add(PID.ActiveFaults, 0xFF);
        PidSources.Add(PID.ActiveAndPrevActiveCount, 0xFF);
        PidSources.Add(PID.DistanceWithMIL, 0xFF);
        PidSources.Add(PID.InActiveFaults, 0x0);

        PidSources.Add(PID.InActiveFaults, 0x31);
        PidSources.Add(PID.InActiveFaults, 0x03);
        PidSources.Add(PID.InActiveFaults, 0x0B);
        PidSources.Add(PID.InActiveFaults, 0xFF);

        PidSources.Add(PID.EmissionRelatedPreviouslyActive, 0xFF);
        PidSources.Add(PID.FreezeFrames, 0x0);
        PidSources.Add(PID.FreezeFrames, 0x31);
        PidSources.Add(PID.FreezeFrames, 0x3);
        PidSources.Add(PID.FreezeFrames, 0x0B);

        // Consulted first on R1 firmware: ActiveFaults and EmissionRelatedPreviouslyActive are
        // then requested from four individual sources instead of the 0xFF entry in the general
        // list.
        FirmwareR1DependentPidSources = new PIDSources();
        FirmwareR1DependentPidSources.Add(PID.ActiveFaults, 0x0);
        FirmwareR1DependentPidSources.Add(PID.ActiveFaults, 0x31);
        FirmwareR1DependentPidSources.Add(PID.ActiveFaults, 0x3);
        FirmwareR1DependentPidSources.Add(PID.ActiveFaults, 0x0B);

        FirmwareR1DependentPidSources.Add(PID.EmissionRelatedPreviouslyActive, 0x0);
        FirmwareR1DependentPidSources.Add(PID.EmissionRelatedPreviouslyActive, 0x31);
        FirmwareR1DependentPidSources.Add(PID.EmissionRelatedPreviouslyActive, 0x3);
        FirmwareR1DependentPidSources.Add(PID.EmissionRelatedPreviouslyActive, 0x0B);

        // Several PIDs share one group, so IsValid and getPGN resolve a PID to the group whose
        // data carries it; a PID absent from this map is not valid.
        PidPGNs = new Hashtable<PID, PGNs>();
        PidPGNs.put(PID.RPM, PGNs.EEC1);
        PidPGNs.put(PID.PctTorque, PGNs.EEC1);
        PidPGNs.put(PID.DrvPctTorque, PGNs.EEC1);

        PidPGNs.put(PID.PctLoad, PGNs.EEC2);
        PidPGNs.put(PID.AccPedPos, PGNs.EEC2);

        PidPGNs.put(PID.Distance, PGNs.VehicleDist);
        PidPGNs.put(PID.HiResDistance, PGNs.HiResVehicleDist);
        PidPGNs.put(PID.Odometer, PGNs.HiResVehicleDist);
        PidPGNs.put(PID.IdleHrs, PGNs.IdleOperation);
        PidPGNs.put(PID.IdleFuelUsed, PGNs.IdleOperation);
        PidPGNs.put(PID.TotalHrs, PGNs.EngineHoursRevolutions);

        PidPGNs.put(PID.FuelUsed, PGNs.FuelConsumption);
        PidPGNs.put(PID.GaseousFuelUsed, PGNs.GaseousFuelConsumption);
        PidPGNs.put(PID.CatalystTank, PGNs.CatalystTank);
        PidPGNs.put(PID.AfterTreatment1Data, PGNs.AfterTreatment1);
        PidPGNs.put(PID.OilTemp, PGNs.EngineTemp);
        PidPGNs.put(PID.CoolantTemp, PGNs.EngineTemp);

        PidPGNs.put(PID.OilPressure, PGNs.EngineFluidLevPres);
        PidPGNs.put(PID.CoolantLevel, PGNs.EngineFluidLevPres);

        PidPGNs.put(PID.VehSpeed, PGNs.CruiseControlVehSpeed);
        PidPGNs.put(PID.CruiseControl, PGNs.CruiseControlVehSpeed);
        PidPGNs.put(PID.BrakeSwitch, PGNs.CruiseControlVehSpeed);
        PidPGNs.put(PID.ClutchSwitch, PGNs.CruiseControlVehSpeed);
        PidPGNs.put(PID.ParkingBrake, PGNs.CruiseControlVehSpeed);
        PidPGNs.put(PID.FanState, PGNs.FanDrive);

        PidPGNs.put(PID.FuelRate, PGNs.FuelEconomy);
        PidPGNs.put(PID.InstFuelEcon, PGNs.FuelEconomy);
        PidPGNs.put(PID.AvgFuelEcon, PGNs.FuelEconomy);
        PidPGNs.put(PID.ThrottlePos, PGNs.FuelEconomy);

        PidPGNs.put(PID.BarPressure, PGNs.AmbientConditions);
        PidPGNs.put(PID.IntakeTemp, PGNs.InletExhaustCond);
        PidPGNs.put(PID.IntakePressure, PGNs.InletExhaustCond);

        PidPGNs.put(PID.Charging, PGNs.VehicleElectricalPower);

        PidPGNs.put(PID.RegenForce, PGNs.CabMessage);
        PidPGNs.put(PID.RegenInhibit, PGNs.CabMessage);

        PidPGNs.put(PID.FuelLevel, PGNs.DashDisplay);
        PidPGNs.put(PID.TransTemp, PGNs.TransmissionFluids);
        PidPGNs.put(PID.BrakeAirPressure, PGNs.Brakes);
        PidPGNs.put(PID.AirPressure, PGNs.AirPressure);

        PidPGNs.put(PID.EngineId, PGNs.ComponentId);
        PidPGNs.put(PID.CabId, PGNs.ComponentId);
        PidPGNs.put(PID.TransId, PGNs.ComponentId);
        PidPGNs.put(PID.BrakesId, PGNs.ComponentId);
        PidPGNs.put(PID.EngineSoftwareId, PGNs.SoftwareId);
        PidPGNs.put(PID.CabSoftwareId, PGNs.SoftwareId);
        PidPGNs.put(PID.TransSoftwareId, PGNs.SoftwareId);
        PidPGNs.put(PID.BrakesSoftwareId, PGNs.SoftwareId);
        PidPGNs.put(PID.VIN, PGNs.VehicleId);
        PidPGNs.put(PID.ActiveFaults, PGNs.DM1);
        PidPGNs.put(PID.InActiveFaults, PGNs.DM2);
        PidPGNs.put(PID.ResetAllPAFaults, PGNs.DM3);
        PidPGNs.put(PID.EmissionRelatedPreviouslyActive, PGNs.DM23);
        PidPGNs.put(PID.ActiveAndPrevActiveCount, PGNs.DM5);
        PidPGNs.put(PID.DistanceWithMIL, PGNs.DM21);
        PidPGNs.put(PID.FreezeFrames, PGNs.DM4);
    }


    /**
     * Handles one frame. A single-frame group (nofPackets 1) copies the first 8 bytes of
     * messageData and signals at once. Otherwise packetNo is 1-based, each frame's payload starts
     * at messageData[1], bytes land in a buffer sized by dataLength, and the Handler is signalled
     * only when the received count reaches nofPackets. Returns false for frames that are logged
     * and dropped; any exception is rethrown.
     */
    public synchronized boolean AddSourcePGN(int pgn, byte source, byte packetNo, byte nofPackets, int dataLength, byte[] messageData) throws Exception {
        try {
            boolean result;
            SourcePGN item;
            if (DEBUG)
                Log.d(TAG + ":", "Packet pgn = " + pgn + ",source=" + source + ",PacketNo=" + packetNo + ",dataLength=" + dataLength + ", NofPackets=" + nofPackets + ", messageData.length =" + messageData.length);
            synchronized (SourcePGNs) {
                // Holding the table lock across lookup, insert and buffer update keeps frames for
                // one key from interleaving with each other or with readers.
                item = SourcePGNs.get(Integer.toString(pgn) + Byte.toString(source));
                if (item == null) {
                    item = new SourcePGN();
                    item.pgn = pgn;
                    item.source = source;
                    // dataLength is recorded only when the entry is first created; later calls for
                    // the same key do not change it.
                    item.dataLength = dataLength;
                    item.setBufferingState(SourcePGN.BUFFERING_NOT_STARTED);
                    item.setAvailableState(SourcePGN.AVAILBILITY_NO);

                    SourcePGNs.put(Integer.toString(pgn) + Byte.toString(source), item);
                }
                if (nofPackets == 1) {
                    item.messageData = new byte[8];
                    // Needs messageData to hold at least 8 bytes; a shorter array throws, and the
                    // exception reaches the caller.
                    System.arraycopy(messageData, 0, item.messageData, 0, 8);
                    item.setAvailableState(SourcePGN.AVAILBILITY_YES);

                    // 64: data available for this pgn/source
                    mListener.obtainMessage(MessageReceiverCommon.HANDLE_MESSAGING_PGN_RESPONSE_SUCCESS, pgn, source & 0xFF).sendToTarget();
                    result = true;
                } else {
                    // A fresh buffer starts only when no transfer is running, so a new transfer
                    // after completion replaces the old buffer, while frames arriving during a
                    // running transfer keep filling the current one.
                    if (item.getBufferingState() == SourcePGN.BUFFERING_NOT_STARTED || item.getBufferingState() == SourcePGN.BUFFERING_COMPLETED) {
                        item.setBufferingState(SourcePGN.BUFFERING_RUNNING);

                        item.buffer = item.new Buffer();
                        item.buffer.NofTotalPackets = nofPackets;
                        item.buffer.buffer = new byte[Math.max(item.dataLength, 0)];
                        item.buffer.NofReceivedPackets = 0;
                        // Each packet carries seven payload bytes. Example: 3 packets carry at
                        // most 21 bytes, so a dataLength of 25 is logged as inconsistent but still
                        // buffered.
                        if ((item.buffer.NofTotalPackets * 7) < item.dataLength)
                            Log.e(TAG, "AddSourcePGN = value length is less than num of packet info, please check");
                    }
                    SourcePGN.Buffer buffer = item.buffer;
                    if (buffer == null) {
                        Log.e(TAG, "null check failed");
                        result = false;
                    } else {
                        // each multi-packet frame carries 7 data bytes after the sequence number
                        int snip = 7;
                        // Offset comes from the packet number. Example with dataLength 20: packet
                        // 3 gives buffLen 14, and since 14 + 7 exceeds 20 the last snip is cut to
                        // 6.
                        int buffLen = (packetNo - 1) * snip;
                        if ((buffLen + snip) > item.dataLength)
                            snip = item.dataLength - buffLen;
                        // snip drops to zero or below when the packet number points past
                        // dataLength; for example, packet 4 of a 20-byte transfer gives 20 - 21 =
                        // -1.
                        if (snip <= 0 || snip > 8) {
                            Log.e(TAG, "AddSourcePGN : Looks like value is invalid..ignored, Please check this..");
                            result = false;
                        } else if (buffLen < 0 || (buffLen + snip) > buffer.buffer.length || messageData.length < snip + 1) {
                            Log.e(TAG, "AddSourcePGN : Incorrect Packet No.. ignored, Please check this..");
                            result = false;
                        } else {
                            System.arraycopy(messageData, 1, buffer.buffer, buffLen, snip);
                            buffer.NofReceivedPackets++;
                            // Completion compares counts of accepted frames with the announced
                            // total; it does not track which packet numbers arrived.
                            if (item.getBufferingState() == SourcePGN.BUFFERING_RUNNING && buffer.NofTotalPackets == buffer.NofReceivedPackets) {
                                item.setBufferingState(SourcePGN.BUFFERING_COMPLETED);
                                item.setAvailableState(SourcePGN.AVAILBILITY_YES);
                                // On completion messageData takes the buffer array itself, and
                                // item.buffer is cleared below so the next transfer starts a new
                                // one.
                                if (!Arrays.equals(buffer.buffer, item.messageData)) {
                                    item.messageData = buffer.buffer;
                                    if (DEBUG)
                                        Log.d(TAG, "AddSourcePGN = Data copied");
                                }
                                // The source argument is masked with 0xFF, so address 0xFF arrives
                                // as 255 rather than -1.
                                mListener.obtainMessage(MessageReceiverCommon.HANDLE_MESSAGING_PGN_RESPONSE_SUCCESS, pgn, source & 0xFF).sendToTarget();
                                item.buffer = null;
                            }
                            result = true;
                        }
                    }
                }
                return result;
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Defaults the source address to 0.
     */
    public byte[] GetMessageData(PGNs PGN) {
        return GetMessageData(PGN, 0);
    }

    public byte[] GetMessageData(PGNs pgnEnum, int source) {
        int pgn = pgnEnum.getValue();
        return GetMessageData(pgn, source);
    }

    /**
     * Returns eight 0xFF bytes when no entry exists. When an entry exists its stored array is
     * returned as is, and that array is empty for an entry whose data has not yet arrived. The
     * source is cast to byte to match the key built by AddSourcePGN.
     */
    public byte[] GetMessageData(int PGN, int Source) {
        byte[] MessageData = new byte[8];
        Arrays.fill(MessageData, (byte) 0xFF);
        try {
            synchronized (SourcePGNs) {
                SourcePGN pgn = SourcePGNs.get(Integer.toString(PGN) + Byte.toString((byte) Source));
                if (pgn != null) {
                    MessageData = pgn.messageData;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "GetMessageData : unexpected exception, please check " + e.getMessage());

        }
        return MessageData;
    }

    /**
     * True only once an entry's availability is YES; an entry created by a partial transfer still
     * reports false.
     */
    public boolean MessageDataExists(int pgnId, int sourceId) {
        boolean result = false;
        synchronized (SourcePGNs) {
            SourcePGN pgn = SourcePGNs.get(Integer.toString(pgnId) + Byte.toString((byte) sourceId));
            if (pgn != null)
                if (pgn.getAvailableState() == SourcePGN.AVAILBILITY_YES)
                    result = true;
        }
        return result;
    }

    public boolean MessageDataExists(PGNs pgnEnum, int source) {
        int pgn = pgnEnum.getValue();

        return MessageDataExists(pgn, source);
    }

    /**
     * Does nothing when CleanAll is false.
     */
    public void CleanPGNs(boolean CleanAll) {
        if (CleanAll)
            SourcePGNs.clear();
    }

    /**
     * Example of the packed dataState: RUNNING (1) with YES (16) stores 17, so getBufferingState
     * returns 1 and getAvailableState returns 16. Each setter masks off the other nibble, so
     * setting one state never disturbs the other.
     */
    public final static class SourcePGN {
        // buffering state, low nibble of dataState
        public static int BUFFERING_NOT_STARTED = 0;
        public static int BUFFERING_RUNNING = 1;
        public static int BUFFERING_COMPLETED = 2;
        // availability state, high nibble of dataState
        public static int AVAILBILITY_YES = 16;
        public static int AVAILBILITY_NO = 32;
        public int pgn;
        public byte source;
        public int dataLength;
        public byte[] messageData = new byte[0];
        public Buffer buffer;
        private int dataState;

        public int getAvailableState() {
            return ((dataState & 0xF0));
        }
        public void setAvailableState(int availableState) {
            dataState = (dataState & 0x0F) | (availableState & 0xF0);
        }
        public int getBufferingState() {
            return (dataState & 0x0F);
        }
        public void setBufferingState(int bufferState) {
            dataState = (dataState & 0xF0) | (bufferState & 0x0F);
        }

        /**
         * Inner (non-static) class, so it is created through an existing entry as item.new
         * Buffer().
         */
        public class Buffer {
            public byte[] buffer = new byte[0];
            public byte NofTotalPackets;
            public byte NofReceivedPackets;

        }
    }

    /**
     * Flat list of PID and source pairs. Lookups scan it linearly and compare PIDs by identity,
     * and Sources returns an empty list, never null, when nothing matches.
     */
    public final static class PIDSources {
        ArrayList<PIDSource> PidSources;

        public PIDSources() {
            PidSources = new ArrayList<PIDSource>();
        }

        public void Add(PID Pid, int Source) {
            PidSources.add(new PIDSource(Pid, Source));
        }

        public Boolean Contains(PID Pid) {
            for (PIDSource pidSource : PidSources)
                if (pidSource.PID == Pid)
                    return true;
            return false;
        }

        public ArrayList<Integer> Sources(PID Pid) {
            ArrayList<Integer> sources = new ArrayList<Integer>();
            for (PIDSource pidSource : PidSources)
                if (pidSource.PID == Pid)
                    sources.add(pidSource.Source);

            return sources;
        }

    }

    public final static class PIDSource {
        public PID PID;
        public int Source;

        public PIDSource(PID Pid, int Source) {
            PID = Pid;
            this.Source = Source;
        }
    }
}
