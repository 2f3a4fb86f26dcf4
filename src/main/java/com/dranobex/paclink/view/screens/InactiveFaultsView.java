/*
 * Lists inactive and previously active fault codes read from the adaptor and keeps the list
 * current while a request is open. In running app mode, onRefresh asks the adaptor for the
 * relevant PIDs and marks a request as in progress. It also schedules a half-time message and a
 * full-time timeout message. handleMessage merges successful DM23 or DM2 PGN updates into the
 * inherited item list through handleData, and it re-requests inactive faults at the half-way mark.
 * In demo mode the list is instead filled with two fixed sample faults.
 */
package com.dranobex.paclink.view.screens;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.controller.PGNDirectory;
import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.transferdata.FaultInfo;
import com.dranobex.paclink.ui.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class InactiveFaultsView extends AbstractFaultsView 
{
	private static String TAG = InactiveFaultsView.class.getSimpleName();

	//----------------------------------------------------------------------------------------------------
	// CONSTRUCTORS
	
	public InactiveFaultsView ( FaultsView view, IPacLinkControllerInterface pacLink, Handler handler )
	{
		// The base constructor takes the controller first and the owning view second, which is the
		// reverse of this constructor's order.
		super( pacLink, view, handler );

		// View type
		mType = R.id.inactive;
		
		// Initial state
		setPrimaryState ( STATE_PRIMARY_READY_FOR_REQUEST );
		// The view starts ready for a request with no secondary state. Its list data is then
		// cached straight away from the inherited generateListData.
		setSecondaryState( STATE_SECONDARY_NOT_SET );
				
		// Cache list data
		generateListData();
	}

	//----------------------------------------------------------------------------------------------------
	
	@Override
	public void onViewPause() {
		
		// Exit if still waiting for data
		if (getPrimaryState() != STATE_PRIMARY_NEW_REQUEST_GOING_ON ) 
		{
			// Stop the inactive stream
			toggleInactiveFaultStream( false );
		}
	}
	
	//----------------------------------------------------------------------------------------------------
	// MESSAGE HANDLER

	@Override
	public void handleMessage( Message message ) 
	{
		Log.d(TAG, "handleMessage : " + message.what);
		
		// An exception raised while handling a message, such as a ClassCastException when obj is
		// not an AdaptorPGNResponse, is logged here. It is not propagated to the handler.
		try
		{
			switch (message.what) 	
			{
				// PGN data update
				case IPacLinkControllerInterface.PACLINK_PGN_DATA_UPDATE: 
				{
					IPacLinkControllerInterface.AdaptorPGNResponse update = (IPacLinkControllerInterface.AdaptorPGNResponse) message.obj;
					// Only updates whose result equals 1 and whose PGN is DM23 or DM2 reach
					// handleData. Every other PGN update is dropped.
					if ( update.result == 1 && ( update.pgn == PGNDirectory.PGNs.DM23.getValue() || update.pgn == PGNDirectory.PGNs.DM2.getValue() ) ) 
					{
						handleData( update.pgn, update.source );
					}
					break;
				}
				// Half request timeout
				case FaultsView.REQUEST_HALF_TIMEOUT:	
					handleHalfRequestTimeout();
					break;
				
				// Request timeout
				case FaultsView.REQUEST_TIMEOUT:	
					// The full-window timeout is handled by the inherited handleRequestTimeout.
					handleRequestTimeout();
					break;			
				
				case FaultsView.REQUEST_STOP:	
					toggleInactiveFaultStream( false );
					break;
			}
		}
		catch (Exception e)	{
			e.printStackTrace();
			Log.e(TAG, "handleMessage - " + e.getMessage());
		}
	}

	//----------------------------------------------------------------------------------------------------
	// INTERNAL METHODS

	/*****************************************************************
	 * 
	 *  Start requesting the inactive faults from the adaptor.
	 *  
	 */
	private void toggleInactiveFaultStream( boolean ON )
	{
		// Only the true case sends anything, and passing false returns without touching the
		// adaptor.
		if ( ON ) 
		{
			// Request
			mPacLink.StopStreaming(); // Make sure adaptor is not streaming
			// Version 1 adaptors get NO_FILTER set through setMode and receive only the
			// previously-active PID. Other versions get both PIDs, with the mode passed in the
			// same call.
			if (mPacLink.getAdaptorVersion() == 1)
			{
				// V1.0 feature 
				mPacLink.setMode(PIDDirectory.Mode.NO_FILTER);
				mPacLink.SendRequestPIDs(new PIDDirectory.PID[] {
						PIDDirectory.PID.EmissionRelatedPreviouslyActive});
			}
			else
			{
				mPacLink.SendRequestPIDs(new PIDDirectory.PID[] {
						PIDDirectory.PID.EmissionRelatedPreviouslyActive,
						PIDDirectory.PID.InActiveFaults
				}, PIDDirectory.Mode.NO_FILTER);
			}
		}
	}

	@Override
	protected void onRefresh() {
		Log.d( TAG, "onRefresh<< " + mPacLink.getAppMode() );
		// Outside running mode, onRefresh does nothing and the primary state is left unchanged.
		if ( mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_RUNNING ) {
			toggleInactiveFaultStream( true );
			// This state stays set until handleData stores a non-empty fault.
			setPrimaryState( STATE_PRIMARY_NEW_REQUEST_GOING_ON );
			
			// Start handler requests
			mHandler.sendMessageDelayed( mHandler.obtainMessage( FaultsView.REQUEST_HALF_TIMEOUT, mType, 0) , 10000L );
			// Both timeout messages carry this view's type in arg1. The half timeout fires after
			// 10 s and the full timeout after 20 s.
			mHandler.sendMessageDelayed( mHandler.obtainMessage( FaultsView.REQUEST_TIMEOUT, mType, 0) , 20000L );
			mView.handleRequestOnGoing();
		}
	}
	
	/*****************************************************************
	 * 
	 *  Half-way through the request window, request the inactive
	 *  faults again.
	 */
	private void handleHalfRequestTimeout() 
	{
		// The half-time retry asks only for InActiveFaults, with no mode argument and regardless
		// of adaptor version.
		PIDDirectory.PID[] Pids = {
				PIDDirectory.PID.InActiveFaults
		};

		// Send request
		mPacLink.SendRequestPIDs(Pids);
	}
	
	//----------------------------------------------------------------------------------------------------

	/*************************************************************
	 * 
	 *  Rebuild the list from all inactive and previously active
	 *  faults.
	 *   	
	 */
	@Override
	protected void updateList() 
	{
		Log.d( TAG, "updateList<<" );
		
		FaultInfo[] faultsInactive = null;
		FaultInfo[] faultsPreviouslyActive = null;
		
		// Fetch faults from textual fault storage
		faultsInactive = mPGNRoutines.getAllInactive();
		faultsPreviouslyActive = mPGNRoutines.getAllPreviouslyActive();
		
		// Add faults to common list
		if ((faultsInactive.length > 0) || (faultsPreviouslyActive.length > 0))
		{
			// This branch runs only when at least one of the two arrays has entries. If both are
			// empty, the old items and lastUpdated are kept.
			mItems.clear();
			mFaultCount = 0;

			// Inactive faults are added first and previously active ones after. For example, 2
			// inactive and 1 previously active give three addFaults calls in that order.
			for (int i = 0; i < faultsInactive.length; i++) addFaults( mType, faultsInactive[i], false );
			for (int i = 0; i < faultsPreviouslyActive.length; i++) addFaults( mType, faultsPreviouslyActive[i], false );
			
			lastUpdated = DateFormat.getDateTimeInstance().format( new Date() );

			Log.d(TAG, lastUpdated );
		}
	}
	
	/**
	 * 
	 *  Fill list from PacLink data for given updated PGN and Source Address
	 */
	private void handleData( int pgn, int source )
	{
		Log.d( TAG, "handleData pgn = " + pgn + ",source = " + source );
		// The fault is looked up by PGN and source address, and null means nothing is stored for
		// that pair.
		FaultInfo fault = mPGNRoutines.get(pgn, source);

		if (fault != null) 
		{
			Log.d( TAG, "handleData pgn = " + fault.mItems.size() );

			// Updates that carry no fault are not merged here.
			if ( fault.mItems.size() != 0 ) 
			{
				// When addFaults returns true, only the timestamp changes. When it returns false,
				// the list is rebuilt from all inactive faults, and previously active ones are
				// left out. Either way, a non-empty fault moves an in-progress request to
				// REQUESTED_DATA_ARRIVED.
				if ( addFaults( mType, fault, false ) )
				{
					lastUpdated = DateFormat.getDateTimeInstance().format( new Date() );
					Log.d(TAG, lastUpdated );
				}
				else
				{
					FaultInfo[] faults = mPGNRoutines.getAllInactive();
					
					// Add faults to common list
					if ( faults.length > 0 )
					{
						// The list is cleared only when storage holds inactive faults. With none
						// stored, the loop below adds nothing and the current items remain.
						if ( mItems.size() > 0 ) 
						{
							mItems.clear();
						}
						
						mFaultCount = 0;
					}
					
					// Add inactive faults to common list
					for (int i = 0; i < faults.length; i++) 
					{
						addFaults( mType, faults[i], false );
					}
				}
					
				// Update view states
				if (getPrimaryState() == STATE_PRIMARY_NEW_REQUEST_GOING_ON) setPrimaryState( STATE_PRIMARY_REQUESTED_DATA_ARRIVED );
			}
		}
	}	
	
	/**
	 * *********************************************************************
	 *  Fill the list with sample faults for demo mode.
	 *
	 */
	@Override
	protected void addDemoFeed() 
	{
		// Fetch current language
		String language = Locale.getDefault().getLanguage();

		// The demo list replaces whatever is shown. A locale language of "es" selects the Spanish
		// texts, and any other language gets English.
		mItems.clear();
		mFaultCount = 0;
		
		if( language.equals("es") )
			mItems.add(new FaultItem(77, 3, "77-3", "Abierto en el circuito de temp del aceite del eje trasero trasero", "Controlador de la cabina", 7));
		else
			mItems.add(new FaultItem(77, 3, "77-3", "Open in rear drive axle oil temp circuit", "Cab Controller", 7));
		
		// mFaultCount is bumped by hand because items are added directly, not through addFaults.
		mFaultCount++;
		
		if( language.equals("es") )
			mItems.add(new FaultItem(97, 0, "P018C", "Filtro de combustible sensor de presi\u00f3n diferencial bajo rango", "Motor", 98));
		else 
			mItems.add(new FaultItem(97, 0, "P018C", "Fuel Filter differential pressure sensor under range", "Engine", 98));
			
		mFaultCount++;
		
		writeXMLSchemaForList( false );
			
	}
}
