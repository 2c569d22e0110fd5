/*
 * Shows a floating card over other apps while a call is ringing, filled from the locally stored
 * call history for that number, and saves the answered call into that history after hang-up.
 * onCallStateChanged drives it all: RINGING builds the card and keeps the number and the matched
 * phone id in fields, OFFHOOK and IDLE set a calling flag in login preferences, and IDLE removes
 * the card and runs checkAndRecordCall 800 ms later, which reads those fields. The touch listener
 * drags the card up and down and saves its height for the next card, and a tap opens the detail
 * screen for the matched history.
 */
package app.callpopup;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.jalnevio.se.R;
import com.jalnevio.se.RecordDetailActivity;
import com.hjq.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.dao.CallDao;
import app.dao.TrackDao;
import app.dao.TrackPhoneDao;

import app.util2.CallRecordFinder;
import app.util2.DelayRunner;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;

import app.model.CallRecord;
import app.model.CustomerInfo;

// 来电弹窗

public class IncomingCallFloat extends PhoneStateListener
{
    /**
     * Set once by the constructor and used for preferences, the DAOs, system services and starting
     * the detail activity.
     */
    private Context context;

    private LayoutInflater inflater;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    /**
     * The window manager, params and view are replaced on each ringing event, so removeFloatView
     * only ever removes the latest card.
     */
    private View floatView;

    private int curX;
    private int curY;

    private int upX;
    private int upY;
    /**
     * The press and release points are compared to tell a drag from a tap, while prevX/prevY give
     * the change in position between move events.
     */
    private int downX;
    private int downY;
    private int prevX;
    private int prevY;

    /**
     * Returned from onTouch, so a drag consumes the release and the click listener is not run
     * after it.
     */
    private boolean dragged;

    /**
     * Vertical offset in pixels from the top of the screen, with 400 as the default.
     */
    private int floatY = 400;

    /**
     * An empty phone id means no stored history matched the caller, and checkAndRecordCall then
     * saves nothing.
     */
    private String recordPhoneId = "";
    private String incomingNumber = "";

    public IncomingCallFloat(Context context)
    {
        this.context = context;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber)
    {
        super.onCallStateChanged(state, phoneNumber);
        switch (state)
        {
            case TelephonyManager.CALL_STATE_OFFHOOK:
                LoginPrefs.setIsCalling(this.context, true);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                this.incomingNumber = phoneNumber;
                // Clearing the last handled number on each ring lets the duplicate check in
                // checkAndRecordCall block only a repeated IDLE for this same call.
                CallRecordStore.setStringPref(this.context, "RecentCallIn", "");
                if (phoneNumber == null)
                    this.incomingNumber = "";
                // A withheld or unreadable number (null becomes empty) gets no card.
                if (this.incomingNumber.isEmpty())
                    return;
                if (!XXPermissions.isGranted(this.context, Manifest.permission.SYSTEM_ALERT_WINDOW))
                    return;
                // 显示浮窗
                windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
                layoutParams = createLayoutParams();
                // TOP|END anchors the card to the top-right corner, so x=0 is flush with the edge
                // and y counts down from the top.
                layoutParams.gravity = Gravity.TOP | Gravity.END;
                layoutParams.x = 0;
                // A stored 0 counts as unset: 0 gives 400, while 650 gives 650.
                this.floatY = CallRecordStore.getIntPref(this.context, "IncomingFloatY");
                if (this.floatY == 0)
                    this.floatY = 400;
                layoutParams.y = this.floatY;
                layoutParams.format = PixelFormat.RGBA_8888;
                inflater = LayoutInflater.from(this.context);
                floatView = inflater.inflate(R.layout.alert_float_incoming, null);
                windowManager.addView(floatView, layoutParams);
                // 字段显示在此
                TextView tvDate = floatView.findViewById(R.id.tvDate);
                TextView tvName = floatView.findViewById(R.id.tvName);
                TextView tvCallStatus = floatView.findViewById(R.id.tvCallStatus);
                TextView tvRecordLength = floatView.findViewById(R.id.tvRecordLength);
                TextView tvOther = floatView.findViewById(R.id.tvOther);
                TextView tvOther2 = floatView.findViewById(R.id.tvOther2);
                List<Map<String, Object>> records = new ArrayList<>();
                TrackPhoneDao trackPhoneDao = new TrackPhoneDao(this.context);
                trackPhoneDao.loadPhoneCalls(records, phoneNumber);
                // The first row supplies the status, date and name shown, and the row count gives
                // the number of calls.
                if (records.size() > 0)
                {
                    // The duration line stays hidden unless the status below is 1.
                    tvRecordLength.setVisibility(View.GONE);
                    this.recordPhoneId = records.get(0).get("phone_id").toString();
                    int callSim = (int) records.get(0).get("call_sim");
                    int callStatus = (int) records.get(0).get("call_status");
                    // Status 1 is styled as connected with its duration and 2 as not connected;
                    // any other value leaves the status text unstyled.
                    switch (callStatus)
                    {
                        case 1:
                            tvRecordLength.setVisibility(View.VISIBLE);
                            tvRecordLength.setText("通话 " + records.get(0).get("call_len") + " 秒");
                            PhoneUtils.styleConnected(this.context, tvCallStatus, callSim);
                            break;
                        case 2:
                            PhoneUtils.styleNotConnected(this.context, tvCallStatus, callSim);
                            break;
                    }
                    tvDate.setText("前次外呼时间 " + records.get(0).get("call_end"));
                    // The count is the number of rows found, so 3 rows shows 3 calls.
                    tvOther.setText("此号码，您已拨打 " + records.size() + " 次");
                    String name = records.get(0).get("c_name").toString();
                    if (name.isEmpty())
                        tvName.setText("客户姓名之前未记录");
                    else
                        tvName.setText("客户姓名：" + name);
                }
                else
                {
                    this.recordPhoneId = "";
                    if (this.incomingNumber.isEmpty())
                        tvDate.setText("手机未能获得来电号码\n请开启电话相关授权");
                    else
                        tvDate.setText("此号码之前未曾拨打过");
                    // INVISIBLE rather than GONE keeps the card the same size while showing only
                    // the date line.
                    tvName.setVisibility(View.INVISIBLE);
                    tvCallStatus.setVisibility(View.INVISIBLE);
                    tvRecordLength.setVisibility(View.INVISIBLE);
                    tvOther.setVisibility(View.INVISIBLE);
                    tvOther2.setVisibility(View.INVISIBLE);
                }
                // The touch listener sees each event before the click handling and decides,
                // through its return value, whether a click happens.
                floatView.setOnTouchListener(new FloatTouchListener());
                floatView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (!PhoneUtils.isNotFastClick())
                            return;
                        // With no history a tap does nothing.
                        if (records.size() > 0)
                        {
                            try
                            {
                                ArrayList<String> phoneIdList = new ArrayList<>();
                                ArrayList<String> callIdList = new ArrayList<>();
                                for (int i = 0; i < records.size(); i++)
                                {
                                    // At most 5000 entries are passed, and both lists are filled
                                    // at the same index, so phone ids and call ids stay paired.
                                    if (i < 5000)
                                    {
                                        phoneIdList.add(records.get(i).get("phone_id").toString());
                                        callIdList.add(records.get(i).get("call_id").toString());
                                    }
                                }
                                Intent detailIntent = new Intent(context, RecordDetailActivity.class);
                                // Index 0 opens the detail screen on the first entry of the passed
                                // list.
                                detailIntent.putExtra("Index", 0);
                                detailIntent.putStringArrayListExtra("PhoneIdList", phoneIdList);
                                detailIntent.putStringArrayListExtra("CallIdList", callIdList);
                                detailIntent.putExtra("RecordMode", "LIST");
                                context.startActivity(detailIntent);
                                // The card is closed once the detail screen has been started.
                                removeFloatView();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                });
                floatView.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        removeFloatView();
                    }
                });
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // IDLE removes the card whether or not one was shown, and ends the calling flag.
                removeFloatView();
                LoginPrefs.setIsCalling(this.context, false);
                // The save runs 800 ms after hang-up and reads incomingNumber and recordPhoneId as
                // they are at that time.
                DelayRunner.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        checkAndRecordCall();
                    }
                }, 800);
                break;
            default:
                break;
        }
    }

    private class FloatTouchListener implements View.OnTouchListener
    {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent)
        {
            try
            {
                switch (motionEvent.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        dragged = false;
                        prevX = (int) motionEvent.getRawX();
                        prevY = (int) motionEvent.getRawY();
                        downX = (int) motionEvent.getRawX();
                        downY = (int) motionEvent.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        curX = (int) motionEvent.getRawX();
                        curY = (int) motionEvent.getRawY();
                        // Only y follows the finger; for example prevY 500 and curY 530 move the
                        // card 30 px down.
                        layoutParams.y += (curY - prevY);
                        if (windowManager != null && floatView != null)
                            windowManager.updateViewLayout(floatView, layoutParams);
                        prevX = curX;
                        prevY = curY;
                        break;
                    case MotionEvent.ACTION_UP:
                        upX = (int) motionEvent.getRawX();
                        upY = (int) motionEvent.getRawY();
                        // A move of 20 px or more on either axis is a drag: a press at (100,500)
                        // released at (105,512) is a tap, but one released at (100,540) is a drag
                        // that adds 40 to floatY.
                        if (Math.abs(downX - upX) >= 20 || Math.abs(downY - upY) >= 20)
                        {
                            dragged = true;
                            // The saved height comes from the total distance from press to
                            // release, added to the height the card opened at.
                            floatY = floatY + upY - downY;
                            // 保存浮窗位置
                            CallRecordStore.setIntPref(view.getContext(), "IncomingFloatY", floatY);
                        }
                        break;
                }
            }
            catch (Exception e)
            {
            }
            return dragged;
        }
    }

    /**
     * removeView throws if the view is no longer attached, as after a tap and then IDLE, and that
     * exception is swallowed here.
     */
    private void removeFloatView()
    {
        try
        {
            if (windowManager != null && floatView != null)
                windowManager.removeView(floatView);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Also stores the new params in the field, which the touch listener then changes.
     */
    private WindowManager.LayoutParams createLayoutParams()
    {
        layoutParams = new WindowManager.LayoutParams();
        // From API 26 app overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        // NOT_FOCUSABLE leaves key input with the app underneath, and NOT_TOUCH_MODAL passes
        // touches outside the card to the windows behind it.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return layoutParams;
    }

    // 保存呼叫记录
    private void checkAndRecordCall()
    {
        try
        {
            // Only calls whose number was non-empty and matched stored history during ringing are
            // saved.
            if (this.incomingNumber.isEmpty())
                return;
            if (this.recordPhoneId.isEmpty())
                return;
            // 无重复
            if (CallRecordStore.getStringPref(this.context, "RecentCallIn").equals(this.incomingNumber))
                return;
            // Storing the number before the save means a second IDLE for the same call stops at
            // the check above.
            CallRecordStore.setStringPref(this.context, "RecentCallIn", this.incomingNumber);
            // 读取最近通话记录
            Map<String, String> callData = CallRecordStore.getLatestIncomingCall(this.context);
            // The latest logged incoming call must contain the ringing number, so a logged
            // "+4412345" matches "12345".
            if (callData == null || callData.isEmpty() || !callData.get("number").contains(this.incomingNumber))
                return;
            saveCallRecord(callData);
        }
        catch (Exception e)
        {
        }
    }

    // 记录呼叫
    private void saveCallRecord(Map<String, String> callData)
    {
        try
        {
            // Only calls whose status is "1" are saved.
            if (!callData.get("callStatus").equals("1"))
                return;
            CallDao callDao = new CallDao(this.context);
            // A call with the same system call id that was already saved is not added again.
            if (callDao.hasCallWithSysId(callData.get("id").toString()))
                return;
            SharedPreferences sysPref = this.context.getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
            String soundStorage = sysPref.getString("soundStorage", "");
            String soundEnd = sysPref.getString("soundEnd", "");
            // 录音文件
            String soundPath = "";
            // The recording file is searched for only when recording is switched on in SysConfig;
            // otherwise the path stays empty.
            if (sysPref.getBoolean("soundOpen", false))
                soundPath = CallRecordFinder.findLatestMatchingFile(soundStorage, soundEnd, callData.get("date"), callData.get("number"));
            TrackPhoneDao trackPhoneDao = new TrackPhoneDao(this.context);
            TrackDao trackDao = new TrackDao(this.context);
            // 客户
            CustomerInfo customerInfo = trackPhoneDao.findPhone(this.recordPhoneId);
            String recordId = UUID.randomUUID().toString();
            CallRecord record = new CallRecord();
            record.setCallId(recordId);
            record.setPhoneId(recordPhoneId);
            record.setTrackId(customerInfo.getTrackId());
            record.setCallEnd(callData.get("date"));
            record.setCallLen(PhoneUtils.roundToInt(callData.get("duration")));
            record.setCallStatus(callData.get("callStatus"));
            record.setRecordPath(soundPath);
            record.setCallSim(-1);
            // A customer marked as needing a call gets type 2, and the flag is then set to "N"
            // below.
            if (customerInfo.getNeedCall().equals("Y"))
                record.setType(2);
            else
                record.setType(1);
            // The name from the call log is used only when the customer has no stored name.
            if (customerInfo.getCustomerName().isEmpty() && callData.get("name").length() > 0)
                customerInfo.setCustomerName(callData.get("name"));
            record.setSysCallId(PhoneUtils.roundToInt(callData.get("id")));
            // The stored call count is text: "4" becomes "5".
            customerInfo.setCallTimes(String.valueOf(PhoneUtils.roundToInt(customerInfo.getCallTimes()) + 1));
            customerInfo.setNeedCall("N");
            customerInfo.setLastCallId(recordId);
            customerInfo.setLastLogId(recordId);
            // The call row is added first, then the customer row is updated, then the track totals
            // are recalculated from them.
            callDao.addCall(record);
            trackPhoneDao.updatePhone(customerInfo);
            trackDao.refreshTrackTotals(customerInfo.getTrackId());
            // Clearing both fields makes a later IDLE with no new ring return early.
            this.recordPhoneId = "";
            this.incomingNumber = "";
        }
        catch (Exception e)
        {
        }
    }
}
