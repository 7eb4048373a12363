/*
 * Shows one tour on a map and drives a location-triggered walk through its exhibitions.
 * onCreateView parses the tour from the "data" argument, keeps only the museum exhibitions the
 * tour lists (copying each entry's IsAutoplay), draws the route and markers, and frames the
 * camera. Once startTour sets TourState.TourId, each location update can open the nearest
 * unvisited exhibition within 100 m. Opening an exhibition sets up audio, centres the map, puts
 * ExhibitionInfoFragment into the bottom panel and shrinks the map to a third of the screen. The
 * static ContainerActivity.TourState (TourId, CurrentExhibitionId, VisitedTourItems) is shared
 * with other screens and decides marker colours and what onResume reopens.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Animations.TourExhibitionInfoExpandAnimation;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.OfflineTileOverlay;
import lt.lannenex.enfoguidebase.enfoguide.Interfaces.OnExhibitionSelectedListener;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionFragmentState;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionModel;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourFragment extends Fragment implements OnExhibitionSelectedListener {

    /**
     * Parsed from the "data" argument in onCreateView; stays null if that parse fails, and
     * startTour then cannot read its "Id".
     */
    private JSONObject _tour;
    /**
     * The tour's exhibitions in tour order, each being the museum exhibition object with
     * IsAutoplay added. Stays null when the tour has no Exhibitions, so the loops over it throw
     * and the surrounding catch swallows the error.
     */
    private JSONArray _exhibitions;
    /**
     * Rebuilt by every drawMarkers call and read only by the delayed fit-to-bounds in
     * onCreateView.
     */
    private ArrayList<MarkerOptions> _markers = new ArrayList<>();
    /**
     * Panel that hosts ExhibitionInfoFragment; its height is animated open and closed, and
     * onResume reads its measured height to tell whether it is shown.
     */
    private View _bottomInfo;
    private View _thisView;
    private GoogleMap googleMap;
    /**
     * Zero means no limit. Both are set only in offline mode, from the tiles info or a fallback of
     * 13 and 17.
     */
    private int minZoom;
    private int maxZoom;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_tour, container, false);
        _thisView = view;

        // The map is a child fragment of fragment_tour; when it is absent all map setup is skipped
        // and the bare view is returned.
        SupportMapFragment fragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.tourMap);
        if (fragment != null) {
            googleMap = fragment.getMap();

            googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Snaps the zoom back into range at the same target. For example, offline with
                    // minzoom 13, a pinch out to zoom 11 is moved back to 13.
                    if(minZoom != 0) {
                        if(cameraPosition.zoom < minZoom) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, minZoom));
                        }
                    }
                    if(maxZoom != 0) {
                        if(cameraPosition.zoom > maxZoom) {
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, maxZoom));
                        }
                    }
                }
            });

            // Only checks coarse location; nothing here requests it, so without it there is no
            // location tracking and no marker tap handling.
            int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

            // Location tracking and marker taps are both wired only inside this branch.
            if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
                googleMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
                    @Override
                    public void onMyLocationChange(Location location) {
                        checkNearbyExhibitions(location);
                    }
                });

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        markerClick(marker);
                        // Returning true consumes the tap, so the map skips its default behaviour
                        // of centring on the marker and showing its info window.
                        return true;
                    }
                });
            }

            try {
                // Offline maps draw tiles from the museum's local "OfflineMap" folder; the zoom
                // limits then keep the camera within the levels the tiles info reports.
                if(DataManager.isOffline(getContext())) {
                    String tilesPath = Core.getFilePath(getContext(), DataManager.getCurrentMuseumId(getContext()), "OfflineMap");
                    googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new OfflineTileOverlay(tilesPath)));

                    JSONObject infoJson = DataManager.getTilesInfo(getContext());
                    if(infoJson != null) {
                        minZoom = infoJson.getInt("minzoom");
                        maxZoom = infoJson.getInt("maxzoom");
                    } else {
                        minZoom = 13;
                        maxZoom = 17;
                    }
                }

                // A missing or malformed "data" argument throws here and is caught, leaving _tour
                // and _exhibitions null.
                _tour = new JSONObject(getArguments().getString("data"));
                // Published to the shared tour state so other screens can read the open tour.
                ContainerActivity.TourState.TourData = _tour;

                if (_tour.has("Exhibitions") && !_tour.isNull("Exhibitions")) {
                    _exhibitions = new JSONArray();
                    JSONArray exhibitions = DataManager.getExhibitions(getContext());
                    // getString followed by a fresh parse accepts either a nested array or a
                    // string that holds array text.
                    JSONArray tourExhibitions = new JSONArray(_tour.getString("Exhibitions"));
                    for(int i = 0; i < tourExhibitions.length(); i++) {
                        JSONObject data = tourExhibitions.getJSONObject(i);
                        for(int j = 0; j < exhibitions.length(); j++) {
                            JSONObject exhibtion = exhibitions.getJSONObject(j);
                            // Matches the tour entry's ExhibitionId against the museum
                            // exhibition's Id. IsAutoplay is written onto the museum object itself
                            // before it is added.
                            if(exhibtion.getInt("Id") == data.getInt("ExhibitionId")) {
                                exhibtion.put("IsAutoplay", data.getBoolean("IsAutoplay"));
                                _exhibitions.put(exhibtion);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Must be assigned before any exhibition can be opened, because performExhibitionOpen
            // and closeExhibition animate it.
            _bottomInfo = view.findViewById(R.id.tourExhibitionInfo);


            // Markers are drawn first, then zoomToFirst centres on the first exhibition that has
            // coordinates.
            drawMarkers();
            zoomToFirst();

            // After two seconds, if no tour has been started, the camera is refitted to show every
            // marker with 20 px padding, replacing the zoomToFirst view. With no markers,
            // LatLngBounds.Builder.build throws IllegalStateException, which is caught, and the
            // camera stays where it was.
            _thisView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (ContainerActivity.TourState.TourId == 0) {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            for (MarkerOptions marker : _markers) {
                                builder.include(marker.getPosition());
                            }

                            LatLngBounds bounds = builder.build();
                            int padding = 20;
                            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                            googleMap.moveCamera(cu);
                        }
                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }
                }
            }, 2000);

        }

        return view;
    }

    /**
     * Centres at zoom 15 on the first exhibition whose latitude and longitude are both non-zero.
     * An exhibition with either value at 0 is treated as having no position, and if none qualifies
     * the camera is left alone.
     */
    private void zoomToFirst() {
        try {
            boolean animate = false;
            LatLng movePos = null;
            for(int i = 0; i < _exhibitions.length(); i++) {
                JSONObject exhibition = _exhibitions.getJSONObject(i);
                ExhibitionModel exhibitionModel = new ExhibitionModel();
                exhibitionModel.setExhibition(exhibition);

                double latitude = exhibitionModel.getLatitude();
                double longitude = exhibitionModel.getLongitude();

                if (latitude != 0 && longitude != 0 && !animate) {
                    movePos = new LatLng(latitude, longitude);
                    animate = true;
                    break;
                }
            }

            if(animate)
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(movePos, 15));
        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Sets TourState.TourId, which switches on checkNearbyExhibitions and switches off the delayed
     * fit-to-bounds. If _tour is null, getInt throws and TourId stays unchanged.
     */
    public void startTour() {
        try {
            zoomToFirst();
            ContainerActivity.TourState.TourId = _tour.getInt("Id");
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * distanceTo returns metres. The starting value of 999 is above the 100 m limit, so any
     * unvisited exhibition in range replaces it. On equal distances the earlier exhibition wins. A missing
     * Latitude or Longitude aborts the whole scan.
     */
    private void checkNearbyExhibitions(Location location) {
        try {
            // With no tour started, location updates are ignored.
            if (ContainerActivity.TourState.TourId == 0)
                return;

            JSONObject nearestExhibition = null;
            double lowestDistance = 999;

            for (int i = 0; i < _exhibitions.length(); i++) {
                JSONObject exhibition = _exhibitions.getJSONObject(i);
                double latitude = exhibition.getDouble("Latitude");
                double longitude = exhibition.getDouble("Longitude");

                Location exhibitionLocation = new Location("exhibitionLocation");
                exhibitionLocation.setLatitude(latitude);
                exhibitionLocation.setLongitude(longitude);
                double distance = location.distanceTo(exhibitionLocation);
                // For example, with unvisited exhibitions at 40 m and 70 m the 40 m one is chosen;
                // one at 120 m is never chosen.
                if(distance < 100.0 && !ContainerActivity.TourState.VisitedTourItems.contains(exhibition.getInt("Id"))) {
                    if(distance < lowestDistance) {
                        lowestDistance = distance;
                        nearestExhibition = exhibition;
                    }
                }
            }

            if(nearestExhibition != null) {
                // visitExhibition checks again that the exhibition is neither current nor already
                // visited.
                visitExhibition(nearestExhibition);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds the exhibition by exact LatLng equality with the tapped marker's position and stops at
     * the first match. isTour is false, so no autoplay or vibration follows.
     */
    private void markerClick(Marker marker) {
        try {
            LatLng position = marker.getPosition();
            for (int i = 0; i < _exhibitions.length(); i++) {
                JSONObject exhibition = _exhibitions.getJSONObject(i);
                double latitude = exhibition.getDouble("Latitude");
                double longitude = exhibition.getDouble("Longitude");
                LatLng pos = new LatLng(latitude, longitude);
                if(pos.equals(position)) {
                    openExhibition(exhibition, false);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Redraws the whole map from scratch. Clearing the map also removes the tile overlay and the
     * route, which is why the offline overlay is added again here.
     */
    private void drawMarkers() {
        googleMap.clear();
        _markers.clear();

        try {
            if(DataManager.isOffline(getContext())) {
                String tilesPath = Core.getFilePath(getContext(), DataManager.getCurrentMuseumId(getContext()), "OfflineMap");
                googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(new OfflineTileOverlay(tilesPath)));
            }

            // Route is an array of [latitude, longitude] pairs. A bad route only skips the
            // polyline, because markers are drawn in a separate try block.
            if (_tour.has("Route") && !_tour.isNull("Route")) {
                JSONArray route = _tour.getJSONArray("Route");

                PolylineOptions polylineOptions = new PolylineOptions();
                polylineOptions.color(ContextCompat.getColor(getContext(), R.color.colorPrimary));

                for (int i = 0; i < route.length(); i++) {
                    JSONArray coordinate = route.getJSONArray(i);
                    double latitude = coordinate.getDouble(0);
                    double longitude = coordinate.getDouble(1);
                    LatLng pos = new LatLng(latitude, longitude);
                    polylineOptions.add(pos);
                }

                // A high z-index draws the route above other map shapes.
                polylineOptions.zIndex(1000);

                googleMap.addPolyline(polylineOptions);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            for (int i = 0; i < _exhibitions.length(); i++) {
                JSONObject exhibition = _exhibitions.getJSONObject(i);

                ExhibitionModel exhibitionModel = new ExhibitionModel();
                exhibitionModel.setExhibition(exhibition);

                int id = exhibition.getInt("Id");
                double latitude = exhibitionModel.getLatitude();
                double longitude = exhibitionModel.getLongitude();

                // Exhibitions with a zero latitude or longitude get no marker, as in zoomToFirst.
                if (latitude != 0 && longitude != 0) {

                    boolean isVisited = false;

                    for (int j = 0; j < ContainerActivity.TourState.VisitedTourItems.size();j++) {
                        int visitedId = ContainerActivity.TourState.VisitedTourItems.get(j);
                        if(visitedId == id)
                            isVisited = true;
                    }


                    LatLng pos = new LatLng(latitude, longitude);
                    String title = Core.getTranslation(_thisView.getContext(), exhibition.getString("Title"));

                    MarkerOptions markerOptions = new MarkerOptions();

                    markerOptions.position(pos);
                    markerOptions.title(title);

                    // The current exhibition is yellow even if visited, visited ones are green,
                    // and all others use the default marker.
                    if(id == ContainerActivity.TourState.CurrentExhibitionId) {
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW));
                    }
                    if(isVisited && id != ContainerActivity.TourState.CurrentExhibitionId)
                        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN));

                    googleMap.addMarker(markerOptions);

                    _markers.add(markerOptions);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens an exhibition without asking. CurrentExhibitionId is set first so that drawMarkers
     * colours it yellow, and set again at the end.
     */
    private void performExhibitionOpen(JSONObject jsonObject, boolean isTour) {
        try {
            Context context = getContext();
            int id = jsonObject.getInt("Id");
            ContainerActivity.TourState.CurrentExhibitionId = id;

            MediaModel mediaModel = Core.getMultiMedia(context, jsonObject.getString("Audio"));
            MediaModel currentMediaModel = Core.getAudioController().getMediaModel();

            // New audio is loaded only when the exhibition has media and its Id differs from the
            // loaded one. Reopening the same exhibition therefore keeps playback going through
            // resumeOnReturn.
            if(mediaModel.HasMedia() && (currentMediaModel == null || currentMediaModel.Id != mediaModel.Id)) {
                Core.setAudioController(context, DataManager.getCurrentMuseumId(context), mediaModel, null);
                // Only a location-triggered visit plays automatically when IsAutoplay is true;
                // otherwise it vibrates for 500 ms. Marker taps only load the audio.
                if(isTour) {
                    if(jsonObject.has("IsAutoplay") && jsonObject.getBoolean("IsAutoplay")) {
                        Core.getAudioController().play();
                    } else {
                        if (!isTour || (!jsonObject.has("IsAutoplay") || !jsonObject.getBoolean("IsAutoplay"))) {
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(500);
                        }
                    }
                }
            } else {
                // No media clears the controller; the same media resumes.
                if(!mediaModel.HasMedia())
                    Core.getAudioController().clear();
                else
                    Core.getAudioController().resumeOnReturn();
            }

            double latitude = jsonObject.getDouble("Latitude");
            double longitude = jsonObject.getDouble("Longitude");

            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 15));

            ExhibitionInfoFragment exhibitionInfoFragment = new ExhibitionInfoFragment();
            exhibitionInfoFragment.setListener(TourFragment.this);
            Bundle args = new Bundle();
            args.putString("data", jsonObject.toString());
            // The info fragment is always told it is in a tour, whatever isTour is.
            args.putBoolean("isTour", true);
            exhibitionInfoFragment.setArguments(args);

            getFragmentManager().beginTransaction().replace(R.id.tourExhibitionInfo, exhibitionInfoFragment).commit();

            // The panel grows to two thirds of the fragment's height over 500 ms, and the map is
            // then set to the remaining third. For example, in a 1200 px view the panel grows to
            // 800 px and the map becomes 400 px.
            TourExhibitionInfoExpandAnimation anim = new TourExhibitionInfoExpandAnimation(_bottomInfo, 500, _thisView.getMeasuredHeight() - (_thisView.getMeasuredHeight() / 3), new Runnable() {
                @Override
                public void run() {
                    View map = _thisView.findViewById(R.id.tourMap);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) map.getLayoutParams();
                    marginLayoutParams.height = _thisView.getMeasuredHeight() / 3;
                    map.requestLayout();
                }
            });
            _bottomInfo.startAnimation(anim);

            drawMarkers();

            ContainerActivity.TourState.CurrentExhibitionId = id;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing when this exhibition is already current. If another exhibition is current and
     * audio is playing, the user must confirm before switching; choosing "no" leaves everything as
     * it was.
     */
    private void openExhibition(final JSONObject jsonObject, final boolean isTour) {
        try {
            int id = jsonObject.getInt("Id");
            if(ContainerActivity.TourState.CurrentExhibitionId != id) {
                final Context context = getContext();
                if(ContainerActivity.TourState.CurrentExhibitionId > 0 && Core.getAudioController().isPlaying()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    Resources resources = context.getResources();
                    builder.setMessage(resources.getString(R.string.expositionIsPlaying));
                    builder.setPositiveButton(resources.getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    performExhibitionOpen(jsonObject, isTour);
                                }
                            });
                    builder.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
                else {
                    performExhibitionOpen(jsonObject, isTour);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Skips the exhibition if it is current or already in VisitedTourItems.
     */
    private void visitExhibition(JSONObject jsonObject) {
        try {
            int id = jsonObject.getInt("Id");
            if(ContainerActivity.TourState.CurrentExhibitionId != id) {

                for(int i = 0; i < ContainerActivity.TourState.VisitedTourItems.size(); i++) {
                    int visitedId = ContainerActivity.TourState.VisitedTourItems.get(i);
                    if(visitedId == id)
                        return;
                }

                // Both updates run as soon as openExhibition returns. If the confirmation dialog
                // is still showing, the exhibition is therefore already recorded as visited and
                // current whatever the user later answers.
                openExhibition(jsonObject, true);
                ContainerActivity.TourState.VisitedTourItems.add(id);
                ContainerActivity.TourState.CurrentExhibitionId = id;

                drawMarkers();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        ContainerActivity.TourState.IsTourOpen = true;
        try {
            if(ContainerActivity.TourState.CurrentExhibitionId > 0) {
                for (int i = 0; i < _exhibitions.length(); i++) {
                    final JSONObject jsonObject = _exhibitions.getJSONObject(i);
                    int id = jsonObject.getInt("Id");
                    if (id == ContainerActivity.TourState.CurrentExhibitionId) {

                        _thisView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // A panel shorter than 100 px after 500 ms counts as collapsed.
                                // The id is reset first, because openExhibition ignores an
                                // exhibition that is already current.
                                if(_bottomInfo.getMeasuredHeight() < 100) {
                                    ContainerActivity.TourState.CurrentExhibitionId = 0;
                                    openExhibition(jsonObject, false);
                                }
                            }
                        }, 500);

                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        drawMarkers();
    }

    /**
     * Ignored here.
     */
    @Override
    public void onExhibitionSelected(JSONObject jsonObject) {

    }

    @Override
    public void onExhibitionClosed() {
        Core.getAudioController().stop();
        closeExhibition();
    }

    /**
     * Does nothing when no exhibition is open. The id is cleared before drawMarkers so no marker
     * stays yellow, and the panel shrinks to 0 before the map is given the full height again.
     */
    public void closeExhibition() {
        if(ContainerActivity.TourState.CurrentExhibitionId != 0) {
            ContainerActivity.TourState.CurrentExhibitionId = 0;

            TourExhibitionInfoExpandAnimation anim = new TourExhibitionInfoExpandAnimation(_bottomInfo, 500, 0, new Runnable() {
                @Override
                public void run() {
                    View map = _thisView.findViewById(R.id.tourMap);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) map.getLayoutParams();
                    marginLayoutParams.height = _thisView.getMeasuredHeight();
                    map.requestLayout();

                }
            });
            _bottomInfo.startAnimation(anim);

            drawMarkers();
        }
    }

    /**
     * Ignored here.
     */
    @Override
    public void onExhibitionPosition(JSONObject jsonObject) {

    }

    /**
     * Ignored here.
     */
    @Override
    public void onTourSelected(JSONObject jsonObject) {

    }

    /**
     * Ignored here.
     */
    @Override
    public void saveExhibitionState(ExhibitionFragmentState state) {

    }
}
