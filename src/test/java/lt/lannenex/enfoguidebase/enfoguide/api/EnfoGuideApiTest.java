/*
 * Checks EnfoGuideApi against the server that TestSupport.useServer selects, comparing its answers
 * with known ids, codes and the media file under stubs/server/data. Calls that take a file path
 * are read back as soon as they return, so they must have finished writing by then. Calls that
 * take a callback are waited for with await, which idles Robolectric's main looper until the
 * callback has filled a one-element array. JUnit builds a new instance for each test, so each test
 * gets a fresh device name, and a message already given to one test's device is not held back from
 * another's.
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.ZipFile;

import lt.lannenex.enfoguidebase.enfoguide.TestSupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnfoGuideApiTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EnfoGuideApi api;
    /**
     * Built once per test instance; givesAMessageOnceThenNone depends on the first getMessage for
     * this name still returning a message.
     */
    private String device = "test-device-" + System.nanoTime();

    @Before
    public void setUp() {
        TestSupport.useServer();
        api = new EnfoGuideApi(true);
    }

    @Test
    public void listsMuseumsWithAndWithoutSearch() throws Exception {
        // ids compares order as well as membership, so the server must list museums in this order,
        // and an empty search must return all three.
        assertEquals("[1232,1240,1251]", ids(museums("")));
        assertEquals("[1240]", ids(museums("CRAFT")));
        assertEquals("[1232]", ids(museums("istorijos")));
    }

    @Test
    public void savesOneMuseumAndItsExhibitions() throws Exception {
        File museumFile = folder.newFile();
        // getMuseum returns only after writing the JSON, since the next line parses the file
        // straight away.
        api.getMuseum(1232, museumFile.getPath());
        JSONObject museum = new JSONObject(read(museumFile));
        assertEquals("HIST-1232", museum.getString("Code"));

        File exhibitionsFile = folder.newFile();
        api.getExhibitions(1232, exhibitionsFile.getPath());
        assertEquals("[101,102,103]", ids(new JSONArray(read(exhibitionsFile))));
    }

    @Test
    public void downloadsAMediumByIdAndByItsUrl() throws Exception {
        // Medium 13 on the server is expected to be exactly this file, byte for byte.
        byte[] expected = Files.readAllBytes(new File("stubs/server/data/media/13.wav").toPath());
        File byId = folder.newFile();
        api.getMedia(13, byId.getPath());
        assertArrayEquals(expected, Files.readAllBytes(byId.toPath()));

        // The API is reached over HTTPS.
        assertTrue(api.getMediaUrl(13).startsWith("https://"));
        File byUrl = folder.newFile();
        // The URL from getMediaUrl must lead to the same bytes as fetching by id.
        api.getMediaFromUrl(api.getMediaUrl(13), byUrl.getPath());
        assertArrayEquals(expected, Files.readAllBytes(byUrl.toPath()));
    }

    @Test
    public void downloadsTheMapZipByMuseumAndByMapId() throws Exception {
        // A museum id (1232) and a map id (61) must both yield a zip with the same four entries;
        // the set comparison ignores entry order and fails on any extra entry.
        for (int id : new int[]{1232, 61}) {
            File zip = folder.newFile();
            api.getMapZip(id, zip.getPath());
            HashSet<String> names = new HashSet<>();
            try (ZipFile zipFile = new ZipFile(zip)) {
                zipFile.stream().forEach(entry -> names.add(entry.getName()));
            }
            assertEquals(new HashSet<>(Arrays.asList("0_0.jpg", "1_0.jpg", "0_1.jpg", "1_1.jpg")), names);
        }
    }

    @Test
    public void givesAMessageOnceThenNone() throws Exception {
        JSONObject message = api.getMessage(1232, device);
        assertEquals("http://www.museum-api.example/news/1", message.getString("Link"));
        // The same device asking again gets null rather than the same message.
        assertNull(api.getMessage(1232, device));
    }

    @Test
    public void pricesAnOrderAndPaysIt() throws Exception {
        final JSONObject[] token = new JSONObject[1];
        // Expected total: 4.0 × 2 + 2.0 × 1 = 10.0, which the token reply gives as the string
        // "10.00".
        JSONArray items = new JSONArray("[{\"Id\":1,\"Price\":4.0,\"Quantity\":2},{\"Id\":2,\"Price\":2.0,\"Quantity\":1}]");
        api.getPaymentToken(1232, device, items, new RunnableWithJSONObjectResult() {
            @Override
            public void run(JSONObject result) {
                token[0] = result;
            }
        });
        await(token);
        assertEquals("10.00", token[0].getString("Amount"));
        assertTrue(!token[0].getString("Token").isEmpty());

        final JSONObject[] paid = new JSONObject[1];
        // Device and museum come in the opposite order to getPaymentToken's arguments; the order
        // id comes from the token reply.
        api.processPayment(device, 1232, token[0].getInt("OrderId"), "nonce", new RunnableWithJSONObjectResult() {
            @Override
            public void run(JSONObject result) {
                paid[0] = result;
            }
        });
        await(paid);
        JSONArray tickets = paid[0].getJSONArray("Tickets");
        HashSet<String> codes = new HashSet<>();
        for (int i = 0; i < tickets.length(); i++) {
            codes.add(tickets.getJSONObject(i).getString("Code"));
            assertEquals(4, tickets.getJSONObject(i).getString("CheckerCode").length());
        }
        // Three distinct ticket codes are expected, as many as the order's total quantity of 2 +
        // 1.
        assertEquals(3, codes.size());
    }

    private JSONArray museums(String search) throws Exception {
        final JSONArray[] result = new JSONArray[1];
        api.getMuseums("en", search, new RunnableWithJSONArrayResult() {
            @Override
            public void run(JSONArray museums) {
                result[0] = museums;
            }
        }, null);
        return await(result);
    }

    /** Idles the main looper until the AsyncTask's callback has filled the box (10 s at most). */
    private static <T> T await(T[] box) throws InterruptedException {
        // If the callback never fills the box, or fills it with null, this waits the whole 10 s
        // and then fails on assertNotNull. The sleep gives the background work time to run between
        // idles.
        long deadline = System.currentTimeMillis() + 10000;
        while (box[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(box[0]);
        return box[0];
    }

    /**
     * Turns the Id fields into a compact string, e.g. three objects with Ids 101, 102 and 103 give
     * "[101,102,103]"; an empty array gives "[]".
     */
    private static String ids(JSONArray array) throws Exception {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < array.length(); i++)
            ids.append(i == 0 ? "" : ",").append(array.getJSONObject(i).getInt("Id"));
        return "[" + ids + "]";
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
