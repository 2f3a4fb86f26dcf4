/*
 * Fills the active-fault list from DM1 data received from the adaptor. The constructor sets the
 * list type and idle states and loads cached data at once. In running mode, onRefresh starts an
 * active-fault request and posts a 10-second REQUEST_TIMEOUT, and toggleActiveFaultStream posts a
 * 20-second REQUEST_STOP. handleMessage routes DM1 updates to handleData, which merges them
 * through addFaults and marks the data as arrived, while the two delayed messages drive timeout
 * handling and stream shutdown. Every fault added here is stored with Active status.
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

public class ActiveFaultsView extends AbstractFaultsView {

    private static String TAG = ActiveFaultsView.class.getSimpleName();


    public ActiveFaultsView( FaultsView view, IPacLinkControllerInterface btAdaptor, Handler handler) {
        super(btAdaptor, view, handler);

        // R.id.active serves as this list's type; it goes into the itemChanged calls and into arg1
        // of the delayed messages.
        mType = R.id.active;
        setPrimaryState(AbstractFaultsView.STATE_PRIMARY_READY_FOR_REQUEST);
        setSecondaryState(AbstractFaultsView.STATE_SECONDARY_NOT_SET);
        generateListData();
    }

    //========================  External interface ===========================
    @Override
    public void onViewPause() {
        // While a request is still running, the stream is left on for the scheduled REQUEST_STOP
        // to end.
        if(getPrimaryState() != AbstractFaultsView.STATE_PRIMARY_NEW_REQUEST_GOING_ON) {
            toggleActiveFaultStream(false);
        }
    }

    @Override
    protected void onRefresh() {
        Log.d(TAG, "onRefresh<< "+ mPacLink.getAppMode());
        // App mode 3 is connected mode
        if (mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_RUNNING) {
            toggleActiveFaultStream(true);

            setPrimaryState(AbstractFaultsView.STATE_PRIMARY_NEW_REQUEST_GOING_ON);
            // 65416: data request timeout
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FaultsView.REQUEST_TIMEOUT, mType, 0), 10000);
            mView.handleRequestOnGoing();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try{
            switch (msg.what) {
                case IPacLinkControllerInterface.PACLINK_PGN_DATA_UPDATE:
                    // Only successful (result 1) responses for the DM1 PGN are used. Anything else
                    // is ignored, and any exception while handling is logged and dropped.
                    if (((IPacLinkControllerInterface.AdaptorPGNResponse) msg.obj).result == 1 &&
                            ((IPacLinkControllerInterface.AdaptorPGNResponse) msg.obj).pgn == PGNDirectory.PGNs.DM1.getValue()) {

                        handleData(((IPacLinkControllerInterface.AdaptorPGNResponse) msg.obj).pgn, ((IPacLinkControllerInterface.AdaptorPGNResponse) msg.obj).source);
                    }
                    break;

                case FaultsView.REQUEST_TIMEOUT:
                    handleRequestTimeout();
                    break;
                case FaultsView.REQUEST_STOP:
                    toggleActiveFaultStream(false);
                    break;
            }

        } catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"handleMessage - " + e.getMessage());

        }
    }

    /* Start or stop the active fault stream */
    private void toggleActiveFaultStream(boolean ON) {
        Log.d(TAG, "toggleActiveFaultStream<<");
        if(ON) {
            // Dismiss streaming and go for request
            mPacLink.StopStreaming();
            mPacLink.setMode(PIDDirectory.Mode.NO_FILTER);
            /* PID 241 - Active fault */
            PIDDirectory.PID[] Pids = {PIDDirectory.PID.ActiveFaults};
            // Version 1 adaptors get a stream registered and started, and version 2 adaptors get a
            // one-time PID request. Other versions get neither, though REQUEST_STOP is still
            // scheduled.
            if(mPacLink.getAdaptorVersion() == 1){
                mPacLink.RequestAddStream(241, 20000, Pids);
                mPacLink.StartStreaming();
            } else if(mPacLink.getAdaptorVersion() == 2){
                mPacLink.SendRequestPIDs(Pids, PIDDirectory.Mode.NO_FILTER);
            }

            // 65417: schedule the fault stream timeout
            mHandler.sendMessageDelayed(mHandler.obtainMessage(FaultsView.REQUEST_STOP,mType, 0), 20000);
        } else {
            // Turning the stream off clears every pending request and sets the multi-packet mode
            // in place of the NO_FILTER mode that turning it on selected.
            mPacLink.CleanAllRequests();
            mPacLink.setMode(PIDDirectory.Mode.MULT_PACKET_RTS);
        }
    }

    @Override
    protected void updateList() {
    	Log.d(TAG,"updateList<<");
   	    FaultInfo[] faults = mPGNRoutines.getAllActive();
        // An empty cache keeps the current items and timestamp. Otherwise the list is rebuilt from
        // scratch, with one addFaults call per source.
        if(faults.length > 0) {
           mItems.clear();
           mFaultCount = 0;
           for (int i = 0; i < faults.length; i++) {
               addFaults(mType, faults[i],true);
           }
           lastUpdated = DateFormat.getDateTimeInstance().format(new Date());
           Log.d(TAG, lastUpdated);
       }
    }
    
    private void handleData(int pgn, int source) {

        Log.d(TAG, "handleData pgn = " + pgn);
        FaultInfo fault = mPGNRoutines.get(pgn, source);
        Log.d(TAG, "handleData pgn = " + fault.mItems.size());

        if (addFaults(mType, fault,true)) {
            lastUpdated = DateFormat.getDateTimeInstance().format(new Date());
            Log.d(TAG, lastUpdated);
        } else
            {
            // Load all get it from cache
            FaultInfo[] faults = mPGNRoutines.getAllActive();
            if (faults.length > 0) {
                if (mItems.size() > 0){
                    mItems.clear();
                    mFaultCount = 0;
                }
                for (int i = 0; i < faults.length; i++) {
                    addFaults(mType, faults[i], true);
                }
            }
        }

        // Only a request still going on moves to data-arrived, which later makes
        // handleRequestTimeout show the refreshed toast. Timed-out and idle states are left as
        // they are.
        if (getPrimaryState() == STATE_PRIMARY_NEW_REQUEST_GOING_ON) {
        	setPrimaryState(STATE_PRIMARY_REQUESTED_DATA_ARRIVED);
        }
    }

    @Override
    protected void addDemoFeed() {
    	// Only the language code is checked: "es" gives Spanish descriptions, and any other
    	// language gives English.
    	String language = Locale.getDefault().getLanguage();
        
    	mItems.clear();
    	mFaultCount = 0;
        
        if(language.equals("es")) {
    	    mItems.add(new FaultItem(107,3,"77-3","Abrir en el circuito de restricción del filtro de airet", "Motor", 2));
        } else {
    	    mItems.add(new FaultItem(107,3,"77-3","Open in air filter restriction circuit", "Engine", 2));
        }
        mFaultCount++;
        if(language.equals("es")) {
    	    mItems.add(new FaultItem(84,0,"P0503","Velocidad del vehículo fuera de rango", "Motor",10));
        } else {
    	    mItems.add(new FaultItem(84,0,"P0503","Vehicle speed out of range", "Engine",10));
        }
        mFaultCount++;

        // The demo items are written to preferences as active faults, the same way live data is.
        writeXMLSchemaForList(true);
    }

}
