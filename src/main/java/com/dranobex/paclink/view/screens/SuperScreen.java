/*
 * Base fragment that gives each screen a controller, a message handler and an alert dialog.
 * setController stores the controller and returns this so calls can be chained. The PGN routine
 * collection is fetched from the controller on first use. onCreate creates a handler that forwards
 * every message to the overridable handleMessage, so mHandler is null until onCreate has run.
 * onResume recreates the dialog that alert and toast use.
 */
package com.dranobex.paclink.view.screens;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dranobex.paclink.controller.IPGNRoutineCollection;
import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.view.dialogs.PaclinkDialog;

/**
 * 
 * 	When extended and instantiated, every screen will have access to a core
 *  set of common application ingredients.
 *  
 */
public class SuperScreen extends Fragment
{
	private static String TAG = "BaseFramgment";
	protected ProgressDialog mProgress;
	protected Handler mHandler;
	private String mName = "Base";
	private PaclinkDialog mAlert;
	protected IPacLinkControllerInterface mPacLink; 
	public SuperScreen setController( final IPacLinkControllerInterface pacLinkControl ) {
		mPacLink = pacLinkControl;
		return this;
	}
	private IPGNRoutineCollection mPGNRoutineCollection;
	

	public IPGNRoutineCollection getPGNRCollection()
	{
		 // The collection is cached on the first call made after setController. Before that, the
		 // call returns null.
		 if ( mPGNRoutineCollection == null && mPacLink != null) {
				mPGNRoutineCollection = mPacLink.getPGNRoutines();
		 }

		 return mPGNRoutineCollection;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate( savedInstanceState );

		// A no-argument Handler binds to the looper of the thread running onCreate, which for
		// fragments is the main thread.
		mHandler = new BaseHandler();
	}

	/**
	 * By default every message is ignored, and subclasses override this to react.
	 */
	public void handleMessage(Message msg){}

	@Override
	public void onResume()
	{
	    super.onResume();
	    // The dialog is handed mHandler, so messages it sends reach handleMessage.
	    mAlert = new PaclinkDialog(getActivity(), mHandler);
	}
	
	public void setName( String name ) { mName = name; }

	public String getName() { return mName; }
	
	public void alert(String text)
	{
		// Before the first onResume, alert and toast do nothing.
		if ( mAlert != null ) 
		{
			mAlert.ShowAlert(text);
		}
	}

	public void toast(String text)
	{
		if ( mAlert != null ) 
		{
			mAlert.ShowMessage( text );
		}
	}
	
	/**
	 * 
	 *  Returns a bitmap of what is visible on the screen, for screenshots.
	 *  Subclasses override this; the base screen has nothing to capture.
	 */
	public Bitmap getCaptureBitmap(){
		return null;
	}
	
	public static void deInit() {
	}

	private class BaseHandler extends Handler
	{
		@Override
		public void handleMessage( Message msg )
		{
			super.handleMessage( msg );
	    	// Each message reaches the fragment's handleMessage, which lets subclass overrides
	    	// receive it.
	    	SuperScreen.this.handleMessage( msg );
		}
	}

}
