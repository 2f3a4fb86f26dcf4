package com.dranobex.paclink.controller.messagecontroller;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.controller.PGNDirectory.PGNs;
import com.dranobex.paclink.helper.Const;
import com.dranobex.paclink.helper.Helper;
import com.dranobex.paclink.model.FaultDescriptor;
import com.dranobex.paclink.model.FaultParser;
import com.dranobex.paclink.model.FreezeFrames;
import com.dranobex.paclink.model.IAdaptorState;
import com.dranobex.paclink.model.Identification;
import com.dranobex.paclink.model.PGNDataModel;
import com.dranobex.paclink.transferdata.CruiseControlStates;
import com.dranobex.paclink.transferdata.FanStates;
import com.dranobex.paclink.transferdata.FaultInfo;
import com.dranobex.paclink.transferdata.FreezeFrame;
import com.dranobex.paclink.transferdata.Source;
import com.dranobex.paclink.transferdata.SwitchState;
import com.dranobex.paclink.view.PersistentStorage;

import java.util.ArrayList;

/**
 * Implementation(overriding) from the IPGNRoutineCollection Interface.
 * 
 * @see IPGNRoutineCollection
 * 
 */
public class PGNCollectionImplementation implements IPGNRoutineCollection {

    // VIN prefixes checked by IsKW
    private String KWVIN = "1XK,2XK,1NK,2NK,3WK,3BK,SFN,SBV";
    // VIN prefixes checked by IsPB
    private String PBVIN = "1XP,2XP,1NP,2NP,3WP,3BP,SFN,SBV";
    // The data model to pull data from
    private PGNDataModel mStorage;
    private FaultDescriptor mFaultDescriptor;
    // Fault Parser for parsing faults
    private FaultParser mFaultParser;

    private boolean mIsMetric;

    // HW device info
    private IAdaptorState mDeviceInfo = null;

    /**
     * Constructor that sets internal PGNDataModel and FaultDescription
     * 
     * @param storage The data model to pull data from
     * @param faultDescriptions Supported Fault Definitions
     */
    public PGNCollectionImplementation(PGNDataModel storage, FaultDescriptor faultDescriptions,
            IAdaptorState deviceInfo) {
        mStorage = storage;
        mFaultDescriptor = faultDescriptions;
        // FaultParser receives this before mDeviceInfo is assigned below.
        mFaultParser = new FaultParser(this, mStorage, mFaultDescriptor);

        // mIsMetric is read once here, so every method using it keeps the units in force at
        // construction. Only _Speed reads the setting again on each call.
        PersistentStorage ps = PersistentStorage.get(null);
        mIsMetric = ps.metric();

        mDeviceInfo = deviceInfo;
    }

    /**
     * Provides version information about the adaptor firmware.
     * 
     * @return Version string indicating the firmware version of the device
     */
    @Override
    public String AdaptorFirmwareVersion() {
        return mDeviceInfo.FirmwareVersion();
    }

    @Override
    public String AdaptorHardwareModel() {
        return mDeviceInfo.HardwareVersion();
    }

    @Override
    public String AdapterDate() {
        return mDeviceInfo.HWDate();
    }

    @Override
    public String AdapterHardwareID() {
        return mDeviceInfo.getDeviceId();
    }

    /**
     * Provides error codes about the adaptor firmware.
     * 
     * @return error message from the device
     */
    @Override
    public String AdaptorErrorMessage() {
        return mDeviceInfo.ErrorMessage();
    }

    /**
     * Indicates if CAN communication is available with the engine.
     * 
     * @return canStatus true if CAN is enabled
     */
    @Override
    public boolean CANAvailable() {
        // The CAN status is narrowed to a byte before Helper.CBool.
        return Helper.CBool((byte) mDeviceInfo.getCanStatus());
    }

    /**
     * Gets all the faults on the truck that are active.
     * 
     * @return Array of all active faults
     */
    @Override
    public FaultInfo[] getAllActive() {
        return mFaultParser.getAllActive();
    }

    /**
     * Gets all the faults on the truck that are not currently active but were once active.
     * 
     * @return Array of all inactive faults
     */
    @Override
    public FaultInfo[] getAllInactive() {
        return mFaultParser.getAllInactive();
    }

    @Override
    public FaultInfo[] getAllPreviouslyActive() {
        return mFaultParser.getAllPreviouslyActive();
    }

    /**
     * Returns the corresponding Fault object from the fault parser.
     * 
     * @param pgn The PGN to look up.
     * @param source The source address to look up.
     * @return Fault pulled from the data model
     */
    @Override
    public FaultInfo get(int pgn, int source) {
        return mFaultParser.get(pgn, source);
    }

    @Override
    public Identification ComponentInformation(int source) {
        // Builds a new Identification on each call. Engine, Cab, Transmission and Brakes use
        // sources 0, 49, 3 and 11.
        return new Identification(mStorage, source);
    }

    /**
     * Gets the engine identification.
     * 
     * @return engine identification information (make, serial, model)
     */
    @Override
    public Identification Engine() {
        return new Identification(mStorage, Source.Engine);
    }

    /**
     * Gets the cab identification.
     * 
     * @return Cab identification information (make, serial, model)
     */
    @Override
    public Identification Cab() {
        return new Identification(mStorage, Source.Cab);
    }

    /**
     * Gets the transmission identification.
     * 
     * @return Transmission identification information (make, serial, model)
     */
    @Override
    public Identification Transmission() {
        return new Identification(mStorage, Source.Transmission);
    }

    /**
     * Gets the brakes identification.
     * 
     * @return Brakes identification information (make, serial, model)
     */
    @Override
    public Identification Brakes() {
        return new Identification(mStorage, Source.Brakes);
    }

    /**
     * Indicates if the engine is an MX engine.
     * 
     * @return true if the engine is an MX engine
     */
    @Override
    public Boolean IsMX10() {
        // The make must start with PCAR and the model with MX, so every MX model, MX13 included,
        // counts here. This choice decides the button pairing in CruiseSetCoast and
        // CruiseResumeAccel.
        return (Engine().Make().startsWith("PCAR") && Engine().Model().startsWith("MX"));
    }

    /**
     * Indicates if the engine is an MX13.
     * 
     * @return true if the engine is an MX13
     */
    @Override
    public Boolean IsMX13() {
        return (Engine().Make().startsWith("PCAR") && Engine().Model().startsWith("MX13"));
    }

    @Override
    public Boolean IsKW() {
        if (VIN().length() < 3) {
            return false;
        }
        // The first three VIN characters are searched for in the comma-separated list. SFN and SBV
        // appear in both lists, so those VINs make IsKW and IsPB both true. A VIN shorter than
        // three characters is never a match.
        return KWVIN.indexOf(VIN().substring(0, 3)) >= 0;
    }

    @Override
    public Boolean IsPB() {
        if (VIN().length() < 3) {
            return false;
        }
        return PBVIN.indexOf(VIN().substring(0, 3)) >= 0;
    }

    /**
     * Indicates if the engine or cab VehicleId exists.
     * 
     * @return true if either Engine or Cab VIN exists
     */
    @Override
    public boolean VINExists() {
        return (EngineVINExists() || CabVINExists());
    }

    /**
     * Gets the engine VehicleId if it exists. If the engine VehicleId does not exist, this returns
     * the cab VehicleId if it exists. If neither exist, this returns an empty string.
     * 
     * @return engine VehicleId if it exists or otherwise the cab VehicleId if it exists or
     *         otherwise an empty string
     */
    @Override
    public String VIN() {
        // An empty engine VIN falls through to the cab VIN, which may itself be empty. Only the
        // string content decides this, not EngineVINExists.
        return (!"".equals(EngineVIN())) ? EngineVIN() : CabVIN();
    }

    /**
     * Gets the engine VehicleID.
     * 
     * @return engine vehicle id
     */
    @Override
    public String EngineVIN() {
        return Helper.GetStringData(mStorage.GetMessageData(PGNs.VehicleId, Source.Engine));
    }

    /**
     * Checks if engine VehicleId exists.
     * 
     * @return true if engine VehicleId exists
     */
    @Override
    public boolean EngineVINExists() {
        return mStorage.MessageDataExists(PGNs.VehicleId, Source.Engine);
    }

    /**
     * Gets the Cab VechicleId
     * 
     * @return cab vehicle id
     */
    @Override
    public String CabVIN() {
        return Helper.GetStringData(mStorage.GetMessageData(PGNs.VehicleId, Source.Cab));
    }

    /**
     * Checks if Cab VehicleId exists
     * 
     * @return true if cab VehicleId exists
     */
    @Override
    public boolean CabVINExists() {
        return mStorage.MessageDataExists(PGNs.VehicleId, Source.Cab);
    }

    /**
     * Gets the RPM.
     * 
     * @return RPM as short
     */
    @Override
    public short RPM() {
        return this._RPM(mStorage.GetMessageData(PGNs.EEC1), 3);
    }

    @Override
    public short RPM(int PGN, int Src) {
        return this._RPM(mStorage.GetMessageData(PGN, (byte) Src), 3);
    }

    @Override
    public short _RPM(byte[] Data, int Idx) {
        // The scale is 0.125 rpm per bit, truncated to short: 12000 gives 1500. Raw values below 8
        // truncate to 0, which IsOff reads as off.
        return (short) (Helper.CInt16(Data, Idx) * 0.125f);
    }

    /**
     * Gets the Speed.
     * 
     * @return Speed
     */
    @Override
    public short Speed() {
        return _Speed(mStorage.GetMessageData(PGNs.CruiseControlVehSpeed), 1);
    }

    /**
     * @param PGN PGN to read the speed from
     * @param Src source address
     * @return Speed
     */
    @Override
    public short Speed(int PGN, int Src) {
        return _Speed(mStorage.GetMessageData(PGN, (byte) Src), 1);
    }

    /*
     * Speed Note: This is just a base 256 business
     */
    /**
     * @param Data message data
     * @param Idx offset of the speed value
     * @return Speed in km/h or mph
     */
    @Override
    public short _Speed(byte[] Data, int Idx) {
        // Reads the units setting on every call, unlike the methods that use mIsMetric. The scale
        // is 1/256 km/h per bit: 25600 gives 100 km/h, or 62 mph after truncation.
        PersistentStorage ps = PersistentStorage.get(null);

        return ps.metric() ? (short) (Helper.CInt16(Data, Idx) / 256f) : (short) ((Helper
                .CInt16(Data, Idx) / 256f) * Const.KM_TO_MILES);
    }

    /**
     * Check if RPM is equal to 0
     * 
     * @return boolean if the engine is running
     */
    @Override
    public boolean IsOff() {
        return RPM() == 0;
    }

    /**
     * Returns the state of the cruisActive
     * 
     * @return SwitchState
     */
    @Override
    public SwitchState CruiseActive() {
        // Unlike the switch readers, this goes straight to forValue, so a raw 3 is passed on
        // rather than mapped to NA here.
        return SwitchState.forValue(mStorage.GetMessageData(PGNs.CruiseControlVehSpeed)[3] & 3);
    }

    /**
     * Returns the cruise switch state, falling back to the cab if the engine reports none
     * 
     * @return SwitchState
     */
    @Override
    public SwitchState CruiseSwitch() {
        // Bits 2-3 of byte 3 from the default source are used first. If they read 3 (NA), the same
        // bits from source 49 are used instead.
        SwitchState Switch = CheckSwitch(mStorage.GetMessageData(PGNs.CruiseControlVehSpeed)[3] >> 2);
        if (Switch == SwitchState.NA) {
            Switch = CheckSwitch(mStorage.GetMessageData(PGNs.CruiseControlVehSpeed, Source.Cab)[3] >> 2);
        }
        return Switch;
    }

    /**
     * Returns the state of the cruise set
     * 
     * @return SwitchState
     */
    @Override
    public SwitchState CruiseSet() {
        return SwitchState.forValue(mStorage.GetMessageData(PGNs.CruiseControlVehSpeed)[4] & 3);
    }

    /**
     * Returns the state of the cruise coast
     * 
     * @return SwitchState
     */
    @Override
    public SwitchState CruiseCoast() {
        return SwitchState.forValue((mStorage.GetMessageData(PGNs.CruiseControlVehSpeed)[4] >> 2) & 3);
    }

    /**
     * Returns the state of the cruise set or coast Dependent on MX engine or otherwise
     * 
     * @return SwitchState
     */
    @Override
    public SwitchState CruiseSetCoast() {
        // MX engines pair set with accel; other engines pair set with coast. If either is On the
        // result is On. Otherwise, if either is Off the result is Off. NA is returned only when
        // neither is On or Off.
        return IsMX10() ?
                (CruiseSet() != SwitchState.On && CruiseAccel() != SwitchState.On ?
                        (CruiseSet() != SwitchState.Off && CruiseAccel() != SwitchState.Off ? SwitchState.NA
                                : SwitchState.Off) : SwitchState.On) : (CruiseSet() != SwitchState.On && CruiseCoast() != SwitchState.On ?
                        (CruiseSet() != SwitchState.Off && CruiseCoast() != SwitchState.Off ? SwitchState.NA
                                : SwitchState.Off) : SwitchState.On);
    }

    /**
     * Returns the state of the cruise resume
     * 
     * @return SwitchState
     */
    @Override
    public SwitchState CruiseResume() {
        return SwitchState.forValue((mStorage.GetMessageData(PGNs.CruiseControlVehSpeed)[4] >> 4) & 3);
    }

    /**
     * Returns the state of the cruise accel
     * 
     * @return SwitchState
     */
    @Override
    public SwitchState CruiseAccel() {
        return SwitchState.forValue((mStorage.GetMessageData(PGNs.CruiseControlVehSpeed)[4] >> 6) & 3);
    }

    /**
     * Returns the state of the cruise resume accel. on MX engine OR anything else
     * 
     * @return SwitchState
     */
    @Override
    public SwitchState CruiseResumeAccel() {
        // Same rule as CruiseSetCoast with the pairing swapped: MX engines combine resume with
        // coast, and other engines combine resume with accel.
        return IsMX10() ?
                (CruiseResume() != SwitchState.On && CruiseCoast() != SwitchState.On ?
                        (CruiseResume() != SwitchState.Off && CruiseCoast() != SwitchState.Off ? SwitchState.NA
                                : SwitchState.Off) : SwitchState.On) : (CruiseResume() != SwitchState.On && CruiseAccel() != SwitchState.On ?
                        (CruiseResume() != SwitchState.Off && CruiseAccel() != SwitchState.Off ? SwitchState.NA
                                : SwitchState.Off) : SwitchState.On);
    }

    /**
     * Returns the Cruise Control State
     * 
     * @return CruiseControlState
     */
    @Override
    public CruiseControlStates CruiseState() {
        // The state is held in the top three bits of byte 6.
        return CruiseControlStates.forValue((mStorage.GetMessageData(PGNs.CruiseControlVehSpeed)[6] >> 5) & 7);
    }

    /**
     * Returns the cruise speed
     * 
     * @return cruiseSpeed
     */
    @Override
    public short CruiseSpeed() {
        short cruiseSpeed = Helper.JavaUnsignedByte(mStorage.GetMessageData(PGNs.CruiseControlVehSpeed)[5]);
        // 0xFF means not available and gives -1 in both unit systems. Otherwise the scale is 1
        // km/h per bit: 100 gives 62 mph after truncation.
        if (cruiseSpeed == 0xFF) {
            cruiseSpeed = -1;
        } else if (!mIsMetric) {
            cruiseSpeed = (short) (cruiseSpeed * Const.KM_TO_MILES);
        }

        return cruiseSpeed;
    }

    /**
     * Returns Cumulative Odometer
     * 
     * @return odometer(Cumulative)
     */
    @Override
    public float LoResDistance() {

        // The scale is 0.125 km per bit: 8000 gives 1000 km, or about 621.4 mi.
        return mIsMetric ? (Helper.CInt32(mStorage.GetMessageData(PGNs.VehicleDist), 4) * 0.125f)
                : (Helper.CInt32(mStorage.GetMessageData(PGNs.VehicleDist), 4) * 0.125f * Const.KM_TO_MILES);
    }

    /**
     * Returns the high resolution vehicle distance.
     * 
     * @return Distance as floating point, reference Odometer and LoResDistance also.
     */
    @Override
    public float HiResDistance() {

        // The scale is 5 m per bit: 200000 gives 1000 km, or about 621.4 mi.
        return mIsMetric ? (Helper.CInt32(mStorage.GetMessageData(PGNs.HiResVehicleDist), 0) * 5 * Const.METERS_TO_KM)
                : (Helper.CInt32(mStorage.GetMessageData(PGNs.HiResVehicleDist), 0) * 5 * Const.METERS_TO_MILES);
    }

    /**
     * Returns the high resolution distance reported by the cab.
     * 
     * @return odometer(Cumulative)
     */
    @Override
    public float Odometer() {
        // Reads the cab's source, the same address that Cab() passes. A negative raw
        // value gives -1.
        float _Odometer = Helper.CInt32(mStorage.GetMessageData(PGNs.HiResVehicleDist, Source.Cab), 0) * 5;
        return _Odometer < 0 ? -1 : mIsMetric ? _Odometer * Const.METERS_TO_KM : _Odometer * Const.METERS_TO_MILES;
    }

    /**
     * Returns the high resolution distance if positive, otherwise the low resolution distance
     * 
     * @return Distance
     */
    @Override
    public float Distance() {
        // The high-resolution distance is used when it is positive. Otherwise the low-resolution
        // distance is used when positive, and 0 after that. The result is -1 only when both are
        // negative. Example: hi-res -1 with lo-res 1000 gives 1000.
        float _HiResDistance = HiResDistance();
        float _LoResDistance = LoResDistance();
        if (_HiResDistance < 0 && _LoResDistance < 0) {
            _HiResDistance = -1;
        } else if (!(_HiResDistance > 0)) {
            if (_LoResDistance > 0) {
                _HiResDistance = _LoResDistance;
            } else {
                _HiResDistance = 0;
            }
        }

        return _HiResDistance;
    }

    /**
     * Gets Active Fault Count from DM5
     * 
     * @return Active Fault Count
     */
    @Override
    public short getActiveFaultCountFromDM5(int SRC) {
        // Reads byte 0 of DM5 from the given source; getInActiveFaultCountFromDM5 reads byte 1 of
        // the same message.
        return Helper.CInt8(mStorage.GetMessageData(PGNs.DM5.getValue(), SRC), 0);
    }

    /**
     * Gets Inactive Fault Count from DM5
     * 
     * @return Inactive Fault Count
     */

    @Override
    public short getInActiveFaultCountFromDM5(int SRC) {
        return Helper.CInt8(mStorage.GetMessageData(PGNs.DM5.getValue(), SRC), 1);
    }

    /**
     * Fuel used in idle mode
     * 
     * @return IdleFuelUsed
     */
    @Override
    public float IdleFuelUsed() {
        // The scale is 0.5 L per bit: 2000 gives 1000 L, or about 264.2 gallons.
        return mIsMetric ? (Helper.CInt32(mStorage.GetMessageData(PGNs.IdleOperation), 0) * 0.5f)
                : (Helper.CInt32(mStorage.GetMessageData(PGNs.IdleOperation), 0) * 0.5f * Const.LITERS_TO_GAL);

    }

    /**
     * @return Normal Gallons used
     */
    @Override
    public float NormalFuelUsed() {
        // Same 0.5 L per bit scale as IdleFuelUsed, read from offset 4.
        return mIsMetric ? (Helper.CInt32(mStorage.GetMessageData(PGNs.FuelConsumption), 4) * 0.5f)
                : (Helper.CInt32(mStorage.GetMessageData(PGNs.FuelConsumption), 4) * 0.5f * Const.LITERS_TO_GAL);
    }

    /**
     * @return Gaseous Fuel Consumption
     */
    @Override
    public float GaseousFuelUsed() {
        return mIsMetric ?
                Helper.CInt32(mStorage.GetMessageData(PGNs.GaseousFuelConsumption), 4) * .001f
                : Helper.CInt32(mStorage.GetMessageData(PGNs.GaseousFuelConsumption), 4) * .001f
                * Const.KG_TO_LBS;
    }

    /**
     * @return Total Fuel Used
     */
    @Override
    public float TotalFuelUsed() {
        float fuelUsed = 0;
        // Liquid fuel is used whenever it is positive. Gaseous fuel is used only when liquid is
        // zero or negative, and 0 is returned when neither is positive. The units differ: litres
        // or gallons for liquid, kilograms or pounds for gaseous.
        if (NormalFuelUsed() > 0) {
            fuelUsed = NormalFuelUsed();
        } else if (GaseousFuelUsed() > 0) {
            fuelUsed = GaseousFuelUsed();
        }
        return fuelUsed;
    }

    public float TankFuelFull = 0;
    public Boolean TankFuelFilled = false;
    public int TankFuelLevelFull;
    public int TankFuelLevelNotFull;

    /**
     * Used for calculating fuel left on the truck
     * 
     * @return Fuel used for current tank
     */
    @Override
    public float TankFuelUsed() {
        // This method keeps state in TankFuelFull and TankFuelFilled, so every call can move the
        // fill marker. FuelRemaining, TankFuelLevel and DistanceRemaining all go through here, so
        // reading any of them can update the marker.
        float FuelUsed = 0;
        float EstFuelUsed;

        // GaugeFuelLevel is a float percentage compared exactly with the int TankFuelLevelFull, so
        // only an exact match counts as full. The marker is then recorded once and is not re-armed
        // until the gauge drops below TankFuelLevelNotFull. A gauge hovering at full therefore
        // does not keep moving it.
        if (GaugeFuelLevel() == TankFuelLevelFull) {
            if (!TankFuelFilled && TotalFuelUsed() > TankFuelFull) {
                TankFuelFull = TotalFuelUsed();
                TankFuelFilled = true;
            }
        }
        else if (GaugeFuelLevel() < TankFuelLevelNotFull) {
            if (TankFuelFilled) {
                TankFuelFilled = false;
            }
        }

        // Until a fill is seen, the marker is estimated from the gauge. Example: capacity 150,
        // remaining 75 and total used 1000 give EstFuelUsed 75 and a marker of 925, so the tank
        // reads 75 used. With no capacity configured, -1 is returned and the marker stays 0.
        if (TankFuelFull == 0) {
            if (FuelCapacity() == 0) {
                return -1;
            }
            // If this is the first fill up, then gauge fuel level should equal capacity minus fuel
            // remaining
            EstFuelUsed = FuelCapacity() - PrimaryFuelRemaining() - SecondaryFuelRemaining();
            // This is our current fuel used
            TankFuelFull = TotalFuelUsed() - EstFuelUsed;
        }
        // After the first fill up, we can rely on the full marker, not fuel capacity
        FuelUsed = TotalFuelUsed() - TankFuelFull;
        return FuelUsed;
    }

    /**
     * @return current tank level
     */
    @Override
    public float TankFuelLevel() {
        return (FuelRemaining() / this.FuelCapacity()) * 100;
    }

    /**
     * @return gauge fuel level
     */
    @Override
    public float GaugeFuelLevel() {
        // Returns 0 when no capacity is set, so there is no division by zero. Example: 100 and 50
        // gallon tanks at 50% each give (50 + 25) / 150 * 100 = 50.
        return this.FuelCapacity() == 0 ? 0 :
                (PrimaryFuelRemaining() + SecondaryFuelRemaining()) / this.FuelCapacity() * 100;
    }

    /**
     * @return primary fuel level
     */
    @Override
    public float PrimaryFuelLevel() {
        short primaryFuelLevel = Helper.JavaUnsignedByte(mStorage.GetMessageData(PGNs.DashDisplay,
                Source.Cab)[1]);
        // The scale is 0.4 percent per bit, rounded to one decimal: 250 gives 100.0 and 125 gives
        // 50.0. 0xFF reads as 0, the same as empty, so PrimaryFuelRemaining returns 0 for it.
        return primaryFuelLevel == 0xFF ? 0 : (float) Helper.Round(primaryFuelLevel * 0.4f, 1);
    }

    /**
     * @return secondary fuel level
     */
    @Override
    public float SecondaryFuelLevel() {
        short secondaryFuelLevel = Helper.JavaUnsignedByte(mStorage.GetMessageData(PGNs.DashDisplay,
                Source.Cab)[7]);
        return secondaryFuelLevel == 0xFF ? 0 : (float) Helper.Round(secondaryFuelLevel * 0.4f, 1);
    }

    /**
     * @return primary fuel remaining
     */
    @Override
    public float PrimaryFuelRemaining() {
        return PrimaryFuelLevel() != 0 ? (PrimaryFuelCapacity() * PrimaryFuelLevel()) / 100f : 0;
    }

    /**
     * @return the secondary fuel remaining
     */
    @Override
    public float SecondaryFuelRemaining() {
        // A secondary tank with capacity but a level reading of 0, which includes 0xFF, is assumed
        // to be at the primary level. Example: a 50-gallon secondary with the primary at 40% gives
        // 20.
        return (SecondaryFuelLevel() == 0 && SecondaryFuelCapacity() == 0) ? 0
                : (SecondaryFuelLevel() == 0) ?
                        ((SecondaryFuelCapacity() * PrimaryFuelLevel()) / 100f) :
                        ((SecondaryFuelCapacity() * SecondaryFuelLevel()) / 100f);
    }

    /**
     * @return fuel remaining
     */
    @Override
    public float FuelRemaining() {
        // A negative TankFuelUsed, meaning no capacity is set, gives -1. Otherwise the result is
        // clamped at 0, so using more than the capacity never yields a negative remainder.
        float _FuelRemaining;
        float FuelUsed = TankFuelUsed();
        if (FuelUsed < 0) {
            _FuelRemaining = -1;
        } else {
            _FuelRemaining = FuelCapacity() - FuelUsed;
            if (!(_FuelRemaining > 0)) {
                _FuelRemaining = 0;
            }
        }
        return _FuelRemaining;
    }

    /**
     * Gets instantaneous Fuel Economy
     * 
     * @return InstFuelEcon Instantaneous Fuel Economy
     */
    @Override
    public float InstFuelEcon() {
        // The scale is 1/512 km/L per bit: 5120 gives 10 km/L, or about 23.5 mpg.
        return mIsMetric ?
                Helper.CInt16(mStorage.GetMessageData(PGNs.FuelEconomy), 2) / 512f
                : (Helper.CInt16(mStorage.GetMessageData(PGNs.FuelEconomy), 2) / 512f * Const.KPL_TO_MPG);
    }

    /**
     * @return Instantaneous Average Fuel Economy
     */
    @Override
    public float InternalAvgFuelEcon() {
        return mIsMetric ?
                Helper.CInt16(mStorage.GetMessageData(PGNs.FuelEconomy), 4) / 512f
                : (Helper.CInt16(mStorage.GetMessageData(PGNs.FuelEconomy), 4) / 512f * Const.KPL_TO_MPG);
    }

    /**
     * @return average fuel economy
     */
    @Override
    public float AvgFuelEcon() {
        float fuelEcon = 0;
        // The reported average is used when positive. Otherwise distance is divided by total fuel;
        // both follow mIsMetric, so their units match. Example: 1000 km over 400 L gives 2.5 km/L.
        if (InternalAvgFuelEcon() > 0) {
            fuelEcon = InternalAvgFuelEcon();
        } else if (TotalFuelUsed() > 0) {
            fuelEcon = (Distance() / TotalFuelUsed());
        }
        return fuelEcon;

    }

    /**
     * @return Fuel Rate
     */
    @Override
    public float FuelRate() {
        // The scale is 0.05 L/h per bit: 400 gives 20 L/h, or about 5.3 gallons per hour.
        return mIsMetric ?
                Helper.CInt16(mStorage.GetMessageData(PGNs.FuelEconomy), 0) * 0.05f
                : (Helper.CInt16(mStorage.GetMessageData(PGNs.FuelEconomy), 0) * 0.05f * Const.LPH_TO_GAL_PER_HR);

    }

    public int PrimaryFuelCapacityGallons = 0;
    public int SecondaryFuelCapacityGallons = 0;

    /**
     * @return PrimaryFuelCapacity
     */
    @Override
    public int PrimaryFuelCapacity() {
        // Capacities are held in gallons and converted to litres with truncation: 100 gallons
        // gives 378.
        return mIsMetric ? (int) (PrimaryFuelCapacityGallons * Const.GAL_TO_LITERS) : PrimaryFuelCapacityGallons;
    }

    /**
     * @return secondaryFuelCapacity
     */
    @Override
    public int SecondaryFuelCapacity() {
        return mIsMetric ? (int) (SecondaryFuelCapacityGallons * Const.GAL_TO_LITERS) : SecondaryFuelCapacityGallons;
    }

    /**
     * @return fuelCapacity
     */
    @Override
    public int FuelCapacity() {
        return PrimaryFuelCapacity() + SecondaryFuelCapacity();
    }

    /**
     * @return distanceRemaining
     */
    @Override
    public float DistanceRemaining() {
        float distanceRemaining = 0;
        float AvgFuelEcon = AvgFuelEcon();
        if (AvgFuelEcon > 0) {
            distanceRemaining = FuelRemaining() * AvgFuelEcon;
        }
        return distanceRemaining;
    }

    /**
     * @return idleHrs
     */
    @Override
    public float IdleHrs() {
        // The scale is 0.05 h per bit: 20000 gives 1000 hours.
        return Helper.CInt32(mStorage.GetMessageData(PGNs.IdleOperation), 4) * 0.05f;

    }

    /**
     * @return total hours
     */
    @Override
    public float TotalHrs() {
        return Helper
                .CInt32(mStorage.GetMessageData(PGNs.EngineHoursRevolutions), 0) * 0.05f;
    }

    /**
     * @return idleHrsPercentage
     */
    @Override
    public float IdlePercentage() {
        float idle = IdleHrs();
        float total = TotalHrs();
        // Returns -1 unless both counters are positive. Example: 500 idle hours over 2000 total
        // hours gives 25.
        return (total > 0 && idle > 0) ? idle / total * 100 : -1;
    }

    /**
     * @return oilTemp
     */
    @Override
    public float OilTemp() {
        int oilTemp = Helper.CInt16(mStorage.GetMessageData(PGNs.EngineTemp), 2);
        // A negative CInt16 result is reported as -99999. The scale is 0.03125 K per bit with a
        // 273 offset: 10000 gives 39.5 °C, or 103.1 °F.
        return oilTemp < 0 ? -99999 :
                mIsMetric ? (oilTemp * 0.03125f) - 273 : ((oilTemp * 0.03125f) - 273) * 1.8f + 32;
    }

    /**
     * @return transTemp
     */
    @Override
    public float TransTemp() {
        int transTemp = Helper.CInt16(mStorage.GetMessageData(PGNs.TransmissionFluids,
                Source.Cab), 4);
        return transTemp < 0 ? -99999 :
                mIsMetric ? (transTemp * 0.03125f) - 273 : ((transTemp * 0.03125f) - 273) * 1.8f + 32;
    }

    /**
     * @return intakeTemp
     */
    @Override
    public float IntakeTemp() {
        short intakeTemp = Helper.JavaUnsignedByte(mStorage.GetMessageData(PGNs.InletExhaustCond)[2]);
        return (intakeTemp == 0xFF) ? -99999 :
                mIsMetric ? (intakeTemp - 40) : ((intakeTemp - 40) * 1.8f) + 32;
    }

    /**
     * Gets the coolantTemp.
     * 
     * @return coolantTemp
     */
    @Override
    public float CoolantTemp() {
        return this._CoolantTemp(mStorage.GetMessageData(PGNs.EngineTemp)[0]);
    }

    /*
     * Engine Coolant Temp
     */
    @Override
    public float _CoolantTemp(byte Source) {
        short coolantTemp = Helper.JavaUnsignedByte(Source);
        // The scale is 1 °C per bit with a 40 offset: 130 gives 90 °C, or 194 °F. 0xFF gives
        // -99999.
        return (coolantTemp == 0xFF) ? -99999 :
                mIsMetric ? (coolantTemp - 40) : ((coolantTemp - 40) * 1.8f) + 32;
    }

    /**
     * @return coolantLevel
     */
    @Override
    public float CoolantLevel() {
        short coolantLevel = Helper.JavaUnsignedByte(
                mStorage.GetMessageData(PGNs.EngineFluidLevPres)[7]
                );
        // The scale is 0.4 percent per bit, rounded to one decimal; 0xFF gives -1.
        return coolantLevel == 0xFF ? -1 : (float) Helper.Round(coolantLevel * 0.4f, 1);
    }

    /**
     * @return oilPressure
     */
    @Override
    public float OilPressure() {
        short oilPressure = Helper.JavaUnsignedByte(
                mStorage.GetMessageData(PGNs.EngineFluidLevPres)[3]
                );
        // The scale is 4 kPa per bit: 100 gives 400 kPa, or about 58.0 psi. 0xFF gives -1.
        return oilPressure == 0xFF ? -1 :
                mIsMetric ? (oilPressure * 4) : (oilPressure * 4 * Const.KPA_TO_PSI);
    }

    /**
     * @return barPressure
     */
    @Override
    public float BarPressure() {
        short barPressure = Helper.JavaUnsignedByte(mStorage.GetMessageData(PGNs.AmbientConditions)[0]);
        // The scale is 0.5 kPa per bit: 200 gives 100 kPa, or about 14.5 psi. 0xFF gives -1.
        return barPressure == 0xFF ? -1 :
                mIsMetric ? barPressure * 0.5f : (barPressure * 0.5f * Const.KPA_TO_PSI);
    }

    /**
     * @return intakePressure
     */
    @Override
    public float IntakePressure() {
        return this._IntakePressure(mStorage.GetMessageData(PGNs.InletExhaustCond)[1]);
    }

    /**
     * Engine Intake Pressure
     * 
     * @return intake pressure, or -1 if not available
     */
    @Override
    public float _IntakePressure(byte Source) {
        short intakePressure = Helper.JavaUnsignedByte(Source);
        return intakePressure == 0xFF ? -1
                :
                        mIsMetric ? intakePressure * 2 : (intakePressure * 2 * Const.KPA_TO_PSI);
    }

    /**
     * Gets the boostPressure.
     * 
     * @return boostPressure
     */
    @Override
    public float BoostPressure() {
        return IntakePressure();
    }

    /**
     * Gets the brakeAppPressure.
     * 
     * @return brakeAppPressure
     */
    @Override
    public float BrakeAppPressure() {
        short brakeAppPressure = Helper.JavaUnsignedByte(
                mStorage.GetMessageData(PGNs.Brakes, Source.Cab)[0]
                );
        return brakeAppPressure == 0xFF ? -1 :
                mIsMetric ? (brakeAppPressure * 4) : (brakeAppPressure * 4 * Const.KPA_TO_PSI);
    }

    /**
     * Gets the brakePrimaryPressure.
     * 
     * @return brakePrimaryPressure
     */
    @Override
    public float BrakePrimaryPressure() {
        short brakePrimaryPressure = Helper.JavaUnsignedByte(
                mStorage.GetMessageData(PGNs.Brakes, Source.Cab)[1]
                );
        return brakePrimaryPressure == 0xFF ? -1 :
                mIsMetric ? (brakePrimaryPressure * 4) : (brakePrimaryPressure * 4 * Const.KPA_TO_PSI);
    }

    /**
     * Gets the brakeSecondaryPressure.
     * 
     * @return brakeSecondaryPressure
     */
    @Override
    public float BrakeSecondaryPressure() {
        short brakeSecondaryPressure = Helper.JavaUnsignedByte(
                mStorage.GetMessageData(PGNs.Brakes, Source.Cab)[2]
                );
        return brakeSecondaryPressure == 0xFF ? -1 :
                mIsMetric ? (brakeSecondaryPressure * 4) : (brakeSecondaryPressure * 4 * Const.KPA_TO_PSI);
    }

    /**
     * @return SvcBrake1AirPressure
     */
    @Override
    public float SvcBrake1AirPressure() {
        short svcBrake1AirPressure = Helper.JavaUnsignedByte(
                mStorage.GetMessageData(PGNs.AirPressure)[2]
                );
        // The scale is 8 kPa per bit: 100 gives 800 kPa, or about 116 psi. 0xFF gives -1.
        return svcBrake1AirPressure == 0xFF ? -1 :
                mIsMetric ? (svcBrake1AirPressure * 8) : (svcBrake1AirPressure * 8 * Const.KPA_TO_PSI);
    }

    /**
     * @return SvcBrake2AirPressure
     */
    @Override
    public float SvcBrake2AirPressure() {
        short svcBrake2AirPressure = Helper.JavaUnsignedByte(
                mStorage.GetMessageData(PGNs.AirPressure)[3]
                );
        return svcBrake2AirPressure == 0xFF ? -1 :
                mIsMetric ? (svcBrake2AirPressure * 8) : (svcBrake2AirPressure * 8 * Const.KPA_TO_PSI);
    }

    /**
     * Takes the field already shifted down and uses only its low two bits. A value of 3 becomes
     * NA, which lets callers fall back to the cab source.
     */
    private SwitchState CheckSwitch(int Switch) {
        byte value = (byte) (Switch & 3);
        return value != 3 ? SwitchState.forValue(value) : SwitchState.NA;
    }

    /**
     * Returns the brake switch state
     * 
     * @return SwitchState
     */
    @Override
    public SwitchState BrakeSwitch() {
        SwitchState Switch = CheckSwitch(mStorage.GetMessageData(PGNs.CruiseControlVehSpeed)[3] >> 4);
        if (Switch == SwitchState.NA) {
            Switch = CheckSwitch(mStorage.GetMessageData(PGNs.CruiseControlVehSpeed, Source.Cab)[3] >> 4);
        }
        return Switch;
    }

    /**
     * Returns the clutch switch state
     * 
     * @return SwitchState
     */
    @Override
    public SwitchState ClutchSwitch() {
        SwitchState Switch = CheckSwitch(mStorage.GetMessageData(PGNs.CruiseControlVehSpeed)[3] >> 6);
        if (Switch == SwitchState.NA) {
            Switch = CheckSwitch(mStorage.GetMessageData(PGNs.CruiseControlVehSpeed, Source.Cab)[3] >> 6);
        }
        return Switch;
    }

    /**
     * Returns the ParkBreakSwitch
     * 
     * @return SwitchState
     */
    @Override
    public SwitchState ParkBrakeSwitch() {
        SwitchState Switch = CheckSwitch(mStorage.GetMessageData(PGNs.CruiseControlVehSpeed)[0] >> 2);
        if (Switch == SwitchState.NA) {
            Switch = CheckSwitch(mStorage.GetMessageData(PGNs.CruiseControlVehSpeed, Source.Cab)[0]
                    >> 2);
        }
        return Switch;
    }

    /**
     * Returns the engine pctLoad
     * 
     * @return in short
     */
    @Override
    public short PctLoad() {
        return _PctLoad(mStorage.GetMessageData(PGNs.EEC2)[2]);
    }

    /**
     * Engine Percent Load
     * 
     * @return _PctLoad
     */
    @Override
    public short _PctLoad(byte Source) {
        return Helper.JavaUnsignedByte(Source);
    }

    /**
     * Returns the engine pctTorque
     * 
     * @return in short
     */
    @Override
    public short PctTorque() {
        return _PctTorque(mStorage.GetMessageData(PGNs.EEC1)[2]);
    }

    /**
     * Returns the engine pctTorque
     * 
     * @return in short
     */
    @Override
    public short DrvPctTorque() {
        return _PctTorque(mStorage.GetMessageData(PGNs.EEC1)[1]);
    }

    /**
     * @param Source raw torque byte
     * @return percent torque with the 125 offset removed, or -1 if not available
     */
    @Override
    public short _PctTorque(byte Source) {
        short pctTorque = Helper.JavaUnsignedByte(Source);
        // A raw 0 is treated as not available, like 0xFF. Otherwise the 125 offset is removed: 175
        // gives 50, 125 gives 0 and 1 gives -124.
        return (short) (((pctTorque == 0xFF) | (Source == 0)) ? -1 : pctTorque - 125);
    }

    /**
     * Returns the fan state
     * 
     * @return FanStates
     */
    @Override
    public FanStates FanState() {
        // Only the low four bits of byte 1 carry the fan state.
        return FanStates.forValue((mStorage.GetMessageData(PGNs.FanDrive)[1]) & 0xF);
    }

    /**
     * Returns the throttle position
     * 
     * @return throttle position
     */
    @Override
    public short ThrottlePos() {
        short throttlePos = Helper.JavaUnsignedByte(mStorage.GetMessageData(PGNs.FuelEconomy)[6]);
        // The scale is 0.4 percent per bit, truncated: 200 gives 80. 0xFF gives -1.
        return (short) (throttlePos == 0xFF ? -1 : throttlePos * 0.4f);
    }

    /**
     * Returns the accelerator pedal position
     * 
     * @return accelerator pedal position
     */
    @Override
    public short AccPedPos() {
        short accPedPos = Helper.JavaUnsignedByte(mStorage.GetMessageData(PGNs.EEC2)[1]);
        return (short) (accPedPos == 0xFF ? -1 : accPedPos * 0.4f);
    }

    /**
     * Returns the battery Potential
     * 
     * @return battery potential
     */
    @Override
    public float BatteryPotential() {
        int batteryPotential = Helper.CInt16(mStorage.GetMessageData(PGNs.VehicleElectricalPower), 4);
        // The scale is 0.05 V per bit: 280 gives 14.0 V. A negative raw value gives -1.
        return batteryPotential < 0 ? -1 : batteryPotential * 0.05f;
    }

    /**
     * Returns the RegenInhibitSwitch
     * 
     * @return RegenInhibitSwitch
     */
    @Override
    public SwitchState RegenInhibitSwitch() {
        return SwitchState.forValue(mStorage.GetMessageData(PGNs.CabMessage, Source.Cab)[5] & 0x3);
    }

    /**
     * Returns the RegenForceSwitch
     * 
     * @return RegenForceSwitch
     */
    @Override
    public SwitchState RegenForceSwitch() {
        return SwitchState.forValue((mStorage.GetMessageData(PGNs.CabMessage, Source.Cab)[5] >> 2)
                & 0x3);
    }

    /**
     * Returns the DefLevel
     * 
     * @return DefLevel
     */
    @Override
    public short DefLevel() {
        short _DefLevel = Helper.JavaUnsignedByte(mStorage.GetMessageData(PGNs.CatalystTank)[0]);
        return (short) (_DefLevel == 0xFF ? -1 : _DefLevel * 0.4f);
    }

    /**
     * Returns the DefTemp
     * 
     * @return DefTemp
     */
    @Override
    public float DefTemp() {
        short _DefTemp = Helper.JavaUnsignedByte(mStorage.GetMessageData(PGNs.CatalystTank)[1]);
        return _DefTemp == 0xFF ? -99999 :
                mIsMetric ? (_DefTemp - 40) : ((_DefTemp - 40) * 1.8f) + 32;
    }

    /**
     * @return DEF tank level measurement
     */
    @Override
    public float DefLevelMeasure() {
        // The scale is 0.1 mm per bit, converted to inches for imperial: 1000 gives 100 mm, or
        // about 3.94 in.
        float _DefLevelMeasure = Helper.CInt16(mStorage.GetMessageData(PGNs.CatalystTank), 2) * 0.1f;
        _DefLevelMeasure = mIsMetric ? _DefLevelMeasure : _DefLevelMeasure * 0.039370078740157f;
        return _DefLevelMeasure;
    }

    /**
     * @return DEF fuel used
     */
    @Override
    public float DefFuelUsed() {
        float _DefFuelUsed = Helper.CInt32(mStorage.GetMessageData(PGNs.AfterTreatment1), 0) * 0.5f;
        return _DefFuelUsed < 0 ? -1 :
                mIsMetric ? _DefFuelUsed : (_DefFuelUsed * Const.LITERS_TO_GAL);
    }

    public float TankDefFull = 0;
    public Boolean TankDefFilled = false;

    /**
     * Returns the DEF fuel used
     * 
     * @return DEF fuel used
     */
    @Override
    public float TankDefUsed() {
        // The full marker is recorded once when DefLevel is exactly 100. It is re-armed only after
        // the level falls below 95, so small swings near full do not move it.
        if (DefLevel() == 100) {
            if (!TankDefFilled && DefFuelUsed() > TankDefFull) {
                TankDefFull = DefFuelUsed();
                TankDefFilled = true;
            }
        }
        // Allow for small level difference of 95
        else if (DefLevel() < 95) {
            if (TankDefFilled) {
                TankDefFilled = false;
            }
        }
        return TankDefFull == 0 ? -1 : (DefFuelUsed() - TankDefFull);
    }

    /**
     * Returns the DefRegenTime
     * 
     * @return DefRegenTime
     */
    @Override
    public int DefRegenTime() {
        return Helper.CInt32(mStorage.GetMessageData(PGNs.AfterTreatment1), 4);
    }

    /**
     * Returns the DefDisabledTime
     * 
     * @return DefDisabledTime
     */
    @Override
    public int DefDisabledTime() {
        return Helper.CInt32(mStorage.GetMessageData(PGNs.AfterTreatment1), 8);
    }

    /**
     * Returns the DefActiveRegens
     * 
     * @return DefActiveRegens
     */
    @Override
    public int DefActiveRegens() {
        return Helper.CInt32(mStorage.GetMessageData(PGNs.AfterTreatment1), 12);
    }

    /**
     * Returns the DefPassiveRegenTime
     * 
     * @return DefPassiveRegenTime
     */
    @Override
    public int DefPassiveRegenTime() {
        return Helper.CInt32(mStorage.GetMessageData(PGNs.AfterTreatment1), 16);
    }

    /**
     * Returns the DefPassiveRegens
     * 
     * @return DefPassiveRegens
     */
    @Override
    public int DefPassiveRegens() {
        return Helper.CInt32(mStorage.GetMessageData(PGNs.AfterTreatment1), 20);
    }

    /**
     * Returns the DefRegenInhibitRequests
     * 
     * @return DefRegenInhibitRequests
     */
    @Override
    public int DefRegenInhibitRequests() {
        return Helper.CInt32(mStorage.GetMessageData(PGNs.AfterTreatment1), 24);
    }

    /**
     * Returns the DefRegenManualRequests
     * 
     * @return DefRegenManualRequests
     */
    @Override
    public int DefRegenManualRequests() {
        return Helper.CInt32(mStorage.GetMessageData(PGNs.AfterTreatment1), 28);
    }

    /**
     * Returns the list of Freeze Frames
     * 
     * @return ArrayList
     */
    @Override
    public ArrayList<FreezeFrame> getFreezeFrames() {
        // Builds a new FreezeFrames on each call and returns its item list.
        FreezeFrames frames = new FreezeFrames(this, this.mStorage);
        return frames.mItems;
    }

    /**
     * @param Source source address
     * @return name of the source from the fault descriptor
     */
    @Override
    public String getFaultSourceStringValue(int Source) {
        return mFaultDescriptor.getSource(Source);
    }

    @Override
    public boolean TripSet() {
        return mStorage.MessageDataExists(PGNs.TripFuelInfoLiquid, Source.Engine);
    }

    @Override
    public float getTripDistance() {
        return (mIsMetric ? (Helper.CInt32(mStorage.GetMessageData(PGNs.VehicleDist), 0) * 0.125f)
                : (Helper.CInt32(mStorage.GetMessageData(PGNs.VehicleDist), 0) * 0.125f * Const.KM_TO_MILES));
    }

    @Override
    public float getTripDEFUsed() {
        float _DefFuelUsed = Helper.CInt32(mStorage.GetMessageData(PGNs.Aftertreatment1SCRServiceInformationV2), 8) * 0.05f;
        return _DefFuelUsed < 0 ? -1 :
                mIsMetric ? _DefFuelUsed : (_DefFuelUsed * Const.LITERS_TO_GAL);
    }

    @Override
    public float getTripFuelUseIdle() {
        return mIsMetric ? (Helper.CInt32(mStorage.GetMessageData(PGNs.TripFuelInfoLiquid), 22) * 0.5f)
                : (Helper.CInt32(mStorage.GetMessageData(PGNs.TripFuelInfoLiquid), 22) * 0.5f * Const.LITERS_TO_GAL);
    }

    @Override
    public float getTripFuelUsedDrive() {
        return mIsMetric ? (Helper.CInt32(mStorage.GetMessageData(PGNs.TripFuelInfoLiquid), 0) * 0.5f)
                : (Helper.CInt32(mStorage.GetMessageData(PGNs.TripFuelInfoLiquid), 0) * 0.5f * Const.LITERS_TO_GAL);
    }

    @Override
    public float getTripFuelUsedAftertreatment() {
        return mIsMetric ? (Helper.CInt32(mStorage.GetMessageData(PGNs.TripFuelInfoLiquid), 8) * 0.05f)
                : (Helper.CInt32(mStorage.GetMessageData(PGNs.TripFuelInfoLiquid), 8) * 0.05f * Const.LITERS_TO_GAL);
    }

    @Override
    public float getTripFuelUsedEngineAftertreatment() {
        return 0;
    }

    @Override
    public float getTripDrivingEfficiency() {
        return mIsMetric ? (Helper.CInt32(mStorage.GetMessageData(PGNs.TripFuelInfoLiquid), 0) * 0.5f)
                : (Helper.CInt32(mStorage.GetMessageData(PGNs.TripFuelInfoLiquid), 0) * 0.5f * Const.LITERS_TO_GAL);
    }

    @Override
    public float getTripMileage() {
        return 0;
    }

    @Override
    public float getTripDrivingFuelEfficiency() {
        return mIsMetric ? (Helper.CInt32(mStorage.GetMessageData(PGNs.TripFuelInfoLiquid), 22) * .001f)
                : (Helper.CInt32(mStorage.GetMessageData(PGNs.TripFuelInfoLiquid), 22) * .001f
                * 0.264172052f);
    }

}
