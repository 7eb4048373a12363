// Stand-in for Google Maps' CameraUpdate: a move of the stand-in map's camera so the app's code runs under Robolectric.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    /** The camera after this move, on a map view of the given size in pixels. */
    abstract CameraPosition apply(CameraPosition camera, int width, int height);
}
