// Stand-in for Google Maps' GoogleMap: a plain map renderer so the app's code runs under Robolectric.
// It keeps the camera, markers, lines and tile overlays; its view shows the overlays' tiles under the
// camera, the lines, a pin per marker (a tap calls the marker-click listener) and the my-location dot.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private static final int TILE_SIZE = 256;
    private static final int PIN_SIZE = 24;

    private final Context mContext;
    private final MapView mView;
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2);
    private final ArrayList<Marker> mMarkers = new ArrayList<>();
    private final ArrayList<PolylineOptions> mPolylines = new ArrayList<>();
    private final ArrayList<TileProvider> mTileProviders = new ArrayList<>();
    private OnCameraChangeListener mOnCameraChangeListener;
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMyLocationChangeListener mOnMyLocationChangeListener;
    private boolean mMyLocationEnabled;
    private boolean mResumed;
    private LocationListener mLocationListener;
    private Location mMyLocation;

    GoogleMap(Context context) {
        mContext = context;
        mView = new MapView(context);
    }

    View getView() {
        return mView;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mOnCameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        mOnMyLocationChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.apply(mCamera, mView.getWidth(), mView.getHeight());
        mView.render();
        if (mOnCameraChangeListener != null)
            mOnCameraChangeListener.onCameraChange(mCamera);
    }

    /**
     * This stub checks no location permission itself and follows only LocationManager's GPS
     * provider; the real setMyLocationEnabled throws SecurityException when no location permission
     * has been granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
        follow();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        mView.render();
        return marker;
    }

    /**
     * Returns nothing here, whereas the real addPolyline returns the Polyline it adds.
     */
    public void addPolyline(PolylineOptions options) {
        mPolylines.add(options);
        mView.render();
    }

    /**
     * Returns nothing here, whereas the real addTileOverlay returns the TileOverlay it adds.
     */
    public void addTileOverlay(TileOverlayOptions options) {
        mTileProviders.add(options.getTileProvider());
        mView.render();
    }

    public void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mTileProviders.clear();
        mView.render();
    }

    /** Called by SupportMapFragment: the my-location layer follows the location only while the map is resumed. */
    void setResumed(boolean resumed) {
        mResumed = resumed;
        follow();
    }

    private void follow() {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (mMyLocationEnabled && mResumed && mLocationListener == null) {
            mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    mMyLocation = location;
                    mView.render();
                    if (mOnMyLocationChangeListener != null)
                        mOnMyLocationChangeListener.onMyLocationChange(location);
                }
            };
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        } else if ((!mMyLocationEnabled || !mResumed) && mLocationListener != null) {
            locationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    // Web Mercator: world pixels at a zoom, 256 * 2^zoom pixels around.
    static double toX(double longitude, float zoom) {
        return (longitude + 180) / 360 * TILE_SIZE * Math.pow(2, zoom);
    }

    static double toY(double latitude, float zoom) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * TILE_SIZE * Math.pow(2, zoom);
    }

    static LatLng toLatLng(double x, double y, float zoom) {
        double size = TILE_SIZE * Math.pow(2, zoom);
        double longitude = x / size * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(latitude, longitude);
    }

    /** The map's view: redrawn from the map's state once per pass of the main looper after any change. */
    private class MapView extends FrameLayout {
        private boolean mRenderPending;

        MapView(Context context) {
            super(context);
        }

        void render() {
            if (mRenderPending)
                return;
            mRenderPending = true;
            post(new Runnable() {
                @Override
                public void run() {
                    mRenderPending = false;
                    show();
                }
            });
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            render();
        }

        // Screen position of a point: the camera's target is at the view's centre.
        private float screenX(LatLng point) {
            return (float) (toX(point.longitude, mCamera.zoom) - toX(mCamera.target.longitude, mCamera.zoom)) + getWidth() / 2f;
        }

        private float screenY(LatLng point) {
            return (float) (toY(point.latitude, mCamera.zoom) - toY(mCamera.target.latitude, mCamera.zoom)) + getHeight() / 2f;
        }

        private void place(View child, float left, float top, int width, int height) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
            params.leftMargin = Math.round(left);
            params.topMargin = Math.round(top);
            addView(child, params);
        }

        private void show() {
            removeAllViews();
            if (getWidth() == 0 || getHeight() == 0)
                return;

            // Tiles of the whole zoom level under the camera, scaled to a fractional zoom.
            int zoom = (int) Math.floor(mCamera.zoom);
            double tileSize = TILE_SIZE * Math.pow(2, mCamera.zoom - zoom);
            double left = toX(mCamera.target.longitude, mCamera.zoom) - getWidth() / 2.0;
            double top = toY(mCamera.target.latitude, mCamera.zoom) - getHeight() / 2.0;
            int last = (1 << zoom) - 1;
            for (TileProvider provider : mTileProviders) {
                for (int y = Math.max(0, (int) Math.floor(top / tileSize)); y <= Math.min(last, (int) Math.floor((top + getHeight()) / tileSize)); y++) {
                    for (int x = Math.max(0, (int) Math.floor(left / tileSize)); x <= Math.min(last, (int) Math.floor((left + getWidth()) / tileSize)); x++) {
                        Tile tile = provider.getTile(x, y, zoom);
                        if (tile == null || tile == TileProvider.NO_TILE || tile.data == null)
                            continue;
                        ImageView image = new ImageView(getContext());
                        image.setScaleType(ImageView.ScaleType.FIT_XY);
                        Bitmap bitmap = BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length);
                        image.setImageBitmap(bitmap);
                        image.setTag(tile);
                        place(image, (float) (x * tileSize - left), (float) (y * tileSize - top), (int) Math.ceil(tileSize), (int) Math.ceil(tileSize));
                    }
                }
            }

            for (final PolylineOptions polyline : mPolylines) {
                View line = new View(getContext()) {
                    @Override
                    protected void onDraw(Canvas canvas) {
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setColor(polyline.getColor());
                        // Every line is drawn 10 pixels wide here; the real map uses the width set
                        // in the PolylineOptions.
                        paint.setStrokeWidth(10);
                        List<LatLng> points = polyline.getPoints();
                        for (int i = 1; i < points.size(); i++) {
                            canvas.drawLine(screenX(points.get(i - 1)), screenY(points.get(i - 1)), screenX(points.get(i)), screenY(points.get(i)), paint);
                        }
                    }
                };
                line.setTag(polyline);
                addView(line, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }

            for (final Marker marker : mMarkers) {
                View pin = new View(getContext());
                // A marker is drawn as a plain square in its icon's colour, unlike the real map,
                // which draws the icon image.
                pin.setBackgroundColor(marker.getIcon().getColor());
                pin.setContentDescription(marker.getTitle());
                pin.setTag(marker);
                pin.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener's return value is ignored and a tap does nothing else in
                        // this stub. The real map moves the camera to the marker and opens its
                        // info window unless the listener returns true.
                        if (mOnMarkerClickListener != null)
                            mOnMarkerClickListener.onMarkerClick(marker);
                    }
                });
                // The pin stands on its point.
                place(pin, screenX(marker.getPosition()) - PIN_SIZE / 2f, screenY(marker.getPosition()) - PIN_SIZE, PIN_SIZE, PIN_SIZE);
            }

            if (mLocationListener != null && mMyLocation != null) {
                View dot = new View(getContext());
                dot.setBackgroundColor(Color.BLUE);
                dot.setTag(mMyLocation);
                LatLng point = new LatLng(mMyLocation.getLatitude(), mMyLocation.getLongitude());
                place(dot, screenX(point) - PIN_SIZE / 4f, screenY(point) - PIN_SIZE / 4f, PIN_SIZE / 2, PIN_SIZE / 2);
            }
        }
    }
}
