package com.obterix.imesenger;

import android.app.Application;

import io.realm.Realm;

/**
 * Initialises Realm once per process, so receivers, the service and background threads can open
 * a RealmController without MainActivity having run.
 */
public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before any activity, service or receiver of the process, which all open Realm.
        Realm.init(this);
    }
}
