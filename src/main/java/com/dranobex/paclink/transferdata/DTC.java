/*
 * Decodes a four-byte fault record into SPN, FMI, a conversion flag and an occurrence count.
 */
package com.dranobex.paclink.transferdata;

import android.util.Log;

import com.dranobex.paclink.helper.Helper;

public class DTC {
	
	public int SPN;
	public int FMI;
	public int Occurrence;
	public boolean Conversion;
	
	public String Code() {
		return String.valueOf(this.SPN) + "-" + String.valueOf(this.FMI);
	}
	
	public DTC(byte[] CodeBytes){
		// A wrong length only logs an error, leaving SPN, FMI and Occurrence at 0 and Conversion
		// false.
		if (CodeBytes.length != 4) {
			 Log.e("PGNCollectionImplementation", "DTC : Incorrect Fault information size");
			}
		else {
			GetDTC(CodeBytes);
		}
	}
	
	/**
	 * Skips the length check and ignores the flag, so it needs at least four bytes or it throws.
	 */
	public DTC (byte[] DataBytes, boolean FreezeFrame){
		GetDTC(DataBytes);
	}
	
	private void GetDTC(byte[] DataBytes){
		this.SPN =  Helper.Bits2Int1632(DataBytes,0);
		// Multiplying by 2048 shifts the top three bits of byte 2 left by 11: 0x60 adds 0x30000 to
		// the SPN.
		this.SPN += (Helper.JavaUnsignedByte(DataBytes[2]) & 0xE0) * 2048;
		// For byte 2 = 0x65, FMI is 0x65 & 0x1F = 5.
		this.FMI = Helper.JavaUnsignedByte(DataBytes[2]) & 0x1F;
		this.Conversion = Helper.CBool((byte) (DataBytes[3] & 0x80));
		// For byte 3 = 0x83, the high bit sets Conversion and Occurrence is 3.
		this.Occurrence = Helper.JavaUnsignedByte(DataBytes[3]) & 0x7F;
	}
}
