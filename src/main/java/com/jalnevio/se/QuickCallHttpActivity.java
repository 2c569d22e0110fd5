/*
 * Turns the phone into a dialer that a desktop calling assistant drives over HTTP: a local server
 * on port 8080 takes requests and places calls. Once the server reports it has started, a
 * one-second Timer task compares the last heartbeat stored in HttpCallStore with the current time,
 * sets connected and posts to statusHandler on the main thread. That handler animates the link
 * icon, dials any pending number through makeCall and redraws the connection state. makeCall saves
 * a record, puts it at the top of the list shared with CallListAdapter and starts SimCallActivity
 * with request 303. onActivityResult writes the outcome back to that row and to HttpCallStore,
 * which is where the call status lives.
 */
package com.jalnevio.se;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ResultBean;
import com.jalnevio.se.widget.WrapContentLinearLayoutManager;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import app.callpopup.CallRecordStore;
import app.callpopup.HttpCallStore;
import app.dao.TrackPhoneDao;
import app.loading.MessageDialog;
import app.net.ServerApi;
import app.util2.FirstRunPrefs;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import localserver.LocalServer;
import localserver.LocalServerBuilder;

import app.model.CustomerInfo;

/**
 * 电销电话外呼助手
 */
public class QuickCallHttpActivity extends AppCompatActivity {
    private View changeButton;
    private TextView connectText;
    private ImageView statusIcon;
    private ImageView connectIcon;
    private ImageView rightIcon;
    private TextView tipText;
    private RefreshLayout refreshLayout;

    /**
     * Written by the Timer thread through setConnected and read on the main thread by
     * statusHandler and updateConnectionUi.
     */
    private boolean connected;

    private TrackPhoneDao callRecordRepository;
    private CallListAdapter adapter;
    /**
     * Passed by reference to CallListAdapter, so rows added or changed here show up after
     * notifyDataSetChanged without copying. Newest records sit at index 0.
     */
    private List<Map<String, Object>> records = new ArrayList<>();
    /**
     * Start time of the last call placed by makeCall, used to ignore requests less than 1000 ms
     * apart.
     */
    private long lastCallTime = 0;
    private CheckBox autoCloseCheckBox;
    private View loadingLayout;
    private View noDataLayout;
    private RecyclerView callList;
    private TextView messageText;
    private ImageView serverErrorIcon;
    private ImageView serverIcon;
    private View rightLayout;
    private TextView myIpText;
    private TextView myIpTipText;
    private View serverLayout;
    /**
     * Set true the first time a connected state is seen with a login token. The shown code never
     * clears it, so the token and device-binding requests go out at most once per activity
     * instance.
     */
    private boolean calling = false;

    /**
     * Receives replies from the ServerApi calls started in updateConnectionUi. Only messages with
     * what 126 are handled and all others are dropped.
     */
    private final Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle extras = msg.getData();
            if (msg.what == 126) {
                String result = extras.getString("result");
                ResultBean resultBean = JSON.parseObject(result, ResultBean.class);
                // Code 10000 marks success: the OCR call counter goes up and the token string from
                // the result map is stored. Any other code shows the server's message as an error
                // toast.
                if (resultBean.getCode() == 10000) {
                    CallRecordStore.incrementOcrCallCount(QuickCallHttpActivity.this);
                    Map<String, Object> objectMap = resultBean.getResult();
                    String token = (String) objectMap.get("baidu_token");
                    HttpCallStore.setBaiduToken(QuickCallHttpActivity.this, token);
                } else {
                    ToastUtils.createErrorToast(QuickCallHttpActivity.this,resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
                }
            }
        }
    };

    /**
     * Error and OK server views are mutually exclusive: each shows its own icon and text and hides
     * the other's, and both keep serverLayout visible.
     */
    private void showServerErrorView(){
        serverLayout.setVisibility(View.VISIBLE);
        serverErrorIcon.setVisibility(View.VISIBLE);
        messageText.setVisibility(View.VISIBLE);
        serverIcon.setVisibility(View.GONE);
        myIpText.setVisibility(View.GONE);
        myIpTipText.setVisibility(View.GONE);
    }

    private void showServerOkView(){
        serverLayout.setVisibility(View.VISIBLE);
        serverErrorIcon.setVisibility(View.GONE);
        messageText.setVisibility(View.GONE);
        serverIcon.setVisibility(View.VISIBLE);
        myIpText.setVisibility(View.VISIBLE);
        myIpTipText.setVisibility(View.VISIBLE);
    }
    /**
     * Called on every heartbeat tick from statusHandler, so the whole layout follows the connected
     * flag within about a second. When connected, the server panel and the switch button are
     * hidden, and the auto-close option and tip appear.
     */
    private void updateConnectionUi() {
        if (connected) {
            LoginPrefs.setPCUseHttp(this, true);
            serverLayout.setVisibility(View.GONE);
            changeButton.setVisibility(View.GONE);
            connectText.setText("已连接外呼助手");
            statusIcon.setImageResource(R.mipmap.ic_link_success_wifi);
            connectIcon.setVisibility(View.VISIBLE);
            autoCloseCheckBox.setVisibility(View.VISIBLE);
            tipText.setVisibility(View.VISIBLE);
// 发送设备信息
            if (!calling){
                String token = LoginPrefs.getToken(this);
                if (token != null && !token.isEmpty()) {
                    calling = true;
                    new Thread() {
                        @Override
                        public void run() {
                            ServerApi.getInstance().getBaiduToken(responseHandler, QuickCallHttpActivity.this);
                        }
                    }.start();

                    new Thread(){
                        @Override
                        public void run() {
                            // 组装数据
                            String device_id = PhoneUtils.buildHttpConnectJson(QuickCallHttpActivity.this);
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("device_info", device_id);
                            ServerApi server = ServerApi.getInstance();
                            server.bindMobileDevice(jsonObject.toJSONString(), responseHandler, QuickCallHttpActivity.this);// 绑定设备
                        }
                    }.start();
                }
            }

        } else {
            serverLayout.setVisibility(View.VISIBLE);
            changeButton.setVisibility(View.VISIBLE);
            connectText.setText("未连接外呼助手");
            statusIcon.setImageResource(R.mipmap.ic_link_fail);
            connectIcon.setVisibility(View.GONE);
            autoCloseCheckBox.setVisibility(View.GONE);
            tipText.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the empty view or the list from the record count. It also always hides the loading
     * view, so it doubles as the end of any loading state.
     */
    private void refreshCallList() {
        if (records.isEmpty()) {
            noDataLayout.setVisibility(View.VISIBLE);
            callList.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.GONE);
            callList.setVisibility(View.VISIBLE);
        }
        loadingLayout.setVisibility(View.GONE);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs the heartbeat task right away and then every 1000 ms. createStatusTask builds both the
     * Timer and the TimerTask, so a null timer means neither exists yet.
     */
    private void startStatusTimer() {
        if (timer == null) {
            createStatusTask();
        }
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * Builds the row map whose keys the adapter and onActivityResult read. Status "0" gives the
     * not-dialed style until a result arrives.
     */
    private void addCallRecord(CustomerInfo p) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("phone_number", p.getPhoneNumber());
        map.put("phone_id", p.getPhoneId());
        map.put("date_start_call", PhoneUtils.formatChineseDateTime(Calendar.getInstance()));
        map.put("phone_status", "0");
        records.add(0, map);
        refreshCallList();
    }

    /**
     * While connected, leaving needs confirmation, because finishing the activity stops the local
     * server in onPause and cuts the desktop link. When not connected it finishes at once.
     */
    private void confirmExit() {
        if (connected) {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
            builder.setMessage("当前正在连接电销电话外呼助手，是否断开连接？");

            builder.setPositiveButton("确认", (dialog, which) -> {  // Lambda实现
                // finish()切断Http
                QuickCallHttpActivity.this.finish();
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            finish();
        }
    }

    /**
     * Fields are set to null after cancelling, so the second call made when onPause and then
     * onDestroy both run does nothing.
     */
    private void cancelTimers() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    private void bindListeners() {
        // Switches to the other calling mode and finishes this screen, which also shuts down the
        // local server.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QuickCallHttpActivity.this, QuickCallActivity.class);
                QuickCallHttpActivity.this.startActivityForResult(intent, 305); // 跳转到原始页面
                QuickCallHttpActivity.this.finish();
            }
        });

        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmExit();
            }
        });
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmExit();
            }
        });

        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(QuickCallHttpActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_pc_http);
                    intent.putExtra("Event", "EventWeb");
                    intent.putExtra("WebTitle", "如何使用外呼助手打电话？");
                    intent.putExtra("WebUrl", "https://m.vendor.example/h-nd-214.html");
                    startActivity(intent);
                }
            }
        });

        autoCloseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // isPressed limits saving to real taps, so a checked state set from code never
                // overwrites the stored preference.
                if (buttonView.isPressed()) {
                    CallRecordStore.setBooleanPref(QuickCallHttpActivity.this,
                            "QuickCallAutoClose", isChecked);
                }
            }
        });
        // Pull-to-refresh reloads nothing here. It only ends the refresh animation at once.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                getRefreshLayout(QuickCallHttpActivity.this).finishRefresh();
            }
        });
    }

    /**
     * Must run before bindListeners and before any code that uses these view fields. onCreate
     * keeps that order.
     */
    private void bindViews() {
        serverLayout = (View) this.findViewById(R.id.layServer);
        serverErrorIcon = (ImageView) findViewById(R.id.ivServerError);
        serverIcon = (ImageView) findViewById(R.id.ivServer);
        messageText = (TextView) findViewById(R.id.tvMessage);
        myIpText = (TextView) findViewById(R.id.tvMyIP);
        myIpTipText = (TextView) findViewById(R.id.tvMyIPTip);
        statusIcon = (ImageView) findViewById(R.id.ivStatus);
        connectText = (TextView) findViewById(R.id.tvConnect);
        connectIcon = (ImageView) findViewById(R.id.ivConnect);
        callList = (RecyclerView) findViewById(R.id.call_item_list);
        noDataLayout = (View) findViewById(R.id.layNoData);
        loadingLayout = (View) findViewById(R.id.layLoading);
        autoCloseCheckBox = (CheckBox) findViewById(R.id.checkBoxAutoClose);
        changeButton = (View) findViewById(R.id.btnChange);
        tipText = (TextView) findViewById(R.id.tvTip);
        rightLayout = (View) findViewById(R.id.layRight);

        rightLayout.setVisibility(View.VISIBLE);
        rightIcon = (ImageView) findViewById(R.id.ivRight);
        rightIcon.setImageResource(R.mipmap.ic_tip);
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rightIcon.startAnimation(operatingAnim); // 开始动画

        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);

        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);

        // Set before bindListeners attaches the change listener, so restoring the saved value does
        // not fire it.
        autoCloseCheckBox.setChecked(CallRecordStore.getBooleanPref(
                this, "QuickCallAutoClose"));

        callList.setItemViewCacheSize(20);
        callList.setDrawingCacheEnabled(true);
        callList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The layout manager and adapter are set here, so later changes to records only need
        // notifyDataSetChanged.
        callList.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new CallListAdapter(QuickCallHttpActivity.this, records);
        callList.setAdapter(adapter);

        connectIcon.setVisibility(View.GONE);
        connectText.setText("未连接外呼助手");
        myIpText.setText("IP地址："+ PhoneUtils.getWifiIpAddress(this));
    }

    private LocalServer server;

    private Timer timer;
    private TimerTask timerTask;

    /**
     * Runs on the main thread for each message the heartbeat task posts. msg.what picks an
     * animation frame: for example, what 2 selects the mipmap named ic_connect_3.
     */
    Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isConnected(QuickCallHttpActivity.this)) {
                int drawableResId = getResources().getIdentifier("ic_connect_" + (msg.what + 1), "mipmap", getPackageName());
                getConnectIcon(QuickCallHttpActivity.this).setImageResource(drawableResId);
                // Status "N" marks a number waiting to be dialed. An invalid number is moved to
                // "3" so the same number is not retried on the next tick.
                if (HttpCallStore.getCallStatus(QuickCallHttpActivity.this).equals("N")) {
                    String phoneNumber = HttpCallStore.getCallNumber(QuickCallHttpActivity.this);
                    if (PhoneUtils.isLandlineNumber(phoneNumber) || PhoneUtils.isMobileNumber(phoneNumber)) {
                        makeCall(phoneNumber);
                    } else {
                        HttpCallStore.setCallStatus(QuickCallHttpActivity.this, "3");
                        ToastUtils.createWarningToast(QuickCallHttpActivity.this, phoneNumber + " - 不是有效的号码...", Toast.LENGTH_LONG, true).show();
                    }
                }
            }
            // Runs on every tick whether connected or not, so the layout changes within a second
            // of the heartbeat stopping or resuming.
            refreshConnectionState(QuickCallHttpActivity.this);
        }
    };

    /**
     * These static helpers let the anonymous handler, timer and server listener read and change
     * the activity's private state and call its methods.
     */
    private static boolean isConnected(QuickCallHttpActivity quickCallHttpActivity) {
        return quickCallHttpActivity.connected;
    }

    private static ImageView getConnectIcon(QuickCallHttpActivity quickCallHttpActivity) {
        return quickCallHttpActivity.connectIcon;
    }

    private static RefreshLayout getRefreshLayout(QuickCallHttpActivity quickCallHttpActivity) {
        return quickCallHttpActivity.refreshLayout;
    }

    private static void setConnected(QuickCallHttpActivity quickCallHttpActivity, boolean b) {
        quickCallHttpActivity.connected = b;
    }

    private static void onServerFailed(QuickCallHttpActivity quickCallHttpActivity) {
        quickCallHttpActivity.showServerErrorView();
    }

    private static void onServerStarted(QuickCallHttpActivity quickCallHttpActivity) {
        quickCallHttpActivity.showServerOkView();
    }

    private static void refreshConnectionState(QuickCallHttpActivity quickCallHttpActivity) {
        quickCallHttpActivity.updateConnectionUi();
    }
    private static void beginStatusTimer(QuickCallHttpActivity activity) {
        activity.startStatusTimer();
    }

    /**
     * Places one call that the server requested. Without call quota the status goes to "3" at
     * once. Inside the 1000 ms window nothing happens and the status stays "N", so the next tick
     * tries again. For example, with lastCallTime 10,000 and a tick at 10,800 the call is skipped,
     * and a tick at 11,800 places it.
     */
    private void makeCall(String phoneNumber) {
        if (PhoneUtils.checkCallQuota(this)) {
            if (System.currentTimeMillis() - lastCallTime > 1000) {
                lastCallTime = System.currentTimeMillis();

                CustomerInfo p = new CustomerInfo();
                p.setPhoneId(UUID.randomUUID().toString());
                p.setTrackId("quick");
                p.setCustomerName("");	 //	公司名
                p.setDataFrom("5");	// 号码来源
                p.setPhoneNumber(phoneNumber); // 号码
                // Phone type is "1" for a mobile number, "2" for a landline and "0" for anything
                // else. The caller in statusHandler has already ruled out the last case.
                if (PhoneUtils.isMobileNumber(phoneNumber)) {
                    p.setPhoneType("1"); // 移动电话
                } else {
                    if (PhoneUtils.isLandlineNumber(phoneNumber)) {
                        p.setPhoneType("2"); // 固定电话
                    } else {
                        p.setPhoneType("0");
                    }
                }
                p.setNeedCall("N");

                // The record is saved to the database before it is added to the list, so the
                // PhoneId passed to SimCallActivity already has a stored row.
                callRecordRepository.insertPhone(p);
                addCallRecord(p);
                Intent intent = new Intent(QuickCallHttpActivity.this, SimCallActivity.class);// 拨打电话，跳转Activity
                intent.putExtra("RecordMode", "Quick");
                intent.putExtra("PhoneNumber", p.getPhoneNumber());
                intent.putExtra("PhoneId", p.getPhoneId());
                intent.putExtra("TaskId", p.getTrackId());
                // The FromPC extra is only added when auto-close is ticked.
                if (autoCloseCheckBox.isChecked()) {
                    intent.putExtra("FromPC", true);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 303 routes the result to onActivityResult, which updates this row's
                // status.
                QuickCallHttpActivity.this.startActivityForResult(intent, 303);
                // 更新状态
                HttpCallStore.setCallStatus(BaseApp.appContext,"0"); // 0：拨打中
            }
        } else {
            HttpCallStore.setCallStatus(QuickCallHttpActivity.this,"3"); // 3：拨号失败
        }
    }

    /**
     * Called from both onPause (when finishing) and onDestroy. The isRunning check keeps the
     * second call from shutting the server down again.
     */
    public void stopLocalServer() {
        if (server.isRunning()) {
            server.shutdown();
        }
    }

    /**
     * Heartbeat checks start only in onStarted, so if the server fails to start, onError shows the
     * error view, no timer runs and connected stays false.
     */
    private void startLocalServer() {
        server = LocalServerBuilder.create(QuickCallHttpActivity.this)
                .port(8080)
                .timeout(10, TimeUnit.SECONDS)
                .listener(new LocalServer.LocalServerListener() {
                    @Override
                    public void onStarted() {
                        beginStatusTimer(QuickCallHttpActivity.this);
                        onServerStarted(QuickCallHttpActivity.this);
                    }

                    @Override
                    public void onStopped() {

                    }

                    @Override
                    public void onError(Exception e) {

                        onServerFailed(QuickCallHttpActivity.this);
                    }
                }).build();
        server.startup();
    }
    /**
     * Handles only request 303, which both makeCall and the adapter's redial button use. With no
     * result extras the stored status becomes "3".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 303) {
            Bundle bundle = PhoneUtils.getIntentExtras(data);
            if (bundle == null) {
                try {
                    HttpCallStore.setCallStatus(this,"3"); // 3：拨号失败
                } catch (Exception e) {
                }
            } else {
                String callStatus = bundle.getString("ResultCallStatus"); // 得到返回的结果
                String callId = bundle.getString("ResultCallId");
                try {
                    // Finds the row whose phone_id equals the returned call id and stores the
                    // returned status there, so the list shows the raw code.
                    for (int i = 0; i < records.size(); i++) {
                        if (records.get(i).get("phone_id").equals(callId)) {
                            records.get(i).put("phone_status", callStatus);
                            String phone_number = records.get(i).get("phone_number").toString();
                        }
                    }
                    // HttpCallStore keeps only "1" (answered) and "2" (not answered). Any other
                    // code is stored as "3". For example, a returned "7" leaves the row showing
                    // the cancelled style while the stored status reads "3".
                    HttpCallStore.setCallStatus(this, callStatus);
                    if (callStatus.equals("1")) {
                        HttpCallStore.setCallStatus(this, callStatus); // 0：拨打中，1：已接听，2：未接听
                    } else if (callStatus.equals("2")) {
                        HttpCallStore.setCallStatus(this, callStatus);
                    } else {
                        HttpCallStore.setCallStatus(this, "3");
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Setup order matters: views, then listeners, then clearing the stored number and status so an
     * old request is not dialed. The DAO is created before the server starts because a heartbeat
     * tick can reach makeCall, which uses it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_call_http);
        // Keeps the screen on while this activity is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        bindViews();
        bindListeners();

        HttpCallStore.setCallNumber(QuickCallHttpActivity.this,"");
        HttpCallStore.setCallStatus(QuickCallHttpActivity.this, "");
        connected = false;
        callRecordRepository = new TrackPhoneDao(this);
        startLocalServer(); // 开启服务

        // The how-to tip opens only on the first visit, and then the first-run flag is cleared.
        if (FirstRunPrefs.isFirstRun(this, "QuickCall")) {
            Intent intent = new Intent();
            intent.setClass(QuickCallHttpActivity.this, ShowTipActivity.class);
            intent.putExtra("ImageSrcId", R.mipmap.tip_pc_http);
            intent.putExtra("Event", "EventWeb");
            intent.putExtra("WebTitle", "如何使用外呼助手打电话？");
            intent.putExtra("WebUrl", "https://m.vendor.example/h-nd-214.html");
            startActivity(intent);
            FirstRunPrefs.setFirstRun(this, "QuickCall", false);
        }
    }

    @Override
    protected void onDestroy() {
        cancelTimers();
        stopLocalServer();
        super.onDestroy();
    }

    /**
     * Back goes through confirmExit instead of closing directly. Returning false means this
     * handler does not report the key as consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * When finishing, the server and timer stop here, before onDestroy runs.
     */
    @Override
    protected void onPause() {
        if (this.isFinishing()) {
            cancelTimers();
            stopLocalServer();//停止服务
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // 创建检测连接心跳的定时任务
    public void createStatusTask() {
        timerTask = new TimerTask() {

            @Override
            public void run() {
                if (System.currentTimeMillis() - HttpCallStore.getLastHeart(QuickCallHttpActivity.this) > 4000) {
                    setConnected(QuickCallHttpActivity.this, false);
                } else {
                    setConnected(QuickCallHttpActivity.this, true);
                }
                statusHandler.sendEmptyMessage(PhoneUtils.randomInt(7));
            }
        };
        timer = new Timer();
    }


    /**
     * Shows the records list owned by the activity. The activity reference is used to start
     * screens whose results come back to it.
     */
    public static class CallListAdapter  extends RecyclerView.Adapter<CallListAdapter.CallViewHolder> {
        private final List<Map<String, Object>> records;
        private final Activity activity;

        class CallViewHolder extends RecyclerView.ViewHolder{
            final TextView phoneNumberText;
            final TextView dateText;
            final TextView indexText;
            final TextView statusText;
            final TextView reCallButton;
            CallViewHolder(View itemView) {
                super(itemView);
                phoneNumberText = itemView.findViewById(R.id.tvPhoneNumber);
                dateText = itemView.findViewById(R.id.tvDate);
                indexText = itemView.findViewById(R.id.tvIndex);
                statusText = itemView.findViewById(R.id.tvCallStatus);
                reCallButton = itemView.findViewById(R.id.tvReCall);
            }
        }

        CallListAdapter(Activity activity, List<Map<String, Object>> records) {
            this.records = records;
            this.activity = activity;
        }

        /**
         * Redials a row's number in "SINGLE" mode, using the row's existing phone_id. It uses
         * request 303, so onActivityResult updates the same row.
         */
        private void dialCall(int position, View v) {
            if (PhoneUtils.isNotFastClick()) {
                if (PhoneUtils.checkCallQuota(activity)) {
                    Intent intent = new Intent(activity, SimCallActivity.class);// 跳转
                    intent.putExtra("RecordMode", "SINGLE");
                    intent.putExtra("PhoneNumber", records.get(position).get("phone_number").toString());
                    intent.putExtra("PhoneId", records.get(position).get("phone_id").toString());
                    intent.putExtra("TaskId", "quick");
                    activity.startActivityForResult(intent, 303);
                }
            }
        }

        /**
         * Opens the row's detail with request 401. onActivityResult does not act on this code.
         */
        private void openRecordDetail(int position, View v) {
            if (PhoneUtils.isNotFastClick()) {
                Intent intent = new Intent(activity, RecordDetailActivity.class);
                intent.putExtra("Index", position);
                intent.putExtra("PhoneId", records.get(position).get("phone_id").toString());
                intent.putExtra("RecordMode", "SINGLE");
                activity.startActivityForResult(intent, 401);
            }
        }

        /**
         * The index text is 1-based. The position is captured in both click lambdas and used to
         * read the row from records when the click happens.
         */
        @Override
        public void onBindViewHolder(CallViewHolder holder, @SuppressLint("RecyclerView") int position) {
            holder.indexText.setText("[ " + (position + 1) + " ]");
            holder.phoneNumberText.setText(records.get(position).get("phone_number").toString());
            holder.dateText.setText("接收时间：" + records.get(position).get("date_start_call").toString());

            String statusCode = (String) records.get(position).get("phone_status");
            // Status codes map to styles: "0" not dialed, "1" connected, "2" not connected, "3"
            // failed, "4" blacklisted, "5" dialing, "7" cancelled.
            switch (statusCode) {
                case "0":
                    PhoneUtils.styleNotDialed(activity, holder.statusText);
                    break;
                case "1":
                    PhoneUtils.styleConnected(activity, holder.statusText, 0);
                    break;
                case "2":
                    PhoneUtils.styleNotConnected(activity, holder.statusText, 0);
                    break;
                case "3":
                    PhoneUtils.styleCallFailed(activity, holder.statusText, 0);
                    break;
                case "4":
                    PhoneUtils.styleBlacklistBlack(activity, holder.statusText);
                    break;
                case "5":
                    PhoneUtils.styleDialing(activity, holder.statusText);
                    break;
                case "7":
                    PhoneUtils.styleDialCancelled(activity, holder.statusText);
                    break;
            }

            // The row's map is set as the item view's tag.
            holder.itemView.setTag(records.get(position));

            holder.reCallButton.setOnClickListener(v -> dialCall(position, v));
            holder.itemView.setOnClickListener(v -> openRecordDetail(position, v));

        }

        @Override
        public @NonNull
        CallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates one call row without attaching it to the parent, as RecyclerView requires.
            View contactView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pc_call_list, parent, false);

            return new CallViewHolder(contactView);
        }


        @Override
        public int getItemCount() {
            // Reads the shared list's current size, so additions made by the activity count after
            // a notify.
            return records.size();
        }

    }

}
