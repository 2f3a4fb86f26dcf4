/*
 * Maps integer codes to fan states by ordinal, returning NA for anything outside 0 to 15.
 */
package com.dranobex.paclink.transferdata;

/**

 * Enum of the possible states of the fan.
 *
 */
public enum FanStates {
	Off,
	Engine,
	AirTemp,
	OilTemp,
	CoolTemp,
	TransTemp,
	HydraTemp,
	Normal,
	ND,
	Manual,
	Retarder,
	AC,
	Timer,
	Jake,
	Other,
    NA;
	
	public int getValue() {
        return this.ordinal();
    }

	 /**
	  * forValue(7) returns Normal; forValue(16) returns NA, and reordering the constants changes
	  * every mapping.
	  */
	 public static FanStates forValue(int i) {
        if (i >= 0 && i <= NA.getValue()) {
            return FanStates.values()[i];
        }
        return FanStates.values()[NA.getValue()];
        
    }

}
