/*
 * Bottom-start popup that plays one local audio file with play/pause, a seek bar, elapsed and
 * total time, a cycling speed control and a share action. The constructor builds the views with
 * the controls disabled; load then creates a MediaPlayer, prepares it asynchronously and starts a
 * one-second Timer. onPrepared enables the controls, sets the seek bar maximum to the duration in
 * milliseconds and starts playback. The Timer task runs off the main thread and only posts to
 * progressHandler, which moves the seek bar and time text. dismissAndRestore releases the player,
 * cancels the timer and undoes the dim applied by showWithDim.
 */
package app.loading;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import util.FileOpener;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import com.jalnevio.se.R;
import com.jalnevio.se.widget.DragFloatBtn;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class SoundPlayerPopup extends PopupWindow
        implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener  {

    private View contentView;
    private Activity activity;
    private Window window;
    private View closeButton, playButton;
    private ImageView ivPlay;
    private SeekBar progressBar;
    private TextView currentTimeText, totalTimeText;
    private DragFloatBtn speedButton;
    private DragFloatBtn shareButton;

    /**
     * Public and set to null by releasePlayer; the play button and togglePause use it without a
     * null check, so they rely on load having run first.
     */
    public MediaPlayer mediaPlayer;
    private Timer timer;
    /**
     * Set only by togglePause and startPlayback; togglePause resumes only when this is true, so it
     * never starts a player that was not paused through it.
     */
    private boolean paused;
    private boolean dimScreen=true;

    /**
     * Neither focusable nor outside-touchable, so touches outside reach the activity and the
     * player stays open until the close button is used.
     */
    private boolean focusable = false;

    private String path;

    public SoundPlayerPopup(Activity activity, boolean dimScreen) {
        this.activity = activity;
        this.dimScreen = dimScreen;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        window = activity.getWindow();

        contentView = inflater.inflate(R.layout.popup_sound, null);

        setContentView(contentView);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(focusable);//获取焦点
        setOutsideTouchable(focusable);
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(R.style.GrowFromTop);

        closeButton = contentView.findViewById(R.id.ivClose);
        progressBar = (SeekBar) contentView.findViewById(R.id.seekBarPlay);
        currentTimeText = (TextView) contentView.findViewById(R.id.tvDurationNow);
        totalTimeText = (TextView) contentView.findViewById(R.id.tvDurationAll);
        playButton = contentView.findViewById(R.id.ivPlay);
        ivPlay = (ImageView) playButton;
        speedButton = (DragFloatBtn) contentView.findViewById(R.id.fabSpeed);
        shareButton = (DragFloatBtn) contentView.findViewById(R.id.fabShare);

        // Controls start disabled and the total time reads 00:00 until onPrepared fills them in.
        disablePlayer();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAndRestore();
            }
        });
        speedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PhoneUtils.isNotFastClick gates repeated taps; when it returns false the tap is
                // ignored.
                if (!PhoneUtils.isNotFastClick()) return;
                float playSpeed = LoginPrefs.getPlaySpeed(activity);
                float setTo;
                // Cycles the stored speed 1.0 to 1.5 to 2.0 and back to 1.0; any other stored
                // value, such as 1.25, also resets to 1.0. The new value is saved first, then
                // applied to the player and the icon.
                if (playSpeed == 1.0f) {
                    setTo = 1.5f;
                }else if (playSpeed == 1.5f) {
                    setTo = 2.0f;
                }else {
                    setTo = 1.0f;
                }
                LoginPrefs.setPlaySpeed(activity, setTo);
                setPlaybackSpeed(setTo);
                updateSpeedIcon(setTo);
            }
        });

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows the bar position as time on every change, whether from a drag or a timer
                // tick, since progress is in milliseconds once onPrepared has set the maximum.
                currentTimeText.setText(PhoneUtils.formatMillis(progressBar.getProgress()));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Both branches seek to the released position; when playback was stopped or paused
                // the pause icon is shown and playback starts, so a drag always ends with the
                // player running.
                if(null == mediaPlayer) return;
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.seekTo(progressBar.getProgress());
                    currentTimeText.setText(PhoneUtils.formatMillis(progressBar.getProgress()));
                } else {
                    mediaPlayer.seekTo(progressBar.getProgress());
                    currentTimeText.setText(PhoneUtils.formatMillis(progressBar.getProgress()));
                    ivPlay.setImageResource(R.mipmap.player_pause);

                    startPlayback();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PhoneUtils.isNotFastClick()) return;
                // Uses the path from the last load call; when that file does not exist the tap
                // does nothing.
                File rec = new File(path);
                if (!rec.exists()) return;

                MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(activity);
                builder.setMessage("是否分享本地录音文件？");
                builder.setPositiveButton("通过微信发送", (dialog, which) -> {
                    shareByWeChat(rec, dialog, which);
                });
                builder.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }

            private void shareByWeChat(File rec, DialogInterface dialog, int which) {
                // Hands the file to FileOpener.openFile; the dialog and button index passed in are
                // not used.
                FileOpener.openFile(activity, rec);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PhoneUtils.isNotFastClick()) return;
                if(mediaPlayer.isPlaying()){
                    togglePause();
                }else {
                    startPlayback();
                }
            }
        });

    }

    /**
     * Cancels and drops both the Timer and its task; startProgressTimer must then recreate them,
     * since a cancelled Timer or TimerTask cannot be scheduled again.
     */
    private void cancelTimers() {
        if(null != timer) {
            timer.cancel();
            timer = null;
        }

        if(null != progressTask) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * Resets the player so it can take a new source, then prepares asynchronously. True means the
     * request was accepted, not that the file plays, because format errors arrive later through
     * onError; a synchronous failure shows the error toast and returns false.
     */
    private boolean prepareMedia() {
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepareAsync();

            return true;
        } catch (Exception e) {
            ToastUtils.createErrorToast(progressBar.getContext(), "录音文件格式不正确！", Toast.LENGTH_SHORT, true)
                    .show();
            return false;
        }
    }

    /**
     * Puts the controls in their pre-prepared state; onCompletion reads the 00:00 total written
     * here to tell whether preparation succeeded.
     */
    private void disablePlayer() {
        playButton.setEnabled(false);
        ivPlay.setImageResource(R.mipmap.player_disable);
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
        progressBar.setEnabled(false);
        totalTimeText.setText("00:00");
    }

    private void enablePlayer() {
        playButton.setEnabled(true);
        ivPlay.setImageResource(R.mipmap.player_play);
        progressBar.setEnabled(true);
    }

    /**
     * Before Android M (API 23) this code does not set a speed: the speed button is hidden and
     * false is returned. On newer versions an exception from the player is ignored and false is
     * also returned.
     */
    private boolean setPlaybackSpeed(float speed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                PlaybackParams pb = mediaPlayer.getPlaybackParams();
                pb.setSpeed(speed);
                mediaPlayer.setPlaybackParams(pb);
                return true;
            }catch (Exception e) {
                // do nothing
            }
        }else {
            // hide
            speedButton.setVisibility(View.GONE);
        }
        return false;
    }

    private void updateSpeedIcon(float currentSpeed) {
        // Compares exactly against 1.0 and 1.5; any other speed shows the 2x icon.
        if (currentSpeed == 1.0f) {
            speedButton.setImageResource(R.mipmap.ic_speed_1);
        }else if (currentSpeed == 1.5) {
            speedButton.setImageResource(R.mipmap.ic_speed_1_5);
        }else {
            speedButton.setImageResource(R.mipmap.ic_speed_2);
        }
    }

    /**
     * Bound to the looper of the thread that constructs the popup; the timer posts here so view
     * changes happen on that thread rather than on the Timer thread.
     */
    Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                progressBar.setProgress(mediaPlayer.getCurrentPosition());
                currentTimeText.setText(PhoneUtils.formatMillis(progressBar.getProgress()));
            } catch (Exception e) {
                // 安全忽略
            }
        }

    };

    TimerTask progressTask;

    /**
     * Schedules the task at once and then every 1000 ms. A timer is created only when none exists,
     * so cancelTimers has to run first or the existing task would be scheduled a second time and
     * throw.
     */
    private void startProgressTimer() {
        if(null == timer) {
            createTimer();
        }
        timer.schedule(progressTask, 0, 1000);
    }

    /**
     * stop can throw when the player was never prepared; that is caught so release still runs. The
     * field is then nulled, which the timer task and the seek listener check for.
     */
    public void releasePlayer() {
        try {
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.stop();
                } catch (IllegalStateException e) {
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (Exception e) {
            // 安全忽略
        }
    }

    /**
     * Each call builds a new MediaPlayer registered with this popup's callbacks and prepares it;
     * the timer and stored speed are applied only when prepareMedia accepted the source. Playback
     * itself starts later in onPrepared.
     */
    public void load(String path) {
        this.path = path;
        try {
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(0);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnBufferingUpdateListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
        } catch (Exception e) {
        }
        if (prepareMedia()) {
            cancelTimers();
            startProgressTimer();
            setPlaybackSpeed(LoginPrefs.getPlaySpeed(activity));
            updateSpeedIcon(LoginPrefs.getPlaySpeed(activity));
        }
    }

    /**
     * Releases the player and cancels the timer first, then sets alpha back to 1.0 when dimScreen
     * is set and dimAmount to 0.3, and dismisses.
     */
    public SoundPlayerPopup dismissAndRestore() {
        releasePlayer();
        cancelTimers();
        WindowManager.LayoutParams params = window.getAttributes();
        //当PopupWindow消失的时候将背景色的透明度设置回来
        if (dimScreen) {
            params.alpha = 1.0f;
        }
        params.dimAmount = 0.3f;
        window.setAttributes(params);
        dismiss();
        return this;
    }

    /**
     * The task posts message 0 only while playing and while the user is not holding the seek bar,
     * so the timer never overwrites a drag in progress.
     */
    public void createTimer() {
        progressTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    if(null == mediaPlayer) return;
                    if (mediaPlayer.isPlaying() && !progressBar.isPressed()) {
                        progressHandler.sendEmptyMessage(0);
                    }
                } catch (Exception e) {
                    // 安全忽略
                }
            }
        };
        timer = new Timer();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        try {
            // Secondary progress marks the buffered share of the bar: with a max of 120000 ms and
            // 25 percent buffered, it becomes 120000 * 25 / 100 = 30000.
            progressBar.setSecondaryProgress(progressBar.getMax() * percent / 100);
            int currentProgress = progressBar.getMax()
                    * mediaPlayer.getCurrentPosition() / mediaPlayer.getDuration();
        } catch (Exception e) {
            // 安全忽略
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A total other than 00:00 means onPrepared ran, so the controls return to the play state;
        // the bar is then reset to 0 either way.
        if (!totalTimeText.getText().toString().equals("00:00")) {
            enablePlayer();
        }
        progressBar.setProgress(0);
        progressBar.setSecondaryProgress(0);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false reports the error as unhandled, so MediaPlayer also calls onCompletion,
        // which finds the 00:00 total written by disablePlayer and leaves the controls disabled.
        disablePlayer();
        ToastUtils.createErrorToast(progressBar.getContext(), "录音文件格式不正确！", Toast.LENGTH_SHORT, true)
                .show();
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // The total time and the seek bar maximum both come from getDuration in milliseconds,
            // keeping progress and player position on one scale; playback starts straight away.
            enablePlayer();
            totalTimeText.setText(PhoneUtils.formatMillis(mp.getDuration()));
            progressBar.setMax(mp.getDuration());
            startPlayback();
        } catch (Exception e) {
        }
    }

    /**
     * Returns the new paused state; when the player is neither playing nor marked paused nothing
     * changes and false comes back.
     */
    public boolean togglePause() {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            paused = true;
            ivPlay.setImageResource(R.mipmap.player_play);
        } else if (paused) {
            mediaPlayer.start();
            paused = false;
            ivPlay.setImageResource(R.mipmap.player_pause);
        }
        return paused;
    }

    /**
     * Starts or resumes without checking state, and clears paused so togglePause treats the player
     * as running.
     */
    public void startPlayback() {
        mediaPlayer.start();
        ivPlay.setImageResource(R.mipmap.player_pause);
        paused = false;
    }

    /**
     * Anchored to the bottom start; alpha drops to 0.5 only when dimScreen is set, while dimAmount
     * is set to 0.6 either way.
     */
    public SoundPlayerPopup showWithDim(View parent) {

        //设置背景颜色变暗
        WindowManager.LayoutParams params = window.getAttributes();
        if (dimScreen) {
            params.alpha = 0.5f;
        }
        params.dimAmount = 0.6f;
        window.setAttributes(params);
        //设置显示位置
        showAtLocation(parent, Gravity.START | Gravity.BOTTOM, 0, 0);
        //监听
        setOnDismissListener(new OnDismissListener() {

            // Runs on every dismissal, not only on the path through dismissAndRestore.
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams attributes = window.getAttributes();
                if (dimScreen) {
                    params.alpha = 1.0f;
                }
                params.dimAmount = 0.3f;
                window.setAttributes(attributes);
            }
        });

        return this;

    }

    /**
     * While playing, jumps back to the start; otherwise re-prepares the current path, and
     * onPrepared then starts playback from the beginning.
     */
    public void rewindOrReload () {
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.seekTo(0);
        }else {
            prepareMedia();
        }
    }
}
