/*
 * Exercises DataManager and Core against the app's file store and the server. It covers the full
 * download started from MuseumInfoActivity, what a failed download does with and without stored
 * data, and text and media picked by language. It also covers ticket checking and the ordering of
 * exhibition positions by beacon reading. Completion is checked through callbacks that set flags,
 * which the tests wait on with TestSupport.waitFor. serverBack calls TestSupport.useServer after
 * every test, undoing serverDown in the tests that call it.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionPosition;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void serverBack() {
        TestSupport.useServer();
    }

    // From MuseumInfoActivity: first download, then a second one with nothing changed.
    @Test
    public void downloadStoresMuseumAndFetchesNothingTwice() throws Exception {
        TestSupport.useServer();
        Core.setLanguage("en", app);
        // MuseumInfoActivity receives the museum as JSON in its "data" extra; only the Id is given
        // here.
        Intent intent = new Intent(app, MuseumInfoActivity.class).putExtra("data", "{\"Id\":1232}");
        Activity activity = Robolectric.buildActivity(MuseumInfoActivity.class, intent).setup().get();
        activity.findViewById(R.id.museum_info_OpenButton).performClick();

        // The offline media offer states a size in MB. Accepting it lets the download go on and
        // start ContainerActivity.
        AlertDialog offer = TestSupport.waitFor(TestSupport::offlineMediaQuestion);
        assertTrue(shadowOf(offer).getMessage().toString().contains(" MB"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = TestSupport.waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(ContainerActivity.class.getName(), next.getComponent().getClassName());

        assertEquals(1232, DataManager.getCurrentMuseum(app).getInt("Id"));
        JSONObject exhibition = DataManager.getExhibitions(app).getJSONObject(0);
        // Each medium is looked for in museum 1232's folder under the file name that MediaModel,
        // or getMultiMedia for the English audio, gives it.
        File photo = stored(new MediaModel(exhibition.getJSONObject("Photo")).GetFileName());
        assertTrue(photo.exists());
        assertTrue(stored(Core.getMultiMedia(app, exhibition.getString("Audio")).GetFileName()).exists());
        // Map tiles are stored as well, along with tile info whose minzoom is 15.
        assertTrue(stored("Map/0_0.jpg").exists());
        assertEquals(15, DataManager.getTilesInfo(app).getInt("minzoom"));
        // Once the download ends, no "tmp" entry is left and the data is not marked offline.
        assertFalse(new File(Core.getFilePath(app, "tmp")).exists());
        assertFalse(DataManager.isOffline(app));

        // Nothing changed: no question, no file fetched again.
        Files.write(photo.toPath(), "kept".getBytes());
        boolean[] after = {false};
        // The second argument is the completion callback; the test waits until it sets the flag.
        DataManager.downloadMuseumData(activity, () -> after[0] = true, null);
        TestSupport.waitFor(() -> after[0]);
        assertEquals("kept", new String(Files.readAllBytes(photo.toPath())));
    }

    @Test
    public void serverDownWithStoredDataGoesOnOffline() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestSupport.downloadMuseum(activity, 1232);
        // A full download is stored before the server goes down, so there is data to fall back on.
        TestSupport.serverDown();

        boolean[] after = {false};
        DataManager.downloadMuseumData(activity, () -> after[0] = true, null);
        TestSupport.waitFor(() -> after[0]);
        // With stored data, the failed download still runs the callback, marks the data offline
        // and keeps museum 1232.
        assertTrue(DataManager.isOffline(app));
        assertEquals(1232, DataManager.getCurrentMuseum(app).getInt("Id"));
    }

    @Test
    public void serverDownOnFirstUseShowsTheError() throws Exception {
        TestSupport.serverDown();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the Id is stored, and no earlier download exists to fall back on.
        DataManager.setCurrentMuseum(app, new JSONObject().put("Id", 1232));

        boolean[] after = {false};
        DataManager.downloadMuseumData(activity, () -> after[0] = true, null);
        // Without stored data, the failure shows the error toast, never runs the callback and
        // forgets the museum.
        assertEquals(app.getString(R.string.error), TestSupport.waitFor(ShadowToast::getTextOfLatestToast));
        assertFalse(after[0]);
        assertNull(DataManager.getCurrentMuseum(app));
    }

    @Test
    public void translationsFollowTheLanguage() {
        Core.setLanguage("en", app);
        assertNull(Core.getTranslation(app, null));
        // A JSON object of languages yields the text for the current language. Without an "en" key
        // the lt text given is returned, and text that is not JSON comes back as it is.
        assertEquals("Museum", Core.getTranslation(app, "{\"lt\":\"Muziejus\",\"en\":\"Museum\"}"));
        assertEquals("Muziejus", Core.getTranslation(app, "{\"lt\":\"Muziejus\"}"));
        assertEquals("Plain text", Core.getTranslation(app, "Plain text"));
    }

    @Test
    public void multiMediaFollowsTheLanguage() throws Exception {
        String audio = "[{\"Id\":13,\"Language\":\"lt\"},{\"Id\":14,\"Language\":\"en\"}]";
        Core.setLanguage("en", app);
        // From a list, the item whose Language matches is chosen, 14 for en. For ru no item
        // matches, and 13, the first item and the lt one, is taken.
        assertEquals(14, Core.getMultiMedia(app, audio).Id);
        Core.setLanguage("ru", app);
        assertEquals(13, Core.getMultiMedia(app, audio).Id);
        // A single object is used as it is, while null, an empty string and the string "null" each
        // give a model with no media.
        assertEquals(16, Core.getMultiMedia(app, "{\"Id\":16}").Id);
        assertFalse(Core.getMultiMedia(app, null).HasMedia());
        assertFalse(Core.getMultiMedia(app, "").HasMedia());
        assertFalse(Core.getMultiMedia(app, "null").HasMedia());
    }

    @Test
    public void checkTicketWantsItsCheckerCode() throws Exception {
        DataManager.addTicket(app, new JSONObject("{\"Code\":\"1000-1\",\"CheckerCode\":\"1234\"}"));
        DataManager.addTicket(app, new JSONObject("{\"Code\":\"1000-2\",\"CheckerCode\":\"5678\"}"));

        // A wrong checker code returns false and leaves the ticket unmarked. The right code
        // returns true and marks only that ticket as Checked.
        assertFalse(DataManager.checkTicket(app, "1000-1", "5678"));
        assertFalse(DataManager.getTickets(app).getJSONObject(0).has("Checked"));
        assertTrue(DataManager.checkTicket(app, "1000-1", "1234"));
        JSONArray tickets = DataManager.getTickets(app);
        assertTrue(tickets.getJSONObject(0).getBoolean("Checked"));
        assertFalse(tickets.getJSONObject(1).has("Checked"));
    }

    // Sightings put the nearest first; expired ones fall behind current sightings, ahead of unseen ones.
    @Test
    public void positionsFollowBeaconReadingsAndExpire() throws Exception {
        // Museum 7 is written by hand as four exhibitions with beacon serials B-0 to B-3, so
        // exhibition ids match their places in the file.
        DataManager.setCurrentMuseum(app, new JSONObject().put("Id", 7));
        new File(app.getFilesDir(), "7").mkdir();
        FileWriter writer = new FileWriter(Core.getFilePath(app, 7, DataManager.EXHIBITIONSFILENAME));
        writer.write("[{\"Title\":{\"en\":\"Coins\"},\"BeaconSerial\":\"B-0\"},{\"Title\":{\"en\":\"Arms\"},\"BeaconSerial\":\"B-1\"},"
                + "{\"Title\":{\"en\":\"Boats\"},\"BeaconSerial\":\"B-2\"},{\"Title\":{\"en\":\"Dolls\"},\"BeaconSerial\":\"B-3\"}]");
        writer.close();
        Core.setLanguage("en", app);
        DataManager.clean();
        DataManager.setContext(app);

        ArrayList<ExhibitionPosition> positions = DataManager.getPositions();
        // Before any reading the order is Arms, Boats, Coins, Dolls, which is title order.
        assertEquals("[1, 2, 0, 3]", ids(positions));

        find(positions, "B-0").setDistance(-70);
        find(positions, "B-3").setDistance(-50);
        Collections.sort(DataManager.getPositions());
        // -50 is nearer than -70, so Dolls (3) leads Coins (0). The two unseen exhibitions follow
        // in title order.
        assertEquals("[3, 0, 1, 2]", ids(positions));

        // Just over ten seconds pass, so both earlier readings expire before B-2 is read at -80.
        Thread.sleep(10200);
        find(positions, "B-2").setDistance(-80);
        DataManager.invalidateOld();
        Collections.sort(DataManager.getPositions());
        // Sorting reorders the very list getPositions returns, so the reference taken earlier sees
        // the new order.
        assertSame(positions, DataManager.getPositions());
        // Boats (2), read just now, leads. The expired Coins and Dolls follow in title order, and
        // Arms, never seen, comes last.
        assertEquals("[2, 0, 3, 1]", ids(positions));
    }

    private File stored(String name) throws Exception {
        return new File(Core.getFilePath(app, 1232, name));
    }

    private static ExhibitionPosition find(ArrayList<ExhibitionPosition> positions, String beaconSerial) {
        for (ExhibitionPosition position : positions)
            if (position.getBeaconSerial().equals(beaconSerial))
                return position;
        return null;
    }

    private static String ids(ArrayList<ExhibitionPosition> positions) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (ExhibitionPosition position : positions)
            ids.add(position.getExhibitionId());
        return ids.toString();
    }
}
