/*
 * Defines the controller contract for a connection to an adaptor. setListenerAndConnect takes an
 * Activity and a Handler, and streams are added or removed by stream id with a period and a PID
 * array. Single requests go through SendRequestPIDs, and decoded readings are reached through
 * getPGNRoutines(). The int constants supply request, mode, message and stream-id codes,
 * ConnectionStates maps an int back to a state, and AdaptorPGNResponse groups four int fields.
 */
package com.dranobex.paclink.controller;

import android.app.Activity;
import android.os.Handler;

import com.dranobex.paclink.controller.PIDDirectory.Mode;
import com.dranobex.paclink.controller.PIDDirectory.PID;

import java.io.File;

public interface IPacLinkControllerInterface 
{

	public int REQUEST_ENABLE_BT = 0xBC;
	/**
	 * Although declared without public, interface fields are still public static final, exactly
	 * like REQUEST_ENABLE_BT above.
	 */
	static final int APP_MODE_OFFLINE = 1;
	static final int APP_MODE_INITIALIZING = 2;
	static final int APP_MODE_RUNNING = 3;
	static final int APP_MODE_READY_TO_RUN = 4;
	public static final int BLUETOOTH_STATE_CHANGE = 0x10;
	public static final int PACLINK_CONNECTION_STATE_CHANGE = 0x11;
	public static final int PACLINK_APP_MODE_CHANGE = 0x12;
	public static final int PACLINK_ERROR_MESSAGE = 0x13;
	/**
	 * These codes are decimal 20 to 24, just past the 0x10 to 0x13 (16 to 19) codes above, so the
	 * two groups never share a value.
	 */
	public static final int PACLINK_PGN_DATA_UPDATE=20;
	public static final int PACLINK_DEVICE_INFO_UPDATE_CAN = 21;
	public static final int PACLINK_DEVICE_INFO_UPDATE_ADAPTOR_NAME=22;
	public static final int PACLINK_DEVICE_INFO_UPDATE_ADAPTOR_CODE=23;
	public static final int PACLINK_DEVICE_INFO_UPDATE_FIRMWARE_UPDATE_STATUS=24;
	
	/**
	 * PACLINK_DATA_UPDATE_AVAILABLE and PACLINK_DEVICE_FIRMWARE_UPDATE_STATUS_SUCCESS are both 1,
	 * so the value alone cannot tell which constant it came from.
	 */
	public static final int PACLINK_DATA_UPDATE_AVAILABLE = 0x00000001;
	 
	public static final int PACLINK_STATUS_UPDATE_AVAILABLE = 0x00000002;
	public static final int PACLINK_DEVICE_FIRMWARE_UPDATE_STATUS_SUCCESS =0x00000001;
	public static final int PACLINK_DEVICE_FIRMWARE_UPDATE_STATUS_FAIL =0x00000000;
	/**
	 * Aliases PACLINK_DEVICE_INFO_UPDATE_CAN (21), so a switch cannot list both as case labels
	 * because the compiler rejects duplicate case constants.
	 */
	public static final int PACLINK_DEVICE_INFO_UPDATE = PACLINK_DEVICE_INFO_UPDATE_CAN;
	
	/**
	 * Stream ids occupy 241 to 245, but RequestAddStream and RequestRemoveStream take streamId as
	 * a plain int, so the signatures accept any int.
	 */
	public static final int STREAM_ID_ACTIVE_FAULTS = 0xF1;
	public static final int STREAM_ID_INACTIVE_FAULTS = 0xF2;
	public static final int STREAM_ID_GAUGES_I = 0xF3;
	public static final int STREAM_ID_GAUGES_II = 0xF4;
	public static final int STREAM_ID_INFO_DATA = 0xF5;

	
	public abstract void setListenerAndConnect(Activity currentActivity,
			Handler currentHandler, boolean autoConnect);
	
	public abstract void updateAdaptorFirmware(File firmwareFile);
	
	public abstract void closeInstance();
	
	public abstract void resetMessages();
	
	public abstract boolean setMode(Mode dataDetailMode);
	
	public abstract boolean sendFreezeFramePID();
	
	public abstract boolean StartStreaming();
	
	public abstract boolean StopStreaming();

	public abstract boolean StreamSingleByte(PID[] pids, int interval);

	public abstract boolean RequestRemoveStream(int streamId);

	public abstract boolean RequestAddStream(int streamId, int period,
			PID[] pids);

	public abstract boolean RequestRemoveAllStreams();

	public abstract boolean SendRequestPIDs(PID[] pids);

	public abstract boolean SendRequestPIDs(PID[] pids, Mode dataDetailMode);

	/**
	 * Set the User Name and PIN of the truck.
	 * 
	 * @param name
	 * @param pin
	 */
	public abstract void SetSecurity(String name, String pin);

	public abstract int getConnectionState();
	
	public abstract int getAppMode();

	public abstract boolean ClearAllInactiveFault();
	
	public abstract boolean ClearInactiveFault(int spn, int fmi, String componentVendorName);
	
	public abstract String ErrorMessage();

	public abstract void CleanAdapterError();

	public abstract boolean CleanAllRequests();
	
	public abstract IPGNRoutineCollection getPGNRoutines();

	public abstract void adaptorVersion(int adaptorVer);

	public abstract int getAdaptorVersion();
	
	
	/**
	 * A class nested in an interface is implicitly public and static, so it can be created without
	 * an implementer; its four fields start at 0 and are set directly.
	 */
	class AdaptorPGNResponse {
		public int pgn;
		public int value;
		public int result;
		public int source;
	}
	
	public enum ConnectionStates {
		NotConnected,
		Initializing,
		Connecting,
		Discovering,
		Disconnected,
		Preloading,
		Connected;

		/**
		 * The value is the ordinal, so reordering constants changes the value
		 * of every constant after the move.
		 */
		public int getValue()
		{
			return ordinal();
		}

		/**
		 * Any value from 0 to 6 returns the constant with that ordinal, so 2 gives Connecting;
		 * anything outside that range, such as -1 or 7, falls back to Connected rather than
		 * throwing.
		 */
		public static ConnectionStates forValue(int value)
		{
			return (value >= 0 && value <= Connected.getValue()) ? ConnectionStates.values()[value] : ConnectionStates.values()[Connected.getValue()];
		}
	}

}
