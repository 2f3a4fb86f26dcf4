/*
 * Holds a fault's SPN and FMI along with engine readings and a source label.
 */
package com.dranobex.paclink.transferdata;

public class FreezeFrame {
	
	public int SPN; 
	public int FMI;
	public float CoolantTemp;
	public float BoostPressure;
	public short PctLoad;
	public short Speed;
	public short PctTorque;
	public short RPM;
	
	public String Source;
}
