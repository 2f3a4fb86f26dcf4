/*
 * Builds a communication channel for the requested type. Only BlueTooth produces an instance, a
 * Bluetooth built from the given context, handler and names; USB, WiFi and Ethernet return null.
 */
package com.dranobex.paclink.controller.communication;

import android.content.Context;
import android.os.Handler;

import com.dranobex.paclink.controller.hardwareabstraction.Bluetooth;

public class CommChannel
{
    public static ICommunication newChannel(CommTypes CommType, Context appContext, Handler bluetoothHandler, String defaultName, String lastPaired)
    {
        ICommunication newChannel = null;
        switch (CommType)
        {
            case BlueTooth:
                newChannel = new Bluetooth(appContext, bluetoothHandler, defaultName, lastPaired);
                break;
        }
        return newChannel;
    }

    private CommChannel() {}
}
