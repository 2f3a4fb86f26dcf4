/*
 * Holds shared constants: float factors for converting metric values to imperial units and back,
 * byte status codes, a line ending and a fixed default Date.
 */
package com.dranobex.paclink.helper;

import java.util.Date;

public final class Const {
	/**
	 * One inch is 0.0254 m, and 1 / 0.0254 = 39.37.
	 */
	public static final float METER_TO_INCHES = (float) 39.3700787;
	public static final float KM_TO_MILES = (float) 0.621371;
	/**
	 * Reciprocal of KM_TO_MILES: 1 / 1.609344 = 0.621371.
	 */
	public static final float MILES_TO_KM = (float) 1.609344;
	public static final float KPHS_TO_MPHS = (float) 0.6213712;
	/**
	 * 1 km/h per second is 1000 / 3600 = 0.2778 m/s², and dividing by 9.80665 gives 0.0283 g.
	 */
	public static final float KPHS_TO_GS = (float) 0.02832545;
	public static final float METERS_TO_MILES = (float) 0.000621371;
	public static final float METERS_TO_KM = (float) 0.001;
	/**
	 * km/L times 0.621371 miles per km, divided by 0.264172 gallons per litre, gives 2.352 mpg.
	 */
	public static final float KPL_TO_MPG = (float) 2.352146;
	public static final float KPA_TO_PSI = (float) 0.14503774;
	public static final float KG_TO_LBS = (float) 2.2046225;
	public static final float LITERS_TO_GAL = (float) 0.26417205;
	/**
	 * Same factor as LITERS_TO_GAL, since the per-hour part is unchanged.
	 */
	public static final float LPH_TO_GAL_PER_HR = (float) 0.26417205;
	/**
	 * Reciprocal of LITERS_TO_GAL: 1 / 0.26417205 = 3.785.
	 */
	public static final float GAL_TO_LITERS = (float) 3.7854118;
	public static final float GALLON_TO_CUBIC_INCHES = (float) 231;
	public static final float STOICHIOMETRIC_RATIO = (float) 14.75;
	/**
	 * Rounded to a whole number of grams.
	 */
	public static final short GRAMS_PER_POUND = (short) 454;
	public static final short SECONDS_PER_HOUR = (short) 3600;
	public static final short ONE_THOUSAND_MILLISECOND = (short) 1000;

	public static final byte EOD = (byte) 0x2A;
	/**
	 * These codes run 1 to 5, and each int literal fits in a byte unchanged.
	 */
	public static final byte EXCEPTION_ERROR = (byte) 0x00000001;
	public static final byte INPUT_BUFFER_FULL = (byte) 0x00000002;
	public static final byte MEMORY_LOW = (byte) 0x00000003;
	public static final byte MEMORY_CRITICAL = (byte) 0x00000004;
	public static final byte MESSAGE_BUFFER_FULL = (byte) 0x00000005;

	/**
	 * Carriage return followed by line feed.
	 */
	public final static String CrLf = "\r\n";

	/**
	 * Default time set.
	 */

	public static final Date DEFAULT_TIME = new Date(2000 - 1900, 1 - 1, 2, 4, 5, 6);

}
