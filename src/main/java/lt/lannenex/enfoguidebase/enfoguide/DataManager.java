/*
 * Keeps the app's JSON files under the files directory through readFile and writeFile, each a
 * whole-file UTF-8 read or overwrite, and small flags and ids in SharedPreferences. CurrentMuseum
 * in config.json picks the folder that museum.json, exhibitions.json and the tile metadata are
 * read from, so setCurrentMuseum or setFixedMuseum changes what every later read sees. Setters
 * read the whole file, change it and write it back. getPositions needs setContext first; it builds
 * the beacon positions once and keeps them until clean.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import lt.lannenex.enfoguidebase.enfoguide.Helpers.DownloadMuseumAsyncTask;
import lt.lannenex.enfoguidebase.enfoguide.Models.DownloadDataRequest;
import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionPosition;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps the app's data in its storage: the config (current and fixed museum), the stored museum
 * and exhibitions, tickets and a few settings, plus the exhibition positions beacons update.
 */
public class DataManager {

    public static final String MUSEUMCONFIGFILENAME = "museum.json";
    public static final String EXHIBITIONSFILENAME = "exhibitions.json";
    private static final String CONFIGFILENAME = "config.json";
    private static final String TICKETSFILENAME = "tickets.json";
    /**
     * Relative to the museum's folder, e.g. files/7/OfflineMap/metadata.json.
     */
    private static final String TILESINFOFILENAME = "OfflineMap/metadata.json";
    private static final String PREFERENCES = "EnfoGuide";

    /**
     * Used only by getPositions, so setContext must come before it.
     */
    private static Context _context;
    /**
     * Null means not built yet.
     */
    private static ArrayList<ExhibitionPosition> _positions;
    /**
     * Greatest index seen by updateMax; clean resets it to 0.
     */
    private static int _lastIndex;

    public static void setContext(Context context) {
        _context = context;
    }

    /**
     * Drops the positions, so the next museum builds them fresh.
     */
    public static void clean() {
        _positions = null;
        _lastIndex = 0;
    }

    /**
     * The stored config, or a fresh one with no current museum.
     */
    public static JSONObject getConfig(Context context) throws Exception {
        // An existing file that is not valid JSON throws; there is no fall back to the fresh
        // config.
        File file = new File(Core.getFilePath(context, CONFIGFILENAME));
        if (file.exists())
            return new JSONObject(readFile(file));

        JSONObject config = new JSONObject();
        // 0 stands for no museum chosen; folder reads then use folder 0.
        config.put("CurrentMuseum", 0);
        config.put("FixedMuseum", false);
        return config;
    }

    public static void deleteConfig(Context context) {
        new File(Core.getFilePath(context, CONFIGFILENAME)).delete();
    }

    public static void setFixedMuseum(Context context, int museumId) throws Exception {
        // Reading first keeps the other config keys when the file is rewritten.
        JSONObject config = getConfig(context);
        config.put("CurrentMuseum", museumId);
        config.put("FixedMuseum", true);
        writeFile(new File(Core.getFilePath(context, CONFIGFILENAME)), config.toString());
    }

    public static void setCurrentMuseum(Context context, JSONObject museum) throws Exception {
        JSONObject config = getConfig(context);
        // A museum without Id throws before anything is written.
        config.put("CurrentMuseum", museum.getInt("Id"));
        writeFile(new File(Core.getFilePath(context, CONFIGFILENAME)), config.toString());
    }

    public static int getCurrentMuseumId(Context context) throws Exception {
        return getConfig(context).getInt("CurrentMuseum");
    }

    /**
     * Null until the current museum has been downloaded.
     */
    public static JSONObject getCurrentMuseum(Context context) throws Exception {
        // The folder follows the config, e.g. CurrentMuseum 7 gives files/7/museum.json.
        File file = new File(Core.getFilePath(context, getCurrentMuseumId(context), MUSEUMCONFIGFILENAME));
        if (!file.exists())
            return null;
        return new JSONObject(readFile(file));
    }

    public static JSONObject getCurrentMuseumTmp(Context context) throws Exception {
        // Reads the tmp folder; a missing file throws.
        return new JSONObject(readFile(new File(Core.getFilePath(context, "tmp/" + MUSEUMCONFIGFILENAME))));
    }

    public static JSONArray getExhibitions(Context context) throws Exception {
        // No existence check here, so before a download this throws.
        return new JSONArray(readFile(new File(Core.getFilePath(context, getCurrentMuseumId(context), EXHIBITIONSFILENAME))));
    }

    /**
     * Keeps the exhibitions whose title in the current language contains the (lower case) search
     * text.
     */
    public static JSONArray getExhibitions(Context context, String search) throws Exception {
        JSONArray exhibitions = getExhibitions(context);
        JSONArray found = new JSONArray();

        for (int i = 0; i < exhibitions.length(); i++) {
            JSONObject exhibition = exhibitions.getJSONObject(i);
            String title = Core.getTranslation(context, exhibition.optString("Title"));
            // Only the title is lowered, so the search text must already be lower case: "hall"
            // matches "Main Hall", "Hall" matches nothing.
            if (title.toLowerCase().contains(search))
                found.put(exhibition);
        }
        return found;
    }

    public static JSONArray getExhibitionsTmp(Context context) throws Exception {
        return new JSONArray(readFile(new File(Core.getFilePath(context, "tmp/" + EXHIBITIONSFILENAME))));
    }

    /**
     * Downloads the current museum; after runs once the data is in place, onError (may be null)
     * when it failed.
     */
    public static void downloadMuseumData(Context context, Runnable after, Runnable onError) {
        // The download may change the exhibitions, so the positions are built again afterwards.
        clean();

        // AsyncTask must be created and executed on the UI thread, so this method must be called
        // there.
        DownloadMuseumAsyncTask downloadMuseumAsyncTask = new DownloadMuseumAsyncTask();
        downloadMuseumAsyncTask.setRequest(new DownloadDataRequest(context, after, onError));
        downloadMuseumAsyncTask.execute();
    }

    public static boolean isOffline(Context context) {
        // False until set.
        return getPreferences(context).getBoolean("Offline", false);
    }

    public static void setOffline(Context context, boolean offline) {
        getPreferences(context).edit().putBoolean("Offline", offline).commit();
    }

    /**
     * The min and max zoom ("minzoom", "maxzoom") that come with the stored offline tiles, or null
     * when there are none.
     */
    public static JSONObject getTilesInfo(Context context) throws Exception {
        File file = new File(Core.getFilePath(context, getCurrentMuseumId(context), TILESINFOFILENAME));
        if (!file.exists())
            return null;
        return new JSONObject(readFile(file));
    }

    public static float getScaleFactor(Context context) {
        // 1 until set.
        return getPreferences(context).getFloat("ScaleFactor", 1);
    }

    public static void setScaleFactor(Context context, float scaleFactor) {
        getPreferences(context).edit().putFloat("ScaleFactor", scaleFactor).commit();
    }

    /**
     * Made on first use and kept, so it stays the same for this install.
     */
    public static String getPhoneId(Context context) {
        SharedPreferences preferences = getPreferences(context);
        String phoneId = preferences.getString("PhoneId", null);
        if (phoneId == null) {
            // Made and committed on first call; later calls return the kept value.
            phoneId = UUID.randomUUID().toString();
            preferences.edit().putString("PhoneId", phoneId).commit();
        }
        return phoneId;
    }

    public static void addTicket(Context context, JSONObject ticket) throws Exception {
        // getTickets gives an empty array for a missing or unreadable file, so in that case the
        // file is rewritten holding only this ticket.
        JSONArray tickets = getTickets(context);
        tickets.put(ticket);
        writeFile(new File(Core.getFilePath(context, TICKETSFILENAME)), tickets.toString());
    }

    public static JSONArray getTickets(Context context) {
        try {
            File file = new File(Core.getFilePath(context, TICKETSFILENAME));
            if (file.exists())
                return new JSONArray(readFile(file));
        } catch (Exception ex) {
            // Errors are printed and an empty list is returned.
            ex.printStackTrace();
        }
        return new JSONArray();
    }

    /**
     * The stored ticket with that Code is marked checked only when the typed code equals its
     * CheckerCode.
     */
    public static boolean checkTicket(Context context, String code, String typed) throws Exception {
        JSONArray tickets = getTickets(context);

        for (int i = 0; i < tickets.length(); i++) {
            JSONObject ticket = tickets.getJSONObject(i);
            // Stops at the first match; a ticket lacking Code or CheckerCode throws and ends the
            // search.
            if (ticket.getString("Code").equals(code) && ticket.getString("CheckerCode").equals(typed)) {
                ticket.put("Checked", true);
                // The whole list is rewritten with the changed ticket.
                writeFile(new File(Core.getFilePath(context, TICKETSFILENAME)), tickets.toString());
                return true;
            }
        }
        return false;
    }

    public static void unzip(File zip, File dir) throws Exception {
        ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zip));
        try {
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // Each entry is written under dir at its own path.
                File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // Folders may come after their files in the archive, so parents are made
                    // first.
                    file.getParentFile().mkdirs();
                    FileOutputStream outputStream = new FileOutputStream(file);
                    byte[] buffer = new byte[16384];
                    int count;
                    // read returns -1 at the end of the current entry, not of the archive, so each
                    // file gets only its own bytes.
                    while ((count = zipInputStream.read(buffer)) != -1)
                        outputStream.write(buffer, 0, count);
                    outputStream.close();
                }
            }
        } finally {
            zipInputStream.close();
        }
    }

    /**
     * Leaves an empty file in place of the unzipped archive, so later checks still find it.
     */
    public static void writeFakeFile(File file) throws Exception {
        // Opening the stream truncates the file to zero bytes.
        new FileOutputStream(file).close();
    }

    /**
     * One position per exhibition of the current museum, its id being the exhibition's index, in
     * their sort order. The same objects are returned until clean.
     */
    public static ArrayList<ExhibitionPosition> getPositions() {
        if (_positions == null) {
            _positions = new ArrayList<>();
            try {
                JSONArray exhibitions = getExhibitions(_context);
                for (int i = 0; i < exhibitions.length(); i++) {
                    JSONObject exhibition = exhibitions.getJSONObject(i);
                    // Missing, JSON null and "null" all give no beacon.
                    String beaconSerial = Common.isNull(exhibition, "BeaconSerial") ? null : exhibition.getString("BeaconSerial");
                    // The index is the exhibition's place in exhibitions.json, set before sorting,
                    // so after the sort list place and index can differ.
                    _positions.add(new ExhibitionPosition(i, beaconSerial, Core.getTranslation(_context, exhibition.getString("Title"))));
                }
                Collections.sort(_positions);
            } catch (Exception ex) {
                // The positions read before the error are kept and not read again until clean,
                // since _positions is no longer null.
                ex.printStackTrace();
            }
        }
        return _positions;
    }

    public static void invalidateOld() {
        // Works on the cached objects, so holders of the list from getPositions see the change.
        for (ExhibitionPosition position : getPositions())
            position.invalidateIfOld();
    }

    public static void updateMax() {
        // Only grows, e.g. 7 stays 7 when the greatest index is now 5, until clean resets it.
        for (ExhibitionPosition position : getPositions())
            if (position.getIndex() > _lastIndex)
                _lastIndex = position.getIndex();
    }

    public static int getLastIndex() {
        return _lastIndex;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private static String readFile(File file) throws Exception {
        InputStream inputStream = new FileInputStream(file);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int count;
        // Reads the whole file into memory.
        while ((count = inputStream.read(buffer)) != -1)
            outputStream.write(buffer, 0, count);
        inputStream.close();
        // Decoded as UTF-8, matching writeFile.
        return outputStream.toString("UTF-8");
    }

    private static void writeFile(File file, String text) throws Exception {
        // Opening truncates, so the text replaces the whole old content.
        FileOutputStream outputStream = new FileOutputStream(file);
        outputStream.write(text.getBytes("UTF-8"));
        outputStream.close();
    }
}
