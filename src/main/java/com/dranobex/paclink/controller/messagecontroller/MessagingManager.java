/*
 * Sits between the app and the adaptor message handlers. One receiver thread, one
 * PaclinkAdaptorStates and one PGNDataModel are created up front and handed to whichever handler
 * setVersion builds, so a version switch keeps the same data and listeners. Public command methods
 * delegate to the current handler. Events the handler posts to the receiver thread are translated
 * there and forwarded to the observer Handler. ConnectToAdaptor starts the read loop and deinit
 * ends the thread.
 */
package com.dranobex.paclink.controller.messagecontroller;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.controller.communication.ICommunication;
import com.dranobex.paclink.controller.messagecontroller.handler.R2Messagehandler;
import com.dranobex.paclink.controller.messagecontroller.legacy.R1LegacyMessageHandler;
import com.dranobex.paclink.model.FaultDescriptor;
import com.dranobex.paclink.model.IAdaptorState;
import com.dranobex.paclink.model.PGNDataModel;
import com.dranobex.paclink.model.PaclinkAdaptorStates;

import java.io.File;

/**
 * Selects the message handler for the adaptor version and runs the receive loop on a background thread.
 */
public class MessagingManager {
    /**
     * Replaced by setVersion; stays null if only versions other than 1 and 2 have been given.
     */
    private IMessageHandler mMessageHandler;

    public final String TAG = MessagingManager.class.getSimpleName();
    public final Boolean DEBUG = false;

    /**
     * Private loop codes 240 to 249 share one switch with IMessageHandler's 224 and 225 and the
     * MessageReceiverCommon codes, so the ranges must stay distinct.
     */
    private final int MESSAGE_DATA_UNAVAILABLE = 240;
    private final int MESSAGE_START = 241;
    private final int MESSAGE_READ = 242;
    private final int MESSAGE_TIMEOUT = 243;
    private final int MESSAGE_PAUSE = 244;
    private final int MESSAGE_RESUME = 245;
    private final int MESSAGE_STOP = 246;
    private final int MESSAGE_EXTRACT_ERROR = 247;
    private final int MESSAGE_CONNECTION_CHECK_TIMER = 248;
    private final int MESSAGE_UPDATE_FIRMWARE = 249;

    /**
     * Values of mState; only RUNNING lets MESSAGE_READ and MESSAGE_DATA_UNAVAILABLE keep the loop
     * going.
     */
    public final int MESSAGE_RECEIVER_STOPPED = 1;
    public final int MESSAGE_RECEIVER_RUNNING = 2;
    public final int MESSAGE_RECEIVER_PAUSED = 3;

    /**
     * Written on the receiver thread inside handleMessage, but read by startReceiver on the
     * caller's thread.
     */
    private int mState;

    private HandlerThread mReceiverThread;

    private Handler mReceiverHandler;
    private PaclinkAdaptorStates mCurrentDeviceInfo;
    private PGNDataModel mPGNDataModel;

    private ICommunication mComm;
    private Handler mObserver;
    /**
     * Set true only when the handler reports MESSAGE_ADAPTOR_CONNECTED and false by
     * DisconnectAdaptor; the connection check timer and setVersion read it.
     */
    private Boolean mMessagingConnected = false;

    public MessagingManager(ICommunication comm, Handler eventListener, Handler adaptorStateListener, int adaptorVersion) {
        mComm = comm;
        mObserver = eventListener;
        mState = MESSAGE_RECEIVER_STOPPED;
        mReceiverThread = new HandlerThread("receiver");
        mReceiverThread.start();
        // getLooper needs the thread already started; every message for this handler then runs on
        // that thread, one at a time.
        mReceiverHandler = new ReceiverHandler(mReceiverThread.getLooper());
        mCurrentDeviceInfo = new PaclinkAdaptorStates(adaptorStateListener);
        mPGNDataModel = new PGNDataModel(eventListener, mCurrentDeviceInfo);

        // Called last because the handlers it builds take mReceiverHandler, mPGNDataModel and
        // mCurrentDeviceInfo, which must already exist.
        setVersion(adaptorVersion);
    }

    /**
     * Rebuilds the handler only when none exists or the version differs. If the adaptor is
     * connected, Disconnect goes out through the old handler and the calling thread sleeps one
     * second before the swap. Change notices go out only when a handler existed before, so the
     * constructor's first call sends none.
     */
    public void setVersion(int version) {

        if (DEBUG)
            Log.d(TAG, "setVersion <<");


        if ((mMessageHandler == null) || (mMessageHandler.getVersion() != version)) {

            if (mMessagingConnected) {
                DisconnectAdaptor();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }

            boolean changed = false;

            if (null != mMessageHandler) {
                changed = true;
            }

            if (version == 1) {
                // The channel learns the version before the new handler built on it is created.
                mComm.setmAdaptorVersion(1);
                mMessageHandler = new R1LegacyMessageHandler(mReceiverHandler, mComm, mPGNDataModel, mCurrentDeviceInfo);
            } else if (version == 2) {
                mComm.setmAdaptorVersion(2);
                mMessageHandler = new R2Messagehandler(mReceiverHandler, mComm, mPGNDataModel, mCurrentDeviceInfo);
            }

            if (changed) {
                // The observer gets two messages in this order: the adaptor choice change, then
                // HANDLE_MESSAGING_STATE with arg1 MESSAGING_STATE_HARDWARE_REBOOT.
                mObserver.obtainMessage(MessageReceiverCommon.MESSAGING_ADAPTOR_CHOICE_CHANGED).sendToTarget();
                mObserver.obtainMessage(MessageReceiverCommon.HANDLE_MESSAGING_STATE, MessageReceiverCommon.MESSAGING_STATE_HARDWARE_REBOOT, -1).sendToTarget();
            }

            if (DEBUG)
                Log.d(TAG, "setVersion -  set = " + mMessageHandler.getVersion());

        } else {
            if (DEBUG)
                Log.d(TAG, "setVersion : Version not changed , " + version);
        }
    }

    public int getVersion() {
        return mMessageHandler.getVersion();
    }

    private void startReceiver() {
        // Skipped while running so a second read chain is not started, unless a queued STOP ends
        // that chain first. Any pending START is dropped so only one stays queued.
        if (mState != MESSAGE_RECEIVER_RUNNING || mReceiverHandler.hasMessages(MESSAGE_STOP)) {
            mReceiverHandler.removeMessages(MESSAGE_START);
            mReceiverHandler.sendMessage(mReceiverHandler.obtainMessage(MESSAGE_START));
        }
    }

    public void StopMessageReading()
    {
        // Queued, not immediate: a MESSAGE_READ already being handled finishes first, and the STOP
        // case then discards queued reads.
        mReceiverHandler.sendMessage(mReceiverHandler.obtainMessage(MESSAGE_STOP));
    }

    public String ErrorMessage(){
        return mMessageHandler.getErrorMessage();
    }

    /**
     * Handles every receiver message on the HandlerThread's looper; loop control, the manager's
     * own codes and events raised by the handler share one switch.
     */
    private class ReceiverHandler extends Handler {
        ReceiverHandler(Looper receiverLooper){
            super(receiverLooper);
        }

        /**
         * Any exception is caught and logged at the end, so the message that raised it is dropped
         * without reaching the observer.
         */
        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);

            try
            {
                switch (msg.what) {
                    /**
                     * PACLINK Adaptor Connected-Status
                     */
                    case IMessageHandler.MESSAGE_ADAPTOR_CONNECTED:
                        // The observer is told before the flag is set; the flag is what makes a
                        // later MESSAGE_CONNECTION_CHECK_TIMER do nothing.
                        mObserver.obtainMessage(MessageReceiverCommon.HANDLE_MESSAGING_STATE, MessageReceiverCommon.MESSAGING_STATE_CONNECTED, -1).sendToTarget();
                        mMessagingConnected = true;

                        if (DEBUG) Log.d(TAG, "CheckPidCommands: - ***CONNECTED**");
                        break;



                    /**
                     * forward the PGN response error to the observer
                     */
                    case MessageReceiverCommon.HANDLE_MESSAGING_PGN_RESPONSE_ERROR:
                        mObserver.obtainMessage(MessageReceiverCommon.HANDLE_MESSAGING_PGN_RESPONSE_ERROR, msg.obj).sendToTarget();
                        break;



                    /**
                     * the message handler reported an error
                     */
                    case IMessageHandler.MESSAGE_HANDLER_ERROR:
                        // Only the event is forwarded; the error text stays in the handler and is
                        // read through ErrorMessage().
                        mObserver.obtainMessage(MessageReceiverCommon.HANDLE_MESSAGING_ERROR, -1, -1).sendToTarget();
                        break;



                    case MESSAGE_EXTRACT_ERROR:
                        // Stopping first makes any queued MESSAGE_READ or MESSAGE_DATA_UNAVAILABLE
                        // a no-op, so the loop ends.
                        mState = MESSAGE_RECEIVER_STOPPED;

                        mMessageHandler.Error("Error: Message Reader Stopped");
                        mObserver.obtainMessage(MessageReceiverCommon.HANDLE_MESSAGING_ERROR, -1, -1).sendToTarget();
                        break;



                    case MESSAGE_PAUSE:
                        mState = MESSAGE_RECEIVER_PAUSED;
                        // Dropping the queued reads ends the loop.
                        mReceiverHandler.removeMessages(MESSAGE_READ);
                        break;



                    case MESSAGE_RESUME:
                        mState = MESSAGE_RECEIVER_RUNNING;
                        break;



                    /**
                     * stop the read loop
                     */
                    case MESSAGE_STOP:
                        mState = MESSAGE_RECEIVER_STOPPED;
                        // Clearing RESUME keeps a queued resume from switching the state back to
                        // running after the stop.
                        removeMessages(MESSAGE_READ);
                        removeMessages(MESSAGE_RESUME);

                        break;

                    case MESSAGE_CONNECTION_CHECK_TIMER:
                        // Fires CONNECTION_DELAY_SECONDS after ConnectToAdaptor; if
                        // MESSAGE_ADAPTOR_CONNECTED has not arrived by then, the observer gets
                        // MESSAGING_STATE_CONNECT_TIMEOUT and the read loop stops.
                        if (!mMessagingConnected) {
                            mObserver.obtainMessage(MessageReceiverCommon.HANDLE_MESSAGING_STATE, MessageReceiverCommon.MESSAGING_STATE_CONNECT_TIMEOUT, -1).sendToTarget();
                            mState = MESSAGE_RECEIVER_STOPPED;
                        }
                        break;

                    case MESSAGE_TIMEOUT:
                        // Reached from MESSAGE_DATA_UNAVAILABLE when the channel reports a
                        // timeout; the loop stops and restarts only through ConnectToAdaptor.
                        mState = MESSAGE_RECEIVER_STOPPED;
                        mObserver.obtainMessage(MessageReceiverCommon.HANDLE_MESSAGING_TIMEOUT, -1, -1).sendToTarget();
                        break;



                    /**
                     * start the read loop
                     */
                    case MESSAGE_START:
                        mState = MESSAGE_RECEIVER_RUNNING;
                        // The first read is posted without delay; later reads re-post themselves.
                        sendMessage(obtainMessage(MESSAGE_READ));
                        break;



                    /**
                     * the MAIN receive buffer reader loop
                     */
                    case MESSAGE_READ:
                        // One pass of the poll loop; outside RUNNING the message is ignored and
                        // the chain ends. With data, the handler consumes it and the next read
                        // follows after 10 ms. Without data, control passes to
                        // MESSAGE_DATA_UNAVAILABLE, which polls again after 50 ms, so a busy link
                        // is polled about every 10 ms and an idle one about every 50 ms.
                        if (mState == MESSAGE_RECEIVER_RUNNING) {
                            if (!checkIfDataAvailable()) {

                                sendMessage(obtainMessage(MESSAGE_DATA_UNAVAILABLE));
                                break;

                            } else {
                                mState = MESSAGE_RECEIVER_RUNNING;
                                // A false result is only logged; the loop continues either way.
                                if (!mMessageHandler.handleAdaptorData()) {
                                    if (DEBUG)
                                        Log.d(TAG, "MESSAGE_READ:does not contain useful value. packet ignored");
                                }

                                sendMessageDelayed(obtainMessage(MESSAGE_READ), 10);
                            }
                        }
                        break;



                    /**
                     * nothing to read: report a timeout, otherwise poll again later
                     */
                    case MESSAGE_DATA_UNAVAILABLE:

                        if (mState == MESSAGE_RECEIVER_RUNNING) {
                            // Checked before re-polling, so a timed-out channel stops the loop
                            // instead of being polled forever.
                            if (true == mComm.IsTimedOut())
                            {
                                sendMessage(obtainMessage(MESSAGE_TIMEOUT));
                                break;
                            }

                            // A new read is posted only when none is queued, so a START handled in
                            // between does not leave two read chains running.
                            if (!hasMessages(MESSAGE_READ)) {
                                removeMessages(MESSAGE_READ);
                                sendMessageDelayed(obtainMessage(MESSAGE_READ), 50);
                            }
                        }
                        break;

                    case MESSAGE_UPDATE_FIRMWARE:
                        // Runs on the receiver thread, so no reads are handled until the update
                        // returns; a null file is ignored.
                        if (null != msg.obj)
                            mMessageHandler.UpdateFirmware((File) msg.obj);
                        break;

                    default:
                        break;
                }//switch

            }
            catch (Exception e) {
                Log.e(TAG, "handleMessage :" + e.getMessage());
            }
        }
    }

    private synchronized boolean checkIfDataAvailable() {
        // A null channel counts as no data; the lock is the manager instance, not the receiver
        // handler.
        return mComm != null ? mComm.IsDataAvailable() : false;
    }

    /**
     * Returns the same state object that the handlers and the data model update.
     */
    public IAdaptorState adaptor() {
        return mCurrentDeviceInfo;
    }

    public void ConnectToAdaptor() {
        // Old PGN data is cleared with false, unlike ClearData's true. The receiver starts before
        // Connect is sent so the reply is read, and the connection check is scheduled last, in
        // place of any check still pending from an earlier connect.
        if (mPGNDataModel != null)
            mPGNDataModel.CleanPGNs(false);

        startReceiver();
        mMessageHandler.SendPID(MessageReceiverCommon.PIDCommands.Connect);
        mReceiverHandler.removeMessages(MESSAGE_CONNECTION_CHECK_TIMER);
        // The delay comes from the current handler in seconds, e.g. 5 becomes 5000 ms.
        mReceiverHandler.sendMessageDelayed(mReceiverHandler.obtainMessage(MESSAGE_CONNECTION_CHECK_TIMER), mMessageHandler.CONNECTION_DELAY_SECONDS * 1000);
    }

    public void DisconnectAdaptor() {
        // The flag is cleared as soon as the command is sent, without waiting for a reply, and the
        // read loop keeps running.
        mMessageHandler.SendPID(MessageReceiverCommon.PIDCommands.Disconnect);
        mMessagingConnected = false;
    }

    public final boolean StartStreaming() {
        return mMessageHandler.SendPID(MessageReceiverCommon.PIDCommands.StartStreaming);
    }

    public boolean StreamSingleByte(PIDDirectory.PID[] Pids, int interval) {
        return mMessageHandler.StreamSingleByte(Pids, interval);
    }

    public final boolean StopStreaming() {
        return mMessageHandler.SendPID(MessageReceiverCommon.PIDCommands.StopStreaming);
    }

    public final boolean AddStream(int StreamId, int Interval, PIDDirectory.PID[] Pids) {
        return mMessageHandler.AddStream(StreamId, Interval, Pids);
    }

    public final boolean RemoveStream(int StreamId) {
        return mMessageHandler.RemoveStream(StreamId);
    }

    /**
     * remove all streams
     */
    public final boolean RemoveAllStreams() {
        return mMessageHandler.SendPID(MessageReceiverCommon.PIDCommands.RemoveAllStreams);
    }

    public boolean ResetFaults() {
        return mMessageHandler.ResetFaults();
    }

    public boolean ResetInactiveFault(int spn, int fmi, String SPNName) {
        return mMessageHandler.ResetIndividualFault(spn, fmi, SPNName);
    }

    public void ClearData() {
        if (mPGNDataModel != null) mPGNDataModel.CleanPGNs(true);
    }

    public boolean Initialize() {
        return mMessageHandler.SendPID(MessageReceiverCommon.PIDCommands.Initialize);
    }

    public boolean CleanHouse() {
        return mMessageHandler.SendPID(MessageReceiverCommon.PIDCommands.CleanHouse);
    }

    public void ClearErrorMessage() {
        // The local error text is cleared at once, before the adaptor handles the command.
        mCurrentDeviceInfo.ErrorMessage("");
        mMessageHandler.SendPID(MessageReceiverCommon.PIDCommands.ClearErrorMessage);
    }

    public boolean SendCanMessage(int PGN, byte[] Data) {
        // Priority and destination both default to 0xFF.
        return mMessageHandler.SendCanMessage(PGN, Data, 0xFF, 0xFF);
    }

    public boolean updateAdaptorFirmware(File firmware) {
        // Queued to the receiver thread and reported as true at once; the result of UpdateFirmware
        // is not returned.
        mReceiverHandler.sendMessage(mReceiverHandler.obtainMessage(MESSAGE_UPDATE_FIRMWARE, firmware));
        return true;
    }

    public boolean SendCanMessage(int PGN, byte[] Data, byte Priority) {
        // Priority widens from a signed byte, so values above 0x7F arrive negative: (byte)0xFF
        // reaches the handler as -1, unlike the int 0xFF used for destination.
        return mMessageHandler.SendCanMessage(PGN, Data, Priority, 0xFF);
    }

    public final boolean SendPID(PIDDirectory.PID Pid) {
        return mMessageHandler.SendPID(Pid);
    }

    public final boolean SendPIDs(PIDDirectory.PID[] Pids) {
        return mMessageHandler.SendPIDs(Pids);
    }

    public boolean SendPIDs(PIDDirectory.PID[] Pids, PIDDirectory.Mode mode) {
        return mMessageHandler.SendPIDs(Pids, mode);
    }

    public boolean sendMode(PIDDirectory.Mode mode) {
        return mMessageHandler.sendMode(mode);
    }

    public boolean SetSecurity(String UserName, String UserPin) {
        return mMessageHandler.SetSecurity(UserName, UserPin);
    }

    public boolean deinit() {
        // HandlerThread.quit ends the looper without running queued messages, so the STOP posted
        // just before may never be handled; the thread ends either way.
        StopMessageReading();
        if (mReceiverThread != null) {
            mReceiverThread.quit();
            mReceiverThread = null;
        }
        return true;
    }

    public IPGNRoutineCollection getPGNRoutines(FaultDescriptor faultDescriptor){
        // Each call builds a new collection over the same data model and adaptor state.
        return new PGNCollectionImplementation(mPGNDataModel, faultDescriptor, mCurrentDeviceInfo);
    }
}
