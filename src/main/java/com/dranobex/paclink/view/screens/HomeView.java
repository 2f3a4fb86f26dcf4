/*
 * Shows the home screen logo and animates it while the adaptor connection is being set up.
 * onCreateView inflates the layout and shows one still logo frame. handleMessage receives
 * PACLINK_CONNECTION_STATE_CHANGE messages through the SuperScreen handler and reads the
 * connection state from arg1. Depending on that state, it starts or stops a looping three-frame
 * logo animation and hides or shows the logo. Starting and stopping the animation are both posted
 * to mHandler, so they run after the current message has finished.
 */
package com.dranobex.paclink.view.screens;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dranobex.paclink.controller.IPacLinkControllerInterface;
import com.dranobex.paclink.ui.R;

public class HomeView extends SuperScreen {

	private final boolean DEBUG = false;
	private final String TAG = HomeView.class.getSimpleName();
	private AnimationDrawable mLogoAnimationDrawable;
	private ImageView mLogoView;
	private RelativeLayout mLayout;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The localized home string becomes the screen name that SuperScreen.getName returns.
		setName(getActivity().getResources().getString(R.string.home));
		// The layout is inflated without a parent, and the fragment framework attaches the
		// returned view to the container.
		mLayout = (RelativeLayout) inflater.inflate(R.layout.home, null);
		mLogoView = (ImageView) mLayout.findViewById(R.id.home_logo);
		// The middle animation frame is the still logo until an animation replaces it.
		mLogoView.setImageResource(R.drawable.logo_amin2);
		return mLayout;
    }
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
			// Peripheral connection state changed
			case IPacLinkControllerInterface.PACLINK_CONNECTION_STATE_CHANGE:
				// Preloading stops the animation and hides the logo, and Connected shows it again.
				// The null checks cover state messages that arrive before onCreateView has run.
				if (msg.arg1 == IPacLinkControllerInterface.ConnectionStates.Preloading.getValue()) {
					stopPaclinkLogoAnimation();
					if (mLogoView != null) mLogoView.setVisibility(View.GONE);
				} else if (msg.arg1 == IPacLinkControllerInterface.ConnectionStates.Connected.getValue()) {
					if (mLogoView != null) mLogoView.setVisibility(View.VISIBLE);
					stopAnimationEnableButtons();
				} else if (msg.arg1 == IPacLinkControllerInterface.ConnectionStates.Initializing.getValue() ||
						msg.arg1 == IPacLinkControllerInterface.ConnectionStates.Discovering.getValue() ||
						msg.arg1 == IPacLinkControllerInterface.ConnectionStates.Connecting.getValue() ) {
					// Initializing, Discovering and Connecting all start the animation, and
					// NotConnected stops it. Any other state value is ignored.
					startAnimationDisableButtons();
				} else if (msg.arg1 == IPacLinkControllerInterface.ConnectionStates.NotConnected.getValue())
					stopAnimationEnableButtons();
				break;
			default:
				break;
		}
	}

	private void startAnimationDisableButtons() {
		//TODO disable buttons
		
		if (mLogoAnimationDrawable == null || !mLogoAnimationDrawable.isRunning() )
		{
			// A fresh AnimationDrawable is built only when none exists or the current one has
			// stopped. This keeps a second animation from stacking on a running one.
			mHandler.post( new Runnable() {
				@Override
				public void run() {
					// getResources needs an attached fragment, and the posted runnable may run
					// after the fragment has been detached.
					if (!isAdded()) return;
					
					BitmapDrawable		drawable1 = ((BitmapDrawable) getResources().getDrawable( R.drawable.logo_amin1 ));
					BitmapDrawable      drawable2 = ((BitmapDrawable) getResources().getDrawable( R.drawable.logo_amin2 ));
					BitmapDrawable      drawable3 = ((BitmapDrawable) getResources().getDrawable( R.drawable.logo_amin3 ));
		
					// Three frames of 400 ms each give a 1.2 s cycle, and setOneShot(false)
					// repeats it until stop is called.
					mLogoAnimationDrawable = new AnimationDrawable();
					mLogoAnimationDrawable.addFrame( drawable1, 400 );
					mLogoAnimationDrawable.addFrame( drawable2, 400 );
					mLogoAnimationDrawable.addFrame( drawable3, 400 ); 
					mLogoAnimationDrawable.setOneShot( false );    
		   
					// This replaces the still image set in onCreateView.
					mLogoView.setImageDrawable(mLogoAnimationDrawable);
					mLogoAnimationDrawable.start();
				}
			} );
		}
		
	}

	public void stopAnimationEnableButtons() {
		
		// Whether the animation is running is checked at call time, but the stop itself happens
		// later, when the posted runnable executes.
		if ( mLogoAnimationDrawable != null && mLogoAnimationDrawable.isRunning() ) {
			mHandler.post( new Runnable() {
				@Override
				public void run() {
					mLogoAnimationDrawable.stop();
					//TODO enable buttons
				}
			} );
		}
	}
	
	/**
	 * Preloading uses this just before it hides the logo.
	 */
	private void stopPaclinkLogoAnimation() {
		if ( mLogoAnimationDrawable != null && mLogoAnimationDrawable.isRunning() ) {
			mHandler.post( new Runnable() {
				@Override
				public void run() {
					mLogoAnimationDrawable.stop();
				}
			} );
		}
	}

}
