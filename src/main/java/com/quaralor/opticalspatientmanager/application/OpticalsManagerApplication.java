/*
 * Application subclass whose startup only runs the framework's default onCreate.
 */
package com.quaralor.opticalspatientmanager.application;

import android.app.Application;

public class OpticalsManagerApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
