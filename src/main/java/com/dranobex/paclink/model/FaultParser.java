package com.dranobex.paclink.model;

import android.util.Log;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.controller.PGNDirectory;
import com.dranobex.paclink.transferdata.DTC;
import com.dranobex.paclink.transferdata.FaultInfo;
import com.dranobex.paclink.transferdata.FaultItem;
import com.dranobex.paclink.transferdata.Source;

import java.util.ArrayList;

public class FaultParser {
    private PGNDataModel mStorage;
    private IPGNRoutineCollection mCollection;
    private FaultDescriptor mFaultDescriptor;

    /**
     * Initializes a new instance of the FaultParser class
     *
     * @param dataStorage storage
     * @param descriptor  descriptor
     */
    public FaultParser(IPGNRoutineCollection collection, PGNDataModel dataStorage, FaultDescriptor descriptor) {
        mStorage = dataStorage;
        mFaultDescriptor = descriptor;
        mCollection = collection;
    }

    /**
     * Method to get the active trouble codes storage
     *
     * @return active trouble codes list
     */
    public FaultInfo[] getAllActive() {
        return getAll(PGNDirectory.PGNs.DM1);
    }

    /**
     * Method get the inactive trouble codes storage
     *
     * @return inactive trouble codes list
     */
    public FaultInfo[] getAllInactive() {
        return getAll(PGNDirectory.PGNs.DM2);
    }

    /**
     * @return previously active codes list
     */
    public FaultInfo[] getAllPreviouslyActive() {
        return getAll(PGNDirectory.PGNs.DM23);
    }

    /**
     * Method to get all faults from one PGN
     *
     * @param pgn pgn
     * @return list of faults from the PGN
     */
    private FaultInfo[] getAll(PGNDirectory.PGNs pgn) {
        ArrayList<FaultInfo> array;
        FaultInfo fault;
        array = new ArrayList<FaultInfo>();

        for (int source : Source.getSources()) {
            byte[] faultCodes = mStorage.GetMessageData(pgn, source);
            if (faultCodes == null) {
                continue;
            }
            fault = Update(faultCodes, source);
            if (fault != null) {
                array.add(fault);
            }
        }
        return array.toArray(new FaultInfo[array.size()]);
    }

    /**
     * @param pgn  pgn
     * @param Code source address
     * @return FaultInfo
     */
    public FaultInfo get(int pgn, int Code) {
        FaultInfo faultInfo = null;
        if ((pgn == PGNDirectory.PGNs.DM1.getValue()) || (pgn == PGNDirectory.PGNs.DM2.getValue()) || (pgn == PGNDirectory.PGNs.DM23.getValue())) {
            byte[] faultCodes;
            faultCodes = mStorage.GetMessageData(pgn, Code);
            if (faultCodes != null) {
                faultInfo = Update(faultCodes, Code);
            }
        }
        return faultInfo;
    }

    /**
     * @param faultCodes fault codes
     * @param sourceCode source code
     * @return FaultInfo
     */
    private FaultInfo Update(byte[] faultCodes, int sourceCode) {

        int noFaults = GetFaultCount(faultCodes);
        FaultInfo current = null;
        if (noFaults != 0) {
            byte[] faultData;
            byte[] infoData = new byte[2];
            int index = 2;
            faultData = new byte[4];
            infoData[0] = faultCodes[0];
            infoData[1] = faultCodes[1];

            Log.d("PGNCollection , ", "no of Faults = " + noFaults);

            for (int fi = 0; fi < noFaults; fi++) {
                System.arraycopy(faultCodes, index, faultData, 0, 4);
                if (ValidFault(faultData)) {
                    if (current == null) {
                        current = new FaultInfo();
                        current.source = mFaultDescriptor.getSource(sourceCode);
                    }
                    if (!FaultNullCheck(faultData)) {
                        current.mItems.add(getItem(sourceCode, faultCodes, faultData));
                    }
                }
                index += 4;
            }
        }
        return current;
    }

    /**
     * @param FaultData fault data
     * @return true if everything is NULL
     */
    private boolean FaultNullCheck(byte[] FaultData) {
        boolean rVal = false;

        if ((FaultData[0] != 0) || (FaultData[1] != 0) || (FaultData[2] != 0)) {
            rVal = false;
        } else {
            rVal = true;
            Log.d("PGNCollection ", "FaultNullCheck: NO FAULT, all zero");
        }
        return rVal;
    }

    /**
     * @param FaultData fault data
     * @return true if valid fault
     */
    private boolean ValidFault(byte[] FaultData) {
        boolean rVal;
        if ((FaultData[0] == (byte) 0xFF) && (FaultData[1] == (byte) 0xFF) && (FaultData[2] == (byte) 0xFF) && (FaultData[3] == (byte) 0xFF)) {
            rVal = false;
        } else {
            rVal = true;
        }
        return rVal;
    }

    /**
     * @param faultCodes fault codes
     * @return fault count
     */
    private int GetFaultCount(byte[] faultCodes) {
        int rVal = 0;

        if (faultCodes.length <= 0) {
            rVal = 0;
        } else {
            rVal = (faultCodes.length - 2) / 4;
        }
        return rVal;
    }

    /**
     * @param source    source address
     * @param FaultInfo complete fault message data
     * @param FaultData the four bytes of one fault
     * @return the fault item with code and description
     */
    private FaultItem getItem(int source, byte[] FaultInfo, byte[] FaultData) {
        FaultItem item = new FaultItem();
        DTC dtc = new DTC(FaultData);

        // Set standard values
        item.mSPN = dtc.SPN;
        item.mFMI = dtc.FMI;
        item.mFaultCount = dtc.Occurrence;

        // Pre-set the unknown values
        item.mCode = "";
        item.mDescription = "";

        int i;
        boolean outcome = false;

        if (mCollection.IsMX10() | mCollection.IsMX13()) {
            for (i = 0; i < mFaultDescriptor.mMXDescriptions.length; i++) {
                outcome = true;
                outcome &= dtc.SPN == mFaultDescriptor.mMXDescriptions[i].SPN;
                outcome &= dtc.FMI == mFaultDescriptor.mMXDescriptions[i].FMI;
                if (outcome) {
                    item.mCode = mFaultDescriptor.mMXDescriptions[i].Code;
                    item.mDescription = mFaultDescriptor.mMXDescriptions[i].Text;
                    break;
                }
            }
        }

        if (item.mDescription.equals("") && mCollection.IsKW() | mCollection.IsPB()) {
            // Retrieve the fault from Namux's FaultCodes List
            for (i = 0; i < mFaultDescriptor.mNamuxDescriptions.length; i++) {
                outcome = true;
                outcome &= dtc.SPN == mFaultDescriptor.mNamuxDescriptions[i].SPN;
                outcome &= dtc.FMI == mFaultDescriptor.mNamuxDescriptions[i].FMI;
                if (outcome) {
                    item.mDescription = mFaultDescriptor.mNamuxDescriptions[i].Text;
                    break;
                }
            }
        }

        if (item.mDescription.equals("") && mCollection.IsKW() | mCollection.IsPB()) {
            // Retrieve the fault from the Display's FaultCodes List
            for (i = 0; i < mFaultDescriptor.mDisplayDescriptions.length; i++) {
                outcome = true;
                outcome &= dtc.SPN == mFaultDescriptor.mDisplayDescriptions[i].SPN;
                outcome &= dtc.FMI == mFaultDescriptor.mDisplayDescriptions[i].FMI;
                if (outcome) {
                    item.mCode = mFaultDescriptor.mDisplayDescriptions[i].Code;
                    item.mDescription = mFaultDescriptor.mDisplayDescriptions[i].Text;
                    break;
                }
            }
        }

        if (item.mDescription.equals("")) {
            // Retrieve the fault from the J1939 list, extended by the FMI text
            for (i = 0; i < mFaultDescriptor.mJ1939Descriptions.length; i++) {
                if ((mFaultDescriptor.mFaultFMIs == null) || dtc.SPN != mFaultDescriptor.mJ1939Descriptions[i].SPN) {
                    continue;
                }

                item.mDescription = mFaultDescriptor.mJ1939Descriptions[i].Text;

                for (int j = 0; j < mFaultDescriptor.mFaultFMIs.length; j++) {
                    if (dtc.FMI == mFaultDescriptor.mFaultFMIs[j].FMI) {
                        item.mDescription += ". " + mFaultDescriptor.mFaultFMIs[j].Text + ".";
                        break;
                    }
                }
                break;
            }
        }

        if (item.mCode == null || item.mCode.equals("")) {
            item.mCode = dtc.Code();
        }

        if (item.mDescription == null || item.mDescription.equals("")) {
            item.mDescription = "not listed ..";
        }

        return item;
    }
}
