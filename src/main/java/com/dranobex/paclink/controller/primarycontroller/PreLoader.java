/*
 * Drives the preload phase by running a fixed queue of tasks against the PacLinkManager, one at a
 * time. initialize queues six tasks and calls request on the first. Each request sets up streams
 * or sends a one-shot PID request, schedules a PACLINK_PRELOAD_REQUEST_INTERVAL message on
 * mHandler, and reports cumulative progress to mObserver when it is set, unless an exception is
 * caught first. handleData hands incoming pgn and src to the head task, and handleTimeOut drops
 * the head and requests the next; once the queue empties, all streams are removed. No queued task
 * overrides isComplete, so only handleTimeOut moves the queue forward.
 */
package com.dranobex.paclink.controller.primarycontroller;

import android.os.Handler;
import android.util.Log;

import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.model.IAdaptorState;

import java.util.LinkedList;
import java.util.Queue;

public class PreLoader  {
    PacLinkManager mPacManager;
    IAdaptorState mDeviceInfo;
    Handler mHandler;
    /**
     * May be null; every send to it is guarded by a null check, so preloading runs without an
     * observer.
     */
    Handler mObserver;
    /**
     * FIFO of pending tasks; the head is the running task and stays there until handleData or
     * handleTimeOut removes it.
     */
    Queue<Task> mlodables;
    /**
     * Cumulative progress sent with each state change: 10, 25, 49, 62, 75, then 100 as each task
     * requests. It only grows, so a second initialize pushes it past 100.
     */
    private int mProgressRange = 0;
    private static String TAG = "PreLoader";

    /**
     * The handler and paclink are used without null checks, so both must be non-null before
     * initialize is called; observer may be null.
     */
    public PreLoader(Handler handler,Handler observer, PacLinkManager paclink, IAdaptorState deviceinfo) {
        this.mHandler = handler;
        this.mPacManager = paclink;
        this.mObserver = observer;
        this.mlodables = new LinkedList<Task>();
        this.mDeviceInfo = deviceinfo;
    }

    /**
     * Base for one preload step: request starts it, handleData by default forwards data to the
     * observer, isComplete reports false and handleTimeout does nothing.
     */
    public abstract class Task{
        public abstract void request();
        public void handleData(int pgn, int src){
            if(null != mObserver){
                // Clearing any pending data update first keeps at most one queued, so the observer
                // only gets the latest pgn and src.
                mObserver.removeMessages(IPacLinkControllerInterface.PACLINK_PGN_DATA_UPDATE);
                // The pgn travels in arg1 and the src in arg2 of the message.
                mObserver.obtainMessage(IPacLinkControllerInterface.PACLINK_PGN_DATA_UPDATE,pgn,src).sendToTarget();
            }
        }
        /**
         * None of the six queued tasks override this, so for them handleData never removes the
         * head.
         */
        public boolean isComplete(){return false;};

        public void handleTimeout(){return;}
    }

    /**
     * Appends to the queue without clearing it, so a second call before finishing leaves the old
     * head in front and calls request on it again, not on the new Adapter.
     */
    public void initialize() {
        mlodables.add(new Adapter());
        mlodables.add(new Make());
        mlodables.add(new fault_active());
        mlodables.add(new fault_DM23());
        mlodables.add(new fault_DM2());
        mlodables.add(new gauges());
        // Cannot be null here because six tasks were just added.
        mlodables.peek().request();
    }

    /**
     * Works only after initialize; on an empty queue both checks fail and the data is dropped.
     */
    public void handleData(int pgn, int src) {
        if(null != this.mlodables.peek()) {
            this.mlodables.peek().handleData(pgn ,src);
        }
        if(null != this.mlodables.peek()) {
            // If the head reported complete, e.g. Make, it is removed and fault_active is
            // requested; if it was the last task, removal leaves peek null and all streams are
            // cleared.
            if (true == this.mlodables.peek().isComplete()) {
                this.mlodables.remove();
                if (null != this.mlodables.peek()) {
                    this.mlodables.peek().request();
                }else{
                    // Ends preloading by clearing the streams the last task set up.
                    mPacManager.RequestRemoveAllStreams();
                }
            }
        }
    }

    /**
     * The head is removed whether or not it got any data, and the next one is requested at once;
     * calling this on an empty queue does nothing.
     */
    public void handleTimeOut(){
        if(null != this.mlodables.peek()) {
            this.mlodables.peek().handleTimeout();
            this.mlodables.remove();
            if (null != this.mlodables.peek()) {
                this.mlodables.peek().request();
            }else{
                mPacManager.RequestRemoveAllStreams();
            }
        }
    }

    /**
     * Also returns true before initialize is ever called, since the queue starts empty.
     */
    public boolean hasFinished(){
        return mlodables.isEmpty();
    }



    /**
     * Reads adaptor details with a one-shot PID request instead of a stream; on an exception it
     * still schedules the 5 s interval message so the sequence can go on.
     */
    public class Adapter extends Task{
        public void request() {
            try {
                Log.e(TAG,"request PaclinkAdaptorStates:");

                // First step of the progress sum: 0 becomes 10 on the first run.
                mProgressRange += 10;
                if(null != mObserver){
                    mObserver.obtainMessage(
                            IPacLinkControllerInterface.PACLINK_CONNECTION_STATE_CHANGE,
                            IPacLinkControllerInterface.ConnectionStates.Preloading.getValue(),
                            mProgressRange).sendToTarget();
                }
                final PIDDirectory.PID[] Pids1 = { PIDDirectory.PID.Version, PIDDirectory.PID.SecurityName, PIDDirectory.PID.SecurityCode, PIDDirectory.PID.SecurityCode, PIDDirectory.PID.VIN };
                mPacManager.SendRequestPIDs(Pids1);
                // The delay is in milliseconds, so the interval request arrives after 5 s.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(PacLinkManager.PACLINK_PRELOAD_REQUEST_INTERVAL), 5000);
            }catch (Exception e){
                e.printStackTrace();
                Log.e(TAG, "getAdapterInfo Exception:" + e.getMessage());
                mHandler.sendMessageDelayed(mHandler.obtainMessage(PacLinkManager.PACLINK_PRELOAD_REQUEST_INTERVAL), 5000);
            }
        }

        // Adapter responses are not forwarded to the observer
        public void handleData(int pgn, int src){}
    }


    /**
     * Replaces any streams with one info stream whose ID list depends on the adaptor firmware;
     * progress goes from 10 to 25.
     */
    public class Make extends Task{
        public void request() {
            try {
                Log.e(PreLoader.TAG, "request Make:");

                mProgressRange += 15;
                if(null != mObserver){
                    mObserver.obtainMessage( IPacLinkControllerInterface.PACLINK_CONNECTION_STATE_CHANGE,
                            IPacLinkControllerInterface.ConnectionStates.Preloading.getValue(),
                            mProgressRange).sendToTarget();
                }
                // Clears streams left by earlier work so only the info stream below is active.
                mPacManager.RequestRemoveAllStreams();

                // Firmware 5.0.0 gets the reduced ID list without software IDs
                final PIDDirectory.PID[] pids;
                // A null FirmwareVersion throws NullPointerException here. The catch below then
                // logs it and no stream is added, but still schedules the interval request.
                if(mDeviceInfo.FirmwareVersion().equals(IAdaptorState.ADAPTER_RELEASE_R1)){
                    // Four IDs, one per unit, without software IDs.
                    pids = new PIDDirectory.PID[]{
                            PIDDirectory.PID.EngineId,
                            PIDDirectory.PID.CabId,
                            PIDDirectory.PID.BrakesId,
                            PIDDirectory.PID.TransId
                    };
                }else{
                    // Eight IDs: each unit's ID followed by its software ID.
                    pids = new PIDDirectory.PID[]{
                            PIDDirectory.PID.EngineId,
                            PIDDirectory.PID.EngineSoftwareId,
                            PIDDirectory.PID.CabId,
                            PIDDirectory.PID.CabSoftwareId,
                            PIDDirectory.PID.TransId,
                            PIDDirectory.PID.TransSoftwareId,
                            PIDDirectory.PID.BrakesId,
                            PIDDirectory.PID.BrakesSoftwareId,
                    };
                }
                mPacManager.setMode(PIDDirectory.Mode.MULT_PACKET_RTS);
                // Interval 10000, shorter than the 8000 delay plus setup only if it repeats; the
                // next task clears this stream when it starts.
                mPacManager.RequestAddStream(IPacLinkControllerInterface.STREAM_ID_INFO_DATA, 10000, pids);
                mPacManager.StartStreaming();

                // The interval request arrives after 8 s.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(PacLinkManager.PACLINK_PRELOAD_REQUEST_INTERVAL), 8000);
            }catch (Exception e){
                e.printStackTrace();
                Log.e(PreLoader.TAG, "getVehicleMakeInfo Exception:" + e.getMessage());
                mHandler.sendMessageDelayed(mHandler.obtainMessage(PacLinkManager.PACLINK_PRELOAD_REQUEST_INTERVAL), 8000);
            }
        }

    }

    /**
     * Streams the active fault list alone; progress goes from 25 to 49.
     */
    public class fault_active extends Task{
        public void request() {
            Log.d(PreLoader.TAG, "request Active fault:");
            mPacManager.RequestRemoveAllStreams();
            mPacManager.setMode(PIDDirectory.Mode.NO_FILTER);
            final PIDDirectory.PID[] pids = new PIDDirectory.PID[]{
                    PIDDirectory.PID.ActiveFaults,
            };
            // The stream interval of 12000 matches the 12000 delay before the interval message.
            mPacManager.RequestAddStream(IPacLinkControllerInterface.STREAM_ID_ACTIVE_FAULTS, 12000, pids);
            mPacManager.StartStreaming();

            // The interval request goes out before progress is reported, unlike in Adapter and Make.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(PacLinkManager.PACLINK_PRELOAD_REQUEST_INTERVAL),12000);
            mProgressRange += 24;
            if(null != mObserver){
                mObserver.obtainMessage( IPacLinkControllerInterface.PACLINK_CONNECTION_STATE_CHANGE,
                        IPacLinkControllerInterface.ConnectionStates.Preloading.getValue(),
                        mProgressRange).sendToTarget();
            }
        }
    }

    /**
     * Streams one list on the inactive faults stream; progress goes from 49 to 62.
     */
    public class fault_DM23 extends Task{
        public void request() {
            Log.e(PreLoader.TAG, "request inactive fault:");
            mPacManager.RequestRemoveAllStreams();
            mPacManager.setMode(PIDDirectory.Mode.NO_FILTER);
            final PIDDirectory.PID[] pids = new PIDDirectory.PID[]{
                    PIDDirectory.PID.EmissionRelatedPreviouslyActive,
            };
            // This shares the inactive faults stream with fault_DM2. Each task clears all
            // streams first, so the two never coexist.
            mPacManager.RequestAddStream(IPacLinkControllerInterface.STREAM_ID_INACTIVE_FAULTS, 1000, pids);
            mPacManager.StartStreaming();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(PacLinkManager.PACLINK_PRELOAD_REQUEST_INTERVAL), 12000);
            mProgressRange += 13;
            if(null != mObserver){
                mObserver.obtainMessage( IPacLinkControllerInterface.PACLINK_CONNECTION_STATE_CHANGE,
                        IPacLinkControllerInterface.ConnectionStates.Preloading.getValue(),
                        mProgressRange).sendToTarget();
            }
        }
    }

    /**
     * Streams the inactive fault list; progress goes from 62 to 75.
     */
    public class fault_DM2 extends Task{
        public void request() {
            Log.e(PreLoader.TAG, "request inactive fault:");
            mPacManager.RequestRemoveAllStreams();
            mPacManager.setMode(PIDDirectory.Mode.NO_FILTER);
            final PIDDirectory.PID[] pids = new PIDDirectory.PID[]{
                    PIDDirectory.PID.InActiveFaults,
            };
            // 20 * 60000 evaluates to 1,200,000, far above the 12000 delay before the next
            // interval message.
            mPacManager.RequestAddStream(IPacLinkControllerInterface.STREAM_ID_INACTIVE_FAULTS, 20 * 60000, pids);
            mPacManager.StartStreaming();
            mHandler.sendMessageDelayed(mHandler.obtainMessage(PacLinkManager.PACLINK_PRELOAD_REQUEST_INTERVAL), 12000);
            mProgressRange += 13;
            if(null != mObserver){
                mObserver.obtainMessage( IPacLinkControllerInterface.PACLINK_CONNECTION_STATE_CHANGE,
                        IPacLinkControllerInterface.ConnectionStates.Preloading.getValue(),
                        mProgressRange).sendToTarget();
            }
        }
    }

    /**
     * Last task: sets up two gauge streams, and the final progress step takes the sum to 100 on a
     * first run.
     */
    public class gauges extends Task{
        public void request() {
            Log.e(PreLoader.TAG, "request Gauges:");
            try {
                mPacManager.RequestRemoveAllStreams();
                mPacManager.setMode(PIDDirectory.Mode.SINGLE_PACKET);
                final PIDDirectory.PID[] Pids1 = {
                        PIDDirectory.PID.IdleHrs,
                        PIDDirectory.PID.TotalHrs,
                        PIDDirectory.PID.CatalystTank,
                        PIDDirectory.PID.Odometer,
                        PIDDirectory.PID.Distance,
                };

                // Started right away so the first stream runs before the second one is added.
                mPacManager.RequestAddStream(IPacLinkControllerInterface.STREAM_ID_GAUGES_I, 2000, Pids1);
                mPacManager.StartStreaming();

                //Engine RPM
                final PIDDirectory.PID[] Pids2 = {
                        PIDDirectory.PID.RPM,
                        PIDDirectory.PID.VehSpeed,
                        PIDDirectory.PID.IntakePressure,
                        PIDDirectory.PID.PctLoad,
                        PIDDirectory.PID.AccPedPos,
                        PIDDirectory.PID.CruiseControl,
                        PIDDirectory.PID.BrakeSwitch,
                        PIDDirectory.PID.ClutchSwitch,
                        PIDDirectory.PID.FanState,
                        PIDDirectory.PID.CoolantLevel,
                        PIDDirectory.PID.CoolantTemp,
                        PIDDirectory.PID.OilPressure,
                        PIDDirectory.PID.OilTemp,
                        PIDDirectory.PID.TransTemp,
                        PIDDirectory.PID.BrakeAirPressure,
                        PIDDirectory.PID.ParkingBrake,
                        PIDDirectory.PID.Charging
                };
                // The two gauge streams run together, both at interval 2000.
                mPacManager.RequestAddStream(IPacLinkControllerInterface.STREAM_ID_GAUGES_II, 2000, Pids2);
                mPacManager.StartStreaming();

                //Fault indicator Stream
                final PIDDirectory.PID[] Pids3 = {
                        PIDDirectory.PID.ActiveAndPrevActiveCount
                };

                // Scheduled only after both gauge streams are started; when handleTimeOut later
                // removes this task the queue is empty and all streams are removed.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(PacLinkManager.PACLINK_PRELOAD_REQUEST_INTERVAL), 12000);
                // The steps 10 + 15 + 24 + 13 + 13 + 25 add up to 100 on the first run.
                mProgressRange += 25;
                if(null != mObserver){
                    mObserver.obtainMessage( IPacLinkControllerInterface.PACLINK_CONNECTION_STATE_CHANGE,
                            IPacLinkControllerInterface.ConnectionStates.Preloading.getValue(),
                            mProgressRange).sendToTarget();
                }
            }catch (Exception e){
                // An exception skips the progress report but still schedules the interval message,
                // so the queue can still finish.
                e.printStackTrace();
                Log.e(PreLoader.TAG, "getAdapterInfo Exception:" + e.getMessage());
                mHandler.sendMessageDelayed(mHandler.obtainMessage(PacLinkManager.PACLINK_PRELOAD_REQUEST_INTERVAL), 12000);
            }
        }
    }
}
