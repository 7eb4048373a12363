package lt.lannenex.enfoguidebase.enfoguide;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONObject;

public class Common {

    /**
     * A null object, a missing key, JSON null and the text "null" all count as null.
     */
    public static boolean isNull(JSONObject json, String key) {
        return json == null || json.isNull(key) || json.optString(key).equals("null");
    }

    public static void showErrorMessage(Context context, int stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up a string resource by its name, e.g. a weekday key of WorkingHours.
     */
    public static String getStringResourceByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return context.getResources().getString(id);
    }
}
