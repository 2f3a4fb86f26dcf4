package com.dranobex.paclink.transferdata;

import java.util.ArrayList;

/**
 * Both fields are public and start empty, not null, until reassigned.
 */
public class FaultInfo {
	
	// The Source for this information.
	public String source = "";
	
	// The fault items
	public ArrayList<FaultItem> mItems = new ArrayList<FaultItem>();
	
	public String source(){
		return source;
	}
}
