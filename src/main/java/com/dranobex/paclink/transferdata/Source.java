/*
 * Names five integer source codes and returns them as one array.
 */
package com.dranobex.paclink.transferdata;

public class Source {

	// Predefined Sources:
	public static final int Engine = 0;
	public static final int Cab = 49;
	public static final int Transmission = 3;
	public static final int Brakes = 11;
	public static final int Global = 255;
	
	/**
	 * Each call builds a new array in a fixed order: Engine, Cab, Transmission, Brakes, Global.
	 */
	public static int[] getSources(){
		int[] sources = new int[5];
		sources[0] = Engine;
		sources[1] = Cab;
		sources[2] = Transmission;
		sources[3] = Brakes;
		sources[4] = Global;
		return sources;
	}
}
