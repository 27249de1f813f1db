/*
 * Keeps a static reference to the running application, set in onCreate, and opens the database
 * helper when the process starts.
 */
package com.as.gpstracker;

import android.annotation.SuppressLint;
import android.app.Application;

public class App extends Application {

    @SuppressLint("StaticFieldLeak")
    private static App instance;

    public App() {

    }

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DataBaseHelper.open();
    }

}
