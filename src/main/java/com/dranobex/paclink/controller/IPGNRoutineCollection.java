/*
 * Declares the read side of the vehicle-data controller: an instance comes from
 * IPacLinkControllerInterface.getPGNRoutines(), and callers pull each reading through a getter
 * rather than having values pushed to them. Readings come back as primitives, strings,
 * Identification records, SwitchState values or FaultInfo records and arrays. A few overloads take
 * int offsets, a caller-supplied byte array or a byte argument instead. Fault queries are keyed by
 * a source address or by an spn and fmi pair.
 */
package com.dranobex.paclink.controller;

import com.dranobex.paclink.model.Identification;
import com.dranobex.paclink.transferdata.CruiseControlStates;
import com.dranobex.paclink.transferdata.FanStates;
import com.dranobex.paclink.transferdata.FaultInfo;
import com.dranobex.paclink.transferdata.FreezeFrame;
import com.dranobex.paclink.transferdata.SwitchState;

import java.util.ArrayList;

public interface IPGNRoutineCollection 
{ 
    /**
     * Interface fields are implicitly public, static and final, so both constants are fixed at 0
     * for every implementer; they are separate from the int-returning PrimaryFuelCapacity() and
     * SecondaryFuelCapacity() methods.
     */
    public final static int PrimaryFuelCapacityGallons = 0;
    public final static int SecondaryFuelCapacityGallons = 0;
    
	public boolean CANAvailable();

    public String VIN();

    public boolean VINExists();

    public Identification Engine();

    public String EngineVIN();

    public boolean EngineVINExists();

    public Identification Transmission();

    public Identification Brakes();

    public Identification Cab();

    public String CabVIN();

    public boolean CabVINExists();

    /**
     * RPM comes in three forms: no arguments, two int start offsets, or _RPM reading from a
     * caller-supplied byte array at one start offset; Speed repeats the same three forms.
     */
    public short RPM();
    
    public short RPM(int start1, int start2);
    
    public short _RPM(byte[] data, int start1);
    
    public short Speed();
    
    public short Speed(int start1, int start2);

    public short _Speed(byte[] data, int start1);

    public float Odometer();

    public float Distance();

    public float HiResDistance();

    public float LoResDistance();

    /**
     * These four return the Boolean wrapper rather than boolean, so a null result is possible, and
     * assigning null to a primitive boolean throws NullPointerException.
     */
    public Boolean IsPB();

    public Boolean IsMX10();

    public Boolean IsMX13();

    public Boolean IsKW();

    public float FuelRemaining();

    public float PrimaryFuelRemaining();

    public float SecondaryFuelRemaining();

    public float CoolantTemp();
    
    /**
     * The underscore variants _CoolantTemp, _IntakePressure, _PctLoad and _PctTorque each take a
     * single byte argument, alongside their no-argument forms.
     */
    public float _CoolantTemp(byte rack);

    public float CoolantLevel();

    public float IntakeTemp();

    public float OilTemp();

    public float TransTemp();

    public float OilPressure();

    public float BarPressure();

    public float IntakePressure();
    
    public float _IntakePressure(byte rack);

    public float BoostPressure();

    public float TankFuelUsed();

    public float GaseousFuelUsed();

    public float IdleFuelUsed();

    public float NormalFuelUsed();

    public float TankFuelLevel();

    public float PrimaryFuelLevel();

    public float SecondaryFuelLevel();

    /**
     * Capacities are ints while the matching levels and remaining amounts are floats, so
     * arithmetic mixing them is promoted to float.
     */
    public int SecondaryFuelCapacity();

    public int PrimaryFuelCapacity();

    public int FuelCapacity();

    public boolean TripSet();

    public float DistanceRemaining();

    public float AvgFuelEcon();

    public float GaugeFuelLevel();

    public float InstFuelEcon();

    public float FuelRate();

    public float TotalFuelUsed();

    public float InternalAvgFuelEcon();

    public SwitchState CruiseSwitch();

    public float IdleHrs();

    public float IdlePercentage();

    /**
     * Both spellings, Adaptor and Adapter, appear among these names, so a search for one misses
     * the other.
     */
    public String AdaptorFirmwareVersion() ;

    public String AdaptorHardwareModel();

    public String AdapterHardwareID();

    public String AdaptorErrorMessage();

    public String AdapterDate();

    public SwitchState BrakeSwitch();

    public SwitchState ParkBrakeSwitch();

    public SwitchState ClutchSwitch();

    public SwitchState CruiseSet();

    public SwitchState CruiseCoast();

    public SwitchState CruiseSetCoast();

    public SwitchState CruiseResume();

    public SwitchState CruiseResumeAccel();

    public SwitchState CruiseAccel();

    public SwitchState CruiseActive();

    public CruiseControlStates CruiseState();

    public float TotalHrs(); 

    public short CruiseSpeed(); 

    public SwitchState RegenForceSwitch();

    public SwitchState RegenInhibitSwitch();
    
    public float DefTemp();
    
    public short DefLevel();

    public float DefLevelMeasure();

    public float SvcBrake1AirPressure();

    public float SvcBrake2AirPressure();

    public float BrakeAppPressure();

    public float BrakePrimaryPressure();

    public float BrakeSecondaryPressure();

    public short PctLoad();
    
    public short _PctLoad(byte rack);

    public short PctTorque();
    
    public short _PctTorque(byte rack);

    public short DrvPctTorque();

    public short AccPedPos();

    /**
     * Both DM5 counts are keyed by an int source address and returned as short.
     */
    public short getInActiveFaultCountFromDM5(int sourceAddress);

    public short getActiveFaultCountFromDM5(int sourceAddress);
    
    public short ThrottlePos(); 

    public FanStates FanState(); 

    public float BatteryPotential(); 

    public int DefRegenManualRequests(); 

    public int DefRegenInhibitRequests(); 

    public int DefRegenTime(); 

    public int DefActiveRegens(); 

    public int DefPassiveRegens(); 

    public int DefPassiveRegenTime(); 

    public int DefDisabledTime(); 

    public float DefFuelUsed();         

    public String getFaultSourceStringValue(int sourceAddress); 

    /**
     * Looks up one FaultInfo by its spn and fmi pair, whereas the three methods below return whole
     * arrays grouped as active, previously active and inactive.
     */
    public FaultInfo get(int spn, int fmi);

    public FaultInfo[] getAllActive();

    public FaultInfo[] getAllPreviouslyActive();

    public FaultInfo[] getAllInactive();
    
    /**
     * Declared as the concrete ArrayList rather than List, so implementations must return that
     * class or a subclass of it.
     */
    public ArrayList<FreezeFrame> getFreezeFrames();

    public float TankDefUsed(); 

    /**
     * Returns the same Identification type as Engine(), Transmission(), Brakes() and Cab(), but
     * selected by an int source.
     */
    public Identification ComponentInformation(int source);

    public boolean IsOff();
    
    /**
     * All nine trip getters take no arguments and return float.
     */
    public float getTripMileage();

    public float getTripDistance();

    public float getTripDrivingEfficiency();

    public float getTripDrivingFuelEfficiency();

    public float getTripFuelUseIdle();

    public float getTripFuelUsedDrive();

    public float getTripFuelUsedAftertreatment();

    public float getTripDEFUsed();

    public float getTripFuelUsedEngineAftertreatment();
}
