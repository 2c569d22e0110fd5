/*
 * Plays one audio file through an Android MediaPlayer and keeps a seek bar, position and duration
 * labels and a play button in step with it. The constructor disables the controls, builds the
 * player and starts asynchronous preparation. If that call succeeds, it schedules a once-a-second
 * timer task. onPrepared then enables the controls and sets the bar's maximum to the duration in
 * milliseconds. The timer thread only posts a message, and the handler does the widget updates.
 * release stops the timer and frees the player.
 */
package app.util2;

import android.annotation.TargetApi;
import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevio.se.R;

import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerController implements MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    /**
     * Cancelled in release; a cancelled Timer cannot schedule again.
     */
    private Timer timer = new Timer();

    private Activity activity;
    private SeekBar seekBar;
    private TextView positionText;

    private TextView durationText;
    private ImageView playButton;
    private String path;
    /**
     * Stays null when the path is blank, and is set back to null by release.
     */
    public MediaPlayer player;

    /*resume时，播放还是暂停*/
    private boolean paused;

    public AudioPlayerController(Activity activity, String path, SeekBar seekBar, TextView positionText,
                                 TextView durationText, ImageView playButton) {
        this.activity = activity;
        this.seekBar = seekBar;
        this.positionText = positionText;
        this.durationText = durationText;
        this.playButton = playButton;
        this.path = path;
        // Controls start disabled and are enabled in onPrepared, so a whitespace-only path leaves
        // them disabled with no listeners attached.
        disableControls();
        if ("".equals(path.trim())) {
            return ;
        }
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnBufferingUpdateListener(this);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
        } catch (Exception e) {
        }
        if (prepare()) {
            // Starts at once and repeats every 1000 ms, but the task only posts updates while
            // playing.
            timer.schedule(progressTask, 0, 1000);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The bar's progress is in milliseconds, so the label shows the dragged-to time
                // before the seek is applied.
                positionText.setText(PhoneUtils.formatMillis(seekBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (null == player) {
                    return;
                }
                if (player.isPlaying()) {
                    player.seekTo(seekBar.getProgress());
                    positionText.setText(PhoneUtils.formatMillis(seekBar.getProgress()));
                } else {
                    // When not playing, releasing the thumb also starts playback from the new
                    // position and switches the icon to pause.
                    player.seekTo(seekBar.getProgress());
                    positionText.setText(PhoneUtils.formatMillis(seekBar.getProgress()));
                    playButton.setImageResource(R.mipmap.player_pause);
                    AudioPlayerController.this.play();
                }
            }

        });

        this.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Repeated fast taps are ignored; exceptions from the player are swallowed before
                // the icon changes.
                if (PhoneUtils.isNotFastClick()) {
                    try {
                        if (player.isPlaying()) {
                            // Here pauseOrResume always takes its pause branch, since isPlaying
                            // was just true.
                            pauseOrResume();
                            playButton.setImageResource(R.mipmap.player_play);
                        } else {
                            play();
                            playButton.setImageResource(R.mipmap.player_pause);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });

    }

    /**
     * reset returns the player to idle so setDataSource may be called again, as restart needs.
     * prepareAsync returns at once and onPrepared follows later, so true means only that
     * preparation began.
     */
    private boolean prepare() {
        try {
            player.reset();
            player.setDataSource(path);
            player.prepareAsync();
            return true;
        } catch (Exception e) {
            ToastUtils.createErrorToast(seekBar.getContext(), "录音文件格式不正确！", Toast.LENGTH_SHORT, true).show();
            return false;
        }
    }

    private void disableControls() {
        playButton.setEnabled(false);
        playButton.setImageResource(R.mipmap.player_disable);
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
        seekBar.setEnabled(false);
        // The "00:00" text is what onCompletion checks to tell whether the file was ever prepared.
        durationText.setText("00:00");
    }

    private void enableControls() {
        playButton.setEnabled(true);
        playButton.setImageResource(R.mipmap.player_play);
        seekBar.setEnabled(true);
    }

    @TargetApi(23)
    private boolean setPlaybackSpeed(float speed) {
        // PlaybackParams exists only from API 23; older devices and any failure return false and
        // keep the current speed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PlaybackParams pp = player.getPlaybackParams();
                pp.setSpeed(speed);
                player.setPlaybackParams(pp);
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            return false;
        }
    }

    public void release() {
        timer.cancel();
        if (null != player) {
            try {
                // stop throws IllegalStateException in states such as idle; it is ignored so
                // release still frees the player.
                player.stop();
            } catch (IllegalStateException e) {
            }
            player.release();
            // Clearing the field makes the timer task return early.
            player = null;
        }
    }

    /**
     * Returns the new paused state. When neither playing nor paused, for example before the first
     * play, nothing changes and false is returned.
     */
    public boolean pauseOrResume() {
        if (player.isPlaying()) {
            player.pause();
            paused = true;
        } else if (paused) {
            player.start();
            paused = false;
        }
        return paused;
    }

    public void play() {
        try {
            // The stored speed is applied before every start; start continues from the current
            // position.
            setPlaybackSpeed(LoginPrefs.getPlaySpeed(activity));
            player.start();
            paused = false;
        } catch (Exception e) {
        }
    }

    /**
     * While playing it only rewinds to 0. Otherwise it prepares again and onPrepared re-enables
     * the controls, but playback is not started.
     */
    public void restart() {
        try {
            if (player.isPlaying()) {
                player.seekTo(0);
            } else {
                prepare();
            }
        } catch (Exception e) {
        }
    }

    TimerTask progressTask = new TimerTask() {

        @Override
        public void run() {
            try {
                if (null == player) {
                    return;
                }
                // Skips while the user holds the bar, so the thumb is not moved during a drag.
                if (player.isPlaying() && !seekBar.isPressed()) {
                    progressHandler.sendEmptyMessage(0);
                }
            } catch (Exception e) {
            }
        }

    };

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        try {
            // Scales the 0-100 buffer percent to the bar's millisecond range, e.g. a max of 200000
            // and 50% gives 100000.
            seekBar.setSecondaryProgress(seekBar.getMax() * percent / 100);
            int currentProgress = seekBar.getMax()
                    * player.getCurrentPosition() / player.getDuration();
        } catch (Exception e) {
        }
    }

    /**
     * A Handler built without a Looper uses the creating thread's, so updates run there rather
     * than on the timer thread.
     */
    Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                seekBar.setProgress(player.getCurrentPosition());
                positionText.setText(PhoneUtils.formatMillis(seekBar.getProgress()));
            } catch (Exception e) {
            }
        }

    };

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Controls are re-enabled, with the play icon, only if a duration was shown; the bar is
        // rewound either way.
        if (!durationText.getText().toString().equals("00:00")) {
            this.enableControls();
        }
        seekBar.setProgress(0);
        seekBar.setSecondaryProgress(0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        restart();
        // Returning false means the error is not handled, which makes MediaPlayer also call
        // onCompletion.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            enableControls();
            durationText.setText(PhoneUtils.formatMillis(mp.getDuration()));
            // The bar's maximum is the duration in milliseconds, so its progress maps straight
            // onto player positions.
            seekBar.setMax(mp.getDuration());
        } catch (Exception e) {
        }
    }

}
