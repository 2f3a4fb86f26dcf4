/*
 * Implements the version-1 framed byte protocol with the adaptor. Outgoing requests are built as
 * an id byte plus arguments, framed by SendData with a leading length byte and a trailing
 * checksum, and passed to the communication link. Incoming buffers are walked by
 * handleAdaptorData, which reads one id byte at a time and tries CheckPids, then CheckPidCommands,
 * then CheckPidExt. These parsers share mDataBuffer, mBufferPtr and mBufferLen: each either moves
 * the pointer itself or sets mBufferLen for the loop to skip, and sets mDataRetrieved when it
 * stored data in the device state or the PGN model.
 */
package com.dranobex.paclink.controller.messagecontroller.legacy;

import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import com.dranobex.paclink.controller.PGNDirectory;
import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.controller.communication.ICommunication;
import com.dranobex.paclink.controller.messagecontroller.IMessageHandler;
import com.dranobex.paclink.controller.messagecontroller.MessageReceiverCommon;
import com.dranobex.paclink.helper.Helper;
import com.dranobex.paclink.model.PGNDataModel;
import com.dranobex.paclink.model.PaclinkAdaptorStates;
import com.dranobex.paclink.util.EncodingUtil;

public class R1LegacyMessageHandler extends IMessageHandler
{
    String TAG = "R1LegacyMessageHandler";    

    /**
     * Parse state for one incoming buffer: mBufferPtr is the read position, mBufferLen is how many
     * bytes the loop skips after a parser returns, and mDataRetrieved records whether any parser
     * stored useful data.
     */
    private byte[] mDataBuffer=null;
    private int mBufferPtr=0, mBufferLen=0;
    private boolean mDataRetrieved = false;

    public R1LegacyMessageHandler(Handler handler,
                                  ICommunication comm,
                                  PGNDataModel dataModel,
                                  PaclinkAdaptorStates deviceInfo)
    {
        if(DEBUG) Log.d(TAG, "R1LegacyMessageHandler " + "<<");

        mHandler = handler;
        mComm = comm;
        mPGNDataModel = dataModel;
        mCurrentDeviceInfo = deviceInfo;

        // Sets the connection delay and protocol version fields inherited from IMessageHandler so
        // that shared code can treat this handler as the legacy variant.
        CONNECTION_DELAY_SECONDS = 10;
        mVersion = 1; //legacy data connection protocol
    }

    @Override
    public boolean handleAdaptorData()
    {
        int pidId = 0;
        boolean dataProcessed = false;
        try
        {
            mDataBuffer = mComm.GetData();
            int BufferLength = mDataBuffer.length;
            // The buffer is replaced on each call, so all parse state is reset here before walking
            // it.
            mDataRetrieved = false;

            mBufferLen = 0;

            mBufferPtr = 0;

            // The last byte is never read as an id. An empty buffer skips the loop and returns
            // false.
            while (mBufferPtr < BufferLength - 1)
            {
                pidId = Helper.JavaUnsignedByte(mDataBuffer[mBufferPtr++]);

                // Cleared per id so that a parser which moves mBufferPtr itself, and sets no
                // length, does not cause an extra skip.
                mBufferLen = 0;

                // The || short-circuits, so an id is offered to the command and extension parsers
                // only when the parser before it returns false.
                if(CheckPids(pidId) == true ||
                   CheckPidCommands(pidId) == true ||
                   CheckPidExt(pidId) == true)
                {
                    mBufferPtr += mBufferLen;
                }
                else
                {
                    // One unknown id abandons the rest of the buffer, because its argument length
                    // is unknown and the next id cannot be located.
                    Log.e(TAG, "handleAdaptorData() No value recognized");
                    return false;
                }
            }//while

            dataProcessed = mDataRetrieved;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "handleAdaptorData() Exception - " + e.getMessage());
            RaiseError("parse error",null);
            dataProcessed = false;
         }

        return(dataProcessed);
    }

    @Override
    public boolean sendMode(PIDDirectory.Mode mode)
    {
        byte[] data = new byte[2];
        data[0]= (byte) PIDDirectory.PID.Mode.getValue();
        // The mode is sent as its enum ordinal, so reordering PIDDirectory.Mode changes the byte
        // the adaptor receives.
        data[1]= (byte)mode.ordinal();

        SendData(data);
        return true;
    }
    
    @Override
    public boolean  SendPID(MessageReceiverCommon.PIDCommands Pid)
    {
        byte[] PidBytes = new byte[1];
        PidBytes[0] = (byte) Pid.getValue();
        SendData(PidBytes);
        return true;
    }

    @Override
    public boolean  SendPIDs(PIDDirectory.PID[] Pids)
    {

        LegacyPGNRequestBuilder builder = new LegacyPGNRequestBuilder(mPGNDataModel,Pids);
        byte[] dataBuffer = builder.build();
        SendData(dataBuffer);

        return true;
    }

    @Override
    public boolean SetSecurity(String UserName, String UserPin)
    {
        // The name and PIN are stored on the link before the change request is sent.
        mComm.LastBondedDevice(UserName);
        mComm.LastBondedDevicePIN(UserPin);

        LegacySecurityDataChangeRequestBuilder builder = new LegacySecurityDataChangeRequestBuilder(UserName,UserPin);

        byte[] dataBuffer = builder.build();
        SendData(dataBuffer);

        return true;
    }
    @Override
    public boolean ResetFaults() {
        // Request for DM3 delete
        int PGN = PGNDirectory.PGNs.Request.getValue() + 255;
        // Payload is the DM3 PGN value as a low byte then the next byte, then a zero third byte.
        // It is sent to the Request PGN plus 255, with 255 as both priority and address.
        byte[] Data = new byte[3];
        Data[0] = (byte) (PGNDirectory.PGNs.DM3.getValue() & 0xFF);
        Data[1] = (byte) (PGNDirectory.PGNs.DM3.getValue() >> 8);
        Data[2] = (byte) 0;
        SendCanMessage(PGN, Data, 255 /*Priority*/, 255);
        return true;
    }

    private final void SendData(byte[] DataBuffer)
    /*****************************************************************************
     * Method: SendData(byte[] DataBuffer)                                       *
     *                                                                           *
     * Description: Frames the data with length and checksum and sends it out    *
     *                                                                           *
     *****************************************************************************/
    {
        try
        {
            int DataLength = DataBuffer.length;
            // Frame layout is [length][data...][checksum]. For example, data {0x10, 0x20} becomes
            // {2, 0x10, 0x20, 205}, because 2+16+32=50 and 255-50=205.
            byte[] SendBuffer = new byte[DataLength +2]; //data length length (1) + checksum (1)

            if(DEBUG)
            {
                Log.d(TAG, "Messaging: SendData - **************************SEND PACKET***********************************");
                Log.d(TAG, "Messaging: SendData - dataLength [" + DataLength + "2]");

                for (int i = 0; i < DataLength; i++)
                {
                    if(DEBUG) Log.d(TAG, "Messaging: SendData - mDataBuffer [" + i + "] =" + Helper.JavaUnsignedByte(DataBuffer[i]));
                }

                Log.d(TAG, "Messaging: SendData - ************************************************************************");
            }

            // Only the low eight bits of the length are sent, so data longer than 255 bytes gets a
            // wrapped length byte.
            SendBuffer[0] = (byte)DataLength;  //packet size
            int Sum = DataLength; //the length byte is included in the checksum
            for (int i = 0; i < DataLength; i++)
            {
                SendBuffer[i + 1] = DataBuffer[i];
                Sum += Helper.JavaUnsignedByte(DataBuffer[i]);
            }
            int Checksum = GenerateChecksum(Sum);
            SendBuffer[DataLength + 1] = (byte)Checksum;

            mComm.SendData(SendBuffer);
        }
        catch (Exception ex)
        {
            // A send failure is only raised as an error. The caller's methods still return true.
            RaiseError("Message Send Error.", null);
        }
    }



    @Override
    public boolean SendPID(PIDDirectory.PID Pid)
    {
        // Wraps the single PID so that it goes through the same request builder as multi-PID
        // requests.
        PIDDirectory.PID[] Pids = new PIDDirectory.PID[1];
        Pids[0] = Pid;
        return SendPIDs(Pids);
    }

    private boolean CheckPids(int pid)
    {
        boolean PidRecognized = true;
        PIDDirectory.PID Pid = PIDDirectory.PID.forValue(pid);    
        
        if(DEBUG) Log.d(TAG,"CheckPids: -" + pid + ", value -" + Pid.getValue()); 

        switch (Pid)
        {
            // Reads three 3-byte fields (firmware version, hardware date, hardware version) and
            // moves mBufferPtr past all nine bytes. mBufferLen is left at 3, and handleAdaptorData
            // then adds it as well.
            case Version:{
                byte[] temp = new byte[3];
                mBufferLen = 3;
                System.arraycopy(mDataBuffer, mBufferPtr, temp, 0, mBufferLen);
                mCurrentDeviceInfo.FirmwareVersion(temp);
                mBufferPtr += mBufferLen;

                temp = new byte[3];
                System.arraycopy(mDataBuffer, mBufferPtr, temp, 0, mBufferLen);
                mCurrentDeviceInfo.HWDate(temp);
                mBufferPtr += mBufferLen;

                temp = new byte[3];
                System.arraycopy(mDataBuffer, mBufferPtr, temp, 0, mBufferLen);
                mCurrentDeviceInfo.HardwareVersion(temp);
                mBufferPtr += mBufferLen;

                if(DEBUG) Log.d(TAG,"mVersion: " +  mCurrentDeviceInfo.FirmwareVersion());
                if(DEBUG) Log.d(TAG,"HWVersion: " +  mCurrentDeviceInfo.HardwareVersion());
            }
            break;
            case CANavailable: {
                // The status byte is read in place without moving the pointer, and mBufferLen=1
                // makes the loop skip it.
                mBufferLen = 1;
                Log.i(TAG,"CAN Available:"+ mDataBuffer[mBufferPtr]);
                mCurrentDeviceInfo.SetCanStatus(mDataBuffer[mBufferPtr]);
            }
            break;
            case DeviceId: {//legacy request ID
                // The length is read as a signed byte, so a value of 128 or more becomes negative
                // and no ID is copied. The pointer is moved here, so mBufferLen stays 0.
                int length = mDataBuffer[mBufferPtr++];
                Log.i(TAG,"Device ID length:"+ length);
                if (length>0)
                {
                    byte[] deviceIDBuffer = new byte[length];
                    System.arraycopy(mDataBuffer, mBufferPtr, deviceIDBuffer, 0, length);
                    mBufferPtr += length;
                    mCurrentDeviceInfo.setDeviceId(deviceIDBuffer);
                    Log.i(TAG,"Device ID = "+ mCurrentDeviceInfo.getDeviceId());
                }
                mDataRetrieved = true;
            }
            break;
            case DriverId:
                // The four driver-id bytes are skipped and not stored, but they still count as
                // retrieved data.
                mBufferLen = 4;
                mDataRetrieved = true;
                break;

            case SecurityName:
                // extractString moves past the length byte only; the caller then skips the text by
                // that length byte.
                mCurrentDeviceInfo.SecurityName(extractString());
                mBufferLen = Helper.JavaUnsignedByte(mDataBuffer[mBufferPtr - 1]);
                if(DEBUG) Log.d(TAG,"PaclinkAdaptorStates.SecurityName:" + mCurrentDeviceInfo.SecurityName());
                mDataRetrieved = true;
                break;

            case SecurityCode:
                mCurrentDeviceInfo.SecurityCode(extractString());
                if(DEBUG) Log.d(TAG,"PaclinkAdaptorStates.securityCode:" + mCurrentDeviceInfo.SecurityCode());
                // extractString stops just after the length byte, so that byte sits at
                // mBufferPtr-1 and gives the text length for the loop to skip.
                mBufferLen = Helper.JavaUnsignedByte(mDataBuffer[mBufferPtr - 1]);
                mDataRetrieved = true;
                break;

            case ErrorMessage:
                // Layout is [error number][length][UTF-8 text]. The number byte is consumed here
                // before extractString reads the length.
                mBufferLen = 1;
                mCurrentDeviceInfo.ErrorMessageNo(mDataBuffer[mBufferPtr]);
                mBufferPtr += mBufferLen;
                mCurrentDeviceInfo.ErrorMessage(extractString());
                mBufferLen = Helper.JavaUnsignedByte(mDataBuffer[mBufferPtr - 1]);
                FormatErrorMessage();
                mDataRetrieved = true;
                break;

            default:
                PidRecognized = false;
                if(DEBUG) Log.e(TAG,"CheckPids: - NOT HANDLED = " + Pid);
        }

        return(PidRecognized);
    }

    

    
    @Override
    public final boolean AddStream(int StreamId, int Interval, PIDDirectory.PID[] Pids)
    {

        LegacyStreamRequestBuilder builder = new LegacyStreamRequestBuilder(mPGNDataModel, Pids, StreamId, Interval);
        byte[] dataBuffer = builder.build();
        SendData(dataBuffer);

        return true;
    }
       
    @Override
    public final boolean RemoveStream(int StreamId)
    {
        byte[] PidBytes = new byte[2];
        PidBytes[0] = (byte) MessageReceiverCommon.PIDCommands.RemoveStream.getValue();
        PidBytes[1] = (byte) StreamId;
        SendData(PidBytes);
        return true;
    }

    @Override
    public boolean SendCanMessage(int PGN, byte[] Data, int Priority, int FromDestination)
    {
        int index = 0;
        // Fixed 14-byte request: command, two PGN bytes, priority, address, data length, then up
        // to 8 data bytes. Shorter data leaves zero padding, and more than 8 bytes overflows the
        // array.
        byte[] PidBytes = new byte[14];
        PidBytes[index++] = (byte) MessageReceiverCommon.PIDCommands.SendMessage.getValue();
        byte[] PGNBytes = Helper.Short2Bytes(PGN);

        PidBytes[index++] = PGNBytes[0]; //low first
        PidBytes[index++] = PGNBytes[1];
        PidBytes[index++] =  (byte) Priority;
        PidBytes[index++] =  (byte) FromDestination;

        PidBytes[index++] = (byte) Data.length;
        for(int i=0;i < Data.length; i++)
        {
            PidBytes[i+index] = Data[i];
        }

        SendData(PidBytes);

        return true;
    }

    /**
     * Handles adaptor replies that are commands rather than data PIDs. Commands with no payload
     * leave mBufferLen at 0, so the loop continues at the next id.
     */
    private Boolean CheckPidCommands(int pid) throws Exception {
        Boolean PidCommandRecognized = true;
        MessageReceiverCommon.PIDCommands PidCommand = MessageReceiverCommon.PIDCommands.forValue(pid);

        if(DEBUG) Log.d(TAG,"CheckPidCommands: -" + pid + ", value -" + PidCommand.getValue());

        switch(PidCommand)
        {
            case Connect:
            {
                //notify UI
                mHandler.obtainMessage(MESSAGE_ADAPTOR_CONNECTED).sendToTarget();
                mDataRetrieved = true;
                if(DEBUG) Log.d(TAG,"CheckPidCommands: - ***CONNECTED**");
            }
            break;
            case ReceivePGNs:
                // Payload is a count byte followed by 15-byte records: PGN (2), source (1), packet
                // number (1), packet count (1), total length (2), data (8). Every record is
                // consumed here, so the loop skips nothing afterwards.
                boolean PGNRetrieved = true;
                byte[] MessageData = new byte[8];
                byte Source;
                int PGN;
                int TotDataLength;
                // The count is a signed byte, so a count of 128 or more is negative and no records
                // are read.
                byte NofPGNs = mDataBuffer[mBufferPtr];
                byte NofPackets;
                Byte PacketNo;

                mBufferPtr++;

                for (int i = 0; i < NofPGNs; i++)
                {
                    PGN = Helper.Bytes2Int16(mDataBuffer, mBufferPtr);
                    mBufferPtr += 2;
                    Source = mDataBuffer[mBufferPtr];
                    mBufferPtr++;

                    PacketNo = mDataBuffer[mBufferPtr];
                    mBufferPtr++;
                    NofPackets = mDataBuffer[mBufferPtr];
                    mBufferPtr++;
                    TotDataLength = Helper.Bytes2Int16(mDataBuffer, mBufferPtr);
                    mBufferPtr += 2;
                    // One 8-byte array is filled again for each record before it is handed to the
                    // PGN model.
                    System.arraycopy(mDataBuffer, mBufferPtr, MessageData, 0, 8);
                    mBufferPtr += 8;
                    if (!mPGNDataModel.AddSourcePGN(PGN, Source, PacketNo, NofPackets, TotDataLength, MessageData))
                    {
                        if(DEBUG) Log.e(TAG,"PGNDataModel.AddSourcePGN  returning false");
                        PGNRetrieved = false;
                    }
                    else
                    {
                        PGNRetrieved = true;
                    }
                }
                // Reflects only the last record's result. A count of zero leaves it true.
                mDataRetrieved = PGNRetrieved;
                mBufferLen =0;
                break;

            case Disconnect:
                break;
            case AddStream:
                // The stream reply carries one byte, which the loop skips.
                mBufferLen = 1;
                break;
            case RemoveStream:
                mBufferLen = 1;
                break;
            case CleanHouse:
                // Four payload bytes are skipped, and the reply counts as retrieved data.
                mBufferLen = 4;
                mDataRetrieved = true;
                break;

            case StartStreaming:
                break;
            case StopStreaming:
                break;
            case RemoveAllStreams:
                break;

            case ClearErrorMessage:
                break;

            case RequestPGNs:
                break;

            default:
                PidCommandRecognized = false; //Not known
                if(DEBUG) Log.d(TAG,"CheckPidCommands: -  NOT HANDLED" + pid);
        }//switch

        return(PidCommandRecognized);
    }


    /**
     * Each recognised extension id carries no payload and sets no data flag. Only an unknown id
     * returns false.
     */
    private Boolean CheckPidExt(int pid)
    {
        Boolean PidExtRecognized = true;
        MessageReceiverCommon.PIDExt PidExt = MessageReceiverCommon.PIDExt.forValue(pid);

        if(DEBUG) Log.d(TAG,"CheckPidExt: - -" + pid + ", value -" + PidExt.getValue());

        switch(PidExt)
        {
            case Heartbeat:
                break;
            case HeartbeatOn:
                break;
            case HeartbeatOff:
                break;
            case Test:
                break;
            case DebugPrintOn:
                break;
            case DebugPrintOff:
                break;
            case WarningMessagesOn:
                break;
            case WarningMessagesOff:
                break;
            default:
                PidExtRecognized = false; //Not known
                if(DEBUG) Log.d(TAG,"CheckPidExt: - NOT HANDLED = " + pid);
        }

        return(PidExtRecognized);
    }


    /**
     * Folds the sum with end-around carry, then takes its one's complement. For example, 300 gives
     * 300%256=44 plus 300/256=1, so 45, and the checksum is 255-45=210.
     */
    private int GenerateChecksum(int sum)
    {
        int lowByte = 0;
        while (sum > 255)
        {
            lowByte = sum % 256;
            sum = sum / 256;
            sum += lowByte;
        }
        sum = 255 - sum;
        return sum;
    }

    /**
     * Reads an unsigned length byte and decodes that many bytes as UTF-8. Only the length byte is
     * consumed, so callers must skip the text by that length.
     */
    private String extractString()
    {
        int BufferLen = Helper.JavaUnsignedByte(mDataBuffer[mBufferPtr]);
        mBufferPtr++;
        return  EncodingUtil.getString(mDataBuffer, mBufferPtr, BufferLen, Xml.Encoding.UTF_8.toString());
    }

    private void FormatErrorMessage()
    {
        String Message = "";

        // Error numbers 1 to 5 get a fixed prefix, and any other number gets none.
        switch (mCurrentDeviceInfo.ErrorMessageNo())
        {
            case 1:
                Message = "Exception: Error=";
                break;
            case 2:
                Message = "PaclinkAdaptorStates's Input Message Buffer is Full";
                break;
            case 3:
                Message = "PaclinkAdaptorStates's Memory is Low: Memory = ";
                break;
            case 4:
                Message = "PaclinkAdaptorStates's Memory is Critical: Memory = ";
                break;
            case 5:
                Message = "PaclinkAdaptorStates's Message Buffer is Full: Buffer Size = ";
                break;
        }
        // The device's "::" separators are turned into line breaks before the prefix is applied.
        mCurrentDeviceInfo.ErrorMessage(Message + mCurrentDeviceInfo.ErrorMessage().replace("::", "\r\n"));
    }
}
