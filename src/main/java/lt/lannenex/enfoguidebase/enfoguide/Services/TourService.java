/*
 * Runs a guided tour as a foreground service that plays exhibition audio as the device comes near
 * each exhibition. A STARTSERVICE intent loads the tour JSON, the visited ids and the current
 * exhibition, matches the tour's exhibitions with DataManager's list, starts GPS updates and posts
 * the ongoing notification. Each location fix picks the nearest unvisited exhibition within 100 m
 * and visitExhibition makes it current. It loads its audio and marks it visited. A background
 * thread rebuilds the notification every second, and the notification's buttons send STOPTOURID,
 * STOPAUDIO or STARTAUDIO intents back to onStartCommand.
 */
package lt.lannenex.enfoguidebase.enfoguide.Services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.ContainerActivity;
import lt.lannenex.enfoguidebase.enfoguide.Core;
import lt.lannenex.enfoguidebase.enfoguide.DataManager;
import lt.lannenex.enfoguidebase.enfoguide.Models.TourState;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourService extends Service implements LocationListener{

    /**
     * Used both for startForeground and for every later notify call, so each rebuilt notification
     * replaces the foreground one instead of adding another.
     */
    public static int SERVICEID = 102;
    public static String STARTSERVICE = "lt.lannenex.enfoguide.STARTSERVICE";
    public static String STOPTOURID = "lt.lannenex.enfoguide.STOPTOUR";
    public static String STOPAUDIO = "lt.lannenex.enfoguide.STOPAUDIO";
    public static String STARTAUDIO = "lt.lannenex.enfoguide.STARTAUDIO";
    public static String OPENTOUR = "lt.lannenex.enfoguide.OPENTOUR";
    /**
     * Static, so the loaded tour stays readable through the class after the STARTSERVICE intent
     * that set it.
     */
    public static JSONObject mCurrentTour;
    /**
     * Tour exhibitions in the tour's own order, each a DataManager exhibition object with the
     * tour's IsAutoplay flag added.
     */
    private JSONArray mExhibitions;
    private LocationManager mLocationManager;
    /**
     * Ids of exhibitions already reached; it comes from the starting intent and grows in
     * visitExhibition, and onLocationChanged skips any id in it.
     */
    private ArrayList<Integer> mVisitedTourItems;
    /**
     * 0 means no exhibition is current; in that state the notification shows no play button and an
     * empty exhibition name.
     */
    private int mCurrentExhibitionId;
    /**
     * Keeps the refresh thread looping; cleared by the stop action and by onDestroy.
     */
    private boolean mIsRunning;

    @Override
    public void onCreate() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs before any action is handled, so DataManager has a context even when the service is
        // restarted on its own.
        DataManager.setContext(getApplicationContext());

        try {

            // Only STARTSERVICE sets up the tour state. The other actions use mExhibitions,
            // mCurrentTour and the audio controller that this branch set up earlier.
            if (intent != null && intent.getAction().equals(STARTSERVICE)) {

                // Tour data
                mCurrentTour = new JSONObject(intent.getStringExtra("TourData"));

                // Visited tour items
                mVisitedTourItems = intent.getIntegerArrayListExtra("VisitedTourItems");

                // Rebuilt on each start, so a second STARTSERVICE replaces the previous tour's
                // exhibitions rather than adding to them.
                mExhibitions = new JSONArray();

                // Current exhibition item
                mCurrentExhibitionId = intent.getIntExtra("CurrentExhibitionId", 0);

                // All exhibtions
                JSONArray jsonArray = DataManager.getExhibitions(getApplicationContext());

                // Selected exhibtions
                JSONArray selectExhibition = new JSONArray(mCurrentTour.getString("Exhibitions"));
                // Matches each tour entry against all exhibitions by Id. An entry with no match is
                // dropped, and an exhibition listed twice in the tour is added twice.
                for (int i = 0; i < selectExhibition.length(); i++) {
                    JSONObject tourExhibition = selectExhibition.getJSONObject(i);
                    for (int n = 0; n < jsonArray.length(); n++) {
                        JSONObject exhibtion = jsonArray.getJSONObject(n);
                        if (exhibtion.getInt("Id") == tourExhibition.getInt("ExhibitionId")) {

                            // Autoplay
                            exhibtion.put("IsAutoplay", tourExhibition.getBoolean("IsAutoplay"));
                            mExhibitions.put(exhibtion);
                        }
                    }
                }

                mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // A minimum time and distance of 0 ask for every fix GPS delivers. Without the
                    // fine-location permission no updates are requested, and the tour runs without
                    // proximity triggers.
                    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                }

                Notification notification = getNotification();
                // The notification is built before the refresh thread starts, so startForeground
                // receives one built from the freshly loaded tour.
                startForeground(SERVICEID, notification);
                startNotificationThread();
            }

            if (intent.getAction().equals(STOPTOURID))
            {
                try {
                    // Cleared before anything else so the refresh thread stops posting
                    // notifications once the foreground notification is removed below.
                    mIsRunning = false;
                    Core.getAudioController().stop();
                    // A fresh TourState clears the tour progress ContainerActivity holds, so it no
                    // longer shows this tour as running.
                    ContainerActivity.TourState = new TourState();
                } catch (Exception ex){
                    ex.printStackTrace();
                }
                stopForeground(true);
                stopSelf();
            }

            if (intent.getAction().equals(STOPAUDIO))
            {
                Core.getAudioController().stop();
                // Rebuilds the notification at once so its play or pause button matches the new
                // audio state without waiting for the refresh thread.
                setNotificationActions();
            }

            if (intent.getAction().equals(STARTAUDIO))
            {
                Core.getAudioController().play();
                setNotificationActions();
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // START_STICKY lets the system recreate the service after it is killed; onStartCommand is
        // then called with a null intent.
        return START_STICKY;
    }


    /**
     * Each call starts a new thread; it ends only when mIsRunning is false when the loop condition
     * is checked.
     */
    public void startNotificationThread(){

        try {
            mIsRunning = true;
            Thread notificationThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mIsRunning){
                        try {
                            Thread.sleep(1000);
                            // Checked again after the sleep so a stop that comes during the
                            // one-second wait does not post one more notification.
                            if (mIsRunning){
                                setNotificationActions();
                            }
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
            });
            notificationThread.start();
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        mIsRunning = false;
        // Audio is paused rather than stopped when the service is destroyed; the audio controller
        // decides what pausing does.
        Core.getAudioController().pauseOnLeaving();

        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(this);
            }
        }
        mLocationManager = null;
    }

    private Notification getNotification() {

        Notification notification = null;
        try {

            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);

            Intent stopTourIntent = new Intent(this, TourService.class);
            stopTourIntent.setAction(STOPTOURID);
            // The four service intents share request code 0 but have different actions. Their
            // PendingIntents therefore stay distinct, and each button delivers its own action.
            PendingIntent pStopTourIntent = PendingIntent.getService(this, 0, stopTourIntent, 0);

            Intent stopAudioIntent = new Intent(this, TourService.class);
            stopAudioIntent.setAction(STOPAUDIO);
            PendingIntent pStopAudioIntent = PendingIntent.getService(this, 0, stopAudioIntent, 0);

            Intent startAudioIntent = new Intent(this, TourService.class);
            startAudioIntent.setAction(STARTAUDIO);
            PendingIntent pStartAudioIntent = PendingIntent.getService(this, 0, startAudioIntent, 0);

            Intent openIntent = new Intent(this, TourService.class);
            openIntent.setAction(OPENTOUR);
            PendingIntent.getService(this, 0, openIntent, 0);

            Resources res = getApplicationContext().getResources();

            // Stays empty when no exhibition matches mCurrentExhibitionId, for example while it is
            // still 0 at the start of a tour.
            String exhibitionName = "";
            for (int i = 0; i < mExhibitions.length(); i++){
                JSONObject jsonObject = mExhibitions.getJSONObject(i);
                if (jsonObject.getInt("Id") == mCurrentExhibitionId) {

                    exhibitionName = Core.getTranslation(getApplicationContext(), jsonObject.getString("Title"));
                    break;
                }
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setContentTitle(Core.getTranslation(getApplicationContext(), mCurrentTour.getString("Title")))
                    .setTicker(exhibitionName)
                    .setContentText(exhibitionName)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                    .addAction(R.drawable.icon_close,
                            "Stop tour", pStopTourIntent)
                    .setOngoing(true);

            // Only one audio button is shown. Pause shows while audio plays, and Play shows only
            // when an exhibition is current and audio is loaded. With neither, only Stop tour
            // appears.
            if (Core.getAudioController().isPlaying()){
                notificationBuilder.addAction(R.drawable.iconpause, res.getString(R.string.pause), pStopAudioIntent);
            } else if (mCurrentExhibitionId > 0 && Core.getAudioController().hasAudioSet()){
                notificationBuilder.addAction(R.drawable.iconplay, res.getString(R.string.play), pStartAudioIntent);
            }

            Intent containerIntent = new Intent(this, ContainerActivity.class);
            containerIntent.putExtra("TourId", mCurrentTour.getInt("Id"));
            containerIntent.putExtra("VisitedTourItems", mVisitedTourItems);
            containerIntent.putExtra("CurrentExhibitionId", mCurrentExhibitionId);
            // CLEAR_TOP with SINGLE_TOP brings an existing ContainerActivity to the front with
            // these extras instead of stacking a new one.
            containerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                     Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent, so tapping
            // always opens the latest current exhibition and visited list.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0, containerIntent,PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setContentIntent(pendingIntent);

            notification = notificationBuilder.build();
        } catch (Exception ex){
            ex.printStackTrace();
        }

        // Null if any step above threw, for example on a missing JSON key.
        return notification;
    }

    /**
     * Called from the refresh thread, from onStartCommand and from visitExhibition. Each call
     * rebuilds the whole notification from the current state.
     */
    private void setNotificationActions(){

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Notification notification = getNotification();
        notificationManager.notify(SERVICEID, notification);
    }

    @Override
    public void onLocationChanged(Location location) {

        // The start value of 999 never decides the result, because only distances under 100 m are
        // accepted.
        double nearestDistance = 999;
        JSONObject exhibitionToVisit = null;

        try {

            // Find the nearest unvisited exhibition within 100 meters
            for (int i = 0; i < mExhibitions.length(); i++) {
                JSONObject jsonObject = mExhibitions.getJSONObject(i);

                double lat = jsonObject.getDouble("Latitude");
                double lng = jsonObject.getDouble("Longitude");

                Location exhibitionLocation = new Location("exhibitionLocation");
                exhibitionLocation.setLatitude(lat);
                exhibitionLocation.setLongitude(lng);

                double distance = location.distanceTo(exhibitionLocation);
                // Example: unvisited exhibitions at 70 m and 40 m, and a visited one at 20 m, give
                // the 40 m one. On an exact tie the earlier one in mExhibitions is kept because
                // the comparison is strict.
                if (distance < 100 && distance < nearestDistance && !mVisitedTourItems.contains(jsonObject.getInt("Id"))){
                    nearestDistance = distance;
                    exhibitionToVisit = jsonObject;
                }
            }

            if (exhibitionToVisit != null) {
                visitExhibition(exhibitionToVisit);
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private void visitExhibition(JSONObject jsonObject){

        try {

            Context context = getApplicationContext();
            int id = jsonObject.getInt("Id");
            // A fix that finds the current exhibition again does nothing, so repeated GPS fixes
            // near one exhibition do not restart its audio.
            if (mCurrentExhibitionId != id){

                for (int i = 0; i < mVisitedTourItems.size(); i++){
                    // The int id unboxes each stored Integer, so this compares values, not
                    // references.
                    if (mVisitedTourItems.get(i) == id){
                        return;
                    }
                }

                MediaModel mediaModel = Core.getMultiMedia(getApplicationContext(), jsonObject.getString("Audio"));
                // The audio is loaded only when the Audio entry has media. Autoplay exhibitions
                // start playing, and the others vibrate for 500 ms so the visitor can press Play.
                if (mediaModel.HasMedia()) {
                    Core.setAudioController(context, DataManager.getCurrentMuseumId(context), mediaModel, null);
                    if (jsonObject.has("IsAutoplay") && jsonObject.getBoolean("IsAutoplay")){
                        Core.getAudioController().play();
                    } else {
                        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(500);
                    }
                }

                // Marked visited and made current even without media, so onLocationChanged no
                // longer selects it and the notification shows its title.
                mVisitedTourItems.add(id);
                mCurrentExhibitionId = id;
                setNotificationActions();
            }

        } catch (Exception ex){
            ex.printStackTrace();
        }

    }

    /**
     * Empty bodies; these callbacks are part of the LocationListener interface, and the service
     * takes no action on provider changes.
     */
    @Override
    public void onProviderDisabled(String provider) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}
}
