/*
 * Downloads the URL passed as the first execute argument with GET and writes the bytes to the path
 * given to the constructor. It returns a File for that path, or null if anything threw.
 * onPostExecute does nothing, so callers get the file only through the task's result, such as
 * get().
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiRequestZipUnzipTask extends AsyncTask<String, Integer, File> {
    private String SaveTo;

    public ApiRequestZipUnzipTask(String saveTo) {
        SaveTo = saveTo;
    }

    @Override
    protected File doInBackground(String... param) {
        File file = null;
        try {
            URL url = new URL(param[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
            // Any existing file at SaveTo is overwritten.
            FileOutputStream outputStream = new FileOutputStream(SaveTo);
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
            // The File is created only after both streams are closed, so a non-null result points
            // to a completed copy.
            file = new File(SaveTo);
        } catch (Exception ex) {
            file = null;
            ex.printStackTrace();
        }
        return file;
    }

    @Override
    protected void onPostExecute(File file) {

    }
}
