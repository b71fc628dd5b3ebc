package com.lanrevo.vorsorgemedizin;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context in a static field once onCreate has run; before that,
 * getAppContext returns null. Starting the app also schedules the hourly reminder alarm.
 */
public class ApplicationContextProvider extends Application {

    private static Context appContext;

    public Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        AppUtils.scheduleHourlyAlarm(this);
    }

}
