/*
 * Contract for a byte-oriented link to the adaptor: connect, disconnect, poll and read received
 * bytes, send bytes, report errors and timeouts, and take the adaptor version.
 */
package com.dranobex.paclink.controller.communication;

public interface ICommunication
{
    void Connect();
    void Disconnect();
    boolean IsConnected();
    boolean IsEnabled();
    void LastBondedDevice(String Name);//previously bonded device name
    void LastBondedDevicePIN(String PIN);//previously bonded device PIN
    boolean IsDataAvailable();
    byte[] GetData();
    String ErrorMessage();
    void SendData(byte[] Data);
    boolean IsTimedOut();

    void Close();

    void setmAdaptorVersion(int mAdaptorVersion);
}
