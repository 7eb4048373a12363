/*
 * Callback taking one JSONArray, held by EnfoGuideRequest as its Done handler.
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

import org.json.JSONArray;

public interface RunnableWithJSONArrayResult {
    void run(JSONArray result);
}
