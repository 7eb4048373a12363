/*
 * Runs one request on a background thread, parses the reply body as a JSONObject and passes it to
 * the request's done callback on the main thread. The request's method picks the path: any method
 * other than POST only reads the response, while POST first writes the request data as a JSON
 * body. A body that is empty, or that reads "null" in any letter case, gives a null result instead
 * of a parse error. Failures are stored in mError, and the callback still runs with null.
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

public class ApiRequestJSONObjectTask extends AsyncTask<EnfoGuideRequest, Integer, JSONObject> {
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * OnRequestFinished Runnable
     */
    private RunnableWithJSONObjectResult mDone;
    /**
     * Exception raised by the request
     */
    private Exception mError;

    ApiRequestJSONObjectTask() {
    }

    @Override
    protected JSONObject doInBackground(EnfoGuideRequest... requests) {
        JSONObject returnJson = null;
        EnfoGuideRequest request = requests[0];
        // Taken before the try, so the callback is set even when building the connection throws,
        // and onPostExecute can still report.
        mDone = request.getDoneJsonObject();
        try {
            String method = request.getMethod();
            URL url = new URL(request.getUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(request.getMethod());
            String output;
            BufferedReader br;
            StringBuilder sb;
            // The method string is compared exactly with "POST", so GET and every other method
            // take this read-only branch.
            if (!method.equals("POST")) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                sb = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                conn.disconnect();
                output = sb.toString();
                // For example, a body of "NULL" or "" yields null; any other text must parse as an
                // object, or the catch records the error.
                if (output == null || output.isEmpty() || output.toLowerCase().equals("null"))
                    returnJson = null;
                else
                    returnJson = new JSONObject(sb.toString());
            } else {
                // Output must be enabled before getOutputStream is called, which is why it is set
                // only on this branch.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                JSONObject data = request.getRequestData();
                String dataStr = "";
                if (data != null) {
                    dataStr = data.toString();
                }
                Log.i("NETPOST", dataStr);
                OutputStream os = conn.getOutputStream();
                os.write(dataStr.getBytes());
                os.flush();
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                sb = new StringBuilder();
                while ((output = br.readLine()) != null) {
                    sb.append(output);
                }
                conn.disconnect();
                output = sb.toString();
                if (output == null || output.isEmpty() || output.toLowerCase().equals("null"))
                    returnJson = null;
                else
                    returnJson = new JSONObject(sb.toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mError = ex;
        }
        return returnJson;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // Runs on success and on failure alike, so after an exception the callback gets null, just
        // as it does for an empty or "null" body.
        if (mDone != null) {
            mDone.run(result);
        }
    }
}
