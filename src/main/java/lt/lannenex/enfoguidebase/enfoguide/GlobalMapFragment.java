/*
 * Shows the current museum's exhibitions as markers on a Google map, and opens an info panel below
 * the map when a marker is tapped. onCreateView loads exhibition and museum data through
 * DataManager, sets the camera and marker listeners, and in offline mode sets a zoom range.
 * onResume redraws the markers and reopens the panel for an exhibition still recorded as open. The
 * open exhibition is kept in the shared ContainerActivity.ExhibitionState.OpenExhibitionId, where
 * 0 means none. performExhibitionOpen sets it and closeExhibition clears it, and both redraw the
 * markers and animate the panel.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Animations.TourExhibitionInfoExpandAnimation;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.OfflineTileOverlay;
import lt.lannenex.enfoguidebase.enfoguide.Interfaces.OnExhibitionSelectedListener;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionFragmentState;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionModel;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class GlobalMapFragment extends Fragment implements OnExhibitionSelectedListener {
    /**
     * This field is static, so all instances share the root view inflated most recently. The
     * camera shift and the panel height are computed from its measured height.
     */
    private static View view;
    private GoogleMap googleMap;
    private JSONArray mExhibitions;
    /**
     * A value of 0 means unbounded. The bounds are only set in offline mode, so the online camera
     * zoom is never clamped.
     */
    private int minZoom;
    private int maxZoom;
    private String TAG = "globalmap";
    private View mBottomInfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_global_map, container, false);
        // The map is a child fragment declared in the layout. If it is absent, the view is
        // returned without map listeners or data, and googleMap stays null.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.gglMap);

        if (fragment == null) {
            return view;
        }

        googleMap = fragment.getMap();
        // Keeps the camera within the configured zoom range
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Example: with minZoom 13, a pinch out to zoom 12.4 snaps back to 13 around the
                // same target. moveCamera fires this listener again, and on that call the zoom is
                // already in range.
                if (minZoom != 0 && cameraPosition.zoom < minZoom) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, minZoom));
                }
                if (maxZoom != 0 && cameraPosition.zoom > maxZoom) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, maxZoom));
                }
            }
        });

        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                markerClick(marker);
                // Returning true consumes the tap, so the map's default marker handling is
                // replaced by markerClick.
                return true;
            }
        });

        mBottomInfo = view.findViewById(R.id.exhibitionInfo);

        try {
            mExhibitions = DataManager.getExhibitions(view.getContext());
            JSONObject currentMuseum = DataManager.getCurrentMuseum(view.getContext());

            // Offline bounds come from the stored tile info. When that info is missing they fall
            // back to 13 and 17.
            if (DataManager.isOffline(getContext())) {
                JSONObject tilesInfo = DataManager.getTilesInfo(getContext());
                if (tilesInfo != null) {
                    minZoom = tilesInfo.getInt("minzoom");
                    maxZoom = tilesInfo.getInt("maxzoom");
                } else {
                    minZoom = 13;
                    maxZoom = 17;
                }
            }


            // With no arguments, or with showPosition false, the camera centres on the museum's
            // location at zoom 15. With showPosition true, the camera is left where the map
            // starts.
            if (bundle == null || !bundle.getBoolean("showPosition", false)) {
                double latitude = currentMuseum.getDouble("LocationLatitude");
                double longitude = currentMuseum.getDouble("LocationLongitude");
                LatLng pos = new LatLng(latitude, longitude);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
            }

            // The my-location layer needs only coarse permission. Without it the map still works
            // but shows no own position.
            int hasPermissionLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

            if (hasPermissionLocation == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }


        return view;
    }

    /**
     * Opens the first exhibition whose stored Latitude and Longitude exactly equal the tapped
     * marker's position. A marker with no matching exhibition does nothing.
     */
    private void markerClick(Marker marker) {
        Log.i(TAG, "markerClick");
        try {
            LatLng markerPs = marker.getPosition();
            for (int i = 0; i < mExhibitions.length(); i++) {
                JSONObject exhibition = mExhibitions.getJSONObject(i);
                LatLng ps = new LatLng(exhibition.getDouble("Latitude"), exhibition.getDouble("Longitude"));
                if (ps.equals(markerPs)) {
                    performExhibitionOpen(exhibition);
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Steps, in order: record the id and redraw so this marker turns yellow; centre the camera on
     * it at zoom 15; shift the camera; expand the bottom panel while its info fragment is swapped
     * in. Audio is handled only after the expand animation ends.
     */
    private void performExhibitionOpen(JSONObject exhibition) {
        Log.i(TAG, "perform start");
        try {
            final JSONObject jsonObject = exhibition;
            final Context context = getContext();
            int id = jsonObject.getInt("Id");
            double lat = jsonObject.getDouble("Latitude");
            double lon = jsonObject.getDouble("Longitude");

            ContainerActivity.ExhibitionState.OpenExhibitionId = id;
            drawMarkers();

            LatLng pos = new LatLng(lat, lon);
            // Example: with a measured height of 900 px, the panel grows to 900 - 300 = 600 px.
            // The scroll below moves the camera down by (900 - 300) / 2 = 300 px, which puts the
            // marker 150 px from the top, the middle of the 300 px strip still visible.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
            // Shifts the marker into the part of the map left visible above the info panel
            googleMap.moveCamera(CameraUpdateFactory.scrollBy(0, (view.getMeasuredHeight() - view.getMeasuredHeight() / 3) / 2));

            Log.i(TAG, "camera is moved");
            ExhibitionInfoFragment fr = new ExhibitionInfoFragment();
            // The info fragment calls back into this fragment, so closing it reaches
            // closeExhibition through onExhibitionClosed.
            fr.setListener(this);
            Bundle bun = new Bundle();
            bun.putString("data", jsonObject.toString());
            bun.putBoolean("isTour", true);
            fr.setArguments(bun);
            Animation an = new TourExhibitionInfoExpandAnimation(mBottomInfo, 500, view.getMeasuredHeight() - view.getMeasuredHeight() / 3, new Runnable() {
                @Override
                public void run() {
                    try {
                        // A new audio controller is created only when the exhibition has audio
                        // whose Id differs from the loaded one, so reopening the same exhibition
                        // keeps its playback. An exhibition without audio clears the controller
                        // instead.
                        MediaModel mediaModel = Core.getMultiMedia(context, jsonObject.getString("Audio"));
                        MediaModel currentMediaModel = Core.getAudioController().getMediaModel();

                        if (mediaModel.HasMedia() && (currentMediaModel == null || currentMediaModel.Id != mediaModel.Id))
                            Core.setAudioController(context, DataManager.getCurrentMuseumId(context), mediaModel, null);

                        if (!mediaModel.HasMedia())
                            Core.getAudioController().clear();
                        else
                            Core.getAudioController().resumeOnReturn();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
            mBottomInfo.startAnimation(an);
            Log.i(TAG, "animation started");
            // The panel animation starts before this commit. Because commit is asynchronous, the
            // info content appears while the panel is still growing.
            getFragmentManager().beginTransaction().replace(R.id.exhibitionInfo, fr).commit();
            Log.i(TAG, "fragment commited");

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void drawMarkers() {
        // clear also removes the tile overlay, so the offline tiles are added again on every
        // redraw, before the markers.
        googleMap.clear();

        try {
            if (DataManager.isOffline(getContext())) {
                String path = Core.getFilePath(getContext(), DataManager.getCurrentMuseumId(getContext()), "OfflineMap");
                googleMap.addTileOverlay(new TileOverlayOptions()
                        .tileProvider(new OfflineTileOverlay(path)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            int len = mExhibitions.length();
            for (int i = 0; i < len; i++) {
                JSONObject exhibition = mExhibitions.getJSONObject(i);
                ExhibitionModel em = new ExhibitionModel();
                em.setExhibition(exhibition);

                double lat = em.getLatitude();
                double lng = em.getLongitude();
                int id = exhibition.getInt("Id");
                // Exhibitions with a latitude or longitude of exactly 0 get no marker.
                if (lat != 0 && lng != 0) {
                    LatLng pos = new LatLng(lat, lng);
                    String title = Core.getTranslation(view.getContext(),exhibition.getString("Title"));
                    MarkerOptions mo = new MarkerOptions();
                    mo.position(pos);
                    mo.title(title);

                    // The open exhibition gets a differently coloured marker
                    if (id == ContainerActivity.ExhibitionState.OpenExhibitionId) {
                        mo.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
                    }

                    googleMap.addMarker(mo);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {

            // If an exhibition is still marked open, it is reopened after a 10 ms delay. The
            // reopen runs only while the panel is under 100 px tall, so a panel that is already
            // expanded is not animated again.
            if (ContainerActivity.ExhibitionState.OpenExhibitionId > 0)
                for (int i = 0; i < mExhibitions.length(); i++) {
                    JSONObject exhibition = mExhibitions.getJSONObject(i);
                    if (exhibition.getInt("Id") == ContainerActivity.ExhibitionState.OpenExhibitionId) {
                        final JSONObject jsonObject = exhibition;
                        view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mBottomInfo.getMeasuredHeight() < 100)
                                    performExhibitionOpen(jsonObject);
                            }
                        }, 10);
                        break;
                    }
                }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This runs whether or not an exhibition is reopened, so markers and offline tiles are
        // rebuilt on every resume.
        drawMarkers();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }


    /**
     * Does nothing when no exhibition is open. Otherwise it clears the shared id, collapses the
     * panel to height 0 and redraws, so no marker stays yellow.
     */
    public void closeExhibition() {
        if (ContainerActivity.ExhibitionState.OpenExhibitionId != 0) {

            ContainerActivity.ExhibitionState.OpenExhibitionId = 0;
            Animation an = new TourExhibitionInfoExpandAnimation(mBottomInfo, 500, 0, null);
            mBottomInfo.startAnimation(an);
            drawMarkers();
        }
    }

    @Override
    public void onExhibitionClosed() {
        closeExhibition();
    }

    /**
     * The remaining listener callbacks have no effect on this map.
     */
    @Override
    public void onTourSelected(JSONObject tour) {
    }

    @Override
    public void onExhibitionSelected(JSONObject exhibition) {
    }

    @Override
    public void onExhibitionPosition(JSONObject exhibition) {
    }

    @Override
    public void saveExhibitionState(ExhibitionFragmentState state) {
    }
}
