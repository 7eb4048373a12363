/*
 * Describes a tiled map image placed by its top corner coordinates and scales, read from JSON. It
 * converts longitude and latitude into pixel offsets and splits Width and Height into SquareSize
 * tiles for column and row counts.
 */
package lt.lannenex.enfoguidebase.enfoguide.Models;

import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONObject;

public class MapModel {
    public double TopLong;
    public double TopLat;
    public double ScaleX;
    public double ScaleY;
    public int Width;
    public int Height;
    public int SquareSize;
    public MediaModel MapPhoto;
    public int Version;
    public long Size;

    /**
     * Every field except Version and Size is required, and a missing one throws; a missing Version
     * or Size stays 0.
     */
    public MapModel(JSONObject data) throws Exception {
        this.TopLong = data.getDouble("TopLong");
        this.TopLat = data.getDouble("TopLat");
        this.ScaleX = data.getDouble("ScaleX");
        this.ScaleY = data.getDouble("ScaleY");
        this.Width = data.getInt("Width");
        this.Height = data.getInt("Height");
        this.SquareSize = data.getInt("SquareSize");
        this.MapPhoto = new MediaModel(data.getJSONObject("MapPhoto"));
        if(data.has("Version"))
            this.Version = data.getInt("Version");
        if(data.has("Size"))
            this.Size = data.getLong("Size");
    }

    public int GetCols() {
        // Ceiling division: Width 1000 with SquareSize 256 gives 3 full tiles plus 1 partial, so 4
        // columns. A SquareSize of 0 throws ArithmeticException.
        return this.Width / SquareSize + (this.Width % SquareSize > 0 ? 1 : 0);
    }

    public int GetHeight() {
        return this.Height;
    }

    public int GetRows() {
        return this.Height / SquareSize + (this.Height % SquareSize > 0 ? 1 : 0);
    }

    public int GetSquareSize() {
        return this.SquareSize;
    }

    public int GetWidth() {
        return this.Width;
    }

    public int GetX(double lon) {
        // Example: lon 25.01 with TopLong 25.00 and ScaleX 0.0001 gives 100. The int cast
        // truncates toward zero, so fractional pixels are dropped.
        return (int) ((lon - this.TopLong) / ScaleX);
    }

    public int GetY(double lat) {
        return (int) ((lat - this.TopLat) / ScaleY);
    }

    public MediaModel getMapPhoto() {
        return MapPhoto;
    }
}
