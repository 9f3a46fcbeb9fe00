package ru.brivatec;

import android.provider.Settings;

/** Robolectric's host for TApplication: a device has an ANDROID_ID, Robolectric's settings start without one. */
public class TestTApplication extends TApplication {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        super.onCreate();
    }
}
