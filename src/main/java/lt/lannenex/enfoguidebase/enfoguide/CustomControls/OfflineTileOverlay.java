/*
 * Serves map tiles from PNG files stored on disk under a base directory in a zoom/x/y.png layout.
 * getTile builds the file path, reads the whole file into memory and wraps the bytes in a 256x256
 * Tile. When the file cannot be read it returns NO_TILE instead. The only state is the base path
 * fixed at construction, so calls do not depend on each other.
 */
package lt.lannenex.enfoguidebase.enfoguide.CustomControls;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class OfflineTileOverlay implements TileProvider
{
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;
    private String mMapPath;
    private int BUFFER_SIZE = 16384;

    public OfflineTileOverlay(String mapPath)
    {
        mMapPath = mapPath;
    }

    @Override
    public Tile getTile(int x, int y, int zoom)
    {
        byte[] image = readTileImage(x, y, zoom);
        // A null from readTileImage covers a missing file, an I/O error or running out of memory,
        // and all of them map to NO_TILE for this position.
        return image == null ? NO_TILE : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
    }

    private String getTileFilename(int x, int y, int zoom)
    {
        // For base "/maps", zoom 15, x 100 and y 200 this gives "/maps/15/100/200.png".
        return mMapPath + '/' + zoom + '/' + x + '/' + y + ".png";
    }

    private byte[] readTileImage(int x, int y, int zoom)
    {
        InputStream in = null;
        ByteArrayOutputStream buffer;
        byte[] buf;

        buffer = null;
        buf = null;
        try
        {
            try
            {
                in = new BufferedInputStream(new FileInputStream(getTileFilename(x, y, zoom)));
                buffer = new ByteArrayOutputStream();

                byte[] data = new byte[BUFFER_SIZE];
                // Reads chunks until read returns -1 at end of stream, writing only nRead bytes
                // each time because the last chunk is usually partial.
                for ( int nRead = 0; (nRead = in.read(data, 0, BUFFER_SIZE)) != -1; )
                {
                    buffer.write(data, 0, nRead);
                }

                buffer.flush();

                // buf is assigned only here, so any failure above leaves it null.
                buf = buffer.toByteArray();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch(OutOfMemoryError e)
            {
                // Catching OutOfMemoryError turns an oversized tile into a null result instead of
                // ending the tile-loading thread.
                e.printStackTrace();
            }
        }
        finally
        {
            // Both streams are closed whether or not reading succeeded, and close failures are
            // ignored because buf is already decided.
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (Exception ignored)
                {
                }
            }

            if (buffer != null)
            {
                try
                {
                    buffer.close();
                }
                catch (Exception ignored)
                {
                }
            }
        }

        return buf;
    }
}
