/*
 * Channel types whose byte value is their declaration position: USB is 0 and BlueTooth is 3.
 */
package com.dranobex.paclink.controller.communication;

public enum CommTypes
{
    USB, WiFi, Ethernet, BlueTooth;
    public byte getValue()
    {
        return (byte)this.ordinal();
    }

    public static CommTypes forValue(int value)
    {
        return values()[value];
    }
}
