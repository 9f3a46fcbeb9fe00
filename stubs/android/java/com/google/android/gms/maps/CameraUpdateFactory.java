// Stand-in for Google Maps CameraUpdateFactory: camera moves on a Web Mercator map whose world is 256 dp wide at zoom 0.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    static float clampZoom(double zoom) {
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(latLng, clampZoom(zoom)));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate((current, width, height, density) -> new CameraPosition(current.target, clampZoom(zoom)));
    }

    /**
     * Centres the bounds with the highest zoom that fits them inside the map less the padding on
     * every side. Throws while the map has no size yet, or when the padding leaves no room.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((current, width, height, density) -> {
            if (width <= 0 || height <= 0) {
                throw new IllegalStateException("Map size is 0: the map view has not been laid out yet");
            }
            double roomX = (width - 2.0 * padding) / density;
            double roomY = (height - 2.0 * padding) / density;
            if (roomX <= 0 || roomY <= 0) {
                throw new IllegalStateException("Padding " + padding + " leaves no room in a " + width + "x" + height + " map");
            }
            double spanX = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
            double spanY = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
            double zoom = MAX_ZOOM;
            if (spanX > 0) zoom = Math.min(zoom, log2(roomX / (256.0 * spanX)));
            if (spanY > 0) zoom = Math.min(zoom, log2(roomY / (256.0 * spanY)));
            return new CameraPosition(bounds.getCenter(), clampZoom(zoom));
        });
    }

    private static double mercatorY(double latitude) {
        double lat = Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + lat / 2));
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
