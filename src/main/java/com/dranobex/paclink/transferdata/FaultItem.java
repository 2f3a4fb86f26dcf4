package com.dranobex.paclink.transferdata;

/**

 * A class for displaying the faults.
 *
 */
public class FaultItem {
	
	// The SPN
	public int mSPN;
	
	// The FMI
	public int mFMI;
	
	// Count for this fault
	public int mFaultCount;
	
	// A description for this fault
	public String mDescription;
	
	// A concatenated code for SPN-FMI
	public String mCode;
}
