/*
 * Contract for reading an adapter's hardware, firmware, security and CAN status and for reporting
 * firmware update progress, with shared constants for a release string and device-information
 * handle numbers.
 */
package com.dranobex.paclink.model;

public interface IAdaptorState {

    String ADAPTER_RELEASE_R1 = "5.0.0";

    int HANDLE_PACLINK_DEVICE_INFORMATION = 160;

    int DEVICE_INFORMATION_FIRMWARE_UPDATE_STATUS = 164;
    int DEVICE_INFORMATION_SECURITY_CODE = 163;
    int DEVICE_INFORMATION_SECURITY_NAME = 162;
    int DEVICE_INFORMATION_CAN_AVAILIBILITY = 161;

    String HardwareVersion();

    String FirmwareVersion();

    String SecurityCode();

    String SecurityName();

    String HWDate();

    String ErrorMessage();

    byte ErrorMessageNo();

    int getCanStatus();

    String getDeviceId();

    void FirmwareUpdateStatus(int status);

}
