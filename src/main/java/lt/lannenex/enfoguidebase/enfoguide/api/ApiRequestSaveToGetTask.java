/*
 * Downloads a URL with GET to the request's save path on a background thread, then calls either
 * the request's after-callback or its error callback on the main thread. The result string only
 * marks success: it is "OK" when the copy finishes and null when an exception was caught and
 * stored.
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

class ApiRequestSaveToGetTask extends AsyncTask<EnfoGuideRequest, Integer, String> {
    private final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    /**
     * OnRequestFinished Runnable
     */
    private Runnable After;
    private RunnableWithException AfterError;
    /**
     * Exception raised by the request
     */
    private Exception Error;

    @Override
    protected String doInBackground(EnfoGuideRequest... requests) {
        String result = null;
        EnfoGuideRequest request = requests[0];
        // Read before the try, so the callbacks are set even if the connection fails.
        After = request.getAfter();
        AfterError = request.getError();
        try {
            URL url = new URL(request.getUrl());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
            FileOutputStream outputStream = new FileOutputStream(request.getSaveTo());
            byte data[] = new byte[1024];
            long total = 0;
            int count;
            // Copies in 1024-byte chunks until read returns -1 at the end of the stream.
            while ((count = inputStream.read(data, 0, 1024)) != -1) {
                total += count;
                outputStream.write(data, 0, count);
            }
            if (inputStream != null)
                inputStream.close();
            if (outputStream != null)
                outputStream.close();
            connection.disconnect();
            result = "OK";
        } catch (Exception ex) {
            Error = ex;
            ex.printStackTrace();
        }
        return result;
    }

    public Exception getError() {
        return Error;
    }

    @Override
    protected void onPostExecute(String res) {
        // An error with no error callback falls into the else branch, but res is null then, so
        // After is skipped and nothing is called.
        if (Error != null && AfterError != null) {
            AfterError.run(Error);
        } else {
            if (res != null && After != null) {
                After.run();
            }
        }
    }
}
