/*
 * onCreate builds the fused client, its callback and a high-accuracy request, and on Android O and
 * later a low-importance notification channel. A client binds, gets the service through
 * LocalBinder and calls requestLocationUpdates, which records the flag through Utils and also
 * starts the service so it survives unbinding. Binding and rebinding drop foreground status; the
 * last unbind raises it again if Utils still reports updates as requested. Each fix goes through
 * onNewLocation, which stores it, broadcasts it and refreshes the notification while in the
 * foreground. removeLocationUpdates stops updates, clears the flag and stops the service.
 */
package ru.brivatec;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Bound service that receives fused location updates and hands each fix to MainActivity as a local
 * broadcast "ru.brivatec.broadcast" with the Location in extra "ru.brivatec.location". While
 * updates are requested and no activity is bound, it keeps running in the foreground with a
 * notification showing the last fix.
 */
public class LocationUpdatesService extends Service {

    static final String ACTION_BROADCAST = "ru.brivatec.broadcast";
    static final String EXTRA_LOCATION = "ru.brivatec.location";
    static final String CHANNEL_ID = "location";
    /**
     * The same id serves startForeground and the later notify calls, so each new fix replaces the
     * ongoing notification instead of adding one.
     */
    static final int NOTIFICATION_ID = 12345678;
    /**
     * Milliseconds: a fix every 10 s; the fastest interval is half of it, so fixes may arrive
     * every 5 s.
     */
    static final long UPDATE_INTERVAL = 10000;

    private final IBinder mBinder = new LocalBinder();
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    /**
     * Last fix, read by getNotification; null until the first callback.
     */
    private Location mLocation;
    /**
     * True only between startForeground in onUnbind and the next bind; onNewLocation checks it
     * before re-posting the notification.
     */
    private boolean inForeground = false;

    public class LocalBinder extends Binder {
        LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // getLastLocation is the newest fix of the delivered batch.
                onNewLocation(locationResult.getLastLocation());
            }
        };
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(UPDATE_INTERVAL / 2);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // On Android O and later a notification needs an existing channel, so this must run
            // before startForeground; low importance means no sound.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not recreated by the system if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A client is bound again, so foreground status ends and the notification is removed.
        leaveForeground();
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        leaveForeground();
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The last client left: keep tracking in the foreground if updates are on.
        if (Utils.requestingLocationUpdates(this)) {
            startForeground(NOTIFICATION_ID, getNotification());
            inForeground = true;
        }
        // Returning true makes the system call onRebind rather than onBind on the next binding, so
        // foreground status is dropped in both cases.
        return true;
    }

    private void leaveForeground() {
        stopForeground(true);
        inForeground = false;
    }

    /** Starts updates; the service is started too, so it outlives the binding. */
    public void requestLocationUpdates() {
        Utils.setRequestingLocationUpdates(this, true);
        // Without this start the service would be destroyed on the last unbind, and tracking would
        // stop with the screen.
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        try {
            // Callbacks run on the main thread.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            // No location permission.
            Utils.setRequestingLocationUpdates(this, false);
        }
    }

    public void removeLocationUpdates() {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        Utils.setRequestingLocationUpdates(this, false);
        // Ends the started state; the service still lives while a client remains bound.
        stopSelf();
    }

    private void onNewLocation(Location location) {
        mLocation = location;
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        // Delivered only inside this app's process.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        if (inForeground) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.notify(NOTIFICATION_ID, getNotification());
        }
    }

    /**
     * Built fresh on every call, so the text follows the current mLocation and the time is the
     * moment of posting.
     */
    private Notification getNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(Utils.getLocationTitle(this))
                .setContentText(Utils.getLocationText(mLocation))
                .setSmallIcon(R.drawable.notify_small)
                .setOngoing(true)
                .setWhen(System.currentTimeMillis())
                .build();
    }
}
