package lt.lannenex.enfoguidebase.enfoguide;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.SeekBar;

import java.io.File;
import java.util.Iterator;
import java.util.Locale;

import lt.lannenex.enfoguidebase.enfoguide.Models.ExhibitionModel;
import lt.lannenex.enfoguidebase.enfoguide.api.EnfoGuideApi;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shared objects of the app: one API client, one audio controller, one exhibition model for the
 * bottom toolbar, plus file paths and the chosen language.
 */
public class Core {

    private static final String PREFERENCES = "EnfoGuide";

    private static EnfoGuideApi _api;
    private static AudioController _audioController;
    private static ExhibitionModel _exhibitionModel = new ExhibitionModel();

    public static EnfoGuideApi getApi() {
        if (_api == null)
            _api = new EnfoGuideApi(true);
        return _api;
    }

    public static AudioController getAudioController() {
        if (_audioController == null)
            _audioController = new AudioController();
        return _audioController;
    }

    public static void setAudioController(Context context, int museumId, MediaModel mediaModel, SeekBar seekBar) {
        getAudioController().setData(context, museumId, mediaModel, seekBar);
    }

    public static ExhibitionModel getExhibitionModel() {
        return _exhibitionModel;
    }

    /**
     * Replaces the exhibition of the one model, so views bound to it follow.
     */
    public static void setExhibitionModel(JSONObject exhibition) {
        _exhibitionModel.setExhibition(exhibition);
    }

    /**
     * Files of a museum live in a folder named by its id, e.g. files/1232/12.mp3.
     */
    public static String getFilePath(Context context, int museumId, String name) {
        return getFilePath(context, museumId + "/" + name);
    }

    public static String getFilePath(Context context, String name) {
        return new File(context.getFilesDir(), name).getAbsolutePath();
    }

    /**
     * The kept language, or the device language before one is chosen.
     */
    public static String getLanguage(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString("Language", Locale.getDefault().getLanguage());
    }

    public static void setLanguage(String language, Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString("Language", language).commit();
        resetLanguage(context);
    }

    /**
     * Applies the kept language to the context's resources.
     */
    public static void resetLanguage(Context context) {
        Resources resources = context.getResources();
        Configuration conf = new Configuration(resources.getConfiguration());
        conf.locale = new Locale(getLanguage(context));
        resources.updateConfiguration(conf, resources.getDisplayMetrics());
    }

    /**
     * A JSON object keyed by language code, e.g. {"lt":"Muziejus","en":"Museum"}, gives the text of
     * the current language, else another of its texts. Any other text is returned as it is.
     */
    public static String getTranslation(Context context, String text) {
        if (text == null)
            return null;

        try {
            JSONObject translations = new JSONObject(text);
            String language = getLanguage(context);

            if (!Common.isNull(translations, language))
                return translations.getString(language);

            Iterator<String> keys = translations.keys();
            return keys.hasNext() ? translations.getString(keys.next()) : "";
        } catch (Exception ex) {
            return text;
        }
    }

    /**
     * An array of media, each with its Language, gives the current language's media, else the
     * first. A single media object gives that one; null, empty or "null" gives an empty model.
     */
    public static MediaModel getMultiMedia(Context context, String text) throws Exception {
        if (text == null || text.isEmpty() || text.equals("null"))
            return MediaModel.Empty();

        Object value = new JSONTokener(text).nextValue();

        if (value instanceof JSONArray) {
            JSONArray mediaList = (JSONArray) value;
            if (mediaList.length() == 0)
                return MediaModel.Empty();

            String language = getLanguage(context);
            for (int i = 0; i < mediaList.length(); i++) {
                MediaModel mediaModel = new MediaModel(mediaList.getJSONObject(i));
                if (language.equals(mediaModel.Language))
                    return mediaModel;
            }
            return new MediaModel(mediaList.getJSONObject(0));
        }

        return new MediaModel((JSONObject) value);
    }
}
