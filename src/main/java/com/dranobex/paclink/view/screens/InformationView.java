/*
 * Shows identification details (VIN, make, model, serial number and software id) for the engine,
 * cab, transmission and brakes, with data taken from the PGN routine collection. When the app mode
 * is ready-to-run, the screen shows fixed sample values instead. Otherwise displayInformations
 * fills the widgets it can and collects every missing item into mPids; in running mode
 * startInfoDataStream asks the adaptor for those items. Replies arrive through handleMessage, and
 * upDateInfo fills the matching widgets and removes the answered item from mPids. The engine VIN,
 * make, model and serial number are also written to shared preferences.
 */
package com.dranobex.paclink.view.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.controller.PGNDirectory;
import com.dranobex.paclink.controller.PIDDirectory;
import com.dranobex.paclink.model.Identification;
import com.dranobex.paclink.transferdata.Source;
import com.dranobex.paclink.ui.R;
import com.thefinestartist.utils.content.ContextUtil;

import java.util.ArrayList;

/**
 * Screen for component identification; it is also the click listener for the two error buttons,
 * while the refresh button has its own listener.
 */
public class InformationView extends SuperScreen implements View.OnClickListener {

    private static String TAG = "InformationView";

    /**
     * Root of the inflated layout. It starts GONE and is made visible by ShowDemo, by
     * displayInformations when at least one table has content, or by upDateInfo after a known PGN.
     * getCaptureBitmap returns null while it is not visible.
     */
    private View mLayout;

    private TextView EngineVINText;
    private TextView EngineMakeText;
    private TextView EngineModelText;
    private TextView EngineSerialNoText;
    private TextView EngineSoftwareIdText;

    private TableLayout CabTable;
    private TableRow CabMakeRow;
    private TableRow CabModelRow;
    private TableRow CabSerialNoRow;
    private TableRow CabSoftwareIdRow;
    private TextView CabMakeText;
    private TextView CabModelText;
    private TextView CabSerialNoText;
    private TextView CabSoftwareIdText;

    private TableLayout TransTable;
    private TableRow TransMakeRow;
    private TableRow TransModelRow;
    private TableRow TransSerialNoRow;
    private TableRow TransSoftwareIdRow;
    private TextView TransMakeText;
    private TextView TransModelText;
    private TextView TransSerialNoText;
    private TextView TransSoftwareIdText;

    private TableLayout BrakesTable;
    private TableRow BrakesMakeRow;
    private TableRow BrakesModelRow;
    private TableRow BrakesSerialNoRow;
    private TableRow BrakesSoftwareIdRow;
    private TextView BrakesMakeText;
    private TextView BrakesModelText;
    private TextView BrakesSerialNoText;
    private TextView BrakesSoftwareIdText;

    private ImageButton RefreshButton;

    private LinearLayout ErrorLayout;
    private Button showError;
    private Button clearError;

    /**
     * Static, so the count is shared by every instance of this screen and is not reset anywhere in
     * this class. Once it reaches 3, replies from an adaptor of version 1 no longer trigger
     * another request.
     */
    private static int trialCount = 0;

    /**
     * Kept in a field so the delayed runnable in animateRefresh can stop the same animation it
     * started.
     */
    private AnimationDrawable mRefreshAnim;

    /**
     * Opened when the fragment is constructed. The editor is shared by all writes in
     * displayInformations and upDateInfo, and each write is applied right away.
     */
    SharedPreferences preferences = ContextUtil.getSharedPreferences("DECISIV_FILE_SENDER", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preferences.edit();


    /**
     * Items still missing from the display. displayInformations rebuilds the list from scratch,
     * upDateInfo removes an item when its reply arrives, and onPause empties it. An empty list
     * stops startInfoDataStream and the refresh button from sending anything.
     */
    ArrayList<PIDDirectory.PID> mPids = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Screen title is taken from string resources; getActivity() must be non-null here, which
        // holds while the view is being created.
        setName(getActivity().getResources().getString(R.string.info));

        mLayout = inflater.inflate(R.layout.info, null, false);
        // Kept hidden until there is something to show, so an empty set of tables is never
        // displayed.
        mLayout.setVisibility(View.GONE);

        // The dialog is created here and is only ever dismissed in this class, once data has been
        // shown.
        mProgress = new ProgressDialog(getActivity());

        //Get References to all the widgets.
        // Engine information area
        EngineVINText = (TextView) mLayout.findViewById(R.id.EngineVINText);
        EngineMakeText = (TextView) mLayout.findViewById(R.id.EngineMakeText);
        EngineModelText = (TextView) mLayout.findViewById(R.id.EngineModelText);
        EngineSerialNoText = (TextView) mLayout.findViewById(R.id.EngineSerialNoText);
        EngineSoftwareIdText = (TextView) mLayout.findViewById(R.id.EngineSoftwareIdText);

        // Cab Information area
        CabTable = (TableLayout) mLayout.findViewById(R.id.CabTable);
        CabMakeRow = (TableRow) mLayout.findViewById(R.id.CabMakeRow);
        CabModelRow = (TableRow) mLayout.findViewById(R.id.CabModelRow);
        CabSoftwareIdRow = (TableRow) mLayout.findViewById(R.id.CabSoftwareIdRow);
        CabMakeText = (TextView) mLayout.findViewById(R.id.CabMakeText);
        CabModelText = (TextView) mLayout.findViewById(R.id.CabModelText);
        CabSoftwareIdText = (TextView) mLayout.findViewById(R.id.CabSoftwareIdText);

        // Transmission Information area
        TransTable = (TableLayout) mLayout.findViewById(R.id.TransTable);
        TransMakeRow = (TableRow) mLayout.findViewById(R.id.TransMakeRow);
        TransModelRow = (TableRow) mLayout.findViewById(R.id.TransModelRow);
        TransSerialNoRow = (TableRow) mLayout.findViewById(R.id.TransSerialNoRow);
        TransSoftwareIdRow = (TableRow) mLayout.findViewById(R.id.TransSoftwareIdRow);
        TransMakeText = (TextView) mLayout.findViewById(R.id.TransMakeText);
        TransModelText = (TextView) mLayout.findViewById(R.id.TransModelText);
        TransSerialNoText = (TextView) mLayout.findViewById(R.id.TransSerialNoText);
        TransSoftwareIdText = (TextView) mLayout.findViewById(R.id.TransSoftwareIdText);

        // Brakes Information area
        BrakesTable = (TableLayout) mLayout.findViewById(R.id.BrakesTable);
        BrakesMakeRow = (TableRow) mLayout.findViewById(R.id.BrakesMakeRow);
        BrakesModelRow = (TableRow) mLayout.findViewById(R.id.BrakesModelRow);
        BrakesSerialNoRow = (TableRow) mLayout.findViewById(R.id.BrakesSerialNoRow);
        BrakesSoftwareIdRow = (TableRow) mLayout.findViewById(R.id.BrakesSoftwareIdRow);
        BrakesMakeText = (TextView) mLayout.findViewById(R.id.BrakesMakeText);
        BrakesModelText = (TextView) mLayout.findViewById(R.id.BrakesModelText);
        BrakesSerialNoText = (TextView) mLayout.findViewById(R.id.BrakesSerialNoText);
        BrakesSoftwareIdText = (TextView) mLayout.findViewById(R.id.BrakesSoftwareIdText);

        // Error Layout
        ErrorLayout = (LinearLayout) mLayout.findViewById(R.id.ErrorLayout);
        // The error area stays hidden until displayInformations finds a non-empty adaptor error
        // message.
        ErrorLayout.setVisibility(View.GONE);
        showError = (Button) ErrorLayout.findViewById(R.id.ShowErrorButton);
        showError.setOnClickListener(this);
        clearError = (Button) ErrorLayout.findViewById(R.id.ClearErrorButton);
        clearError.setOnClickListener(this);

        //Refresh Information button
        RefreshButton = (ImageButton) mLayout.findViewById(R.id.refresh_info_button);
        RefreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Refresh only sends a request in running mode and only while at least one item is
                // still missing. While animateRefresh runs, the button is not clickable, so
                // repeated taps within 7 seconds are ignored.
                if (mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_RUNNING && mPids.size() > 0) {
                    startInfoDataStream();
                }
            }
        });

        return mLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilding the display on every resume picks up data that arrived while the screen was
        // paused. onPause has emptied mPids, so it must be recomputed here.
        showUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Asks the controller to drop pending requests and forgets the missing list when the
        // screen leaves the foreground. An empty list means nothing is outstanding, so the
        // controller is not called.
        if (mPids.size() > 0) {
            mPacLink.CleanAllRequests();
            mPids.clear();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Chooses between sample data and live data. displayInformations must run before
     * startInfoDataStream because it is what fills mPids. If nothing is missing,
     * startInfoDataStream returns without sending a request.
     */
    public void showUI() {
        if (mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_READY_TO_RUN) {
            ShowDemo();
        } else {
            displayInformations();

            // Requests go out only in running mode. In any other mode apart from ready-to-run, the
            // screen shows whatever is cached and sends nothing.
            if (mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_RUNNING){
                if( mPids.size() >= 0){
                    startInfoDataStream();
                }
            }
        }
    }


    @Override
    public void onClick(View v) {
        if (v == showError) {
            // Shows the adaptor's current error text in an alert dialog.
            alert(getPGNRCollection().AdaptorErrorMessage());
        } else if (v == clearError) {
            // Clears the error in the controller first, then hides the buttons, so the next
            // displayInformations call finds no error and keeps them hidden.
            mPacLink.CleanAdapterError();
            ErrorLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Sends one request covering every missing item and starts the busy animation. Earlier
     * requests are cleared first, so each call asks only for what is still in mPids.
     */
    private void startInfoDataStream() {
        if (mPids.size() > 0) {
            //Send request to Paclink
            mPacLink.CleanAllRequests();
            // The list is copied into an array sized exactly to its contents; for example, nine
            // missing items give an array of length 9.
            PIDDirectory.PID[] array = mPids.toArray(new PIDDirectory.PID[mPids.size()]);
            // An adaptor of version 1 takes the transfer mode through a separate setMode call
            // before the request. Version 2 receives the mode with the request itself. For any
            // other version no request is sent, but the animation below still starts.
            if (mPacLink.getAdaptorVersion() == 1) {
                mPacLink.setMode(PIDDirectory.Mode.MULT_PACKET_RTS);
                mPacLink.SendRequestPIDs(array);
            } else if (mPacLink.getAdaptorVersion() == 2) {
                mPacLink.SendRequestPIDs(array, PIDDirectory.Mode.MULT_PACKET_RTS);
            }
            // The animation starts after the request is sent, and it starts even when no adaptor
            // version branch matched.
            animateRefresh();
        }
    }

    private void animateRefresh() {
        // The button is disabled for the length of the animation so another refresh cannot start
        // while this one is in progress.
        RefreshButton.setClickable(false);
        RefreshButton.setImageResource(R.drawable.refresh_animation);
        RefreshButton.setBackgroundColor(getResources().getColor(R.color.paclink_logo_theme_color));

        mRefreshAnim = (AnimationDrawable) RefreshButton.getDrawable();
        mRefreshAnim.start();

        // After 7000 ms the button is restored: it becomes clickable again, shows the static
        // refresh icon on a black background, and the animation is stopped if it is still running.
        // mHandler comes from SuperScreen.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RefreshButton.setClickable(true);
                if (mRefreshAnim != null && mRefreshAnim.isRunning())
                    mRefreshAnim.stop();
                RefreshButton.setImageResource(R.drawable.ic_refresh1);
                RefreshButton.setBackgroundColor(Color.BLACK);
            }
        }, 7000);
    }

    /**
     * Fills the widgets with fixed sample values for ready-to-run mode. Row and table visibility
     * are left as the layout defines them, and no request is sent.
     */
    private void ShowDemo() {
        // Engine Information
        EngineVINText.setText("1XKDP4TX6DR958868");
        EngineMakeText.setText("CMMNS");
        EngineModelText.setText("6X3u10D1500000000");
        EngineSerialNoText.setText("79554109");
        EngineSoftwareIdText.setText("04993120*00067063*1015*07700017*I0*BBZ");

        // Cab Information
        CabMakeText.setText("DRANOBEX");
        CabModelText.setText("CECU3B-NAMUX4");

        // Transmission Information
        TransMakeText.setText("EATON");
        TransModelText.setText("FO_xxE318B_MXP");
        TransSerialNoText.setText("S1095703");
        TransSoftwareIdText.setText("5569917*E223");

        // Brakes Information
        BrakesMakeText.setText("BNDWS");
        BrakesModelText.setText("EC60-pre");
        BrakesSerialNoText.setText("D261433071");
        BrakesSoftwareIdText.setText("BB41102*");

        mLayout.setVisibility(View.VISIBLE);
    }

    private void displayInformations() {
        // Becomes true as soon as any section has something to show (the VIN or any table). Only
        // then is the layout made visible and the progress dialog dismissed.
        boolean displayTable = false;
        // The list is rebuilt from nothing each time so an item can never be requested twice. For
        // example, with a null collection every check below fails and mPids ends with nine items:
        // VIN plus an id and a software id for each of the four components.
        mPids.clear();

        Identification model = null;

        IPGNRoutineCollection coll = getPGNRCollection();

        //Display the VIN if it exists
        if (coll == null || coll.VIN().length() == 0) {
            mPids.add(PIDDirectory.PID.VIN);
        } else {
            EngineVINText.setText(coll.VIN());
            displayTable = true;
            // Only the VIN and the engine make, model and serial number are saved to preferences;
            // the cab, transmission and brakes values are shown but not saved.
            editor.putString("VIN", coll.VIN());
            editor.apply();
        }
        //Display Engine Information
        mLayout.findViewById(R.id.EngineTable).setVisibility(View.GONE);
        //Get the model for the engine
        if (coll != null) {
            // Each section first hides its table, then fetches its Identification. A null
            // collection leaves model null, so the id request below is queued.
            model = coll.Engine();
        }
        // Check if the model is available
        if (model == null || !model.isAvailable) {
            // A model that is null or not available queues an id request. Its make, model and
            // serial rows are then left as they were.
            mPids.add(PIDDirectory.PID.EngineId);
        } else {
            //Display the Make if it exists
            if (model.Make().length() == 0) {
                (mLayout.findViewById(R.id.EngineMake)).setVisibility(View.GONE);
            } else {
                (mLayout.findViewById(R.id.EngineMake)).setVisibility(View.VISIBLE);
                EngineMakeText.setText(model.Make());
                editor.putString("Make", model.Make());
                editor.apply();

            }

            //Display the Model if it exists
            if (model.Model().length() == 0) {
                (mLayout.findViewById(R.id.EngineModel)).setVisibility(View.GONE);
            } else {
                (mLayout.findViewById(R.id.EngineModel)).setVisibility(View.VISIBLE);
                EngineModelText.setText(model.Model());
                editor.putString("Model", model.Model());
                editor.apply();
            }

            //Display the SerialNo if it exists
            if (model.SerialNo().length() == 0) {
                (mLayout.findViewById(R.id.EngineSerialNo)).setVisibility(View.GONE);
            } else {
                (mLayout.findViewById(R.id.EngineSerialNo)).setVisibility(View.VISIBLE);
                EngineSerialNoText.setText(model.SerialNo());
                editor.putString("Serial", model.SerialNo());
                editor.apply();
            }
        }
        // The software id is checked whether or not isAvailable is true, and its request is queued
        // on its own. A component can therefore have its id present and its software id still
        // missing, or the other way round.
        if (model == null || model.SoftwareId().length() == 0) {
            (mLayout.findViewById(R.id.EngineSoftwareId)).setVisibility(View.GONE);
            mPids.add(PIDDirectory.PID.EngineSoftwareId);
        } else {
            (mLayout.findViewById(R.id.EngineSoftwareId)).setVisibility(View.VISIBLE);
            EngineSoftwareIdText.setText(model.SoftwareId());
        }

        //Display the Table if there is something in it to show
        if (model != null && (model.Make().length() > 0 || model.Model().length() > 0 || model.SerialNo().length() > 0 ||
                model.SoftwareId().length() > 0)) {
            // The table is shown when any of its four strings is non-empty, even if isAvailable is
            // false.
            mLayout.findViewById(R.id.EngineTable).setVisibility(View.VISIBLE);
            displayTable = true;
        }

        //Display Cab Information
        mLayout.findViewById(R.id.CabTable).setVisibility(View.GONE);
        //Get the model for the cab
        model = null;
        if (coll != null) {
            model = coll.Cab();
        }
        // Check if the model is available
        if (model == null || !model.isAvailable) {
            // The cab section has no serial number row; only make, model and software id are
            // shown, although a cab serial number still counts toward showing the table.
            mPids.add(PIDDirectory.PID.CabId);
        } else {
            //Display the Make if it exists
            if (model.Make().length() == 0) {
                (mLayout.findViewById(R.id.CabMake)).setVisibility(View.GONE);
            } else {
                (mLayout.findViewById(R.id.CabMake)).setVisibility(View.VISIBLE);
                CabMakeText.setText(model.Make());
            }

            //Display the Model if it exists
            if (model.Model().length() == 0) {
                (mLayout.findViewById(R.id.CabModel)).setVisibility(View.GONE);
            } else {
                (mLayout.findViewById(R.id.CabModel)).setVisibility(View.VISIBLE);
                CabModelText.setText(model.Model());
            }
        }

        //Display the software if it exists
        if (model == null || model.SoftwareId().length() == 0) {
            (mLayout.findViewById(R.id.CabSoftwareId)).setVisibility(View.GONE);
            mPids.add(PIDDirectory.PID.CabSoftwareId);
        } else {
            (mLayout.findViewById(R.id.CabSoftwareId)).setVisibility(View.VISIBLE);
            CabSoftwareIdText.setText(model.SoftwareId());
        }

        //Display the Table if there is something in it to show
        if (model != null && (model.Make().length() > 0 || model.Model().length() > 0 ||
                model.SerialNo().length() > 0 || model.SoftwareId().length() > 0)) {
            mLayout.findViewById(R.id.CabTable).setVisibility(View.VISIBLE);
            displayTable = true;
        }

        //Display Transmission Information
        mLayout.findViewById(R.id.TransTable).setVisibility(View.GONE);
        //Get the model for the transmission
        model = null;
        if (coll != null) {
            model = coll.Transmission();
        }
        // Check if the model is available
        if (model == null || !model.isAvailable) {
            // Transmission handling follows the engine section: a missing or unavailable model
            // queues its id, and empty strings hide their rows.
            mPids.add(PIDDirectory.PID.TransId);
        } else {
            //Display the Make if it exists
            if (model.Make().length() == 0) {
                (mLayout.findViewById(R.id.TransMake)).setVisibility(View.GONE);
            } else {
                (mLayout.findViewById(R.id.TransMake)).setVisibility(View.VISIBLE);
                TransMakeText.setText(model.Make());
            }

            //Display the Model if it exists
            if (model.Model().length() == 0) {
                (mLayout.findViewById(R.id.TransModel)).setVisibility(View.GONE);
            } else {
                (mLayout.findViewById(R.id.TransModel)).setVisibility(View.VISIBLE);
                TransModelText.setText(model.Model());
            }

            //Display the SerialNo if it exists
            if (model.SerialNo().length() == 0) {
                (mLayout.findViewById(R.id.TransSerialNo)).setVisibility(View.GONE);
            } else {
                (mLayout.findViewById(R.id.TransSerialNo)).setVisibility(View.VISIBLE);
                TransSerialNoText.setText(model.SerialNo());
            }
        }

        //Display the Software if it exists
        if (model == null || model.SoftwareId().length() == 0) {
            (mLayout.findViewById(R.id.TransSoftwareId)).setVisibility(View.GONE);
            mPids.add(PIDDirectory.PID.TransSoftwareId);
        } else {
            (mLayout.findViewById(R.id.TransSoftwareId)).setVisibility(View.VISIBLE);
            TransSoftwareIdText.setText(model.SoftwareId());
        }

        //Display the Table if there is something in it to show
        if (model != null && (model.Make().length() > 0 || model.Model().length() > 0 ||
                model.SerialNo().length() > 0 || model.SoftwareId().length() > 0)) {
            mLayout.findViewById(R.id.TransTable).setVisibility(View.VISIBLE);
            displayTable = true;
        }

        //Display Brake Information
        mLayout.findViewById(R.id.BrakesTable).setVisibility(View.GONE);
        //Get the model for the brakes
        model = null;
        if (coll != null) {
            model = coll.Brakes();
        }
        // Check if the model is available
        if (model == null || !model.isAvailable) {
            // Brakes handling follows the same steps as the transmission section.
            mPids.add(PIDDirectory.PID.BrakesId);
        } else {
            //Display the Make if it exists
            if (model.Make().length() == 0) {
                (mLayout.findViewById(R.id.BrakesMake)).setVisibility(View.GONE);
            } else {
                (mLayout.findViewById(R.id.BrakesMake)).setVisibility(View.VISIBLE);
                BrakesMakeText.setText(model.Make());
            }

            //Display the Model if it exists
            if (model.Model().length() == 0) {
                (mLayout.findViewById(R.id.BrakesModel)).setVisibility(View.GONE);
            } else {
                (mLayout.findViewById(R.id.BrakesModel)).setVisibility(View.VISIBLE);
                BrakesModelText.setText(model.Model());
            }

            //Display the SerialNo if it exists
            if (model.SerialNo().length() == 0) {
                (mLayout.findViewById(R.id.BrakesSerialNo)).setVisibility(View.GONE);
            } else {
                (mLayout.findViewById(R.id.BrakesSerialNo)).setVisibility(View.VISIBLE);
                BrakesSerialNoText.setText(model.SerialNo());
            }
        }

        //Display the Software if it exists
        if (model == null || model.SoftwareId().length() == 0) {
            (mLayout.findViewById(R.id.BrakesSoftwareId)).setVisibility(View.GONE);
            mPids.add(PIDDirectory.PID.BrakesSoftwareId);
        } else {
            (mLayout.findViewById(R.id.BrakesSoftwareId)).setVisibility(View.VISIBLE);
            BrakesSoftwareIdText.setText(model.SoftwareId());
        }

        //Display the Table if there is something in it to show
        if (model != null && (model.Make().length() > 0 || model.Model().length() > 0 ||
                model.SerialNo().length() > 0 || model.SoftwareId().length() > 0)) {
            mLayout.findViewById(R.id.BrakesTable).setVisibility(View.VISIBLE);
            displayTable = true;
        }

        //Check if there is an error message and if there is show error information
        if (coll != null && coll.AdaptorErrorMessage().length() > 0) {
            // Any non-empty adaptor error message shows the error buttons; with a null collection
            // they stay hidden.
            ErrorLayout.setVisibility(View.VISIBLE);
        } else {
            ErrorLayout.setVisibility(View.GONE);
        }

        // When nothing could be shown, the layout and the progress dialog are left in whatever
        // state they were in.
        if (displayTable) {
            mLayout.setVisibility(View.VISIBLE);
            if(mProgress != null)
                mProgress.dismiss();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            // Only PGN data updates are handled; every other message type is ignored.
            switch (msg.what) {
                case IPacLinkControllerInterface.PACLINK_PGN_DATA_UPDATE:

                    IPacLinkControllerInterface.AdaptorPGNResponse response = (IPacLinkControllerInterface.AdaptorPGNResponse) msg.obj;

                    //PGN Data received from the adaptor
                    if (response.result == 1) {
                        // A result of 1 means PGN data arrived and the widgets are updated from
                        // the collection. A result of 2 is a status report and is only logged.
                        Log.d(TAG, "Handle Message = PACLINK_DATA_UPDATE_AVAILABLE , " + "PGN =" + response.pgn + ", Source = " + response.source);
                        upDateInfo(response.pgn, response.source);
                        // With an adaptor of version 1, each data reply resends the request for
                        // whatever is still missing. This happens only while the shared trialCount
                        // stays below 3, so the first two replies can trigger a resend and later
                        // ones do not.
                        if (mPacLink.getAdaptorVersion() == 1) {
                            trialCount++;
                            if (trialCount < 3 && mPacLink.getAppMode() == IPacLinkControllerInterface.APP_MODE_RUNNING) {
                                if( mPids.size() >= 0){
                                    startInfoDataStream();
                                }
                            }
                        }
                    }
                    //Adaptor Status message
                    else if (response.result == 2) {
                        // For status messages, response.value carries the error code, which is
                        // written to the log only.
                        Log.d(TAG, "Handle Message = PACLINK_STATUS_UPDATE_AVAILABLE , " + "PGN = " + response.pgn + ", Source = " + response.source
                                + ", Error = " + response.value);
                    }
                    break;
                default: {
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception while handling the message is shown to the user as a toast with its
            // message text instead of being thrown further.
            toast(e.getMessage());
        }
    }

    /**
     * Updates the widgets for the single PGN that just arrived, reading the value from the
     * collection instead of the message, and removes the answered item from mPids. A PGN outside
     * the three known ones returns without changing visibility.
     */
    private void upDateInfo(int pgn, int source) {
        Log.d(TAG, "upDateInfo = " + pgn + ", source=" + source);
        //Check what message was received and update the relevant widgets
        if (pgn == PGNDirectory.PGNs.VehicleId.getValue()) {
            // With a null collection, nothing is updated, but the layout is still made visible and
            // the dialog dismissed below.
            if (getPGNRCollection() != null) {
                EngineVINText.setText(getPGNRCollection().VIN());
                editor.putString("VIN", getPGNRCollection().VIN()).apply();
                // Removing the item means later refreshes no longer ask for the VIN; removing an
                // item that is not in the list has no effect.
                mPids.remove(PIDDirectory.PID.VIN);
            }
        } else if (pgn == PGNDirectory.PGNs.ComponentId.getValue()) {
            Identification model = null;
            if (getPGNRCollection() != null) {
                // Component data is looked up by the source address of the reply; a null result
                // ends the update without showing anything.
                model = getPGNRCollection().ComponentInformation(source);
            }
            if (model == null) {
                return;
            }
            // The component's table and its text views are made visible whatever the string
            // contents, so a reply with empty strings still shows the table. A source that is none
            // of the four known components changes no widgets.
            if (source == Source.Engine) {
                (mLayout.findViewById(R.id.EngineTable)).setVisibility(View.VISIBLE);
                EngineMakeText.setText(model.Make());
                mLayout.findViewById(R.id.EngineMakeText).setVisibility(View.VISIBLE);
                EngineModelText.setText(model.Model());
                mLayout.findViewById(R.id.EngineModelText).setVisibility(View.VISIBLE);
                EngineSerialNoText.setText(model.SerialNo());
                mLayout.findViewById(R.id.EngineSerialNoText).setVisibility(View.VISIBLE);
                mPids.remove(PIDDirectory.PID.EngineId);
            } else if (source == Source.Cab) {
                (mLayout.findViewById(R.id.CabTable)).setVisibility(View.VISIBLE);
                CabMakeText.setText(model.Make());
                mLayout.findViewById(R.id.CabMakeText).setVisibility(View.VISIBLE);
                CabModelText.setText(model.Model());
                mLayout.findViewById(R.id.CabModelText).setVisibility(View.VISIBLE);
                mPids.remove(PIDDirectory.PID.CabId);
            } else if (source == Source.Transmission) {
                (mLayout.findViewById(R.id.TransTable)).setVisibility(View.VISIBLE);
                TransMakeText.setText(model.Make());
                mLayout.findViewById(R.id.TransMakeText).setVisibility(View.VISIBLE);
                TransModelText.setText(model.Model());
                mLayout.findViewById(R.id.TransModelText).setVisibility(View.VISIBLE);
                TransSerialNoText.setText(model.SerialNo());
                mLayout.findViewById(R.id.TransSerialNoText).setVisibility(View.VISIBLE);
                mPids.remove(PIDDirectory.PID.TransId);

            } else if (source == Source.Brakes) {
                (mLayout.findViewById(R.id.BrakesTable)).setVisibility(View.VISIBLE);
                BrakesMakeText.setText(model.Make());
                mLayout.findViewById(R.id.BrakesMakeText).setVisibility(View.VISIBLE);
                BrakesModelText.setText(model.Model());
                mLayout.findViewById(R.id.BrakesModelText).setVisibility(View.VISIBLE);
                BrakesSerialNoText.setText(model.SerialNo());
                mLayout.findViewById(R.id.BrakesSerialNoText).setVisibility(View.VISIBLE);
                mPids.remove(PIDDirectory.PID.BrakesId);
            }
        } else if (pgn == PGNDirectory.PGNs.SoftwareId.getValue()) {
            String SoftwareId = null;
            if (getPGNRCollection() != null) {
                // The software id is read from the component's Identification for this source; a
                // null software id ends the update early.
                SoftwareId = getPGNRCollection().ComponentInformation(source).SoftwareId();
            }
            if (SoftwareId == null) {
                return;
            }
            // Both the row and its text view are made visible here, because displayInformations
            // may have hidden the row earlier.
            if (source == Source.Engine) {
                mLayout.findViewById(R.id.EngineSoftwareId).setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.EngineSoftwareIdText).setVisibility(View.VISIBLE);
                EngineSoftwareIdText.setText(SoftwareId);
                mPids.remove(PIDDirectory.PID.EngineSoftwareId);
            } else if (source == Source.Cab) {
                mLayout.findViewById(R.id.CabSoftwareId).setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.CabSoftwareIdText).setVisibility(View.VISIBLE);
                CabSoftwareIdText.setText(SoftwareId);
                mPids.remove(PIDDirectory.PID.CabSoftwareId);

            } else if (source == Source.Transmission) {
                mLayout.findViewById(R.id.TransSoftwareId).setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.TransSoftwareIdText).setVisibility(View.VISIBLE);
                TransSoftwareIdText.setText(SoftwareId);
                mPids.remove(PIDDirectory.PID.TransSoftwareId);

            } else if (source == Source.Brakes) {
                mLayout.findViewById(R.id.BrakesSoftwareId).setVisibility(View.VISIBLE);
                mLayout.findViewById(R.id.BrakesSoftwareIdText).setVisibility(View.VISIBLE);
                BrakesSoftwareIdText.setText(SoftwareId);
                mPids.remove(PIDDirectory.PID.BrakesSoftwareId);
            }
        } else {
            return;
        }
        // Reached after any of the three known PGNs, even when the source matched no component.
        mLayout.setVisibility(View.VISIBLE);
        if(mProgress != null)
            mProgress.dismiss();
    }

    @Override
    public Bitmap getCaptureBitmap() {
        // Returns null when the screen is hidden, when the scroll view is not found, or when any
        // step throws.
        ScrollView v = null;
        Bitmap resultBitmap = null;

        Log.d(TAG, "getCaptureBitmap << ");
        try {

            // A hidden layout has nothing to capture, so the app mode is logged and null is
            // returned.
            if (mLayout.getVisibility() != View.VISIBLE) {
                Log.d(TAG, "getCaptureBitmap returning<< " + mPacLink.getAppMode());
                return resultBitmap;
            }

            v = (ScrollView) mLayout.findViewById(R.id.info_scrollview);
            if (v == null) {
                Log.e(TAG, "getCaptureBitmap : Unexpected error null value");
                return resultBitmap;
            }
            // The measure below uses the current width exactly and leaves the height unspecified,
            // so the measured height follows the full content rather than the visible part of the
            // screen.
            v.setDrawingCacheEnabled(true);

            // Force a measure
            v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Force a layout
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());

            // Create the bitmap
            Bitmap bm = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(),
                    Bitmap.Config.ARGB_8888);

            // Create a canvas that it can draw into
            Canvas bigcanvas = new Canvas(bm);
            // The canvas is filled with white first so any transparent parts of the views come out
            // white in the bitmap. The bitmap itself uses 4 bytes per pixel; for example, a width
            // of 1080 and a content height of 2400 need 10,368,000 bytes. A measured width or
            // height of zero makes Bitmap.createBitmap throw, and the catch below then returns
            // null.
            bigcanvas.drawColor(Color.WHITE);
            // Draw the view into the canvas
            v.draw(bigcanvas);

            // The result is assigned only after drawing has finished, so an exception part-way
            // through returns null rather than a half-drawn bitmap.
            resultBitmap = bm;
        } catch (Exception e) {
            Log.e(TAG, "getCaptureBitmap : Unexpected exception = " + e.getMessage());
        }
        return resultBitmap;
    }
}
