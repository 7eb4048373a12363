/*
 * Posts a request's JSON body to its URL on a background thread and parses the whole reply as a
 * JSONArray. It then hands the array or the caught exception to the callbacks taken from the
 * request. doInBackground stores the callbacks and any error in fields. onPostExecute, which
 * AsyncTask runs on the main thread afterwards, reads those fields to choose which callback to
 * call.
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

class ApiRequestJSONArrayTask extends AsyncTask<EnfoGuideRequest, Integer, JSONArray> {

    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * Copied from the request inside doInBackground, so these callbacks are set only once the
     * background step has begun.
     */
    private RunnableWithJSONArrayResult Done;
    private RunnableWithException DoneError;
    private Exception Error;

    /**
     * Overriden method where all the background work should be done
     */
    @Override
    protected JSONArray doInBackground(EnfoGuideRequest... requests) {
        JSONArray returnJson = null;
        EnfoGuideRequest request = requests[0];
        try {
            Done = request.getDone();
            DoneError = request.getError();
            URL url = new URL(request.getUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject data = request.getRequestData();
            // With no request data, an empty body is written.
            String dataStr = "";
            if (data != null) {
                dataStr = data.toString();
            }
            OutputStream os = conn.getOutputStream();
            os.write(dataStr.getBytes());
            os.flush();
            // Lines are joined without their line breaks before parsing, which JSON accepts
            // because breaks between tokens are only whitespace.
            BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder sb = new StringBuilder();
            String output;
            while ((output = br.readLine()) != null) {
                sb.append(output);
            }
            conn.disconnect();
            // A parse failure lands in the same catch as a network failure, so both reach
            // DoneError.
            returnJson = new JSONArray(sb.toString());
        } catch (Exception ex) {
            Error = ex;
            ex.printStackTrace();
        }
        return returnJson;
    }

    public Exception getError() {
        return Error;
    }

    @Override
    protected void onPostExecute(JSONArray result) {
        // If an error was caught but no error callback was given, neither branch runs and nothing
        // is called.
        if (Done != null && Error == null) {
            Done.run(result);
        } else if (Error != null && DoneError != null) {
            DoneError.run(Error);
        }
    }
}
