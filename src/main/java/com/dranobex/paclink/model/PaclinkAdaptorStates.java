/*
 * Stores the information an adaptor reports and hands it back as strings, bytes and flags through
 * the IAdaptorState getters. The security name, security code and CAN status setters store their
 * value and then post a HANDLE_PACLINK_DEVICE_INFORMATION message to the Handler, with a subtype
 * in arg1 and -1 in arg2. A receiver then reads the new value back through the matching getter.
 * FirmwareUpdateStatus stores nothing and only forwards the percentage.
 */
package com.dranobex.paclink.model;

import android.os.Handler;

import com.dranobex.paclink.helper.Helper;

public class PaclinkAdaptorStates implements IAdaptorState {

	/**
	 * Every notifying setter and FirmwareUpdateStatus posts through this Handler, so it must be
	 * non-null before any of them is called.
	 */
	private Handler mListener;
	/**
	 * The three version-style arrays start as zeros, so their getters return "0.0.0" until a
	 * setter replaces them.
	 */
	private byte[] FirmwareVersion = new byte[3];
	private byte[] HWVersion = new byte[3];
	private byte[] HWDate = new byte[3];
	private byte[] DeviceId = new byte[]{};
	private byte ErrorMessageNo;
	private String ErrorMessage = "";
	private String SecurityName = "";
	private String SecurityCode ="";
	/**
	 * Holds the CAN status byte sign-extended to int, so 0x90 is stored as -112.
	 */
	private int CANavailable = 0;
	
	public PaclinkAdaptorStates(final Handler listener){
		mListener = listener;
	}
	
	@Override
	public String getDeviceId() {
		return Helper.GetASCII(DeviceId);
	}

	public void setDeviceId(byte[] deviceId){
		DeviceId = deviceId;
	}
	
	@Override
	public void FirmwareUpdateStatus(int percentComplete){
		 // The percentage is passed unchecked as arg2 and handled later on the Handler's thread.
		 mListener.obtainMessage( 
				 HANDLE_PACLINK_DEVICE_INFORMATION,
				 DEVICE_INFORMATION_FIRMWARE_UPDATE_STATUS,
				 percentComplete
				 ).sendToTarget();
	}
	
	@Override
	public String SecurityName(){
		return SecurityName;
	}

	@Override
	public String SecurityCode(){
		return SecurityCode;
	}
	
	public void SecurityName(String SecName){
		SecurityName = SecName;
		// The field is assigned before the message is posted, so the message always follows the
		// stored value; arg2 is -1 because the receiver reads the name through SecurityName().
		mListener.obtainMessage(
        		HANDLE_PACLINK_DEVICE_INFORMATION,
        		DEVICE_INFORMATION_SECURITY_NAME,
        		-1
        		).sendToTarget();
	}

	public void SecurityCode(String SecCode){
		SecurityCode = SecCode;
		mListener.obtainMessage(
        		HANDLE_PACLINK_DEVICE_INFORMATION,
        		DEVICE_INFORMATION_SECURITY_CODE,
        		-1
        		).sendToTarget();
	}
	
	/**
	 * Stores the caller's array reference, and the getter indexes 0 to 2, so an array shorter than
	 * three bytes makes FirmwareVersion() throw.
	 */
	public void FirmwareVersion(byte[] FWVersion){
		FirmwareVersion = FWVersion;
	}
	
	@Override
	public String FirmwareVersion(){
		// Formats the bytes as signed decimals: {1, 2, 10} gives "1.2.10", while a byte of 0xC8
		// prints as -56.
		return FirmwareVersion[0] + "." + FirmwareVersion[1] + "." + FirmwareVersion[2];
	}

	public void HardwareVersion(byte[] HWVer){
		HWVersion = HWVer;
	}
	
	@Override
	public String HardwareVersion(){
		return HWVersion[0] + "." + HWVersion[1] + "." + HWVersion[2];
	}
	
	public void HWDate(byte[] HWDateValues){
		HWDate = HWDateValues;
	}
	
	@Override
	public String HWDate(){
		return HWDate[0] + "." + HWDate[1] + "." + HWDate[2];
	}
	
	public void SetCanStatus(byte CANStatus){
		CANavailable = CANStatus;
		mListener.obtainMessage(
        		HANDLE_PACLINK_DEVICE_INFORMATION,
        		DEVICE_INFORMATION_CAN_AVAILIBILITY,
        		-1
        		).sendToTarget();
	}
	
	@Override
	public int getCanStatus()
	{
		// Status bytes 0x80 to 0xFF are negative here and, like 0 (no CAN bus), give 0; all others give 1.
		if ( CANavailable > 0)
			return 1;
		else
			return 0;
	}
	
	@Override
	public byte ErrorMessageNo(){
		return ErrorMessageNo;
	}	
	
	@Override
	public String ErrorMessage(){
		return ErrorMessage;
	}
	
	/**
	 * Unlike the security and CAN setters, the error setters post no message.
	 */
	public void ErrorMessageNo(byte Num)
	{
		ErrorMessageNo = Num;
	}
	
	public void ErrorMessage(String Message)
	{
		ErrorMessage = Message;
	}
}
