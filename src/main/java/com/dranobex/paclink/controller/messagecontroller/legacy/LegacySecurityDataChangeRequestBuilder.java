/*
 * Encodes a SetSecurity request that carries a security name and code as length-prefixed UTF-8
 * strings. The constructor stores both strings, and build passes them to GetSecurityPids. That
 * method fills an array sized up front in this order: command byte, name length, name bytes, code
 * length, code bytes. PIDPtr marks the last index written.
 */
package com.dranobex.paclink.controller.messagecontroller.legacy;

import android.util.Log;
import android.util.Xml;

import com.dranobex.paclink.controller.messagecontroller.IAdaptorRequestBuilder;
import com.dranobex.paclink.controller.messagecontroller.MessageReceiverCommon;
import com.dranobex.paclink.util.EncodingUtil;

public class LegacySecurityDataChangeRequestBuilder implements IAdaptorRequestBuilder {

    private static boolean DEBUG = false;
    private String TAG = LegacySecurityDataChangeRequestBuilder.class.getSimpleName();

    private String mCode;
    private String mName;

    public LegacySecurityDataChangeRequestBuilder(String SecurityName, String SecurityCode) {
        mName = SecurityName;
        mCode = SecurityCode;
    }

    @Override
    public byte[] build() {
        return GetSecurityPids(mName, mCode);
    }

    private byte[] GetSecurityPids(String SecurityName, String SecurityCode) {
        int PIDPtr = 0;

        // Sums one command byte, two length bytes and the character counts of both strings. For
        // example, name "ab" with code "1234" gives 1+1+2+1+4 = 9 bytes.
        int Length = 1+1+SecurityName.length()+1+SecurityCode.length();
        byte[] PidsBytes = new byte[Length];

        PidsBytes[PIDPtr] = (byte) (MessageReceiverCommon.PIDCommands.SetSecurity.getValue());
        if (DEBUG) Log.d(TAG, "SecurityName="+SecurityName);
        if (DEBUG) Log.d(TAG, "PID="+PidsBytes[PIDPtr]);

        int i;
        // Use UTF-8 for consistent cross platform compatibility
        byte[] StringBuffer = EncodingUtil.getBytes(SecurityName,Xml.Encoding.UTF_8.toString());
        // PIDPtr is advanced before every write, so after the command at index 0 the name length
        // lands at index 1.
        PIDPtr++;
        // The length byte holds the encoded byte count, not the character count, cast to a byte.
        PidsBytes[PIDPtr] = (byte) (StringBuffer.length);
        if (DEBUG) Log.d(TAG, "SecurityName Length="+PidsBytes[PIDPtr]);

        for (i = 0; i<StringBuffer.length; i++) {
            PIDPtr++;
            PidsBytes[PIDPtr] = StringBuffer[i];
        }

        // Use UTF-8 for consistent cross platform compatibility
        StringBuffer = EncodingUtil.getBytes(SecurityCode,Xml.Encoding.UTF_8.toString());
        PIDPtr++;
        PidsBytes[PIDPtr] = (byte) (StringBuffer.length);
        if (DEBUG) Log.d(TAG, "securityCode="+SecurityCode);
        if (DEBUG) Log.d(TAG, "securityCode Length="+PidsBytes[PIDPtr]);


        for (i = 0; i<StringBuffer.length; i++) {
            PIDPtr++;
            PidsBytes[PIDPtr] = StringBuffer[i];
        }

        return PidsBytes;
    }
}
