// Stand-in for Google Play services LocationCallback: receives the fixes of a location update request.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public abstract void onLocationResult(LocationResult result);
}
