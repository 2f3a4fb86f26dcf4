/*
 * Stores device details reported by the adaptor and tells a Handler when some of them change. The
 * details are firmware, hardware and hardware-date byte triples, an error number and text, a
 * security name and code, and a CAN status. Only the security name, security code and CAN status
 * setters post a HANDLE_PACLINK_DEVICE_INFORMATION message whose arg1 names the changed field, so
 * the receiver can read it back through the getters. The other setters update quietly. The version
 * getters render their three bytes as dotted numbers.
 */
package com.dranobex.paclink.model;

import android.os.Handler;

public class PaclinkDeviceInformationAdapter{
	
	/**
	 * This must be non-null before any notifying setter runs, since each one calls obtainMessage
	 * on it.
	 */
	private Handler mListener;
    private byte[] FirmwareVersion = new byte[3];
    private byte[] HWVersion = new byte[3];
    private byte[] HWDate = new byte[3];
	private long DeviceId;
	private int DriverId;
    private byte ErrorMessageNo;
    private String ErrorMessage = "";
	private long Memory = 0;
    private String SecurityName = "";
    private String SecurityCode = "";
    private int CANavailable = 0;

    
    public PaclinkDeviceInformationAdapter(Handler listener){
    	this.mListener = listener;
    }
    
    public String SecurityName(){
    	return this.SecurityName;
    }

    public String SecurityCode(){
    	return this.SecurityCode;
    }

    public void SecurityName(String value){
    	this.SecurityName = value;
    	// arg1 says which field changed, and arg2 is set to -1.
    	this.mListener.obtainMessage(HANDLE_PACLINK_DEVICE_INFORMATION,DEVICE_INFORMATION_SECURITY_NAME,-1).sendToTarget();
    }

    public void SecurityCode(String value){
    	this.SecurityCode = value;
    	this.mListener.obtainMessage(HANDLE_PACLINK_DEVICE_INFORMATION, DEVICE_INFORMATION_SECURITY_CODE, -1).sendToTarget();
    }

    public void FirmwareVersion(byte[] value){
    	this.FirmwareVersion = value;
    }
    
    public String FirmwareVersion(){
    	// Each byte widens as a signed value, so {1,2,3} prints as 1.2.3 but a stored 200 prints
    	// as -56.
    	return Integer.valueOf(this.FirmwareVersion[0]) + "." + Integer.valueOf(this.FirmwareVersion[1]) + "." + Integer.valueOf(this.FirmwareVersion[2]);
    }

    public void HardwareVersion(byte[] value){
        this.HWVersion = value;
    }

    public String HardwareVersion(){
        return Integer.valueOf(this.HWVersion[0])+ "." + Integer.valueOf(this.HWVersion[1])+ "." + Integer.valueOf(this.HWVersion[2]);
    }

    public void HWDate(byte[] value){
        this.HWDate = value;
    }

    public String HWDate(){
        return Integer.valueOf(this.HWDate[0])+ "." + Integer.valueOf(this.HWDate[1])+ "." + Integer.valueOf(this.HWDate[2]);
    }

    public void SetCanStatus(byte status){
    	this.CANavailable = status;
    	this.mListener.obtainMessage(HANDLE_PACLINK_DEVICE_INFORMATION, DEVICE_INFORMATION_CAN_AVAILIBILITY, -1).sendToTarget();
    }

    public int getCanStatus(){
    	// Any status of 0 or more reports 1, and only a negative byte such as -1 reports 0.
    	if (this.CANavailable >= 0  ){
    		return 1;
    	}else{
    		return 0;
    	}
    }

    public byte ErrorMessageNo(){
    	return ErrorMessageNo;
    }

    public String ErrorMessage(){
    	return ErrorMessage;
    }

    public void ErrorMessageNo(byte value){
    	this.ErrorMessageNo = value;
    }

    public void ErrorMessage(String value){
    	this.ErrorMessage = value;
    }

    public static final int HANDLE_PACLINK_DEVICE_INFORMATION = 160;
	public static final int  DEVICE_INFORMATION_CAN_AVAILIBILITY = 161;
    public static final int  DEVICE_INFORMATION_SECURITY_NAME = 162;
    public static final int  DEVICE_INFORMATION_SECURITY_CODE = 163;
    public static final String ADAPTER_RELEASE_R1 = "5.0.0";
	
}
