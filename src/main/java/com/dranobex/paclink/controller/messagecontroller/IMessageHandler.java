package com.dranobex.paclink.controller.messagecontroller;

import android.os.Handler;

import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.controller.communication.ICommunication;
import com.dranobex.paclink.helper.Helper;
import com.dranobex.paclink.model.PGNDataModel;
import com.dranobex.paclink.model.PaclinkAdaptorStates;

import java.io.File;

/**
 * Base for the per-version adaptor handlers. getVersion decides whether MessagingManager keeps or
 * replaces the handler. Optional requests return false here unless a subclass overrides them.
 */
public abstract class IMessageHandler {
    /**
     * MessagingManager waits this many seconds after Connect before checking for a reply,
     * multiplying by 1000 for the delay. Left at 0, the check runs with no delay.
     */
    public int CONNECTION_DELAY_SECONDS;

    public int getVersion() {
        return mVersion;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    protected int mVersion;

    protected boolean DEBUG = false;

    protected PaclinkAdaptorStates mCurrentDeviceInfo;

    protected PGNDataModel mPGNDataModel;

    protected ICommunication mComm;

    protected Handler mHandler;

    private String mErrorMessage = "";

    /**
     * Replaces the text returned by getErrorMessage and notifies no one, unlike RaiseError.
     */
    public void Error(String error)
    {
        this.mErrorMessage = error;
    }

    /**
     * send an adaptor neutral PIDs command
     */
    abstract public boolean SendPIDs(PIDDirectory.PID[] Pids);


    /**
     * Extension allows the MessageHandler to handle adaptor specific requests.  Take care to use
     * the correct appropriate adaptor version for every other method.
     */

    public boolean SendPIDs(PIDDirectory.PID[] Pids, PIDDirectory.Mode mode) {return false;}

    abstract public boolean SendPID(PIDDirectory.PID Pid);

    public boolean sendMode(PIDDirectory.Mode mode) {
        return false;
    }

    /**
     * use this for commands that can still be recognized by either adaptor
     *
     * for extension commands , please use an adaptor specific protocol specific command.
     */
    abstract public boolean SendPID(MessageReceiverCommon.PIDCommands PidAdaptorNeutral);

    abstract public boolean ResetFaults();
    //for addstream.  you won't know which pid will come first so you have to offer up the entire PID[] so that the adaptor message handler can resolve which PID comes first
    public boolean AddStream(int StreamId, int Interval, PIDDirectory.PID[] AllPids) {return false;}

    // stream single byte PIDs only
    public boolean StreamSingleByte(PIDDirectory.PID[] Pids, int interval) {return false;}

    public boolean RemoveStream(int StreamId) {return false;}
    public boolean ResetIndividualFault(int spn, int fmi, String SPNName) {return false;}
    public boolean SendCanMessage(int PGN, byte[] Data, int Priority, int Destination) {return false;}
    public boolean UpdateFirmware(File firmware) {return false;}

    abstract public boolean SetSecurity(String User, String Pin);
    abstract public boolean handleAdaptorData();
    /**
     * the constructor is not defined by the interface
     */
    public IMessageHandler(){}

    /**
     * Stores the message, appending ". " and the exception text when e is non-null, then posts
     * HANDLE_MESSAGING_ERROR to mHandler. mHandler must already be set.
     */
    protected void RaiseError(String ErrorMessage, Exception e) {
        mErrorMessage = ErrorMessage;

        if (e != null) {
            mErrorMessage = mErrorMessage + ". " + Helper.GetErrorMessage(this, e);
        }

        mHandler.obtainMessage(MessageReceiverCommon.HANDLE_MESSAGING_ERROR, -1, -1).sendToTarget();
    }

    /**
     * These two codes are handled on MessagingManager's receiver thread, which forwards them to
     * the observer.
     */
    public static final int MESSAGE_ADAPTOR_CONNECTED = 224; //DRANOBEX adaptor accepted connect message
    public static final int MESSAGE_HANDLER_ERROR = 225;//DRANOBEX adaptor kicked back a response code
}
