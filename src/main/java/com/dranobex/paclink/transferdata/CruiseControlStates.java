/*
 * Maps integer state codes to cruise control states by ordinal, sending any code outside 0 to 7 to
 * NA.
 */
package com.dranobex.paclink.transferdata;

public enum CruiseControlStates {
	Off,
	Hold,
	Accelerate,
	Decelerate,
	Resume,
	Set,
	AccelOverride,
	NA;
	
	public int getValue() {
        return this.ordinal();
    }

	 /**
	  * forValue(3) returns Decelerate, while forValue(9) or forValue(-1) returns NA.
	  */
	 public static CruiseControlStates forValue(int i) {
        if (i >= 0 && i <= NA.getValue()) {
            return CruiseControlStates.values()[i];
        }
        return CruiseControlStates.values()[NA.getValue()]; 
        
    }
}
