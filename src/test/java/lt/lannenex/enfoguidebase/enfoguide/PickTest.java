/*
 * Robolectric tests that walk the app from choosing a language, through the museum list, QR
 * scanning and a museum's info screen, to opening its guide, all against the server that
 * TestSupport.useServer starts and routes the JVM's proxies to. setUp runs before each test: it
 * points network calls at that server, registers a back camera as id 0 and a front camera as id 1,
 * and gives the shadow media player info for any source, so the scanner can open a camera and play
 * its sound. The helpers at the end drive the UI: scan feeds a QR preview frame, afterDownload
 * declines the offline-media question and returns the next screen, museums queries the API
 * directly, and waitFor idles the main looper until background work has finished.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Adapters.NameValue;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import me.dm7.barcodescanner.zxing.sample.CameraSelectorDialogFragment;
import me.dm7.barcodescanner.zxing.sample.FormatSelectorDialogFragment;
import me.dm7.barcodescanner.zxing.sample.MessageDialogFragment;
import me.dm7.barcodescanner.zxing.sample.SimpleScannerFragmentActivity;

import static lt.lannenex.enfoguidebase.enfoguide.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Picking a language and a museum on the API replacement's museums.
 */
@RunWith(RobolectricTestRunner.class)
public class PickTest {
    /**
     * The Robolectric application, set afresh in setUp before each test and used as context,
     * resource source and shadow target.
     */
    private Application app;

    @Before
    public void setUp() {
        // This comes first so every request the activities make reaches the API server; a test
        // that calls serverDown calls this again afterwards to switch back.
        TestSupport.useServer();
        app = RuntimeEnvironment.getApplication();
        // Both ids must exist: scan opens id 0, and the camera selector test picks id 1.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        // The device's notification sound, which a scan plays.
        Settings.System.putString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND, "file:///system/media/audio/notifications/Default.ogg");
        // Every media source reports a 100 ms duration and no preparation delay, so playing the
        // notification sound on a scan finds media info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /**
     * Runs with the ru resource qualifier, so the device language is Russian. With museum 1240
     * fixed, picking a language goes through the download to ContainerActivity and later narrows
     * the list to that museum's languages; with the config deleted, the same pick goes to
     * PickMuseumMainActivity instead.
     */
    @Test
    @Config(qualifiers = "ru")
    public void pickLanguageListsLanguagesThenOpensTheFixedMuseumOrThePicker() throws Exception {
        // 1240 offers lt and en only, so its stored list differs from the resources' lt, en, ru.
        DataManager.setFixedMuseum(app, 1240);
        Intent start = new Intent(app, PickLanguage.class).putExtra("LogoId", R.drawable.ras_logo);
        PickLanguage pick = Robolectric.buildActivity(PickLanguage.class, start).setup().get();
        ListView list = (ListView) pick.findViewById(R.id.pick_language_languageList);
        ArrayList<String> languages = values(list);
        // The device language (ru, from the qualifier) comes first; the other entries are compared
        // only after sorting, so their order is not fixed by this test.
        assertEquals("ru", languages.get(0));
        Collections.sort(languages);
        assertEquals("[en, lt, ru]", languages.toString());
        // Naming each language leaves the screen's own strings in the device's language.
        assertEquals("Русский", pick.getString(R.string.language_name));
        assertEquals(View.VISIBLE, pick.findViewById(R.id.languageLogo).getVisibility());
        pick.findViewById(R.id.poweredBy).performClick();
        // With a fixed museum the powered-by view is shown and its click starts a market URI; once
        // the config is deleted (below) it is GONE.
        assertEquals("market://details?id=lt.lannenex.enfoguide", shadowOf(pick).getNextStartedActivity().getDataString());

        // The click position is looked up by value because the row order depends on the device
        // language.
        list.performItemClick(null, values(list).indexOf("lt"), 0);
        assertEquals("lt", Core.getLanguage(app));
        assertEquals(ContainerActivity.class.getName(), afterDownload(pick).getComponent().getClassName());
        // A fresh picker now reads the list stored for museum 1240 in its own order, lt then en,
        // instead of the resources' three languages.
        pick = Robolectric.buildActivity(PickLanguage.class, start).setup().get();
        assertEquals("[lt, en]", values((ListView) pick.findViewById(R.id.pick_language_languageList)).toString());

        DataManager.deleteConfig(app);
        pick = Robolectric.buildActivity(PickLanguage.class).setup().get();
        assertEquals(View.GONE, pick.findViewById(R.id.poweredBy).getVisibility());
        ((ListView) pick.findViewById(R.id.pick_language_languageList)).performItemClick(null, 0, 0);
        assertEquals(PickMuseumMainActivity.class.getName(), shadowOf(pick).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * First checks the error path with no server, then that public museums are ordered by distance
     * from the latest GPS fix and reordered when it moves, that the ticket menu opens
     * TicketListActivity, and that destroying the screen removes its location listener.
     */
    @Test
    public void museumListShowsPublicMuseumsNearestFirst() throws Exception {
        // Granted up front so the activity's location requests pass Robolectric's permission
        // checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the API out of reach the loader gives way to an error.
        TestSupport.serverDown();
        PickMuseumMainActivity down = Robolectric.buildActivity(PickMuseumMainActivity.class).setup().get();
        // waitFor keeps idling until the failed request's error toast appears; only then is the
        // loader expected to be hidden.
        waitFor(() -> app.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, down.findViewById(R.id.museum_loader_progress).getVisibility());
        TestSupport.useServer();

        // Simulated before the activity is built, so it is already the latest fix when the list is
        // first sorted.
        shadowOf(locations).simulateLocation(location(54.8985, 23.9036));
        ActivityController<PickMuseumMainActivity> controller = Robolectric.buildActivity(PickMuseumMainActivity.class).setup();
        PickMuseumMainActivity main = controller.get();
        final ListView list = (ListView) main.findViewById(R.id.museumList);
        // The adapter is set only once the museum list reply has been handled on the main looper.
        waitFor(() -> list.getAdapter() != null);
        // Stand-in's last location is at 1240; 1251 is not public.
        assertEquals("[1240, 1232]", ids(list));
        // getChildAt returns null until the list has laid out its rows, so waitFor polls for the
        // first one.
        View row = waitFor(() -> list.getChildAt(0));
        assertEquals("Crafts Open-Air Museum", ((TextView) row.findViewById(R.id.museum_list_name)).getText().toString());

        // A fix nearer to 1232: idling delivers the update on the main looper and the list
        // reorders.
        shadowOf(locations).simulateLocation(location(55.3797, 23.1206));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[1232, 1240]", ids(list));

        shadowOf(main).clickMenuItem(R.id.menu_item_ticket);
        assertEquals(TicketListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Once the screen is gone, so are its GPS updates.
        controller.pause().stop().destroy();
        // The activity itself is looked for among the shadow location manager's listeners.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().contains(main));
    }

    /**
     * A scan in QRReaderActivity must finish it with a result that makes the main screen open
     * MuseumInfoActivity for the museum with that code; a result with an unknown code must start
     * nothing.
     */
    @Test
    public void scannedCodeOpensTheMuseumWithThatCode() throws Exception {
        PickMuseumMainActivity main = Robolectric.buildActivity(PickMuseumMainActivity.class).setup().get();
        final ListView list = (ListView) main.findViewById(R.id.museumList);
        waitFor(() -> list.getAdapter() != null);
        shadowOf(main).clickMenuItem(R.id.menu_item_qr);
        // This intent is both the reader's start intent and the request that receiveResult matches
        // the result against.
        Intent request = shadowOf(main).getNextStartedActivity();
        QRReaderActivity reader = Robolectric.buildActivity(QRReaderActivity.class, request).setup().get();
        // The museum that is not listed can still be found by its code.
        scan((ZXingScannerView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0), "PRIV-1251");
        assertTrue(reader.isFinishing());

        // The reader's own result code and intent are handed back, so whatever it put there
        // reaches the main screen unchanged.
        shadowOf(main).receiveResult(request, shadowOf(reader).getResultCode(), shadowOf(reader).getResultIntent());
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(MuseumInfoActivity.class.getName(), info.getComponent().getClassName());
        // The info screen receives the museum as JSON text in the data extra; its Id shows the
        // code was resolved to 1251.
        assertEquals(1251, new JSONObject(info.getStringExtra("data")).getInt("Id"));

        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("Barcode", "NO-SUCH-CODE"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * Feeds MuseumInfoActivity the API's JSON for the museum with code CRAFT-1240 and checks its
     * text, the phone, e-mail, website, ticket and open buttons; then, with museum 1251, that the
     * phone stays visible while e-mail and website are INVISIBLE.
     */
    @Test
    public void museumInfoShowsTheMuseumAndItsButtons() throws Exception {
        JSONObject museum = museums("CRAFT-1240").getJSONObject(0);
        MuseumInfoActivity info = Robolectric.buildActivity(MuseumInfoActivity.class, new Intent(app, MuseumInfoActivity.class).putExtra("data", museum.toString())).setup().get();
        final ImageView photo = (ImageView) info.findViewById(R.id.museum_info_photo);
        // A drawable in the photo view marks the screen as fully loaded before its texts are read.
        waitFor(() -> photo.getDrawable() != null);
        assertEquals("Crafts Open-Air Museum", text(info, R.id.museum_info_title));
        // One line per open day: the day's name from the string resource of that name, so in the
        // test's locale, then " 10:00 - 18:00" and a newline.
        String hours = "";
        for (String day : new String[]{"Wednesday", "Thursday", "Friday", "Saturday", "Sunday"})
            hours += Common.getStringResourceByName(info, day) + " 10:00 - 18:00\n";
        assertEquals(hours, text(info, R.id.working_hours));
        assertEquals("Amatų g. 5\nKaunas\nLietuva\n", text(info, R.id.address));

        info.findViewById(R.id.phone).performClick();
        assertEquals("tel:+37060000002", shadowOf(info).getNextStartedActivity().getDataString());
        info.findViewById(R.id.email).performClick();
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser intent does, so
        // the recipients are read from the inner one.
        Intent mail = shadowOf(info).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("[crafts@museum-api.example]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("text/plain", mail.getType());
        info.findViewById(R.id.website).performClick();
        assertEquals("http://www.museum-api.example/crafts", shadowOf(info).getNextStartedActivity().getDataString());
        info.findViewById(R.id.museum_info_ticketButton).performClick();
        // 0 is only the fallback getIntExtra returns when MuseumId is missing.
        assertEquals(1240, shadowOf(info).getNextStartedActivity().getIntExtra("MuseumId", 0));

        info.findViewById(R.id.museum_info_OpenButton).performClick();
        assertEquals(ContainerActivity.class.getName(), afterDownload(info).getComponent().getClassName());
        assertEquals(1240, DataManager.getCurrentMuseum(app).getInt("Id"));

        museum = museums("PRIV-1251").getJSONObject(0);
        info = Robolectric.buildActivity(MuseumInfoActivity.class, new Intent(app, MuseumInfoActivity.class).putExtra("data", museum.toString())).setup().get();
        assertEquals(View.VISIBLE, info.findViewById(R.id.phone).getVisibility());
        // INVISIBLE rather than GONE, so the hidden buttons still take their space in the layout.
        assertEquals(View.INVISIBLE, info.findViewById(R.id.email).getVisibility());
        assertEquals(View.INVISIBLE, info.findViewById(R.id.website).getVisibility());
    }

    /**
     * Covers PickMuseum's delayed search, the scanner library's format and camera dialogs, the
     * message dialog that resumes scanning, and scans of an unknown and a known code.
     */
    @Test
    public void pickMuseumSearchesScansAndTakesTheDialogsChoices() throws Exception {
        final PickMuseum pick = Robolectric.buildActivity(PickMuseum.class).setup().get();
        final ListView list = (ListView) pick.findViewById(R.id.museum_list);
        // The unfiltered list starts with three museums.
        waitFor(() -> list.getAdapter().getCount() == 3);
        final TextView search = (TextView) pick.findViewById(R.id.museum_list_search_text);

        // "Crafts" is replaced within 3 s, so no search goes out for it. The search for "Town"
        // does, but the text changes right after, so its reply is dropped. museums() queues
        // behind any request sent before it and so returns after its reply.
        search.setText("Crafts");
        // Virtual clock: Crafts at 0 s, Town at 2 s, Crafts again posted for 4 s; the idles below
        // reach 3 s, 5 s and 8 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        search.setText("Town");
        search.postDelayed(() -> search.setText("Crafts"), 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        museums("");
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        museums("");
        assertEquals(3, list.getAdapter().getCount());
        // The last Crafts, set at 4 s, has stood 3 s by 7 s, so its search goes out and its reply
        // leaves only museum 1240.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("[1240]", ids(list));

        ZXingScannerView scanner = (ZXingScannerView) ((ViewGroup) pick.findViewById(R.id.scanner_holder)).getChildAt(0);
        // The item to click for QR_CODE is its index in ALL_FORMATS, the order the dialog's list
        // is taken to follow.
        int qr = ZXingScannerView.ALL_FORMATS.indexOf(BarcodeFormat.QR_CODE);
        AlertDialog formats = show(pick, FormatSelectorDialogFragment.newInstance(null));
        shadowOf(formats).clickOnItem(qr);
        ok(formats);
        assertEquals("[QR_CODE]", scanner.getFormats().toString());

        // newInstance(0) starts with camera 0 chosen; item 1 is the front camera registered in
        // setUp.
        AlertDialog cameras = show(pick, CameraSelectorDialogFragment.newInstance(0));
        shadowOf(cameras).clickOnItem(1);
        ok(cameras);
        // Polls until the shadow reports camera 1 as the last one opened.
        waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1);

        // The message dialog's OK hands the scanner back, as it needs after a code has been read.
        scanner.setResultHandler(null);
        ok(show(pick, MessageDialogFragment.newInstance("", "")));
        // A code of no museum picks nothing, and the scanner goes on to the next code.
        scan(scanner, "NO-SUCH-CODE");
        // Waits out the lookup for the unknown code so the next scan starts from a handled result.
        museums("");
        scan(scanner, "CRAFT-1240");
        assertEquals(ContainerActivity.class.getName(), afterDownload(pick).getComponent().getClassName());
        assertEquals(1240, DataManager.getCurrentMuseumId(app));
        // Opening a museum from a scan also finishes PickMuseum.
        assertTrue(pick.isFinishing());
    }

    /**
     * Builds the scanner library's sample activity and checks only that its action bar shows the
     * up affordance.
     */
    @Test
    public void scannerSampleOpensWithItsActionBarSetUp() {
        ActionBar bar = Robolectric.buildActivity(SimpleScannerFragmentActivity.class).setup().get().getActionBar();
        // Masking with the flag isolates that one bit from the other display options.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    /** Shows the scanner a preview frame holding text as a QR code, as its camera would. */
    private static void scan(final ZXingScannerView view, String text) throws Exception {
        // Camera 0, the back camera from setUp, supplies the preview size the frame is built at.
        Camera camera = Camera.open(0);
        final Camera.Size size = camera.getParameters().getPreviewSize();
        // The framing rect is in preview coordinates for this size and is null until the view is
        // laid out, so waitFor polls for it.
        Rect frame = waitFor(() -> view.getFramingRectInPreview(size.width, size.height));
        // The QR is rendered exactly the size of the framing rect, so each matrix cell maps to one
        // preview pixel inside it.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, frame.width(), frame.height());
        // NV21 holds a full-size luminance plane followed by interleaved chroma at a quarter of
        // the pixels, hence width x height x 3/2 bytes; a 640x480 preview would take 460800.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, which leaves the image grey-scale; the luminance bytes are
        // overwritten below.
        Arrays.fill(nv21, (byte) 128);
        // Only the luminance plane is written: black (0) where a set QR cell lies inside the
        // frame, white (255) elsewhere.
        for (int y = 0; y < size.height; y++)
            for (int x = 0; x < size.width; x++)
                nv21[y * size.width + x] = frame.contains(x, y) && code.get(x - frame.left, y - frame.top) ? 0 : (byte) 255;
        // Delivered as the camera's preview callback would; idling then runs whatever result
        // handling was posted to the main looper.
        view.onPreviewFrame(nv21, camera);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the download's offline question with no and gives the screen it then opens. */
    private static Intent afterDownload(final Activity activity) throws Exception {
        // Each poll declines the question if it is showing, then peeks at the next started intent
        // without taking it off the queue; while that intent is missing or has no component the
        // lambda returns null and waitFor keeps polling.
        return waitFor(() -> {
            AlertDialog offer = TestSupport.offlineMediaQuestion();
            if (offer != null)
                offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent() != null ? next : null;
        });
    }

    /** The API's museums for the search, fetched as the app does. */
    private static JSONArray museums(String search) throws Exception {
        // A one-element array lets the callback lambda store the reply, which waitFor returns once
        // it is non-null; the language is always en.
        final JSONArray[] result = new JSONArray[1];
        Core.getApi().getMuseums("en", search, data -> result[0] = data, null);
        return waitFor(() -> result[0]);
    }

    /**
     * Shows the dialog fragment on PickMuseum's support fragment manager and idles so the fragment
     * builds its dialog, which is then cast to the platform AlertDialog.
     */
    private static AlertDialog show(PickMuseum pick, android.support.v4.app.DialogFragment dialog) {
        dialog.show(pick.getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Idling after the click runs whatever the listener posted to the main looper.
     */
    private static void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A GPS-provider fix stamped with the current time.
     */
    private static Location location(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Item ids in adapter order as a list string, such as [1240, 1232]; the tests compare them
     * with museum ids.
     */
    private static String ids(ListView list) {
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            ids.add(list.getAdapter().getItemId(i));
        return ids.toString();
    }

    /**
     * The Value field of each NameValue in adapter order; for the language list these are codes
     * such as lt.
     */
    private static ArrayList<String> values(ListView list) {
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            values.add(((NameValue) list.getAdapter().getItem(i)).Value);
        return values;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
