// Stand-in for Google Maps' BitmapDescriptor: a marker's pin colour so the app's code runs under Robolectric.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int mColor;

    BitmapDescriptor(int color) {
        mColor = color;
    }

    /** The colour the stand-in's map paints the pin in. */
    public int getColor() {
        return mColor;
    }
}
