/*
 * Preference screen that loads its settings from XML and shows software, firmware and hardware
 * strings from the fragment arguments as summaries. It also refuses changes to the security name
 * and code preferences while the stored adaptor choice equals 1. onCreate wires the listeners and
 * summaries. The refusal message goes through the dialog that onResume creates.
 */
package com.dranobex.paclink.view.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.dranobex.paclink.ui.R;
import com.dranobex.paclink.view.PersistentStorage;
import com.dranobex.paclink.view.dialogs.PaclinkDialog;
import com.thefinestartist.utils.content.ContextUtil;

import java.util.Locale;

public class SettingsView extends PreferenceFragment {
	
	private Preference securityCodePref;
	String language = Locale.getDefault().getLanguage();
	private final String TAG = SettingsView.class.getSimpleName();
	private Preference securityNamePref;
	private Preference openSourceLicences;
	private PaclinkDialog mAlert;
	
	// SharedPreference.
	SharedPreferences preferences = ContextUtil.getSharedPreferences(
	        "DECISIV_FILE_SENDER", Context.MODE_PRIVATE);
	/**
	 * The SharedPreferences file and its editor are obtained once, when the fragment instance is
	 * constructed.
	 */
	SharedPreferences.Editor editor = preferences.edit();

	/**
	 * The framework re-creates fragments through a public no-argument constructor.
	 */
	public SettingsView(){	
	}

	@Override
	public void onCreate(Bundle loadedInstanceState) {
		super.onCreate(loadedInstanceState);

		// Load preferences from the xml resource
		addPreferencesFromResource(R.xml.preferences);

		// Look up the security preferences
		securityNamePref = findPreference(getString(R.string.security_name));
		// Both lookups run after addPreferencesFromResource and rely on the string-resource keys
		// matching the keys in the preferences XML.
		securityCodePref = findPreference(getString(R.string.security_code));
		
		
			 	// Returning false rejects the edit and keeps the stored value. An adaptor choice
			 	// of 1 shows a message and rejects, and any other choice accepts.
			 	securityCodePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		            @Override
		            public boolean onPreferenceChange(Preference preference, Object newValue) {
		            	 Log.d( TAG, "onPreferenceChange:" + newValue );
		            	 boolean result = true;
		            	 if (PersistentStorage.get(getActivity()).adaptorChoice() == 1)
		            	 {
		            		mAlert.ShowQuickMessage("This feature is not enabled ..."); 
		            		result = false;
		            	 }
		                return result;
		            }
		        });
			 	
			 	// The security name follows the same rule as the security code.
			 	securityNamePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		            @Override
		            public boolean onPreferenceChange(Preference preference, Object newValue) {
		            	 Log.d( TAG, "onPreferenceChange2:" + newValue );
		            	 boolean result = true;
		            	 if (PersistentStorage.get(getActivity()).adaptorChoice() == 1)
		            	 {
		            		mAlert.ShowQuickMessage("This feature is not enabled ..."); 
		            		result = false;
		            	 }
		                return result;		            	
		            }
		        });

		// Arguments are optional. Each summary is replaced only when its string is non-null and
		// non-empty, and the argument keys are the same resource strings as the preference keys.
		if(getArguments() != null) {
			String version = (String) getArguments().getSerializable(getString(R.string.about_software));
		    if((version != null) && (version.length() > 0))
			{
				findPreference(getString(R.string.about_software)).setSummary(version);
			}
			
			String fwVer = (String)getArguments().getSerializable(getString(R.string.about_firmware));
			if((fwVer != null) && (fwVer.length() > 0))
			{
				findPreference(getString(R.string.about_firmware)).setSummary(fwVer);
			}
			
			String hwID = (String)getArguments().getSerializable(getString(R.string.about_hardware_id));
			if((hwID != null) && (hwID.length() > 0))
			{
				findPreference(getString(R.string.about_hardware_id)).setSummary(hwID);
			}
		}
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // The dialog is rebuilt on every resume and is given no handler.
        mAlert = new PaclinkDialog(getActivity(), null);
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
