/*
 * Shows the museum map as an OpenGL surface view with exhibitions placed on it and, when
 * permission allows, the visitor's GPS position. onCreateView builds a MyGLSurfaceView from the
 * museum's "Map" data and either the one passed exhibition or all exhibitions. It then registers
 * MyLocationListener with the GPS provider, and onDestroyView unregisters it. The GL view is
 * returned as the fragment's view, so the inflated layout is not what gets displayed.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionModel;
import lt.lannenex.enfoguidebase.enfoguide.Models.MapModel;
import lt.lannenex.enfoguidebase.map3d.MyGLSurfaceView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalMapFragment extends Fragment {
    private MyGLSurfaceView mGLView;
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Set to true when the view is created and to false in onDestroyView.
     */
    private boolean isRunning;

    public LocalMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    }

    /**
     * Forwards each GPS fix to the GL view, passing longitude before latitude. The other provider
     * callbacks do nothing.
     */
    public class MyLocationListener implements LocationListener {

        public void onLocationChanged(Location location) {
            if (mGLView != null) {
                mGLView.setPosition(location.getLongitude(), location.getLatitude());
            }
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // getBoolean defaults to false, so a missing flag shows all exhibitions. getArguments must
        // not return null here.
        Boolean showPosition = bundle.getBoolean("showPosition");
        String data = bundle.getString("data");

        isRunning = true;
        System.gc();
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_local_map, container, false);

        try {

            // Either only the passed exhibition or all exhibitions of the museum are shown
            ArrayList<ExhibitionModel> emodels = new ArrayList<>();
            if (showPosition) {
                ExhibitionModel exhibitionModel = new ExhibitionModel();
                JSONObject ex = new JSONObject(data);
                exhibitionModel.setExhibition(ex);
                emodels.add(exhibitionModel);
            } else {
                JSONArray exhibitions = DataManager.getExhibitions(getContext());
                int len = exhibitions.length();

                for (int i = 0; i < len; i++) {
                    ExhibitionModel exhibitionModel = new ExhibitionModel();
                    JSONObject ex = exhibitions.getJSONObject(i);
                    exhibitionModel.setExhibition(ex);
                    emodels.add(exhibitionModel);
                }
            }
            JSONObject currentMuseum = DataManager.getCurrentMuseum(getContext());
            MapModel mapm = new MapModel(currentMuseum.getJSONObject("Map"));

            // showPosition is also passed to the view, along with an array holding either the one
            // exhibition or all of them.
            mGLView = new MyGLSurfaceView(view.getContext(), mapm, emodels.toArray(new ExhibitionModel[0]), showPosition);

            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            locationListener = new MyLocationListener();

            int hasPermissionLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);

            // Without fine location permission, which GPS needs, the map is shown without position
            // updates.
            if (hasPermissionLocation != PackageManager.PERMISSION_GRANTED) {
                return mGLView;
            }

            // A minimum time and distance of 0 request every fix the GPS provider produces.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return mGLView;
    }

    @Override
    public void onDestroyView() {
        isRunning = false;
        super.onDestroyView();

        // Updates were only requested when fine permission was granted, so removal uses the same
        // check. The null check covers the case where onCreateView failed before the manager was
        // set. Both fields are then nulled, so the next created view registers afresh.
        int hasPermissionLocation = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (hasPermissionLocation == PackageManager.PERMISSION_GRANTED && locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }

        locationManager = null;
        locationListener = null;

        System.gc();
    }
}
