// Stand-in for Google Maps' Marker: a marker placed on the stand-in map so the app's code runs under Robolectric.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private final BitmapDescriptor mIcon;

    /** Made by the stand-in's GoogleMap.addMarker from a copy of the options. */
    public Marker(MarkerOptions options) {
        mPosition = options.getPosition();
        mTitle = options.getTitle();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }
}
