/*
 * Wraps one MediaPlayer as an observable view model for a play/pause button and a seek bar,
 * exposing bindable button text, icon, visibility and enabled state. setData installs a media
 * item, recreating the player only when the item id changes, and marks it as new so the first
 * play() prepares it asynchronously from a local file or its URL. Prepare, error and completion
 * callbacks update the shared flags and call notifyChanges. A background thread started at
 * construction copies the playback position onto the seek bar every half second while playing.
 */
package lt.lannenex.enfoguidebase.enfoguide;

import android.content.Context;
import android.content.res.Resources;
import android.databinding.BaseObservable;
import android.databinding.Bindable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;

import java.io.File;

import lt.lannenex.enfoguidebase.BR;
import lt.lannenex.enfoguidebase.R;
import lt.lannenex.enfoguidebase.enfoguide.api.MediaModel;

public class AudioController extends BaseObservable {

    private Context _context;
    private MediaModel _mediaModel = MediaModel.Empty();
    private SeekBar _seekBar;

    private View _loadingView;

    private boolean _isPreparing;

    private MediaPlayer _mediaPlayer;

    private boolean _newFile;

    private int _museumId;

    /**
     * The progress thread starts before any context or seek bar is set; it idles until both a
     * playing player and a seek bar exist. The bindable getters return empty values until setData
     * supplies a context.
     */
    public AudioController() {
        startProgressThread();
        notifyChanges();
    }

    private boolean _progressThreadRunning;
    private Thread _progressThread;

    /**
     * If a previous loop is still running, its flag is cleared and the call waits one second,
     * twice the loop's 500 ms sleep, so the old thread can see the flag and exit before the flag
     * is set true again for the new thread.
     */
    public void startProgressThread() {
        try {
            if (_progressThread != null && _progressThread.isAlive() && _progressThreadRunning) {
                _progressThreadRunning = false;
                Thread.sleep(1000);
            }

            _progressThreadRunning = true;
            // Polls the playback position and mirrors it on the seek bar
            _progressThread = (new Thread(new Runnable() {
                @Override
                public void run() {
                    while (_progressThreadRunning) {
                        try {
                            Thread.sleep(500);
                            if (_mediaPlayer != null && _mediaPlayer.isPlaying() && _seekBar != null) {
                                int currentPosition = _mediaPlayer.getCurrentPosition();
                                _seekBar.setProgress(currentPosition);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            ));

            _progressThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * stop() only pauses, so the cleared model hides the button while the player itself stays
     * allocated.
     */
    public void clear() {
        _mediaModel = MediaModel.Empty();
        stop();
    }

    private void stopProgressThread() {
        _progressThreadRunning = false;
    }

    /**
     * Any old player is stopped and released before a new one is built. The listeners read the
     * controller's fields at callback time, so they see whatever model and seek bar are current,
     * not those present when they were attached.
     */
    private void reInitMediaPlayer() {

        if (_mediaPlayer != null) {
            if (_mediaPlayer.isPlaying()) {
                _mediaPlayer.stop();
            }
            _mediaPlayer.release();
        }

        _isPreparing = false;
        _mediaPlayer = new MediaPlayer();

        _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {

                if (mp.isPlaying()) {
                    mp.seekTo(0);
                    _seekBar.setProgress(0);
                    mp.pause();
                }

                notifyChanges();
            }
        });

        _mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Back to idle with the new file still to load, so the next play() prepares again.
                mp.reset();
                if (_loadingView != null) {
                    _loadingView.clearAnimation();
                }
                _isPreparing = false;
                notifyChanges();
                return true;
            }
        });

        _mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (_loadingView != null) {
                    _loadingView.clearAnimation();
                }
                _isPreparing = false;
                _newFile = false;
                if (_seekBar != null) {
                    // The seek bar range is set from the model's stored duration rather than the
                    // player's, so positions from getCurrentPosition must share its units.
                    _seekBar.setMax((int) _mediaModel.Duration);
                }
                // Preparation only begins from play(), so playback starts as soon as the source is
                // ready.
                mp.start();
                notifyChanges();
            }
        });

        _mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Converts the buffered percentage into seek-bar units; for a Duration of 200000
                // and 25 percent, the secondary progress becomes 50000.
                int secondaryProgress = ((int) _mediaModel.Duration * percent) / 100;
                if (_seekBar != null) {
                    _seekBar.setSecondaryProgress(secondaryProgress);
                }

            }
        });
    }

    /**
     * Unlike getControlButtonVisible, this also requires a positive duration.
     */
    public boolean hasAudioSet() {
        return _mediaModel != null && _mediaModel.HasMedia() && _mediaModel.Duration > 0;
    }

    private boolean _pausedOnLeaving;

    /**
     * The flag is set only if something was actually playing, so resumeOnReturn restarts playback
     * only in that case.
     */
    public void pauseOnLeaving() {
        stopProgressThread();
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            pause();
            _pausedOnLeaving = true;
        }
    }

    public void resumeOnReturn() {
        startProgressThread();
        if (_pausedOnLeaving) {
            play();
        }
        // Cleared after every return so a later return cannot resume playback that the user
        // paused.
        _pausedOnLeaving = false;
    }

    private void notifyChanges() {
        notifyPropertyChanged(BR.controlButtonVisible);
        notifyPropertyChanged(BR.controlButtonName);
        notifyPropertyChanged(BR.controlButtonSrc);
        notifyPropertyChanged(BR.playPauseEnabled);
    }

    @Bindable
    public String getControlButtonName() {
        String text = "";

        if (_context == null) {
            text = "";
        } else {
            if (!_mediaModel.HasMedia()) {
                text = "";
            } else {
                Resources res = _context.getResources();
                if (_isPreparing) {
                    text = res.getString(R.string.loading);
                } else if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                    text = res.getString(R.string.pause);
                } else {
                    text = res.getString(R.string.play);
                }
            }
        }
        return text;
    }

    @Bindable
    public Drawable getControlButtonSrc() {

        Drawable ret = null;
        if (_context == null) {
            ret = null;
        } else {
            if (!_mediaModel.HasMedia()) {
                ret = null;
            } else {
                Resources res = _context.getResources();
                if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                    ret = res.getDrawable(R.drawable.iconpause);
                } else {
                    ret = res.getDrawable(R.drawable.iconplay);
                }
            }
        }
        return ret;
    }

    @Bindable
    public boolean getControlButtonVisible() {
        return _mediaModel.HasMedia();
    }
    @Bindable
    public boolean getPlayPauseEnabled() {
        // Disables the button during asynchronous preparation so a second tap cannot set a data
        // source twice.
        return  !_isPreparing;
    }

    public void pause() {
        if (_mediaPlayer != null) {
            _mediaPlayer.pause();
        }
    }


    /**
     * A new file is loaded through playWhileDownloading. Otherwise the already prepared player
     * simply resumes with start(). The _newFile flag is cleared only in onPrepared.
     */
    public void play() {
        if (!_isPreparing) {
            if (!_newFile) {
                _mediaPlayer.start();
            } else {
                playWhileDownloading();
            }
        }
    }

    public void playPause(View view) {
        // The view passed in becomes the target of the loading animation and is cleared by the
        // prepare and error callbacks.
        _loadingView = view;
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            pause();
        } else {
            play();
        }

        notifyChanges();
    }


    public void playWhileDownloading() {
        try {
            // A downloaded copy at the path from Core.getFilePath is preferred, and the model's
            // URL is streamed only when that file does not exist.
            File file = new File(Core.getFilePath(_context, _museumId, _mediaModel.GetFileName()));
            String filePathName = (file.exists()) ? file.getAbsolutePath() : _mediaModel.getUrl();

            _mediaPlayer.setDataSource(filePathName);
            // Set only after setDataSource succeeds, so if it throws, the controller stays out of
            // the preparing state and play can be tried again.
            _isPreparing = true;
            notifyChanges();
            startLoadingAnimation();
            _mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startLoadingAnimation() {
        if(_loadingView != null && _context != null) {
            Animation anim = AnimationUtils.loadAnimation(_context, R.anim.shake);
            _loadingView.startAnimation(anim);
        }
    }


    public void setSeekBar(SeekBar seekBar) {
        _seekBar = seekBar;
    }

    /**
     * The seek listener is attached only for media that has content, and it seeks only on user
     * drags, so the progress thread's setProgress calls do not seek.
     */
    public void setData(Context ctx, int museumId, MediaModel mediaModel, SeekBar seekBar) {

        _seekBar = seekBar;
        _context = ctx;

        if (mediaModel.HasMedia() && _seekBar != null) {
            _seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && _mediaPlayer != null) {
                        _mediaPlayer.seekTo(progress);
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // The same item id keeps the existing player and its position, and only resets the seek
        // bar display to zero.
        if (_mediaModel != null && _mediaModel.Id == mediaModel.Id) {
            if (_seekBar != null) {
                _seekBar.setMax((int) _mediaModel.Duration);
                _seekBar.setProgress(0);
                _seekBar.setSecondaryProgress(0);
            }
            notifyChanges();
        } else {
            if (_loadingView != null) {
                _loadingView.clearAnimation();
            }
            _museumId = museumId;
            _mediaModel = mediaModel;

            if (_mediaModel == null) {
                _mediaPlayer.release();
                _mediaPlayer = null;
            } else {
                reInitMediaPlayer();
                // Marked after reInitMediaPlayer so that the next play() sets the data source and
                // prepares, instead of calling start() on an idle player.
                _newFile = true;
                notifyChanges();
            }
        }
    }

    /**
     * Pauses instead of calling MediaPlayer.stop, which keeps the player prepared so a later
     * play() can resume it with start().
     */
    public void stop() {
        if (_mediaPlayer != null) {
            if (_mediaPlayer.isPlaying()) {
                _mediaPlayer.pause();
            }
            notifyChanges();
        }
    }

    public boolean isPlaying() {
        return _mediaPlayer == null ? false : _mediaPlayer.isPlaying();
    }

    public MediaModel getMediaModel() {
        return _mediaModel;
    }
}
