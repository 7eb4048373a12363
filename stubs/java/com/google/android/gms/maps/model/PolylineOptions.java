// Stand-in for Google Maps' PolylineOptions: the points and colour of a line so the app's code runs under Robolectric.
package com.google.android.gms.maps.model;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    private final ArrayList<LatLng> mPoints = new ArrayList<>();
    private int mColor = Color.BLACK;

    public PolylineOptions add(LatLng point) {
        mPoints.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    /** The stand-in's map draws every line above its tile overlays, whatever the z-index. */
    public PolylineOptions zIndex(float zIndex) {
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getColor() {
        return mColor;
    }
}
