// Stand-in for Google Maps GoogleMap: keeps the markers, lines and camera of a map that draws no tiles.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final SupportMapFragment fragment;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM);
    private boolean myLocationEnabled;
    private OnCameraMoveListener moveListener;
    private OnCameraIdleListener idleListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    /** Removes every marker and line; the camera stays. */
    public void clear() {
        markers.clear();
        polylines.clear();
        fragment.describe(this);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        fragment.describe(this);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /** The markers added since the last clear, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    /** The lines added since the last clear, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Sets the camera at once, then tells the move and idle listeners on the main thread. A bounds
     * update throws here while the map view has no size.
     */
    public void moveCamera(CameraUpdate update) {
        View view = fragment.getView();
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        float density = view != null ? view.getResources().getDisplayMetrics().density : 1f;
        camera = update.move.apply(camera, width, height, density);
        fragment.describe(this);
        main.post(() -> {
            if (moveListener != null) moveListener.onCameraMove();
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }

    /** There is no animation to show, so the camera moves at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        moveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    /** Switching the my-location layer on needs a location permission, or throws SecurityException. */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = fragment.getContext();
        if (enabled && context != null
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my-location layer needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
        fragment.describe(this);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** A one-line summary for the map view: camera, zoom, marker count and my-location state. */
    String summary() {
        return String.format(Locale.US, "%.5f, %.5f  zoom %.1f\n%d markers%s", camera.target.latitude,
                camera.target.longitude, camera.zoom, markers.size(), myLocationEnabled ? ", my location on" : "");
    }
}
