/*
 * Runs one outbound calling session on the phone's own SIM cards for a list of records, a single
 * record or a bare number, as the RecordMode extra chooses. Once permissions are in place on the
 * first onResume, checkOverlayPermission calls redialNow. From there the flow reaches checkAndDial
 * and showRepeatWarning, going through refreshView outside Quick mode, and applies blacklist,
 * intended-customer, same-customer and repeat-call checks. placeCall then picks a card, applies
 * dial prefixes and caps, and fires an ACTION_CALL intent. The outcome travels through
 * CallRecordStore values such as Status, Number, CallBegin and CallId, which placeCall writes
 * before dialing and the timers, call-log queries and saveCallRecord read later. Three
 * java.util.Timer loops poll Status, watch the call log and count down to the next automatic dial,
 * each handing its UI work to a main-thread Handler.
 */
package com.jalnevio.se;

import app.loading.CallSession;
import app.loading.MessageDialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ResultBean;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.callpopup.CallRecordStore;
import app.dao.BlackListDao;
import app.dao.CallDao;
import app.dao.DbCaseDataDao;
import app.dao.TrackDao;
import app.dao.TrackPhoneDao;
import app.dao.TrackTagDao;
import app.model.CallRecord;
import app.model.CallStats;
import app.model.CustomerInfo;
import app.net.ServerApi;
import app.util2.CallRecordFinder;
import app.util2.DeviceUtils;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.SettingsStore;
import app.util2.ToastUtils;

public class SimCallActivity extends AppCompatActivity {
    private static final String logTag = "SimCallActivity";
    private static String getLogTag() {
        return logTag;
    }
    /**
     * 通话状态：1已接通、2未接通、4黑名单、7取消拨打、0未拨打
     */
    private String taskId, phoneId, nextPhoneId;
    /**
     * Filled from the loaded record in refreshView and never set on the Quick path, where it stays
     * empty; placeCall stores it as the Name value and checkAndDial passes it to countCalls for
     * the same-customer lookup.
     */
    private String customerName = "";
    private String quickNumber;
    /**
     * onCreate replaces this list with the PhoneIdList extra, so it is null when that extra is
     * missing; LIST mode rejects a null or empty list at start, and onDialNext returns early on
     * one.
     */
    private ArrayList<String> phoneIdList = new ArrayList<>();
    /**
     * Zero-based position in phoneIdList, mirrored by the call index kept in CallRecordStore;
     * onDialNext trusts the stored copy when the two disagree. After the skip button it points at
     * the skipped entry rather than the record on screen, so the next dial lands one entry further
     * on.
     */
    private int index;
    /**
     * SysConfig preferences: read in onCreate, re-read for ShowCalledKey in onResume, and written
     * by onPause and queryCallLog.
     */
    private SharedPreferences prefs;
    /**
     * Session switches read once from SysConfig in onCreate. callAuto is later forced off by an
     * Error status or by the changed-clock dialog, after which showEndedLayout and
     * onActivityResult no longer restart the automatic countdown for the rest of the session.
     */
    private boolean callAuto, showCalledKey, callSameName, onlyTags, onlySms;
    /**
     * An empty prefix means the number is dialed as it is; a value containing ';' is a rotation
     * list of prefixes. simDual "1" alternates the two cards, "2" uses only the primary, "3" only
     * the secondary, and any other value, including the default "0", leaves the card to the
     * system; card choice applies only above API 23.
     */
    private String prefix1, prefix2, simDual;
    /**
     * maxPrefix1/2 cap the dials per prefix on each card as counted by CallRecordStore; since the
     * test is count >= max, a value of 0 refuses every prefixed dial. allMax and connectedLimit
     * cap total dials and connected calls per card when no prefix is set, and 0 turns each of
     * those caps off.
     */
    private int maxPrefix1,maxPrefix2,allMax1,allMax2,connectedLimit1,connectedLimit2;
    /**
     * allCallCheck with allCallDays asks before dialing a number that has connected calls within
     * that many days. importRepeat with repeatMinutes and repeatNumber asks when the number was
     * dialed that often recently: with the defaults 30 and 3, a third dial inside half an hour
     * already triggers the question.
     */
    private boolean allCallCheck,importRepeat;
    private int allCallDays,repeatMinutes,repeatNumber;
    /**
     * Popups showing the records behind phoneId and nextPhoneId. nextPanel is created in onCreate
     * only when a next list entry exists at launch; after that it is reloaded, not rebuilt, as the
     * list advances.
     */
    private CallSession callerPanel, nextPanel;
    private TextView listIndexText;
    private TextView nameText, phoneText, timeText, statusText, charValueText, callStatusText, tipText, tagsIdText;
    private TextView dialNextText, dialNextTipText, tagsText, redialText, goNextText, addText, nextNameText, nextPhoneText, nextBelongText;
    /**
     * Record behind phoneId. The worker threads in createNewRecord, saveCallRecord and
     * saveBlacklistRecord reload and reassign it, and confirmEndCall and endHandler read its phone
     * id for the result handed back to the caller.
     */
    private CustomerInfo currentRecord = new CustomerInfo();
    /**
     * Record behind nextPhoneId, filled by refreshView and by the skip button; the operator reply
     * in resultHandler writes its location fields and saves it.
     */
    private CustomerInfo nextRecord = new CustomerInfo();
    private BlackListDao sharedHelper;
    private TrackPhoneDao recordRepo;
    private TrackTagDao tagHelper;
    private DbCaseDataDao charHelper;
    /**
     * Options for the tag picker, loaded in onCreate only when onlyTags is on, so it stays empty
     * otherwise.
     */
    private List<Map<String, Object>> tagList = new ArrayList<>();

    /**
     * Set when placeCall actually starts a call and cleared by showEndedLayout; onStop binds the
     * floating window service only while it is true.
     */
    private boolean callInProgress = false;
    private View callStatusLayout;
    private View nextLayout;
    private View endCallLayout, hangUpView;
    private View connectedOption, notConnectedOption, newOption;
    private TextView autoBackTip;
    private ImageView closeImage;
    /**
     * Result of the overlay permission check in checkOverlayPermission; together with
     * callInProgress it decides whether onStop binds FloatCallWindowService.
     */
    private boolean floatPermission = false;
    private String phoneNumber, recordMode;
    /**
     * Card used by the previous alternating dial. At 0 the next dial goes out on the secondary
     * account and the value becomes 1, and 1 does the reverse. It starts from simDualLast and is
     * saved back there in onPause when the screen finishes.
     */
    private int lastSimSlot;
    /**
     * spinValue is the pause in seconds between calls (default 6). The automatic skip paths drop
     * it to 3, and checkAndDial restores it from SysConfig. countdown is seeded from spinValue in
     * initAutoTask and decremented by each tick of autoTask.
     */
    private int spinValue, countdown;

    /**
     * Each timer pairs with the TimerTask beside it. The three cancel methods null both, so the
     * next start method builds new ones, since a cancelled java.util.Timer cannot schedule again
     * and a TimerTask cannot be scheduled twice.
     */
    private Timer autoTimer;
    TimerTask autoTask;
    /**
     * Polls the shared Status value every 400 ms while a call is out.
     */
    private Timer statusTimer;
    TimerTask statusTask;
    /**
     * Watches the call log for the dialed number after the user comes back from the dialer.
     */
    private Timer connectTimer;
    TimerTask connectTask;

    /**
     * Back does nothing on this screen; it closes through confirmEndCall or through dialog buttons
     * that call finish.
     */
    @Override
    public void onBackPressed() {
        // Empty function
    }

    /**
     * fromPc makes endHandler hand a result back and finish as soon as a call ends. fromCrm
     * switches the record type, the summary editor, the save flag passed to updatePhoneTag and
     * dragging of the main layout.
     */
    private boolean fromPc, fromCrm;
    /**
     * Request code for the MyPermission screen; this activity finishes right after starting it, so
     * no result for it is handled here.
     */
    private final static int callRequestCode = 702;
    /**
     * Request code for the SMS screen; onActivityResult restarts the auto countdown when it
     * returns, as it does for the quick-add code 304.
     */
    private final static int detailRequestCode = 309;
    /**
     * True until the first onResume runs the permission check and the first dial;
     * showDataErrorDialog clears it so a rejected launch never reaches that flow.
     */
    private boolean firstResume = true;

    /**
     * Receives replies from the ServerApi calls made here. Message 123 carries the operator lookup
     * for the next number. Message 115 stamps LAST_UPLOAD, which redialNowAction compares to
     * decide on the hourly device report. Any other message type is ignored after parsing.
     */
    Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // fastjson parses the "result" string from the message data into a ResultBean before
            // the message type is looked at, so this runs for every message.
            ResultBean resultBean = JSON.parseObject(msg.getData().getString("result"),ResultBean.class);
            if(msg.what == 123){
                //下一个号码的归属地
                if(resultBean.getCode()==10000){
                    Map result = resultBean.getResult();
                    // A missing province or operator key makes toString throw before
                    // updatePhoneTag runs, so nothing is saved and the location label is blanked.
                    try {
                        nextRecord.setPhoneLocProvince(result.get("province").toString());
                        nextRecord.setPhoneLocCity(result.get("operator").toString());
                        // Every save through updatePhoneTag in this class passes !fromCrm as its
                        // flag.
                        recordRepo.updatePhoneTag(nextRecord, !fromCrm);
                        nextBelongText.setText(result.get("province").toString() + " " + result.get("operator").toString());
                    } catch (NullPointerException e) {
                        nextBelongText.setText("");
                    }
                }else{
                    ToastUtils.createErrorToast(SimCallActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            }else if (msg.what == 115){
                //更新上传时间
                CallRecordStore.setLongPref(SimCallActivity.this, "LAST_UPLOAD", System.currentTimeMillis());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_call);
        // Keeps the screen awake for the whole session so the countdowns and status polling stay
        // visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // stopped starts true here and turns false in onStop, so the dialer-return branch in
        // onResume runs only after the activity has been stopped at least once.
        stopped = true;
        Intent intent = getIntent();
        // A missing Index extra means 0, the first entry.
        index = intent.getIntExtra("Index", 0);
        phoneIdList = intent.getStringArrayListExtra("PhoneIdList");
        phoneId = intent.getStringExtra("PhoneId");
        taskId = intent.getStringExtra("TaskId");
        recordMode = intent.getStringExtra("RecordMode");
        // PhoneNumber is only used in Quick mode, where it is the whole dial target.
        quickNumber = intent.getStringExtra("PhoneNumber");
        fromPc = intent.getBooleanExtra("FromPC", false);//来自电脑
        fromCrm = intent.getBooleanExtra("FromCRM", false);//来自CRM
        // Each DAO takes this activity as its context.
        sharedHelper = new BlackListDao(this);
        recordRepo = new TrackPhoneDao(this);
        tagHelper = new TrackTagDao(this);
        charHelper = new DbCaseDataDao(this);

        // Without a mode the screen cannot work, so it shows the error dialog and skips the rest
        // of setup; the views stay unbound.
        if (recordMode == null) {
            showDataErrorDialog();
            return;
        }

        // In LIST mode the current id always comes from the list at index, whatever the PhoneId
        // extra holds.
        if (recordMode.equals("LIST")) {
            if (phoneIdList == null || phoneIdList.size() == 0) {
                showDataErrorDialog();
                return;
            }
            phoneId = phoneIdList.get(index);
        } else if (recordMode.equals("SINGLE")) {
            if (phoneId == null) {
                showDataErrorDialog();
                return;
            }
        } else if (recordMode.equals("Quick")) {
           if(quickNumber == null){
            showDataErrorDialog();
            return;
           }
        }
        // Stores the starting index so onDialNext can later detect when the in-memory index has
        // drifted from the stored one.
        CallRecordStore.setCallIndex(SimCallActivity.this, index);
        prefs = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
        callAuto = prefs.getBoolean("callAuto", true);
        showCalledKey = prefs.getBoolean("ShowCalledKey", false);
        callSameName = prefs.getBoolean("callSameName", false);
        onlyTags = prefs.getBoolean("OnlyTags", false);
        onlySms = prefs.getBoolean("OnlySms", false);
        // spinValue defaults to 6 seconds and also seeds countdown.
        spinValue = prefs.getInt("spinValue", 6);
        countdown = spinValue;
        // simDual "0" by default falls to the system-default-card branch in placeCall.
        simDual = prefs.getString("simDual", "0");
        prefix1 = prefs.getString("CallPrefix1", "");
        prefix2 = prefs.getString("CallPrefix2", "");
        maxPrefix1 = prefs.getInt("CallMaxPrefix1", 100);
        maxPrefix2 = prefs.getInt("CallMaxPrefix2", 100);
        // The total and connected caps default to 0, which leaves them off.
        allMax1 = prefs.getInt("CallAllMax1", 0);
        allMax2 = prefs.getInt("CallAllMax2", 0);
        connectedLimit1 = prefs.getInt("CallConnectedMax1", 0);
        connectedLimit2 = prefs.getInt("CallConnectedMax2", 0);
        allCallCheck = prefs.getBoolean("AllCallCheck", true);
        allCallDays = prefs.getInt("AllCallCheckDay", 1);
        repeatMinutes = prefs.getInt("CallRepeatTimes", 30);
        repeatNumber = prefs.getInt("CallRepeatNumber", 3);
        importRepeat = prefs.getBoolean("ImportRepeat", true);
        // Restores the card used last in alternating mode, so the alternation carries on across
        // sessions.
        lastSimSlot = prefs.getInt("simDualLast", 0);
        // The caller popup loads phoneId at once, so it is ready before any tap.
        callerPanel = new CallSession(SimCallActivity.this, false);
        callerPanel.load(phoneId, taskId);
        if (recordMode.equals("LIST")) {
            //只有在LIST模式下，下一栏有数据可显示
            if (phoneIdList.size() > 1 && index <= (phoneIdList.size() - 2)) {
                nextPanel = new CallSession(SimCallActivity.this, false);
                nextPhoneId = phoneIdList.get(index + 1);
                nextPanel.load(nextPhoneId, taskId);
            }
        }
        //开始初始化
        bindViews();
        // The listeners and the position counter need the views bound just above. All three setup
        // steps come after the flag reads, because bindViews picks labels from onlyTags, onlySms,
        // fromCrm and recordMode.
        bindClickListeners();
        updateListIndex();
        // Quick mode dials the trimmed number from the extra; the other modes take phoneNumber
        // from the stored record in refreshView.
        if (recordMode.equals("Quick")) {
            phoneNumber = quickNumber.trim();
        }
        // The tag list is needed only by the picker that onlyTags enables.
        if (onlyTags) {
            tagHelper.loadActiveGroup1Tags(tagList);
        }
    }

    /**
     * True between a successful bindService in onStop and the unbind in onResume.
     */
    public boolean serviceBound;
    private FloatCallWindowService.LocalBinder floatBinder;

    /**
     * 绑定浮窗服务
     */
    private void bindFloatService() {
        // BIND_AUTO_CREATE creates the service if it is not running; the returned flag is kept so
        // onResume unbinds only a binding that succeeded.
        Intent intent = new Intent(this, FloatCallWindowService.class);
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * On connection the binder is cast to the service's LocalBinder and a FloatCallback is
     * registered with the service.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            floatBinder = (FloatCallWindowService.LocalBinder) service;
            floatBinder.getService().setCallback(new FloatCallWindowService.FloatCallback() {

            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Shown when the launching intent lacks what its mode needs; its only button closes the
     * screen.
     */
    private void showDataErrorDialog() {
        // Clearing firstResume keeps onResume from asking for permissions and dialing on a launch
        // that is being rejected.
        firstResume = false;
        MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
        dialog.setMessage("传入数据异常！");
        dialog.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.create().show();
    }

    /**
     * Non-cancelable, so neither Back nor an outside tap dismisses it; the user must press the
     * button, which closes the screen. Used after call permissions are refused.
     */
    private void showCloseDialog(String msg) {
        MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.create().show();
    }

    /**
     * Looks up every view and sets the start state. The next-record block, the manual status panel
     * and the end-call panel start hidden, and the position counter is hidden when there is no
     * list to count.
     */
    protected void bindViews() {
        statusText = (TextView) findViewById(R.id.tvMessageStatus);
        phoneText = (TextView) findViewById(R.id.tvMessagePhone);
        // The underline marks the two numbers as tap targets that open the record popups.
        phoneText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        phoneText.getPaint().setAntiAlias(true);
        nameText = (TextView) findViewById(R.id.tvMessageName);
        charValueText = (TextView) findViewById(R.id.tvCharValue);
        tipText = (TextView) findViewById(R.id.tvMessageTip);
        callStatusText = (TextView) findViewById(R.id.tvCallStatus);
        timeText = (TextView) findViewById(R.id.tvTime);
        listIndexText = (TextView) findViewById(R.id.tvListIndex);
        closeImage = (ImageView) findViewById(R.id.ivClose);
        redialText = (TextView) findViewById(R.id.tvReDial);
        dialNextText = (TextView) findViewById(R.id.tvDialNext);
        dialNextTipText = (TextView) findViewById(R.id.tvDialNextTip);
        addText = (TextView) findViewById(R.id.tvAdd);
        // The label names one of three actions; onlyTags changes the label only outside CRM
        // sessions.
        if (onlyTags && !fromCrm) {
            addText.setText("标记客户");
        } else if (onlySms) {
            addText.setText("发送短信");
        } else {
            addText.setText("记录小结");
        }
        autoBackTip = (TextView) findViewById(R.id.tvTip);
        tagsText = (TextView) findViewById(R.id.tvTags);
        tagsIdText = (TextView) findViewById(R.id.tvTagsId);
        nextLayout = findViewById(R.id.clNext);
        goNextText = (TextView) findViewById(R.id.tvGoNext);
        nextNameText = (TextView) findViewById(R.id.tvNextName);
        nextPhoneText = (TextView) findViewById(R.id.tvNextPhone);
        nextPhoneText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        nextPhoneText.getPaint().setAntiAlias(true);
        nextBelongText = (TextView) findViewById(R.id.tvNextBelong);
        nextLayout.setVisibility(View.GONE);
        callStatusLayout = findViewById(R.id.clCallStatus);
        connectedOption = findViewById(R.id.tvStatusConnected);
        notConnectedOption = findViewById(R.id.tvStatusNotConnected);
        newOption = findViewById(R.id.tvStatusNew);
        callStatusLayout.setVisibility(View.GONE);
        hangUpView = findViewById(R.id.ivHangUp);
        endCallLayout = findViewById(R.id.clEndCall);
        endCallLayout.setVisibility(View.GONE);
        // A single record, or a list of one, has no position to show.
        if (recordMode.equals("SINGLE")) {
            listIndexText.setVisibility(View.GONE);
        }
        if (recordMode.equals("LIST") && phoneIdList.size() == 1) {
            listIndexText.setVisibility(View.GONE);
        }
    }

    /**
     * Wires every tap target. Most handlers act only when PhoneUtils.isNotFastClick returns true.
     */
    private void bindClickListeners() {
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // The popup is rebuilt rather than shown again because phoneId changes as the
                    // list advances.
                    callerPanel.dismiss();
                    callerPanel = new CallSession(SimCallActivity.this, false);
                    callerPanel.load(phoneId, taskId);
                    callerPanel.showAt(phoneText, true);
                }
            }
        });
        nextPhoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // nextPanel already follows nextPhoneId through the load calls in onDialNext
                    // and in the skip handler.
                    nextPanel.showAt(nextPhoneText, true);
                }
            }
        });
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    confirmEndCall();
                }
            }
        });
        redialText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // A running countdown is stopped and the button restored to its idle look, so
                    // the automatic dial cannot fire during the redial.
                    if (callAuto && autoTimer != null) {
                        cancelAutoTimer();
                        dialNextText.setText(R.string.call_dial_next);
                        dialNextText.setBackgroundResource(R.drawable.btn_primary_green);
                        dialNextTipText.setVisibility(View.GONE);
                    }
                    // Redial goes straight to placeCall after the quota check, skipping the
                    // blacklist and repeat-call checks of checkAndDial.
                    if (PhoneUtils.checkCallQuota(SimCallActivity.this)) {
                        showDialingLayout();
                        placeCall(phoneNumber);
                    }
                }
            }
        });
        dialNextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // While the countdown runs, this button stops it; a tap dials the next entry
                    // only when no countdown is running.
                    if (callAuto && autoTimer != null) {
                        cancelAutoTimer();
                        dialNextText.setText(R.string.call_dial_next);
                        dialNextText.setBackgroundResource(R.drawable.btn_primary_green);
                        dialNextTipText.setVisibility(View.GONE);
                    } else {
                        onDialNext();
                    }
                }
            }
        });
        addText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // The picker writes the chosen tag into tagsText and tagsIdText, and the
                    // watcher on tagsIdText saves it.
                    if (onlyTags) {
                        PickerDialogs.showSimpleSelect(SimCallActivity.this, tagList, tagsText, tagsIdText, "请选择意向标签：");
                    } else if (onlySms) {
                        Intent intent = new Intent();
                        intent.setClass(SimCallActivity.this, SendSMSActivity.class);
                        intent.putExtra("PhoneNumber", currentRecord.getPhoneNumber());
                        intent.putExtra("Name", currentRecord.getCustomerName());
                        intent.putExtra("PhoneId", currentRecord.getPhoneId());
                        // The SMS screen returns under detailRequestCode, which restarts the
                        // countdown in onActivityResult.
                        startActivityForResult(intent, detailRequestCode);
                    } else {
                        // The countdown stops while the user writes a summary. Returning from
                        // quick add (304) restarts it; returning from the CRM editor (402) does
                        // not.
                        if (callAuto && autoTimer != null) {
                            cancelAutoTimer();
                            dialNextText.setText(R.string.call_dial_next);
                            dialNextText.setBackgroundResource(R.drawable.btn_primary_green);
                            dialNextTipText.setVisibility(View.GONE);
                        }
                        if (fromCrm) {
                            Intent intent = new Intent(SimCallActivity.this, WillingLogEditActivity.class);
                            intent.putExtra("LogMode", "NewLog");
                            intent.putExtra("PhoneId", phoneId);
                            intent.putExtra("FromCall", true);
                            startActivityForResult(intent, 402);
                        } else {
                            Intent intent = new Intent(SimCallActivity.this, QuickAddActivity.class);
                            intent.putExtra("PhoneId", phoneId);
                            startActivityForResult(intent, 304);
                        }
                    }
                }
            }
        });
        // Saves a chosen tag as soon as the picker fills tagsIdText.
        tagsIdText.addTextChangedListener(new TextWatcher() {
            // Clearing both fields fires onTextChanged again with empty text, which the length
            // check ignores, so one pick saves once.
            private void showTagSaved() {
                ToastUtils.createSuccessToast(SimCallActivity.this, "客户标记成功！", Toast.LENGTH_SHORT, true).show();
                tagsText.setText("");
                tagsIdText.setText("");
            }

            // Runs on a worker thread. It reloads the current record, sets its tag ids, saves it
            // and refreshes the track's willing total, then returns to the UI thread for the
            // toast.
            private void saveTags() {
                CustomerInfo info = recordRepo.findPhone(phoneId);
                info.setTagsId(tagsIdText.getText().toString());
                recordRepo.updatePhoneTag(info, !fromCrm);
                new TrackDao(SimCallActivity.this).refreshWillingTotal(info.getTrackId());
                runOnUiThread(() -> showTagSaved());
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                // Only non-empty text triggers a save.
                if (tagsIdText.getText().toString().length() > 0) {
                    new Thread(() -> saveTags()).start();
                }
            }
        });
        goNextText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Both the in-memory and the stored index move onto the skipped entry. Example
                    // with five ids and index 1: index becomes 2, the next block shows entry 3,
                    // and the next dial goes to entry 3.
                    index = index + 1;
                    CallRecordStore.incrementCallIndex(SimCallActivity.this);
                    if (!fromCrm) {
                        //跳过的号码记为取消拨打
                        final CustomerInfo nextRecord = SimCallActivity.this.nextRecord;
                        new Thread() {
                            @Override
                            public void run() {
                                CallDao callDao = new CallDao(SimCallActivity.this);
                                TrackDao groupHelper = new TrackDao(SimCallActivity.this);
                                CallRecord record = new CallRecord();
                                // A zero-length status 7 row with no card or prefix records the
                                // skip. NeedCall N and the last call and log ids then point the
                                // skipped record at that row.
                                record.setCallId(UUID.randomUUID().toString());
                                record.setPhoneId(nextRecord.getPhoneId());
                                record.setTrackId(nextRecord.getTrackId());
                                record.setCallEnd(PhoneUtils.getNowDateTime());
                                record.setCallLen(0);
                                record.setCallStatus("7");
                                record.setCallSim(0);
                                record.setCallPrefix("");
                                record.setType(1);
                                record.setSysCallId(0);
                                nextRecord.setNeedCall("N");
                                nextRecord.setLastCallId(record.getCallId());
                                nextRecord.setLastLogId(record.getCallId());
                                callDao.addCall(record);
                                recordRepo.updatePhoneTag(nextRecord, !fromCrm);
                                groupHelper.refreshTrackTotals(nextRecord.getTrackId());
                            }
                        }.start();
                    }
                    // Checked after the increment: a further entry exists only while index + 1 is
                    // still inside the list.
                    if (index <= phoneIdList.size() - 2) {
                        nextPhoneId = phoneIdList.get(index + 1);
                        nextPanel.load(nextPhoneId, taskId);
                        nextRecord = recordRepo.findPhone(nextPhoneId);
                        if (nextRecord.getPhoneNumber() != null) {
                            nextPhoneText.setText(nextRecord.getPhoneNumber());
                            nextNameText.setText(nextRecord.getCustomerName());
                            new Thread() {
                                @Override
                                public void run() {
                                    // Only 11-digit numbers are looked up, and only their first
                                    // seven digits are sent; the reply arrives in resultHandler as
                                    // message 123.
                                    if (nextRecord.getPhoneNumber().length() == 11) {
                                        Map<String, Object> map = new HashMap<>();
                                        map.put("phone_number", nextRecord.getPhoneNumber().substring(0, 7));
                                        ServerApi.getInstance().queryPhoneOperator(map, resultHandler, SimCallActivity.this);
                                    }
                                }
                            }.start();
                        }
                    } else {
                        // Nothing is left to skip to: the countdown stops, the skip control
                        // disappears and a toast says this was the last call.
                        if (callAuto && autoTimer != null) {
                            cancelAutoTimer();
                            dialNextText.setText(R.string.call_dial_next);
                            dialNextText.setBackgroundResource(R.drawable.btn_primary_green);
                            dialNextTipText.setVisibility(View.GONE);
                        }
                        goNextText.setVisibility(View.GONE);
                        ToastUtils.createInfoToast(SimCallActivity.this, "已经最后一通！", Toast.LENGTH_LONG, true).show();
                    }
                }
            }
        });
        // The three manual outcomes save status codes 1, 2 and 0 through startCallRecordThread,
        // which also stops the call-log watch.
        connectedOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    startCallRecordThread("1");
                }
            }
        });
        notConnectedOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    startCallRecordThread("2");
                }
            }
        });
        newOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    startCallRecordThread("0");
                }
            }
        });
        // Only CRM sessions can drag the main layout around.
        if (fromCrm) {
            findViewById(R.id.clMain).setOnTouchListener((view, event) -> onDragTouch(view, event));
        }
        hangUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Hangs up through endPhoneCall, asking for the answer-calls permission first
                    // when it is missing.
                    endCallWithPermission();
                }
            }
        });
    }

    /**
     * Puts the screen into its dialing state. It also stops the auto countdown, so an automatic
     * dial never fires while a call is being placed.
     */
    private void showDialingLayout() {
        //是否选中 悬浮弹窗
        if (CallRecordStore.getBooleanPref(this, "FloatAutoBack")) {
            autoBackTip.setVisibility(View.GONE);
        } else {
            autoBackTip.setVisibility(View.VISIBLE);
        }
        callStatusLayout.setVisibility(View.GONE);
        callStatusText.setVisibility(View.GONE);
        redialText.setVisibility(View.GONE);
        dialNextText.setVisibility(View.GONE);
        dialNextTipText.setVisibility(View.GONE);
        nextLayout.setVisibility(View.GONE);
        addText.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
        // onResume compares statusText with this exact label to detect a return from the dialer,
        // so the two must change together.
        statusText.setText("正在拨打");
        tipText.setText("...");
        cancelAutoTimer();
    }

    /**
     * Puts the screen into its finished state and clears callInProgress. In LIST mode with further
     * entries and callAuto on, it restarts the countdown. Every path that ends here, including
     * blacklist hits and cancelled checks, therefore moves on to the next entry by itself.
     */
    private void showEndedLayout() {
        endCallLayout.setVisibility(View.GONE);
        closeImage.setVisibility(View.VISIBLE);
        callStatusLayout.setVisibility(View.GONE);
        autoBackTip.setVisibility(View.GONE);
        addText.setVisibility(View.VISIBLE);
        timeText.setVisibility(View.VISIBLE);
        callStatusText.setVisibility(View.VISIBLE);
        if (recordMode.equals("LIST") && phoneIdList.size() > 1) {
            // Example: with five ids, index 4 is the last, so 4 + 1 == 5 hides the next controls.
            if (index + 1 == phoneIdList.size()) {
                //最后一通电话不显示下一条
                dialNextText.setVisibility(View.GONE);
                dialNextTipText.setVisibility(View.GONE);
                nextLayout.setVisibility(View.GONE);
            } else {
                if (callAuto) {
                    // Cancelling first lets startAutoDialTimer build a new Timer and TimerTask
                    // with the countdown reseeded.
                    cancelAutoTimer();
                    startAutoDialTimer();
                    // The red background marks a running countdown; the stop paths set it back to
                    // green.
                    dialNextText.setBackgroundResource(R.drawable.btn_primary_red);
                    dialNextTipText.setVisibility(View.VISIBLE);
                }
                dialNextText.setVisibility(View.VISIBLE);
                nextLayout.setVisibility(View.VISIBLE);
            }
        }
        // Together with tipText this shows the finished state; confirmEndCall tells the dialing
        // state apart by addText visibility, not by this text.
        statusText.setText("与");
        tipText.setText("通话结束");
        callInProgress = false;
    }

    /**
     * Shows a one-based position: index 0 of five ids gives 1/5.
     */
    private void updateListIndex() {
        if (recordMode.equals("LIST")) {
            listIndexText.setText(String.valueOf(index + 1) + "/" + String.valueOf(phoneIdList.size()));
        }
    }

    /**
     * Styles callStatusText through PhoneUtils.styleConnected; confirmEndCall later maps that
     * label back to a status code, so the label these styles set matters.
     */
    private void turnOnSpeaker() {
        PhoneUtils.styleConnected(this, callStatusText, 0);
    }

    /**
     * Shows the not-dialed style and offers redial.
     */
    private void showNotDialed() {
        PhoneUtils.styleNotDialed(this, callStatusText);
        redialText.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the not-connected style and offers redial.
     */
    private void showNotConnected() {
        PhoneUtils.styleNotConnected(this, callStatusText, 0);
        redialText.setVisibility(View.VISIBLE);
    }

    //拨打前检查同一客户的接通记录与重复拨打次数
    private void checkAndDial() {
        // With both checks off the number is dialed at once. Otherwise countCalls gathers stats
        // for this number and customer: connected calls in the last allCallDays days, dials in the
        // last repeatMinutes minutes, and the name of another number of the same customer with a
        // connected call.
        if (!allCallCheck && !importRepeat) {
            uploadDeviceInfo();
            showDialingLayout();
            placeCall(phoneNumber);
        } else {
            // Restores the configured pause, undoing the 3 seconds set by an earlier automatic
            // skip.
            spinValue = prefs.getInt("spinValue", 6);
            CallStats stats = recordRepo.countCalls(this, phoneNumber, customerName, taskId, allCallDays, repeatMinutes);
            // An empty name means no other number of this customer was reached, so only the repeat
            // rules remain.
            if (stats.getMatchedName().isEmpty()) {
                showRepeatWarning(stats);
            } else if (callSameName && recordMode.equals("LIST")) {
                // In LIST mode with callSameName on, the number is skipped without asking.
                // spinValue is set before showEndedLayout, so the countdown it starts is seeded
                // with 3, and a status 7 row with a note is saved.
                spinValue = 3;
                CallRecordStore.setStringPref(SimCallActivity.this, "PhoneId", phoneId);
                showEndedLayout();
                timeText.setText("该客户其他号码已打通,自动跳过");
                PhoneUtils.styleDialCancelled(SimCallActivity.this, callStatusText);
                redialText.setVisibility(View.VISIBLE);
                saveDialRecord("该客户其他号码已打通");
            } else {
                String msg = "“" + stats.getMatchedName() + "”与即将拨打的号码是同一客户，且已经有接通记录，是否继续拨打？";
                MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
                dialog.setMessage(msg);
                dialog.setCancelable(false);
                // Cancelling records the skip through onOtherNumberConnected; continuing still
                // runs the repeat-call rules.
                dialog.setPositiveButton("取消拨打", (dialog2, which) -> onOtherNumberConnected(dialog2, which));
                dialog.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        showRepeatWarning(stats);
                    }
                });
                // A dialog shown on a finishing activity has no valid window, so it is left out
                // then.
                if (!isFinishing()) {
                    dialog.create().show();
                }
            }
        }
    }

    /**
     * Opens the app's permission settings and closes this screen.
     */
    private void showPermissionSettingsDialog(String msg) {
        MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
        dialog.setMessage(msg);
        dialog.setNegativeButton("去设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MyPermission.openPermissionSettings(SimCallActivity.this);
                dialog.dismiss();
                SimCallActivity.this.finish();
            }
        });
        dialog.create().show();
    }

    /**
     * Applies the two repeat rules in order, so the connected-call rule wins when both apply. With
     * allCallDays 1 the text says today; with 3 it says within 3 days. Either cancel button only
     * resets the screen without saving a call row, and showEndedLayout may then start the
     * countdown to the next entry.
     */
    private void showRepeatWarning(CallStats stats) {
        if (allCallCheck && stats.getConnectedCalls() > 0) {
            String text = "“" + phoneNumber + "”在近" + allCallDays + "天内共拨打了" + stats.getTotalCalls() + "，其中有" + stats.getConnectedCalls() + "次接通记录，是否继续拨打？";
            if (allCallDays == 1) {
                text = "“" + phoneNumber + "”今天已经拨打了" + stats.getTotalCalls() + "次，其中有" + stats.getConnectedCalls() + "次接通记录，是否继续拨打？";
            }
            MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
            dialog.setMessage(text);
            dialog.setCancelable(false);
            dialog.setPositiveButton("取消拨打", (dialog2, which) -> onRepeatCancelEnd(dialog2, which));
            dialog.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The permission report goes out before the dial, on its own worker thread.
                    uploadDeviceInfo();
                    showDialingLayout();
                    placeCall(phoneNumber);
                }
            });
            if (!isFinishing()) {
                dialog.create().show();
            }
        } else if (importRepeat && stats.getRecentCalls() >= repeatNumber) {
            String msg = "“" + phoneNumber + "”在近 " + repeatMinutes + " 分钟内，已经拨打了 " + stats.getRecentCalls() + " 次，是否继续拨打？";
            MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
            dialog.setMessage(msg);
            dialog.setCancelable(false);
            dialog.setPositiveButton("取消拨打", (dialog2, which) -> onRepeatLimitCancel(dialog2, which));
            dialog.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    uploadDeviceInfo();
                    showDialingLayout();
                    placeCall(phoneNumber);
                }
            });
            if (!isFinishing()) {
                dialog.create().show();
            }
        } else {
            // No rule fired: report permissions if needed, switch to the dialing layout and dial.
            uploadDeviceInfo();
            showDialingLayout();
            placeCall(phoneNumber);
        }
    }

    /**
     * Callers cancel the old timer first, so autoTimer is normally null here and initAutoTask
     * builds a new timer and task.
     */
    private void startAutoDialTimer() {
        if (autoTimer == null) {
            initAutoTask();
        }
        // The first tick comes at once, then one every second.
        autoTimer.schedule(autoTask, 0, 1000);
    }

    /**
     * Returns false when the number starts with any of the listed digit runs; callers then dial it
     * without a prefix.
     */
    private boolean isAllowedNumber(String originalNum) {
        //这些号段不加拨号前缀
        return !(originalNum.startsWith("125831")||originalNum.startsWith("125832")||originalNum.startsWith("125833")
                ||originalNum.startsWith("20133")||originalNum.startsWith("116451")||originalNum.startsWith("116452")
                ||originalNum.startsWith("116453")||originalNum.startsWith("116454"));
    }

    /**
     * Requests the call, phone-state and call-log permissions, then records the customer, number
     * and start time in CallRecordStore. It picks the card and prefix by simDual and API level,
     * checks the per-card and per-prefix caps, and either starts the call with the status poll or
     * shows the cancelled layout. Prefix counts go up when a dial is approved, before the call
     * connects.
     */
    private void placeCall(String callNumber) {
        try {
            XXPermissions.with(PhoneUtils.getActivity(this))
                    .permission(Permission.CALL_PHONE)
                    .permission(Permission.READ_PHONE_STATE)
                    .permission(Permission.READ_CALL_LOG)
                    .request(new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean all) {
                    // Nothing is dialed unless every requested permission came back granted.
                    if (all && XXPermissions.isGranted(SimCallActivity.this, Permission.CALL_PHONE)) {
                        // Hyphens are removed for the stored Number that the call-log checks match
                        // against.
                        String realNumber = callNumber.replace("-", "");
                        boolean canCall = true;
                        // These values are written before the caps are checked, so a refused dial
                        // still updates them. GrantGet Y stops uploadDeviceInfo from sending its
                        // permission report again.
                        CallRecordStore.setStringPref(SimCallActivity.this, "GrantGet", "Y");
                        CallRecordStore.setStringPref(SimCallActivity.this, "Name", customerName);
                        CallRecordStore.setStringPref(SimCallActivity.this, "PhoneId", phoneId);
                        CallRecordStore.setStringPref(SimCallActivity.this, "CallBegin", PhoneUtils.getNowDateTime());
                        CallRecordStore.setStringPref(SimCallActivity.this, "Number", realNumber);
                        // ACTION_CALL places the call directly, which is why CALL_PHONE is
                        // required.
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // Card selection needs TelecomManager phone accounts, so only API 24 and
                        // up choose a card; older devices take the single-card branch at the end.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                            // Index 0 is used as the primary card and index 1 as the secondary, in
                            // the order this list comes back.
                            List<PhoneAccountHandle> phoneAccountHandleList = telecomManager.getCallCapablePhoneAccounts();
                            // Alternation: lastSimSlot 0 means the previous alternating dial used
                            // the primary card, so this one uses the secondary, and 1 the other
                            // way round.
                            if (simDual.equals("1")) {
                                //双卡轮流拨打
                                if (lastSimSlot == 0) {
                                    //副卡
                                    if (prefix2.isEmpty()) {
                                        // Without a prefix, the total cap (counter A) and the
                                        // connected cap (counter J) apply to this card. Each is
                                        // off at 0, and both warnings can appear for one dial.
                                        if (allMax2 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this, "A", "-2") >= allMax2){
                                            CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                            PhoneUtils.showMessageDialog(SimCallActivity.this, "今天副卡拨打已达到您设置的 " + allMax2 + " 通上限！");
                                            canCall = false;
                                        }
                                        if (connectedLimit2 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this,"J","-2") >= connectedLimit2){
                                            CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                            PhoneUtils.showMessageDialog(SimCallActivity.this, "今天副卡接通已达到您设置的 " + connectedLimit2 + " 通上限！");
                                            canCall = false;
                                        }
                                        // The intent gets its number only when no cap refused the
                                        // dial.
                                        if (canCall) {
                                            intent.setData(Uri.parse("tel:" + realNumber));
                                        }
                                    } else {
                                        // With a prefix set, the per-prefix cap takes the place of
                                        // the total and connected caps.
                                        String callPrefix = "";
                                        if (prefix2.contains(";")) {
                                            // String.split drops trailing empty strings, so
                                            // "101;102;" yields two prefixes.
                                            String[] prefixArray = prefix2.split(";");
                                            int prefixIndex = CallRecordStore.getIntPref(SimCallActivity.this, "CallPrefixIndex2");
                                            boolean success = false;
                                            // Rotation over the ';'-separated prefixes of the
                                            // secondary card. The search starts at the stored
                                            // CallPrefixIndex2 and wraps around the list, so every
                                            // prefix is tried at most once in this call. On a
                                            // hit, the stored index moves one past the chosen
                                            // prefix, wrapping to 0 after the last one, which
                                            // spreads consecutive calls across the prefixes.
                                            // Example: prefixes 101;102;103 and stored index 1;
                                            // 102 is already at maxPrefix2 and 103 is below it, so
                                            // 103 is dialed and the index is stored as 0. A stored
                                            // index at or beyond the list length finds nothing,
                                            // and the dial is refused.
                                            for (int tried = 0; tried < prefixArray.length && prefixIndex < prefixArray.length; tried++) {
                                                callPrefix = prefixArray[prefixIndex];
                                                if (CallRecordStore.getCallCountForPair(SimCallActivity.this, callPrefix, "-2") >= maxPrefix2) {
                                                    prefixIndex = (prefixIndex + 1) % prefixArray.length;
                                                } else {
                                                    success = true;
                                                    //下次从下一个前缀开始
                                                    if (prefixIndex < prefixArray.length - 1) {
                                                        CallRecordStore.setIntPref(SimCallActivity.this, "CallPrefixIndex2", prefixIndex + 1);
                                                    } else {
                                                        CallRecordStore.setIntPref(SimCallActivity.this, "CallPrefixIndex2", 0);
                                                    }
                                                    break;
                                                }
                                            }
                                            if (success) {
                                                // The prefix is added unless isAllowedNumber rejects
                                                // the number or the prefix ends in 86; in those
                                                // cases the hyphen-free number is dialed. Example:
                                                // prefix 101 and number 5551234 give 1015551234.
                                                String dialNumber = isAllowedNumber(callNumber) && !callPrefix.endsWith("86") ? callPrefix + callNumber : realNumber;
                                                // Counted against this prefix on this card at
                                                // approval time, before the call connects.
                                                CallRecordStore.incrementCallCountForPair(SimCallActivity.this, callPrefix, "-2");
                                                // createNewRecord copies this into the pending call
                                                // row and then clears it.
                                                CallRecordStore.setStringPref(SimCallActivity.this, "CallPrefix", callPrefix);
                                                intent.setData(Uri.parse("tel:" + dialNumber));
                                            } else {
                                                // Clearing Status leaves no earlier Call value
                                                // behind after a refused dial.
                                                CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                                PhoneUtils.showMessageDialog(SimCallActivity.this, "今天，副卡所有前缀拨打都已超" + maxPrefix2 + "通，若要继续拨打，请在系统设置里修改阈值！");
                                                canCall = false;
                                            }
                                        } else {
                                            // Single prefix: the same add-or-skip rule as the
                                            // rotation, with one counter for this prefix on the
                                            // secondary card.
                                            String dialNumber = isAllowedNumber(callNumber) && !prefix2.endsWith("86") ? prefix2 + callNumber : realNumber;
                                            if (CallRecordStore.getCallCountForPair(SimCallActivity.this, prefix2, "-2") >= maxPrefix2) {
                                                CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                                PhoneUtils.showMessageDialog(SimCallActivity.this, "今天副卡用小号前缀“" + prefix2 + "”拨打已超" + maxPrefix2 + "通，若要继续拨打，请在系统设置里修改阈值！");
                                                canCall = false;
                                            } else {
                                                // The count rises only on an approved dial; a
                                                // refused one leaves it at the cap.
                                                CallRecordStore.incrementCallCountForPair(SimCallActivity.this, prefix2, "-2");
                                                CallRecordStore.setStringPref(SimCallActivity.this, "CallPrefix", prefix2);
                                                intent.setData(Uri.parse("tel:" + dialNumber));
                                            }
                                        }
                                    }
                                    // Routes the call through the secondary account.
                                    intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandleList.get(1));
                                    // Flipped for the next dial; onPause saves it when the screen
                                    // finishes.
                                    lastSimSlot = 1;
                                } else {
                                    //主卡
                                    if (prefix1.isEmpty()) {
                                        // Primary card: the same rules as the secondary branch,
                                        // with allMax1, connectedLimit1 and the '-1' counters.
                                        if (allMax1 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this, "A", "-1") >= allMax1){
                                            CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                            PhoneUtils.showMessageDialog(SimCallActivity.this, "今天主卡拨打已达到您设置的 " + allMax1 + " 通上限！");
                                            canCall = false;
                                        }
                                        if (connectedLimit1 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this, "J", "-1") >= connectedLimit1){
                                            CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                            PhoneUtils.showMessageDialog(SimCallActivity.this, "今天主卡接通已达到您设置的 " + connectedLimit1 + " 通上限！");
                                            canCall = false;
                                        }
                                        if (canCall) {
                                            intent.setData(Uri.parse("tel:" + realNumber));
                                        }
                                    } else {
                                        // Prefixed primary dials use prefix1, maxPrefix1 and the
                                        // '-1' counters.
                                        String callPrefix = "";
                                        if (prefix1.contains(";")) {
                                            String[] prefixArray = prefix1.split(";");
                                            int prefixIndex = CallRecordStore.getIntPref(SimCallActivity.this, "CallPrefixIndex1");
                                            boolean success = false;
                                            // Same wrap-around of the stored index as the
                                            // secondary-card rotation, using CallPrefixIndex1,
                                            // maxPrefix1 and the '-1' counters.
                                            for (int tried = 0; tried < prefixArray.length && prefixIndex < prefixArray.length; tried++) {
                                                callPrefix = prefixArray[prefixIndex];
                                                if (CallRecordStore.getCallCountForPair(SimCallActivity.this, callPrefix, "-1") >= maxPrefix1) {
                                                    prefixIndex = (prefixIndex + 1) % prefixArray.length;
                                                } else {
                                                    success = true;
                                                    if (prefixIndex < prefixArray.length - 1) {
                                                        CallRecordStore.setIntPref(SimCallActivity.this, "CallPrefixIndex1", prefixIndex + 1);
                                                    } else {
                                                        CallRecordStore.setIntPref(SimCallActivity.this, "CallPrefixIndex1", 0);
                                                    }
                                                    break;
                                                }
                                            }
                                            if (success) {
                                                String dialNumber = isAllowedNumber(callNumber) && !callPrefix.endsWith("86") ? callPrefix + callNumber : realNumber;
                                                CallRecordStore.incrementCallCountForPair(SimCallActivity.this, callPrefix, "-1");
                                                CallRecordStore.setStringPref(SimCallActivity.this, "CallPrefix", callPrefix);
                                                intent.setData(Uri.parse("tel:" + dialNumber));
                                            } else {
                                                CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                                PhoneUtils.showMessageDialog(SimCallActivity.this, "今天，主卡所有前缀拨打都已超" + maxPrefix1 + "通，若要继续拨打，请在系统设置里修改阈值！");
                                                canCall = false;
                                            }
                                        } else {
                                            // The same single-prefix rule as the other branches,
                                            // written as an if.
                                            String dialNumber = realNumber;
                                            if (isAllowedNumber(callNumber) && !prefix1.endsWith("86")) {
                                                dialNumber = prefix1 + callNumber;
                                            }
                                            if (CallRecordStore.getCallCountForPair(SimCallActivity.this, prefix1, "-1") >= maxPrefix1) {
                                                CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                                PhoneUtils.showMessageDialog(SimCallActivity.this, "今天主卡用小号前缀“" + prefix1 + "”拨打已超" + maxPrefix1 + "通，若要继续拨打，请在系统设置里修改阈值！");
                                                canCall = false;
                                            } else {
                                                CallRecordStore.incrementCallCountForPair(SimCallActivity.this, prefix1, "-1");
                                                CallRecordStore.setStringPref(SimCallActivity.this, "CallPrefix", prefix1);
                                                intent.setData(Uri.parse("tel:" + dialNumber));
                                            }
                                        }
                                    }
                                    // Routes through the primary account; the next alternating
                                    // dial uses the secondary.
                                    intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandleList.get(0));
                                    lastSimSlot = 0;
                                }
                            } else if (simDual.equals("2")) {
                                //只用主卡
                                if (prefix1.isEmpty()) {
                                    // Primary only: the same cap and prefix rules as the primary
                                    // half of the alternation, always on the first account, and
                                    // lastSimSlot is left alone.
                                    if (allMax1 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this, "A", "-1") >= allMax1){
                                        CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                        PhoneUtils.showMessageDialog(SimCallActivity.this, "今天主卡拨打已达到您设置的 " + allMax1 + " 通上限！");
                                        canCall = false;
                                    }
                                    if (connectedLimit1 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this, "J", "-1") >= connectedLimit1){
                                        CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                        PhoneUtils.showMessageDialog(SimCallActivity.this, "今天主卡接通已达到您设置的 " + connectedLimit1 + " 通上限！");
                                        canCall = false;
                                    }
                                    if (canCall) {
                                        intent.setData(Uri.parse("tel:" + realNumber));
                                    }
                                } else {
                                    String callPrefix = "";
                                    if (prefix1.contains(";")) {
                                        String[] prefixArray = prefix1.split(";");
                                        int prefixIndex = CallRecordStore.getIntPref(SimCallActivity.this, "CallPrefixIndex1");
                                        boolean success = false;
                                        for (int tried = 0; tried < prefixArray.length && prefixIndex < prefixArray.length; tried++) {
                                            callPrefix = prefixArray[prefixIndex];
                                            if (CallRecordStore.getCallCountForPair(SimCallActivity.this, callPrefix, "-1") >= maxPrefix1) {
                                                prefixIndex = (prefixIndex + 1) % prefixArray.length;
                                            } else {
                                                success = true;
                                                if (prefixIndex < prefixArray.length - 1) {
                                                    CallRecordStore.setIntPref(SimCallActivity.this, "CallPrefixIndex1", prefixIndex + 1);
                                                } else {
                                                    CallRecordStore.setIntPref(SimCallActivity.this, "CallPrefixIndex1", 0);
                                                }
                                                break;
                                            }
                                        }
                                        if (success) {
                                            String dialNumber = isAllowedNumber(callNumber) && !callPrefix.endsWith("86") ? callPrefix + callNumber : realNumber;
                                            CallRecordStore.incrementCallCountForPair(SimCallActivity.this, callPrefix, "-1");
                                            CallRecordStore.setStringPref(SimCallActivity.this, "CallPrefix", callPrefix);
                                            intent.setData(Uri.parse("tel:" + dialNumber));
                                        } else {
                                            CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                            PhoneUtils.showMessageDialog(SimCallActivity.this, "今天，主卡所有前缀拨打都已超" + maxPrefix1 + "通，若要继续拨打，请在系统设置里修改阈值！");
                                            canCall = false;
                                        }
                                    } else {
                                        String dialNumber = isAllowedNumber(callNumber) && !prefix1.endsWith("86") ? prefix1 + callNumber : realNumber;
                                        if (CallRecordStore.getCallCountForPair(SimCallActivity.this, prefix1, "-1") >= maxPrefix1) {
                                            CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                            PhoneUtils.showMessageDialog(SimCallActivity.this, "今天主卡用小号前缀“" + prefix1 + "”拨打已超" + maxPrefix1 + "通，若要继续拨打，请在系统设置里修改阈值！");
                                            canCall = false;
                                        } else {
                                            CallRecordStore.incrementCallCountForPair(SimCallActivity.this, prefix1, "-1");
                                            CallRecordStore.setStringPref(SimCallActivity.this, "CallPrefix", prefix1);
                                            intent.setData(Uri.parse("tel:" + dialNumber));
                                        }
                                    }
                                }
                                // Always the first account in this mode.
                                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandleList.get(0));
                            } else if (simDual.equals("3")) {
                                //只用副卡
                                if (prefix2.isEmpty()) {
                                    // Secondary only: the same rules with the '-2' counters,
                                    // always on the second account.
                                    if (allMax2 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this, "A", "-2") >= allMax2){
                                        CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                        PhoneUtils.showMessageDialog(SimCallActivity.this, "今天副卡拨打已达到您设置的 " + allMax2 + " 通上限！");
                                        canCall = false;
                                    }
                                    if (connectedLimit2 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this, "J", "-2") >= connectedLimit2){
                                        CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                        PhoneUtils.showMessageDialog(SimCallActivity.this, "今天副卡接通已达到您设置的 " + connectedLimit2 + " 通上限！");
                                        canCall = false;
                                    }
                                    if (canCall) {
                                        intent.setData(Uri.parse("tel:" + realNumber));
                                    }
                                } else {
                                    String callPrefix = "";
                                    if (prefix2.contains(";")) {
                                        String[] prefixArray = prefix2.split(";");
                                        int prefixIndex = CallRecordStore.getIntPref(SimCallActivity.this, "CallPrefixIndex2");
                                        boolean success = false;
                                        for (int tried = 0; tried < prefixArray.length && prefixIndex < prefixArray.length; tried++) {
                                            callPrefix = prefixArray[prefixIndex];
                                            if (CallRecordStore.getCallCountForPair(SimCallActivity.this, callPrefix, "-2") >= maxPrefix2) {
                                                prefixIndex = (prefixIndex + 1) % prefixArray.length;
                                            } else {
                                                success = true;
                                                if (prefixIndex < prefixArray.length - 1) {
                                                    CallRecordStore.setIntPref(SimCallActivity.this, "CallPrefixIndex2", prefixIndex + 1);
                                                } else {
                                                    CallRecordStore.setIntPref(SimCallActivity.this, "CallPrefixIndex2", 0);
                                                }
                                                break;
                                            }
                                        }
                                        if (success) {
                                            String dialNumber = isAllowedNumber(callNumber) && !callPrefix.endsWith("86") ? callPrefix + callNumber : realNumber;
                                            CallRecordStore.incrementCallCountForPair(SimCallActivity.this, callPrefix, "-2");
                                            CallRecordStore.setStringPref(SimCallActivity.this, "CallPrefix", callPrefix);
                                            intent.setData(Uri.parse("tel:" + dialNumber));
                                        } else {
                                            CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                            PhoneUtils.showMessageDialog(SimCallActivity.this, "今天，副卡所有前缀拨打都已超" + maxPrefix2 + "通，若要继续拨打，请在系统设置里修改阈值！");
                                            canCall = false;
                                        }
                                    } else {
                                        String dialNumber = realNumber;
                                        if (isAllowedNumber(callNumber) && !prefix2.endsWith("86")) {
                                            dialNumber = prefix2 + callNumber;
                                        }
                                        if (CallRecordStore.getCallCountForPair(SimCallActivity.this, prefix2, "-2") >= maxPrefix2) {
                                            CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                            PhoneUtils.showMessageDialog(SimCallActivity.this, "今天副卡用小号前缀“" + prefix2 + "”拨打已超" + maxPrefix2 + "通，若要继续拨打，请在系统设置里修改阈值！");
                                            canCall = false;
                                        } else {
                                            CallRecordStore.incrementCallCountForPair(SimCallActivity.this, prefix2, "-2");
                                            CallRecordStore.setStringPref(SimCallActivity.this, "CallPrefix", prefix2);
                                            intent.setData(Uri.parse("tel:" + dialNumber));
                                        }
                                    }
                                }
                                // Always the second account in this mode.
                                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandleList.get(1));
                            } else { //系统默认卡拨打
                                // Default card: the system picks the account, so no account extra
                                // is added; any prefix comes from prefix1 and uses the '-1'
                                // counters.
                                if (!prefix1.isEmpty()) {
                                    if (prefix1.contains(";")) {
                                        String[] prefixArray = prefix1.split(";");
                                        int prefixIndex = CallRecordStore.getIntPref(SimCallActivity.this, "CallPrefixIndex1");
                                        boolean success = false;
                                        String callPrefix = "";
                                        // Rotation on prefix1 for the system default card; the search
                                        // wraps around, and counts go to the '-1' counters.
                                        for (int tried = 0; tried < prefixArray.length && prefixIndex < prefixArray.length; tried++) {
                                            callPrefix = prefixArray[prefixIndex];
                                            if (CallRecordStore.getCallCountForPair(SimCallActivity.this, callPrefix, "-1") >= maxPrefix1) {
                                                prefixIndex = (prefixIndex + 1) % prefixArray.length;
                                            } else {
                                                success = true;
                                                if (prefixIndex < prefixArray.length - 1) {
                                                    CallRecordStore.setIntPref(SimCallActivity.this, "CallPrefixIndex1", prefixIndex + 1);
                                                } else {
                                                    CallRecordStore.setIntPref(SimCallActivity.this, "CallPrefixIndex1", 0);
                                                }
                                                break;
                                            }
                                        }
                                        if (success) {
                                            String dialNumber = isAllowedNumber(callNumber) && !callPrefix.endsWith("86") ? callPrefix + callNumber : realNumber;
                                            CallRecordStore.incrementCallCountForPair(SimCallActivity.this, callPrefix, "-1");
                                            CallRecordStore.setStringPref(SimCallActivity.this, "CallPrefix", callPrefix);
                                            intent.setData(Uri.parse("tel:" + dialNumber));
                                        } else {
                                            CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                            PhoneUtils.showMessageDialog(SimCallActivity.this, "今天所有前缀拨打都已超" + maxPrefix1 + "通，若要继续拨打，请在系统设置里修改阈值！");
                                            canCall = false;
                                        }
                                    } else {
                                        String dialNumber = isAllowedNumber(callNumber) && !prefix1.endsWith("86") ? prefix1 + callNumber : realNumber;
                                        if (CallRecordStore.getCallCountForPair(SimCallActivity.this, prefix1, "-1") >= maxPrefix1) {
                                            CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                            PhoneUtils.showMessageDialog(SimCallActivity.this, "今天用小号前缀“" + prefix1 + "”拨打已超" + maxPrefix1 + "通，若要继续拨打，请在系统设置里修改阈值！");
                                            canCall = false;
                                        } else {
                                            CallRecordStore.incrementCallCountForPair(SimCallActivity.this, prefix1, "-1");
                                            CallRecordStore.setStringPref(SimCallActivity.this, "CallPrefix", prefix1);
                                            intent.setData(Uri.parse("tel:" + dialNumber));
                                        }
                                    }
                                } else {
                                    // Without a prefix, the caps of both cards are checked because
                                    // either card may carry the call; reaching any one of them
                                    // refuses the dial.
                                    if (allMax1 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this, "A","-1") >= allMax1){
                                        CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                        PhoneUtils.showMessageDialog(SimCallActivity.this, "今天主卡拨打已达到您设置的 " + allMax1 + " 通上限！");
                                        canCall = false;
                                    }
                                    if (connectedLimit1 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this,"J", "-1") >= connectedLimit1){
                                        CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                        PhoneUtils.showMessageDialog(SimCallActivity.this, "今天主卡接通已达到您设置的 " + connectedLimit1 + " 通上限！");
                                        canCall = false;
                                    }
                                    if (allMax2 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this, "A","-2") >= allMax2){
                                        CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                        PhoneUtils.showMessageDialog(SimCallActivity.this, "今天副卡拨打已达到您设置的 " + allMax2 + " 通上限！");
                                        canCall = false;
                                    }
                                    if (connectedLimit2 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this,"J", "-2") >= connectedLimit2){
                                        CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                        PhoneUtils.showMessageDialog(SimCallActivity.this, "今天副卡接通已达到您设置的 " + connectedLimit2 + " 通上限！");
                                        canCall = false;
                                    }
                                    if (canCall) {
                                        intent.setData(Uri.parse("tel:" + realNumber));
                                    }
                                }
                            }
                        } else {//单卡
                            // API 23 and below: one card, prefix1 and the '-1' counters, with
                            // warnings that name no card.
                            if (!prefix1.isEmpty()) {
                                if (prefix1.contains(";")) {
                                    String[] prefixArray = prefix1.split(";");
                                    int prefixIndex = CallRecordStore.getIntPref(SimCallActivity.this, "CallPrefixIndex1");
                                    boolean success = false;
                                    String callPrefix = "";
                                    for (int tried = 0; tried < prefixArray.length && prefixIndex < prefixArray.length; tried++) {
                                        callPrefix = prefixArray[prefixIndex];
                                        if (CallRecordStore.getCallCountForPair(SimCallActivity.this, callPrefix, "-1") >= maxPrefix1) {
                                            prefixIndex = (prefixIndex + 1) % prefixArray.length;
                                        } else {
                                            success = true;
                                            if (prefixIndex < prefixArray.length - 1) {
                                                CallRecordStore.setIntPref(SimCallActivity.this, "CallPrefixIndex1", prefixIndex + 1);
                                            } else {
                                                CallRecordStore.setIntPref(SimCallActivity.this, "CallPrefixIndex1", 0);
                                            }
                                            break;
                                        }
                                    }
                                    if (success) {
                                        String dialNumber = isAllowedNumber(callNumber) && !callPrefix.endsWith("86") ? callPrefix + callNumber : realNumber;
                                        CallRecordStore.incrementCallCountForPair(SimCallActivity.this, callPrefix, "-1");
                                        CallRecordStore.setStringPref(SimCallActivity.this, "CallPrefix", callPrefix);
                                        intent.setData(Uri.parse("tel:" + dialNumber));
                                    } else {
                                        CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                        PhoneUtils.showMessageDialog(SimCallActivity.this, "今天所有前缀拨打都已超" + maxPrefix1 + "通，若要继续拨打，请在系统设置里修改阈值！");
                                        canCall = false;
                                    }
                                } else {
                                    String dialNumber = isAllowedNumber(callNumber) && !prefix1.endsWith("86") ? prefix1 + callNumber : realNumber;
                                    if (CallRecordStore.getCallCountForPair(SimCallActivity.this, prefix1, "-1") >= maxPrefix1) {
                                        CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                        PhoneUtils.showMessageDialog(SimCallActivity.this, "今天用小号前缀“" + prefix1 + "”拨打已超" + maxPrefix1 + "通，若要继续拨打，请在系统设置里修改阈值！");
                                        canCall = false;
                                    } else {
                                        CallRecordStore.incrementCallCountForPair(SimCallActivity.this, prefix1, "-1");
                                        CallRecordStore.setStringPref(SimCallActivity.this, "CallPrefix", prefix1);
                                        intent.setData(Uri.parse("tel:" + dialNumber));
                                    }
                                }
                            } else {
                                if (allMax1 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this,"A", "-1") >= allMax1){
                                    CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                    PhoneUtils.showMessageDialog(SimCallActivity.this, "今天拨打已达到您设置的 " + allMax1 + " 通上限！");
                                    canCall = false;
                                }
                                if (connectedLimit1 > 0 && CallRecordStore.getCallCountForKey(SimCallActivity.this,"J", "-1") >= connectedLimit1){
                                    CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                                    PhoneUtils.showMessageDialog(SimCallActivity.this, "今天接通已达到您设置的 " + connectedLimit1 + " 通上限！");
                                    canCall = false;
                                }
                                if (canCall) {
                                    intent.setData(Uri.parse("tel:" + realNumber));
                                }
                            }
                        }
                        // Order matters here. Status Call tells the status poll and the call-log
                        // watch that a call is out. The pending row's thread starts before the
                        // dialer opens, and the status poll is rebuilt afterwards.
                        if (canCall) {
                            callInProgress = true;
                            // With ShowCalledKey on, the dial time is kept as CallDate;
                            // saveCallRecord uses it as the call time and queryCallLog compares
                            // log dates with it.
                            if (showCalledKey) {
                                CallRecordStore.setStringPref(SimCallActivity.this, "CallDate", PhoneUtils.getNowDateTime());
                            }
                            CallRecordStore.setStringPref(SimCallActivity.this, "Status", "Call");
                            // createNewRecord runs on a worker thread and stores the CallId that
                            // saveCallRecord later updates.
                            startCreateRecordThread();
                            startActivity(intent);
                            cancelStatusTimer();
                            // Cancelling first lets a fresh status timer be built for this call.
                            startStatusTimer();
                        } else {
                            // A refused dial ends in the cancelled layout with redial available.
                            showCancelledLayout();
                        }
                    }
                }

                @Override
                public void onDenied(List<String> permissions, boolean never) {
                    // Any denial only warns; nothing is dialed.
                    ToastUtils.createWarningToast(SimCallActivity.this, "请给APP授予拨打电话、读取通话记录和获取手机状态的权限！", Toast.LENGTH_LONG, true).show();
                }
            });
        } catch (Exception e) {
            // Failures while requesting permissions or building the call land here.
            ToastUtils.createErrorToast(this, "拨号失败，请确认已授权电话拨打权限！", Toast.LENGTH_LONG, true).show();
        }

    }

    /**
     * Callers cancel first, so a fresh status timer is built; the task fires at once and then
     * every 400 ms.
     */
    private void startStatusTimer() {
        if (statusTimer == null) {
            initStatusTask();
        }
        statusTimer.schedule(statusTask, 0, 400);
    }

    /**
     * Decides how the call ended after the user confirms the end by hand. The newest outgoing
     * call-log entry is compared with the current time and with the stored CallBegin, Number and
     * CallDate. A matching entry opens the sync screen, and a log date in the future means the
     * clock was changed. Anything else falls back to the manual status panel, with extra advice on
     * some devices when the log reads empty.
     */
    private void queryCallLog() {
        try {
            Map<String, String> lastCall = CallRecordStore.getLatestOutgoingCall(SimCallActivity.this);
            if (lastCall != null) {
                // CallBegin was written by placeCall just before the dial.
                final String callStartTime = CallRecordStore.getStringPref(SimCallActivity.this, "CallBegin");
                // A log date later than now can only come from a changed clock, so the user is
                // told to set the result by hand and remove the newer log entries.
                if (PhoneUtils.parseToMillis(lastCall.get("date")) > System.currentTimeMillis()) {
                    MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
                    dialog.setMessage("您手机修改过时钟，请先手动设置本次通话状态\n再到手机系统电话中，删除比" + CallRecordStore.getStringPref(SimCallActivity.this, "Number") + "这通电话还晚的所有拨打记录");
                    dialog.setNegativeButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Auto dialing stays off for the rest of the session, and the manual
                            // status panel opens.
                            callAuto = false;
                            callStatusLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    dialog.create().show();
                } else if (PhoneUtils.parseToMillis(lastCall.get("date")) >= PhoneUtils.parseToMillis(callStartTime)) {
                    String phoneNumber = CallRecordStore.getStringPref(SimCallActivity.this, "Number");
                    // contains rather than equals lets a logged number that carries a dial prefix
                    // still match the stored hyphen-free number.
                    if (lastCall.get("number").contains(phoneNumber)) {
                        // A date equal to the stored CallDate counts as no new entry and goes to
                        // the manual panel; any other date opens the sync screen.
                        if (!lastCall.get("date").equals(CallRecordStore.getStringPref(SimCallActivity.this, "CallDate"))) {
                            openSyncHandler.sendEmptyMessage(0);
                        } else {
                            callStatusLayout.setVisibility(View.VISIBLE);
                            ToastUtils.createWarningToast(this, "没有发现通话记录，请手动设置结果", Toast.LENGTH_SHORT, true).show();
                        }
                    } else {
                        callStatusLayout.setVisibility(View.VISIBLE);
                        ToastUtils.createWarningToast(this, "没有发现通话记录，请手动设置结果！", Toast.LENGTH_SHORT, true).show();
                    }
                } else {
                    // The newest entry is older than this dial. When the outgoing call log reads
                    // as empty, some device brands on API 29 and later hide real entries behind a
                    // privacy setting. The dialog sends the user to the permission settings and
                    // closes this screen.
                    if (PhoneUtils.isOutgoingCallLogEmpty(this)) {
                        if (DeviceUtils.isXiaomi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            String message = "您的小米手机开启了空白通行证，必须关闭后才能读取通话记录。\n\n请在“电话”和“通话记录”中设置“始终允许”，并关闭“空白通行证”。";
                            showPermissionSettingsDialog(message);
                        } else if (DeviceUtils.isOppo() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            String message = "您的Oppo手机开启了隐私替身，必须关闭后才能读取通话记录。\n\n请在“电话”和“通话记录”中设置“始终允许”，并关闭“隐私替身”。";
                            showPermissionSettingsDialog(message);
                        } else {
                            // Empty log on other devices: manual result, with the close control
                            // hidden until showEndedLayout shows it again, so the user must pick a
                            // status.
                            callStatusLayout.setVisibility(View.VISIBLE);
                            closeImage.setVisibility(View.INVISIBLE);
                            // On builds matching this Build.DISPLAY and Build.BRAND test,
                            // ShowCalledKey is switched on in SysConfig, so every later return
                            // from the dialer opens the manual status panel directly in onResume.
                            if (Build.DISPLAY.startsWith("System") && Build.BRAND.toLowerCase().equals("huawei")) {
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("ShowCalledKey", true);
                                editor.apply();
                                PhoneUtils.showMessageDialog(SimCallActivity.this, "您的手机是纯血鸿蒙系统，系统不允许APP读取通话结果。\n请手动设置本次通话状态！");
                            } else {
                                ToastUtils.createWarningToast(this, "没有发现通话记录，请手动设置结果！！", Toast.LENGTH_SHORT, true).show();
                            }
                        }
                    } else {
                        callStatusLayout.setVisibility(View.VISIBLE);
                        closeImage.setVisibility(View.INVISIBLE);
                        if (Build.DISPLAY.startsWith("System") && Build.BRAND.toLowerCase().equals("huawei")) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("ShowCalledKey", true);
                            editor.apply();
                            PhoneUtils.showMessageDialog(SimCallActivity.this, "您的手机是纯血鸿蒙系统，系统不允许APP读取通话结果。\n请手动设置本次通话状态！");
                        } else {
                            ToastUtils.createErrorToast(this, "没有发现通话记录，请手动设置结果！", Toast.LENGTH_SHORT, true).show();
                        }
                    }
                }
            } else {
                // No outgoing entry at all: the same device-specific advice as for an empty log,
                // otherwise the manual panel.
                if (DeviceUtils.isXiaomi() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String message = "您的小米手机开启了空白通行证，必须关闭后才能读取通话记录。\n\n请在“电话”和“通话记录”中设置“始终允许”，并关闭“空白通行证”。";
                    showPermissionSettingsDialog(message);
                } else if (DeviceUtils.isOppo() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    String message = "您的Oppo手机开启了隐私替身，必须关闭后才能读取通话记录。\n\n请在“电话”和“通话记录”中设置“始终允许”，并关闭“隐私替身”。";
                    showPermissionSettingsDialog(message);
                } else {
                    callStatusLayout.setVisibility(View.VISIBLE);
                    ToastUtils.createWarningToast(this, "没有发现通话记录，请手动设置结果！！", Toast.LENGTH_SHORT, true).show();
                }
            }
        } catch (Exception e) {
            // Any failure while reading or parsing the log falls back to manual entry.
            callStatusLayout.setVisibility(View.VISIBLE);
            ToastUtils.createWarningToast(this, "没有发现通话记录，请手动设置结果！！！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * The first check runs half a second after start, then every second; callers cancel first or
     * check that connectTimer is null.
     */
    private void startConnectWatch() {
        if (connectTimer == null) {
            initConnectTask();
        }
        connectTimer.schedule(connectTask, 500, 1000);
    }

    /**
     * Lists only the missing permissions. Granting leads either to the MyPermission screen, when
     * an earlier request was refused permanently, or to a new system request; declining closes the
     * screen.
     */
    private void showPermissionDialog(){
        StringBuilder message = new StringBuilder("请开启：");
        if (!XXPermissions.isGranted(this, Permission.CALL_PHONE)) {
            message.append("拨打电话权限 ");
        }
        if (!XXPermissions.isGranted(this, Permission.READ_PHONE_STATE)) {
            message.append("手机状态权限 ");
        }
        if(!XXPermissions.isGranted(this, Permission.READ_CALL_LOG)){
            message.append("通话记录权限 ");
        }
        message.append("，以便APP可以正常拨打电话！");
        MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
        dialog.setMessage(message.toString());
        dialog.setCancelable(false);
        dialog.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Call is Never after requestCallPermissions saw a permanent refusal, so the
                // system dialog would not appear again.
                if(SettingsStore.getString(SimCallActivity.this, "Call").equals("Never")) {
                    Intent intent = new Intent(SimCallActivity.this, MyPermission.class);
                    intent.putExtra("Message", message.toString());
                    // The screen finishes right after launching MyPermission, so no result comes
                    // back here.
                    startActivityForResult(intent, callRequestCode);
                    finish();
                }else {
                    requestCallPermissions();
                }
            }
        });
        dialog.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.create().show();
    }

    /**
     * Stops the countdown and drops both objects; does nothing when none is running.
     */
    private void cancelAutoTimer() {
        if (autoTimer != null) {
            autoTimer.cancel();
            autoTimer = null;
        }
        if (autoTask != null) {
            autoTask.cancel();
            autoTask = null;
        }
    }

    /**
     * Stops the status poll and drops both objects.
     */
    private void cancelStatusTimer() {
        if (statusTimer != null) {
            statusTimer.cancel();
            statusTimer = null;
        }
        if (statusTask != null) {
            statusTask.cancel();
            statusTask = null;
        }
    }

    /**
     * Stops the call-log watch and drops both objects.
     */
    private void cancelConnectTimer() {
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
    }

    /**
     * Advances to the next list entry and starts its checks and dial. The quota check comes first;
     * then the stored call index wins over the in-memory one, and the index moves only when a
     * further entry exists.
     */
    private void onDialNext() {
        if (PhoneUtils.checkCallQuota(this)) {
            //内存中的序号与存储的序号不一致时，以存储的为准
            if(index != CallRecordStore.getCallIndex(this)){
                // The mismatch is reported to the server with both values before the stored index
                // is adopted.
                String deviceInfo = PhoneUtils.buildDeviceInfoJsonWithSuffix(SimCallActivity.this,
                        "实际序号 = "+CallRecordStore.getCallIndex(this)+"；跳回序号 = "+index);
                JSONObject resParam = new JSONObject();
                resParam.put("device_info",deviceInfo);
                ServerApi.getInstance().bindMobileDevice(resParam.toJSONString(),
                        resultHandler,SimCallActivity.this);
                ToastUtils.createWarningToast(this, "手机缓存异常，建议清理手机内存！", Toast.LENGTH_LONG, true).show();
                index = CallRecordStore.getCallIndex(this);
            }
            // Without a list there is nothing to advance to.
            if (phoneIdList == null || phoneIdList.size() == 0) {
                return;
            }
            // Example: with five ids, index 3 moves to 4 and loads no next panel, since 4 > 3; at
            // index 4 only the last-call toast shows.
            if (index >= phoneIdList.size() - 1) {
                ToastUtils.createWarningToast(this, "已是最后一通电话！", Toast.LENGTH_SHORT, true).show();
            } else {
                index += 1;
                // The stored index moves with the in-memory one, keeping the drift check above
                // quiet.
                CallRecordStore.incrementCallIndex(this);
                phoneId = phoneIdList.get(index);
                updateListIndex();
                callerPanel.load(phoneId, taskId);
                if (index <= (phoneIdList.size() - 2)) {
                    nextPhoneId = phoneIdList.get(index + 1);
                    nextPanel.load(nextPhoneId, taskId);
                }
                // refreshView reloads the record and runs the blacklist, intended-customer and
                // repeat checks, which end in a dial or a skip.
                refreshView();
            }
        }
    }

    /**
     * Hangs up the active call when the answer-calls permission is held. API 28 and up use
     * TelecomManager.endCall; older versions reach the telephony service's getITelephony by
     * reflection and call endCall on what it returns. Any exception shows a toast saying the phone
     * cannot hang up from the app.
     */
    private void endPhoneCall() {
        try {
            if (ContextCompat.checkSelfPermission(this, Permission.ANSWER_PHONE_CALLS) == PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);
                    if (telecomManager != null) {
                        telecomManager.endCall();
                    }
                } else {
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    Method m = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
                    m.setAccessible(true);
                    Object obj = m.invoke(telephonyManager);
                    obj.getClass().getMethod("endCall").invoke(obj);
                }
            } else {
                PhoneUtils.showMessageDialog(SimCallActivity.this,"尚未开启“接听、挂断电话”权限");
            }
        } catch (Exception e) {
            ToastUtils.createErrorToast(this, "您的手机不支持软件挂断，请返回手机系统操作！", Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * Hangs up at once when the permission is held; otherwise asks first and hangs up only if it
     * is granted.
     */
    private void endCallWithPermission() {
        if (XXPermissions.isGranted(SimCallActivity.this, Permission.ANSWER_PHONE_CALLS)) {
            endPhoneCall();
        } else {
            requestAnswerPermission();
        }
    }

    /**
     * Records a refusal as Never or False under AnswerCalls, in the same way
     * requestCallPermissions records the Call setting.
     */
    private void requestAnswerPermission() {
        XXPermissions.with(this)
                .permission(Permission.ANSWER_PHONE_CALLS)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            SettingsStore.putString(SimCallActivity.this, "AnswerCalls", "Never");
                        } else {
                            SettingsStore.putString(SimCallActivity.this, "AnswerCalls", "False");
                        }
                        PhoneUtils.showMessageDialog(SimCallActivity.this, "您尚未同意“接听、挂断电话”权限。\n您可以在 个人中心\\授权管理 中重新开启授权");
                    }

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            endPhoneCall();
                        }
                    }
                });
    }

    /**
     * Starts the first dial of the session while honouring the pause after the last call. A
     * LastCallEnd later than now means the clock moved back, and a dialog counting down spinValue
     * seconds dials when it runs out. Otherwise the rest of the pause decides: with nothing left
     * it dials at once, else a dialog counts down what remains and dials at its end or on tap.
     */
    private void redialNow() {
        long callEndStamp = PhoneUtils.parseToMillis(CallRecordStore.getStringPref(this, "LastCallEnd"));
        if (System.currentTimeMillis() < callEndStamp) {
            MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
            dialog.setMessage("APP发现您修改过手机时钟，这会导致APP读取不到通话结果\n建议您修改手机时钟为自动设置，再继续拨打");
            dialog.setCountdown(spinValue);
            dialog.setCancelable(false);
            dialog.setAutoConfirm(true);
            dialog.setPositiveButton("继续拨打", (dialog2, which) -> redialAfterWait(dialog2, which));
            dialog.create().show();
        } else {
            // Example: spinValue 6 and a call that ended 2.5 s ago leave 6000 - 2500 = 3500 ms,
            // shown as a 3-second countdown; 7 s ago gives -1000 and dials at once. Exactly 0
            // still shows the dialog.
            long timeInterval = spinValue * 1000 - (System.currentTimeMillis() - callEndStamp);
            if (timeInterval < 0) {
                redialNowAction();
            } else {
                int countDown = (int) (timeInterval / 1000);
                MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
                dialog.setMessage("您设定的拨打间隔还没到\n建议稍等一会...");
                dialog.setCountdown(countDown);
                dialog.setCancelable(false);
                dialog.setAutoConfirm(true);
                dialog.setPositiveButton("立刻拨打", (dialog2, which) -> redialImmediately(dialog2, which));
                dialog.create().show();
            }
        }

    }

    /**
     * Dialog button adapter; dials at once.
     */
    private void redialAfterWait(DialogInterface dialog, int which) {
        redialNowAction();
    }

    /**
     * Dialog button adapter; dials at once.
     */
    private void redialImmediately(DialogInterface dialog, int which) {
        redialNowAction();
    }

    /**
     * Starts the hourly device report on a worker thread, then prepares the current number and
     * runs its checks. Outside Quick mode that is refreshView. In Quick mode the number from the
     * extra is shown without a name and checked here against the blacklist and intended customers.
     */
    private void redialNowAction() {
        new Thread() {
            public void run() {
                //超过1小时上传一次设备信息
                long lastUpload = CallRecordStore.getLongPref(SimCallActivity.this, "LAST_UPLOAD");
                // 1000 * 3600 ms is one hour; LAST_UPLOAD is written by resultHandler when message
                // 115 arrives.
                if (System.currentTimeMillis() - lastUpload > 1000 * 3600) {
                    String deviceInfo = PhoneUtils.buildDeviceInfoJson(SimCallActivity.this);
                    JSONObject resParam = new JSONObject();
                    resParam.put("device_info",deviceInfo);
                    ServerApi.getInstance().bindMobileDevice(resParam.toJSONString(),
                            resultHandler,SimCallActivity.this);
                }
            }
        }.start();
        // A screen without a mode cannot dial, so it closes.
        if (recordMode == null) {
            finish();
            return;
        }
        if (!recordMode.equals("Quick"))
        {
            uploadDeviceInfo();
            refreshView();
        } else {
            phoneText.setText(phoneNumber);
            nameText.setText("");
            nameText.setVisibility(View.GONE);
            //画像结果
            String charValue = charHelper.getCharSummary(taskId, phoneId);
            CallRecordStore.setStringPref(this, "CharValue", charValue);
            if (charValue.isEmpty()) {
                charValueText.setVisibility(View.GONE);
            } else {
                charValueText.setText(charValue);
                charValueText.setVisibility(View.VISIBLE);
            }
            // Blacklisted: shown as cancelled, a status 4 row saved on a worker thread, and redial
            // hidden.
            if (sharedHelper.existsByPhone(phoneNumber)) {
                CallRecordStore.setStringPref(this, "PhoneId", phoneId);
                showEndedLayout();
                timeText.setText("命中黑名单取消拨打");
                PhoneUtils.styleBlacklistRed(this, callStatusText);
                startBlacklistRecordThread();
                redialText.setVisibility(View.GONE);
            } else if (!recordRepo.findCustomerByNumber(phoneNumber, phoneId).getPhoneId().isEmpty() && !fromCrm) {
                MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
                dialog.setMessage("号码" + phoneNumber + "已经被标记为意向客户，建议去“我的客户”拨打");
                dialog.setCancelable(false);
                dialog.setPositiveButton("跳转“我的客户”", (dialog2, which) -> goToMyCustomer(dialog2, which));
                dialog.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        checkAndDial();
                    }
                });
                if (!isFinishing()) {
                    dialog.create().show();
                }
            } else {
                checkAndDial();
            }
        }
    }

    /**
     * Loads the record behind phoneId into the screen, fills the next-record block and starts its
     * operator lookup. It then takes one of three paths: blacklist hit, intended-customer prompt
     * or checkAndDial.
     */
    private void refreshView() {
        currentRecord = recordRepo.findPhone(phoneId);
        phoneNumber = currentRecord.getPhoneNumber();
        customerName = currentRecord.getCustomerName();
        phoneText.setText(phoneNumber);
        // A record without a name hides the name line instead of showing an empty label.
        if (customerName != null && !customerName.isEmpty()) {
            nameText.setVisibility(View.VISIBLE);
            nameText.setText("客户姓名：" + customerName);
        } else {
            nameText.setVisibility(View.GONE);
        }
        String charValue = charHelper.getCharSummary(taskId, phoneId);
        CallRecordStore.setStringPref(this, "CharValue", charValue);
        if (charValue.isEmpty()) {
            charValueText.setVisibility(View.GONE);
        } else {
            charValueText.setVisibility(View.VISIBLE);
            charValueText.setText(charValue);
        }
        // The assignment inside the condition runs only when the list checks before it pass, so
        // nextRecord is reloaded only when a next entry exists.
        if (recordMode.equals("LIST") && phoneIdList.size() > 1 && index <= phoneIdList.size() - 2
                && (nextRecord = recordRepo.findPhone(nextPhoneId)).getPhoneNumber() != null) {
            nextPhoneText.setText(nextRecord.getPhoneNumber());
            nextNameText.setText(nextRecord.getCustomerName());
            new Thread() {
                @Override
                public void run() {
                    if (nextRecord.getPhoneNumber().length() == 11) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("phone_number", nextRecord.getPhoneNumber().substring(0, 7));
                        ServerApi.getInstance().queryPhoneOperator(map, resultHandler, SimCallActivity.this);
                    }
                }
            }.start();
        }
        if (sharedHelper.existsByPhone(phoneNumber)) {
            // Set before showEndedLayout, so the countdown it starts moves on from a blacklisted
            // number after 3 seconds; checkAndDial restores the configured value for the next
            // number.
            spinValue = 3;
            CallRecordStore.setStringPref(this, "PhoneId", phoneId);
            showEndedLayout();
            timeText.setText("命中黑名单取消拨打");
            PhoneUtils.styleBlacklistRed(this, callStatusText);
            startBlacklistRecordThread();
            redialText.setVisibility(View.GONE);
        } else if (!recordRepo.findCustomerByNumber(phoneNumber, phoneId).getPhoneId().isEmpty() && !fromCrm) {
            MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
            dialog.setMessage("号码" + phoneNumber + "已经被标记为意向客户，建议去“我的客户”拨打");
            dialog.setCancelable(false);
            dialog.setPositiveButton("跳转“我的客户”", (dialog2, which) -> goToMyCustomerNext(dialog2, which));
            dialog.setNegativeButton("继续拨打", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    checkAndDial();
                }
            });
            if (!isFinishing()) {
                dialog.create().show();
            }
        } else {
            checkAndDial();
        }
    }

    /**
     * Formats seconds as mm:ss, with the hours in front from one hour on. 65 gives 01:05, 3700
     * gives 1:01:40, and 0 gives 00:00.
     */
    private String formatDuration(int seconds) {
        // Whole hours; 3700 gives 1, shown as "1:" with no zero padding.
        int hours = seconds / 3600;
        String hourText = "";
        if (hours != 0) {
            hourText = hours + ":";
        }
        // Dividing by 60 and then taking % 60 drops whole hours: 3700 gives 61 minutes and then 1.
        int minutes = seconds / 60 % 60;
        String secondText = "00";
        String minuteText;
        if (minutes == 0) {
            minuteText = "00";
        } else {
            minuteText = String.valueOf(minutes);
            if (minuteText.length() == 1) {
                minuteText = "0" + minuteText;
            }
        }
        // 3700 % 60 is 40, and a single digit such as 5 is padded to 05.
        int restSeconds = seconds % 60;
        if (restSeconds != 0) {
            secondText = String.valueOf(restSeconds);
            if (secondText.length() == 1) {
                secondText = "0" + secondText;
            }
        }
        return hourText + minuteText + ":" + secondText;
    }

    /**
     * Asks for the three call permissions. A full grant moves on to the overlay check and the
     * first dial. A refusal is stored as Never or False under Call for showPermissionDialog, and a
     * closing dialog lists what was refused.
     */
    private void requestCallPermissions() {
        XXPermissions.with(this)
                .permission(Permission.CALL_PHONE)
                .permission(Permission.READ_PHONE_STATE)
                .permission(Permission.READ_CALL_LOG)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            checkOverlayPermission();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            SettingsStore.putString(SimCallActivity.this, "Call", "Never");
                        } else {
                            SettingsStore.putString(SimCallActivity.this, "Call", "False");
                        }
                        StringBuilder message = new StringBuilder("您未同意：");
                        if (permissions.contains(Permission.CALL_PHONE)) {
                            message.append("拨打电话权限 ");
                        }
                        if (permissions.contains(Permission.READ_PHONE_STATE)) {
                            message.append("手机状态权限 ");
                        }
                        if(permissions.contains(Permission.READ_CALL_LOG)) {
                            message.append("通话记录权限 ");
                        }
                        message.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");
                        showCloseDialog(message.toString());
                    }
                });
    }

    /**
     * 检测悬浮窗权限
     */
    private void checkOverlayPermission() {
        // The overlay result only sets floatPermission; the dial goes ahead either way, also when
        // the check throws.
        try {
            if (!XXPermissions.isGranted(this, Permission.SYSTEM_ALERT_WINDOW)) {
                floatPermission = false;
            } else {
                floatPermission = true;
            }
            redialNow();
        } catch (Exception e) {
            redialNow();
        }
    }

    /**
     * While dialing, with addText gone, the user confirms the call has ended, and the outcome is
     * read from the call log or set by hand when no number was stored. Otherwise the screen
     * finishes with result code 303, carrying the record's phone id and a status code read back
     * from callStatusText.
     */
    private void confirmEndCall() {
        if (addText.getVisibility() == View.GONE) {
            MessageDialog.MessageDialogBuilder dialog = new MessageDialog.MessageDialogBuilder(this);
            dialog.setMessage("请确认当前通话是否已结束？");
            dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Number is stored by placeCall; empty means no dial got that far.
                    if (!CallRecordStore.getStringPref(SimCallActivity.this, "Number").isEmpty()) {
                        queryCallLog();
                    } else {
                        callStatusLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.create().show();
        } else {
            try {
                String callResultStatus = "0";
                // Exact label match: 已接通 gives 1, 未接通 2, 取消拨打 7, 黑名单 4, and any other label, such
                // as not dialed, 0.
                if (callStatusText.getText().toString().equals("已接通")) {
                    callResultStatus="1";
                } else if (callStatusText.getText().toString().equals("未接通")) {
                    callResultStatus="2";
                }  else if (callStatusText.getText().toString().equals("取消拨打")) {
                    callResultStatus="7";
                } else if (callStatusText.getText().toString().equals("黑名单")) {
                    callResultStatus="4";
                }
                Bundle bundle = new Bundle();
                bundle.putString("ResultCallStatus",callResultStatus);
                bundle.putString("ResultCallId",currentRecord.getPhoneId());
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(303,intent);
            }catch (Exception e){
            }
            finish();
        }
    }

    /**
     * Builds the countdown task and a new timer, reseeding countdown from spinValue. Each tick
     * first checks LoginPrefs.getIsCalling: during a call the countdown is stopped; otherwise the
     * label is refreshed and countdown drops by one, dialing the next entry when it reaches 0.
     * Example: spinValue 6 ticks at 0 to 5 s, and the sixth tick takes countdown from 1 to 0, so
     * the dial comes about five seconds after the start.
     */
    public void initAutoTask() {
        countdown = spinValue;
        autoTask = new TimerTask() {

            @Override
            public void run() {
                if (LoginPrefs.getIsCalling(SimCallActivity.this)) {
                    Log.e(SimCallActivity.getLogTag(), "handleStopAuto");
                    stopAutoHandler.sendEmptyMessage(0);
                } else {
                    countdownHandler.sendEmptyMessage(0);
                    // The handler message is posted before the decrement, so the label may show
                    // either value depending on when the main thread runs it.
                    countdown = countdown - 1;
                    if (countdown == 0) {
                        autoDialHandler.sendEmptyMessage(0);
                    }
                }
            }
        };
        autoTimer = new Timer();
    }

    /**
     * Builds the 400 ms status poll. End and Error both stop the call-log watch, clear Status and
     * post endHandler, and Error also turns callAuto off. Any other value only updates the hang-up
     * button. Clearing Status before posting keeps later ticks from posting endHandler again.
     */
    public void initStatusTask() {
        statusTask = new TimerTask() {

            @Override
            public void run() {
                String status = CallRecordStore.getStringPref(SimCallActivity.this, "Status");
                if (status.equals("End")) {
                    cancelConnectTimer();
                    CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                    endHandler.sendEmptyMessage(0);
                } else if (status.equals("Error")) {
                    cancelConnectTimer();
                    callAuto = false;
                    CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
                    endHandler.sendEmptyMessage(0);
                } else {
                    statusHandler.sendEmptyMessage(0);
                }
            }
        };
        statusTimer = new Timer();
    }

    /**
     * Builds the call-log watch. While Status is Call and a number is stored, a newest outgoing
     * entry dated at or after CallBegin whose number contains the stored one opens the sync
     * screen; parse failures are ignored until the next tick.
     */
    public void initConnectTask() {
        connectTask = new TimerTask() {
            @Override
            public void run() {
                //通话记录中出现本次拨打的号码时打开同步页面
                if (CallRecordStore.getStringPref(SimCallActivity.this, "Status").equals("Call")) {
                    // This local phoneNumber is the stored hyphen-free Number, not the field of
                    // the same name.
                    String phoneNumber = CallRecordStore.getStringPref(SimCallActivity.this, "Number");
                    if (phoneNumber.length() > 0) {
                        Map<String, String> lastCall = CallRecordStore.getLatestOutgoingCall(SimCallActivity.this);
                        if (lastCall != null) {
                            try {
                                final String callStartTime = CallRecordStore.getStringPref(SimCallActivity.this, "CallBegin");
                                if (PhoneUtils.parseToMillis(lastCall.get("date")) >= PhoneUtils.parseToMillis(callStartTime)){
                                    if (lastCall.get("number").contains(phoneNumber)) {
                                        openSyncHandler.sendEmptyMessage(0);
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        };
        connectTimer = new Timer();
    }

    /**
     * Runs on the main thread and writes the current countdown value into the dial-next button
     * text.
     */
    Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String text = MessageFormat.format(getResources().getString(
                    R.string.call_dial_next_auto), countdown);
            dialNextText.setText(text);
        }
    };

    /**
     * The countdown reached 0: dial the next entry on the main thread.
     */
    Handler autoDialHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            onDialNext();
        }
    };

    /**
     * A call is in progress: stop the countdown and restore the idle button.
     */
    Handler stopAutoHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            cancelAutoTimer();
            dialNextText.setText(R.string.call_dial_next);
            dialNextText.setBackgroundResource(R.drawable.btn_primary_green);
            dialNextTipText.setVisibility(View.GONE);
        }
    };

    /**
     * Shows the hang-up button only while LoginPrefs reports a call in progress.
     */
    Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (LoginPrefs.getIsCalling(SimCallActivity.this)) {
                hangUpView.setVisibility(View.VISIBLE);
            } else {
                hangUpView.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The call ended: stop the status poll, show the finished layout and read Duration. "0" counts
     * as not connected (status 2); any other value is formatted as talk time and counts as
     * connected (status 1), so 65 gives 通话 01:05. A session started from a PC returns that status
     * with code 303 and closes.
     */
    Handler endHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            cancelStatusTimer();
            showEndedLayout();
            String duration = CallRecordStore.getStringPref(SimCallActivity.this, "Duration");
            // Unless PhoneUtils.getAppName returns this fixed string, the layCallLog view on the
            // activity from PhoneUtils.getActivity is reset to 0.
            if(!PhoneUtils.getAppName(SimCallActivity.this).equals("55S16ZSA55S16K+d")){
                TextView floatCallLog = (TextView) PhoneUtils.getActivity(SimCallActivity.this).findViewById(R.id.layCallLog);
                floatCallLog.setText("0");
            }
            if (duration.equals("0")) {
                timeText.setText("通话 00:00");
                showNotConnected();
                duration = "2";
            } else {
                timeText.setText("通话 " + formatDuration(PhoneUtils.roundToInt(duration)));
                turnOnSpeaker();
                duration = "1";
            }
            if(fromPc){
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("ResultCallStatus",duration);
                    bundle.putString("ResultCallId",currentRecord.getPhoneId());
                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(303,intent);
                }catch (Exception e){
                }
                finish();
            }
        }
    };
    /**
     * Opens SimCallSyncActivity in a new task, passing on the CRM flag.
     */
    Handler openSyncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent = new Intent(SimCallActivity.this, SimCallSyncActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("FromCRM", fromCrm);
            startActivity(intent);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from quick add (304) or the SMS screen restarts the countdown in LIST mode
        // when a further entry exists and callAuto is on; other request codes change nothing here.
        if ((requestCode == 304
                || requestCode == detailRequestCode
        ) && recordMode.equals("LIST")) {
            if (index + 1 < phoneIdList.size()) {
                if (callAuto) {
                    cancelAutoTimer();
                    startAutoDialTimer();
                    dialNextText.setBackgroundResource(R.drawable.btn_primary_red);
                    dialNextTipText.setVisibility(View.VISIBLE);
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Cleanup runs only when the screen is finishing. It saves the alternating card choice,
        // stops all three timers and strips the launch extras from the intent. Everything sits in
        // one try, so an exception on any step skips the steps after it.
        if (isFinishing()){
            try {
                if (simDual.equals("1")) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("simDualLast", lastSimSlot);
                    editor.apply();
                }
                cancelAutoTimer();
                cancelStatusTimer();
                cancelConnectTimer();
                Intent intent = getIntent();
                intent.removeExtra("Index");
                intent.removeExtra("PhoneIdList");
                intent.removeExtra("TaskId");
                intent.removeExtra("PhoneId");
                intent.removeExtra("RecordMode");
                intent.removeExtra("PhoneNumber");
                intent.removeExtra("FromPC");
            }catch (Exception e){}}
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // First resume: with all three permissions the first dial starts; otherwise the user is
        // asked for them.
        if (firstResume) {
            firstResume = false;
            if (XXPermissions.isGranted(SimCallActivity.this, Permission.CALL_PHONE) &&
                    XXPermissions.isGranted(SimCallActivity.this, Permission.READ_PHONE_STATE) &&
                    XXPermissions.isGranted(SimCallActivity.this, Permission.READ_CALL_LOG)) {
                checkOverlayPermission();
            } else {
                showPermissionDialog();
            }
        }
        //从系统拨号界面回来时，仍处于拨打状态
        if (!stopped && addText.getVisibility() == View.GONE && statusText.getText().equals("正在拨打")) {
            // ShowCalledKey is read again because queryCallLog may have switched it on since
            // onCreate.
            try {
                if (prefs == null) {
                    prefs = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
                }
                showCalledKey = prefs.getBoolean("ShowCalledKey", false);
                if (showCalledKey) {
                    callStatusLayout.setVisibility(View.VISIBLE);
                    closeImage.setVisibility(View.INVISIBLE);
                } else if(connectTimer == null){
                    cancelConnectTimer();
                    startConnectWatch();
                }
            } catch (Exception e) {
            }
        }

        // The binding made in onStop ends here.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        try {
            // FloatBack is cleared at once so the caller popup reopens only once per set.
            if (CallRecordStore.getBooleanPref(this, "FloatBack")) {
                CallRecordStore.setBooleanPref(this, "FloatBack", false);
                callerPanel.dismiss();
                callerPanel = new CallSession(SimCallActivity.this, false);
                callerPanel.load(phoneId, taskId);
                callerPanel.showAt(phoneText, true);
            }
        }catch (Exception e){
        }
    }

    @Override
    protected void onStop() {
        // stopped turns false here, arming the dialer-return check in onResume. The call-log watch
        // pauses while the screen is away, and the floating window service is bound only when
        // overlays are allowed and a call is out.
        stopped = false;
        cancelConnectTimer();
        if(floatPermission && callInProgress){
            bindFloatService();
        }
        super.onStop();
    }

    /**
     * Sends the permission report on a worker thread unless placeCall has already stored GrantGet
     * Y.
     */
    private void uploadDeviceInfo(){
        new Thread() {
            @Override
            public void run() {
                if (!CallRecordStore.getStringPref(SimCallActivity.this, "GrantGet").equals("Y")) {
                    String deviceInfo = PhoneUtils.buildPermissionJson(SimCallActivity.this);
                    JSONObject resParam = new JSONObject();
                    resParam.put("device_info",deviceInfo);
                    ServerApi.getInstance().bindMobileDevice(resParam.toJSONString(),
                            resultHandler,SimCallActivity.this);
                }
            }
        }.start();
    }

    /**
     * Saves the status 4 row off the UI thread.
     */
    private void startBlacklistRecordThread(){
        new Thread(() -> {
            saveBlacklistRecord();
        }).start();
    }

    /**
     * Saves the pending row off the UI thread, so placeCall can open the dialer without waiting.
     */
    private void startCreateRecordThread(){
        new Thread(() -> {
            createNewRecord();
        }).start();
    }

    /**
     * Saves a status 7 row with the given note for the current record and marks the record as
     * called, all on the caller's thread; checkAndDial and the dialog handlers call it on the UI
     * thread.
     */
    private void saveDialRecord(String clarity) {
        CallDao callDao = new CallDao(this);
        TrackDao groupHelper = new TrackDao(this);
        CallRecord record = new CallRecord();
        record.setCallId(UUID.randomUUID().toString());
        record.setPhoneId(phoneId);
        record.setTrackId(currentRecord.getTrackId());
        record.setCallEnd(PhoneUtils.getNowDateTime());
        record.setCallLen(0);
        record.setCallStatus("7");
        record.setCallSim(0);
        record.setCallPrefix("");
        record.setType(1);
        record.setSysCallId(0);
        record.setCallLog(clarity);
        currentRecord.setNeedCall("N");
        currentRecord.setLastCallId(record.getCallId());
        currentRecord.setLastLogId(record.getCallId());
        callDao.addCall(record);
        recordRepo.updatePhoneTag(currentRecord, !fromCrm);
        groupHelper.refreshTrackTotals(currentRecord.getTrackId());
    }

    /**
     * Reloads the record first, then saves a zero-length status 4 row and marks the record as
     * called, the same shape as saveDialRecord without a note.
     */
    private void saveBlacklistRecord() {
        currentRecord = recordRepo.findPhone(phoneId);
        CallRecord record = new CallRecord();
        record.setCallId(UUID.randomUUID().toString());
        record.setPhoneId(phoneId);
        record.setTrackId(currentRecord.getTrackId());
        record.setCallEnd(PhoneUtils.getNowDateTime());
        record.setCallLen(0);
        record.setCallStatus("4");
        record.setCallPrefix("");
        record.setCallSim(0);
        record.setType(1);
        record.setSysCallId(0);
        currentRecord.setNeedCall("N");
        currentRecord.setLastCallId(record.getCallId());
        currentRecord.setLastLogId(record.getCallId());
        CallDao callDao = new CallDao(this);
        TrackDao groupHelper = new TrackDao(this);
        callDao.addCall(record);
        recordRepo.updatePhoneTag(currentRecord, !fromCrm);
        groupHelper.refreshTrackTotals(currentRecord.getTrackId());
    }

    /**
     * Stops the call-log watch first, so it cannot open the sync screen after the user has chosen
     * the result.
     */
    private void startCallRecordThread(String status){
        cancelConnectTimer();
        new Thread(() -> {
            saveCallRecord(status);
        }).start();
    }

    /**
     * Cancelled state for a dial refused by a cap. Redial stays available, and addText is made
     * INVISIBLE rather than GONE, which sends confirmEndCall to its finishing branch.
     */
    private void showCancelledLayout() {
        closeImage.setVisibility(View.VISIBLE);
        callStatusLayout.setVisibility(View.GONE);
        autoBackTip.setVisibility(View.GONE);
        callStatusText.setVisibility(View.GONE);
        redialText.setVisibility(View.VISIBLE);
        dialNextText.setVisibility(View.GONE);
        dialNextTipText.setVisibility(View.GONE);
        nextLayout.setVisibility(View.GONE);
        addText.setVisibility(View.INVISIBLE);
        timeText.setVisibility(View.GONE);
        statusText.setText("已取消拨打");
        tipText.setText("");
    }

    /**
     * Runs on the UI thread after saveCallRecord. It clears Status and shows the result: 1 is
     * connected with unknown length, 2 not connected, anything else not dialed. With ShowCalledKey
     * on, a connected call also gets a recording hint: add one in the details when recording is on
     * but no file was found, or turn recording on.
     */
    private void onCallFinished(String talkEndStatus, String path) {
        CallRecordStore.setStringPref(SimCallActivity.this, "Status", "");
        showEndedLayout();
        if (talkEndStatus.equals("1")) {
            timeText.setText("通话时间未知");
            turnOnSpeaker();
            if(showCalledKey){
                boolean soundOpen = prefs.getBoolean("soundOpen", false);
                if(soundOpen && path.isEmpty()){
                    ToastUtils.createInfoToast(this, "请在“外呼记录详情”中添加录音！", Toast.LENGTH_LONG, true).show();
                }
                if(!soundOpen) {
                    ToastUtils.createInfoToast(this, "开启通话录音，可以获取通时！", Toast.LENGTH_LONG, true).show();
                }
            }
        } else if (talkEndStatus.equals("2")) {
            timeText.setText("通话时间未知");
            showNotConnected();
        } else {
            timeText.setText("通话时间 00:00");
            showNotDialed();
        }
    }

    /**
     * 拨出前先创建一条拨打中的记录
     */
    private void createNewRecord() {
        // The row's id is kept as CallId so saveCallRecord updates this same row; status 5 stands
        // until then. The type is 2 for CRM sessions and 1 otherwise, and the prefix chosen in
        // placeCall is copied in and then cleared.
        currentRecord = recordRepo.findPhone(phoneId);
        CallRecord record = new CallRecord();
        String callId = UUID.randomUUID().toString();
        CallRecordStore.setStringPref(this, "CallId", callId);
        record.setCallId(callId);
        record.setPhoneId(phoneId);
        record.setTrackId(currentRecord.getTrackId());
        record.setCallStatus("5");
        record.setCallEnd(PhoneUtils.getNowDateTime());
        record.setCallPrefix(CallRecordStore.getStringPref(this, "CallPrefix"));
        record.setCallSim(0);
        record.setSysCallId(0);
        if(fromCrm){
            record.setType(2);
        }else{
            record.setType(1);
        }
        currentRecord.setNeedCall("N");
        currentRecord.setLastCallId(record.getCallId());
        currentRecord.setLastLogId(record.getCallId());
        new CallDao(this).addCall(record);
        recordRepo.updatePhoneTag(currentRecord, !fromCrm);
        CallRecordStore.setStringPref(this, "CallPrefix", "");
    }

    /**
     * Writes the chosen outcome into the pending CallId row on a worker thread. For a connected
     * call with ShowCalledKey and recording on, the newest matching recording file supplies the
     * call time (its modified time) and the length in seconds; otherwise the length stays 0. Any
     * outcome except 0 adds one to the record's call count, and then the UI is updated.
     */
    private void saveCallRecord(String status) {
        String callDate = PhoneUtils.getNowDateTime();
        if (showCalledKey) {
            callDate = CallRecordStore.getStringPref(this, "CallDate");
        }
        String soundFile = "";
        String duration = "0";
        if (status.equals("1") && showCalledKey) {
            boolean soundOpen = prefs.getBoolean("soundOpen", false);
            if (soundOpen) {
                String callTime = callDate;
                String dirConf = prefs.getString("soundStorage", "");
                String timeConf = prefs.getString("soundEnd", "");
                // The file is matched from the configured folder and time setting, the call time
                // and the dialed number.
                soundFile = CallRecordFinder.findLatestMatchingFile(dirConf, timeConf, callTime, phoneNumber);
            }
            if (!soundFile.isEmpty()) {
                File file = new File(soundFile);
                callDate = PhoneUtils.formatFileModified(file);
                try {
                    // A file whose length cannot be read leaves the length at 0 but keeps the file
                    // path.
                    duration = String.valueOf(PhoneUtils.getMediaDurationSeconds(soundFile));
                } catch (IOException e) {
                }
            }
        }
        currentRecord = recordRepo.findPhone(phoneId);
        CallDao callDao = new CallDao(this);
        // The row found through CallId is the one createNewRecord wrote for this dial.
        CallRecord record = callDao.getCallById(CallRecordStore.getStringPref(SimCallActivity.this, "CallId"));
        record.setCallEnd(callDate);
        record.setCallLen(Integer.valueOf(duration));
        record.setCallStatus(status);
        record.setCallSim(0);
        record.setRecordPath(soundFile);
        if(!status.equals("0")) {
            // Example: CallTimes "4" with status 2 becomes "5"; status 0 leaves it at 4.
            int count= PhoneUtils.roundToInt(currentRecord.getCallTimes());
            currentRecord.setCallTimes(String.valueOf(count+1));
        }
        TrackDao groupHelper = new TrackDao(this);
        callDao.updateCall(record);
        recordRepo.updatePhoneTag(currentRecord, !fromCrm);
        groupHelper.refreshTrackTotals(currentRecord.getTrackId());
        final String schedule = status;
        final String filePath = soundFile;
        runOnUiThread(() -> {
            onCallFinished(schedule, filePath);
        });
    }

    /**
     * Cancel button of the same-customer dialog: 3-second pause, cancelled style, a status 7 row
     * with a note, and redial still offered.
     */
    private void onOtherNumberConnected(DialogInterface dialog, int which) {
        spinValue = 3;
        CallRecordStore.setStringPref(SimCallActivity.this, "PhoneId", phoneId);
        showEndedLayout();
        timeText.setText("该客户其他号码已打通");
        PhoneUtils.styleDialCancelled(SimCallActivity.this, callStatusText);
        redialText.setVisibility(View.VISIBLE);
        saveDialRecord("该客户其他号码已打通");
    }

    /**
     * Cancel button of the connected-calls warning: shown as not dialed, with nothing saved.
     */
    private void onRepeatCancelEnd(DialogInterface dialog, int which) {
        CallRecordStore.setStringPref(SimCallActivity.this, "PhoneId", phoneId);
        showEndedLayout();
        timeText.setText("通话时间 00:00");
        PhoneUtils.styleNotDialed(SimCallActivity.this, callStatusText);
        redialText.setVisibility(View.VISIBLE);
    }

    /**
     * Cancel button of the recent-dials warning, with the same effect.
     */
    private void onRepeatLimitCancel(DialogInterface dialog, int which) {
        CallRecordStore.setStringPref(SimCallActivity.this, "PhoneId", phoneId);
        showEndedLayout();
        timeText.setText("通话时间 00:00");
        PhoneUtils.styleNotDialed(SimCallActivity.this, callStatusText);
        redialText.setVisibility(View.VISIBLE);
    }

    /**
     * Jump to the intended customer from the Quick path. The screen shows a cancelled call, the
     * countdown stops, a status 7 note is saved and the matching customer's detail opens. The
     * record is reloaded first because refreshView, which fills currentRecord, does not run on the
     * Quick path.
     */
    private void goToMyCustomer(DialogInterface dialog, int which) {
        CallRecordStore.setStringPref(SimCallActivity.this, "PhoneId", phoneId);
        showEndedLayout();
        timeText.setText("通话时间 00:00");
        PhoneUtils.styleDialCancelled(SimCallActivity.this, callStatusText);
        redialText.setVisibility(View.GONE);
        cancelAutoTimer();
        // 1.1 s later, longer than one countdown tick, the dial-next button is set back to its
        // idle look.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialNextText.setText(R.string.call_dial_next);
                dialNextText.setBackgroundResource(R.drawable.btn_primary_green);
                dialNextTipText.setVisibility(View.GONE);
            }
        }, 1100);
        if (recordMode.equals("Quick")) {
            currentRecord = recordRepo.findPhone(phoneId);
        }
        saveDialRecord("此号码已经是意向客户，改到“我的客户”中跟进");
        Intent intent = new Intent(SimCallActivity.this, WillingDetailActivity.class);
        intent.putExtra("RecordMode", "SINGLE");
        // The detail screen opens the other record with this number, not the one just cancelled.
        intent.putExtra("PhoneId", recordRepo.findCustomerByNumber(phoneNumber, phoneId).getPhoneId());
        startActivity(intent);
    }


    /**
     * The same jump from the refreshView path, where currentRecord is already loaded.
     */
    private void goToMyCustomerNext(DialogInterface dialog, int which) {
        CallRecordStore.setStringPref(SimCallActivity.this, "PhoneId", phoneId);
        showEndedLayout();
        timeText.setText("通话时间 00:00");
        PhoneUtils.styleDialCancelled(SimCallActivity.this, callStatusText);
        redialText.setVisibility(View.GONE);
        cancelAutoTimer();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dialNextText.setText(R.string.call_dial_next);
                dialNextText.setBackgroundResource(R.drawable.btn_primary_green);
                dialNextTipText.setVisibility(View.GONE);
            }
        }, 1100);
        saveDialRecord("此号码已经是意向客户，改到“我的客户”中跟进");
        Intent intent = new Intent(SimCallActivity.this, WillingDetailActivity.class);
        intent.putExtra("RecordMode", "SINGLE");
        intent.putExtra("PhoneId", recordRepo.findCustomerByNumber(phoneNumber, phoneId).getPhoneId());
        startActivity(intent);
    }

    /**
     * Last raw touch point, used to move the view by the finger's change since the previous event.
     */
    private float touchX;
    private float touchY;
    /**
     * Drags the view by changing its translation, dims it while held and consumes every event.
     * Example: down at (100, 200) and then a move to (130, 190) shifts it by +30 and -10.
     */
    private boolean onDragTouch(View v, MotionEvent event) {
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchX = event.getRawX();
                touchY = event.getRawY();
                v.setAlpha(0.15f);
                break;
            case MotionEvent.ACTION_MOVE:
                float tempX = event.getRawX() - touchX;
                float tempY = event.getRawY() - touchY;
                float currentX = v.getTranslationX();
                currentX = currentX + tempX;
                float currentY = v.getTranslationY();
                currentY = currentY + tempY;
                v.setTranslationX(currentX);
                v.setTranslationY(currentY);
                touchX = event.getRawX();
                touchY = event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                v.setAlpha(1f);
                break;
            default:
                break;
        }
        return true;
    }
    private boolean stopped;

}
