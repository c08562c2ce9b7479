package com.evnotra.disableinternet;

import android.app.Application;

import com.pixplicity.easyprefs.library.Prefs;

/**
 * Builds Prefs once per process, before DataStore reads it from the activity or the service.
 */
public class DisableInternetApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new Prefs.Builder().setContext(this).build();
    }
}
