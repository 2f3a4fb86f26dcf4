// Replacement for com.thefinestartist.utils.content.ContextUtil (not served): answers from the
// context that Base.initialize keeps.
package com.thefinestartist.utils.content;

import android.content.Context;
import android.content.SharedPreferences;

import com.thefinestartist.Base;

public class ContextUtil {

    public static Context getApplicationContext() {
        return Base.getContext().getApplicationContext();
    }

    public static SharedPreferences getSharedPreferences(String name, int mode) {
        return Base.getContext().getSharedPreferences(name, mode);
    }
}
