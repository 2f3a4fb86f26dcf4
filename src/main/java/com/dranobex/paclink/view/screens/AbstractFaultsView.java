/*
 * Holds the list of fault items for one fault screen and the request state around fetching them,
 * leaving the fetching itself to subclasses. generateListData either loads the demo feed or asks
 * the subclass for the cached list and tells FaultsView to refresh its status. Subclasses feed
 * arriving data through addFaults, which removes duplicates by code, notifies the view and appends
 * each new fault as an XML block to the "Faults" string in the "DECISIV_FILE_SENDER" preferences.
 * One int packs a primary and a secondary request state, and handleRequestTimeout returns both to
 * idle once a request ends.
 */
package com.dranobex.paclink.view.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.controller.primarycontroller.PacLinkManager;
import com.dranobex.paclink.transferdata.FaultInfo;
import com.thefinestartist.utils.content.ContextUtil;

import java.util.ArrayList;

public abstract class AbstractFaultsView {

    private String TAG = AbstractFaultsView.class.getSimpleName();

    protected IPacLinkControllerInterface mPacLink;
    protected IPGNRoutineCollection mPGNRoutines;
    protected Handler mHandler;
    protected FaultsView mView;
    protected int mType;
    protected int mFaultCount = 0;
    protected String lastUpdated;
    private int mState;
    /**
     * Same file the Decisiv account dialog uses. The "Faults" key only grows here through appends;
     * nothing in this class clears it.
     */
    SharedPreferences preferences = ContextUtil.getSharedPreferences("DECISIV_FILE_SENDER",0);
    SharedPreferences.Editor editor = preferences .edit();


    protected ArrayList<FaultItem> mItems;
    
    /**
     * Secondary states use the high nibble and primary states the low nibble, so one of each fits
     * in mState.
     */
    static final int STATE_SECONDARY_NOT_SET = 0x00;
    static final int STATE_SECONDARY_WAIT = 0x10;
    static final int STATE_SECONDARY_WAIT_OVER = 0x20;

    static final int STATE_PRIMARY_NEW_REQUEST_GOING_ON = 0x01;
    static final int STATE_PRIMARY_REQUEST_TIMEDOUT = 0x02;
    static final int STATE_PRIMARY_REQUESTED_DATA_ARRIVED = 0x03;
    static final int STATE_PRIMARY_READY_FOR_REQUEST = 0x04;
    
    protected AbstractFaultsView(IPacLinkControllerInterface mgr, FaultsView view, Handler handler){
        mPacLink = mgr;
        mPGNRoutines = mgr.getPGNRoutines();
        mHandler = handler;
        mView = view;
        mItems = new  ArrayList<FaultItem>();
    }
    
    public abstract void onViewPause();
    
    
    //========================  External interface ===========================
    
    public void generateListData() {
    	Log.d(TAG, "generateListData <<");
        // App mode 4 is demo mode
        if(mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_READY_TO_RUN) {
        	addDemoFeed();
        } else {
        	updateList();
        	mView.handleStatusUpdate();
        }
    }
    
    public int type() {
    	return mType;
    }
    
    public int getCount() {
    	return mFaultCount;
    }
    
    public int getPrimaryState() {
    	// Low nibble only. For mState 0x14 this gives 0x04 (ready), and getSecondaryState gives
    	// 0x10 (wait).
    	return (mState & 0x0F);
    }
    
    public int getSecondaryState() {
    	return (mState & 0xF0);
    }
    
    public int setPrimaryState(int state) {
    	// Keeps the secondary nibble and replaces the primary one. With mState 0x14,
    	// setPrimaryState(0x01) yields 0x11; any argument bits outside the low nibble are dropped.
    	mState = (mState & 0xF0) | (state & 0x0F);
    	return mState;
    }
    
    public int setSecondaryState(int state) {
    	mState = (mState & 0x0F) | (state & 0xF0);
    	return mState;
    }
    
    protected abstract void updateList();
    
    protected abstract void addDemoFeed();
    
    public abstract void handleMessage(Message msg);
    
    protected abstract void onRefresh();

    public static AbstractFaultsView getInstance(Context context, FaultsView view, PacLinkManager pacLink, Handler handler) {
		return null;
    }
    
    public ArrayList<FaultItem> faultArray() {
    	return mItems;
    }
    
    public String lastUpdatedTime() {
    	return lastUpdated;
    }
    
    /**
     * Merges one source's faults into mItems. An empty report adds a single placeholder for that
     * source at the top, unless any item from that source is already listed. Otherwise, each
     * reported code not found among the real items is appended, counted, saved to preferences and
     * reported to the view. Placeholders are skipped when codes are compared.
     */
    protected boolean addFaults(int type, FaultInfo fault, boolean isCurrentFaultCN) {

        Log.d(TAG,"addFaults ="+fault.mItems.size());

        try {

            boolean update = false;

            int nofFaults = fault.mItems.size();

            if (nofFaults==0) {
                for (int i=0; i<mItems.size(); i++) {
                    if (mItems.get(i).mSource.equals(fault.source())) {
                        if (mItems.get(i).mZeroFaultItem) {
                            // Already added
                            return true;
                        } else {
                            return true;
                        }
                    }
                }

                mItems.add(0, new FaultItem(true,fault.source()));
                mView.itemChanged(type);
                return true;
            }

            for (int i=0; i<nofFaults; i++) {
                boolean found = false;
                for (int j=0; j<mItems.size(); j++) {
                    if (!mItems.get(j).mZeroFaultItem) {
                        if (mItems.get(j).mCode.equals( fault.mItems.get(i).mCode) ) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    Log.d(TAG, " added = "+fault.mItems.get(i).mCode );
                    mItems.add(new FaultItem( fault.mItems.get(i).mSPN, fault.mItems.get(i).mFMI,
                            fault.mItems.get(i).mCode, fault.mItems.get(i).mDescription,
                            fault.source(),
                            fault.mItems.get(i).mFaultCount
                    ));

                    String spn = Integer.toString(fault.mItems.get(i).mSPN);
                    String fmi = Integer.toString(fault.mItems.get(i).mFMI);
                    // Read back from preferences for every new fault, so each block is appended to
                    // the latest stored string.
                    String currentFaultsXML = preferences.getString("Faults","");
                    currentFaultsXML = checkBeforeAppend(currentFaultsXML,fmi,spn,
                             writeXMLSchema(spn,fmi, "",fault.source(),Integer.toString(fault.mItems.get(i).mFaultCount), fault.mItems.get(i).mDescription, isCurrentFaultCN));


                    // Written after each new fault rather than once at the end, so faults added
                    // before a later exception are still stored.
                    editor .putString("Faults",currentFaultsXML);
                    editor .apply();
                    Log.d(TAG, currentFaultsXML);
                    update = true;
                    mFaultCount++;
                    mView.itemChanged(type);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG,e.getMessage());
        }
        finally {
            // Any failure is swallowed; callers always get true
            return true;
        }
    }

    protected void handleRequestTimeout() {

        // A timeout during an ongoing request marks it as timed out. If data had already arrived,
        // the user is told the list was refreshed instead. Either way, the view is told the
        // request completed and both states return to idle.
        if (getPrimaryState() == STATE_PRIMARY_NEW_REQUEST_GOING_ON ) {
            setPrimaryState(STATE_PRIMARY_REQUEST_TIMEDOUT);
        } else if (getPrimaryState() == STATE_PRIMARY_REQUESTED_DATA_ARRIVED ) {
            mView.toast("Fault list is refreshed");
        }


        mView.handleRequestComplete();

        setSecondaryState(STATE_SECONDARY_NOT_SET);
        setPrimaryState(STATE_PRIMARY_READY_FOR_REQUEST);

    }
    /**
     * Adds every item in mItems to the stored XML, skipping those whose FMI and SPN pair is
     * already present, so a second call adds nothing new.
     */
    protected void writeXMLSchemaForList(boolean isCurrentFaultCN){

        String currentFaultsXML = preferences.getString("Faults","");
        for(int i=0;i<mItems.size(); i++){
            FaultItem item = mItems.get(i);
            String fmi = Integer.toString(item.mFmi);
            String spn = Integer.toString(item.mSpn);
            currentFaultsXML = checkBeforeAppend(currentFaultsXML,fmi,spn,
                     writeXMLSchema(spn,fmi,"",item.mSource,String.valueOf(item.mCount),item.mDetail, isCurrentFaultCN));

        }
        editor.putString("Faults", currentFaultsXML);
        editor.apply();
    }

    protected String writeXMLSchema(String spn,String fmi,String protocol, String status, String faultCount,String desc,boolean isCurrentFaultCN){

        // Builds one Fault element. Status is Active or Inactive from isCurrentFaultCN, the
        // description goes in Desc, and LookupCode holds "SPN " followed by the number.
        return " \t\t<Fault>\n" +
                "\t\t\t<ECU>EECU</ECU>\n" +
                "\t\t\t<SourceAddress>0</SourceAddress>\n" +
                "\t\t\t<Status>"+(isCurrentFaultCN? "Active" : "Inactive") +"</Status>\n" +
                "\t\t\t<Desc>"+desc+"</Desc>\n" +
                "\t\t\t<Count>"+ faultCount +"</Count>\n" +
                "\t\t\t<Severity/>\n" +
                "\t\t\t<FMI>"+fmi+"</FMI>\n" + // fail mode identifier
                "\t\t\t<LookupCode>SPN "+spn+"</LookupCode>\n" + //suspect parameter number
                "\t\t\t<Protocol>J1939</Protocol>\n" +
                "\t\t\t<MILLamp/>\n" +
                "\t\t\t<ProtectLamp/>\n" +
                "\t\t\t<RedLamp/>\n" +
                "\t\t\t<AmberLamp/>\n" +
                "\t\t </Fault>";
    }

    /**
     * Matches the FMI line followed directly by the LookupCode line, the layout writeXMLSchema
     * produces. For fmi "3" and spn "107", it looks for "<FMI>3</FMI>", a newline and three tabs,
     * then "<LookupCode>SPN 107</LookupCode>". If that text is found, the string is returned
     * unchanged.
     */
    private String checkBeforeAppend(String currentFaultXML, String fmi, String spn, String xmlFault){

        // FMI and SPN must match within the same fault entry
        if(!currentFaultXML.contains("<FMI>"+fmi+"</FMI>\n\t\t\t<LookupCode>SPN "+spn+"</LookupCode>")){
            return currentFaultXML+xmlFault;
        }
        return currentFaultXML;
    }
    
}
