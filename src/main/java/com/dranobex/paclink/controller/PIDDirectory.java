package com.dranobex.paclink.controller;

/**
 * _Unsupported has a fixed id of 500. It stays outside the ordinal-based ids only while fewer than
 * 500 constants precede it.
 */
public final class PIDDirectory 
{
	    
	    /// <summary>
	    /// ID of the unsupported PID.
	    /// </summary>
	    private static final int UNSUPPORTED = 500;			 

	    /// <summary>
	    /// Mode is used to discriminate between when data packets should be filtered, sequential single packet, or multi packet.
	    /// </summary>
	    public enum Mode {
	        /**
	         * These constants carry no explicit numbers, so their ordinals change if they are
	         * reordered.
	         */
	        NO_FILTER,
	        SINGLE_PACKET,
	        MULTI_PACKET,
	        MULT_PACKET_RTS,
	        MULT_PACKET_BAM,
	        NONE,
	        CAN_MESSAGE,
	        SINGLE_PGN
	    }

	    /**
	     * Every constant except _Unsupported takes its ordinal as its id. Inserting, removing or
	     * reordering a constant therefore shifts the id of every constant after it. For example,
	     * Version is 0, CANavailable 1, Mode 2 and DeviceId 3. This enum also has a constant named
	     * Mode, separate from the Mode enum above. Where both are in scope, write PID.Mode or
	     * PIDDirectory.Mode.
	     */
	    public enum PID {
	        /// <summary>
	        /// Get Adaptor Firmware Version.
	        /// </summary>
	        Version,
	        /// <summary>
	        /// A Boolean indicator of CAN cable existence.
	        /// </summary>
	        CANavailable,
	        /// <summary>
	        /// The most recent desired mode of the Adaptor.
	        /// </summary>
	        Mode,
	        /// <summary>
	        /// Device ID.
	        /// </summary>
	        DeviceId,
	        DriverId,
	        Ignition,
	        Acceleration,
	        AvgAccel,
	        /// <summary>
	        /// Security user name.
	        /// </summary>
	        SecurityName,
	        /// <summary>
	        /// Security code.
	        /// </summary>
	        SecurityCode,
	        /// <summary>
	        /// Adaptor error message.
	        /// </summary>
	        ErrorMessage,
	        /// <summary>
	        /// Component ID for engine.
	        /// </summary>
	        EngineId,
	        /// <summary>
	        /// Cab Component ID
	        /// </summary>
	        CabId,
	        /// <summary>
	        /// Transmission Component ID.
	        /// </summary>
	        TransId,
	        /// <summary>
	        /// Brakes Component ID.
	        /// </summary>
	        BrakesId,
	        /// <summary>
	        /// Engine software ID.
	        /// </summary>
	        EngineSoftwareId,
	        /// <summary>
	        /// Cab software ID.
	        /// </summary>
	        CabSoftwareId,
	        /// <summary>
	        /// Transmission software ID.
	        /// </summary>
	        TransSoftwareId,
	        /// <summary>
	        /// Brakes software ID.
	        /// </summary>
	        BrakesSoftwareId,
	        /// <summary>
	        /// Requesting the Vehicle Identification Number.
	        /// </summary>
	        VIN,
	        /// <summary>
	        /// Revolutions Per Minute.
	        /// </summary>
	        RPM,
	        /// <summary>
	        /// Vehicle Speed.
	        /// </summary>
	        VehSpeed,
	        /// <summary>
	        /// The cruise control switches info.
	        /// </summary>
	        CruiseControl,
	        Odometer,
	        Distance,
	        /// <summary>
	        /// High Resolution Distance.
	        /// </summary>
	        HiResDistance,
	        /// <summary>
	        /// Fuel Used.
	        /// </summary>
	        FuelUsed,
	        /// <summary>
	        /// Gaseous Fuel Used.
	        /// </summary>
	        GaseousFuelUsed,
	        /// <summary>
	        /// Idle Fuel Used.
	        /// </summary>
	        IdleFuelUsed,
	        /// <summary>
	        /// Catalyst Tank Information.
	        /// </summary>
	        CatalystTank,
	        /// <summary>
	        /// AfterTreatment 1 information.
	        /// </summary>
	        AfterTreatment1Data,
	        /// <summary>
	        /// Average Fuel Economy.
	        /// </summary>
	        AvgFuelEcon,
	        /// <summary>
	        /// Instantaneous Fuel Economy.
	        /// </summary>
	        InstFuelEcon,
	        /// <summary>
	        /// Engine Fuel Rate.
	        /// </summary>
	        FuelRate,
	        /// <summary>
	        /// Fuel Level.
	        /// </summary>
	        FuelLevel,
	        /// <summary>
	        /// Total Hours of Operation.
	        /// </summary>
	        TotalHrs,
	        /// <summary>
	        /// Total Idle Hours.
	        /// </summary>
	        IdleHrs,
	        /// <summary>
	        /// Coolant Temperature.
	        /// </summary>
	        CoolantTemp,
	        /// <summary>
	        /// Coolant Level.
	        /// </summary>
	        CoolantLevel,
	        /// <summary>
	        /// Air Intake Temperature.
	        /// </summary>
	        IntakeTemp,
	        /// <summary>
	        /// Oil Temperature.
	        /// </summary>
	        OilTemp,
	        /// <summary>
	        /// Transmission Temperature.
	        /// </summary>
	        TransTemp,
	        /// <summary>
	        /// Oil pressure.
	        /// </summary>
	        OilPressure,
	        /// <summary>
	        /// Barometric Pressure.
	        /// </summary>
	        BarPressure,
	        /// <summary>
	        /// Air Intake Pressure.
	        /// </summary>
	        IntakePressure,
	        /// <summary>
	        /// CDU Brake Switch.
	        /// </summary>
	        BrakeSwitch,
	        /// <summary>
	        /// Service application brake pressure.
	        /// </summary>
	        BrakeAirPressure,
	        /// <summary>
	        /// Parking application brake pressure.
	        /// </summary>
	        ParkingBrake,
	        /// <summary>
	        /// CDU Clutch Switch.
	        /// </summary>
	        ClutchSwitch,
	        /// <summary>
	        /// Fan state.
	        /// </summary>
	        FanState,
	        /// <summary>
	        /// Regen Inhibit Switch state.
	        /// </summary>
	        RegenInhibit,
	        /// <summary>
	        /// Regen Force Switch state.
	        /// </summary>
	        RegenForce,
	        /// <summary>
	        /// Percent load at current speed.
	        /// </summary>
	        PctLoad,
	        /// <summary>
	        /// Actual Engine Percent Torque.
	        /// </summary>
	        PctTorque,
	        /// <summary>
	        /// Driver's Demand Engine Percent Torque.
	        /// </summary>
	        DrvPctTorque,
	        /// <summary>
	        /// Accelerator Pedal Position.
	        /// </summary>
	        AccPedPos,
	        /// <summary>
	        /// Throttle Valve 1 Position.
	        /// </summary>
	        ThrottlePos,
	        /// <summary>
	        /// Battery Potential.
	        /// </summary>
	        Charging,
	        /// <summary>
	        /// Operator's AirPressure.
	        /// </summary>
	        AirPressure,
	        /// <summary>
	        /// Active fault list.
	        /// </summary>
	        ActiveFaults,
	        /// <summary>
	        /// Freeze frames.
	        /// </summary>
	        FreezeFrames,
	        /// <summary>
	        /// InActive fault list.
	        /// </summary>
	        InActiveFaults,
	        /// <summary>
	        /// Emission related previously active fault list.
	        /// </summary>
	        EmissionRelatedPreviouslyActive,
	        /// <summary>
	        /// Active counts.
	        /// </summary>
	        ActiveAndPrevActiveCount,
	        /// <summary>
	        /// Distance travelled with MIL on.
	        /// </summary>
	        DistanceWithMIL,
	        /// <summary>
	        /// Cruise Speed.
	        /// </summary>
	        CruiseSpeed,
	        /// <summary>
	        /// PID to reset all DTCs.
	        /// </summary>
	        ResetAllPAFaults,

	        /// <summary>
	        /// _Unsupported PID.
	        /// </summary>
	        _Unsupported (UNSUPPORTED);

	        /**
	         * The id is set once in a constructor, from either the ordinal or an explicit value.
	         */
	        private final int id;
	        
	        /**
	         * The id becomes the constant's ordinal, so it depends on declaration position.
	         */
	        private PID() {
	        	this.id = this.ordinal();
	        }
	        
	        
	        /**
	         * Only _Unsupported uses this constructor, so it runs once, during class
	         * initialization.
	         */
	        private PID(int value )
	        {
	            this.id = value;
	            // This prints to standard output, without a newline, the first time PID is
	            // initialized.
	            System.out.print("Show PID ID Result: " + value);
	        }

			public int getValue()
	        {
	            return this.id;
	        }
			
			/**
			 * This is a linear scan over all constants. If two constants ever share an id, the one
			 * declared first is returned.
			 */
			public static PID forValue(int value) {
		        for (int i = 0; i < PID.values().length; i++) {
		            if (PID.values()[i].getValue() == value)
		            	return PID.values()[i];
		        }

		        // Return the Default value if none of the values match
		        return _Unsupported;
			}
	}
}
