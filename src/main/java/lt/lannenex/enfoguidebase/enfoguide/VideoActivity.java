/*
 * Plays the video at the "mediaUrl" intent extra full screen with standard playback controls. It
 * first stops the app's audio controller, so tour audio does not play over the video, then points
 * the VideoView at the parsed URI.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import lt.lannenex.enfoguidebase.R;

public class VideoActivity extends Activity {

    private VideoView _videoView;
    private MediaController _controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // A missing extras bundle makes this throw before the try block, so the activity fails to
        // start.
        String url = extras.getString("mediaUrl");

        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_video);

        try {
            Core.getAudioController().stop();

            _videoView = (VideoView)this.findViewById(R.id.videoView);
            _controller = new MediaController(this);

            // Set the videoView that acts as the anchor for the MediaController.
            _videoView.setMediaController(_controller);

            // Set video link
            _videoView.setVideoURI(Uri.parse(url));

            // Starts the video playback as soon as the MediaPlayer is ready.
            _videoView.requestFocus();
            _videoView.start();
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }

    }
}
