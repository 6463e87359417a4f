/*
 * Stores the application context in a static field while the application is created, before any
 * activity starts.
 */
package com.elvozo.org;

import android.app.Application;
import android.content.Context;

public class AppClass extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
