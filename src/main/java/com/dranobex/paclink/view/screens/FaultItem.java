/*
 * Plain holder for one fault-list entry, shared by both list adapters and the detail screen.
 */
package com.dranobex.paclink.view.screens;

public class FaultItem {
	String mSource;
	int mSpn;
	int mFmi;
	String mCode;
	int mCount;
	String mDetail;
	boolean mZeroFaultItem;
	
	/**
	 * Placeholder constructor: it leaves mCode and mDetail null, and the counts at zero.
	 */
	public FaultItem(boolean zeroFaultItem, String source)
	{	
		mSource = source;
		mZeroFaultItem = zeroFaultItem;
	}
	
	public FaultItem(int spn, int fmi, String code, String detail, String source, int count)
	{
		mSpn = spn;
		mFmi = fmi;
		mCode = code;
		mDetail = detail;
		mSource = source;
		mCount = count;
		
	}
}
