/*
 * Maps integer codes to Off, On, Error or NA by ordinal, with NA for any value outside 0 to 3.
 */
package com.dranobex.paclink.transferdata;

/**

 * The state of on/off type of info.
 *
 */
public enum SwitchState {
	Off,
	On,
	Error,
    NA;
	
	public int getValue() {
        return this.ordinal();
    }

	 /**
	  * forValue(2) returns Error, and forValue(4) returns NA.
	  */
	 public static SwitchState forValue(int i) {
        if (i >= 0 && i <= NA.getValue()) {
            return SwitchState.values()[i];
        }
        return SwitchState.values()[NA.getValue()];
        
    }
}
