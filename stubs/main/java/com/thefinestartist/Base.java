// Replacement for com.thefinestartist.Base (not served): keeps the application context.
package com.thefinestartist;

import android.content.Context;

public class Base {

    private static Context context;

    public static void initialize(Context context) {
        Base.context = context;
    }

    public static Context getContext() {
        return context;
    }
}
