/*
 * Maps a media JSON object to public fields and back, and builds local file names for it. The
 * constructor copies each known key only when present, so absent keys keep Java defaults (0, null,
 * false). GetFromJSONArray applies the constructor to each element, and GetJSON writes the fields
 * out again. NameWithVersion is never read from or written to JSON; only setNameWithVersion sets
 * it, and it affects only GetFileName.
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MediaModel {

    /* Data members */
    public int Id;
    public String Url;
    public String Language;
    public String Extension;
    public double Duration;
    public long Size;
    public int Version;
    public boolean NameWithVersion;
    public String Caption;

    /* Constructors */
    // Empty constructor
    @SuppressWarnings("UnusedDeclaration")
    private MediaModel() {
    }

    // From JSONObject constructor
    public MediaModel(JSONObject mediaModel) throws Exception {

        if (mediaModel.has("Id"))
            Id = mediaModel.getInt("Id");

        if (mediaModel.has("Language"))
            Language = mediaModel.getString("Language");

        if (mediaModel.has("Extension"))
            Extension = mediaModel.getString("Extension");

        if (mediaModel.has("Duration"))
            Duration = mediaModel.getDouble("Duration");

        if (mediaModel.has("ImageUrl")) {
            Url = mediaModel.getString("ImageUrl");
        }

        // Checked after ImageUrl, so when both keys exist Url wins; GetJSON writes the value back
        // under Url only.
        if (mediaModel.has("Url")) {
            Url = mediaModel.getString("Url");
        }

        if (mediaModel.has("Size"))
            Size = mediaModel.getLong("Size");

        if (mediaModel.has("Version"))
            Version = mediaModel.getInt("Version");

        if (mediaModel.has("Caption"))
            Caption = mediaModel.getString("Caption");
    }

    /* Get constructed class methods */
    @SuppressWarnings("unused")
    public static MediaModel Empty() {
        return new MediaModel();
    }

    @SuppressWarnings({"UnusedDeclaration", "SameParameterValue"})
    public static ArrayList<MediaModel> GetFromJSONArray(JSONArray mediaArray) throws Exception {
        ArrayList<MediaModel> mediaArr = new ArrayList<MediaModel>();

        // A null array yields an empty list, while an element that is not an object or holds a
        // badly typed field throws and no list is returned.
        if (mediaArray != null) {
            for (int i = 0; i < mediaArray.length(); i++)
                mediaArr.add(new MediaModel(mediaArray.getJSONObject(i)));
        }

        return mediaArr;
    }

    /* Getters & setters */
    public String GetFileName() {
        // For Id 12, Version 3 and Extension mp3 this gives 12.mp3, or 12_3.mp3 with
        // NameWithVersion set; a null Extension gives 12.file.
        return !NameWithVersion ?
                String.format("%s.%s", Id, Extension != null ? Extension : "file") :
                String.format("%s_%s.%s", Id, Version, Extension != null ? Extension : "file");
    }

    public JSONObject GetJSON() throws Exception{
        JSONObject mediaModel = new JSONObject();

        // Id, Duration, Version and Size are always written, defaults included, while string
        // fields are skipped when null.
        mediaModel.put("Id", Id);
        mediaModel.put("Duration", Duration);

        if (Extension != null)
            mediaModel.put("Extension", Extension);

        if (Language != null)
            mediaModel.put("Language", Language);

        if (Url != null)
            mediaModel.put("Url", Url);

        mediaModel.put("Version", Version);
        mediaModel.put("Size", Size);

        if (Caption != null )
            mediaModel.put("Caption", Caption);

        return mediaModel;
    }

    public String getUrl() {
        return Url;
    }

    public boolean HasMedia() {
        String url = getUrl();
        // True for a positive Id or a non-empty Url; Id 0 with Url "" counts as no media.
        return (Id > 0 || (url != null && !url.isEmpty()));
    }

    public String getCaption() {
        return Caption;
    }

    public void setNameWithVersion(boolean nameWithVersion) {
        NameWithVersion = nameWithVersion;
    }
}
