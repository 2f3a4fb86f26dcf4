/*
 * Packs a firmware binary file into one request byte array for the adaptor. The array holds a
 * 4-byte total length, a one-byte UpdateFirmware command code, a 4-byte payload size, the file
 * bytes, and then a checksum byte. build just delegates to the private packing method, which
 * returns null if the file cannot be opened or read.
 */
package com.dranobex.paclink.controller.messagecontroller.handler;

import android.util.Log;

import com.dranobex.paclink.controller.messagecontroller.IAdaptorRequestBuilder;
import com.dranobex.paclink.controller.messagecontroller.MessageReceiverCommon;
import com.dranobex.paclink.helper.Helper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FirmwareUpdateRequestBuilder implements IAdaptorRequestBuilder{

	private File mBinaryFile;
	private final String TAG = "FirmwareUpdateBuilder";
	private final int ADAPTOR_HEADER_LENGTH = 14;
    
    public FirmwareUpdateRequestBuilder(File binaryFile){
    	this.mBinaryFile = binaryFile;
    }
       
	@Override
	public byte[] build(){

		return this.updateFirmwareAsync();
	}
	
	private byte[] updateFirmwareAsync(){
		Log.e(TAG,"updateAdaptorFirmware = " + mBinaryFile.length());
        int size = (int) mBinaryFile.length();
        int count = 0;
        // The buffer reserves ADAPTOR_HEADER_LENGTH bytes beyond the file, so a 100-byte file
        // gives a 114-byte buffer, and that total goes into the first four bytes.
        byte[] responseBuffer = new byte[size + ADAPTOR_HEADER_LENGTH];

        System.arraycopy(Helper.Int2Bytes(responseBuffer.length),0,responseBuffer,count,4);count+=4;
        responseBuffer[count++] = (byte)MessageReceiverCommon.PIDCommands.UpdateFirmware.getValue();
        System.arraycopy(Helper.Int2Bytes(size),0,responseBuffer,count,4);count+=4;
        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(this.mBinaryFile))) {

            int read;
            // read may return fewer bytes than asked, so the loop keeps filling from the advancing
            // offset until size reaches zero or the stream ends.
            while(size > 0 && (read = buf.read(responseBuffer,count,size)) != -1 ){
                size -= read;
                count += read;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // The checksum is always zero, written just after the last byte read.
        byte checkSum = 0;
        responseBuffer[count]=checkSum;

        return responseBuffer;
	}


}
