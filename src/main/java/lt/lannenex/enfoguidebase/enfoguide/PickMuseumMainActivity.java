/*
 * Lists the public museums, passes the device location to the list adapter, and opens
 * MuseumInfoActivity with a museum's JSON when the user taps it or scans its code. setData fetches
 * every museum once, keeps the unfiltered array in mFullData for code matching, and builds the
 * adapter from the public entries only. Location comes from two sources: GPS updates, if fine
 * location was granted, and the last fused location once the Google API client connects. Both are
 * stored in mLocation and forwarded to the adapter if it already exists. The menu refreshes the
 * adapter, opens tickets, or starts the QR reader, whose result onActivityResult matches against
 * each museum's "Code".
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.MuseumListMainAdapter;
import lt.lannenex.enfoguidebase.enfoguide.Models.MuseumListModel;
import lt.lannenex.enfoguidebase.enfoguide.api.EnfoGuideApi;
import lt.lannenex.enfoguidebase.enfoguide.api.RunnableWithException;
import lt.lannenex.enfoguidebase.enfoguide.api.RunnableWithJSONArrayResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class PickMuseumMainActivity extends Activity implements LocationListener,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Request code for the QR reader, checked in onActivityResult.
     */
    private static int REQUEST_QRCODE = 3922891;

    private ListView mList;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    private MuseumListMainAdapter mAdapter;
    /**
     * Every museum returned, including non-public ones. It is null until the fetch succeeds, so QR
     * results before then are ignored.
     */
    private JSONArray mFullData;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Latest known location. It is given to the adapter when the adapter is built, and it may
     * still be null then.
     */
    private Location mLocation;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_museum_main);
        mList = (ListView) findViewById(R.id.museumList);
        mLocationManager = (LocationManager) getSystemService(PickMuseumMainActivity.this.LOCATION_SERVICE);
        mLocationListener = this;
        // GPS updates are requested only if fine location, which GPS needs, was already granted.
        // With minTime and minDistance both 0, every fix is delivered. onDestroy removes them.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
        }
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(PickMuseumMainActivity.this, MuseumInfoActivity.class);
                // Items come from the adapter as MuseumListModel, and their JSON is sent as a
                // string in the "data" extra.
                MuseumListModel museum = (MuseumListModel)mAdapter.getItem(position);
                intent.putExtra("data", museum.getJSON().toString());
                startActivity(intent);
            }
        });
        mProgressBar = (ProgressBar) findViewById(R.id.museum_loader_progress);
        setData();
        // The client is connected in onStart and disconnected in onStop.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        setActionBar();
        if (savedInstanceState != null) {
            // getString returns null if the bundle has no "Language" key. That value is passed to
            // setLanguage as it is.
            String language = savedInstanceState.getString("Language");
            Core.setLanguage(language, this.getBaseContext());
        }
        // Here, unlike in PickMuseum, the language is applied after setContentView has already
        // inflated the layout.
        Core.resetLanguage(this);
    }

    private void setData() {
        EnfoGuideApi api = Core.getApi();
        RunnableWithJSONArrayResult onSuccess = new RunnableWithJSONArrayResult() {
            @Override
            public void run(JSONArray result) {
                try {
                    // Kept before filtering, so codes of non-public museums can still be matched.
                    mFullData = result;
                    ArrayList<MuseumListModel> data = new ArrayList<MuseumListModel>();
                    int n = result.length();
                    for (int i = 0; i < n; i++) {
                        JSONObject museum = result.getJSONObject(i);
                        // getBoolean throws if "IsPublic" is missing or not a boolean, which stops
                        // the whole loop. For example, with three museums of which two are public,
                        // the list shows two and mFullData keeps three.
                        if (museum.getBoolean("IsPublic")) {
                            data.add(new MuseumListModel(PickMuseumMainActivity.this, museum));
                        }
                    }
                    // A new adapter is built on each success, using whatever location has arrived
                    // by then.
                    mAdapter = new MuseumListMainAdapter(PickMuseumMainActivity.this, mList, mLocation, data);
                    mList.setAdapter(mAdapter);
                    // The loader stays visible if parsing throws; a failed request hides it in
                    // onError.
                    mProgressBar.setVisibility(View.GONE);
                    mList.setVisibility(View.VISIBLE);
                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        };
        RunnableWithException onError = new RunnableWithException() {
            @Override
            public void run(Exception err) {
                err.printStackTrace();
                mProgressBar.setVisibility(View.GONE);
                Common.showErrorMessage(PickMuseumMainActivity.this, R.string.error);
            }
        };
        try {
            // An empty query is sent to fetch museums without a search filter.
            api.getMuseums(Core.getLanguage(getApplicationContext()), "", onSuccess, onError);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void setActionBar() {

        ActionBar bar = this.getActionBar();
        if (bar != null) {
            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
            // Replaces the text title with a custom inflated view.
            bar.setCustomView(LayoutInflater.from(this).inflate(R.layout.museum_select_title_view, null));
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the same key that onCreate reads back.
        savedInstanceState.putString("Language", Core.getLanguage(getApplicationContext()));
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.museum_select_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh does nothing until the first fetch has created the adapter.
        if (item != null && item.getItemId() == R.id.menu_item_refresh) {
            if (this.mAdapter != null) {
                this.mAdapter.refresh();
            }
        }
        if (item != null && item.getItemId() == R.id.menu_item_ticket) {
            Intent intent = new Intent(this, TicketListActivity.class);
            startActivity(intent);
        }
        if (item != null && item.getItemId() == R.id.menu_item_qr) {
            Intent intent = new Intent(this, QRReaderActivity.class);
            startActivityForResult(intent, REQUEST_QRCODE);
        }

        // Returns true for every item, including ones not handled above.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (intent != null) {
            // The match needs a successful QR result and the loaded full list. In any other case
            // the result is ignored.
            if (requestCode == REQUEST_QRCODE && resultCode == Activity.RESULT_OK && this.mFullData != null) {
                try {
                    String text = intent.getExtras().getString("Barcode");
                    int n = mFullData.length();
                    for (int i = 0; i < n; i++) {
                        JSONObject museum = mFullData.getJSONObject(i);
                        // Exact, case-sensitive match against "Code". The first match wins, and
                        // with no match nothing happens. A museum without "Code" throws, which
                        // ends the scan in the outer catch.
                        if (museum.getString("Code").equals(text)) {
                            try {
                                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                                r.play();
                            } catch (Exception err) {
                                err.printStackTrace();
                            }
                            Intent newIntent = new Intent(PickMuseumMainActivity.this, MuseumInfoActivity.class);
                            newIntent.putExtra("data", museum.toString());
                            startActivity(newIntent);
                            return;
                        }
                    }

                } catch (Exception err) {
                    err.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
        // The adapter may not exist yet. The value is then kept in mLocation and used when setData
        // builds the adapter.
        if (mAdapter != null) {
            mAdapter.setLocation(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    protected void onStart() {
        // Connects on every start, so onConnected can provide a fresh last location each time the
        // activity becomes visible.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the GPS updates requested in onCreate, so the listener is not kept after the
        // activity is destroyed.
        mLocationManager.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Either permission is enough for the fused provider, while the GPS updates in onCreate
        // require fine location.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The last location can be null when no fix is known, and null is passed on as it is.
            Location l = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mAdapter != null) {
                mAdapter.setLocation(l);
            }
            mLocation = l;
        }

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
