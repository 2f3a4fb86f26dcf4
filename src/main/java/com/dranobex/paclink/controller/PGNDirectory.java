package com.dranobex.paclink.controller;

/**
 * Values below 0xF000 have a zero low byte, as with DM21 0xC100 and Request 0xEA00 (59904
 * decimal). J1939 places the destination address of a PDU1 message in that byte. DM13 0xDFFF
 * carries 0xFF there, which is the global address.
 */
public final class PGNDirectory {
    
    /**
     * Each constant carries its parameter group number, and getValue returns that number rather
     * than the ordinal, so reordering constants does not change their values. Declaration order is
     * not numeric order: DM22 0xC300 follows DM12 0xFED4. Nothing should assume the list is
     * sorted.
     */
    public enum PGNs {
        /// <summary>
        /// DM21
        /// </summary>
        DM21(0xC100),
        /// <summary>
        /// Reset Trip
        /// </summary>
        TripReset(0xDE00),
        /// <summary>
        /// DM13
        /// </summary>
        DM13(0xDFFF),
        /// <summary>
        /// Cab Message
        /// </summary>
        CabMessage( 0xE000),
        /// <summary>
        /// Request
        /// </summary>
        Request (59904),
        /// <summary>
        /// EEC2
        /// </summary>
        EEC2(0xF003),
        /// <summary>
        /// EEC1
        /// </summary>
        EEC1( 0xF004),
        /// <summary>
        /// High Res Fuel Consumption (liquid)
        /// </summary>
        HiResFuelConsumption ( 0xFD09),
        /// <summary>
        /// Aftertreatment
        /// </summary>
        AfterTreatment1( 0xFD98),
        /// <summary>
        /// Aftertreatment 1 Diesel Exhaust Fluid Tank 1 Information 1
        /// </summary>
        CatalystTank( 0xFE56),
        /// <summary>
        /// Air Pressure
        /// </summary>
        AirPressure( 0xFEAE),
        /// <summary>
        /// Gaseous fuel consumption
        /// </summary>
        GaseousFuelConsumption( 0xFEAF),
        /// <summary>
        /// Fuel information
        /// </summary>
        FuelInformation ( 0xFEB3),
        /// <summary>
        /// Fan Drive
        /// </summary>
        FanDrive(0xFEBD),
        /// <summary>
        /// High Res Vehicle Distance
        /// </summary>
        HiResVehicleDist ( 0xFEC1),
        /// <summary>
        /// DM1
        /// </summary>
        DM1 ( 0xFECA),
        /// <summary>
        /// DM2
        /// </summary>
        DM2 (0xFECB),
        /// <summary>
        /// DM3
        /// </summary>
        DM3(0xFECC),
        /// <summary>
        /// DM4
        /// </summary>
        DM4( 0xFECD),
        /// <summary>
        /// DM5
        /// </summary>
        DM5( 0xFECE),
        /// <summary>
        /// DM6
        /// </summary>
        DM6( 0xFECF),
        /// <summary>
        /// DM11
        /// </summary>
        DM11( 0xFED3),
        /// <summary>
        /// DM12
        /// </summary>
        DM12(0xFED4),
        /// <summary>
        /// DM22
        /// </summary>
        DM22( 0xC300),
        /// <summary>
        /// DM23
        /// </summary>
        DM23( 0xFDB5),
        /// <summary>
        /// DM24
        /// </summary>
        DM24( 0xFDB6),
        /// <summary>
        /// DM25
        /// </summary>
        DM25( 0xFDB7),
        /// <summary>
        /// Software Id
        /// </summary>
        SoftwareId( 0xFEDA),
        /// <summary>
        /// Idle Operation
        /// </summary>
        IdleOperation( 0xFEE4),
        /// <summary>
        /// Vehicle distance
        /// </summary>
        VehicleDist (0xFEE0),
        /// <summary>
        /// Engine hours, revolutions
        /// </summary>
        EngineHoursRevolutions( 0xFEE5),
        /// <summary>
        /// Fuel consumption
        /// </summary>
        FuelConsumption(0xFEE9),
        /// <summary>
        /// Component Id
        /// </summary>
        ComponentId( 0xFEEB),
        /// <summary>
        /// Vehicle Id
        /// </summary>
        VehicleId( 0xFEEC),
        /// <summary>
        /// Engine Temps
        /// </summary>
        EngineTemp( 0xFEEE),
        /// <summary>
        /// Engine fluid level/pressure
        /// </summary>
        EngineFluidLevPres(0xFEEF),
        /// <summary>
        /// Cruise Control and Vehicle Speed
        /// </summary>
        CruiseControlVehSpeed ( 0xFEF1),
        /// <summary>
        /// Fuel economy
        /// </summary>
        FuelEconomy( 0xFEF2),
        /// <summary>
        /// Ambient Conditions
        /// </summary>
        AmbientConditions( 0xFEF5),
        /// <summary>
        /// Inlet/Exhaust Conditions
        /// </summary>
        InletExhaustCond ( 0xFEF6),
        /// <summary>
        /// Vehicle electrical power
        /// </summary>
        VehicleElectricalPower( 0xFEF7),
        /// <summary>
        /// Transmission Fluids
        /// </summary>
        TransmissionFluids( 0xFEF8),
        /// <summary>
        /// Brakes - Hardware Info
        /// </summary>
        Brakes( 0xFEFA),
    	/// <summary>
        /// Dash Display
        /// </summary>
    	DashDisplay( 0xFEFC),
        /// <summary>
        /// Aftertreatment 1 Service Trip Service Info v2
        /// </summary>
        AftertreatmentTripSCRServiceInfoV2( 0x10749),
        	/// <summary>
         	        /// Aftertreatment Trip Information v2
         	/// </summary>
          AftertreatmentV2TripInfo ( 0xFD78),
        	/// <summary>
           	        /// Aftertreatment Trip Information v1
           	/// </summary>
        AftertreatmentV1TripInfo( 0xFD79),
        /// <summary>
        /// Trip fuel information - liquid
        /// </summary>
        TripFuelInfoLiquid( 0xFEB9),
        /// <summary>
        /// Aftertreatment 1 Service Information v2
        /// </summary>
        Aftertreatment1SCRServiceInformationV2( 0xFCBD),
        
        /**
         * End is a terminator with value 0, a value no other constant here uses.
         */
        End (0);

        /**
         * This field is an int because 0x10749 (67401) needs 17 bits. Narrowing it to short or
         * char would keep only 0x0749.
         */
        private int value;

        /**
         * Enum constructors are implicitly private. The value is stored unchanged.
         */
        private PGNs(int value) {
            this.value = value;
        }

       /**
        * This returns the number passed to the constructor, for example 0xFEF1 for
        * CruiseControlVehSpeed.
        */
       public int getValue()
        {
            return this.value;
        }
    }
}
