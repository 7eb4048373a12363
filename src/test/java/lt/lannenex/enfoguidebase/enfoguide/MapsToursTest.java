/*
 * Robolectric tests for the map and tour screens of ContainerActivity: the local GL map with tiles
 * and markers, the world map with its marker info panel and offline zoom limits, the tour list, a
 * tour driven by simulated GPS fixes, and a tour that continues in TourService with notification
 * controls. setUp resets the static activity state and the audio controller and downloads museum
 * 1232 before each test, so results do not depend on test order. open and pick select drawer
 * items, while shown, pin and color inspect map children through their tags. fix feeds a location,
 * and frames steps the renderer by hand because no GL thread runs.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Tile;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Models.DrawerItem;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionFragmentState;
import lt.lannenex.enfoguidebase.enfoguide.Models.TourState;
import lt.lannenex.enfoguidebase.enfoguide.Services.TourService;
import lt.lannenex.enfoguidebase.map3d.ExpositionMarker;
import lt.lannenex.enfoguidebase.map3d.MyGLRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Maps and tours inside ContainerActivity on museum 1232 as the API replacement
 * serves it: exhibitions 101 Old Town Model, 102 Weaving Loom, 103 Stone Age Tools (not on the
 * local map); tour 501 visits 101 (autoplay), 102, 103 (autoplay).
 */
@RunWith(RobolectricTestRunner.class)
public class MapsToursTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Location permissions are granted up front so simulated fixes reach the activity and the
        // service.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        // Every media source reports 5000 ms and no preparation delay, so audio becomes playable
        // immediately.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The private static _current is reset by reflection so each new activity starts from its
        // default page.
        ReflectionHelpers.setStaticField(ContainerActivity.class, "_current", 0);
        ContainerActivity.TourState = new TourState();
        ContainerActivity.ExhibitionState = new ExhibitionFragmentState();
        Core.getAudioController().clear();
        // The museum is fixed before downloading so every screen reads museum 1232's data.
        DataManager.setFixedMuseum(app, 1232);
        TestSupport.downloadMuseum(app, 1232);
    }

    private static void idle(long millis) {
        // Runs the main looper's queued work while advancing its clock by millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** ContainerActivity with the drawer item drawerId picked. */
    private static ContainerActivity open(ActivityController<ContainerActivity> c, int drawerId) {
        // setup takes the activity through create, start and resume before the drawer item is
        // picked.
        ContainerActivity a = c.setup().get();
        pick(a, drawerId);
        return a;
    }

    private static void pick(ContainerActivity a, int drawerId) {
        ListView drawer = (ListView) a.findViewById(R.id.drawer_list);
        // Every item whose id matches is clicked, not only the first.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++)
            if (((DrawerItem) drawer.getAdapter().getItem(i)).getId() == drawerId)
                shadowOf(drawer).performItemClick(i);
        idle(100);
    }

    private static Fragment page(ContainerActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** What the map's view shows of a kind: tiles, lines or markers (each view carries what it shows). */
    private static <T> List<View> shown(Fragment mapHolder, int mapId, Class<T> kind) {
        // Only direct children of the map fragment's view are inspected; a child with a null tag
        // never matches.
        ViewGroup map = (ViewGroup) mapHolder.getChildFragmentManager().findFragmentById(mapId).getView();
        ArrayList<View> views = new ArrayList<>();
        for (int i = 0; i < map.getChildCount(); i++)
            if (kind.isInstance(map.getChildAt(i).getTag()))
                views.add(map.getChildAt(i));
        return views;
    }

    private static View pin(Fragment mapHolder, int mapId, String title) {
        for (View pin : shown(mapHolder, mapId, Marker.class))
            if (title.equals(pin.getContentDescription()))
                return pin;
        // Failing with the title shows which marker was missing.
        throw new AssertionError("no marker " + title);
    }

    private static int color(View pin) {
        // Assumes the pin's background is a ColorDrawable; highlighted pins are Color.YELLOW.
        return ((ColorDrawable) pin.getBackground()).getColor();
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // The fix carries the current time and the GPS provider, then a second of idle lets
        // listeners react.
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(1000);
    }

    /** Frames of the GL thread over the given time. */
    private static void frames(MyGLRenderer renderer, long millis) {
        // One frame per 20 ms step: 2100 ms gives 105 frames, 1100 ms gives 55.
        for (long t = 0; t < millis; t += 20) {
            idle(20);
            // Called with a null GL interface because no GL context exists here.
            renderer.onDrawFrame(null);
        }
    }

    @Test
    public void mapButtonShowsTheOpenExhibitionOnTheLocalMap() throws Exception {
        ContainerActivity a = open(Robolectric.buildActivity(ContainerActivity.class), R.id.menu_exhibitions);
        // Row 1 is opened so the map button has an exhibition to show.
        shadowOf((ListView) a.findViewById(R.id.listExhibitionsSearch)).performItemClick(1);
        idle(1000);
        JSONObject open = Core.getExhibitionModel().getExhibition();
        a.findViewById(R.id.bottomMapPosition).performClick();
        idle(100);

        LocalMapFragment local = (LocalMapFragment) page(a);
        assertEquals(open.getInt("Id"), new JSONObject(local.getArguments().getString("data")).getInt("Id"));
        MyGLRenderer renderer = ReflectionHelpers.getField(local.getView(), "mRenderer");
        // Called by hand as the GL thread would; this is where the markers are built.
        renderer.onSurfaceCreated(null, null);
        ExpositionMarker[] markers = ReflectionHelpers.getField(renderer, "mExpositionMarkers");
        // Opened from an exhibition, the local map shows only that exhibition's marker, at the
        // renderer coordinates of its longitude and latitude.
        assertEquals(1, markers.length);
        assertEquals(renderer.getXByLongitude(open.getDouble("Longitude")), markers[0].getX(), 1e-6);
        assertEquals(renderer.getYByLatitude(open.getDouble("Latitude")), markers[0].getY(), 1e-6);
        assertEquals(markers[0].getX(), renderer.getLocationX(), 1e-6);  // the view starts beside it

        // museum 1240 has no Map: the world map opens with that exhibition's info panel
        TestSupport.downloadMuseum(app, 1240);
        // _current is reset again so the second activity starts like the first.
        ReflectionHelpers.setStaticField(ContainerActivity.class, "_current", 0);
        a = open(Robolectric.buildActivity(ContainerActivity.class), R.id.menu_exhibitions);
        shadowOf((ListView) a.findViewById(R.id.listExhibitionsSearch)).performItemClick(1);
        idle(1000);
        open = Core.getExhibitionModel().getExhibition();
        a.findViewById(R.id.bottomMapPosition).performClick();
        idle(1000);
        assertTrue(page(a) instanceof GlobalMapFragment);
        Fragment info = a.getSupportFragmentManager().findFragmentById(R.id.exhibitionInfo);
        assertEquals(open.getInt("Id"), new JSONObject(info.getArguments().getString("data")).getInt("Id"));
    }

    /** A touch with one pointer at each x, y pair. */
    private static MotionEvent touch(int action, float... xy) {
        // xy holds flattened x, y pairs; a trailing odd value is ignored by the halving.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // Down and event times of 0 and a source of 0 are enough for onTouchEvent, which is called
        // directly.
        return MotionEvent.obtain(0, 0, action, properties.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A one-finger drag along y 100 through the given x values; returns how far the map moved on X. */
    private static float drag(View map, MyGLRenderer renderer, float... xs) {
        // The result is the change of the renderer's X position between the press and the release.
        float before = renderer.getLocationX();
        map.onTouchEvent(touch(MotionEvent.ACTION_DOWN, xs[0], 100));
        for (int i = 1; i < xs.length; i++)
            map.onTouchEvent(touch(MotionEvent.ACTION_MOVE, xs[i], 100));
        map.onTouchEvent(touch(MotionEvent.ACTION_UP, xs[xs.length - 1], 100));
        return renderer.getLocationX() - before;
    }

    @Test
    public void localMapPlacesTilesAndMarkersAndFollowsThePosition() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        ContainerActivity a = open(Robolectric.buildActivity(ContainerActivity.class), R.id.menu_map);
        View map = page(a).getView();
        MyGLRenderer renderer = ReflectionHelpers.getField(map, "mRenderer");
        // A missing tile leaves its square blank.
        assertTrue(new File(Core.getFilePath(app, 1232, "Map/1_1.jpg")).delete());
        renderer.onSurfaceCreated(null, null);  // as the GL thread does once the surface is there
        // A 320 by 480 surface.
        renderer.onSurfaceChanged(null, 320, 480);

        // 512 x 512 px in squares of 256: 2 x 2 tiles of 5 units, the view on their centre
        assertEquals(4, ((List<?>) ReflectionHelpers.getField(renderer, "squares")).size());
        assertEquals(5f, renderer.getLocationX(), 1e-6);
        assertEquals(5f, renderer.getmLocationY(), 1e-6);
        // 101 and 102 are shown on the map (103 is not); 101 lies 150 px right and 166 px down of the top left
        ExpositionMarker[] markers = ReflectionHelpers.getField(renderer, "mExpositionMarkers");
        assertEquals(2, markers.length);
        // Pixels convert to units as px * 5 / 256: 150 px is about 2.93 units and 166 px about
        // 3.24.
        assertEquals(150 * 5f / 256, markers[0].getX(), 1e-4);
        assertEquals(166 * 5f / 256, markers[0].getY(), 1e-4);

        frames(renderer, 2100);
        fix(55.3797, 23.1206);  // at 102: 260 px right, 300 px down
        frames(renderer, 1100);
        // currentX and currentY jump straight to the fix, 260 px being about 5.08 units; the
        // view's location follows over the frames, hence the looser tolerance.
        assertEquals(260 * 5f / 256, (float) ReflectionHelpers.getField(renderer, "currentX"), 1e-4);
        assertEquals(300 * 5f / 256, (float) ReflectionHelpers.getField(renderer, "currentY"), 1e-4);
        assertEquals(260 * 5f / 256, renderer.getLocationX(), 1e-3);
        assertEquals(300 * 5f / 256, renderer.getmLocationY(), 1e-3);

        // The map moves as far as the finger, in one move or in two; after a pinch the finger
        // that stays down pans from where it is.
        float oneMove = drag(map, renderer, 100, 120);
        assertTrue(oneMove != 0);
        // A 20 px drag done in one move or two moves the map by the same amount.
        assertEquals(oneMove, drag(map, renderer, 100, 110, 120), 1e-6);
        float x = renderer.getLocationX();
        map.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        // The second pointer goes down at x 200 with index 1 in the action's pointer bits.
        map.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100));
        // Without index bits this lifts pointer 0, the finger at x 100, leaving the one at 200.
        map.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, 100, 100, 200, 100));
        // The remaining finger reports x 200, where it already was, so the map must not jump by
        // the 100 px between the two fingers.
        map.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 100));
        assertEquals(x, renderer.getLocationX(), 1e-6);

        // Leaving the map releases the accelerometer.
        assertFalse(shadowOf(sensors).getListeners().isEmpty());
        pick(a, R.id.menu_tours);
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    @Test
    public void worldMapMarkersOpenTheirInfoAndOfflineTilesKeepTheZoomInRange() throws Exception {
        // Offline mode makes the world map use stored tiles only.
        DataManager.setOffline(app, true);
        ContainerActivity a = open(Robolectric.buildActivity(ContainerActivity.class), R.id.menu_world_map);
        GlobalMapFragment world = (GlobalMapFragment) page(a);
        assertEquals(1, shown(world, R.id.gglMap, Tile.class).size());
        // The world map shows all three exhibitions, including 103, which is absent from the local
        // map.
        assertEquals(3, shown(world, R.id.gglMap, Marker.class).size());

        pin(world, R.id.gglMap, "Weaving Loom").performClick();
        idle(1000);
        ExhibitionInfoFragment info = (ExhibitionInfoFragment) a.getSupportFragmentManager().findFragmentById(R.id.exhibitionInfo);
        assertEquals(102, new JSONObject(info.getArguments().getString("data")).getInt("Id"));
        assertEquals(24, Core.getAudioController().getMediaModel().Id);  // its English audio
        View panel = a.findViewById(R.id.exhibitionInfo);
        View loom = pin(world, R.id.gglMap, "Weaving Loom");
        assertEquals(Color.YELLOW, color(loom));
        int[] pinAt = new int[2], panelAt = new int[2];
        loom.getLocationOnScreen(pinAt);
        panel.getLocationOnScreen(panelAt);
        // The highlighted pin must lie on screen and entirely above the info panel's top edge.
        assertTrue(pinAt[1] >= 0 && pinAt[1] + loom.getHeight() <= panelAt[1]);

        info.getView().findViewById(R.id.listItemExhibitionClose).performClick();
        idle(1000);
        // Closing the info collapses the panel to height 0 and takes the highlight off the pin.
        assertEquals(0, panel.getHeight());
        assertFalse(color(pin(world, R.id.gglMap, "Weaving Loom")) == Color.YELLOW);

        // zooming in past the stored tiles (15-16) comes back to 16, where the tile is shown
        SupportMapFragment map = (SupportMapFragment) world.getChildFragmentManager().findFragmentById(R.id.gglMap);
        // Zoom 18 lies beyond the stored zoom levels, so the map must return to 16 and still show
        // the one tile.
        map.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.3797, 23.1206), 18));
        idle(100);
        assertEquals(1, shown(world, R.id.gglMap, Tile.class).size());
    }

    /** The tour list with tour 501 picked. */
    private TourFragment pickTour(ContainerActivity a) {
        ListView list = (ListView) a.findViewById(R.id.tourList);
        // Museum 1232 has exactly one tour, whose row shows its title and a loaded photo.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getChildAt(0);
        assertEquals("Old Town Walk", ((TextView) row.findViewById(R.id.tourListItemTitle)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.tourListItemPhoto)).getDrawable());
        shadowOf(list).performItemClick(0);
        idle(100);
        // The picked tour is found by the fragment tag "TOUR".
        return (TourFragment) a.getSupportFragmentManager().findFragmentByTag("TOUR");
    }

    @Test
    public void tourListOpensThePickedTour() throws Exception {
        ContainerActivity a = open(Robolectric.buildActivity(ContainerActivity.class), R.id.menu_tours);
        TourFragment tour = pickTour(a);
        assertTrue(page(a) == tour);
        assertEquals(501, new JSONObject(tour.getArguments().getString("data")).getInt("Id"));
    }

    @Test
    public void tourRunsOpensNearbyExhibitionsAndEnds() throws Exception {
        ContainerActivity a = open(Robolectric.buildActivity(ContainerActivity.class), R.id.menu_tours);
        TourFragment tour = pickTour(a);
        // Two and a half seconds let the tour map draw its route and markers.
        idle(2500);
        List<View> route = shown(tour, R.id.tourMap, PolylineOptions.class);
        assertEquals(1, route.size());
        // One polyline with a point for each of the three stops.
        assertEquals(3, ((PolylineOptions) route.get(0).getTag()).getPoints().size());
        assertEquals(3, shown(tour, R.id.tourMap, Marker.class).size());

        Menu menu = ReflectionHelpers.getField(a, "_menu");
        // The start item is visible before the tour runs; starting sets TourId to 501.
        assertTrue(menu.findItem(R.id.menu_item_tour_start).isVisible());
        shadowOf(a).clickMenuItem(R.id.menu_item_tour_start);
        assertEquals(501, ContainerActivity.TourState.TourId);

        fix(55.3797, 23.1206);  // at 102, no autoplay: it opens and the phone vibrates
        assertEquals(102, ContainerActivity.TourState.CurrentExhibitionId);
        // Reaching an exhibition without autoplay opens it and vibrates for 500 ms instead of
        // playing.
        assertEquals(500, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(Color.YELLOW, color(pin(tour, R.id.tourMap, "Weaving Loom")));
        fix(55.3800, 23.1203);  // nearer the visited 102, within 100 m of 101 (autoplay): its audio plays
        assertEquals(101, ContainerActivity.TourState.CurrentExhibitionId);
        // Reaching 101, which autoplays, switches to it and plays audio 14.
        assertEquals(14, Core.getAudioController().getMediaModel().Id);
        assertTrue(Core.getAudioController().isPlaying());

        // Tapping another pin while audio plays opens a dialog; only its positive button moves the
        // tour to 103.
        pin(tour, R.id.tourMap, "Stone Age Tools").performClick();  // audio plays: asks first
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        assertEquals(103, ContainerActivity.TourState.CurrentExhibitionId);

        // Ending also asks for confirmation, then clears TourId and returns to the exhibitions
        // page.
        shadowOf(a).clickMenuItem(R.id.menu_item_tour_end);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals(0, ContainerActivity.TourState.TourId);
        assertTrue(page(a) instanceof ExhibitionFragment);
    }

    private Notification notification() {
        // The tour notification is looked up by TourService's SERVICEID.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(TourService.SERVICEID);
    }

    @Test
    public void tourGoesOnInTheServiceWhileTheAppIsAway() throws Exception {
        ActivityController<ContainerActivity> c = Robolectric.buildActivity(ContainerActivity.class);
        ContainerActivity a = open(c, R.id.menu_tours);
        pickTour(a);
        shadowOf(a).clickMenuItem(R.id.menu_item_tour_start);
        while (shadowOf(app).getNextStoppedService() != null);  // each resume stops the service
        // Pausing the activity starts TourService with the STARTSERVICE action; the test creates
        // the service itself from that intent.
        c.pause();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TourService.STARTSERVICE, start.getAction());
        TourService service = Robolectric.buildService(TourService.class, start).create().startCommand(0, 1).get();

        fix(55.3797, 23.1206);  // at 102: the service visits it, the paused map does not
        // The service handles the fix while the paused activity does not, so TourState keeps 0 and
        // only the notification names the exhibition.
        assertEquals(0, ContainerActivity.TourState.CurrentExhibitionId);
        Notification n = notification();
        assertEquals("Weaving Loom", shadowOf(n).getContentText());
        assertEquals(app.getString(R.string.play), n.actions[1].title);  // [0] stops the tour
        // The play action's saved intent is delivered straight to onStartCommand, each call with a
        // new start id.
        service.onStartCommand(shadowOf(n.actions[1].actionIntent).getSavedIntent(), 0, 2);
        idle(100);
        assertTrue(Core.getAudioController().isPlaying());
        // the notification follows within a second: pause
        n = TestSupport.waitFor(() -> app.getString(R.string.pause).equals(notification().actions[1].title) ? notification() : null);
        service.onStartCommand(shadowOf(n.actions[1].actionIntent).getSavedIntent(), 0, 3);
        assertFalse(Core.getAudioController().isPlaying());

        // its content reopens ContainerActivity on the running tour, and resuming stops the service
        Intent reopen = shadowOf(n.contentIntent).getSavedIntent();
        // The content intent carries the current exhibition, 102, for the reopened activity.
        assertEquals(102, reopen.getIntExtra("CurrentExhibitionId", 0));
        ContainerActivity again = Robolectric.buildActivity(ContainerActivity.class, reopen).setup().get();
        idle(100);
        TourFragment tour = (TourFragment) again.getSupportFragmentManager().findFragmentByTag("TOUR");
        assertEquals(501, new JSONObject(tour.getArguments().getString("data")).getInt("Id"));
        // Resuming the reopened activity stops TourService.
        assertEquals(TourService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // This fix is nearer 102, which is already visited, and within 100 m of 103, so the
        // service moves on to 103.
        fix(55.3794, 23.1212);  // nearer the visited 102, within 100 m of 103: the service moves on
        TestSupport.waitFor(() -> "Stone Age Tools".equals(shadowOf(notification()).getContentText()));

        // Action 0 ends the tour, clearing TourId, and the service stops itself.
        service.onStartCommand(shadowOf(n.actions[0].actionIntent).getSavedIntent(), 0, 4);  // stop tour
        assertEquals(0, ContainerActivity.TourState.TourId);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
