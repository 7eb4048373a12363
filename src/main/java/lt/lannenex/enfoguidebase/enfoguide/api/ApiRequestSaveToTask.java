/*
 * Posts the request's data as a JSON body and streams the raw reply into the file at the request's
 * save path, on a background thread. The Boolean result reports success, and on failure getError
 * returns the caught exception. No callback runs on completion, so callers read the result from
 * the task, for example through get().
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONObject;

class ApiRequestSaveToTask extends AsyncTask<EnfoGuideRequest, Integer, Boolean> {
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private Exception Error;

    @Override
    protected Boolean doInBackground(EnfoGuideRequest... requests) {
        EnfoGuideRequest request = requests[0];
        try {
            URL url = new URL(request.getUrl());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject data = request.getRequestData();
            // With no data, the POST carries an empty body.
            String dataStr = "";
            if (data != null) {
                dataStr = data.toString();
            }
            OutputStream os = conn.getOutputStream();
            os.write(dataStr.getBytes());
            os.flush();
            // The reply is copied as raw bytes without any character decoding, so binary content
            // is written unchanged.
            BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
            FileOutputStream outputStream = new FileOutputStream(request.getSaveTo());
            byte datas[] = new byte[1024];
            long total = 0;
            int count;
            while ((count = inputStream.read(datas, 0, 1024)) != -1) {
                total += count;
                outputStream.write(datas, 0, count);
            }
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
        } catch (Exception ex) {
            Error = ex;
            ex.printStackTrace();
            // False marks failure, and Error is set first so getError can explain it.
            return false;
        }
        return true;
    }

    public Exception getError() {
        return Error;
    }
}
