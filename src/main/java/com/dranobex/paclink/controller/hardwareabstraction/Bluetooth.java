/*
 * Keeps one Bluetooth RFCOMM link to an external adaptor and turns its byte stream into framed
 * messages for the app. The constructor registers broadcast receivers and posts a find-and-connect
 * request to a Handler on its own HandlerThread. That handler first tries bonded devices whose
 * name equals the last connected name, then falls back to discovery that matches a name prefix.
 * Once a socket connects, a packetPuller thread checks each 3-byte length header and checksum and
 * queues the payloads in a ring that GetData drains, while SendData adds framing for adaptor
 * versions other than 1. State changes and errors go to the observer Handler, which holds at most
 * one pending message per message ID.
 */
package com.dranobex.paclink.controller.hardwareabstraction;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dranobex.paclink.controller.communication.ICommunication;
import com.dranobex.paclink.helper.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class Bluetooth implements ICommunication {
	private final String TAG = "Dranobex - Bluetooth";
	/**
	 * Every Log.d call guarded by this flag runs only when it is set to true.
	 */
	private final Boolean DEBUG = false;
	/**
	 * Feeds mAvgTimeoutValue, so the silence allowed before a timeout check is 30000 + 1000 =
	 * 31000 ms.
	 */
	private long MAXTIMEOUT_VALUE = 30000;

	/**
	 * Static, so all instances share it, and each constructor reassigns it.
	 */
	private static BluetoothAdapter mBluetoothAdapter = null;

	private BluetoothDevice mConnectedevice = null;
	private BluetoothSocket mSocket = null;
	private InputStream mInStream = null;
	private OutputStream mOutStream = null;
	private BroadcastReceiver mBluetoothReceiver;
	private BroadcastReceiver mDiscoveryReceiver;

	private static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	private String mDefaultName = "";
	private String mLastConnectedAdaptorName = "";
	/**
	 * Delay in milliseconds for DiscoveryTimedOut; 30000 still fits in a short, whose maximum is
	 * 32767.
	 */
	private static final short mDiscoveryTimeOut = 30000;

	/**
	 * Message codes for mStateHandler only; the observer gets BluetoothEvent codes instead.
	 */
	private final int FIND_AND_CONNECT_PACLINK = 1;
	private final int CONNECT_PACLINK = 2;
	private final int CONNECT_TIME_OUT = 3;
	private final int READ_TIME_OUT = 4;
	private final int CONNECTION_TIMEOUT_CHECK = 5;
	private final int DATA_READ_ERROR = 6;

	private long mPrevDataTime = System.currentTimeMillis();
	private long mAvgTimeoutValue = MAXTIMEOUT_VALUE;
	/**
	 * Delay that packetPuller uses when it posts CONNECTION_TIMEOUT_CHECK after the input goes
	 * quiet.
	 */
	private long mConnectionTimeoutValue = mAvgTimeoutValue + 1000;

	private Timer mDiscoveryTimer;
	/**
	 * Set to true by the CONNECT_TIME_OUT case and reported by IsTimedOut.
	 */
	private boolean mIsTimedOut = false;

	private InputBuffers mCommInputBuffers = new InputBuffers();
	private packetPuller mCurrPacketPuller;

	/**
	 * Text set by RaiseError; the observer reads it through ErrorMessage after a
	 * BLUETOOTH_ERROR_MESSAGE notification.
	 */
	private String _ErrorMessage = "";

	// Handler driving the connection state machine
	private Handler mStateHandler;

	// Thread running the state machine
	private HandlerThread mReceiverThread;

	private Context mContext;
	private int mAdaptorVersion;

	/**
	 * Adapter state, ENABLED or DISABLED, compared in commonListener so that only real transitions
	 * are reported.
	 */
	private int mBluetooth_state;
	/**
	 * Link state shared by the state machine thread, the puller, the broadcast receiver and the
	 * discovery timer thread; it decides which actions each of them takes.
	 */
	private int mDevice_state;

	/**
	 * Every notification arrives here with the message ID in what and the state or error code in
	 * arg1.
	 */
	public Handler mObserver;

	public Bluetooth(Context context, Handler observer, String defaulName, String lastPaired) {

		if (DEBUG)
			Log.d(TAG, "Bluetooth << ");

		/* Required for Bluetooth */
		if (context == null || observer == null) {
			// With a null observer, RaiseError's sendNotification catches the resulting exception
			// and logs it; the object is left without a thread, a handler or receivers.
			RaiseError("Internal Error");
			return;
		}

		mContext = context;

		mObserver = observer;

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			RaiseError("Device does not support Bluetooth");
			// No socket, streams or receivers exist yet, so Disconnect only resets the link state
			// here.
			Disconnect();
			return;
		}

		mDefaultName = defaulName;
		mLastConnectedAdaptorName = lastPaired;
		
		// Create and start the thread that runs the state machine
		mReceiverThread = new HandlerThread("receiver");
		// The thread must be started before getLooper, which waits until the looper is ready.
		mReceiverThread.start();

		// setup state machine handler.
		mStateHandler = new stateMachine(mReceiverThread.getLooper());

		// Version 1 sends data unframed and checks replies with CalcChecksum; setmAdaptorVersion
		// switches both paths.
		mAdaptorVersion = 1;

		// adaptor disabled until it reports enabled
		mBluetooth_state = BluetoothEvent.BLUETOOTH_ADAPTER_DISABLED;

		// device disconnected
		mDevice_state = BluetoothEvent.BLUETOOTH_DEVICE_NOTCONNECTED;

		// Register for broadcasts on Bluetooth state change
		// Create a new BroadcastReceiver passing the state handler
		// as its action queue
		mBluetoothReceiver = new commonListener(mStateHandler);

		// The same receiver instance handles three actions, and onReceive tells them apart by the
		// action string.
		context.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

		context.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));

		context.registerReceiver(mBluetoothReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));

		/* Check if bluetooth device already enabled or not */
		if (mBluetoothAdapter.isEnabled()) {
			if (DEBUG)
				Log.d(TAG, "Bluetooth : BLUETOOTH_ADAPTER_ENABLED ");
			mBluetooth_state = BluetoothEvent.BLUETOOTH_ADAPTER_ENABLED;
			// The next Connect call posts CONNECTING under the same message ID, so this ENABLED
			// message is replaced if the observer has not handled it yet.
			sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_STATE, mBluetooth_state);
		}

		/* Connect to the Bluetooth device */
		Connect();
	}

	public void setmAdaptorVersion(int mAdaptorVersion) {
		this.mAdaptorVersion = mAdaptorVersion;
	}

	/**
	 * When the adapter is on, the request goes to the state machine so the blocking connect runs
	 * off the caller's thread. Otherwise the observer is asked to enable it, and the
	 * ACTION_STATE_CHANGED broadcast later posts the same request.
	 */
	public void Connect() {
		if (DEBUG)
			Log.d(TAG, "ConnectToAdaptor << ");

		if (mBluetoothAdapter.isEnabled()) {
			if (DEBUG)
				Log.d(TAG, "ConnectToAdaptor : Bluetooth already enabled");
			mStateHandler.sendEmptyMessage(FIND_AND_CONNECT_PACLINK);
		} else {
			if (DEBUG)
				Log.d(TAG, "ConnectToAdaptor : Bluetooth needs to be enabled");
			// request to enable Bluetooth
			sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_STATE, BluetoothEvent.BLUETOOTH_ADAPTER_ENABLE_REQUEST);
		}
	}

	/* Function to start searching for remote device */
	private void findAndConnectPacklink() {

		if (DEBUG)
			Log.d(TAG, "findAndConnectPacklink << ");

		// connected or connecting
		if ((mDevice_state == BluetoothEvent.BLUETOOTH_DEVICE_CONNECTED)
				|| (mDevice_state == BluetoothEvent.BLUETOOTH_DEVICE_CONNECTING))
			return;

		// disconnected after a read timeout
		if (mDevice_state == BluetoothEvent.BLUETOOTH_DEVICE_READ_TIMEOUT) {
			// After a read timeout the socket and streams are still open, so only a fresh puller
			// is needed, and the saved device supplies the name.
			runPacketPuller();
			mDevice_state = BluetoothEvent.BLUETOOTH_DEVICE_CONNECTED;
			sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_STATE, mDevice_state, -1, mConnectedevice.getName());
			return;
		}

		try {
			// Setting CONNECTING before any blocking work makes a second queued
			// FIND_AND_CONNECT_PACLINK return at the first check.
			mDevice_state = BluetoothEvent.BLUETOOTH_DEVICE_CONNECTING;
			sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_STATE, mDevice_state);

			/* get the paired devices list */
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();

			if (DEBUG)
				Log.d(TAG, "findAndConnectPacklink : mLastConnectedAdaptorName - " + mLastConnectedAdaptorName);

			// Searching from the paired Devices
			for (BluetoothDevice device : pairedDevices) {
				if (DEBUG)
					Log.d(TAG, "StartConnection : Bonded Device - " + device.getName());

				// Proceed only if the device is paclink adaptor
				if (!mLastConnectedAdaptorName.equals(device.getName())) {
					if (DEBUG) {
						Log.d(TAG, "findAndConnectPacklink : Paired device did not match. Starting Discovery process...");
					}
					continue;
				} else {
					if (prepareRemoteDevice(device))
						return;
				}
			}

			// Paired devices search did not help. Search using the
			// device discovery
			startRemoteBluetoothDeviceDiscovery();

		} catch (Exception e) {
			// Disconnect sets NOTCONNECTED, so the notification that follows reports that state.
			RaiseError("BT Unable to ConnectToAdaptor", e);
			Disconnect();
			sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_STATE, mDevice_state);
		}
	}

	/**
	 * The result is that of ConnectDevice; startDataStreams reports its own failure to the
	 * observer.
	 */
	private boolean prepareRemoteDevice(BluetoothDevice device) {
		boolean ret = false;
		// Connect to the device
		if (ConnectDevice(device)) {
			startDataStreams(device);
			ret = true;
		}

		return ret;
	}

	/*
	 * Scans for remote devices. For every found device, calls
	 * prepareRemoteDevice()
	 */
	private void startRemoteBluetoothDeviceDiscovery() {
		// Discovery starts only from disconnected or connecting; findAndConnectPacklink sets
		// connecting just before calling this.
		if (mDevice_state != BluetoothEvent.BLUETOOTH_DEVICE_NOTCONNECTED
				&& mDevice_state != BluetoothEvent.BLUETOOTH_DEVICE_CONNECTING)
			return;

		// discovering
		mDevice_state = BluetoothEvent.BLUETOOTH_DEVICE_DISCOVERING;

		sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_STATE, mDevice_state);
		
		// considering the scenario where time gets elapsed during bluetooth discovery 
		mDiscoveryTimer = new Timer();
		// Runs DiscoveryTimedOut on the Timer's own thread after 30000 ms unless
		// StopDiscoveryTimer cancels it first.
		mDiscoveryTimer.schedule(new DiscoveryTimedOut(), mDiscoveryTimeOut);
		
		// A separate receiver instance lets discovery broadcasts be unregistered without dropping
		// the adapter and ACL broadcasts.
		mDiscoveryReceiver = new commonListener(mStateHandler);

		mContext.registerReceiver(mDiscoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

		mContext.registerReceiver(mDiscoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		// Results arrive as ACTION_FOUND broadcasts; the first name starting with mDefaultName
		// ends discovery and posts CONNECT_PACLINK.
		mBluetoothAdapter.startDiscovery();

	}

	private boolean ConnectDevice(BluetoothDevice Device) {

		boolean ret = false;

		if (DEBUG)
			Log.d(TAG, "ConnectDevice : <<");

		try {
			if (mBluetoothAdapter.isDiscovering())
				mBluetoothAdapter.cancelDiscovery();

			try {
				// Any earlier socket is closed before the field is replaced, so the class holds at
				// most one socket.
				if (null != mSocket)
					mSocket.close();
				mSocket = Device.createRfcommSocketToServiceRecord(BT_UUID);
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e(TAG, "ConnectDevice - createRfcommSocketToServiceRecord exception - " + ex.getMessage());
				// If socket creation failed try the next paired device
				return ret;
			}

			try {
				// Blocks the state machine thread until it connects or throws, and no other state
				// message is handled in the meantime.
				mSocket.connect();
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e(TAG, "ConnectDevice - connect exception - " + ex.getMessage());
				// If connection failed try the next paired device
				return ret;
			}

			Device.getName();
			if (DEBUG)
				Log.d(TAG, "ConnectDevice - connected - ");
			ret = true;
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "ConnectDevice - storage exception - " + ex.getMessage());
		}

		return ret;
	}

	private void startDataStreams(BluetoothDevice device) {
		if (DEBUG)
			Log.d(TAG, "startDataStreams << ");
		try {
			// Streams are taken only after a successful connect; the puller started next reads
			// mInStream directly.
			mInStream = mSocket.getInputStream();
			mOutStream = mSocket.getOutputStream();

			runPacketPuller();

			if (DEBUG)
				Log.d(TAG, "startDataStreams BLUETOOTH_DEVICE_CONNECTED ");
			// IsConnected stays false until this line, so SendData drops data written before it.
			mDevice_state = BluetoothEvent.BLUETOOTH_DEVICE_CONNECTED;
			mConnectedevice = device;
			sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_STATE, mDevice_state,
					-1, device.getName());

		} catch (IOException e1) {
			mDevice_state = BluetoothEvent.BLUETOOTH_DEVICE_NOTCONNECTED;
			sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_STATE, mDevice_state);
			e1.printStackTrace();
			Log.e(TAG, "Read Error");
			return;
		}

		if (DEBUG)
			Log.d(TAG, "startDataStreams >> ");
	}

	private void runPacketPuller() {
		// mCurrPacketPuller refers to the newest puller, which is the one Disconnect can suspend.
		mCurrPacketPuller = new packetPuller(mStateHandler);
		// The puller runs on its own thread, so the state machine's looper stays free for the
		// timeout checks and other state messages.
		new Thread(mCurrPacketPuller).start();
	}

	synchronized public boolean IsEnabled() {
		return mBluetoothAdapter.isEnabled();
	}

	synchronized public boolean IsConnected() {
		return mDevice_state == BluetoothEvent.BLUETOOTH_DEVICE_CONNECTED;
	}

	synchronized public boolean IsTimedOut() {
		return mIsTimedOut;
	}

	synchronized public String ErrorMessage() {
		return _ErrorMessage;
	}

	synchronized public void LastBondedDevice(String name) {
		if (DEBUG)
			Log.d(TAG, "LastBondedDevice : name - " + name);

		mLastConnectedAdaptorName = name;
	}

	@Override
	synchronized public void LastBondedDevicePIN(String PIN) {
	}

	/**
	 * Not locked on the Bluetooth instance for the queue; InputBuffers synchronizes on itself.
	 */
	synchronized public boolean IsDataAvailable() {
		return !mCommInputBuffers.isEmpty();
	}

	@Override
	public byte[] GetData() {

		// Returns an empty array when nothing is queued and never blocks.
		return mCommInputBuffers.GetBuffer();
	}

	synchronized public void SendData(byte[] DataBuffer) {
		try {
			if (mPrevDataTime == 0) {
				mPrevDataTime = System.currentTimeMillis();
			}

			byte[] SendBuffer;
			if (mAdaptorVersion == 1)
				SendBuffer = DataBuffer;

			else {
				// MSB -> 8 LSB
				// | 4 byte data length | (n) byte Data |checksum|

				int dataLength = DataBuffer.length;
				// Adds 4 length bytes and 1 checksum byte; for the data {0x10, 0x20} the frame is
				// 7 bytes.
				SendBuffer = new byte[dataLength + 5];

				int sumInt = 0;
				int length = 0;

				if (DEBUG) {
					Log.d(TAG,
							"SendData - **************************SEND PACKET********************************");
					Log.d(TAG, "SendData - dataLength [" + dataLength + "]");

					for (int i = 0; i < (dataLength); i++) {
						if (DEBUG)
							Log.d(TAG, " SendData - mDataBuffer [" + i + "] ="
									+ Helper.JavaUnsignedByte(DataBuffer[i]));
					}

					Log.d(TAG,
							" SendData - *********************************************************************");
				}
				// The length prefix comes from Helper.Int2Bytes, so the byte order is whatever
				// that helper produces.
				System.arraycopy(Helper.Int2Bytes(dataLength), 0, SendBuffer, length, 4);

				length += 4;

				while (length - 4 < dataLength) {

					SendBuffer[length] = DataBuffer[length - 4];
					// Sums the bytes as unsigned; in the example, 0x10 + 0x20 = 48.
					sumInt += Helper.JavaUnsignedByte(DataBuffer[length - 4]);
					length++;
				}

				// outGoingChecksum(48) = 0xff - 48 = 207 (0xCF), which becomes the last byte.
				SendBuffer[length++] = (byte) outGoingChecksum(sumInt);
			}

			// When not connected, the frame is discarded without any error.
			if (IsConnected()) {
				mOutStream.write(SendBuffer);
			}
		} catch (IOException e) {
			// Only an IOException from the write is reported; other exception types are not caught
			// here.
			RaiseError("Write Error");
		}
	}

	synchronized public void Disconnect() {

		if (DEBUG)
			Log.d(TAG, "DisconnectAdaptor <<");

		// Setting the state first makes IsConnected false at once and makes the ACL-disconnect
		// handler ignore this link.
		mDevice_state = BluetoothEvent.BLUETOOTH_DEVICE_NOTCONNECTED;

		try {
			if (mDiscoveryReceiver != null) {
				// Unregistering a receiver that is not registered throws, and the empty catch
				// swallows that.
				mContext.unregisterReceiver(mDiscoveryReceiver);
				mDiscoveryReceiver = null;
			}
		} catch (Exception ex) {
		}

		try {
			if (mCurrPacketPuller != null) {
				// suspend is called only when the state equals STATE_RUNNING exactly; a puller
				// with the waiting bit set still ends once its stream is gone, because the read or
				// available call then throws.
				if (mCurrPacketPuller.isRunning())
					mCurrPacketPuller.suspend();
			}
			if (mDiscoveryTimer != null) {
				mDiscoveryTimer.cancel();
				mDiscoveryTimer = null;
			}

			if (mInStream != null) {
				mInStream.close();
				mInStream = null;
			}

			if (mOutStream != null) {
				mOutStream.close();
				mOutStream = null;
			}

			if (mSocket != null) {
				mSocket.close(); // Closing socket
				mSocket = null;
			}
		} catch (IOException ex) {
			// Socket close exception can happen to any socket operation,
			// just ignoring this.
			Log.e(TAG, "DisconnectAdaptor Exception " + ex.toString());
		}

		if (mBluetoothAdapter != null && mBluetoothAdapter.isDiscovering()) {
			mBluetoothAdapter.cancelDiscovery();
		}

		if (mConnectedevice != null) {
			mConnectedevice = null;
		}

		if (DEBUG)
			Log.d(TAG, "DisconnectAdaptor >>");
	}

	/**
	 * Quitting the looper first means no queued state message runs during teardown; later posts to
	 * mStateHandler are dropped, so Connect does nothing after Close.
	 */
	public void Close() {
		// Make sure our handler thread is dead
		mReceiverThread.quit();

		Disconnect();

		if (mBluetoothReceiver != null)
			mContext.unregisterReceiver(mBluetoothReceiver);

		mBluetoothReceiver = null;
	}

	/* Finds the checksum value and returns it */
	private int outGoingChecksum(int sum) {
		// Example: a sum of 300 gives 300 % 256 = 44, and 0xff - 44 = 211.
		int checksum = 0xff - (sum % 256);
		return checksum;
	}

	/* Finds the checksum value and returns it */
	private byte inComingChecksum(byte[] data) {

		byte checksum;
		int sum = 0;

		for (int i = 0; i < data.length; i++) {
			sum += data[i];
		}

		sum = sum % 256;
		checksum = (byte) (0xff - sum);

		return checksum;
	}

	private void RaiseError(String ErrorMessage) {
		RaiseError(ErrorMessage, null);
	}

	/**
	 * Replaces the previous message rather than adding to it, and appends the Helper text when an
	 * exception is given.
	 */
	private void RaiseError(String ErrorMessage, Exception ex) {

		_ErrorMessage = ErrorMessage;

		if (null != ex) {
			_ErrorMessage += ". " + Helper.GetErrorMessage(this, ex);
		}

		// error message, connection error
		sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_ERROR, BluetoothEvent.BLUETOOTH_ERROR_MESSAGE);
	}

	/**
	 * Removing pending messages with the same ID first means rapid changes collapse, and the
	 * observer sees only the newest one.
	 */
	private void sendNotification(int messageID, int what) {
		try {
			mObserver.removeMessages(messageID);
			Message msg = mObserver.obtainMessage(messageID, what, -1, null);
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "sendNotification  - Exception - " + e.getMessage());
		}

	}

	private void sendNotification(int messageID, int what, int type, Object obj) {
		try {
			mObserver.removeMessages(messageID);
			Message msg = mObserver.obtainMessage(messageID, what, type, obj);
			msg.sendToTarget();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "sendNotification  - Exception - " + e.getMessage());
		}

	}

	/*
	 * Calculate checksum for incoming data
	 * 
	 * @param Byte[] Buffer : data buffer
	 * 
	 * @return byte : checksum value
	 */
	private byte CalcChecksum(byte[] Buffer) {
		byte Checksum = 0;
		byte Sum;

		for (int i = 0; i < Buffer.length - 1; i++) { // Calculate checksum
			Sum = (byte) (Helper.JavaUnsignedByte(Checksum) + Helper
					.JavaUnsignedByte(Buffer[i]));

			// Equality means the addition did not pass 0xFF; otherwise the carry is added back in
			// as +1.
			if (Helper.JavaUnsignedByte(Sum) == (Helper
					.JavaUnsignedByte(Checksum) + Helper
					.JavaUnsignedByte(Buffer[i])))
				Checksum = Sum;
			else
				Checksum = (byte) (Sum + 1);
		}
		Checksum = (byte) (0xff - Checksum);
		return Checksum;
	}

	// State machine.
	// All actions on mSocket occur here
	private class stateMachine extends Handler {
		// Runs on the receiver thread's looper
		stateMachine(Looper receiverLooper) {
			super(receiverLooper);
		}

		// Handles action
		synchronized public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				if (DEBUG)
					Log.d(TAG, "handleMessage - " + msg.what);

				switch (msg.what) {

				// Posted by commonListener after discovery found a matching name; that path has
				// already unregistered the discovery receiver.
				case CONNECT_PACLINK: {
					BluetoothDevice Device = (BluetoothDevice) msg.obj;
					// Connect to the device
					if (null != Device && prepareRemoteDevice(Device)) {
						if (DEBUG)
							Log.d(TAG, "handleMessage - Device connected");
						break;
					} else {
						mDevice_state = BluetoothEvent.BLUETOOTH_DEVICE_NOTCONNECTED;
						sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_STATE, mDevice_state);
						break;
					}
				}

				case FIND_AND_CONNECT_PACLINK: {

					findAndConnectPacklink();
				}
					break;

				case CONNECT_TIME_OUT: {
					if (DEBUG)
						Log.d(TAG, "handleMessage - CONNECT_TIME_OUT");

					// Only this case sets the flag.
					mIsTimedOut = true;

					// This notifies before Disconnect, so the observer gets the state at the
					// moment of the timeout rather than not connected.
					sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_ERROR, mDevice_state);

					Disconnect();
				}
					break;

				case READ_TIME_OUT: {
					if (DEBUG)
						Log.d(TAG, "handleMessage - READ_TIME_OUT");
					mDevice_state = BluetoothEvent.BLUETOOTH_DEVICE_READ_TIMEOUT;
					// RaiseError posts a Bluetooth error, and the next line replaces that message if
					// the observer has not handled it yet. The read timeout state keeps the streams
					// open, so the next FIND_AND_CONNECT_PACLINK restarts the puller on them.
					RaiseError("Bluetooth read timed out..");
					sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_ERROR, mDevice_state);
				}
					break;

				// After 31000 ms of silence the puller's state still carries the waiting bit.
				// RUNNING|WAITING is 0x06 and STARTED|WAITING is 0x05, so isRunning is false and
				// timeout() runs. A puller that already exited with 0x10 matches neither branch in
				// timeout().
				case CONNECTION_TIMEOUT_CHECK: {
					packetPuller pp = (packetPuller) msg.obj;
					if (!pp.isRunning())
						pp.timeout();
				}
					break;

				case DATA_READ_ERROR:
					Disconnect();
					break;
				default:
					break;

				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.e(TAG, " Handle Message exception : " + ex.getMessage());
			}
		}
	}

	private class packetPuller implements Runnable {
		/**
		 * Bit flags; the EXIT bit 0x10 ends the read loop, and WAITING 0x04 marks that a timeout
		 * check is pending.
		 */
		public int STATE_STARTED = 0x01;
		public int STATE_RUNNING = 0x02;
		public int STATE_WAITING_ON_TIMEOUT = 0x04;
		public int STATE_EXIT = 0x10;
		/**
		 * 0x11 and 0x12.
		 */
		public int STATE_READ_TIMED_OUT = STATE_EXIT | 1;
		public int STATE_CONNECT_TIMED_OUT = STATE_EXIT | 2;

		private volatile int state;

		/**
		 * The header holds the high length byte, the low length byte, and their XOR; 0x00 0x05
		 * 0x05 passes the check with length 5.
		 */
		static final int HEADER_LENGTH = 3;

		int BufferPtr = 0;

		int DataLength = 0;
		int MsgLength = 0;

		/**
		 * A message whose total length is more than 2048 bytes is rejected after its header is
		 * read.
		 */
		byte[] DataBuffer = new byte[2048];

		private Handler handler;

		packetPuller(Handler cb) {
			handler = cb;
		}

		public void timeout() {
			if (DEBUG)
				Log.d(TAG, "packetPuller - timeout");
			// Masking out the waiting bit maps 0x06 to RUNNING, which gives a read timeout, and
			// 0x05 to STARTED, which gives a connect timeout; STARTED means no byte has yet been
			// read on this link.
			if ((state & ~STATE_WAITING_ON_TIMEOUT) == STATE_RUNNING)
				state = STATE_READ_TIMED_OUT;
			else if ((state & ~STATE_WAITING_ON_TIMEOUT) == STATE_STARTED)
				state = STATE_CONNECT_TIMED_OUT;
		}

		public void suspend() {
			state = STATE_EXIT;
		}

		public boolean isRunning() {
			return state == STATE_RUNNING;
		}

		@Override
		public void run() {
			try {
				if (DEBUG)
					Log.d(TAG, "Packet Puller starting..");

				BufferPtr = 0;
				DataLength = 0;
				MsgLength = 0;

				// Counters are reset, so a restarted puller never resumes a partly read message.
				state = STATE_STARTED;

				// Discard any stale input.
				while (mInStream.available() > 0)
					mInStream.read();

				// READ_TIMED_OUT (0x11) and CONNECT_TIMED_OUT (0x12) both carry the EXIT bit 0x10,
				// so either one ends this loop. After the loop they are told apart by value, the
				// waiting bit aside.
				while (STATE_EXIT != (state & STATE_EXIT)) {

					if (mInStream == null)
						return;

					/*
					 * If data not present read will block forever..so
					 * controlled via the available() method It is important to
					 * clear out the data using available if not then this read
					 * will read out the data first even if it is of old
					 * connection
					 */
					if (mInStream.available() <= 0) {
						// The waiting bit makes the check post only once per quiet stretch, even
						// though this loop keeps polling available().
						if (STATE_WAITING_ON_TIMEOUT != (state & STATE_WAITING_ON_TIMEOUT)) {
							handler.removeMessages(CONNECTION_TIMEOUT_CHECK);
							handler.sendMessageDelayed(
									handler.obtainMessage(CONNECTION_TIMEOUT_CHECK, this),
									mConnectionTimeoutValue);
							state |= STATE_WAITING_ON_TIMEOUT;
						}
						continue;
					}

					if (STATE_WAITING_ON_TIMEOUT == (state & STATE_WAITING_ON_TIMEOUT)) {
						handler.removeMessages(CONNECTION_TIMEOUT_CHECK);
					}

					// Assigning RUNNING clears both STARTED and the waiting bit, so the next quiet
					// stretch arms a new check.
					state = STATE_RUNNING;

					// read returns -1 at the end of the stream, and then nothing is stored.
					int IntByte = mInStream.read();

					if (IntByte >= 0) {

						DataBuffer[BufferPtr] = (byte) IntByte;
						BufferPtr++;
					}

					// MsgLength is zero until the header of the current message has been read, so
					// each header is parsed once.
					if (BufferPtr >= HEADER_LENGTH && MsgLength == 0) {

						/* Get data length */
						int Length1 = Helper.JavaUnsignedByte(DataBuffer[0]);
						int Length2 = Helper.JavaUnsignedByte(DataBuffer[1]);
						int Length3 = Helper.JavaUnsignedByte(DataBuffer[2]);

						if (Length3 != Helper.JavaUnsignedByte((byte) (Length1 ^ Length2))) {
							Log.e(TAG, "BackgroundThread: Data Length Check Error");
							RaiseError("Data Length Check Error. If error persists, please reconnect Adaptor");
							// After this break neither timeout branch matches, so the puller ends
							// without posting to the state machine.
							break;
						} else {
							DataLength = (Length1 << 8) | Length2;
						}

						if (DataLength >= 0) {
							/* Calculate the message length */
							if (mAdaptorVersion == 1) {
								// the checksum byte is part of the data
								DataLength++;
								MsgLength = DataLength + HEADER_LENGTH;
							} else
								MsgLength = DataLength + HEADER_LENGTH + 1;

							if (MsgLength > DataBuffer.length) {
								Log.e(TAG, "BackgroundThread: Data Length Exceeds Buffer Error.");
								RaiseError("Data Length Exceeds Buffer Error. If error persists, please reconnect Adaptor");
								break;
							}

							if (DEBUG)
								Log.w(TAG, "BackgroundThread:Run " + " [MsgLength] -" + MsgLength + ", "
										+ "[dataLength]" + DataLength);
						} else {
							Log.e(TAG, "BackgroundThread: Data Length Negative Error.");
							RaiseError("Data Length Negative Error.");
							break;
						}
					} else if (BufferPtr >= MsgLength && MsgLength > 0) {
						byte[] MsgBuffer = new byte[DataLength];

						System.arraycopy(DataBuffer, HEADER_LENGTH, MsgBuffer, 0, DataLength);

						if (DEBUG) {
							Log.d(TAG,
									"Bluetooth: Receive Data - **************************RECEIVE PACKET****************************");
							Log.d(TAG, "Bluetooth: Receive Data - MsgLength [" + DataLength + "]");

							for (int i = 0; i < (DataLength); i++) {
								Log.d(TAG, "Bluetooth: Receive Data - MsgBuffer [" + i + "] ="
										+ Helper.JavaUnsignedByte(MsgBuffer[i]));
							}

							Log.d(TAG,
									"Bluetooth: Receive Data - *******************************************************************");
						}

						byte Checksum;
						if (mAdaptorVersion == 1)
							Checksum = CalcChecksum(MsgBuffer);
						else
							Checksum = inComingChecksum(MsgBuffer);

						short CheckByte;
						// In version 1 the check byte is the last byte of MsgBuffer; otherwise it
						// is the byte after the payload.
						if (mAdaptorVersion == 1)
							CheckByte = Helper.JavaUnsignedByte(MsgBuffer[DataLength - 1]);
						else
							CheckByte = Helper.JavaUnsignedByte(DataBuffer[MsgLength - 1]);

						if (Helper.JavaUnsignedByte(Checksum) == CheckByte) {
							// A message whose first byte is 0xFF passes validation and is
							// consumed, but it is not queued.
							if (Helper.JavaUnsignedByte(MsgBuffer[0]) < 0xFF) {
								if (mAdaptorVersion == 1)
									mCommInputBuffers.AddBuffer(DataBuffer, HEADER_LENGTH, DataLength);
								else
									mCommInputBuffers.AddBuffer(MsgBuffer);
							}

							if (BufferPtr == MsgLength) {
								BufferPtr = 0;
							} else {
								// Any bytes past MsgLength belong to the next message and are
								// moved to the start of DataBuffer.
								int NewLength = BufferPtr - MsgLength;
								byte[] tempBuffer = new byte[NewLength];
								System.arraycopy(DataBuffer, MsgLength, tempBuffer, 0, NewLength);
								System.arraycopy(tempBuffer, 0, DataBuffer, 0, NewLength);
								BufferPtr = BufferPtr - MsgLength;
							}
							MsgLength = 0;
						} else {
							Log.e(TAG, "BackgroundThread: Data Checksum Error.");
							RaiseError("Data Checksum Error.");
							break;
						}
					}
				}

				// The same masking as timeout(): 0x15 and 0x11 both count as a read timeout.
				if ((state & ~STATE_WAITING_ON_TIMEOUT) == STATE_READ_TIMED_OUT) {
					Log.e(TAG, "Packet Puller read timeout");
					mStateHandler.sendEmptyMessage(READ_TIME_OUT);
				} else if ((state & ~STATE_WAITING_ON_TIMEOUT) == STATE_CONNECT_TIMED_OUT) {
					Log.e(TAG, "Packet Puller connect timeout");
					mStateHandler.sendEmptyMessage(CONNECT_TIME_OUT);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "BackgroundThread: Exception Ocurred");
				return;
			}

			if (DEBUG)
				Log.d(TAG, "Packet Puller exiting");
		}
	}

	private class InputBuffers {

		public InputBuffers() {

			// Holds 100 slots with one always left empty, so at most 99 messages wait; byte
			// pointers are enough because 100 is below 127.
			Buffers = new InputBuffer[MaxRequests];

			for (int i = 0; i < MaxRequests; i++) {
				Buffers[i] = new InputBuffer();
				Buffers[i].Buffer = new byte[0];
			}
		}

		public synchronized boolean isEmpty() {
			return AddPtr == GetPtr;
		}

		public synchronized void AddBuffer(byte[] InputBuffer, int Index, int Length) {

			byte NextAddPtr = (byte) (AddPtr + 1);

			// Wraps the pointer: an AddPtr of 99 gives 100, which becomes 0.
			if (NextAddPtr == MaxRequests)
				NextAddPtr = 0;

			if (NextAddPtr == GetPtr) {
				// When full, the message is dropped and only an error is raised.
				RaiseError("Input Buffer Full");
			} else {
				Buffers[AddPtr].Buffer = new byte[Length];
				System.arraycopy(InputBuffer, Index, Buffers[AddPtr].Buffer, 0, Length);
				AddPtr = NextAddPtr;
			}
		}

		public synchronized void AddBuffer(byte[] InputBuffer) {

			byte NextAddPtr = (byte) (AddPtr + 1);

			if (NextAddPtr == MaxRequests)
				NextAddPtr = 0;

			if (NextAddPtr == GetPtr) {
				RaiseError("Input Buffer Full");
			} else {
				// Stores the array itself without copying; the puller allocates a new MsgBuffer
				// for each message.
				Buffers[AddPtr].Buffer = InputBuffer;
				AddPtr = NextAddPtr;
			}
		}

		public synchronized byte[] GetBuffer() {

			if (isEmpty()) {
				return new byte[0];
			}

			byte[] DataBuffer = Buffers[GetPtr].Buffer;

			// Emptying the slot releases the reference to the returned array.
			Buffers[GetPtr].Buffer = new byte[0];

			GetPtr++;
			if (GetPtr == MaxRequests)
				GetPtr = 0;

			return DataBuffer;
		}

		private InputBuffer[] Buffers;
		private byte AddPtr;
		private byte GetPtr;
		public byte MaxRequests = 100;
	}

	private class InputBuffer {
		public byte[] Buffer;
	}

	private class commonListener extends BroadcastReceiver {

		Handler queue;

		commonListener(Handler actionQueue) {
			queue = actionQueue;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			if (DEBUG)
				Log.d(TAG, "commonListener : onReceive - " + intent.getAction());
			String action;

			try {
				action = intent.getAction();

				if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
					if (DEBUG)
						Log.d(TAG, "DiscoveryReceiver : ACTION_DISCOVERY_FINISHED");
					// This is acted on only while discovering. Both this case and
					// DiscoveryTimedOut report BLUETOOTH_DISCOVERY_TIMEOUT.
					if (mDevice_state == BluetoothEvent.BLUETOOTH_DEVICE_DISCOVERING) {
						StopDiscoveryTimer();
						mDevice_state = BluetoothEvent.BLUETOOTH_DEVICE_NOTCONNECTED;
						sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_ERROR, BluetoothEvent.BLUETOOTH_DISCOVERY_TIMEOUT);
					}
				} else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

					if (DEBUG)
						Log.d(TAG,
								"commonListener : ACTION_STATE_CHANGED - "
										+ intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
					// Only transitions are acted on, and repeated broadcasts of the same state are
					// ignored. Turning off tears down the link, and turning on starts a reconnect.
					if ((BluetoothAdapter.STATE_OFF == state || BluetoothAdapter.STATE_TURNING_OFF == state)
							&& BluetoothEvent.BLUETOOTH_ADAPTER_DISABLED != mBluetooth_state) {
						mBluetooth_state = BluetoothEvent.BLUETOOTH_ADAPTER_DISABLED;

						sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_STATE, mBluetooth_state);

						Disconnect();
					} else if (BluetoothAdapter.STATE_ON == state
							&& BluetoothEvent.BLUETOOTH_ADAPTER_ENABLED != mBluetooth_state) {
						mBluetooth_state = BluetoothEvent.BLUETOOTH_ADAPTER_ENABLED;
						sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_STATE, mBluetooth_state);
						queue.sendEmptyMessage(FIND_AND_CONNECT_PACLINK);
					}
				} else if (action.equals(BluetoothDevice.ACTION_FOUND)) {
					if (mDevice_state == BluetoothEvent.BLUETOOTH_DEVICE_DISCOVERING) {
						BluetoothDevice BTdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
						if (BTdevice == null)
							return;

						String BTName = BTdevice.getName();
						if (BTName == null) {
							return;
						}

						// Discovery matches by name prefix, whereas bonded devices must match the
						// last connected name exactly.
						if (BTName.startsWith(mDefaultName)) {
							if (DEBUG)
								Log.d(TAG, "DiscoveryReceiver : found = " + BTName);

							if (mBluetoothAdapter.isDiscovering()) {
								mBluetoothAdapter.cancelDiscovery();
							}

							StopDiscoveryTimer();

							// The blocking connect runs on the state machine thread, not in
							// onReceive.
							queue.obtainMessage(CONNECT_PACLINK, BTdevice).sendToTarget();
						}
					}
				} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
					BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					if (DEBUG)
						Log.d(TAG, "commonListener : ACTION_FOUND - ACTION_ACL_CONNECTED - " + mDevice.getAddress());
				} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)
						&& mDevice_state == BluetoothEvent.BLUETOOTH_DEVICE_CONNECTED) {
					BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

					if (DEBUG)
						Log.d(TAG, "DiscoveryReceiver : ACTION_FOUND - ACTION_ACL_DICONNECTED - " + mDevice.getAddress());

					// Only the disconnect of the saved device tears down the link; an ACL event
					// from any other device is ignored.
					if (mConnectedevice != null && mDevice.getAddress().equals(mConnectedevice.getAddress())) {
						if (DEBUG)
							Log.d(TAG, "DiscoveryReceiver : ACTION_FOUND - ACTION_ACL_DISCONNECTED");
						Disconnect();
						sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_STATE, BluetoothEvent.BLUETOOTH_DEVICE_DISCONNECTED);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "On receive exception:" + e.getMessage());
			}
		}
	}

	private class DiscoveryTimedOut extends TimerTask {

		@Override
		public void run() {
			Log.i(TAG, "************Discovery TimedOut ************");

			// The observer is notified before the state becomes NOTCONNECTED; this runs on the
			// Timer thread.
			sendNotification(BluetoothEvent.HANDLE_BLUETOOTH_ERROR, BluetoothEvent.BLUETOOTH_DISCOVERY_TIMEOUT);

			mDevice_state = BluetoothEvent.BLUETOOTH_DEVICE_NOTCONNECTED;

			StopDiscoveryTimer();

		}

	}

	/**
	 * Called from the discovery receiver and from the timer task; it cancels the timer and
	 * unregisters only the discovery receiver.
	 */
	private void StopDiscoveryTimer() {
		if (mDiscoveryTimer != null) {
			mDiscoveryTimer.cancel();
			mDiscoveryTimer.purge();
			mDiscoveryTimer = null;
		}

		try {
			if (mDiscoveryReceiver != null) {
				mContext.unregisterReceiver(Bluetooth.this.mDiscoveryReceiver);
				mDiscoveryReceiver = null;
			}
		} catch (Exception ex) {
		}
	}
}
