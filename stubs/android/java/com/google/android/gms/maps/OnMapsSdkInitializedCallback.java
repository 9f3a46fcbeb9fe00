// Stand-in for Google Maps OnMapsSdkInitializedCallback: told which renderer the maps stand-in uses.
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
