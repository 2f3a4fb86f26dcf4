package com.dranobex.paclink.controller.primarycontroller;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.controller.communication.CommChannel;
import com.dranobex.paclink.controller.communication.CommTypes;
import com.dranobex.paclink.controller.communication.ICommunication;
import com.dranobex.paclink.controller.hardwareabstraction.BluetoothEvent;
import com.dranobex.paclink.controller.messagecontroller.MessageReceiverCommon;
import com.dranobex.paclink.controller.messagecontroller.MessagingManager;
import com.dranobex.paclink.model.FaultDescriptor;
import com.dranobex.paclink.model.IAdaptorState;
import com.dranobex.paclink.view.PersistentStorage;

import java.io.File;


/**
 * PaclinkManager - Class Explanation:
 *
 *	Description
 *		procedure information about the Paclink status
 *
 *	Structure:
 *		Paclink public interface implementation driving states (messaging and communication)
 *
 *	Design:
 *		Once started paclinkmanager will provide information about the events from sub modules
 *
 *
 **/
public class PacLinkManager implements IPacLinkControllerInterface
{
	private static String TAG = "DRANOBEX - PaclinkManager";
	private static boolean DEBUG = false;

	// PACLINK status - Commands
	private static final int PACLINK_IDLE = 0;
	private static final int PACKLINK_STOPPED = 1;
	private static final int PACKLINK_STARTING = 2;
	private static final int PACKLINK_HANDSHAKING = 3;
	private static final int PACKLINK_RUNNING =4;
	private static final int PACKLINK_PAUSED = 5;
	private static final int PACKLINK_RESUME = 6;
	private static final int PACLINK_REQUEST_CONNECT_BLUETOOTH = 20;
	private static final int PACLINK_REQUEST_NEW_BLUETOOTH = 21;
	private static final int PACLINK_REQUEST_START_MESSAGING =22;
	/**
	 * The manager handler treats this value as a request to run handlePreloadInterval(). It is
	 * public so code holding mManagerHandler can post it.
	 */
	public static final int PACLINK_PRELOAD_REQUEST_INTERVAL = 23;

	// PACLINK status
	private int mAppMode;
	private int mCurrent_connection_state;
	private int mCurrent_hardware_state;
	private static final String ADAPTER_DEFAULT 	= "PACLink";

	// Saved instance of current context
	private Context mContext;

	// Application required services
	private ICommunication		mHardware;
	private MessagingManager 	mMessagingManager;
	private HandlerThread		mManagerThread;
	private Handler 			mManagerHandler;
	private Handler 			mCurrentUIObserver;
    private FaultDescriptor     mFaultDescriptor;
    private PreLoader           mPreLoader;

	// Saved instance of current activity
	private Activity			mAppActivity;

	// Application events monitoring
	private String 	mSystemError = "";

	/**
	 * PaclinkManager:  ctor Description
	 * <br>
	 * <br> 		Create object
	 * @param context
	 */
	public PacLinkManager(Context context)
	{
		if(DEBUG)
			Log.d(TAG,"PacLinkManager <<< ");

		mContext				= context;
		mCurrent_connection_state  	= ConnectionStates.NotConnected.getValue();
		mCurrent_hardware_state 		= PACLINK_IDLE;
		// The mode starts ready to run. Later it becomes initializing during handshake, running
		// when running and offline on disconnect.
		mAppMode				= APP_MODE_READY_TO_RUN;

		mManagerThread 	= new HandlerThread("managerThread");
		// The thread must be started before getLooper(), which returns null for a thread that is
		// not alive.
		mManagerThread.start();


		mManagerHandler 	= new ManagerHandler(mManagerThread.getLooper());


        try{
            // If init throws, mFaultDescriptor stays null and getPGNRoutines() passes null on.
            mFaultDescriptor = new FaultDescriptor(context).init();
        }catch (Exception e){
            e.printStackTrace();
        }

		if(DEBUG)
			Log.d(TAG,"PacLinkManager >>> ");
	}


    /**
     * Main call interval, this job will decide when the preloading is finished
     */
    private void handlePreloadInterval(){
        // No action is taken unless a preloader is active. After it finishes it is set to null, so
        // later interval messages do nothing.
        if( mPreLoader != null ){

            mPreLoader.handleTimeOut();
            if( mPreLoader.hasFinished() ){

                mCurrentUIObserver.obtainMessage(PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.Preloading.getValue(),
                                                    101 ).sendToTarget();

                // Pending requests from the preload phase are cleared before Connected is
                // reported, so the UI does not receive their responses as normal PGN results.
                CleanAllRequests(); // Clean pending request ...
                postMessageToActivity( PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.Connected.getValue(), -1);

                mPreLoader = null;
            }

        }
    }

    @Override
    public void updateAdaptorFirmware( File firmware ){
        if( mMessagingManager!=null)
            mMessagingManager.updateAdaptorFirmware( firmware );
    }
    /**
     * This job will handle the incoming messages from the data requests fired
     * @param pgn - response message
     * @param source - response info
     */
    private void handlePreloadData( int pgn, int source ) {

        // Data arriving when no preloader is active is ignored.
        if ( mPreLoader !=null ) {
            mPreLoader.handleData( pgn, source );
        }
    }


    private void startPreloader(){

        // This is called only once messaging connects, after mMessagingManager exists. Its
        // progress notifications go directly to the UI observer, after the Preloading state, so
        // that post neither drops nor follows the first task's progress.
        mPreLoader = new PreLoader(mManagerHandler, mCurrentUIObserver, this, mMessagingManager.adaptor() );
        postMessageToActivity( PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.Preloading.getValue(), 0 );
        mPreLoader.initialize();

    }


    @Override
	public IPGNRoutineCollection getPGNRoutines() {
    	// Returns null until messaging has been started.
    	return (mMessagingManager!=null)?mMessagingManager.getPGNRoutines(mFaultDescriptor):null;
	}

	@Override
	public int getAppMode()
	{
		return mAppMode;
	}

	@Override
	public String ErrorMessage()
	{
		return mSystemError;
	}

	/*
	 * PaclinkManager:  setListenerAndConnect - UI to observe Paclink events
	 * <br>
	 * <br> 		Feed the service with UI information
	 * @param activity - observer, current activity for bluetooth thread
	 * @param handler - Activity interface to support communication
	 * @param autoConnect - auto connect to last BT device discovered
	 */
	@Override
	public void setListenerAndConnect(Activity activity, Handler handler, boolean autoConnect)
	{
		// Null arguments keep the previously registered activity and handler.
		if( activity != null)
		{
			mAppActivity = activity;
		}
		if( handler != null)
		{
			mCurrentUIObserver = handler;
		}

		if( true == autoConnect)
		{
			connect();
		}
	}


	/**
	 * PaclinkManager:  resetMessages - Send message to clean elements in queue
	 * <br>
	 * <br> 		the messages in queued response will be cleaned out
	 * <br>
	 */
	@Override
	public void resetMessages()
	{
		if( mMessagingManager == null)
		{
			Log.e(TAG,"Improper  Function Call. Message handler not ready");
		}
		else
		{
			mMessagingManager.Initialize();
		}
	}


	/**
	 * PaclinkManager:  startInactiveFaultPID - Send message to retrieve INACTIVE FAULTS
	 * <br>
	 * <br>		the request will ask for inactive faults
	 * <br>		the response will come in as message
	 * <br>
	 * @return true - command issued
	 */
	public boolean startInactiveFaultPID()
	{
		boolean status = false;
		if( mMessagingManager == null)
		{
			Log.e(TAG,"Improper  Function Call. Message handler not ready");
		}
		else
		{
			status = mMessagingManager.SendPID(PIDDirectory.PID.InActiveFaults);
		}
		return status;
	}

	/**
	 * PaclinkManager:  CleanAllRequests - Send message to clean requests in queue
	 * <br>
	 * <br>		the messages in received will be cleaned out
	 * <br>
	 * @return true - all requests initialized
	 */
	@Override
	public boolean CleanAllRequests()
	{
		boolean status = false;
		if( mMessagingManager == null)
		{
			Log.e(TAG,"Improper  Function Call. Message handler not ready");
		}
		else
		{
			mMessagingManager.CleanHouse();
			// The result reflects only the mode change. CleanHouse() reports nothing back.
			status = setMode(PIDDirectory.Mode.MULT_PACKET_RTS);
		}
		return status;
	}


	/**
	 * PaclinkManager:  ClearInactiveFault - Send message to inactive fault reset mechanism in adaptor
	 * <br>
	 * <br>		Provide 3 arguments to reset inactive fault information
	 * <br>		the messages will be received to high level
	 * <br>
	 * @param spn - first argument of message format
	 * @param fmi - second argument of message format
     * @param source - Module id source
	 * @return true - message sent
	 */
	@Override
	public boolean ClearInactiveFault(int spn, int fmi, String source)
	{
		boolean status = false;
		if( mMessagingManager == null)
		{
			Log.e(TAG,"Improper  Function Call. Message handler not ready");
		}
		else
		{
			status= mMessagingManager.ResetInactiveFault(spn, fmi, source);

		}
		return status;
	}

    /**
     * PaclinkManager:  ClearAllInactiveFault - Send message to inactive fault reset mechanism in adaptor
     * <br>
     * <br>		Resets all inactive faults
     * <br>
     * @return true - message sent
     */
    @Override
    public boolean ClearAllInactiveFault(){
        boolean status = false;
        if( mMessagingManager == null)
        {
            Log.e(TAG,"Improper  Function Call. Message handler not ready");
        }
        else
        {
            mMessagingManager.ResetFaults();

            // This returns true whenever a messaging manager exists, regardless of the outcome of
            // ResetFaults().
            status = true;
        }

        return status;
    }

	/**
	 * PaclinkManager:  RequestAddStream - Send request Type and PIDS to receive fast periodic information
	 * <br>
	 * <br>		StreamId number is used to identify this PID
	 * <br>		the response is given as notification on Activity
	 * <br>
	 * @param StreamId - identification for the stream
	 * @param Interval - stream interval
	 * @param Pids - periodic message
	 *
	 * @return true - all setup success
	 */
	@Override
	public boolean RequestAddStream(int StreamId, int Interval, PIDDirectory.PID[] Pids )
	{
		boolean status = false;

		if( mMessagingManager == null)
		{
			Log.e(TAG,"Improper  Function Call. Message handler not ready");
		}
		else
		{
			status = mMessagingManager.AddStream( StreamId, Interval, Pids);
		}

		return status;
	}

	/**
	 * PaclinkManager:  start streaming data from Launcher
	 * @return success status
	 */
	@Override
 	public boolean StartStreaming()
	{
		boolean status = false;
		if( mMessagingManager == null)
		{
			Log.e(TAG,"Improper  Function Call. Message handler not ready");
		}
		else
		{
			status = mMessagingManager.StartStreaming();
		}
		return status;
	}

    @Override
    public boolean StreamSingleByte( PIDDirectory.PID[] Pids, int interval ){
        boolean status = false;
        if( mMessagingManager == null)
        {
            Log.e(TAG,"Improper  Function Call. Message handler not ready");
        }
        else
        {
            status = mMessagingManager.StreamSingleByte(Pids, interval);
        }
        return status;

    }

	/**
	 * PaclinkManager:  stop streaming data from Launcher
	 * @return success status
	 */
	@Override
	public boolean StopStreaming()
	{
		boolean status = false;
		if( mMessagingManager == null)
		{
			Log.e(TAG,"Improper  Function Call. Message handler not ready");
		}
		else
		{
			status = mMessagingManager.StopStreaming();
		}

		return status;
	}
	
	
	@Override
	public boolean RequestRemoveStream(int StreamId)
	{
		boolean status = false;
		if( mMessagingManager == null)
		{
			Log.e(TAG,"Improper  Function Call. Message handler not ready");
		}
		else
		{
			status = mMessagingManager.RemoveStream(StreamId);
		}

		return status;
	}

	@Override
	public boolean RequestRemoveAllStreams()
	{
		boolean status = false;
		if( mMessagingManager == null)
		{
			Log.e(TAG,"Improper  Function Call. Message handler not ready");
		}
		else
		{
			status = mMessagingManager.RemoveAllStreams();
		}

		return status;
	}

	/**
	 * PaclinkManager:  SendRequestPIDs - Send PID request to retrieve fast data
	 * <br>
	 * <br>		the request type will be Send once and Response to PID will be received on Activity(async)
	 * <br>
	 * @param Pids - PID list to ask adaptor<br>
	 * @return true - request accepted
	 */
	@Override
	public boolean SendRequestPIDs(PIDDirectory.PID[] Pids )
	{

		boolean status = false;


		if( mMessagingManager == null)
		{
			Log.e(TAG,"Improper  Function Call. Message handler not ready");
		}
		else
		{
			status = mMessagingManager.SendPIDs(Pids);
		}

		return status;
	}
	
	@Override
	public boolean SendRequestPIDs(PIDDirectory.PID[] Pids, PIDDirectory.Mode mode )
	{

		boolean status = false;


		if( mMessagingManager == null)
		{
			Log.e(TAG,"Improper  Function Call. Message handler not ready");
		}
		else
		{
			status = mMessagingManager.SendPIDs(Pids, mode);
		}

		return status;
	}
	
	@Override
	public boolean setMode(PIDDirectory.Mode mode)
	{

		boolean status = false;


		// Unlike the other requests, a missing manager is not logged here, and false is returned
		// silently.
		if( mMessagingManager != null)
		{
			status = mMessagingManager.sendMode(mode);
		}

		return status;
	}


	@Override
	public void adaptorVersion( int version){
		Log.e(TAG,"Set adaptorVersion = " + version);
		// Without a messaging manager the version is only logged and not stored.
		if( mMessagingManager!=null) mMessagingManager.setVersion(version);
	}
	
	@Override
	public int getAdaptorVersion(){
		// This reads the persisted choice, not the value last passed to adaptorVersion().
		return PersistentStorage.get(mContext).adaptorChoice();
	}


    /**
     * PaclinkManager:  sendFreezeFramePID   - request the freeze frames PID
     * <br>
     * <br>
     *
     * @return true - request accepted
     */
    @Override
    public boolean sendFreezeFramePID(){

        boolean status = false;

        if( mMessagingManager == null)
        {
            Log.e(TAG,"Improper  Function Call. Message handler not ready");
        }
        else
        {
            status = mMessagingManager.SendPID( PIDDirectory.PID.FreezeFrames );
        }

        return status;


    }

	/**
	 * PaclinkManager:  CleanAdapterError - Clean error information in adaptor
	 *
	 */
	@Override
	public void CleanAdapterError()
	{
		if( mMessagingManager != null)
		{
			mMessagingManager.ClearErrorMessage();
		}
	}

	/**
	 * Passes the security name and code to the messaging manager
	 * @param SecurityName
	 * @param SecurityCode
	 */
	@Override
	public void SetSecurity(String SecurityName, String SecurityCode)
	{
		if( mMessagingManager != null)
		{
			mMessagingManager.SetSecurity(SecurityName, SecurityCode);
		}
	}

	/**
	 * Paclink Manager : connect - connection from UI sent by user
	 * <br>
	 * <br> 		Run steps to available connection to adapter recommended 
	 */
	private synchronized void connect()
	{
		if(DEBUG)
			Log.d(TAG,"connect - " + mCurrent_hardware_state);
			
		// Only IDLE and STOPPED start work. Calls made while starting, handshaking or running are
		// ignored, so repeated connects do not queue duplicate requests.
		switch ( mCurrent_hardware_state )
		{
			case PACLINK_IDLE:
				// From IDLE only the channel is created. The actual connect happens from STOPPED.
				mManagerHandler.obtainMessage(PACLINK_REQUEST_NEW_BLUETOOTH).sendToTarget();
				break;

			case PACKLINK_STOPPED:
				mManagerHandler.obtainMessage(PACLINK_REQUEST_CONNECT_BLUETOOTH).sendToTarget();
				break;

			case PACKLINK_STARTING:
			default:
				break;
		}
	}


	/**
	 * PaclinkManager:  createBluetoothChannel - create the communication channel if missing
	 * <br>
	 * <br>
	 * @return boolean - false if the channel creation failed
	 */
	private boolean createBluetoothChannel(CommTypes communication)
	{

		if(DEBUG)
			Log.d(TAG,"createBluetoothChannel >>");
		try
		{
			// An existing channel is reused. The method returns false only if creating a new one
			// throws.
			if( mHardware == null)
			{
				if(DEBUG)
					Log.d(TAG,"createBluetoothChannel - new channel");

				mHardware = CommChannel.newChannel(
										 communication,
										 mContext,
										 mManagerHandler,
										 ADAPTER_DEFAULT,
										 PersistentStorage.get(mContext).deviceSecurityName());
			}
		}
		catch (Exception e)
		{    
			e.printStackTrace();
			Log.e(TAG,"createBluetoothChannel " + "Exception - " + e.getMessage());
			return false;
		}    
		
		if(DEBUG)
			Log.d(TAG,"createBluetoothChannel <<");

		return true;
	}


	/**
	 * PaclinkManager:  connectChannel - connect the channel to the last bonded adaptor
	 * <br>
	 * <br> 		
	 * <br>
	 */
	private void connectChannel()
	{
			if(DEBUG)
				Log.d(TAG,"connectChannel <<");
	
		try
		{
			// connectChannel() depends on an earlier NEW_BLUETOOTH request having created the
			// channel. Otherwise it only logs and returns.
			if( mHardware == null)
			{
				Log.e(TAG,"connectChannel: bluetooth OFF - @ enableBluetooth() .");
				return;
			}
	
			mHardware.LastBondedDevice(PersistentStorage.get(mContext).deviceSecurityName());
			mHardware.Connect();
	
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e(TAG,"connectChannel: exception - " + e.getMessage());
			return;
		}
	
		if(DEBUG)
			Log.d(TAG,"connectChannel >>");
	}
	

	/**
	 * PaclinkManager:  postMessageToActivity - call the current observer (UI) to update status
	 * <br>
	 * <br> 		send current thread message to client UI
	 * <br>
	 * @param what - the message 
	 */
	 private void postMessageToActivity( int what, int arg1, int arg2 )
	 	{
		 	postMessageToActivity( what, arg1, arg2, "" );
		 }

	private synchronized void postPGNRequestUpdateToActivity( AdaptorPGNResponse data )
	{
		if(DEBUG)
			Log.i(TAG,"postMessageToActivity<<");
		
		if( mCurrentUIObserver != null)
		{
			Message msg = mCurrentUIObserver.obtainMessage(PACLINK_PGN_DATA_UPDATE);
			msg.obj = data;

			msg.sendToTarget();
			if(DEBUG)
				Log.i(TAG,"postMessageToActivity Sent >>");
		}

	}
		

	/**
	 * Each call first removes any still-queued UI message with the same what, so only the newest
	 * status of each kind waits on the UI thread. Messages that share a what but differ in arg1,
	 * such as the 21 group, replace one another. With no observer set, the message is silently
	 * dropped.
	 */
	private void postMessageToActivity( int what, int arg1, int arg2, Object custom_object )
	 {
		 if(DEBUG)
			 Log.i(TAG,"postMessageToActivity<<");
		
		 if( mCurrentUIObserver != null)
		 {
			 mCurrentUIObserver.removeMessages(what);
			 mCurrentUIObserver.obtainMessage(what, arg1, arg2, custom_object).sendToTarget();
		 }
	 }
	 
	 /**
		 * PaclinkManager:  close - clean all resources
		 * <br>
		 * <br> 		Application will free all 
		 * <br>
		 */
		 @Override
		 public void closeInstance()
		{
			if(DEBUG)
				Log.d(TAG,"closeInstance <<");

			try
			{
				// abortConnection
				if( mMessagingManager != null)
				{
					mMessagingManager.DisconnectAdaptor();
					
					//thread leaving time to close
					Thread.currentThread().sleep(1000);
					
					mMessagingManager.deinit();
				}


				if( mHardware != null)
				{
					mHardware.Close();
				}


				if( mManagerThread != null)
				{
					mManagerThread.quit();
					mManagerThread = null;
				}

				mCurrent_hardware_state = PACLINK_IDLE;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Log.e(TAG,e.getMessage());
			}
			finally
			{
				mMessagingManager = null;
				mHardware         = null;
				mManagerThread 	  = null;
				mAppActivity      = null;
				mCurrentUIObserver = null;

			}
			if(DEBUG)
				Log.d(TAG,"closeInstance >>");
		}

	 
	 
	private void resetResources()
	{
		if(DEBUG)
			Log.d(TAG,"resetResources <<");
  	    
		// This must run before mMessagingManager is cleared, since resetMessages() only acts on a
		// non-null manager.
		resetMessages();
		
	    // Reset application states
		if( mMessagingManager != null)
		{
			mMessagingManager.DisconnectAdaptor();
			mMessagingManager = null;
		}
		// STOPPED, not IDLE, so the next connect() reuses the existing mHardware and only
		// reconnects.
		mCurrent_hardware_state = PACKLINK_STOPPED;

  	}
		
		
	/*
	 * PaclinkManager:  getConnectionState - connection state
	 * <br>
	 * <br> 		adapter connection status
	 * @return int AdapterStates 
	 */
	@Override
	public int getConnectionState()
	{
		return  mCurrent_connection_state;
	}

	 /**
		 * PaclinkManager:  initMessaging - create or connect to messaging system
		 */
	 private void initMessaging( )
	 {
		 Log.d(TAG,"initMessaging <<<");

		 try
		 {
			 // An existing manager is reused. A new one takes the persisted adaptor choice, not
			 // the value passed to adaptorVersion().
			 if( mMessagingManager == null)
			 {

				 mMessagingManager  = new MessagingManager(mHardware, mManagerHandler, mManagerHandler, PersistentStorage.get(mContext).adaptorChoice());
			 }
			 else
			 {
				 Log.d(TAG,"initMessaging :Already created.");
			 }

			 // Data is cleared before connecting, so stale responses from an earlier session are
			 // not mixed with new ones. Exceptions are swallowed, and if the constructor throws,
			 // mMessagingManager stays null.
			 mMessagingManager.ClearData();
			 mMessagingManager.ConnectToAdaptor();

		 }
		 catch( Exception e)
		 {
			e.printStackTrace();
			if(DEBUG)
				Log.e(TAG, "initMessaging Exception:" + e.getMessage());
		 }

		 if(DEBUG)
			 Log.e(TAG,"initMessaging>>");
	 }

	 
	 /**
		 * PaclinkManager:  stopMessaging - stop reading adaptor messages
		 */
	 private void stopMessaging( )
	 {

		 if(DEBUG)
			 Log.d(TAG,"stopMessaging <<<");

		 if( mMessagingManager != null)
		 {
			 mMessagingManager.StopMessageReading();
		 }
	 }
	 
	 

		/*
		 * Handler of messages coming from the communication channel and the messaging manager
		 */
		private class ManagerHandler extends Handler 
	    {   
			
	    	ManagerHandler(Looper looper) 
	    	{
	    		super(looper);
	    	}
	    	
	    	/*
	    	 * PaclinkManager:  handleMessage - messagin inbox
	    	 * <br>
	    	 * <br> 		receive message and send to UI observer if required 
	    	 * @param msg
	    	 */
	    	@Override
			public synchronized void handleMessage(Message msg)
			{
			    
			    super.handleMessage(msg);
			
			    if(DEBUG)
			    	Log.d(TAG,"handleMessage - " + msg.what);

			    // The request codes 20 to 23 share this what space with the channel and messaging
			    // events (0, 16, 32, 48, 64, 65, 160), so new codes must not collide with them.
			    switch (msg.what)
			    {

				case PACLINK_REQUEST_NEW_BLUETOOTH:


					createBluetoothChannel( CommTypes.BlueTooth);
					break;
					
					
					
				case PACLINK_REQUEST_CONNECT_BLUETOOTH:
					connectChannel();
					
					break;

				case BluetoothEvent.HANDLE_BLUETOOTH_STATE:
					if(DEBUG)
						Log.d(TAG,"handleMessage - HANDLE_BLUETOOTH_STATE - " + msg.arg1 );

					switch(msg.arg1)
					{
						case BluetoothEvent.BLUETOOTH_ADAPTER_ENABLE_REQUEST:
							mCurrent_connection_state  	= IPacLinkControllerInterface.ConnectionStates.NotConnected.getValue();
							mCurrent_hardware_state = PACKLINK_STOPPED;
							// With an activity, the user is asked to enable Bluetooth (request
							// code 188), and the break skips the error path. Without one, the
							// error text is set and posted as 19 instead.
							if( mAppActivity != null )
							{
								mAppActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
										REQUEST_ENABLE_BT);
								break;
							}
							mSystemError = "bluetooh is off";
							postMessageToActivity( PACLINK_ERROR_MESSAGE, -1, -1 );
							break;

						case BluetoothEvent.BLUETOOTH_DEVICE_CONNECTING:
							mCurrent_hardware_state = PACKLINK_STARTING;
							postMessageToActivity( PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.Connecting.getValue(), -1);
							break;

						case BluetoothEvent.BLUETOOTH_DEVICE_NOTCONNECTED:
							mCurrent_hardware_state = PACKLINK_STOPPED;
							postMessageToActivity( PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.NotConnected.getValue(), -1);
							break;

						case BluetoothEvent.BLUETOOTH_ADAPTER_DISABLED:
						    mCurrent_hardware_state = PACKLINK_STOPPED;
						    postMessageToActivity( BLUETOOTH_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.Disconnected.getValue(), -1);
							// Unlike a device disconnect, this drops the messaging manager, so the next
							// initMessaging() builds a new one.
							resetResources();
                            break;

						case BluetoothEvent.BLUETOOTH_DEVICE_DISCOVERING:
							postMessageToActivity( PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state= ConnectionStates.Discovering.getValue(), -1);
							break;

						case BluetoothEvent.BLUETOOTH_DEVICE_CONNECTED:
						    // msg.obj is taken as a String and saved as the device security name.
						    // connectChannel() and createBluetoothChannel() later read it to find
						    // the adaptor again.
						    String addr = (String)msg.obj;
                            PersistentStorage.get(mContext).deviceSecurityName(addr);
						    mCurrent_hardware_state = PACKLINK_HANDSHAKING;
                            postMessageToActivity(PACLINK_APP_MODE_CHANGE, mAppMode=APP_MODE_INITIALIZING, -1);
                            // This is posted to this same handler rather than calling
                            // initMessaging() directly, so messaging starts only after the current
                            // Bluetooth event has been fully handled.
                            obtainMessage(PACLINK_REQUEST_START_MESSAGING).sendToTarget();
                            break;

						case BluetoothEvent.BLUETOOTH_DEVICE_DISCONNECTED:
						mCurrent_hardware_state = PACKLINK_STOPPED;
						mAppMode = APP_MODE_OFFLINE;
						postMessageToActivity( PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.Disconnected.getValue(), -1);
							// This only stops reading. The messaging manager is kept and reused by
							// a later initMessaging().
							stopMessaging();
						break;

						case BluetoothEvent.BLUETOOTH_ADAPTER_ENABLED:
						postMessageToActivity( PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.Initializing.getValue(), -1);
						break;

						default:
						break;
					}

					break;
					
				case MessageReceiverCommon.HANDLE_MESSAGING_STATE:
                    switch(msg.arg1)
                    {

                        case MessageReceiverCommon.MESSAGING_STATE_CONNECTED:

                            mCurrent_hardware_state = PACKLINK_RUNNING;
                            postMessageToActivity(PACLINK_APP_MODE_CHANGE, mAppMode=APP_MODE_RUNNING, -1);

							// CONNECTION to hardware successful, now start preloader...
							if ( mMessagingManager.getVersion() == 1 ) {

								startPreloader();
							} else {

								postMessageToActivity(PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.Connected.getValue(), -1 );
							}

							break;


						case MessageReceiverCommon.MESSAGING_STATE_HARDWARE_REBOOT:
							mMessagingManager.StopMessageReading();
							mHardware.Disconnect();
							mCurrent_hardware_state = PACKLINK_STOPPED;
							postMessageToActivity( PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.Disconnected.getValue(), -1);
							break;
							
		
						case MessageReceiverCommon.MESSAGING_STATE_CONNECT_TIMEOUT:
							mHardware.Disconnect();
							mCurrent_hardware_state = PACKLINK_STOPPED;
							Log.e(TAG,"MESSAGING_STATE_CONNECT_TIMEOUT");
							postMessageToActivity( PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.NotConnected.getValue(), -1);
                            break;

						default:
							break;
                    }
                    
					break;
				
					
					
				case MessageReceiverCommon.HANDLE_MESSAGING_ERROR:
					// The error text is copied before posting 19, because message 19 carries no
					// payload and the UI reads it through ErrorMessage().
					mSystemError = mMessagingManager.ErrorMessage();
			    	postMessageToActivity( PACLINK_ERROR_MESSAGE, -1, -1 );
					break;
				
				case BluetoothEvent.HANDLE_BLUETOOTH_ERROR:
					Log.e(TAG,"handleMessage - BLUETOOTH_ERROR : " + msg.arg1);
					
					switch(msg.arg1)
					{
						case BluetoothEvent.BLUETOOTH_DEVICE_CONNECT_TIMEOUT:
						case BluetoothEvent.BLUETOOTH_DEVICE_READ_TIMEOUT:
						case BluetoothEvent.BLUETOOTH_DISCOVERY_TIMEOUT:
							mCurrent_hardware_state = PACKLINK_STOPPED;
							// Ready to run is kept through these timeouts. Any other mode
							// becomes offline.
							if ( mAppMode != APP_MODE_READY_TO_RUN ) {
								mAppMode = APP_MODE_OFFLINE;
							}
							postMessageToActivity( PACLINK_APP_MODE_CHANGE, mAppMode, -1 );
							postMessageToActivity( PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.NotConnected.getValue(), -1);
                            break;
	
						case BluetoothEvent.BLUETOOTH_ERROR_MESSAGE:
							mSystemError = mHardware.ErrorMessage();
							postMessageToActivity( PACLINK_ERROR_MESSAGE, -1, -1 );
							break;

						default:
							break;
					}
					break;
	
				case MessageReceiverCommon.HANDLE_MESSAGING_PGN_RESPONSE_SUCCESS:
                    // PGN responses are routed by connection state. When Connected they go to the
                    // UI with result 1, and when Preloading they go to the preloader. In any other
                    // state they are dropped.
                    if( mCurrent_connection_state == ConnectionStates.Connected.getValue() ) {

                        AdaptorPGNResponse  data = new AdaptorPGNResponse();
                        data.pgn    = msg.arg1;
                        data.source = msg.arg2;
                        data.result = PACLINK_DATA_UPDATE_AVAILABLE;


                        // Send the object
                        postPGNRequestUpdateToActivity(data);

                    } else if ( mCurrent_connection_state ==  ConnectionStates.Preloading.getValue() ){
                        handlePreloadData( msg.arg1, msg.arg2 );
                    }

	    			break;
	
	    			
				case MessageReceiverCommon.HANDLE_MESSAGING_PGN_RESPONSE_ERROR:
					MessageReceiverCommon.PGN_Error response_error = (MessageReceiverCommon.PGN_Error) msg.obj;
					// A null payload is ignored. Otherwise the failure goes to the UI with result
					// 2 and the adaptor status in value.
					if( response_error != null)
					{
						AdaptorPGNResponse data = new AdaptorPGNResponse();
						
						data.pgn 	= response_error.pgn;
						data.source = response_error.source;
						data.result = PACLINK_STATUS_UPDATE_AVAILABLE;
						data.value  = response_error.status;
						
						if(DEBUG)
							Log.d(TAG,"PGNRequestFailed  , PGN = " + response_error.pgn + ", Source = " + response_error.source + ",status = " + response_error.status + "<<<");

						postPGNRequestUpdateToActivity( data);
					}
		    		
	    			break;
	    			
				case PACLINK_REQUEST_START_MESSAGING:
					initMessaging();
					break;

				case PACLINK_PRELOAD_REQUEST_INTERVAL:
					handlePreloadInterval();
					break;

				case IAdaptorState.HANDLE_PACLINK_DEVICE_INFORMATION:
					
					switch(msg.arg1)
					{
					
					case IAdaptorState.DEVICE_INFORMATION_CAN_AVAILIBILITY:
						postMessageToActivity( PACLINK_DEVICE_INFO_UPDATE, PACLINK_DEVICE_INFO_UPDATE_CAN, -1, mMessagingManager.adaptor().getCanStatus());
						break;
						
					case IAdaptorState.DEVICE_INFORMATION_SECURITY_NAME:
						postMessageToActivity( PACLINK_DEVICE_INFO_UPDATE, PACLINK_DEVICE_INFO_UPDATE_ADAPTOR_NAME, -1, mMessagingManager.adaptor().SecurityName());
						break;
						
					case IAdaptorState.DEVICE_INFORMATION_SECURITY_CODE:
						postMessageToActivity( PACLINK_DEVICE_INFO_UPDATE, PACLINK_DEVICE_INFO_UPDATE_ADAPTOR_CODE, -1, mMessagingManager.adaptor().SecurityCode());
						break;
						
					case IAdaptorState.DEVICE_INFORMATION_FIRMWARE_UPDATE_STATUS:
						Log.e(TAG, "MESSAGING_STATE_FIRMWARE_UPDATE = " + msg.arg2);
						mHardware.Disconnect();
						mCurrent_hardware_state = PACKLINK_STOPPED;
						postMessageToActivity( PACLINK_CONNECTION_STATE_CHANGE, mCurrent_connection_state=ConnectionStates.NotConnected.getValue(), -1);
						// NotConnected is posted first, then 21/24, which carries the
						// firmware-update value in arg2.
						postMessageToActivity( PACLINK_DEVICE_INFO_UPDATE, PACLINK_DEVICE_INFO_UPDATE_FIRMWARE_UPDATE_STATUS, msg.arg2);
						break;

					default:
						break;
					}
					break;

				default:
					break;
			    }
			}
					    
		}//message handler
}// Paclink class
