/*
 * Downloads an image to a local file on a background thread, decodes it scaled down toward a
 * target rectangle's size, and shows it in an ImageView on the main thread. The scaled decode is
 * cached beside the source as a PNG whose name is prefixed with the requested width and height, so
 * later calls for the same size reuse it. calculateInSampleSize picks the downsampling factor from
 * the bounds read in a first decode pass that loads no pixels.
 */
package lt.lannenex.enfoguidebase.enfoguide.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ApiRequestMediaImage extends AsyncTask<String, Integer, Bitmap> {
    /**
     * Destination of the downloaded bytes, and the source file for the scaled decode.
     */
    private String SaveTo;
    /**
     * Only its width and height are used, as the requested decode size.
     */
    private Rect Rectangle;
    private ImageView Image;

    public ApiRequestMediaImage(ImageView imageView, Rect r, String saveTo) {
        Image = imageView;
        SaveTo = saveTo;
        Rectangle = r;
    }

    /**
     * Returns the larger whole-number ratio of the image side to the requested side, or 1 when the
     * image already fits. For example, a 4000x3000 image with a 1000x1000 request gives ratios 3
     * and 4 and returns 4. Integer division rounds down, and the decoder may lower the value
     * further to a power of two, so the decoded image can be larger than requested. A requested
     * side of 0 throws ArithmeticException once the condition holds.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = height / reqHeight;
            final int widthRatio = width / reqWidth;

            // Choose the larger ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
        }

        return inSampleSize;
    }

    /**
     * For example, /data/img.jpg at 200x100 is cached as /data/200_100_img.jpg, which holds PNG
     * data despite keeping the original extension.
     */
    public static Bitmap decodeSampledBitmapFromFile(String fileName, int reqWidth, int reqHeight) {
        File imgFile = new File(fileName);
        String newFile = reqWidth + "_" + reqHeight + "_" + imgFile.getName();
        File imgResizedFile = new File(imgFile.getParent() + "/" + newFile);
        Bitmap bitmap;
        if (imgResizedFile.exists()) {
            bitmap = BitmapFactory.decodeFile(imgResizedFile.getAbsolutePath());
        } else {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass fills only outWidth and outHeight, without allocating pixels, so the
            // sample size can be chosen before the full decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileName, options);

            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

            options.inJustDecodeBounds = false;
            // If the file cannot be decoded, bitmap is null and compress throws
            // NullPointerException; the catch then deletes the empty cache file and null is
            // returned.
            bitmap = BitmapFactory.decodeFile(fileName, options);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(imgResizedFile.getAbsoluteFile());
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            } catch (Exception ex) {
                ex.printStackTrace();
                // No resized copy is kept, so a later call decodes the original again.
                imgResizedFile.delete();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        return bitmap;
    }

    @Override
    protected Bitmap doInBackground(String... param) {
        Bitmap bitmap = null;
        try {
            // Only the first argument is used, as the image URL.
            URL url = new URL(param[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            BufferedInputStream inputStream = new BufferedInputStream(connection.getInputStream());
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
            // Decoding starts only after both streams are closed, so the file is complete. If a
            // resized copy for this size already exists, that copy is returned instead of decoding
            // the new download.
            bitmap = decodeSampledBitmapFromFile(SaveTo, Rectangle.width(), Rectangle.height());
        } catch (Exception ex) {
            bitmap = null;
            ex.printStackTrace();
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap img) {
        // A failed download or decode leaves the ImageView's current image in place.
        if (img != null) {
            Image.setImageBitmap(img);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
