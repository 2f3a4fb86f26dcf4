/*
 * Shows the engine's active and inactive fault lists as a two-tab screen, and turns controller
 * messages into list, count and progress updates. onCreateView builds one fault model per tab and
 * wraps each model's fault array in its own adapter. The list is then wired through
 * constructFaultListView for whichever tab the static mFaultType selects. Most work goes through
 * getFault(), so the static selection decides which model receives handler messages, refresh
 * requests and screen captures. Clearing inactive faults rebuilds both models and adapters and
 * sets isClear, which holds the inactive count at 0 until that list reports a change.
 */
package com.dranobex.paclink.view.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.controller.PGNDirectory;
import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.helper.Helper;
import com.dranobex.paclink.ui.R;
import com.thefinestartist.utils.content.ContextUtil;

import java.util.ArrayList;
import java.util.List;

public class FaultsView extends SuperScreen {


    public static final long WAIT_TIMEOUT = 10 * 1000; //10 Sec
    public static final int REQUEST_TIMEOUT = 0x0000FF88;
    public static final int REQUEST_HALF_TIMEOUT = 0x0000FF87;
    public static final int REQUEST_STOP = 0x0000FF89;

    /**
     * Static, so the selected tab is shared by every instance and outlives the fragment. setFault
     * keeps it at R.id.active or R.id.inactive, and deInit puts it back to active.
     */
    private static int mFaultType = R.id.active;
    private LinearLayout mLayout;
    private LinearLayout mActiveTab;
    private LinearLayout mInActiveTab;
    private View.OnClickListener mClickListener;
    private Vibrator mVibe;
    private static String TAG = "FaultListViewFragment";
    private View.OnTouchListener mTouchListener;
    private AdapterView.OnItemClickListener mItemListener;
    private ArrayAdapterForActiveFaults mAdapterActive;
    private ArrayAdapterForInactiveFault mAdapterInactive;

    /**
     * Each model owns the array its adapter displays, so a model and its adapter are always
     * recreated together, in onCreateView and in inactiveFaultsCleared.
     */
    private AbstractFaultsView mActiveFaults;
    private AbstractFaultsView mInactiveFaults;
    private InactiveFaultsView inactiveFaultsView;
    /**
     * Holds the last detail screen opened from a row. PGN updates are forwarded to it only while
     * it is visible.
     */
    private SuperScreen mDetailView;
    private TextView inactiveFaultCount;

    /**
     * Set when the inactive list is cleared, and reset by itemChanged(R.id.inactive). While it is
     * true, showFaultCounts shows 0 instead of the model's count.
     */
    private Boolean isClear=false;


    /**
     * Because mFaultType is static, this reset is the only way the next screen opens on the active
     * tab rather than the tab last used.
     */
    public static void deInit() {
        mFaultType = R.id.active;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the two tab ids act. On a tab switch, setFault runs before constructFaultListView
        // because that method picks its adapter from mFaultType, not from its argument. The new
        // tab's data and counts are then regenerated. Tapping the tab that is already selected
        // asks its model to refresh, and only while the app is in running mode.
        mClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                int lastId = getFault().type();
                if ((view.getId() == R.id.active) || (view.getId() == R.id.inactive)) {
                    if (lastId != view.getId()) {
                        setFault(view.getId());
                        constructFaultListView(view.getId());
                        getFault().generateListData();
                        showFaultCounts();
                    }
                    if (lastId == view.getId()) {
                        if (mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_RUNNING) {
                            getFault().onRefresh();
                        }
                    }
                }
            }
        };
        // Gives a 30 ms vibration on press. Returning false leaves the event unconsumed, so the
        // click and item listeners still fire.
        mTouchListener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent me) {
                if (me.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    mVibe.vibrate(30);
                }
                return false;
            }
        };

        // The placeholder row shown when a list has no faults is ignored. Any other row opens a
        // DetailFaultView in place of this fragment's container. addToBackStack lets Back return
        // here, and mDetailView keeps a reference so handleMessage can feed the detail screen.
        mItemListener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
                FaultItem item = (FaultItem)parent.getItemAtPosition(position);
                if (!item.mZeroFaultItem) {
                    DetailFaultView detailFaultView = (DetailFaultView) (new DetailFaultView()).setController(mPacLink);
                    mDetailView = detailFaultView;
                    detailFaultView.init(FaultsView.this, item);
                    getActivity().getFragmentManager().beginTransaction().replace(
                            ((ViewGroup) getView().getParent()).getId(),
                         detailFaultView).addToBackStack(null).commit();
                }
            }
         };
    }


    /**
     * The user long-clicked on a string from the context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Menu item ids are the indexes into InactiveFaultContextMenu, so id 0 is that array's
        // first entry. info.position indexes mAdapterInactive, which is only correct because
        // constructFaultListView registers the context menu on the inactive tab alone.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();

        if(menuItemIndex==0) {
            FaultItem fi = mAdapterInactive.getItem(info.position);
            Log.d(TAG,"FMI & SPN : "+fi.mFmi+" "+fi.mSpn+"");
            mPacLink.ClearInactiveFault(fi.mSpn, fi.mFmi, fi.mSource);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        super.onOptionsItemSelected( item );
        boolean consumed = false;

        // Only the clear-inactive item is consumed here. The clear is not sent until the user
        // confirms it in the dialog, and consumed is true as soon as the dialog is shown.
        if( item.getItemId() == R.id.mCleanInactiveFault )
        {

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity(),android.R.style.Theme_DeviceDefault_Light_Dialog).create();
            alertDialog.setMessage(getString(R.string.clear_fault_user_consent));
            // On confirmation this sends the clear-all request and then rebuilds the local lists
            // at once through inactiveFaultsCleared, without waiting for the engine's DM3 reply.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "YES", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if(!(mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_READY_TO_RUN) || (mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_OFFLINE)) {
                        dialog.dismiss();
                        mPacLink.ClearAllInactiveFault();
                        inactiveFaultsCleared();
                        Log.d(TAG, "Clear All Faults Request Sent .. ");
                    } else {
                        System.out.print("Demo Mode activated. Cant clear.");
                    }

                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "NO", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
            consumed = true;
        }

        return consumed;
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Entries are added in array order, with each item id equal to its index.
        // onContextItemSelected relies on this when it tests for id 0.
        if (v.getId() == R.id.lvcustom) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.clearHeader();
            String[] menuItems = getResources().getStringArray(R.array.InactiveFaultContextMenu);
            for (int i = 0; i<menuItems.length; i++) {
                menu.add(Menu.NONE, i, i, menuItems[i]);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Log.d(TAG,"onCreateView<<");
        super.onActivityCreated( savedInstanceState );
        setName(getActivity().getResources().getString(R.string.faults));
        // Fresh models are created every time the view is built. Their arrays are then given to
        // the adapters, and the adapters must exist before constructFaultListView attaches one to
        // the list.
        mActiveFaults = new ActiveFaultsView(this, mPacLink, mHandler);
        mInactiveFaults = new InactiveFaultsView (this, mPacLink, mHandler);

        mAdapterActive = new ArrayAdapterForActiveFaults(getActivity(), mActiveFaults.faultArray());
        mAdapterInactive = new ArrayAdapterForInactiveFault(getActivity(), mInactiveFaults.faultArray());

        setHasOptionsMenu(true);
        mVibe = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        mLayout = (LinearLayout) inflater.inflate( R.layout.faults_view, null);
        // Restores whichever tab mFaultType points at, which may be the inactive tab from an
        // earlier screen.
        constructFaultListView(getFault().type());
        showFaultCounts();

        // The collection may be unavailable; in that case the two DM5 counts are simply not
        // logged.
        IPGNRoutineCollection pgnRoutineCollection = getPGNRCollection();
        if(pgnRoutineCollection != null){
            Log.d(TAG, "getActiveFaultCountFromDM5()=" + pgnRoutineCollection.getActiveFaultCountFromDM5(0));
            Log.d(TAG, "getInActiveFaultCountFromDM5()=" + pgnRoutineCollection.getInActiveFaultCountFromDM5(0));
        }

        return mLayout;
    }

    /**
     * True when the adapter for id has at least one row. id must be R.id.active or R.id.inactive,
     * because getAdapter returns null for any other id.
     */
    public boolean isAdapterDataAlreadyAvailable(int id) {
        boolean bAvailable = !getAdapter(id).isEmpty();
        return bAvailable;
    }

    private ListAdapter getAdapter(int id) {
        if (id == R.id.active) {
            return mAdapterActive;
        } else if (id == R.id.inactive) {
            return mAdapterInactive;
        }
        return null;
    }

    /**
     * Called when a model's data changes, so the matching adapter redraws. Any change to the
     * inactive list ends the cleared state, letting its real count show again. Other ids are
     * ignored.
     */
    public void itemChanged(int id) {
        ArrayAdapter<FaultItem> fit = null;
        if (id == R.id.active) {
            fit = mAdapterActive;
        } else if (id == R.id.inactive) {
            fit = mAdapterInactive;
            isClear = false;
        } else {
            return;
        }
        if (fit != null) {
            fit.notifyDataSetChanged();
        }
    }

    /**
     * Swaps in the header layout for tab id, then rewires the shared list view for that tab. A
     * long-press menu is registered only on the inactive tab. Any exception, for example a missing
     * faultview placeholder, is logged and swallowed, which leaves the previous layout in place.
     */
    private synchronized void constructFaultListView(int id) {
        try {
            addFaultLayout(id);

            ListView lv = (ListView) mLayout.findViewById(R.id.lvcustom);

            if (lv == null) {
                Log.e(TAG, "Fatal Error: ListView can not be null");
            } else {
                lv.setSoundEffectsEnabled(true);
                if ((id == R.id.active) || (id == R.id.inactive)) {
                    lv.setOnItemClickListener(mItemListener);
                }
                if (id == R.id.inactive) {
                    registerForContextMenu(lv);
                } else {
                    unregisterForContextMenu(lv);
                }
                // The adapter follows mFaultType, not id, so callers must update the selection
                // first, as the tab click listener does.
                lv.setAdapter(getAdapter(mFaultType));
                lv.setOnTouchListener(mTouchListener);
            }
        } catch (Exception e) {
            Log.e(TAG, "constructFaultListView This should not have encountered.  " + e.getMessage());

        }
    }



    /**
     * Either tab may be missing from the current layout, so each count is updated only if its view
     * exists. From a clear until the inactive list gets a new entry, isClear is set and the
     * inactive count shows 0.
     */
    private synchronized void showFaultCounts() {

        if (mActiveTab != null) {
            TextView activeCount = (TextView) (mActiveTab.findViewById(R.id.act_faultcount));
            if (activeCount != null) {
                activeCount.setText(Integer.toString(getFault(R.id.active).getCount()));
            }
        }

        if (mInActiveTab != null) {
            TextView inactiveCount = (TextView) (mInActiveTab.findViewById(R.id.inact_faultcount));
            if (inactiveCount != null) {
                inactiveCount.setText(Integer.toString(getFault(R.id.inactive).getCount()));
                // While the cleared state is set, this replaces the count just written, so the
                // inactive tab shows 0.
                if (isClear) {
                    inactiveCount.setText(Integer.toString(0));
                }
            }
        }
    }

    /**
     * Rebuilds both models and adapters and reattaches the list for the current tab, so rows from
     * before the clear are dropped. mInActiveTab must already be set by addFaultLayout.
     */
    public synchronized void inactiveFaultsCleared(){
        mActiveFaults = new ActiveFaultsView(this, mPacLink, mHandler);
        mInactiveFaults = new InactiveFaultsView (this, mPacLink, mHandler);
        mAdapterActive = new ArrayAdapterForActiveFaults(getActivity(), mActiveFaults.faultArray());
        mAdapterInactive = new ArrayAdapterForInactiveFault(getActivity(), mInactiveFaults.faultArray());
        ((ListView) mLayout.findViewById(R.id.lvcustom)).setAdapter(getAdapter(mFaultType));
        TextView inactiveCount = (TextView) (mInActiveTab.findViewById(R.id.inact_faultcount));
        // The fresh inactive adapter is emptied and its model count zeroed only if it came back
        // holding rows. Either way the tab reaches 0 after this call.
        if(mAdapterInactive.getCount() > 0) {
            if(mAdapterInactive!=null) {
                mAdapterInactive.clear();
                mInactiveFaults.mFaultCount = 0;
                inactiveCount.setText(Integer.toString(0));
                isClear=true;
                if(mAdapterInactive==null) {
                    mAdapterInactive.clear();
                    inactiveCount.setText(Integer.toString(0));
                    isClear=true;
                }
            }
        }
    }

    /**
     * When the app is not in READY_TO_RUN mode and the cleared state is set, this shows 0 on the
     * inactive count again. mInActiveTab must already exist.
     */
    public synchronized void checkInactiveFaultsCleared(){
        TextView inactiveCount = (TextView) (mInActiveTab.findViewById(R.id.inact_faultcount));
        if((mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_READY_TO_RUN) && (mPacLink.getAppMode() != IPacLinkControllerInterface.APP_MODE_OFFLINE)) {
            System.out.print("Demo Mode activated. Cant clear.");

        } else {
            if(isClear) {
                inactiveCount.setText(Integer.toString(0));

            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * mLayout is null after onDestroy, so late requests change nothing. Locking the tabs and rows
     * stops a tab switch or a detail view from starting while a request runs.
     */
    public void handleRequestOnGoing(){
        Log.d(TAG, "handleRequestOnGoing <<");
        if (mLayout != null) {
            tabClickable(false);
            setProgressStatus();
        }
    }

    /**
     * Re-enables both tabs and row clicks, then redraws the status strip for the request's final
     * state.
     */
    public void handleRequestComplete(){
        if (mLayout != null) {
            Log.d(TAG, "handleRequestComplete <<");
            tabClickable(true);
            setProgressStatus();
        }
    }

    /**
     * The status strip is only redrawn while the current list is still empty, so incoming updates
     * do not cover a filled list.
     */
    public void handleStatusUpdate(){
        if(mLayout!=null) {
            if (!isAdapterDataAlreadyAvailable(mFaultType)) {
                setProgressStatus();
            }
        }
    }

    /**
     * Replaces the R.id.faultview placeholder with the header layout for the chosen tab, at the
     * same child index so sibling order is kept. For an id other than the two tabs, the removed
     * view is put back unchanged.
     */
    private void addFaultLayout(int id) {
        View view = mLayout.findViewById( R.id.faultview );
        ViewGroup parent = (ViewGroup) (view.getParent());
        int index = parent.indexOfChild( view );
        parent.removeViewAt( index );

        if (id == R.id.active) {
            view = getActivity().getLayoutInflater().inflate( R.layout.activefault_tab_selected, parent, false );
        }
        else if (id == R.id.inactive) {
            view = getActivity().getLayoutInflater().inflate( R.layout.inactivefault_tab_selected, parent, false );
        }

        parent.addView( view, index );
        // The tab views belong to the freshly inflated header, so they are looked up again and the
        // listeners are reattached after every swap. Either tab may be absent from a header
        // layout.
        mActiveTab = (LinearLayout) (mLayout.findViewById(R.id.active));
        if (mActiveTab != null) {
            mActiveTab.setOnClickListener(mClickListener);
            mActiveTab.setOnTouchListener(mTouchListener);
        }
        mInActiveTab = (LinearLayout) (mLayout.findViewById(R.id.inactive));
        if (mInActiveTab != null) {
            mInActiveTab.setOnClickListener(mClickListener);
            mInActiveTab.setOnTouchListener(mTouchListener);
        }

    }

    /**
     * Drops the default-code item, then adds this screen's menu. The report item is removed on
     * versions below KitKat.
     */
    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater)
    {
        Log.d(TAG,"onCreateOptionsMenu<<");
        menu.removeItem(R.id.mDefaultCode);
        inflater.inflate( R.menu.option_menu_faultsview, menu );

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            menu.removeItem(R.id.mReport);
        }
    }

    /**
     * Both tab views must be present in the layout, because neither lookup is null-checked.
     * Disabling also detaches the item listener, so rows cannot open details while a request is in
     * progress.
     */
    private void tabClickable(boolean clickable) {
        LinearLayout tab = (LinearLayout) (mLayout.findViewById(R.id.active));
        tab.setClickable(clickable);

        tab = (LinearLayout) (mLayout.findViewById(R.id.inactive));
        tab.setClickable(clickable);

        ListView lv = (ListView) (mLayout.findViewById(R.id.lvcustom));
        if ((lv != null) && (clickable == true)) {
            lv.setOnItemClickListener(mItemListener);
        } else {
            if ((lv != null) && (clickable == false)) {
                lv.setOnItemClickListener(null);
            }
        }
    }

    /**
     * Regenerates the selected model's list every time the screen returns to the foreground, then
     * refreshes both counts.
     */
    @Override
    public void onResume() {
        super.onResume();
        getFault().generateListData();
        showFaultCounts();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * PGN data updates go to the selected model first, and then both counts and any visible detail
     * screen are refreshed. A DM3 update is also handled as the reply to a fault reset. Every
     * other message goes only to the selected model, with no count refresh here.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {

            case IPacLinkControllerInterface.PACLINK_PGN_DATA_UPDATE:
                IPacLinkControllerInterface.AdaptorPGNResponse pgnResponse = (IPacLinkControllerInterface.AdaptorPGNResponse)msg.obj;
                if (pgnResponse.pgn == PGNDirectory.PGNs.DM3.getValue()) {
                    handleResetFaultResponse(pgnResponse);
                }
                getFault().handleMessage(msg);
                showFaultCounts();
                if (mDetailView != null && mDetailView.isVisible()) {
                    mDetailView.handleMessage(msg);
                }
                break;
            default:
                getFault().handleMessage(msg);
                break;
        }
    }

    /**
     * result 1 is only logged. For result 2, value 200 means the reset was accepted, 201 that it
     * was refused, and 100 that the engine gave no response. Any other value raises no alert.
     */
    private void handleResetFaultResponse(IPacLinkControllerInterface.AdaptorPGNResponse pgnResponse) {
        if (pgnResponse.result == 1) {
            Log.d(TAG, "PACLINK_DATA_UPDATE_AVAILABLE for DM3<<");
        } else if (pgnResponse.result == 2) {
            Log.d(TAG, "PACLINK_STATUS_UPDATE_AVAILABLE for DM3 <<" + pgnResponse.value);

            if (pgnResponse.value == 200) {
                alert("Request Accepted : Inactive Faults are now Reset in Engine");
                // After an accepted reset the inactive fault data is requested again. Adaptor
                // versions 1 and 2 have their mode set separately and get only
                // EmissionRelatedPreviouslyActive. Every other version gets both PIDs, with the
                // mode passed in the same call.
                if ((mPacLink.getAdaptorVersion() != 2) && mPacLink.getAdaptorVersion() != 1) {
                    mPacLink.SendRequestPIDs(new PIDDirectory.PID[]{PIDDirectory.PID.EmissionRelatedPreviouslyActive, PIDDirectory.PID.InActiveFaults}, PIDDirectory.Mode.NO_FILTER);
                } else {
                    mPacLink.setMode(PIDDirectory.Mode.NO_FILTER);
                    mPacLink.SendRequestPIDs(new PIDDirectory.PID[]{PIDDirectory.PID.EmissionRelatedPreviouslyActive});
                }
            } else if (pgnResponse.value == 201) {
                alert("Request Not Accepted : Faults are not reset by Engine");
            } else if (pgnResponse.value == 100) {
                alert("No Response : Engine did not respond to Reset Request");
            }
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy << ");
        // The fault views' timers may still fire; without a layout they leave the saved faults alone.
        mLayout = null;
        super.onDestroy();
    }

    /**
     * Chooses the status strip from the selected model's primary state. A new request shows text
     * and a spinner. A timeout with an empty list shows the timeout text and blanks the saved
     * faults. A timeout with rows, or data that has arrived, hides the strip but keeps its space.
     * In any other state, an empty list shows stand-by text and blanks the saved faults.
     */
    private void setProgressStatus() {
        Log.d(TAG, "setProgressStatus<< ");

        AbstractFaultsView fault = getFault();

        if (mLayout !=null) {
            View progressStatus = mLayout.findViewById(R.id.progressStatus);
            if (progressStatus == null) {
                Log.e(TAG, "Error: Check");
            }
            else {
                TextView statusText= (TextView) progressStatus.findViewById(R.id.prrogressText);
                if (fault.getPrimaryState() == AbstractFaultsView.STATE_PRIMARY_NEW_REQUEST_GOING_ON) {
                    statusText.setText(R.string.fault_new_request);
                    progressStatus.findViewById(R.id.prrogressSpin).setVisibility(View.VISIBLE);
                    progressStatus.setVisibility(View.VISIBLE);
                } else if ((fault.getPrimaryState() == AbstractFaultsView.STATE_PRIMARY_REQUEST_TIMEDOUT) && !isAdapterDataAlreadyAvailable(mFaultType)) {
                    statusText.setText(R.string.fault_timed_out);
                    setEmptyFaultData();
                    progressStatus.findViewById(R.id.prrogressSpin).setVisibility(View.GONE);
                    progressStatus.setVisibility(View.VISIBLE);
                } else if ((fault.getPrimaryState() == AbstractFaultsView.STATE_PRIMARY_REQUEST_TIMEDOUT) || (fault.getPrimaryState() == AbstractFaultsView.STATE_PRIMARY_REQUESTED_DATA_ARRIVED)) {
                    progressStatus.setVisibility(View.INVISIBLE);
                } else {
                    if (!isAdapterDataAlreadyAvailable(mFaultType)) {
                        statusText.setText(R.string.fault_view_stand_by);
                        progressStatus.findViewById(R.id.prrogressSpin).setVisibility(View.GONE);
                        progressStatus.setVisibility(View.VISIBLE);
                        setEmptyFaultData();
                    }
                    else {
                        progressStatus.setVisibility(View.VISIBLE);
                    }
                }

                Log.d(TAG, "setProgressStatus>> " + fault.getPrimaryState());
            }
        }
    }

    /**
     * Blanks the Faults entry in the private preferences file, so the saved list does not outlive
     * an empty or timed-out result. apply writes in the background.
     */
    private void setEmptyFaultData() {
        SharedPreferences pref = ContextUtil.getSharedPreferences("DECISIV_FILE_SENDER", Context.MODE_PRIVATE);
        pref.edit().putString("Faults","").apply();
    }

    /**
     * Starts from the active model, so any unexpected value of mFaultType still yields the active
     * model rather than null.
     */
    private synchronized  AbstractFaultsView getFault() {
        AbstractFaultsView fault = null;
        fault = mActiveFaults;
        if ( mFaultType == R.id.active) {
            fault = mActiveFaults;
        } else if (mFaultType == R.id.inactive){
            fault = mInactiveFaults;
        }
        return fault;
    }

    /**
     * Unlike getFault(), returns null after logging for an id that is neither tab, so callers must
     * pass one of the two tab ids.
     */
    private synchronized AbstractFaultsView getFault(int id) {
        AbstractFaultsView fault = null;
        if (id == R.id.active) {
            fault = mActiveFaults;
        } else if (id == R.id.inactive) {
            fault = mInactiveFaults;
        } else {
            Log.e(TAG, "getFault : Check this error, this should not have occured");
        }
        return fault;
    }

    /**
     * An invalid id is logged and falls back to the active tab. The model returned is the one now
     * selected.
     */
    private synchronized AbstractFaultsView setFault(int id){
        if ((id == R.id.active) || (id == R.id.inactive)) {
            mFaultType = id;
        } else {
            Log.e(TAG, "setFault : Check this error, this should not have occured");
            mFaultType = R.id.active;
        }
        return getFault();
    }

    /**
     * Renders the selected list as one tall bitmap. The pieces are stacked in this order:
     * timestamp, signature, VIN, tab strip, then every row. It returns null when the list is empty
     * or missing, or on any exception. For example, pieces 40, 60 and 80 pixels high plus three
     * 100-pixel rows give a 480-pixel-high image.
     */
    @Override
    public Bitmap getCaptureBitmap() {
        Log.e(TAG, "getCaptureBitmap <<");

        try {
            Bitmap bmp = null;
            int height = 0;
            if ((getAdapter(mFaultType).getCount() == 0)){
                return bmp;
            }

            ListAdapter adapter = getAdapter(mFaultType);
            ListView lv = (ListView) mLayout.findViewById(R.id.lvcustom);
            if (lv == null) {
                Log.e(TAG, "Fatal Error: ListView can not be null");
                return bmp;
            }

            List<Bitmap> bitmaps = new ArrayList<Bitmap>();
            // Header views built in code are sized to the list's width through Helper, and each
            // measured height is added to the running total.
            View view = getFaultTimeStampView(getActivity());        //add timeStamp view
            if (view != null) {
                bitmaps.add(Helper.createBitmapFromView(view, lv.getWidth(), 0));
                height += view.getMeasuredHeight();
            }

            view = Helper.getPacLinkSignatureView(getActivity());                          // add Signature
            if (view != null) {
                bitmaps.add(Helper.createBitmapFromView(view, lv.getWidth(), 0));
                height += view.getMeasuredHeight();
                Log.e(TAG, "getCaptureBitmap,2  = " + height);
            }

            //add vin view.
            IPGNRoutineCollection pgnRoutineCollection = getPGNRCollection();
            if (pgnRoutineCollection != null) {
                view = Helper.composeVINView(getActivity(), pgnRoutineCollection.VIN());
                if (view != null){
                    bitmaps.add(Helper.createBitmapFromView(view, lv.getWidth(), 0));
                    height += view.getMeasuredHeight();
                }
            }

            //add tab
            view = mLayout.findViewById(R.id.lvtabs);                                    // add Tabs
            if (view != null) {
                view.setDrawingCacheEnabled(true);
                // The tab strip is copied from its drawing cache, so its height comes from the
                // bitmap rather than from a measure pass.
                Bitmap b = Bitmap.createBitmap(view.getDrawingCache(true));
                bitmaps.add(b);
                height += b.getHeight();
                view.setDrawingCacheEnabled(true);
                Log.e(TAG, "getCaptureBitmap, 4 = " + height);
            }

            //add fault list
            int count = adapter.getCount();
            for (int i=0; i<count; i++) {
                // Each row is built fresh with no view to reuse. It is measured at exactly the
                // list's width and at any height, then laid out, so its drawing cache has a real
                // size before it is copied.
                view = adapter.getView (i, null, lv);                                // add fault Cells
                if (view != null) {
                    view.measure(
                            View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(0 /*any*/, View.MeasureSpec.UNSPECIFIED)
                            );
                    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                    view.setDrawingCacheEnabled(true);
                    view.buildDrawingCache();
                    bitmaps.add(view.getDrawingCache());
                    height += view.getMeasuredHeight();
                    Log.e(TAG, "getCaptureBitmap , width = " + view.getMeasuredWidth() + "height = " + view.getMeasuredHeight());
                }
            }

            // The width comes from the list's measured width. height is then reset and reused as
            // the y offset, so each piece is drawn directly below the one before it.
            bmp = Bitmap.createBitmap(lv.getMeasuredWidth(), height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint();
            height = 0;
            for (Bitmap b : bitmaps) {
                canvas.drawBitmap(b, 0, height, paint);
                height += b.getHeight();
                b.recycle();
            }

            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getCaptureBitmap : Unexpected exception = " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null when the selected model has no last-updated time. In that case the capture has
     * no timestamp header.
     */
    private View getFaultTimeStampView(Context context) {
        String time = getFault().lastUpdatedTime();
        if (time != null) {
            LinearLayout view = new LinearLayout(context);
            view.setOrientation(LinearLayout.HORIZONTAL);
            view.setPadding(10, 5, 10, 5);

            TextView str = new TextView(context);
            str.setText("List generated at  :  ");
            str.setTextAppearance(context, R.style.InfoTitle);
            str.setTextColor(Color.BLACK);

            view.addView(str);
            str = new TextView(context);
            str.setText(time);
            str.setTextAppearance(context, R.style.InfoTitle);
            str.setTextColor(Color.BLACK);
            view.addView(str);
            return view;
        }
        return null;
    }
}
