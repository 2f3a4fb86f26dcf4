/*
 * Hosts the app's main screen. It builds a fixed bar of navigation buttons, swaps fragment screens
 * into one container, and turns the controller's connection-state messages into status text,
 * button states and a preload progress bar. Controller events arrive on mUIThreadHandler, which
 * updates the activity's own UI and then passes each message on to the current screen, if there is
 * one. Startup runs onCreate (theme, views, home screen) and then onResume; on first showing,
 * onResume either shows a disclaimer or starts connecting. From API 23, coarse location permission
 * gates connecting. Menu actions write a PDF trip report, post vehicle XML to a remote endpoint,
 * and open credential and purchase dialogs whose visibility follows the billing subscription
 * state.
 */
package com.dranobex.paclink.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.dranobex.paclink.PaclinkApplication;
import com.dranobex.paclink.billing.DecisivPurchaseDialogCallback;
import com.dranobex.paclink.billing.DecisivPurchaseDialogFragment;
import com.dranobex.paclink.billing.PurchaseError;
import com.dranobex.paclink.billing.PurchaseQueryCallback;
import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.helper.Helper;
import com.dranobex.paclink.ui.R;
import com.dranobex.paclink.view.PDFReport;
import com.dranobex.paclink.view.PersistentStorage;
import com.dranobex.paclink.view.ScreenFactory;
import com.dranobex.paclink.view.dialogs.DecisivAuthDialogPreference;
import com.dranobex.paclink.view.dialogs.PaclinkDialog;
import com.dranobex.paclink.view.dialogs.ProgressDialog;
import com.dranobex.paclink.view.screens.DetailFaultView;
import com.dranobex.paclink.view.screens.FaultsView;
import com.dranobex.paclink.view.screens.GaugesView;
import com.dranobex.paclink.view.screens.InformationView;
import com.dranobex.paclink.view.screens.SettingsView;
import com.dranobex.paclink.view.screens.SuperScreen;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Call;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The activity is its own touch, click and preference-change listener, so all six bar buttons and
 * the default shared preferences call back into this one instance.
 */
@SuppressWarnings("deprecation")
public class DranobexActivity extends Activity implements View.OnTouchListener, View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener
{

    final static String ITEM_SKU_YEARLY = "test_fc_100_00";
    final static String ITEM_SKU_MONTHLY = "test_fc_100_02";
    final static String ITEM_SKU_WEEKLY = "test_fc_100_03";

    /**
     * Fragment tag under which progressDialog is shown while the vehicle-data upload in
     * sendToDecisiv is in flight.
     */
    private final String PROGRESS_TAG = "PROGRESS_TAG";

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    DetailFaultView detailFaultView;
    private ProgressDialog progressDialog;
    private RelativeLayout mContainer;
    /**
     * Loaded by getProperty from the paclink.prop asset on the first call and reused for every
     * later lookup.
     */
    private Properties mProperties;
    public final String TAG = "Dranobex - Paccaractivity";
    private final boolean DEBUG = false; // change this for logging
    /**
     * Message code that onBackPressed posts to mUIThreadHandler four seconds after the first back
     * press, to close the double-press window. It must differ from every other message code the
     * handler switches on.
     */
    private final int RESET_BACK_PRESS = 193;
    private IPacLinkControllerInterface mController;
    private PaclinkDialog mAlertManager;
    public static final int REQUEST_NONE = 0x00AB;
    private PersistentStorage mPersistentStorage;
    /**
     * Stays true until the first Connected state is seen. It chooses demo or offline wording for
     * the status text and no-adapter alert, and the report menu icon. Only EndApplication sets it
     * back to true.
     */
    private boolean mAtDemo;
    /**
     * Only the disclaimer button's click handler clears this. While it is true, each onResume
     * takes the first-showing path (disclaimer or fresh connect) instead of the reconnect path.
     */
    private boolean mAtFirstShowupAutoConnect;
    private TextView mStatusText;
    private LinearLayout mButtonLayout;
    /**
     * Shown behind detail screens opened from the button bar and hidden again whenever the home
     * screen is restored.
     */
    public RelativeLayout mBlackBackgroundScreen;
    /**
     * Container whose id is the target of every fragment replace, both in setScreen and for the
     * settings view.
     */
    public LinearLayout mFragmentView;
    public Button mInfoButton;
    public Button mGaugeButton;
    public Button mFaultButton;
    public Button mSettingsButton;
    public Button mCaptureButton;
    public Button mConnectButton;
    /**
     * The screen last passed to setScreen. It receives every handler message after the activity's
     * own handling, and is read by onResume's home check and by the capture button.
     */
    private SuperScreen mCurrentScreen;
    /**
     * mWidth, mHeight and mDensity are filled from the display metrics in onCreate before
     * applyTheme reads them to choose a size bucket.
     */
    private int mWidth;
    private int mHeight;
    private float mDensity;
    private LinearLayout mProgressBarLayout;
    private TextView mProgressBarText;
    private TextView mProgressWheeltext;

    private ProgressBar mProgressbar;
    /**
     * Percentage currently shown on the preload progress bar and wheel text, from 0 up to 100.
     */
    private int mProgressStatus;
    /**
     * Upper bound the per-update progress ticks may reach. It is taken from arg2 of the previous
     * Preloading state message, so each new message first moves the display up to the old bound.
     */
    private int mProgressStopIndex;

    /**
     * Last status string chosen by modifyUIBasedOnConnectionState. For a Disconnected state during
     * demo, the previous value is kept and shown again.
     */
    private String mStatus = "";
    private final int FIRMWARE_UPGRADE_TIMEOUT = 194; // firmware upgrade timeout message
    /**
     * Set by the first PGN data update during preload. If preload reports 100 or more while this
     * is still false, the CAN-unavailable message is shown.
     */
    private boolean mPreLoadDataCollected;
    /**
     * Request code shared by the storage permission request in onTripReportClicked and its branch
     * in onRequestPermissionsResult.
     */
    public static final int WRITE_EXTERNAL_STORAGE_CODE = 1900;
    public boolean isTripReportStarted = false;

    /**
     * Request code for the coarse location prompt made from the disclaimer button. A grant
     * reported under this code starts the connection.
     */
    private final int PERMISSION_REQUEST_COARSE_LOCATION = 1;
    private final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 100;
    protected boolean mSubScribedTruckFaultCodes = false;
    public Context mAppContext;

    /**
     * Screen-size bucket written by applyTheme. It is static, so it holds the value from the most
     * recent activity creation.
     */
    public static Themes mTheme;

    /**
     * Shows the disclaimer at index 0 of the status wall and wires its button to dismiss it and
     * begin connecting. The view is only inflated when the wall does not already contain one, so
     * calling this twice does not stack two copies. onResume calls it after a 2000 ms delay on the
     * first showing.
     */
    private void runDisclaimerView(ViewGroup container)
    {
        final RelativeLayout mParent = (RelativeLayout) container.findViewById(R.id.transparentStatusWall);
        if (mParent == null)
        {
            Log.e(TAG, "R.id.transparentStatusWall missing in xml");
        }
        if (mParent != null)
        {
            if (mParent.findViewById(R.id.disclaimer_view) == null)
            {
                View disclaimerView =
                        getLayoutInflater().inflate(R.layout.disclaimer_view, container,
                                false);
                mParent.addView(disclaimerView, 0);
            }
        }

        mParent.findViewById(R.id.disclaimer_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Removes the child at index 0, which is the disclaimer because it was inserted
                // there; adding other views at index 0 of this wall would break the dismissal.
                mParent.removeViewAt(0);
                // Clearing the flag sends later onResume calls down the reconnect path, so the
                // disclaimer is not offered again for this activity instance.
                mAtFirstShowupAutoConnect = false;
                initialiseFixedButtons();
                // Runtime permissions start at API 23. Below that the connect call is made at
                // once; from API 23 it waits for coarse location, and when that has to be
                // requested, onRequestPermissionsResult makes the call instead.
                boolean res = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

                if (!res)
                {
                    mController.setListenerAndConnect(DranobexActivity.this, mUIThreadHandler, true);
                }
                else
                {
                    if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    {
                        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                    else
                    {
                        mController.setListenerAndConnect(DranobexActivity.this, mUIThreadHandler,
                                true);
                    }
                }
            }
        });
    }


    /**
     * Routes permission results by request code and only inspects grantResults[0]. A denial does
     * nothing and shows no message. For the storage request, index 0 is the write permission;
     * onTripReportClicked re-checks both write and read when it runs again, so a partial grant
     * leads to another request.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_COARSE_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d(TAG, "coarse location permission granted");
                    mController.setListenerAndConnect(this, mUIThreadHandler, true);
                }
                break;
            case WRITE_EXTERNAL_STORAGE_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    onTripReportClicked();
                }
                break;
        }
    }

    /**
     * Returns the value for key from the bundled properties asset, loading it once. A key absent
     * from the file gives null from Properties.getProperty. An IOException while opening or
     * loading gives "", and because mProperties has already been assigned, later calls do not
     * retry the load. The PIN lookups used by the handler and the menu go through here with
     * "defaultPIN".
     */
    private String getProperty(String key, Context context)
    {
        String value = "";
        try
        {
            if (mProperties == null)
            {
                mProperties = new Properties();
                AssetManager assetManager = context.getAssets();
                InputStream inputStream = assetManager.open("paclink.prop");
                mProperties.load(inputStream);

            }
            value = mProperties.getProperty(key);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * Set-up order matters. Display metrics must be read before applyTheme, the theme must be set
     * before setContentView inflates the layout, and initViews must find mFragmentView before
     * setScreen can replace into it.
     */
    @SuppressWarnings("unused")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The dialog is non-cancelable, so only the dismiss calls in sendToDecisiv's result paths
        // close it.
        progressDialog = new ProgressDialog();
        progressDialog.setCancelable(false);
        mPersistentStorage = PersistentStorage.get(this);

        if(getProperty("firebaseAnalytics",this).equals("YES")) {
        }

        // Both flags start true: the activity is in demo until the first Connected state, and the
        // first onResume takes the first-showing path.
        mAtDemo = true;
        mAtFirstShowupAutoConnect = true;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
        mDensity = metrics.density;

        // setTheme has to run before setContentView for the chosen style to affect the inflated
        // views.
        setTheme(applyTheme());

        setContentView(R.layout.paclink);
        final ActionBar actionBar = getActionBar();
        ColorDrawable bgColor = new ColorDrawable(getResources().getColor(R.color.paclink_logo_theme_color));
        actionBar.setBackgroundDrawable(bgColor);
        actionBar.show();

        mAppContext = getApplicationContext();

        mContainer = (RelativeLayout) findViewById(R.id.paclinckMainActivity);
        // The controller comes from ControllerFactory. The alert manager is given the same handler
        // that later receives controller messages.
        mController = ControllerFactory.getPaclinkController(this);
        mAlertManager = new PaclinkDialog(this, mUIThreadHandler);

        // initViews fails when the button bar or the progress layout is missing from the layout.
        // In that case only an error is logged and no home screen is installed.
        boolean initViewResult = initViews(mContainer);
        if (!initViewResult)
        {
            Log.e(TAG, "FATAL ERROR <<");
        }
        else
        {
            // android.R.id.home is the key ScreenFactory uses for the home screen. It is the same
            // id the action bar's up button delivers to onOptionsItemSelected.
            setScreen(ScreenFactory.createFragment(android.R.id.home, mController));
            // Posted rather than run inline, so it runs on a later pass of the main loop.
            // mProgressStatus is still 0 at this point, so the bar starts empty.
            mUIThreadHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    mProgressbar.setProgress(mProgressStatus);
                }
            });
        }
    }

    /**
     * Purchases are queried again on every resume, and the menu is rebuilt when the query returns,
     * because onCreateOptionsMenu reads hasActiveSubscription. The preference listener registered
     * here is removed again in onPause.
     */
    public synchronized void onResume()
    {
        PaclinkApplication.getInstance().billingManager.checkForPurchases(this, new PurchaseQueryCallback() {
            @Override
            public void queryReturned(@Nullable Purchase activeSubscription) {
                invalidateOptionsMenu();
            }
        });
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
        // First showing: if DisclaimerWarning(true) returns true, the disclaimer appears after 2
        // s; otherwise the buttons are reset and a connection starts with true. Later resumes
        // refresh the home UI and reconnect with false.
        if (mAtFirstShowupAutoConnect)
        {
            if (mPersistentStorage.DisclaimerWarning(true))
            {
                mUIThreadHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        runDisclaimerView(mContainer);
                    }
                }, 2000);
            }
            else
            {
                initialiseFixedButtons();
                mController.setListenerAndConnect(DranobexActivity.this, mUIThreadHandler, true);
            }
        }
        else
        {
            // Tells whether the home screen is showing by comparing its name with the home string
            // resource. It relies on mCurrentScreen having been set by onCreate's setScreen call.
            if (mCurrentScreen.getName().equals(getResources().getString(R.string.home)))
            {
                modifyUIBasedOnConnectionState(mController.getConnectionState());
            }
            mController.setListenerAndConnect(DranobexActivity.this, mUIThreadHandler, false);
        }
    }

    /**
     * Unregisters the listener that onResume registered, so preference changes made while paused
     * are not delivered here.
     */
    @Override
    public synchronized void onPause()
    {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(this)
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Restores the home screen: the current fragment is removed, a fresh home screen replaces the
     * container, the buttons are reset, and Connect replaces Capture. The up button and a refused
     * Bluetooth-enable request both land here. Any exception is only printed, which can leave the
     * UI part-way updated.
     */
    private void showHomeScreen()
    {
        try
        {
            // The home screen shows no up arrow; onClick turns it back on when a detail or
            // settings screen is opened.
            getActionBar().setDisplayHomeAsUpEnabled(false);
            getActionBar().setTitle("PACLink");
            mBlackBackgroundScreen.setVisibility(View.GONE);
            if (mCurrentScreen != null)
            {
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.remove(mCurrentScreen);
                transaction.commit();
            }
            setScreen(ScreenFactory.createFragment(android.R.id.home, mController));
            mBlackBackgroundScreen.setVisibility(View.GONE);

            initialiseFixedButtons();
            modifyUIBasedOnConnectionState(mController.getConnectionState());
            mCaptureButton.setVisibility(View.GONE);
            mConnectButton.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * When Connected, the Connect button turns white, selected and non-clickable, so it cannot
     * start another connect. Every other state makes it clickable again with black text and the
     * connecticon_selected drawable.
     */
    private void handleButtonLayoutOnStateChange(IPacLinkControllerInterface.ConnectionStates state)
    {
        if (state == IPacLinkControllerInterface.ConnectionStates.Connected)
        {
            mConnectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.connecticon, 0, 0);
            mConnectButton.setTextColor(0xFFFFFFFF);
            mConnectButton.setClickable(false);
            mConnectButton.setSelected(true);
        }
        else
        {
            mConnectButton.setTextColor(0xFF000000);
            mConnectButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.connecticon_selected, 0, 0);
            mConnectButton.setClickable(true);
            mConnectButton.setSelected(false);
        }
    }

    /**
     * Maps a controller state code to status text, progress layout and button bar visibility. For
     * example, Connecting hides the bar, shows the connecting string and returns early. Connected
     * hides the progress layout, shows the bar and ends demo mode. NotConnected shows the demo or
     * offline text depending on mAtDemo.
     */
    private void modifyUIBasedOnConnectionState(int code)
    {
        switch (IPacLinkControllerInterface.ConnectionStates.forValue(code))
        {
            case Preloading:
                if (mProgressBarLayout != null)
                {
                    mProgressBarLayout.setVisibility(View.VISIBLE);
                }
                mStatus = getResources().getString(R.string.preLoading_status);
                break;
            // The three in-progress states hide the button bar, so no screen can be opened while
            // the link is being set up. The inner switch picks the text and returns before the
            // shared setText at the end.
            case Discovering:
            case Connecting:
            case Initializing:
                mButtonLayout.setVisibility(View.GONE);
                switch (IPacLinkControllerInterface.ConnectionStates.forValue(code))
                {
                    case Discovering:
                        mStatus = getResources().getString(R.string.discovering_status);
                        mStatusText.setText(mStatus);
                        mStatusText.setVisibility(View.VISIBLE);
                        return;
                    case Connecting:
                        mStatus = getResources().getString(R.string.connecting_status);
                        mStatusText.setText(mStatus);
                        mStatusText.setVisibility(View.VISIBLE);
                        return;
                    case Initializing:
                        mStatus = getResources().getString(R.string.initialising_status);
                        mStatusText.setText(mStatus);
                        mStatusText.setVisibility(View.VISIBLE);
                        return;
                }
                mStatusText.setText(mStatus);
                mStatusText.setVisibility(View.VISIBLE);
                return;
            case Connected:
                mStatus = getResources().getString(R.string.connected_status);
                // The first Connected state ends demo mode for the rest of this activity's life,
                // so later NotConnected states show offline instead of demo.
                if (mAtDemo)
                {
                    mAtDemo = false;
                }
                if (mProgressBarLayout != null)
                {
                    mProgressBarLayout.setVisibility(View.GONE);
                }
                if (mButtonLayout != null)
                {
                    mButtonLayout.setVisibility(View.VISIBLE);
                }
                handleButtonLayoutOnStateChange(IPacLinkControllerInterface.ConnectionStates.forValue(code));
                // The menu is rebuilt because onCreateOptionsMenu uses mAtDemo to choose the
                // report icon.
                invalidateOptionsMenu();
                break;
            case NotConnected:
                if (mAtDemo)
                {
                    mStatus = getResources().getString(R.string.demo_status);
                }
                else
                {
                    mStatus = getResources().getString(R.string.offline_status);
                }
                if (mButtonLayout != null)
                {
                    mButtonLayout.setVisibility(View.VISIBLE);
                }
                handleButtonLayoutOnStateChange(IPacLinkControllerInterface.ConnectionStates.forValue(code));
                break;
            // While still in demo, Disconnected leaves mStatus as it was, so the previous text is
            // shown again. The button bar's visibility is left unchanged in both cases.
            case Disconnected:
                if (!mAtDemo)
                {
                    mStatus = getResources().getString(R.string.offline_status);
                }
                handleButtonLayoutOnStateChange(IPacLinkControllerInterface.ConnectionStates.forValue(code));
                break;
            // Any code that forValue maps to no listed state shows the offline text.
            default:
                mStatus = getResources().getString(R.string.offline_status);
                break;
        }
        // Every case that breaks instead of returning ends here, so the chosen text is always
        // written and made visible.
        mStatusText.setText(mStatus);
        mStatusText.setVisibility(View.VISIBLE);
    }

    /**
     * Both branches use the no-adapter title. The message says no adapter was found if the app
     * never connected, or that the connection was lost if it had.
     */
    private void handleOfflineMode()
    {
        if (mAtDemo)
        {
            mAlertManager.ShowAlert((String) getResources().getText(R.string.no_adapter),
                    (String) getResources().getText(R.string.no_adapter_msg));
        }
        else
        {
            mAlertManager.ShowAlert((String) getResources().getText(R.string.no_adapter),
                    (String) getResources().getText(R.string.lost_connection));
        }

    }

    /**
     * Only a status of exactly 0 raises the CAN-unavailable alert; any other value is ignored.
     */
    private void handleCanStatus(int statusCode)
    {
        if (statusCode == 0)
        {
            mAlertManager.ShowAlert((String) getResources().getText(R.string.can_unavailable));
        }
    }

    /**
     * A Handler built with no Looper uses the looper of the thread that creates it. This field is
     * set up while the activity object is built on the main thread, so every callback runs there.
     * HandlerLeak is suppressed because the anonymous subclass holds a reference to the activity.
     */
    @SuppressLint("HandlerLeak")
    private Handler mUIThreadHandler = new Handler()
    {
        // Handles controller and internal messages, then passes every message to the current
        // screen. Any exception, including a ClassCastException from a mistyped obj, is printed
        // and swallowed, and in that case the message is not passed on.
        public synchronized void handleMessage(Message nMessage)
        {
            try
            {
                switch (nMessage.what)
                {
                    case IPacLinkControllerInterface.PACLINK_CONNECTION_STATE_CHANGE:
                        // The UI is first synced to the new state in arg1, and then state-specific
                        // alerts or side effects follow.
                        modifyUIBasedOnConnectionState(nMessage.arg1);

                        if (nMessage.arg1 == IPacLinkControllerInterface.ConnectionStates.Disconnected.getValue())
                        {
                            mAlertManager.ShowAlert(getResources().getString(R.string.no_adapter),
                                    getResources().getString(R.string.adapter_disconnected));
                        }
                        else if (nMessage.arg1 == IPacLinkControllerInterface.ConnectionStates.Discovering.getValue())
                        {
                            //prompt for the pin number!
                            mAlertManager.ShowQuickMessage(getResources().getString(R.string.defaultPINText) + getProperty("defaultPIN", mAppContext));
                        }
                        else if (nMessage.arg1 == IPacLinkControllerInterface.ConnectionStates.Connected.getValue())
                        {
                            // On Connected, the static state held by InformationView, GaugesView
                            // and FaultsView is cleared through their deInit methods.
                            ClearScreenResources();
                        }
                        else if (nMessage.arg1 == IPacLinkControllerInterface.ConnectionStates.Preloading.getValue())
                        {
                            // A Preloading message is acted on only if the controller still
                            // reports Preloading when it is handled, so a late one arriving after
                            // the state moved on is ignored.
                            if (mController.getConnectionState() == IPacLinkControllerInterface.ConnectionStates.Preloading.getValue())
                            {
                                if (mProgressBarText != null)
                                {
                                    // The display first jumps to the previous stop index, and the
                                    // new bound from arg2 is stored last. Example: messages with
                                    // arg2 30 and then 60. On the second one, the status becomes
                                    // 30, the wheel shows "30%", and the stop becomes 60. Later
                                    // PGN updates then tick 31, 32 … up to 60, one per update.
                                    mProgressStatus = mProgressStopIndex;
                                    // preload finished without any data collected
                                    if (nMessage.arg2 >= 100 && !mPreLoadDataCollected)
                                    {
                                        mAlertManager.ShowMessage((String) getResources().getText(R.string.can_unavailable));
                                    }
                                    // Values of 100 or more are not written to the wheel or the
                                    // bar here.
                                    if (mProgressStatus < 100)
                                    {
                                        mProgressWheeltext.setText(Integer.toString(mProgressStatus) + "%");
                                        mUIThreadHandler.post(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                mProgressbar.setProgress(mProgressStatus);
                                            }
                                        });

                                    }
                                    mProgressStopIndex = nMessage.arg2;
                                }
                            }
                        }
                        break;
                    case IPacLinkControllerInterface.BLUETOOTH_STATE_CHANGE:
                        handleBluetoothStateChange(nMessage.arg1);
                        break;
                    // Arrives four seconds after the first back press and ends the window in which
                    // a second press exits.
                    case RESET_BACK_PRESS:
                        backPressCount = 0;
                        break;
                    case IPacLinkControllerInterface.PACLINK_APP_MODE_CHANGE:
                        // Both the offline and the ready-to-run app modes show the no-adapter
                        // alert.
                        if (nMessage.arg1 == IPacLinkControllerInterface.APP_MODE_OFFLINE || nMessage.arg1 == IPacLinkControllerInterface.APP_MODE_READY_TO_RUN)
                        {
                            handleOfflineMode();
                        }
                        break;
                    case IPacLinkControllerInterface.PACLINK_ERROR_MESSAGE:
                        // The controller's error text is shown, and then the UI is resynced from
                        // the controller's current state, since this message carries no state.
                        mAlertManager.ShowMessage(mController.ErrorMessage());
                        modifyUIBasedOnConnectionState(mController.getConnectionState());
                        break;
                    case IPacLinkControllerInterface.PACLINK_PGN_DATA_UPDATE: // preload progress

                        // Each data update during preload moves the progress up by one, never past
                        // the current stop index or 100, with a click sound for each step.
                        // mPreLoadDataCollected is set even when the cap stops the step.
                        if (mController.getConnectionState() == IPacLinkControllerInterface.ConnectionStates.Preloading.getValue())
                        {
                            if (mProgressBarText != null)
                            {
                                mPreLoadDataCollected = true;
                                if ((mProgressStatus < mProgressStopIndex) && (mProgressStatus < 100))
                                {
                                    mProgressStatus++;
                                    mProgressWheeltext.setText(Integer.toString(mProgressStatus) + "%");
                                    mProgressBarText.playSoundEffect(SoundEffectConstants.CLICK);
                                    mUIThreadHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            mProgressbar.setProgress(mProgressStatus);
                                        }
                                    });

                                }
                            }
                        }
                        break;
                    case IPacLinkControllerInterface.PACLINK_DEVICE_INFO_UPDATE_CAN:
                        // The outer case and the first inner case share the CAN constant, and arg1
                        // selects the subtype. obj must be an Integer for CAN status and a String
                        // for adaptor name or code, which are saved to persistent storage.
                        switch (nMessage.arg1)
                        {
                            case IPacLinkControllerInterface.PACLINK_DEVICE_INFO_UPDATE_CAN:
                                handleCanStatus((Integer) nMessage.obj);
                                break;
                            case IPacLinkControllerInterface.PACLINK_DEVICE_INFO_UPDATE_ADAPTOR_NAME:
                                mPersistentStorage.deviceSecurityName((String) nMessage.obj);
                                break;
                            case IPacLinkControllerInterface.PACLINK_DEVICE_INFO_UPDATE_ADAPTOR_CODE:
                                mPersistentStorage.deviceSecurityCode((String) nMessage.obj);
                                break;
                        }
                        break;
                    // Posted by onSharedPreferenceChanged after the adaptor version changes. The
                    // forwarding below lets the current screen react to it as well.
                    case ScreenFactory.PACLINK_ADAPTOR_CHOICE_CHANGED:
                        mAlertManager.ShowMessage(getString(R.string.adaptor_changed_text));
                        break;
                    default:
                        break;
                }
                // Forwarding happens after the activity's own handling and for every message kind,
                // including RESET_BACK_PRESS and unmatched codes.
                if (mCurrentScreen != null)
                {
                    mCurrentScreen.handleMessage(nMessage);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * 0 means no recent back press and 1 means one press inside the four-second window.
     * onBackPressed and RESET_BACK_PRESS are the only writers.
     */
    private int backPressCount = 0;

    /**
     * Rebuilt after every invalidateOptionsMenu: after the purchase query in onResume, on
     * Connected, and after a successful purchase. The report item gets its active icon once demo
     * ends and is removed below KitKat. The subscription group and the purchase item are shown in
     * turn, never both.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.option_menu_home, menu);
        if (!mAtDemo)
        {
            MenuItem item = menu.findItem(R.id.mReport);
            item.setIcon(R.drawable.report_is_active);

        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            menu.removeItem(R.id.mReport);
        }

        boolean hasDecivSub = PaclinkApplication.getInstance().billingManager.hasActiveSubscription();
        menu.setGroupVisible(R.id.decisiv_group, hasDecivSub);
        menu.findItem(R.id.purchaseDecisiv).setVisible(!hasDecivSub);
        return true;
    }

    /**
     * Items handled here return true; anything else goes to super. The up button arrives as
     * android.R.id.home and restores the home screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.mDefaultCode:
                mAlertManager.ShowAlert(getResources().getString(R.string.defaultPINText), getProperty("defaultPIN", mAppContext));
                break;
            case R.id.mReport:
            case R.id.mReportExtra:
                onTripReportClicked();
                break;
            case android.R.id.home:
                showHomeScreen();
                break;
            case R.id.decisivCredentials:
                showDecisivCredentialsDialog();
                break;
            case R.id.purchaseDecisiv:
                showDecisivPurchaseDialog();
                break;
            case R.id.mSendToDecisiv:
                sendToDecisiv();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Month-day-year-hour-minute in the US locale, used for the report file name and the upload
     * timestamps. Its resolution is one minute, so two reports made in the same minute share a
     * file name, and createNewFile is skipped for the existing file.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yy-HH-mm", Locale.US);

    /**
     * Produces a PDF report under Documents/DRANOBEX and opens it. From API 23 it first needs
     * write and read storage permission; if either is missing it requests both and returns, and
     * onRequestPermissionsResult calls back in after a grant. The report also needs a live
     * connection or offline app mode.
     */
    public void onTripReportClicked()
    {

        // Runtime storage permissions are requested from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if ((checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        WRITE_EXTERNAL_STORAGE_CODE);
                return;
            }
        }
        // A report is allowed when connected, or when the app mode is offline even without a
        // connection.
        boolean connectedState = (mController.getConnectionState() == IPacLinkControllerInterface.ConnectionStates.Connected.getValue()) || (mController.getAppMode() == IPacLinkControllerInterface.APP_MODE_OFFLINE);
        if (!connectedState)
        {
            mAlertManager.ShowMessage(getResources().getString(R.string.report_data_not_ready));
        }
        else
        {
            try
            {
                File sdCardDir = null;
                // Below KitKat the public Documents directory constant does not exist, so the same
                // DRANOBEX folder is built by hand under external storage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    sdCardDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "DRANOBEX");
                    if (!sdCardDir.exists())
                    {
                        sdCardDir.mkdirs();
                    }
                    // sdCardDir is reused: it first names the folder and from here names the
                    // timestamped PDF file inside it.
                    sdCardDir = new File(sdCardDir, "PACLinkReport-" + dateFormat.format(new Date()) + ".pdf");
                    if (!sdCardDir.exists())
                    {
                        sdCardDir.createNewFile();
                    }
                }
                else
                {
                    File docs = new File(Environment.getExternalStorageDirectory(), "Documents");
                    if (!docs.exists())
                    {
                        docs.mkdirs();
                    }
                    File dranobexDir = new File(docs, "DRANOBEX");
                    if (!dranobexDir.exists())
                    {
                        dranobexDir.mkdir();
                    }
                    sdCardDir = new File(dranobexDir, "PACLinkReport-" + dateFormat.format(new Date()) + ".pdf");
                    if (!sdCardDir.exists())
                    {
                        sdCardDir.createNewFile();
                    }
                }

                // Generation runs only when the file exists after the create step; otherwise
                // nothing is shown to the user.
                if (sdCardDir.exists())
                {
                    try
                    {
                        // The report is built from the controller's PGN routines. A false result
                        // from report() is only logged and shows no message.
                        PDFReport pdf = new PDFReport(mAppContext, mController.getPGNRoutines(), sdCardDir);
                        boolean res = pdf.report();
                        if (res)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            // The content URI is built with the FileProvider authority string,
                            // which has to match a provider declared for the app, or getUriForFile
                            // throws and the outer catch shows the error message.
                            Uri pdfURI = FileProvider.getUriForFile(this, "com.dranobex.paclink.fileprovider", sdCardDir);
                            intent.setDataAndType(pdfURI, "application/pdf");
                            // NO_HISTORY keeps the viewer out of the back stack, and
                            // GRANT_READ_URI_PERMISSION lets the receiving app read the content
                            // URI.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            try
                            {
                                startActivity(Intent.createChooser(intent, "View Report"));

                            }
                            catch (ActivityNotFoundException e)
                            {
                                // no PDF viewer available, offer to send the report instead
                                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                                shareIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"reports@mail.example"});
                                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "PACLink has attached a report ");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "A PACLink report is available here.");
                                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.dranobex.paclink.fileprovider", sdCardDir));
                                shareIntent.setType("application/pdf");

                                // Request code 0 comes back to onActivityResult, which ignores it
                                // because only REQUEST_ENABLE_BT is handled there.
                                startActivityForResult(Intent.createChooser(shareIntent, "Send in Email"), 0);
                            }
                            // Shown after the viewer or share chooser starts, whichever path was
                            // taken.
                            mAlertManager.ShowMessage(getResources().getString(R.string.report_click_add_info));
                        }
                        else
                        {
                            Log.e(TAG, "PDF Trip report failed *******");
                        }
                    }
                    catch (Exception ex)
                    {
                        // The inner catch covers generation and viewing; the outer one covers
                        // folder and file creation. Both show the same message.
                        ex.printStackTrace();
                        mAlertManager.ShowMessage("Error Encountered in Report Generation");
                    }
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, " Exception  " + ex.getMessage());
                mAlertManager.ShowMessage("Error Encountered in Report Generation");
            }
        }
    }

    /**
     * Reads saved gauge and fault XML, the VIN, dealer id and credentials from the private
     * DECISIV_FILE_SENDER preferences, wraps them in an XML envelope and POSTs it asynchronously
     * with basic auth. The progress dialog shown first is dismissed on every path: the
     * missing-data return, the failure callback and the response callback.
     */
    public void sendToDecisiv(){
        progressDialog.show(getFragmentManager(), PROGRESS_TAG);

        SharedPreferences prefs = this.getSharedPreferences("DECISIV_FILE_SENDER", Context.MODE_PRIVATE);
        String gaugesXML = prefs.getString("Gauges", null);
        String faultsXML = prefs.getString("Faults", null);
        // Only the dealer id is HTML-escaped. The gauges and faults fragments and the VIN are
        // inserted as stored, so they must already be valid XML content.
        String dealerIdCode = TextUtils.htmlEncode(prefs.getString("DealerID", ""));
        // A missing username or password becomes a single space before Credentials.basic encodes
        // them.
        String username = prefs.getString("Username", " ");
        String password = prefs.getString("Password", " ");
        String vin = prefs.getString("VIN", null);
        String make = prefs.getString("Make", null);
        String model = prefs.getString("Model", null);

        // The second argument is the endpoint used when no URL has been stored.
        String decisivURL = prefs.getString("URL", "https://paccarpg.decisiv.net/api/v1/vehicles/notification/");

        // When the stored URL equals this other endpoint string, a fixed VIN replaces the stored
        // one before the missing-data check, so the VIN check always passes on that path.
        if (decisivURL.equals("https://paccarpg.staging.decisivapps.com/api/v1/vehicles/notification/")) {
            vin = "1XPBDP9X0GD298265";
        }

        // All three values are required. If any is absent the dialog is dismissed, an alert is
        // shown and nothing is sent.
        if (gaugesXML == null || vin == null || faultsXML == null) {
            progressDialog.dismiss();
            mAlertManager.ShowAlert(getString(R.string.decisiv_missing_data));
            return;
        }

        // One timestamp is used for both SaveDate and SubmitDate.
        final String formattedDate = dateFormat.format(new Date());

        MediaType XML_MEDIA_TYPE = MediaType.parse("application/xml");

        // FileID, AppVersion and LicenseKey are fixed literals, so every envelope carries the same
        // values for them.
        String vehicleXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<VehicleConnectionData>\n" +
                "    <FileID>2aa16a5b-d776-4ab4-9596-718bcbadbaf8</FileID>\n" +
                "    <SaveDate>" + formattedDate + "</SaveDate>\n" +
                "    <ConfirmationID/>\n" +
                "    <CaseID/>\n" +
                "    <CaseUrl/>\n" +
                "    <SubmitDate>" + formattedDate + "</SubmitDate>\n" +
                "    <SubmitOption>CreateNewCase</SubmitOption>\n" +
                "   <AppInfo>\n" +
                "      <AppName>PACLink</AppName>\n" +
                "      <AppVersion>#.#.#</AppVersion>\n" +
                "      <LicenseKey>XXXXXXXXX</LicenseKey>" +
                "      <XmlVersion>2.0</XmlVersion>\n" +
                "    </AppInfo>\n" +
                "    <Identification>\n" +
                "      <DealerID>" + dealerIdCode + "</DealerID>\n" +
                "      <VIN>" + vin + "</VIN>\n" +
                "    </Identification>\n" +
                "    <Operation>\n" +
                "" + gaugesXML + "" +
                "    </Operation>\n" +
                "    <Faults>\n" +
                "" + faultsXML + "" +
                "    </Faults>\n" +
                "</VehicleConnectionData>";

        // A new client is created for each upload, and enqueue makes the call off the main thread.
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(XML_MEDIA_TYPE, vehicleXML);

        String basicAuthCredentials = Credentials.basic(username, password);

        Request request = new Request.Builder()
                .url(decisivURL)
                .post(body)
                .addHeader("Content-Type", "application/xml")
                .addHeader("Authorization", basicAuthCredentials)
                .addHeader("cache-control", "no-cache")
                .build();

        // OkHttp runs these callbacks on a background thread, so every dialog and alert call is
        // posted to the UI thread with runOnUiThread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull final IOException e) {
                String mMessage = e.getMessage().toString();
                Log.w("failure Response", mMessage);
                runOnUiThread(progressDialog::dismiss);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAlertManager.ShowAlert(getString(R.string.decisiv_error_text));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body, and an OkHttp response body can only be consumed
                // once, so mMessage is the only copy.
                String mMessage = response.body().string();

                // The body is checked before the status code. A body containing invalid_xml, or
                // exactly the invalid-credentials JSON, counts as an error even with a 200. Any
                // other non-200 code is an error. Only a 200 without those markers counts as
                // success.
                if (mMessage.contains("invalid_xml") || mMessage.equals("{\"error\":{\"message\":\"Invalid credentials\"}}")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAlertManager.ShowAlert(getString(R.string.decisiv_error_text));
                        }
                    });
                } else if (response.code() != 200) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAlertManager.ShowAlert(getString(R.string.decisiv_error_text));
                        }
                    });
                } else {
                    // On success the user sees a confirmation, the home screen is restored, and
                    // the cached purchase info is cleared.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mAlertManager.ShowMessage(getString(R.string.decisiv_success_text));

                            goBackToHome();

                            //After a successful send, make sure purchase info is invalidated.
                            PaclinkApplication.getInstance().clearCachedDecisivInfo();
                        }
                    });
                }

                Log.i("TAG", "Success: " + mMessage);
                // Posted after the result runnable, so the dialog closes after the alert or the
                // success handling has been queued.
                runOnUiThread(progressDialog::dismiss);
            }
        });
    }

    /**
     * Like showHomeScreen, but it leaves the action bar title and up arrow alone, does not remove
     * the old fragment first (the replace swaps it anyway), and does not resync the connection UI.
     */
    private void goBackToHome() {
        setScreen(ScreenFactory.createFragment(android.R.id.home, mController));
        mBlackBackgroundScreen.setVisibility(View.GONE);

        initialiseFixedButtons();
        mConnectButton.setVisibility(View.VISIBLE);
        mCaptureButton.setVisibility(View.GONE);
    }

    /**
     * Opens the credentials dialog fragment, titled with the credentials string, under its own
     * fragment tag.
     */
    private void showDecisivCredentialsDialog() {
        FragmentManager fm = getFragmentManager();
        DecisivAuthDialogPreference dialogFragment = DecisivAuthDialogPreference.newInstance(getString(R.string.decisiv_credentials));
        dialogFragment.show(fm, "fragment_edit_name");
    }
    /**
     * Opens the purchase dialog with the billing manager's current details. A successful purchase
     * rebuilds the menu so the subscription items appear. Only UNSUPPORTED and SERVER_ERROR
     * failures show a message; any other error is silent.
     */
    private void showDecisivPurchaseDialog() {
        DecisivPurchaseDialogFragment fm = DecisivPurchaseDialogFragment.newInstance(PaclinkApplication.getInstance().billingManager.getCurrentDetails(),
                new DecisivPurchaseDialogCallback() {
                    @Override
                    public void purchaseSuccessful() {
                        invalidateOptionsMenu();
                    }

                    @Override
                    public void purchaseFailed(PurchaseError error) {
                        switch (error) {
                            case UNSUPPORTED:
                                mAlertManager.ShowMessage(getString(R.string.decisiv_purchase_unavailable));
                                break;
                            case SERVER_ERROR:
                                mAlertManager.ShowMessage(getString(R.string.decisiv_purchase_server_error));
                                break;
                        }
                    }
                });
        fm.show(getFragmentManager(), "PURCHASE_FRAGMENT");
    }

    public void getResponse(String response, Response mainRes)
            throws ParserConfigurationException, IOException, SAXException {
        //parse the string into a document
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            // reject documents carrying a DOCTYPE, where the parser supports it
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            dbf.setExpandEntityReferences(false);
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(new ByteArrayInputStream(response.getBytes()));

        String status = doc.getElementsByTagName("Your TAG NAME")
                .item(0).getTextContent();
    }

    /**
     * Vibrates for 30 ms on touch-down of a clickable view and returns false, so the click is
     * still delivered. A selected bar button is made non-clickable, so touching it gives no
     * vibration.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event)
    {

        if (event.getActionMasked() == MotionEvent.ACTION_DOWN)
        {
            if (v.isClickable())
            {
                // Vibrate for 30 milliseconds
                ((Vibrator) getSystemService(Context.VIBRATOR_SERVICE)).vibrate(30);
            }
        }
        return false;
    }

    /**
     * Returns the highlighted icon for the gauge, info and fault buttons, or -1 for any other
     * view. Only those three reach it, through handleFixedButtonClick.
     */
    private int getButtonDrawableID(View button)
    {
        int resultID = -1;

        switch (button.getId())
        {
            case R.id.gauge_button:
                resultID = R.drawable.gaugesicon;
                break;
            case R.id.info_button:
                resultID = R.drawable.infoicon;
                break;
            case R.id.fault_button:
                resultID = R.drawable.faulticon;
                break;

        }
        return resultID;
    }

    /**
     * Opens the screen ScreenFactory maps to the button's id. All four bar buttons are reset
     * first, then this one is marked selected and non-clickable, and Capture replaces Connect.
     */
    private void handleFixedButtonClick(View button)
    {
        setScreen(ScreenFactory.createFragment(button.getId(), mController));
        mBlackBackgroundScreen.setVisibility(View.VISIBLE);
        initialiseFixedButtons();
        mConnectButton.setVisibility(View.GONE);
        mCaptureButton.setVisibility(View.VISIBLE);
        ((Button) button).setTextColor(0xFFFFFFFF);
        button.setSelected(true);
        button.setClickable(false);
        ((Button) button).setCompoundDrawablesWithIntrinsicBounds(0, getButtonDrawableID(button), 0, 0);
    }

    /**
     * The title is reset on every click. Info, fault, gauge and settings fall through to the
     * shared tail that enables up and syncs the status text. Connect and capture return early.
     */
    public void onClick(View v)
    {
        getActionBar().setTitle("PACLink");
        if ((v == mInfoButton) ||
                (v == mFaultButton) ||
                (v == mGaugeButton))
        {
            handleFixedButtonClick(v);
            if (v == mGaugeButton)
            {
                // The gauge title is the scale label followed by the metric or imperial label,
                // chosen by the stored metric setting.
                getActionBar().setTitle(getString(R.string.scale_menu_text) + " : " + ((mPersistentStorage.metric()) ? getString(R.string.scale_metric_text) : getString(R.string.scale_imperial_text)));
            }
        }
        else
        {
            if (v == mSettingsButton)
            {
                mBlackBackgroundScreen.setVisibility(View.VISIBLE);
                initialiseFixedButtons();
                ((Button) v).setTextColor(0xFFFFFFFF);
                v.setSelected(true);
                v.setClickable(false);
                mSettingsButton.setCompoundDrawablesWithIntrinsicBounds(0, (R.drawable.settingsicon), 0, 0);
                // The settings view is committed directly rather than through setScreen, so
                // mCurrentScreen stays the previous screen and handler messages keep going to it.
                Fragment settingsview = new SettingsView();
                Bundle arguments = new Bundle();
                try
                {
                    String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    Log.d(TAG, versionName);
                    // The app version name is stored under the about_software key. If the package
                    // lookup fails, that key is simply left out.
                    arguments.putSerializable(getString(R.string.about_software), getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                }

                // Adaptor details are added to the arguments only while connected; otherwise the
                // settings view gets just the software version.
                if (mController.getConnectionState() == IPacLinkControllerInterface.ConnectionStates.Connected.getValue())
                {
                    arguments.putSerializable(getString(R.string.about_hardware_id), mController.getPGNRoutines().AdaptorHardwareModel());

                    arguments.putSerializable(getString(R.string.about_firmware), mController.getPGNRoutines().AdaptorFirmwareVersion());

                    arguments.putSerializable(getString(R.string.about_hardware_id), mController.getPGNRoutines().AdapterHardwareID());
                }
                settingsview.setArguments(arguments);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(mFragmentView.getId(), settingsview).commit();
            }
            else
            {
                if (v == mConnectButton)
                {
                    // Starts a connection with true and returns, so the up arrow and status text
                    // are left unchanged.
                    mController.setListenerAndConnect(DranobexActivity.this, mUIThreadHandler, true);
                    return;
                }
                if (v == mCaptureButton)
                {
                    Bitmap screenBit = mCurrentScreen.getCaptureBitmap();
                    if ((mCurrentScreen != null) && (screenBit != null))
                    {
                        mAlertManager.ShowMessage(getString(R.string.capture_additional_info));
                        // The shared file name comes from Helper.getFileName applied to the
                        // current screen's name.
                        Helper.shareCapturedBitmap(this, screenBit, Helper.getFileName(mCurrentScreen.getName()));
                    }
                    else
                    {
                        mAlertManager.ShowMessage(getString(R.string.capture_not_handled));
                    }
                }
                return;
            }
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        modifyUIBasedOnConnectionState(mController.getConnectionState());
        // On detail screens the status text is hidden while connected and shown in every other
        // state.
        if (mController.getConnectionState() == IPacLinkControllerInterface.ConnectionStates.Connected.getValue())
        {
            mStatusText.setVisibility(View.GONE);
        }
        else
        {
            mStatusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The Bluetooth state value goes through the same mapping as connection states. A Disconnected
     * value also raises a Bluetooth alert.
     */
    private void handleBluetoothStateChange(int nBluetoothState)
    {
        modifyUIBasedOnConnectionState(nBluetoothState);
        if (nBluetoothState == IPacLinkControllerInterface.ConnectionStates.Disconnected.getValue())
        {
            mAlertManager.ShowAlert(getResources().getString(R.string.bluetooth),
                    getResources().getString(R.string.bluetooth_disconnected));
        }
    }

    /**
     * Puts info, fault, gauge and settings back to the unselected look: black text, clickable, and
     * the *_selected drawable. Connect and Capture are not touched. Callers run this before
     * marking one button as selected.
     */
    private void initialiseFixedButtons()
    {
        mInfoButton.setTextColor(0xFF000000);
        mInfoButton.setClickable(true);
        mInfoButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.infoicon_selected, 0, 0);
        mInfoButton.setSelected(false);

        mFaultButton.setTextColor(0xFF000000);
        mFaultButton.setClickable(true);
        mFaultButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.faulticon_selected, 0, 0);
        mFaultButton.setSelected(false);

        mGaugeButton.setTextColor(0xFF000000);
        mGaugeButton.setClickable(true);
        mGaugeButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.gaugesicon_selected, 0, 0);
        mGaugeButton.setSelected(false);

        mSettingsButton.setTextColor(0xFF000000);
        mSettingsButton.setClickable(true);
        mSettingsButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.settingsicon_selected, 0, 0);
        mSettingsButton.setSelected(false);
    }

    private void setButtonsClickable(boolean visible)
    {
        mInfoButton.setClickable(visible);
        mFaultButton.setClickable(visible);
        mGaugeButton.setClickable(visible);
        mSettingsButton.setClickable(visible);
    }

    /**
     * Chooses a style from the smaller screen side in dp, with the cast truncating. Example:
     * 1080×1920 px at density 3.0 gives 360 dp, which is under 480, so the normal bucket and
     * Theme_Normal. 719 px at density 2.25 gives 319.55, truncated to 319, so Theme_Small. A
     * result of 0 returns Theme_Normal at once.
     */
    public int applyTheme()
    {
        int theme = R.style.Theme_Normal;
        int width = mWidth;
        if (mWidth > mHeight)
        {
            width = mHeight;
        }
        width = (int) (width / mDensity);

        if (width == 0)
        {
            return theme;
        }
        else if (width < 320)
        {
            theme = R.style.Theme_Small;
        }
        else if (width < 480)
        {
            mTheme = Themes.normal;
        }
        else if (width < 720)
        {
            mTheme = Themes.large;
            theme = R.style.Theme_Large;
        }
        else
        {
            mTheme = Themes.xlarge;
            theme = R.style.Theme_XLarge;
        }
        return theme;
    }

    /**
     * Size buckets that applyTheme records in the static mTheme.
     */
    public enum Themes
    {
        small, normal, large, xlarge
    }

    /**
     * Only the Bluetooth-enable request is handled. RESULT_OK shows the connected message, and any
     * other result returns to the home screen. Other request codes, such as 0 from the report
     * share chooser, are ignored.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == IPacLinkControllerInterface.REQUEST_ENABLE_BT)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                mAlertManager.ShowMessage(getResources().getString(R.string.bluetooth_connected));
            }
            else
            {
                showHomeScreen();
            }
        }
    }

    /**
     * Exiting needs two back presses within four seconds. The first shows a hint and schedules
     * RESET_BACK_PRESS; the second disposes the alert manager and lets the activity finish.
     */
    @Override
    public void onBackPressed()
    {
        if (backPressCount < 1)
        {
            // Perfoming action on first back press.
            backPressCount += 1;
            mAlertManager.ShowMessage("Press again to exit application");
            mUIThreadHandler.sendMessageDelayed(mUIThreadHandler.obtainMessage(RESET_BACK_PRESS), 4000);
        }
        else
        {
            // Allowing activity finish on second back press.
            backPressCount = 0;
            mAlertManager.Dispose();
            super.onBackPressed();
        }
    }

    /**
     * Teardown runs after the framework's onDestroy.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EndApplication();
    }

    /**
     * Calls the static deInit of the three data screens. It runs on each Connected state and on
     * destroy.
     */
    private void ClearScreenResources()
    {
        InformationView.deInit();
        GaugesView.deInit();
        FaultsView.deInit();
    }

    /**
     * Restores the demo flag, drops the current screen, clears the screen statics, closes the
     * controller once (guarded by the null check), disposes the alert manager, and finally drops
     * the handler reference.
     */
    private void EndApplication()
    {
        mAtDemo = true;
        mCurrentScreen = null;
        ClearScreenResources();
        if (mController != null)
        {
            mController.closeInstance();
            mController = null;
        }
        mAlertManager.Dispose();
        mUIThreadHandler = null;
    }

    /**
     * Records the screen first, so messages handled after this call go to it even before the
     * transaction commits. It then replaces the container contents and always returns true.
     */
    public boolean setScreen(SuperScreen screen)
    {
        mCurrentScreen = screen;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(mFragmentView.getId(), screen);
        transaction.commit();
        return true;
    }

    /**
     * Looks up the bar buttons, status text, background, fragment container and progress views.
     * Each of the six buttons gets both the click and the touch listener. Returns true only when
     * both the button bar and the progress layout exist. The bar and status text start hidden
     * until the first state update shows them.
     */
    private boolean initViews(View fromMainView)
    {
        boolean res = false;
        if (fromMainView != null)
        {
            mButtonLayout = (LinearLayout) fromMainView.findViewById(R.id.button_layout);
            if (mButtonLayout != null)
            {
                mButtonLayout.setVisibility(View.GONE);

                mInfoButton = (Button) mButtonLayout.findViewById(R.id.info_button);
                mInfoButton.setOnClickListener(this);
                mInfoButton.setOnTouchListener(this);

                mFaultButton = (Button) mButtonLayout.findViewById(R.id.fault_button);
                mFaultButton.setOnClickListener(this);
                mFaultButton.setOnTouchListener(this);

                mGaugeButton = (Button) mButtonLayout.findViewById(R.id.gauge_button);
                mGaugeButton.setOnClickListener(this);
                mGaugeButton.setOnTouchListener(this);

                mSettingsButton = (Button) mButtonLayout.findViewById(R.id.setting_button);
                mSettingsButton.setOnClickListener(this);
                mSettingsButton.setOnTouchListener(this);

                mConnectButton = (Button) mButtonLayout.findViewById(R.id.connectButton);
                mConnectButton.setOnClickListener(this);
                mConnectButton.setOnTouchListener(this);

                mCaptureButton = (Button) mButtonLayout.findViewById(R.id.captureButton);
                mCaptureButton.setOnClickListener(this);
                mCaptureButton.setOnTouchListener(this);

                mStatusText = (TextView) fromMainView.findViewById(R.id.status_textview);
                mStatusText.setVisibility(View.GONE);

                mBlackBackgroundScreen = (RelativeLayout) fromMainView.findViewById(R.id.transparentbackground);
                mFragmentView = (LinearLayout) fromMainView.findViewById(R.id.main_layout);

                mProgressBarLayout = (LinearLayout) fromMainView.findViewById(R.id.HomeProgressState);
                if (mProgressBarLayout != null)
                {
                    mProgressBarText = (TextView) mProgressBarLayout.findViewById(R.id.HomeProgressStateText);
                    mProgressbar = (ProgressBar) mProgressBarLayout.findViewById(R.id.HomeProgressBar);
                    mProgressWheeltext = (TextView) mProgressBarLayout.findViewById(R.id.HomeProgressWheelText);
                    res = true;
                }
            }
        }
        return res;
    }

    /**
     * Handles two kinds of keys. The adaptor choice sets version 2 when true (true when absent)
     * and 1 when false. A change to the security name or code is sent to the controller only while
     * connected; otherwise a quick offline message is shown and the value stays only in storage.
     * Delivered only between onResume and onPause.
     */
    @SuppressLint("NewApi")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        if (key.equals(getString(R.string.newAdaptor)))
        {
            boolean newValue = sharedPreferences.getBoolean(getString(R.string.newAdaptor), true);

            if (newValue)
            {
                //set version number for new
                mController.adaptorVersion(2);
            }
            else
            {
                //set version number for older
                mController.adaptorVersion(1);
            }
            // Sent through the handler rather than shown directly, so the current screen also
            // receives the adaptor change after the message is shown.
            mUIThreadHandler.sendMessage(mUIThreadHandler.obtainMessage(ScreenFactory.PACLINK_ADAPTOR_CHOICE_CHANGED));
        }
        else if (key.equals(getString(R.string.security_name)) || key.equals(getString(R.string.security_code)))
        {
            //update the security info.

            if (mController.getConnectionState() != IPacLinkControllerInterface.ConnectionStates.Connected.getValue())
            {
                mAlertManager.ShowQuickMessage(getString(R.string.offline_status));
            }
            else
            {
                mController.SetSecurity(mPersistentStorage.deviceSecurityName(), mPersistentStorage.deviceSecurityCode());
            }
        }
    }
}
