// Stand-in for Google Play services FusedLocationProviderApi: the last known location through a GoogleApiClient.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    /** The newest fix the device's GPS or network provider has kept, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        return FusedLocationProviderClient.lastKnown(client.getContext());
    }
}
