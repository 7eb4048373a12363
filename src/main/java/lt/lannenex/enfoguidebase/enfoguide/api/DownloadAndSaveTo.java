/*
 * Downloads a URL into a file synchronously on the calling thread. It uses GET when no JSON data
 * was given, and POST with the data as a JSON body otherwise. Exceptions from URL parsing,
 * connecting, reading or writing propagate from run to the caller. Because it blocks on network
 * I/O, Android rejects calls to it from the main thread.
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class DownloadAndSaveTo {
    private String _url;
    private String _saveTo;
    private JSONObject _data = null;

    /**
     * The two-argument form always downloads with GET.
     */
    public DownloadAndSaveTo(String url, String saveTo) {
        this(url, saveTo, null);
    }

    public DownloadAndSaveTo(String url, String saveTo, JSONObject data) {
        this._url = url;
        this._saveTo = saveTo;
        this._data = data;
    }

    /**
     * Only null data selects GET; an empty JSONObject still sends a POST with the body {}.
     */
    public void run() throws Exception {
        if (_data == null) {
            runGet();
        } else {
            runPost();
        }
    }

    private void runGet() throws Exception {
        URL url = new URL(_url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        // Only the connect timeout is limited, to 3000 ms; no read timeout is set, and the POST
        // path sets no timeout at all.
        connection.setConnectTimeout(3000);
        BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
        FileOutputStream outputStream = new FileOutputStream(_saveTo);
        byte data[] = new byte[1024];
        long total = 0;
        int count;
        while ((count = inputStream.read(data, 0, 1024)) != -1) {
            total += count;
            outputStream.write(data, 0, count);
        }
        if (inputStream != null)
            inputStream.close();
        if (outputStream != null)
            outputStream.close();
        connection.disconnect();
    }

    private void runPost() throws Exception {
        URL url = new URL(_url);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        // _data is non-null here because run calls this method only in that case.
        String dataStr = _data.toString();
        OutputStream os = conn.getOutputStream();
        os.write(dataStr.getBytes());
        os.flush();
        // getInputStream sends the request and throws on an HTTP error status, so a failed request
        // never reaches the line that creates the output file.
        BufferedInputStream inputStream = new BufferedInputStream(conn.getInputStream());
        FileOutputStream outputStream = new FileOutputStream(_saveTo);

        byte data[] = new byte[1024];
        long total = 0;
        int count;
        while ((count = inputStream.read(data, 0, 1024)) != -1) {
            total += count;
            outputStream.write(data, 0, count);
        }
        if (inputStream != null)
            inputStream.close();
        if (outputStream != null)
            outputStream.close();
    }
}
