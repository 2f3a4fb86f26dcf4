/*
 * Builds framed command packets for an adaptor and parses the records the adaptor sends back. Each
 * outgoing packet is a 4-byte length field from Helper.Int2Bytes, then a payload, then a one-byte
 * checksum from generateCRC, and every packet goes out through SendData to the ICommunication
 * link. PID lists become raw PID bytes plus a PGN request block in ConvertPidPGNs. That path, like
 * the priority and fault-reset packets, takes its request ID from a counter shared by all
 * instances. Incoming bytes are walked by handleAdaptorData, which offers each record to
 * handlePID, handlePIDCommand and handlePIDExt in turn. The handlers store results in
 * PaclinkAdaptorStates or PGNDataModel, or post them to the Handler.
 */
package com.dranobex.paclink.controller.messagecontroller.handler;

import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import com.dranobex.paclink.controller.PGNDirectory.PGNs;
import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.controller.PIDDirectory.Mode;
import com.dranobex.paclink.controller.PIDDirectory.PID;
import com.dranobex.paclink.controller.communication.ICommunication;
import com.dranobex.paclink.controller.messagecontroller.IMessageHandler;
import com.dranobex.paclink.controller.messagecontroller.MessageReceiverCommon;
import com.dranobex.paclink.controller.messagecontroller.MessageReceiverCommon.PGN_Error;
import com.dranobex.paclink.controller.messagecontroller.MessageReceiverCommon.PIDCommands;
import com.dranobex.paclink.controller.messagecontroller.MessageReceiverCommon.PIDExt;
import com.dranobex.paclink.helper.Helper;
import com.dranobex.paclink.model.PGNDataModel;
import com.dranobex.paclink.model.PaclinkAdaptorStates;
import com.dranobex.paclink.transferdata.Source;
import com.dranobex.paclink.util.EncodingUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class R2Messagehandler extends IMessageHandler {

    private String TAG = R2Messagehandler.class.getSimpleName();

    /**
     * Returned by generateCRC when the buffer is null or the byte count is not positive; callers
     * skip writing the checksum when they see it.
     */
    private final int CRC_GENERATE_ERROR = -1;
    /**
     * Bytes added to a firmware image's size to get the buffer size in updateFirmwareAsync.
     */
    private final int ADAPTOR_HEADER_LENGTH = 14;
    private final int SINGLE_PID_PACKET_LENGTH = 9;
    /**
     * Width of the length field that starts every packet and of each 4-byte integer field; also
     * the index where checksummed payloads begin.
     */
    private final int SIZE_OF_PGNSTREAM_FRAME = 4;
    /**
     * Stream header bytes counted by the length field: command, ReceiveNewVal, 4-byte interval and
     * PID count.
     */
    private final int SIZE_OF_PGNSTREAM_HEADER = 7;
    /**
     * Spare bytes allocated past the payload, enough for the 4-byte length field, the checksum and
     * zero padding.
     */
    private final int SIZE_OF_EXTRA = 8;
    private final int SEND_MESSAGE_PACKET_LENGTH = 21;

    /**
     * Last PGN request ID handed out; it is static, so all instances draw from one sequence.
     */
    private static byte uniqueID = 2;
    
     /**
     * Creates a new instance of Messagehandler
     * @param handler handler from communication class from which messages will be created.
     * @param comm pointer to ICommunication object
     * @param dataModel pointer to DataModel object
     * @param deviceInfo pointer to PaclinkAdaptorStates object
     */
    public R2Messagehandler(Handler handler, ICommunication comm, PGNDataModel dataModel, PaclinkAdaptorStates deviceInfo) {
        // Only stores the collaborators; nothing is sent until one of the send methods is called.
        if (DEBUG) Log.d(TAG, "R2Messagehandler <<");
        mHandler = handler;
        mComm = comm;
        mPGNDataModel = dataModel;
        mCurrentDeviceInfo = deviceInfo;
        CONNECTION_DELAY_SECONDS = 45;
        mVersion = 2; // initially.
    }

    //Packet format 
    //Packet Length,Message Type,unique Message ID, No of Pids , Pgn request,pgn ,source,checksum

    /**
     * Not supported in R2.
     * 
     * @param Pids Pids that needs to be sent
     * @return always false
     */
    @Override
    public boolean SendPIDs(PID[] Pids) {

        return false;
    }

    /**
     * To send different Pids which are required from adaptor
     * and cyclic rate of data
     * 
     * @param Pids Pids that needs to be sent
     * @param mode contains the cyclic rate of pid.
     * @return always true
     */
    @Override
    public boolean SendPIDs(PID[] Pids, Mode mode) {
        // ConvertPidPGNs builds the whole framed packet; send failures only reach RaiseError, so
        // true is returned even if nothing went out.
        SendData(ConvertPidPGNs(Pids,mode));
        return true;
    }

    /** 
     * Sends a single PID command to the adaptor.
     * @param Pid command to send
     * @return always true
     */
    @Override
    public boolean SendPID(PIDCommands Pid) {
        int CRC;
        byte NoOfPIDs = 1;
        byte PidBytes[] = new byte[SINGLE_PID_PACKET_LENGTH];
        int Index = 0;

        // Layout in the 9-byte buffer: length field holding 1, the command byte at index 4, its
        // checksum at index 5, and bytes 6 to 8 left zero.
        System.arraycopy(Helper.Int2Bytes(NoOfPIDs), 0, PidBytes, Index, SIZE_OF_PGNSTREAM_FRAME);
        Index += SIZE_OF_PGNSTREAM_FRAME; //4
        PidBytes[Index++] = (byte)Pid.getValue(); //PAYLOAD, 
        
        byte Length = 4;
        // Start 4 and count 1, so the checksum covers only the command byte; for a command value
        // of 16 it is 255 - 16 = 239.
        CRC = generateCRC(PidBytes, Length, NoOfPIDs);  //ignore Packet length & CRC value itself.
        PidBytes[NoOfPIDs + Length] = (byte) CRC; //crc
        SendData(PidBytes);
        return true;
    }

    /** 
     * Sends a single PID; PIDs backed by a PGN are sent as a PGN request.
     * @param Pid PID to send
     * @return always true
     */
    @Override
    public boolean SendPID(PID Pid) {
        // PGN-backed PIDs must go out as a PGN request with their sources, so they are routed
        // through ConvertPidPGNs with Mode.NONE; other PIDs use the same 9-byte layout as
        // SendPID(PIDCommands).
        if(mPGNDataModel.IsValid(Pid)) {
            PID[] Pids = {Pid};
            SendData(ConvertPidPGNs(Pids,Mode.NONE));
        } else {
            int CRC;

            byte NoOfPIDs = 1;
            byte PidBytes[] = new byte[SINGLE_PID_PACKET_LENGTH];
            int Index = 0;

            System.arraycopy(Helper.Int2Bytes(NoOfPIDs), 0, PidBytes, Index, SIZE_OF_PGNSTREAM_FRAME);
            Index += SIZE_OF_PGNSTREAM_FRAME; //4
            PidBytes[Index++] = (byte) Pid.getValue(); //PAYLOAD, 
            
            // Checksum over byte 4 only, stored at index 5 right after the PID byte.
            CRC = generateCRC(PidBytes, SIZE_OF_PGNSTREAM_FRAME, NoOfPIDs);
            PidBytes[Index] = (byte) CRC; //crc
            SendData(PidBytes);
        }
        return true;
    }

    @Override
    public final boolean StreamSingleByte(PID[] SingleBytePids, int cyclicRate) {
        boolean LastReturn = false;
        int Index = 0;
        // An empty array sends nothing and returns false.
        if(SingleBytePids.length > 0) {
        // Packet has following structure
        // Length (4) + Message type (1) + ReceiveNewVal (1) + Interval (4) + Number of PIDs (1) + Data bytes(PID count * 4) + CRC (1)
        //in data field per PID data is source(1 Byte)+ OnRequest(1 Byte) + PID (2byte)
            int Length = SIZE_OF_PGNSTREAM_HEADER + (SIZE_OF_PGNSTREAM_FRAME * SingleBytePids.length);
            // Length counts the bytes after the length field: 7 header bytes plus 4 per PID. For 2
            // PIDs that is 15, giving a 23-byte buffer with the checksum at index 19 and 3 zero
            // bytes after it.
            byte Data[] = new byte[Length + SIZE_OF_EXTRA]; // extra cordinates
            System.arraycopy(Helper.Int2Bytes(Length), 0, Data, Index, SIZE_OF_PGNSTREAM_FRAME);
            Index += SIZE_OF_PGNSTREAM_FRAME;
            Data[Index++] = (byte) MessageReceiverCommon.PIDCommands.AddStream.getValue();
            Data[Index++] = (byte) 1; //ReceiveNewVal

            System.arraycopy(Helper.Int2Bytes(cyclicRate), 0, Data, Index, SIZE_OF_PGNSTREAM_FRAME);
            Index += SIZE_OF_PGNSTREAM_FRAME;
            Data[Index++] = (byte) SingleBytePids.length;
            // Each record carries the PID's PGN, not the PID value, with the source fixed at 0 and
            // the OnRequest flag taken from the model.
            for (PID pid : SingleBytePids) {
                PGNs PGN = mPGNDataModel.getPGN(pid);
                byte OnRequest = Helper.Bool2Byte(mPGNDataModel.OnRequestPGNs.contains(PGN));
                byte[] PID = Helper.Short2Bytes(PGN.getValue());
                Data[Index++] = (byte) 0; //source
                Data[Index++] = OnRequest;
                Data[Index++] = PID[0];
                Data[Index++] = PID[1];
                if (DEBUG) Log.d(TAG, "single byte stream request :pgn=" + PGN + ",source=" + 0 + ",OnRequest=" + OnRequest);
            }

            LastReturn = true;
            //calcuate checksum over the payload following the length field.
            Length = generateCRC(Data, SIZE_OF_PGNSTREAM_FRAME, Length);
            // The checksum covers indices 4 through 10 + 4n and lands at Index, right after the
            // last record.
            Data[Index] = (byte) Length;
            SendData(Data);
        }
        else {
            LastReturn = false;
        }
        return LastReturn;

    }
    
    /**
     * Reads the whole image into memory and sends it from the calling thread; returns false only
     * if the file cannot be opened or read.
     */
    private boolean updateFirmwareAsync(File data) {
        Log.e(TAG, "updateAdaptorFirmware = "+data.length());
        // Length is the whole buffer size (image plus 14), and that value is written into the
        // length field. For a 100-byte file the buffer is 114 bytes, the second 4-byte field holds
        // 100, the image fills indices 9 to 108 and the checksum goes to index 109.
        int Length = (int) data.length() + ADAPTOR_HEADER_LENGTH;
        byte Data[] = new byte[Length];

        int Index = 0;
        System.arraycopy(Helper.Int2Bytes(Length), 0, Data, Index, SIZE_OF_PGNSTREAM_FRAME);
        Index += SIZE_OF_PGNSTREAM_FRAME; //4
        Data[Index++] = (byte) MessageReceiverCommon.PIDCommands.UpdateFirmware.getValue();

        System.arraycopy(Helper.Int2Bytes(Length - ADAPTOR_HEADER_LENGTH), 0, Data, Index, SIZE_OF_PGNSTREAM_FRAME);
        Index += SIZE_OF_PGNSTREAM_FRAME; //4
        int read;
        try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(data))) {
            // Length is reused as a countdown, so Length - 14 is the number of image bytes still
            // to read; read may return fewer bytes than asked, hence the loop.
            while (Length - ADAPTOR_HEADER_LENGTH > 0) {
                read = buf.read(Data, Index, Length - ADAPTOR_HEADER_LENGTH);
                if (read != -1) {
                    Index += read;
                    Length -= read;
                } else {
                    // End of file before the expected size stops reading; the checksum then covers
                    // only what was read.
                    break;
                }
            }
        } catch (FileNotFoundException e) {
            // A missing or unreadable file returns false and sends nothing.
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // Checksum over the command, size field and image, from index 4 up to the last byte read.
        Length = generateCRC(Data, SIZE_OF_PGNSTREAM_FRAME, Index - SIZE_OF_PGNSTREAM_FRAME);
        Data[Index++] = (byte) Length;
        SendData(Data);
        return true;
    }

    @Override
    public boolean SetSecurity(String UserName,String UserPin) {

        int CRC;
        mComm.LastBondedDevice(UserName);
        mComm.LastBondedDevicePIN(UserPin);
        byte Pids[] = GetSecurityPids(UserName, UserPin);

        // Frame: length field holding the payload size, the payload from index 4, and the checksum
        // right after it. For name "ab" and PIN "1234" the payload is 9 bytes, the buffer 17 bytes
        // and the checksum sits at index 13.
        byte PidBytes[] = new byte[Pids.length + SIZE_OF_EXTRA];
        int Index = 0;

        System.arraycopy(Helper.Int2Bytes(Pids.length), 0, PidBytes, Index, SIZE_OF_PGNSTREAM_FRAME);
        Index += SIZE_OF_PGNSTREAM_FRAME; //4
        System.arraycopy(Pids, 0, PidBytes, Index, Pids.length);
        
        CRC = generateCRC(PidBytes, SIZE_OF_PGNSTREAM_FRAME, Pids.length);
        PidBytes[Index + Pids.length] = (byte) CRC; //crc
        SendData(PidBytes);
        return true;
    }

    // Complete Packet structure is Payload length,Message Type,Message ID,payload,CRC.
    //This function generate Payload. 
    private byte[] GetSecurityPids(String SecurityName,String SecurityCode) {

        int PIDPtr = 0;
        int Length = 0;
        byte[] StringBuffer;
        //Payload Length is calculated by adding length of username and password,message ID and number of bytes require to send user name and password.
        Length =( EncodingUtil.getBytes(SecurityName, Xml.Encoding.UTF_8.toString()).length  + EncodingUtil.getBytes(SecurityCode, Xml.Encoding.UTF_8.toString()).length) + 3;
        // Layout: SetSecurity command, name length, UTF-8 name bytes, code length, UTF-8 code
        // bytes; the +3 is the command byte and the two length bytes.
        byte PidsBytes[] = new byte[Length];
        PIDPtr = 0;
        PidsBytes[PIDPtr] = (byte) MessageReceiverCommon.PIDCommands.SetSecurity.getValue();

        if (DEBUG) Log.d(TAG, "SecurityName=" + SecurityName);
        if (DEBUG) Log.d(TAG, "PID=" + (int) PidsBytes[PIDPtr]);
        StringBuffer = EncodingUtil.getBytes(SecurityName, Xml.Encoding.UTF_8.toString());

        PIDPtr++;
        // Each string is preceded by its own one-byte length, so the receiver can split the two
        // strings.
        PidsBytes[PIDPtr] = (byte) StringBuffer.length;
        if (DEBUG) Log.d(TAG, "SecurityName Length=" + (int) PidsBytes[PIDPtr]);
        for (int j = 0; j < StringBuffer.length; j++) {
            PIDPtr++;
            PidsBytes[PIDPtr] = StringBuffer[j];
        }
       
        StringBuffer = EncodingUtil.getBytes(SecurityCode, Xml.Encoding.UTF_8.toString());

        PIDPtr++;
        PidsBytes[PIDPtr] = (byte) StringBuffer.length;
        // Only the code's length is logged, never its text.
        if (DEBUG) Log.d(TAG, "SecurityCode=***");
        if (DEBUG) Log.d(TAG, "SecurityCode Length=" + (int) PidsBytes[PIDPtr]);
         //PayLoad (Security Code Bytes) is created to send at adaptor.
        for (int j = 0; j < StringBuffer.length; j++) {
            PIDPtr++;
            PidsBytes[PIDPtr] = StringBuffer[j];
        }
        return PidsBytes;
    }

    @Override
    public boolean UpdateFirmware(File file) {
        return updateFirmwareAsync(file);
    }

    //<editor-fold defaultstate="collapsed" desc="Send Functions">
    private final void SendData(final byte[] DataBuffer) {
        // Any exception from the link becomes a RaiseError call, so callers never see send
        // failures and their return values do not reflect them.
        try {
            mComm.SendData(DataBuffer);
        } catch (Exception ex) {
            RaiseError("Message Send Error.",null);
        }
    }

    /**
     * This function handles Adaptor data received at Communication Layer
     * and calls function to handle data bytes according to the PID values.
     * @return True if data available from adapter else false.
     */
    @Override
    final public synchronized boolean handleAdaptorData() {
       int Index;
        int Bytes_consumed = 0;
        boolean result = false;
        int BufferLength;
        try {
            // A null buffer throws on the length read below and is reported through the catch as a
            // parse error.
            byte[] mDataBuffer = mComm.GetData();
            BufferLength = mDataBuffer.length;
           
            Index = 0;
            // Each record is one ID byte followed by data whose size only the matching handler
            // knows. The loop stops before the last byte, so a lone trailing byte is never parsed,
            // and an empty or one-byte buffer returns false.
            while(Index < BufferLength - 1) {
                Log.e(TAG, "handleAdaptorData() 0ffset = "+Index);
                // Read as unsigned so IDs above 127 arrive as 128 to 255.
                int PIDValue = Helper.JavaUnsignedByte(mDataBuffer[Index++]);

                // Handlers are tried in a fixed order, and each returns the bytes it consumed
                // after the ID. A return of 0 means the ID is not that handler's, so an ID handled
                // by handlePID is never seen by the other two.
                Bytes_consumed = handlePID(PIDValue, mDataBuffer, Index);
                if(Bytes_consumed == 0) {
                    Bytes_consumed = handlePIDCommand(PIDValue, mDataBuffer, Index);
                    if(Bytes_consumed == 0) {
                        Bytes_consumed = handlePIDExt(PIDValue, mDataBuffer, Index);
                            if(Bytes_consumed == 0) {
                                Log.e(TAG,"handleAdaptorData() No value recognized");
                                // An unknown ID leaves no way to find the next record, so the rest
                                // of the buffer is dropped and false is returned even if earlier
                                // records were handled.
                                return false;
                            }
                    }
                }
                // Index already points past the ID byte, so adding the consumed count lands on the
                // next record's ID.
                Index += Bytes_consumed;
                result = true;
            }
        }catch(Exception exp){
            // A handler reading past the buffer end, for example on a truncated record, throws and
            // ends up here.
            exp.printStackTrace();
            Log.e(TAG, "handleAdaptorData() Exception - "+exp.getMessage());
            RaiseError("parse error",null);
            result = false;
        }
        return result;
    }

    /**
     * Parses the data that follows an adaptor-state PID and returns how many bytes it used, or 0
     * when the value is not one of the cases below.
     */
    private int handlePID(int PIDValue, byte[] Buffer, int Offset) {

        PIDDirectory.PID PidValue = PIDDirectory.PID.forValue(PIDValue);
        int Idx = 0;
        if (DEBUG)
            Log.d(TAG, "handlePID: -" + PIDValue + ", value -" + PidValue.getValue());

        switch (PidValue) {

            case Version:
                // Three consecutive 3-byte fields: firmware version, hardware date, hardware
                // version; 9 bytes consumed.
                final int VERSION_FIXED_LENGTH = 3;

                byte[] Version = new byte[VERSION_FIXED_LENGTH];
                System.arraycopy(Buffer, Offset + Idx, Version, 0, VERSION_FIXED_LENGTH);
                mCurrentDeviceInfo.FirmwareVersion(Version);
                Idx += VERSION_FIXED_LENGTH;

                byte[] Date = new byte[VERSION_FIXED_LENGTH];
                System.arraycopy(Buffer, Offset + Idx, Date, 0, VERSION_FIXED_LENGTH);
                mCurrentDeviceInfo.HWDate(Date);
                Idx += VERSION_FIXED_LENGTH;

                byte[] HWVersion = new byte[VERSION_FIXED_LENGTH];
                System.arraycopy(Buffer, Offset + Idx, HWVersion, 0, VERSION_FIXED_LENGTH);
                mCurrentDeviceInfo.HardwareVersion(HWVersion);
                Idx += VERSION_FIXED_LENGTH;

                if (DEBUG) Log.d(TAG, "mVersion: " + mCurrentDeviceInfo.FirmwareVersion());
                if (DEBUG) Log.d(TAG, "HWVersion: " + mCurrentDeviceInfo.HardwareVersion());
                if (DEBUG) Log.d(TAG, "HWVersion: " + mCurrentDeviceInfo.HWDate());
                break;
            case DriverId:
                // The driver ID data is skipped, 4 bytes.
                Idx = 4;
                break;
            case DeviceId:
                // The length byte is read signed, so values above 127 are negative and skip the
                // copy. The ID bytes start right after it at Offset + 1, and 1 + length bytes are
                // consumed.
                int DeviceIDLength = Buffer[Offset+Idx];
                Idx++; 
                Log.i(TAG, "Device ID length:"+DeviceIDLength);
                 if(DeviceIDLength > 0) {
                     byte[] deviceIDBuffer = new byte[DeviceIDLength];
                     System.arraycopy(Buffer, Offset + 1, deviceIDBuffer, 0, DeviceIDLength);
                     Idx += DeviceIDLength; 
                     mCurrentDeviceInfo.setDeviceId(deviceIDBuffer);
                     Log.i(TAG, "Device ID = "+mCurrentDeviceInfo.getDeviceId() );
                 }
                break;
            case ErrorMessage:
                // Layout: error number, unsigned length, then the text; for the bytes
                // [3][5]"hello", 7 bytes are consumed.
                mCurrentDeviceInfo.ErrorMessageNo(Buffer[Offset+Idx]);
                Idx++;
                int Length;
                Length = Helper.JavaUnsignedByte(Buffer[Offset + 1]);
                mCurrentDeviceInfo.ErrorMessage(extractString(Buffer, Offset + 2, Length));
                Idx += Length + 1;
                // Must run after both fields are stored, because it rewrites the stored text using
                // the stored number.
                FormatErrorMessage();
                break;
            case SecurityName:
                int BufferLen = 0;
                // Unsigned length byte followed by that many UTF-8 bytes; 1 + length bytes
                // consumed.
                BufferLen = Helper.JavaUnsignedByte(Buffer[Offset + Idx++]); //length
                mCurrentDeviceInfo.SecurityName(extractString(Buffer, Offset + 1, BufferLen));
                Idx += BufferLen;
                if (DEBUG) Log.d(TAG, "PaclinkAdaptorStates.SecurityName:" + mCurrentDeviceInfo.SecurityName());
                break;
            case SecurityCode:
                BufferLen = Helper.JavaUnsignedByte(Buffer[Offset + Idx++]); //length
                mCurrentDeviceInfo.SecurityCode(extractString(Buffer, Offset + 1, BufferLen));
                if (DEBUG) Log.d(TAG, "PaclinkAdaptorStates.securityCode:***");
                Idx += BufferLen;
                break;
            case CANavailable:
                Log.i(TAG, "CAN Available:"+Buffer[Offset]);
                mCurrentDeviceInfo.SetCanStatus(Buffer[Offset+Idx]); //length
                Idx++;
                break;
            default:
                if (DEBUG) Log.e(TAG, "handlePID: - NOT HANDLED = " + PidValue);
                // 0 tells handleAdaptorData to try the command handler.
                return Idx;
        }
        if (DEBUG) Log.e(TAG, "handlePID: - consumed = " + Idx);
        return Idx;
    }

    /**
     * Parses the data that follows a command ID and returns the bytes used, or 0 when the value
     * has no case here.
     */
    private int handlePIDCommand(int PIDValue, byte[] Buffer, int Offset) {

        PIDCommands PIDCommandValue = PIDCommands.forValue(PIDValue);
        int Idx = 0;
        if (DEBUG) Log.d(TAG, "handlePIDCommand: -" + PIDValue + ", value -" + PIDCommandValue.getValue());

        switch (PIDCommandValue) {

            case Initialize:
                // Initialize data is skipped, 4 bytes.
                Idx = 4;
                break;
            case Connect:
            	// The connected message is posted before the 2-byte length is read; that length is
            	// only logged, and 2 bytes are consumed.
            	mHandler.obtainMessage(MESSAGE_ADAPTOR_CONNECTED).sendToTarget(); // device connected
            	if(DEBUG)Log.d(TAG, "handlePIDCommand: - ***CONNECTED**");
                short Int16 = (short) ((Buffer[Offset+Idx++] << 8) | Buffer[Offset+Idx++]);
                if (DEBUG) Log.d(TAG, "handlePIDCommand: - dataLength ="+Int16);
                break;
            case PGNRequestStatus:
                if (DEBUG) Log.d(TAG, "PGNRequestFailed <<<");
                PGN_Error pgnError = new PGN_Error();
                // 5 bytes: request ID, 2-byte PGN, source, unsigned status; the result goes to the
                // Handler as a PGN_Error.
                byte RequestID = Buffer[Offset+Idx++];
                pgnError.pgn = Helper.Bytes2Int16(Buffer, Offset + Idx);
                Idx += 2;
                pgnError.source = Buffer[Offset + Idx++];
                pgnError.status = Buffer[Offset + Idx++] & 0xFF;

                if (DEBUG) Log.d(TAG,"PGNRequestFailed  " +
                                    "request ID = " + RequestID + ", " +
                                    "PGN = " + pgnError.pgn + ", " +
                                    "Source = " + pgnError.source + ","+
                                    "status = " + pgnError.status + "<<<");
            	 mHandler.obtainMessage(MessageReceiverCommon.HANDLE_MESSAGING_PGN_RESPONSE_ERROR, pgnError).sendToTarget(); // PGN request status
            break;
            
            case ReceivePGNs:
                byte[] MessageData = new byte[8];
                byte NofPGNs;
                int TotDataLength;

                byte b;
                int PGN;
                byte Source;
                Byte PacketNo;
                byte NofPackets;
                // The first byte must be 100; any other value consumes just that byte. The Idx++
                // inside the check counts the byte in both cases.
                if (Buffer[Offset + Idx++] == 100) {
                    NofPGNs = Buffer[Offset + Idx++];
                    // Each record is 16 bytes: one leading byte, 2-byte PGN, source, packet
                    // number, packet count, 2-byte total length and 8 data bytes, so 2 records
                    // consume 2 + 32 = 34 bytes. The count is a signed byte, so values above 127
                    // loop zero times.
                    for (int i = 0; i < NofPGNs; i++) {
                        b = Buffer[Offset + Idx++];
                        PGN = Helper.Bytes2Int16(Buffer, Offset + Idx);
                        Idx += 2;
                        Source = Buffer[Offset + Idx++];
                        PacketNo = Buffer[Offset + Idx++];
                        NofPackets = Buffer[Offset + Idx++];
                        TotDataLength = Helper.Bytes2Int16(Buffer, Offset + Idx);
                        Idx += 2;

                        System.arraycopy(Buffer, Offset + Idx, MessageData, 0, MessageData.length);
                        Idx += MessageData.length;
                        // Exceptions from the model are swallowed per record, so the remaining
                        // records are still read and Idx stays in step.
                        try {
                            if (!mPGNDataModel.AddSourcePGN(PGN, Source, PacketNo, NofPackets, TotDataLength, MessageData)) {
                                if(DEBUG) Log.e(TAG, "mPGNDataModel.AddSourcePGN  returning false");
                            }
                        } catch (Exception exp) {
                        }

                    }
                }

                break;
                
            case UpdateFirmware:
                if(DEBUG) Log.d(TAG, "Updated Firmware status: - "+Buffer[Offset+Idx]);
                mCurrentDeviceInfo.FirmwareUpdateStatus(Buffer[Offset+Idx]);
                Idx++;
                break;
            default:
                if (DEBUG) Log.d(TAG, "handlePIDCommand: -  NOT HANDLED" + PIDValue);
                // 0 tells handleAdaptorData to try handlePIDExt.
                return 0;
        }
        if (DEBUG) Log.e(TAG, "handlePIDCommand: - consumed = " + Idx);
        return Idx;

    }
    /**
     * No extended PID has a case, so this returns 0 for every value and any ID reaching it ends
     * the parse in handleAdaptorData.
     */
    private int handlePIDExt(int PIDValue, byte[] Buffer, int Offset) {
        int Idx = 0;
        PIDExt PIDExtValue = PIDExt.forValue(PIDValue);
        if (DEBUG) Log.d(TAG, "handlePIDExt: - -" + PIDValue + ", value -" + PIDExtValue.getValue());

        switch (PIDExtValue) {
            default:
                if (DEBUG) Log.d(TAG, "handlePIDExt: - NOT HANDLED = " + PIDValue);
                break;
        }
        return Idx;
    }
    //</editor-fold>

    private String extractString(byte[] Buffer, int offset, int Length) {
        // Decodes Length bytes starting at offset as UTF-8.
        return EncodingUtil.getString(Buffer, offset, Length, Xml.Encoding.UTF_8.toString());
    }

    /**
     * Prefixes the stored adaptor text with a description chosen by error numbers 1 to 5 (other
     * numbers add nothing) and turns each "::" into a line break. Number 3 with text "512" becomes
     * "PaclinkAdaptorStates's Memory is Low: Memory = 512".
     */
    private void FormatErrorMessage() {
        String Message = "";

        switch (mCurrentDeviceInfo.ErrorMessageNo()) {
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
        mCurrentDeviceInfo.ErrorMessage(Message + mCurrentDeviceInfo.ErrorMessage().replace("::", "\r\n"));
    }

    /**
     * Adds the signed byte values from startIndex, takes the remainder by 256 and subtracts it
     * from 255; bytes 0x10 and 0x20 sum to 48, giving 207. Callers keep the low 8 bits by casting.
     */
    private int generateCRC(byte[] CRCbuffer,int startIndex,int numOfBytes) {
        int sum = 0;  // Sum of bytes
        if (CRCbuffer != null && numOfBytes > 0) {
            // Loop through bytes and add their values together
            for (int i = startIndex; i < startIndex + numOfBytes; i++) {
                sum += CRCbuffer[i];
            }
            // Find what is needed to reach the next integer exactly divisible by 256
            sum %= 256;
            sum = 255 - sum;  // "255" is the max CRC value
            return sum;
        }
        return(CRC_GENERATE_ERROR);
    }

    /**
     * Builds one framed packet from a PID list: PIDs not backed by a PGN come first as raw bytes,
     * then, if any PID is PGN-backed, a RequestPGNs block.
     */
    private byte[] ConvertPidPGNs(PID[] Pids, Mode mode) {
        ArrayList<Byte> PidArray = new ArrayList<Byte>();
        byte NofPGNs  = 0,OnRequest;
        byte[] PidBytes = null,PGN;
        int NofPidSources;
        PGNs pgn;
        int Index,crc;

        // First pass: raw PIDs go straight into the payload, PGN-backed ones are only counted.
        for (PID tmppid : Pids) {
            if (!mPGNDataModel.IsValid(tmppid)) {
                PidArray.add((byte)tmppid.getValue());
            } else {
                NofPGNs++;
            }
        }

        if(DEBUG) Log.d(TAG,"ConvertPidPGNs : No of pgn = "+NofPGNs);

        if(NofPGNs > 0) {
            PidArray.add((byte) PIDCommands.RequestPGNs.getValue());
            PidArray.add(generatePGNRequestID());
          
            // A PID with several sources gets one record per source, so the count grows by sources
            // - 1.
            for (PID tmppid : Pids) {
                NofPidSources = mPGNDataModel.getSources(tmppid).size();
                if (NofPidSources > 1) {
                    NofPGNs += NofPidSources - 1;
                }
            }

            // Block header: command, request ID, record count, then the mode's ordinal.
            PidArray.add(NofPGNs);
            PidArray.add((byte) mode.ordinal());
           
            for (PID pid : Pids) {
                if (mPGNDataModel.IsValid(pid)) {

                    pgn = mPGNDataModel.getPGN(pid);
                    if (!PidArray.contains(pgn)) {

                        OnRequest = Helper.Bool2Byte(mPGNDataModel.OnRequestPGNs.contains(pgn));
                        PGN = Helper.Short2Bytes(pgn.getValue());

                        // One 4-byte record per source: source, OnRequest flag, two PGN bytes.
                        for (Integer source : mPGNDataModel.getSources(pid)) {

                            PidArray.add((byte) source.intValue());
                            PidArray.add(OnRequest);
                            PidArray.add(PGN[0]);
                            PidArray.add(PGN[1]);
                            if (DEBUG) Log.d(TAG,"ConvertPidPGNs Preparing packet :" +
                                    "pgn="+ pgn +"," + "source=" + source + ","+ "OnRequest=" + OnRequest);

                        }
                    }
                }
            }
        }

        // Example: two raw PIDs plus one PGN-backed PID with two sources give 2 + 4 + 8 = 14
        // payload bytes, a 22-byte buffer and the checksum at index 18.
        PidBytes = new byte[PidArray.size() + SIZE_OF_EXTRA];
        Index = 0;
        System.arraycopy(Helper.Int2Bytes(PidArray.size()), 0, PidBytes, Index, SIZE_OF_PGNSTREAM_FRAME);
        Index += SIZE_OF_PGNSTREAM_FRAME; //4
        for (int i = 0; i < PidArray.size(); i++) {
            PidBytes[Index++] = PidArray.get(i);
        }

        //calculate CRC over the payload bytes following the length field.
        crc = generateCRC(PidBytes,SIZE_OF_PGNSTREAM_FRAME,PidArray.size());
        // An empty PID array gives an empty payload and no checksum, leaving only a length field
        // of 0 and padding.
        if (crc != CRC_GENERATE_ERROR) {
            PidBytes[Index++] = (byte) crc;
        }
        
        return PidBytes;
    }

    /**
     * Returns the next ID in the cycle 3, 4, ..., 255, 2, 3, ...; the first call returns 3, and 0
     * and 1 are never produced. Byte 127 + 1 becomes -128, which is 128 unsigned, so the unsigned
     * test below still finds 255.
     */
    private byte generatePGNRequestID() {

        // compare as unsigned so the ID wraps back to 2 after 255
        if((uniqueID & 0xFF) == 255) {
            uniqueID = 2;
        } else {
            uniqueID++;
        }

        return uniqueID;
    }

    
    /**
     * Size of the buffer built by SendPriorityRequest.
     */
    static int PriorityRequestPacketLength = 14;

    /** 
     * Sends a DM22 message to clear an individual fault.
    * @param SPN Suspect Parameter Number
    * @param FMI Failure Mode Indicator
    * @param Source ECU Source
    * @return status True of false of operation
    */
    @Override
    public boolean ResetIndividualFault(int SPN, int FMI, String Source) {
        // Layout in 21 bytes: length field 13, SendMessage command, request ID, DM22 PGN high and
        // low bytes, then the DM22 data. The data is 0x00, control 0x01, three zero bytes, SPN low
        // byte, SPN second byte and FMI; indices 16 to 19 stay zero.
        byte[] Packet = new byte[SEND_MESSAGE_PACKET_LENGTH];
        int Index = 0;
        int CRC;

        int Data_Length = 13;//payload length
        System.arraycopy(Helper.Int2Bytes(Data_Length), 0, Packet, Index, SIZE_OF_PGNSTREAM_FRAME);
        Index += SIZE_OF_PGNSTREAM_FRAME; //4

        Packet[Index++] = (byte) MessageReceiverCommon.PIDCommands.SendMessage.getValue();
        Packet[Index++] = generatePGNRequestID(); //MsgID

        Packet[Index++] = (byte) ((PGNs.DM22.getValue() & 0xff00) >> 8);//PGN param High
        Packet[Index++] = (byte) (PGNs.DM22.getValue() & 0x00ff);//PGN param Low
        Packet[Index++] = 0x00;
        Packet[Index++] = 0x01;//control byte 01 for clear SPN.
        Packet[Index++] = 0x00;
        Packet[Index++] = 0x00;
        Packet[Index++] = 0x00;
        // Only the low 16 bits of SPN are sent, low byte first, while the PGN above goes high byte
        // first.
        Packet[Index++] = (byte) (SPN & 0x00ff);//SPN LSB
        Packet[Index++] = (byte) ((SPN & 0xff00) >> 8);//SPN second byte
        Packet[Index++] = (byte) FMI;

        // The checksum spans indices 1 to 19, so it includes three bytes of the length field and
        // the zero padding; it is stored in the last byte.
        CRC = generateCRC(Packet, 1, 19);//Calculate the CRC from index 1 over 19 bytes
        if (CRC != CRC_GENERATE_ERROR) {
            Packet[20] = (byte) CRC;
            SendData(Packet);
        }
        // Returns true whether or not the send succeeded.
        return true;
    }
    
	@Override
	public boolean ResetFaults() {
		// Reports success without checking the result of the priority request.
		ClearAllPrevActiveFault();
		return true;
	}


	
	/**
	 * Sends a priority request to clear all previously active faults on all sources.
	 */
	private void ClearAllPrevActiveFault() {
		// Sends with Source.Global as the source byte; nothing is sent unless ResetAllPAFaults is
		// PGN-backed in the model.
		SendPriorityRequest(PIDDirectory.PID.ResetAllPAFaults,Source.Global);	
	}
	
	/**
	 * Sends one PGN as a priority request to the given source; returns false without sending when
	 * the PID has no PGN in the model.
	 */
	public boolean SendPriorityRequest(PIDDirectory.PID pid, int Source){
		if (mPGNDataModel.IsValid(pid))
		{
			 PGNs pgn = mPGNDataModel.getPGN(pid);
					
			byte[] Priority_Request = new byte[PriorityRequestPacketLength];
			int Index = 0,CRC;
			
			// Layout: length field holding 1, PriorityRequest command, request ID, OnRequest flag,
			// PGN high and low bytes, source, then the checksum at index 10; bytes 11 to 13 stay
			// zero.
			System.arraycopy(Helper.Int2Bytes(1), 0, Priority_Request, Index, SIZE_OF_PGNSTREAM_FRAME);
            Index += SIZE_OF_PGNSTREAM_FRAME; //4

            Priority_Request[Index++] = (byte) PIDCommands.PriorityRequest.getValue();
            Priority_Request[Index++] = generatePGNRequestID();
            
            Priority_Request[Index++] = Helper.Bool2Byte(mPGNDataModel.OnRequestPGNs.contains(pgn));
            Priority_Request[Index++] = (byte) ((pgn.getValue()&0xFF00)>>8);
            Priority_Request[Index++] = (byte) (pgn.getValue()&0x00FF);
            Priority_Request[Index++] = (byte) Source;
      
	         
            // The checksum spans indices 1 to 12, covering three length bytes, the payload and two
            // padding bytes.
            CRC = generateCRC(Priority_Request,1,PriorityRequestPacketLength-2);
            if (CRC != CRC_GENERATE_ERROR) {
                Priority_Request[Index++] = (byte) CRC;
        		SendData(Priority_Request);
                return true;
            }
            else
            	return false;
		}
		else
		{
			return false;
		}

	}
}
