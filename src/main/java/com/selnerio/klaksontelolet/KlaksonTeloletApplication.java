/*
 * Keeps the application context in a static field when the app is created, so code without a
 * context can fetch it.
 */
package com.selnerio.klaksontelolet;

import android.app.Application;
import android.content.Context;

public class KlaksonTeloletApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return context;
    }
}
