// Stand-in for Google Maps' CameraUpdateFactory: the camera moves the app asks for, so its code runs under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height) {
                double x = GoogleMap.toX(camera.target.longitude, camera.zoom) + xPixel;
                double y = GoogleMap.toY(camera.target.latitude, camera.zoom) + yPixel;
                return new CameraPosition(GoogleMap.toLatLng(x, y, camera.zoom), camera.zoom);
            }
        };
    }

    /** The largest zoom (up to 21) at which the bounds fit the map view less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition camera, int width, int height) {
                if (width == 0 || height == 0)
                    throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                double west = GoogleMap.toX(bounds.southwest.longitude, 0);
                double east = GoogleMap.toX(bounds.northeast.longitude, 0);
                double north = GoogleMap.toY(bounds.northeast.latitude, 0);
                double south = GoogleMap.toY(bounds.southwest.latitude, 0);
                double scale = Math.min((width - 2 * padding) / (east - west), (height - 2 * padding) / (south - north));
                float zoom = (float) Math.min(21, Math.log(scale) / Math.log(2));
                return new CameraPosition(GoogleMap.toLatLng((west + east) / 2, (north + south) / 2, 0), zoom);
            }
        };
    }
}
