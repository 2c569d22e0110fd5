/*
 * Puts a floating overlay window on screen for a call, filled with the name, number and an extra
 * text value read from CallRecordStore. Tapping it, or letting an optional countdown run out,
 * brings the app back to PersonInfoShowActivity. onCreate builds and adds the window, then
 * attaches listeners; onDestroy cancels the timer and removes the window. The overlay can be
 * dragged vertically, and its y position is saved under "FloatY" for the next start. The countdown
 * ticks on a Timer thread and reaches the UI only through two Handlers created on the main thread.
 */
package com.jalnevio.se;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import app.callpopup.CallRecordStore;

public class FloatCallWindowService extends Service {

    /**
     * Returned by onBind, so a client in the same process can get the running service object
     * directly.
     */
    public class LocalBinder extends Binder {
        public FloatCallWindowService getService() {
            return FloatCallWindowService.this;
        }
    }

    public FloatCallWindowService() {
    }

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    private View floatView;
    private View touchView;
    private LayoutInflater inflater;
    private TextView timesView;

    private int currentX;
    private int currentY;
    private int downX;
    private int downY;
    private int upX;
    private int upY;
    private int lastX;
    private int lastY;
    /**
     * Only a default: initFloatView overwrites it from the "floatBackSpinValue" setting, which
     * itself falls back to 5.
     */
    private int countdown = 15;
    /**
     * Reset on each ACTION_DOWN and set on an ACTION_UP that ends a drag. Its value is what the
     * touch listener returns.
     */
    private boolean moved;
    private int floatY = 400;

    //返回按钮倒计时
    private Timer timer;
    private TimerTask timerTask;

    private FloatCallback callback = null;

    /**
     * Both the timer and the task are nulled, so the next startCountdown builds fresh ones through
     * createTimer. A cancelled TimerTask cannot be scheduled again.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Also stores the new params in the field as a side effect, before initFloatView assigns the
     * same object again.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        this.layoutParams = layoutParams;

        // Android O and later require TYPE_APPLICATION_OVERLAY for overlay windows; older versions
        // use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // NOT_FOCUSABLE and NOT_TOUCH_MODAL send key input and touches outside this window to
        // whatever lies beneath, so the overlay covers only its own area.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        return layoutParams;
    }

    private void initListeners() {

        // Exceptions are swallowed here. If initFloatView failed before the views were found, the
        // first call below throws and no listeners are attached.
        try {
            timesView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the countdown text hides it and stops the countdown, so the app is
                    // not reopened automatically.
                    timesView.setVisibility(View.INVISIBLE);
                    cancelTimer();
                }
            });

            touchView = floatView.findViewById(R.id.layTouch);
            touchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelTimer();
                    //恢复UI
                    Intent intent = new Intent(BaseApp.context, PersonInfoShowActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    BaseApp.context.startActivity(intent);
                }
            });

            // A click listener and a touch listener share this view. The touch listener's return
            // value decides whether the click still fires.
            touchView.setOnTouchListener(new FloatTouchListener());

        } catch (Exception ex) {
        }
    }

    private void initFloatView() {

        try {
            SharedPreferences read = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
            countdown = read.getInt("floatBackSpinValue", 5);

            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            layoutParams = createLayoutParams();
            // Anchored to the top-right corner with x fixed at 0, so only y ever changes.
            layoutParams.gravity = Gravity.TOP | Gravity.END;
            layoutParams.x = 0;

            floatY = CallRecordStore.getIntPref(this, "FloatY");
            // A stored 0 is treated as unset, so the window starts 400 px from the top. A position
            // saved at exactly 0 therefore also comes back as 400.
            if (floatY == 0) {
                floatY = 400;
            }

            layoutParams.y = floatY;
            layoutParams.format = PixelFormat.RGBA_8888;

            inflater = LayoutInflater.from(BaseApp.context);
            View view = inflater.inflate(R.layout.alert_float_call, null);

            // floatView is assigned only after addView succeeds, so onDestroy removes the view
            // only if it was actually added.
            windowManager.addView(view, layoutParams);
            floatView = view;

            timesView = (TextView) floatView.findViewById(R.id.tvTimes);
            TextView numberView = (TextView) floatView.findViewById(R.id.tvNumber);
            TextView nameView = (TextView) floatView.findViewById(R.id.tvName);
            TextView charValueView = (TextView) floatView.findViewById(R.id.tvCharValue);

            String name = CallRecordStore.getStringPref(this, "Name");
            // An empty stored name shows as unknown, while an empty extra value hides its row
            // instead.
            if (name.isEmpty()) {
                nameView.setText("未知");
            } else {
                nameView.setText(name);
            }

            String number = CallRecordStore.getStringPref(this, "Number");
            numberView.setText(number);

            String charValue = CallRecordStore.getStringPref(this, "CharValue");
            if (charValue.isEmpty()) {
                charValueView.setVisibility(View.GONE);
            } else {
                charValueView.setText(charValue);
                charValueView.setVisibility(View.VISIBLE);
            }

            //倒计时返回按钮
            boolean autoBack = CallRecordStore.getBooleanPref(this, "FloatAutoBack");
            // The countdown runs only when the FloatAutoBack preference is set; otherwise its text
            // is hidden.
            if (autoBack) {
                timesView.setVisibility(View.VISIBLE);
                startCountdown();
            } else {
                timesView.setVisibility(View.INVISIBLE);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Reuses an existing timer, but cancelTimer clears both fields, so after a cancel a new timer
     * and task are made. Ticks come every 1000 ms with no initial delay.
     */
    private void startCountdown() {
        if (timer == null) {
            createTimer();
        }

        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * TimerTask.run executes on the Timer's own thread, so it sends messages here to update
     * timesView on the main thread.
     */
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message = "<font color = '#FF0000'><b><big>{0}</big></b></font> 秒后返回APP<font color = '#ff6200'><small>(点击取消)</small></font>";
            message = MessageFormat.format(message, countdown);
            timesView.setText(Html.fromHtml(message));
        }
    };

    /**
     * Sent when countdown reaches zero. It cancels the timer so no further ticks arrive, then
     * opens the person-info screen in a new task, since a service has no task of its own.
     */
    Handler returnHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            cancelTimer();

            //恢复UI
            Intent intent = new Intent(BaseApp.context, PersonInfoShowActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BaseApp.context.startActivity(intent);
        }
    };

    public void createTimer() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                countdownHandler.sendEmptyMessage(0);

                // Example with countdown 5: the tick at 0 ms displays 5 and sets 4. The tick at
                // 4000 ms displays 1, sets 0 and triggers returnHandler.
                countdown--;

                if (countdown == 0) {
                    returnHandler.sendEmptyMessage(0);
                }
            }
        };

        timer = new Timer();
    }

    private class FloatTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:

                    // moved is false on DOWN, so the event is not consumed and the view's own
                    // click handling still sees the press.
                    moved = false;

                    lastX = (int) event.getRawX();
                    lastY = (int) event.getRawY();

                    downX = (int) event.getRawX();
                    downY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:

                    currentX = (int) event.getRawX();
                    currentY = (int) event.getRawY();

                    // Each move shifts the window by the change in raw screen y since the previous
                    // event. Only the vertical change is applied, to match the fixed x.
                    layoutParams.y += currentY - lastY;

                    // 更新悬浮球控件位置
                    windowManager.updateViewLayout(floatView, layoutParams);

                    lastX = currentX;
                    lastY = currentY;
                    break;

                case MotionEvent.ACTION_UP:
                    upX = (int) event.getRawX();
                    upY = (int) event.getRawY();

                    // A press that ends at least 20 px from its start in either axis counts as a
                    // drag. The return value then becomes true, which consumes the UP so the click
                    // listener does not fire. Example: pressed at y 500 and released at y 560,
                    // floatY 400 becomes 460 and is saved.
                    if ((Math.abs(downX - upX) >= 20) || (Math.abs(downY - upY) >= 20)) {
                        //移动了
                        moved = true;

                        floatY += upY - downY;

                        //记录位置
                        CallRecordStore.setIntPref(view.getContext(), "FloatY", floatY);
                    }
                    break;
            }
            return moved;
        }
    }

    public void setCallback(FloatCallback callback) {
        this.callback = callback;
    }

    //向客户端提供的回调接口
    public interface FloatCallback {
    }

    //当前运行的服务实例
    private static volatile FloatCallWindowService instance;

    /**
     * Each bind creates a new LocalBinder; every one of them returns this same service.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        //返回IBinder对象
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        initFloatView();
        initListeners();
    }

    @Override
    public void onDestroy() {
        instance = null;
        cancelTimer();
        // Drops any pending return message, so the app is not reopened after the service is gone.
        returnHandler.removeCallbacksAndMessages(null);

        if (floatView != null) {
            windowManager.removeView(floatView);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
