// Stand-in for Google Maps' BitmapDescriptorFactory: default pins of a given hue so the app's code runs under Robolectric.
package com.google.android.gms.maps.model;

import android.graphics.Color;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;
    public static final float HUE_YELLOW = 60.0f;
    public static final float HUE_GREEN = 120.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(Color.HSVToColor(new float[] {hue, 1.0f, 1.0f}));
    }
}
