/*
 * Builds a loading dialog with a message and a close view that dismisses it. When the dialog is
 * not cancelable, the close view starts invisible and a Timer ticking once a second counts
 * countdown down. When countdown reaches zero, a Handler makes the view visible on the thread that
 * created the Builder. Dismissing the dialog stops the timer, and the Builder's setters only take
 * effect when called before create().
 */
package app.loading;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnevio.se.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String message;
        private View loadingView;
        private boolean cancelable = false;
        /**
         * Seconds before the close view appears. With 6, the first tick runs at once and the
         * sixth, about five seconds later, brings the count to 0.
         */
        private int countdown = 6;
        private DialogInterface.OnKeyListener keyListener;
        private Timer timer;
        TimerTask timerTask;
        /**
         * Timer threads must not touch views, so a tick only sends a message and this handler,
         * bound to the creating thread's looper, changes the visibility.
         */
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loadingView.setVisibility(View.VISIBLE);
            }
        };

        public Builder(Context context) {
            this.context = context;
        }

        private void startCountdown(){
            // 开启定时器
            if (timer == null) {
                // initTimer runs only when no timer exists; cancelTimers clears both fields so a
                // later create() gets a new timer and task.
                initTimer();
            }
            timer.schedule(timerTask, 0, 1000);
        }

        private void cancelTimers(){
            if(timer != null) {
                // 取消定时器
                timer.cancel();
                timer = null;
            }
            if(timerTask != null) {
                // 取消任务
                timerTask.cancel();
                timerTask = null;
            }
        }
        public LoadingDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LoadingDialog dialog = new LoadingDialog(context, R.style.LoadingDialog);
            View layout = inflater.inflate(R.layout.dialog_loading, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ((TextView) layout.findViewById(R.id.dialogTitle)).setText(message);
            loadingView = layout.findViewById(R.id.ivClose);
            // A cancelable dialog shows the close view at once and starts no timer.
            if (cancelable) {
                loadingView.setVisibility(View.VISIBLE);
            } else {
                startCountdown();
                loadingView.setVisibility(View.INVISIBLE);
            }
            loadingView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            if(keyListener != null) {
                dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return false;
                    }
                });
            }

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if(!cancelable) cancelTimers(); // 不可点击的,关闭定时器
                }
            });

            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * countdown is decremented on the timer thread. Only the tick that makes it exactly 0
         * sends the message; later ticks push it below 0 and send nothing, and the timer keeps
         * running until dismissal.
         */
        public void initTimer() {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    countdown--;
                    if (countdown == 0) {
                        handler.sendEmptyMessage(0);
                    }
                }
            };
            // 创建定时器
            timer = new Timer();
        }

        /**
         * A value of 0 or less is never decremented to exactly 0, so the close view then stays
         * hidden.
         */
        public Builder setCountdown(int second){
            this.countdown = second;
            return this;
        }
        public Builder setMessageResId(int resId) {
            message = (String) context.getText(resId);
            return this;
        }
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }
    }

}
