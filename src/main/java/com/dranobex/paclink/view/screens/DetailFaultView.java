/*
 * Shows the details of one selected fault and, where possible, the freeze-frame snapshot recorded
 * with it; init must supply the fault before the view is created. Depending on the controller's
 * app mode, the screen shows fixed demo values, only a stored frame, or, when no stored frame
 * matches, requests freeze-frame data and arms a timeout. Whichever message reaches handleMessage
 * next, a data update or the timeout, decides what status text replaces the progress wheel.
 */
package com.dranobex.paclink.view.screens;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.support.annotation.Nullable;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.transferdata.FreezeFrame;
import com.dranobex.paclink.ui.R;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class DetailFaultView extends SuperScreen {
	static final String ITEM_SKU_MONTHLY = "fc_100_02";
	static final String ITEM_SKU_WEEKLY = "fc_100_03";
	static final String ITEM_SKU_YEARLY = "fc_100_00";

	private Button subscribeWeeklyButton;
	private Button subscribeMonthlyButton;
	private Button subscribeYearlyButton;
	private FrameLayout subscribeFrameLayout;
	private TextView subscribeText;

	private Context context;

	private String articleID = "";
	private String make = "";
	private String model = "";
	private String year = "";

	/**
	 * Set by init and read by onCreateView and searchFrames. If init was not called first,
	 * onCreateView dereferences a null item.
	 */
	FaultItem mItem;
	Fragment mParent;
	/**
	 * Root of the inflated screen. showFreezeFrame checks it for null, so a call made before
	 * onCreateView simply returns false.
	 */
	LinearLayout mLayout;
	/**
	 * Becomes true once a data-update message has been handled. handleRequestTimeOut reads it to
	 * decide whether to show "No Response".
	 */
	private boolean mReceived;
	/**
	 * Message code that the screen posts to itself. Because it sits beside PACLINK_PGN_DATA_UPDATE
	 * as a case label, the two values must differ or the switch will not compile.
	 */
	private final int TIMEOUT_MSG  = 120;

	protected boolean mSubScribedTruckFaultCodes = false;

	private String spnJSONString;
	private String fmiJSONString;

	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	IPGNRoutineCollection routineCollection = getPGNRCollection();

	String TAG = "DetailFaultView";

	/**
	 * Delay in milliseconds passed to sendEmptyMessageDelayed, so the timeout fires 10 seconds
	 * after the request is sent.
	 */
	private long mWaitTimeOut = 10000;

	public void init(Fragment parent, FaultItem item)
	{
		mItem = item;
		mParent = parent;
	}

	@Override
	public void handleMessage(Message msg)
	{
		Log.d(TAG, "handleMessage : " + msg.what);

		try
		{
			switch(msg.what)
			{

			case IPacLinkControllerInterface.PACLINK_PGN_DATA_UPDATE:
				IPacLinkControllerInterface.AdaptorPGNResponse update = (IPacLinkControllerInterface.AdaptorPGNResponse)msg.obj;

				// A result of 1 means new data arrived, so the stored frames are searched again.
				// Any other result is reported as a possible lack of freeze-frame support.
				if(update.result == 1)
				{
					if(!showFreezeFrame())
					{
						mLayout.findViewById(R.id.freezeFrameDetails).setVisibility(View.GONE);
						((TextView)mLayout.findViewById(R.id.status)).setText("Engine does not have Freeze Frame for this Fault.");
						mLayout.findViewById(R.id.status).setVisibility(View.VISIBLE);
					}

				}
				else
				{
					mLayout.findViewById(R.id.freezeFrameDetails).setVisibility(View.GONE);
					((TextView)mLayout.findViewById(R.id.status)).setText("Engine may not support Freeze Frame.");
					mLayout.findViewById(R.id.status).setVisibility(View.VISIBLE);
				}

				// The progress wheel is hidden on every update, whether or not a frame was found.
				// Setting the flag keeps a later timeout from overwriting the status with "No
				// Response".
				mReceived = true;

				mLayout.findViewById(R.id.progressWheel).setVisibility(View.GONE);

				break;
				
			case TIMEOUT_MSG:
				handleRequestTimeOut();
				break;

			default:
				break;
			}
		}
		catch(Exception e)
		{
			// Any exception raised while handling a message is logged and swallowed. If it occurs
			// before the wheel is hidden, the wheel stays visible.
			e.printStackTrace();
			Log.e(TAG, "handleMessage - " + e.getMessage());
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		this.setName(getActivity().getResources().getString(R.string.faultdetails));
		setHasOptionsMenu(true);

		// Load layout
		mLayout = (LinearLayout) inflater.inflate(R.layout.detailfaultview, null);

		// Only "P" and "U" codes reveal the code text here. The SPN and FMI fields below are
		// filled in for every fault regardless.
		if((mItem.mCode.startsWith("P"))||(mItem.mCode.startsWith("U")))
		{

			TextView pcode = (TextView) mLayout.findViewById(R.id.pcodetext);
			pcode.setVisibility(View.VISIBLE);
			pcode.setText(mItem.mCode);

		}

		// Set title
		((TextView)mLayout.findViewById(R.id.firstLine)).setText(mItem.mSource);
		((TextView)mLayout.findViewById(R.id.secondLine)).setText(Html.fromHtml(mItem.mDetail));
		((TextView)mLayout.findViewById(R.id.spntext)).setText(Integer.toString(mItem.mSpn));
		((TextView)mLayout.findViewById(R.id.fmitext)).setText(Integer.toString(mItem.mFmi));

		//Check App Mode
		if(mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_READY_TO_RUN)
		{
			mLayout.findViewById(R.id.progressWheel).setVisibility(View.GONE);
			showDemo();
		}
		else 
			if(mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_OFFLINE)
			{
				mLayout.findViewById(R.id.progressWheel).setVisibility(View.GONE);
				showFreezeFrame();
			}
		else
		{
			//If no stored freeze frame matches this fault
			if(!showFreezeFrame())
			{
				//Request Freeze Frame
				if(mPacLink != null)
				{
					// Multi-packet mode is set before the freeze-frame request is sent. The
					// timeout is armed only on this path, so demo and offline modes never receive
					// TIMEOUT_MSG.
					mPacLink.setMode(PIDDirectory.Mode.MULT_PACKET_RTS);
					mPacLink.sendFreezeFramePID();

					//Set TimeOut Message
					mHandler.sendEmptyMessageDelayed(TIMEOUT_MSG, mWaitTimeOut);
				}
			}
		}

		mLayout.findViewById(R.id.back).setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						// Gives a 30 ms vibration on touch down. Returning false leaves the event
						// unconsumed, so the click listener still runs and pops the back stack.
						if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
							Vibrator v1 = (Vibrator) getActivity()
									.getSystemService(Context.VIBRATOR_SERVICE);
							v1.vibrate(30);
						}
						return false;
					}
				});
		
		mLayout.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getFragmentManager().popBackStackImmediate();
			}
		});

		return mLayout;
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{		
		super.onCreateOptionsMenu(menu, inflater);	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);

		return false;
	}



	@Override
	public void onResume()
	{
		super.onResume();

		// Hides the up arrow while this screen is showing; onPause turns it back on when the
		// screen is left.
		getActivity().getActionBar().setDisplayHomeAsUpEnabled(false);

	}

	@Override
	public void onPause()
	{
		super.onPause();

		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	
	private void handleRequestTimeOut()
	{
		// If a data update arrived before the timeout, only the wheel is hidden and the status set
		// by the update stays in place.
		if(!mReceived)
		{
			((TextView)mLayout.findViewById(R.id.status)).setText("No Response");
			mLayout.findViewById(R.id.status).setVisibility(View.VISIBLE);
		}
		
		mLayout.findViewById(R.id.progressWheel).setVisibility(View.GONE);
	}
	
	/**
	 * Returns true only when the layout exists and a matching stored frame was displayed. The
	 * wheel is hidden only when a match is found, so the caller handles the no-match status
	 * itself.
	 */
	private boolean showFreezeFrame()
	{
		boolean retVal = false;

		if(mLayout != null)
		{
			FreezeFrame frame = searchFrames();

			if(frame != null)
			{
				mLayout.findViewById(R.id.progressWheel).setVisibility(View.GONE);
				retVal = displayFrame(frame);
			}
		}

		return retVal;
	}

	@Nullable
	private FreezeFrame searchFrames() {
		FreezeFrame frame;
		IPGNRoutineCollection routineCollection = getPGNRCollection();
		if(routineCollection != null)
		{
			ArrayList<FreezeFrame> frames = routineCollection.getFreezeFrames();
			for(int i = 0; i < frames.size(); i++)
			{
                boolean sourceEqual = frames.get(i).Source.equals(mItem.mSource);
				if(sourceEqual & (frames.get(i).SPN == mItem.mSpn))
				{
					if (frames.get(i).FMI == mItem.mFmi & sourceEqual) {
						frame = frames.get(i);
						return frame;
					}
				}
			}
		}
		else
		{
			frame = null;
			return frame;
		}
        return null;
	}

	/**
	 * A null frame yields false and leaves the screen untouched. Otherwise five fields are filled
	 * from the frame's values and the details panel is made visible.
	 */
	private boolean displayFrame(FreezeFrame frame) {
		boolean retVal;

		if(frame == null)
			retVal = false;
		else
		{

			((TextView)mLayout.findViewById(R.id.ffspeed)).setText(Short.toString(frame.Speed));
			((TextView)mLayout.findViewById(R.id.ffboost)).setText(Float.toString(frame.BoostPressure));
			((TextView)mLayout.findViewById(R.id.rpm)).setText(Short.toString(frame.RPM));
			((TextView)mLayout.findViewById(R.id.torque)).setText(Short.toString(frame.PctTorque));
			((TextView)mLayout.findViewById(R.id.load)).setText(Short.toString(frame.PctLoad));

			mLayout.findViewById(R.id.freezeFrameDetails).setVisibility(View.VISIBLE);

			retVal = true;
		}
		return retVal;
	}

	/**
	 * Fills the panel with fixed sample numbers, whatever fault was selected; it is used only in
	 * ready-to-run mode.
	 */
	private void showDemo() {
		// Show freeze frame

		
		mLayout.findViewById(R.id.freezeFrameDetails).setVisibility(View.VISIBLE);

		((TextView)mLayout.findViewById(R.id.ffspeed)).setText(Integer.toString(58));
		((TextView)mLayout.findViewById(R.id.ffboost)).setText(Double.toString(2.61));
		((TextView)mLayout.findViewById(R.id.rpm)).setText(Integer.toString(730));
		((TextView)mLayout.findViewById(R.id.torque)).setText(Integer.toString(45));
		((TextView)mLayout.findViewById(R.id.load)).setText(Integer.toString(54));
	}
}
