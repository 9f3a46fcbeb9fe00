package ru.brivatec;

import android.content.Context;
import android.provider.Settings;

/**
 * Robolectric's host for TApplication: a device has an ANDROID_ID, Robolectric's settings start without one;
 * and a crash in a background thread must fail its test, not let ACRA end the test JVM.
 */
public class TestTApplication extends TApplication {
    @Override
    protected void attachBaseContext(Context base) {
        Thread.UncaughtExceptionHandler host = Thread.getDefaultUncaughtExceptionHandler();
        super.attachBaseContext(base);
        Thread.setDefaultUncaughtExceptionHandler(host);
    }

    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        super.onCreate();
    }
}
