/*
 * Callback taking one JSONObject, held by EnfoGuideRequest as its DoneJsonObject handler.
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

import org.json.JSONObject;

public interface RunnableWithJSONObjectResult {
    void run(JSONObject result);
}
