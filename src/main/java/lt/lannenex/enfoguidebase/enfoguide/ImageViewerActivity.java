/*
 * Shows one gallery image full screen, passed as a MediaModel JSON string in the "MediaModel"
 * intent extra. After layout, the image is decoded at window size from the museum's local file
 * path, or requested from its URL if that file does not exist. Its translated caption appears with
 * it and is hidden when null or empty. Any setup failure closes the activity, and the chosen
 * language survives recreation through the saved instance state.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import java.io.File;

import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.CustomTextView;
import lt.lannenex.enfoguidebase.enfoguide.CustomControls.ZoomableImageView;
import lt.lannenex.enfoguidebase.enfoguide.api.ApiRequestMediaImage;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

import org.json.JSONObject;

public class ImageViewerActivity extends Activity {

    private ZoomableImageView mImageView;
    private MediaModel mMediaModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        try {

            String mediaModelJson = getIntent().getStringExtra("MediaModel");
            mMediaModel = new MediaModel(new JSONObject(mediaModelJson));

            mImageView = (ZoomableImageView) findViewById(R.id.zoomableImage);

            ViewTreeObserver vto = mImageView.getViewTreeObserver();
            if (vto.isAlive())
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The decor view's size, the whole window, is the decode target. It is
                        // only non-zero after layout, which is why loading waits for this
                        // callback.
                        int WIDTH = getWindow().getDecorView().getWidth();
                        int HEIGHT = getWindow().getDecorView().getHeight();

                        try {
                            int museumId = DataManager.getCurrentMuseumId(ImageViewerActivity.this);
                            String path = Core.getFilePath(ImageViewerActivity.this, museumId, mMediaModel.GetFileName());
                            File file = new File(path);
                            // Use the cached file if present, otherwise download it
                            if (file.exists()) {
                                // Sampled decoding reduces a large image toward the window size
                                // instead of loading it at full resolution.
                                Bitmap resBitmap = ApiRequestMediaImage.decodeSampledBitmapFromFile(path, WIDTH, HEIGHT);
                                
                                mImageView.setImageBitmap(resBitmap);
                            } else {

                                // The request gets the image view, the target bounds and the local
                                // path, and fetches the model's URL.
                                ApiRequestMediaImage mediaImageRequest = new ApiRequestMediaImage(mImageView, new Rect(0, 0, WIDTH, HEIGHT), path);
                                mediaImageRequest.execute(mMediaModel.getUrl());
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });

            String title = Core.getTranslation(ImageViewerActivity.this, mMediaModel.getCaption());


            CustomTextView textView = (CustomTextView)findViewById(R.id.imageTitle);
            if(title != null)
                textView.setText(title);

            textView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);

        } catch (Exception ex) {
            ex.printStackTrace();

            // Any failure above, such as an unparsable extra, finishes the activity instead of
            // leaving an empty viewer.
            finish();
        }

        // After recreation, the language saved in onSaveInstanceState is reapplied before
        // resetLanguage runs.
        if (savedInstanceState != null) {
            String language = savedInstanceState.getString("Language");
            Core.setLanguage(language, getBaseContext());
        }

        Core.resetLanguage(this);
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("Language", Core.getLanguage(getApplicationContext()));
    }
}
