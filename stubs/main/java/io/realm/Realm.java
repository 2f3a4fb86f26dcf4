// Replacement for io.realm.Realm (the served AAR needs an Android-only native library): opens,
// creating where missing, the named realm file in the app's files folder; stores no objects.
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Realm {

    private static Context applicationContext;
    private static RealmConfiguration defaultConfiguration;

    private Realm() {
    }

    public static synchronized void init(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getInstance(RealmConfiguration configuration) {
        File file = new File(applicationContext.getFilesDir(), configuration.name);
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot open " + file, e);
        }
        return new Realm();
    }
}
