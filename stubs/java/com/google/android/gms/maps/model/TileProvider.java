// Stand-in for Google Maps' TileProvider: where a tile overlay gets its tiles so the app's code runs under Robolectric.
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
