/*
 * Sets up process-wide state once at startup: Realm storage, the single BillingManager, and
 * removal of cached upload values, then publishes this object through getInstance. Realm must be
 * initialized before any configuration is built or opened, so the order in onCreate matters. The
 * instance is assigned last, so getInstance returns null until onCreate has finished. Code such as
 * the purchase dialog reaches billingManager through getInstance and relies on this having run.
 */
package com.dranobex.paclink;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.dranobex.paclink.billing.BillingManager;
import com.thefinestartist.Base;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class PaclinkApplication extends Application {
	
	//****************************************************************************************
	// public class/static parameters
	//****************************************************************************************
	public static final String TAG = PaclinkApplication.class.getSimpleName();
	
	public BillingManager billingManager;
	
	//****************************************************************************************
	// private class parameters
	//****************************************************************************************
	private static PaclinkApplication instance = null;
	
	//****************************************************************************************
	// Override methods
	//****************************************************************************************
	@Override
	public void onCreate() {
		super.onCreate();
		
		Base.initialize(this);
		Realm.init(this);
		// deleteRealmIfMigrationNeeded wipes the stored data when the schema changes instead of
		// migrating it.
		RealmConfiguration config = new RealmConfiguration.Builder()
				.name("myrealm.realm")
				.deleteRealmIfMigrationNeeded()
				.build();
		Realm.setDefaultConfiguration(config);
		// The gauges file gets its own configuration; only myrealm.realm is reachable through the
		// default configuration.
		RealmConfiguration configGauges = new RealmConfiguration.Builder()
				.name("gauges.realm")
				.deleteRealmIfMigrationNeeded()
				.build();
		Realm.getInstance(configGauges);
		
		// Built with the application context, so the billing client outlives any single activity.
		billingManager = new BillingManager(this);
		
		clearCachedDecisivInfo();
		
		instance = this;
	}
	
	/**
	 * Removes the five cached keys on every launch, so these values never survive a process
	 * restart.
	 */
	public void clearCachedDecisivInfo() {
		SharedPreferences sharedPreferences = this.getSharedPreferences("DECISIV_FILE_SENDER", Context.MODE_PRIVATE);
		sharedPreferences.edit().remove("VIN").remove("Faults").remove("Gauges").remove("Make").remove("Model").apply();
	}
	
	//****************************************************************************************
	// Public methods
	//****************************************************************************************
	public static PaclinkApplication getInstance() {
		return instance;
	}
}
