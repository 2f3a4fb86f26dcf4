/*
 * Keeps one process-wide instance that wraps the default SharedPreferences of the first Context it
 * receives. It offers paired setter and getter methods for the adaptor version, the metric flag,
 * the device security name and code, the last used name and code, and a disclaimer flag. Each
 * write goes through one shared Editor and is committed at once, so the value is stored
 * synchronously before the call returns.
 */
package com.dranobex.paclink.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dranobex.paclink.ui.R;

 /**
     * Stores persistent data
     */
    
    public class PersistentStorage {

        private static PersistentStorage mPeristentStorage;
        private String TAG = PersistentStorage.class.getSimpleName();
        private Context mContext;

        private SharedPreferences mPreferences;
        private SharedPreferences.Editor mEditor;
        private String LastUsedSecurityName = "";
        private String LastUsedSecurityCode = "";

        private PersistentStorage(Context context) {
            mContext = context;
            mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            mEditor = mPreferences.edit();
        }

        /**
         * Later calls return the existing instance and ignore their context argument, so the
         * preferences and resources stay those of the first caller's Context.
         */
        public static PersistentStorage get(Context context) {
            if (mPeristentStorage == null) {
                mPeristentStorage = new PersistentStorage(context);
            }
            return mPeristentStorage;
        }

        public void adaptorChoice(int version){
            boolean newAdaptor;
            // Only version 2 stores true; any other value stores false.
            if (version == 2) {


                newAdaptor = true;
            } else {

                newAdaptor = false;
            }
            mEditor.putBoolean(mContext.getString(R.string.newAdaptor), newAdaptor);
            mEditor.commit();

        }

        public int adaptorChoice(){
            // An unset key reads as true, so the getter returns 2 until another version is stored.
            if (mPreferences.getBoolean(mContext.getString(R.string.newAdaptor), true)) {
                return 2;

            } else {
                return 1;
            }
        }

        public boolean metric() {
            // Reads false when nothing has been stored under "Metric".
            return mPreferences.getBoolean("Metric", false);
        }
        
        public void metric(boolean metric) {
            mEditor.putBoolean("Metric", metric);
            mEditor.commit();
        }

        public void deviceSecurityName(String name) {
            Log.d("Persistent Storage:","Set device name = " + name);
            mEditor.putString(mContext.getString(R.string.security_name), name);
            mEditor.commit();
        }

        public String deviceSecurityName() {
            // Falls back to a string resource when no name has been stored.
            return mPreferences.getString(mContext.getString(R.string.security_name),mContext.getString(R.string.paclink));
        }

        /**
         * Returns the code it was given once the commit has run.
         */
        public String deviceSecurityCode(String code) {
            mEditor.putString(mContext.getString(R.string.security_code), code);
            mEditor.commit();
            return code;
        }

        public String deviceSecurityCode() {
            return mPreferences.getString(mContext.getString(R.string.security_code),mContext.getString(R.string.defaultPINNumber));
        }

        public String LastUsedSecurityName(String name) {
            // The comparison uses only the in-memory copy, not the stored preference. A matching
            // non-null name skips the write, and null always takes the write branch.
            if (name != null && name.equals(LastUsedSecurityName)) {

            } else {
                LastUsedSecurityName = name;
                mEditor.putString("LastUsedSecurityName", name);
                mEditor.commit();
            }

            return LastUsedSecurityName;

        }

        /**
         * Follows the same rule as LastUsedSecurityName, using its own in-memory copy.
         */
        public String LastUsedSecurityCode(String code) {

            if (code != null && code.equals(LastUsedSecurityCode)) {

            } else {
                LastUsedSecurityCode = code;
                mEditor.putString("LastUsedSecurityCode", code);
                mEditor.commit();
            }

            return LastUsedSecurityCode;

        }

        /**
         * Stores the flag under "DisclaimerAppear" and returns it unchanged.
         */
        public boolean DisclaimerWarning(boolean state) {
            mEditor.putBoolean("DisclaimerAppear", state);
            mEditor.commit();
            return state;
            
        }
        

}
