/*
 * Lets the phone act as the dialer for a desktop helper program, reached either by WebSocket over
 * Wi-Fi or by an RFCOMM Bluetooth socket; the link is chosen by scanning a QR code or restored
 * from the last saved connection. Text arriving on either link goes to callMessageHandler and is
 * decrypted there. A "call:" command starts a SimCallActivity call, which is logged to
 * TrackPhoneDao and to the on-screen list, and the outcome returns through onActivityResult and is
 * sent back over the same link as call_end JSON. Socket and timer threads never touch views: they
 * post to Handlers, with sendConnectResult driving the connected or disconnected UI and isWifiMode
 * choosing the link for every reply. reconnectCount, shouldReconnect and two Timer pairs manage
 * WebSocket retries, a connect timeout and an icon animation, all of which onPause and onDestroy
 * stop.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ResultBean;
import com.jalnevio.se.widget.WrapContentLinearLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import app.callpopup.CallRecordStore;
import app.dao.TrackPhoneDao;
import app.net.ServerApi;
import app.util2.DelayRunner;
import app.util2.DesUtils;
import app.util2.FirstRunPrefs;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.SettingsStore;
import app.util2.ToastUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;

import app.model.CustomerInfo;

/**
 * Request codes used with startActivityForResult are 102 for the QR scan, 303 for a call and 308
 * for the help page; 104, 305, 401 and 702 are also used, but onActivityResult has no branch for
 * them.
 */
public class QuickCallActivity extends AppCompatActivity {
    private ImageView statusImage, connectImage, rightImage;
    private TextView connectStatusText, pcNameText, myIpText, tipText;
    private RecyclerView callList;
    private CheckBox autoCloseCheckBox;
    private View loadingView, rightLayout, emptyView, qrCodeButton, changeButton;
    private RefreshLayout refreshLayout;
    private FloatingActionButton reconnectButton;
    /**
     * Backing list shared by reference with CallListAdapter, with the newest record at index 0;
     * every change must be followed by notifyDataSetChanged on the main thread.
     */
    private List<Map<String, Object>> callRecords = new ArrayList<>();
    private CallListAdapter adapter;
    private TrackPhoneDao callRecorder;
    private String wsUrl, pcIp;
    /**
     * Once this holds a token from the server, it is resent to the PC on every later connect
     * instead of being requested again.
     */
    private String baiduToken = "";
    private PcSocketClient webSocketClient;
    /**
     * True from a successful connect until the next disconnect report; it gates the icon animation
     * and the back-button confirmation.
     */
    private boolean isConnecting;
    /**
     * Chooses the outgoing channel for every reply: true sends over webSocketClient, false writes
     * to bluetoothSocket; it is set only when a link actually opens.
     */
    private boolean isWifiMode;
    /**
     * Automatic WebSocket retries run only while this is below 10; onOpen resets it to 0, and
     * setting it to 20 or 50 elsewhere stops further retries.
     */
    private int reconnectCount;
    private Timer animTimer;
    private TimerTask animTask;
    private LoadingDialog progressDialog;
    /**
     * Time of the last accepted call command, used to drop a second command that arrives within
     * one second.
     */
    private long lastCallTime = 0;
    // 蓝牙 Socket 相关变量
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;
    private BluetoothSocket bluetoothSocket;
    /**
     * Set when the target is found among bonded devices or when discovery finishes;
     * connectBluetoothDevice opens a socket only when this is true.
     */
    private boolean bluetoothBonded;
    private String bluetoothAddress;
    /**
     * Makes the token request and device binding run once per activity instance, on the first
     * successful connection.
     */
    private boolean tokenRequested = false;
    /**
     * Turned on at the first successful connection and never turned off in this class, so every
     * later WebSocket close asks reconnectHandler for a retry.
     */
    private boolean shouldReconnect = false;
    /**
     * Counts one-second ticks of the connect timeout; connectWifi resets it before the timer
     * starts.
     */
    private int timeoutCount;
    private Timer timeoutTimer;
    private TimerTask timeoutTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_call);
        //保持常亮屏幕
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // initViews must run before bindListeners, because the listeners are attached to the views
        // it looks up.
        initViews();
        bindListeners();
        isConnecting = false;
        bluetoothBonded = false;
        reconnectCount = 0;
        // The icon animation runs for the whole life of the activity; iconHandler ignores its
        // ticks until a connection is up.
        startAnimTimer();
        callRecorder = new TrackPhoneDao(this);
        wsUrl = "";

        // On the very first launch the help page is shown instead of connecting automatically; the
        // flag is then cleared, so later launches go to loadLastConnection.
        boolean isImport = FirstRunPrefs.isFirstRun(this, "ImportOpenPC");
        if (isImport) {
            Intent tipIntent = new Intent();
            tipIntent.setClass(QuickCallActivity.this, ShowTipActivity.class);
            tipIntent.putExtra("ImageSrcId", R.mipmap.tip_pc);
            tipIntent.putExtra("Event", "EventWeb");
            tipIntent.putExtra("WebTitle", "如何使用外呼助手打电话？");
            tipIntent.putExtra("WebUrl", "https://help.example/h-nd-101.html");
            startActivity(tipIntent);
            FirstRunPrefs.setFirstRun(this, "ImportOpenPC", false);
        } else {
            loadLastConnection();
        }
    }

    private void bindListeners() {
        // Opens the HTTP-based screen and finishes this one right away, so request code 305 is
        // never handled here.
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(QuickCallActivity.this, QuickCallHttpActivity.class);
                startActivityForResult(intent, 305);
                finish();
            }
        });

        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBack();
            }
        });

        qrCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    if (!isWifiMode) {
                        checkCameraAndScan();
                    } else {
                        if (PhoneUtils.getWifiIpAddress(QuickCallActivity.this).equals("0.0.0.0")) {
                            showConfirmNetwork();
                        } else {
                            checkCameraAndScan();
                        }
                    }
                }
            }
        });

        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent tipIntent = new Intent();
                    tipIntent.setClass(QuickCallActivity.this, ShowTipActivity.class);
                    tipIntent.putExtra("ImageSrcId", R.mipmap.tip_pc);
                    tipIntent.putExtra("Event", "EventWeb");
                    tipIntent.putExtra("WebTitle", "如何使用外呼助手打电话？");
                    tipIntent.putExtra("WebUrl", "https://help.example/h-nd-101.html");
                    startActivity(tipIntent);
                }
            }
        });

        autoCloseCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // isPressed filters out changes not made by touch, so only the user's own toggles
                // are saved as QuickCallAutoClose.
                if (compoundButton.isPressed()) {
                    CallRecordStore.setBooleanPref(QuickCallActivity.this, "QuickCallAutoClose", b);
                }
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // The list lives only in memory, so pull-to-refresh just ends the spinner at once.
                QuickCallActivity.this.refreshLayout.finishRefresh();
            }
        });

        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // connectWebSocketBlocking blocks until the handshake ends, so it runs on a new
                // thread; it reuses wsUrl and does nothing while the client is still open.
                if (PhoneUtils.isNotFastClick()) {
                    //开启重连
                    new Thread() {
                        @Override
                        public void run() {
                            connectWebSocketBlocking();
                        }
                    }.start();
                }
            }
        });
    }

    private void initViews() {
        statusImage = (ImageView) findViewById(R.id.ivStatus);
        connectStatusText = (TextView) findViewById(R.id.tvConnect);
        pcNameText = (TextView) findViewById(R.id.tvPCName);
        myIpText = (TextView) findViewById(R.id.tvMyIP);
        connectImage = (ImageView) findViewById(R.id.ivConnect);
        callList = (RecyclerView) findViewById(R.id.call_item_list);
        emptyView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        qrCodeButton = findViewById(R.id.btnQRCode);
        autoCloseCheckBox = (CheckBox) findViewById(R.id.checkBoxAutoClose);
        changeButton = findViewById(R.id.btnChange);
        tipText = (TextView) findViewById(R.id.tvTip);
        rightLayout = findViewById(R.id.layRight);
        rightImage = (ImageView) findViewById(R.id.ivRight);
        // rightImage keeps rotating for as long as the view exists.
        Animation rotate = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rightImage.startAnimation(rotate);

        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        reconnectButton = (FloatingActionButton) findViewById(R.id.fabReconnect);
        // The reconnect button stays hidden until reconnectHandler first runs after a dropped
        // WebSocket.
        reconnectButton.setVisibility(View.GONE);

        // Restored before bindListeners attaches the change listener, so this does not write the
        // preference back.
        autoCloseCheckBox.setChecked(CallRecordStore.getBooleanPref(this, "QuickCallAutoClose"));

        callList.setItemViewCacheSize(20);
        callList.setDrawingCacheEnabled(true);
        callList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // The list uses a vertical WrapContentLinearLayoutManager and reads callRecords through
        // the adapter, so rows appear as soon as records are added.
        callList.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        adapter = new CallListAdapter(QuickCallActivity.this, callRecords);
        callList.setAdapter(adapter);

        pcNameText.setVisibility(View.INVISIBLE);
        connectImage.setVisibility(View.GONE);
        connectStatusText.setText("未连接外呼助手");

        // Shown so the user can compare it with the PC's address; it is read once here and not
        // refreshed later.
        String myIP = PhoneUtils.getWifiIpAddress(QuickCallActivity.this);
        myIpText.setText(myIP);
    }

    /**
     * Switches between the empty placeholder and the list, hides the loading view and redraws
     * every row; it runs after each new record.
     */
    private void refreshCallList()
    {
        if (callRecords.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            callList.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            callList.setVisibility(View.VISIBLE);
        }
        loadingView.setVisibility(View.GONE);

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A saved Wi-Fi server wins over a saved Bluetooth address, and each success handler clears
     * the other key, so normally only one is set. With neither saved, nothing happens until the
     * user scans.
     */
    private void loadLastConnection() {
        String lastServer = CallRecordStore.getLastServer(this);
        String addressString = CallRecordStore.getBluetoothAddress(this);
        if (!lastServer.isEmpty()) {
            connectWifi(lastServer);
        } else if (!addressString.isEmpty()) {
            bluetoothAddress = addressString;
            checkBluetoothPermission();
        }
    }

    /**
     * WebSocket callbacks run on the library's own threads, so each one only posts to a Handler
     * and never touches views.
     */
    private class PcSocketClient extends WebSocketClient {
        public PcSocketClient(URI uri) {
            super(uri, new Draft_6455());
        }

        @Override
        public void onOpen(ServerHandshake handShakeData) {
            Message message = Message.obtain();
            message.what = 1;
            message.obj = "成功";
            connectWifiHandler.sendMessage(message);
            // isWifiMode must be true before sendConnectResult, because connectResultHandler reads
            // it to pick the icon, the PC name and the reply channel.
            isWifiMode = true;
            // Resets the retry budget, so a later drop gets a fresh 10 attempts.
            reconnectCount = 0;
            sendConnectResult(true);
        }

        @Override
        public void onMessage(String info) {
            // The raw, still-encrypted text goes to callMessageHandler on the main thread, the
            // same path Bluetooth reads use.
            Bundle bundle = new Bundle();
            bundle.putString("info", info);
            Message msg = new Message();
            msg.setData(bundle);
            callMessageHandler.sendMessage(msg);
        }

        @Override
        public void onClose(int code, String reason, boolean b) {
            // Retries happen only after some connection has once succeeded; a close before that
            // only reports the link as disconnected.
            if (shouldReconnect) {
                reconnectHandler.sendEmptyMessage(0);
            }
            sendConnectResult(false);
        }

        @Override
        public void onError(Exception e) {
            // what 0 carrying the exception text makes connectWifiHandler show the failure dialog,
            // but only while the progress dialog is still showing.
            Message message = Message.obtain();
            message.what = 0;
            message.obj = e.getMessage();
            connectWifiHandler.sendMessage(message);
            sendConnectResult(false);
        }
    }

    Handler callMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread for messages from both links. Each message is decrypted
            // first, and any error in decryption or handling is swallowed by the outer catch, so
            // an unreadable message is dropped silently.
            Bundle reply = msg.getData();
            String info = reply.getString("info");

            try {
                String infoJson = DesUtils.decryptDes(info, "YOUR_KEY");
                if (infoJson.startsWith("call:")) {
                    // The prefix and hyphens are removed before validation; for example,
                    // "call:12-34-56" becomes "123456".
                    info = infoJson.replace("call:", "");
                    info = info.replaceAll("-", "");
                    if (PhoneUtils.isLandlineNumber(info) || PhoneUtils.isMobileNumber(info)) {
                        startCall(info);
                    } else {
                        // A number that fails both checks is sent back as cancel on the active
                        // link, so the PC can close its pending entry, and the user sees a
                        // warning.
                        try {
                            if (isWifiMode) {
                                webSocketClient.send("{\"call_end\":\"cancel\",\"phone_number\":\"" + info + "\"}");
                            } else {
                                writeBluetooth("{\"call_end\":\"cancel\",\"phone_number\":\"" + info + "\"}");
                            }
                        } catch (Exception ex) {
                        }
                        ToastUtils.createWarningToast(QuickCallActivity.this, info + " - 不是有效的号码...", Toast.LENGTH_LONG, true).show();
                    }
                } else if (infoJson.equals("disconnect")) {
                    // 50 is above the retry limit of 10 checked in reconnectHandler, so the close
                    // that follows the PC's disconnect does not trigger automatic reconnection.
                    reconnectCount = 50;
                }
            } catch (Exception ex) {
            }
        }
    };

    private void startCall(String info) {
        // When checkCallQuota fails, the PC is told cancel for this number over the active link.
        // Accepted calls are limited to one per second: with lastCallTime at 5000 ms, a command at
        // 5800 ms is ignored without a reply, and one at 6100 ms goes through.
        if (PhoneUtils.checkCallQuota(this)) {
            if (System.currentTimeMillis() - lastCallTime > 1000) {
                lastCallTime = System.currentTimeMillis();

                CustomerInfo customerInfo = new CustomerInfo();
                // A fresh UUID identifies this call; onActivityResult matches ResultCallId against
                // it to update the row.
                customerInfo.setPhoneId(UUID.randomUUID().toString());
                customerInfo.setTrackId("quick");
                customerInfo.setCustomerName("");
                customerInfo.setDataFrom("5");
                customerInfo.setPhoneNumber(info);

                // Phone type code: 1 for mobile, 2 for landline, 0 otherwise.
                if (PhoneUtils.isMobileNumber(info)) {
                    customerInfo.setPhoneType("1");
                } else if (PhoneUtils.isLandlineNumber(info)) {
                    customerInfo.setPhoneType("2");
                } else {
                    customerInfo.setPhoneType("0");
                }
                customerInfo.setNeedCall("N");

                // The record is written to TrackPhoneDao and shown in the list before the call
                // screen opens, so the row already exists when the result arrives.
                callRecorder.insertPhone(customerInfo);
                addCallRecord(customerInfo);

                Intent intent = new Intent(this, SimCallActivity.class);
                intent.putExtra("RecordMode", "Quick");
                intent.putExtra("PhoneNumber", customerInfo.getPhoneNumber());
                intent.putExtra("PhoneId", customerInfo.getPhoneId());
                intent.putExtra("TaskId", customerInfo.getTrackId());
                // FromPC is added to the intent only when the auto-close box is ticked.
                if (autoCloseCheckBox.isChecked()) {
                    intent.putExtra("FromPC", true);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request code 303 sends the outcome to onActivityResult, which reports it to the
                // PC.
                startActivityForResult(intent, 303);
            }
        } else {
            try {
                if (isWifiMode) {
                    webSocketClient.send("{\"call_end\":\"cancel\",\"phone_number\":\"" + info + "\"}");
                } else {
                    writeBluetooth("{\"call_end\":\"cancel\",\"phone_number\":\"" + info + "\"}");
                }
            } catch (Exception ex) {
            }
        }
    }

    private void addCallRecord(CustomerInfo info) {
        Map<String, Object> customer = new HashMap<>();
        customer.put("phone_number", info.getPhoneNumber());
        customer.put("phone_id", info.getPhoneId());
        customer.put("date_start_call", PhoneUtils.formatDateTime(Calendar.getInstance()));
        // New rows start with status "0", styled as not dialed, and go in at index 0, so the
        // newest call appears first as [ 1 ].
        customer.put("phone_status", "0");
        callRecords.add(0, customer);

        refreshCallList();
    }

    Handler iconHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ticks are ignored while disconnected. Otherwise the tick's what value v picks mipmap
            // ic_connect_(v+1); for example, 3 shows ic_connect_4, giving a random flicker once a
            // second.
            if (!isConnecting) {
                return;
            }
            String idName = "ic_connect_" + (msg.what + 1);
            int resId = getResources().getIdentifier(idName, "mipmap", getPackageName());
            connectImage.setImageResource(resId);
        }
    };

    private Handler connectResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // what 0 means connected and 1 means disconnected, the reverse of the boolean passed
            // to sendConnectResult.
            if (msg.what == 0) {
                LoginPrefs.setShowConnectTip(QuickCallActivity.this, false);
                isConnecting = true;

                // From here on, every WebSocket close schedules a retry.
                shouldReconnect = true;
                reconnectButton.setVisibility(View.GONE);
                connectStatusText.setText("已连接外呼助手");
                pcNameText.setVisibility(View.VISIBLE);
                if (isWifiMode) {
                    statusImage.setImageResource(R.mipmap.ic_link_success_wifi);
                    pcNameText.setText(pcIp);
                } else {
                    statusImage.setImageResource(R.mipmap.ic_link_success_bluetooth);
                    pcNameText.setText(bluetoothAddress);
                }
                connectImage.setVisibility(View.VISIBLE);
                changeButton.setVisibility(View.GONE);
                qrCodeButton.setVisibility(View.GONE);
                autoCloseCheckBox.setVisibility(View.VISIBLE);
                tipText.setVisibility(View.VISIBLE);

                // On the first connection only, and only with a stored login token, two background
                // requests run and both answer to tokenHandler: one fetches the token, the other
                // registers this phone's device info as built by buildConnectJson for the current
                // link type.
                if (!tokenRequested) {
                    String token = LoginPrefs.getToken(QuickCallActivity.this);
                    if (token != null && !token.isEmpty()) {
                        tokenRequested = true;
                        new Thread() {
                            @Override
                            public void run() {
                                ServerApi.getInstance().getBaiduToken(tokenHandler, QuickCallActivity.this);
                            }
                        }.start();

                        new Thread() {
                            @Override
                            public void run() {
                                String info = PhoneUtils.buildConnectJson(QuickCallActivity.this, isWifiMode);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("device_info", info);
                                ServerApi.getInstance().bindMobileDevice(jsonObject.toJSONString(), tokenHandler, QuickCallActivity.this);
                            }
                        }.start();
                    }
                } else {
                    // Later connections resend the cached token right away. If the first request
                    // did not produce one, baiduToken is still empty and nothing is sent, and
                    // tokenRequested stops it from being asked for again.
                    if (!baiduToken.isEmpty()) {
                        String info = "{\"baidu_token\":\"" + baiduToken + "\"}";
                        if (!isWifiMode) {
                            writeBluetooth(info);
                        } else {
                            try {
                                webSocketClient.send(info);
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            } else {
                // The disconnected state brings back the scan and switch buttons so the user can
                // choose a link again.
                isConnecting = false;
                connectImage.setVisibility(View.GONE);
                pcNameText.setVisibility(View.INVISIBLE);
                connectStatusText.setText("未连接外呼助手");
                statusImage.setImageResource(R.mipmap.ic_link_fail);
                qrCodeButton.setVisibility(View.VISIBLE);
                changeButton.setVisibility(View.VISIBLE);
                autoCloseCheckBox.setVisibility(View.GONE);
                tipText.setVisibility(View.GONE);
            }
        }
    };

    //网络请求处理者
    private final Handler tokenHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle reply = msg.getData();
            // Only replies tagged 126 are acted on. A result code other than 10000 shows the
            // server's message; success counts the call in CallRecordStore, stores the token and
            // forwards it as JSON over the active link.
            if (msg.what == 126) {
                ResultBean result = JSON.parseObject(reply.getString("result"), ResultBean.class);
                if (result.getCode() != 10000) {
                    ToastUtils.createErrorToast(QuickCallActivity.this, result.getMessage(), Toast.LENGTH_SHORT, true).show();
                } else {
                    CallRecordStore.incrementOcrCallCount(QuickCallActivity.this);
                    baiduToken = (String) result.getResult().get("baidu_token");
                    String info = "{\"baidu_token\":\"" + baiduToken + "\"}";
                    if (!isWifiMode) {
                        writeBluetooth(info);
                    } else {
                        try {
                            webSocketClient.send(info);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    };

    private Handler connectWifiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Success always stops the timeout timer, even when the progress dialog is gone.
            // Everything below runs only while the dialog is still showing, so a retry that
            // succeeds after it closed does not save the server again.
            if (msg.what == 1) {
                clearTimers();
            }
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (msg.what == 0) {
                    // A failed address is forgotten, so the next launch does not try it
                    // automatically.
                    CallRecordStore.setLastServer(QuickCallActivity.this, "");
                    String info = msg.obj.toString();
                    MessageDialog.MessageDialogBuilder alertDialog = new MessageDialog.MessageDialogBuilder(QuickCallActivity.this);
                    alertDialog.setTitle("WiFi连接外呼助手失败：");
                    alertDialog.setMessage(info);
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.setNegativeButton("查看帮助", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            progressDialog.dismiss();
                            openConnectTipPage(false);
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.create().show();
                } else if (msg.what == 1) {
                    CallRecordStore.setLastServer(QuickCallActivity.this, wsUrl);
                    // Clearing the Bluetooth address makes loadLastConnection choose this Wi-Fi
                    // server next time.
                    CallRecordStore.setBluetoothAddress(QuickCallActivity.this, "");
                    clearTimers();
                    ToastUtils.createSuccessToast(QuickCallActivity.this,
                            "WiFi连接外呼助手成功！", Toast.LENGTH_LONG, true).show();
                }
            }
        }
    };

    private Handler bluetoothResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Results arrive here from connectBluetoothDevice and the socket thread. 1 saves the
            // address as the preferred link and clears the Wi-Fi server; 0 shows the text in
            // msg.obj in a dialog.
            if (msg.what == 1) {
                CallRecordStore.setBluetoothAddress(QuickCallActivity.this, bluetoothAddress);
                CallRecordStore.setLastServer(QuickCallActivity.this, "");
                ToastUtils.createSuccessToast(QuickCallActivity.this,
                        "蓝牙连接外呼助手成功！", Toast.LENGTH_LONG, true).show();
            } else if (msg.what == 0) {
                try {
                    String info = msg.obj.toString();
                    MessageDialog.MessageDialogBuilder alertDialog = new MessageDialog.MessageDialogBuilder(QuickCallActivity.this);
                    alertDialog.setTitle("蓝牙连接外呼助手失败：");
                    alertDialog.setMessage(info);
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialog.create().show();
                } catch (Exception ex) {
                }
            }
        }
    };

    private Handler reconnectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Posted by onClose once some link has worked. The reconnect button is shown on every
            // drop. Starting from 0, the count is increased before each of up to 10 attempts, each
            // made 2 seconds after a close; retries stop at 10, or at once if the count was set to
            // 20 or 50.
            reconnectButton.setVisibility(View.VISIBLE);
            if (reconnectCount < 10) {
                reconnectCount += 1;
                DelayRunner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectWebSocketBlocking();
                    }
                }, 2000);
            }
        }
    };

    Handler connectFailHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Fired by the timeout timer after five ticks without success. It closes the socket,
            // forgets the saved server and stops the timer, then chooses the dialog text by
            // comparing the phone's and PC's addresses.
            if (webSocketClient != null) {
                webSocketClient.close();
            }

            CallRecordStore.setLastServer(QuickCallActivity.this, "");
            clearTimers();
            String myIP = PhoneUtils.getWifiIpAddress(QuickCallActivity.this);
            String message;
            // Matching first three parts lead to the firewall and helper-startup hint; different
            // ones suggest the phone and PC are on different routers.
            if (isSameVersionPrefix(myIP, pcIp)) {
                message = "手机通过WiFi连接电脑失败。\n请确认“电销电话外呼助手”已正常启动，并排除防火墙限制。";
            } else {
                message = "手机IP：" + myIP + "\n电脑IP：" + pcIp + "\n手机和电脑是否没有连接同一个路由器？\n";
            }
            MessageDialog.MessageDialogBuilder alertDialog = new MessageDialog.MessageDialogBuilder(QuickCallActivity.this);
            alertDialog.setTitle("WiFi连接外呼助手失败");
            alertDialog.setMessage(message +"\n\n" + "您可以切换到其他方式连接\n或者“查看帮助”来解决此问题。");
            alertDialog.setCancelable(false);
            alertDialog.setCanceledOnTouchOutside(true);
            // Switching opens QuickCallHttpActivity and finishes this activity.
            alertDialog.setPositiveButton("切换方式", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    progressDialog.dismiss();
                    dialogInterface.dismiss();
                    Intent intent = new Intent(QuickCallActivity.this, QuickCallHttpActivity.class);
                    startActivityForResult(intent, 305);
                    finish();
                }
            });
            alertDialog.setNegativeButton("查看帮助", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    progressDialog.dismiss();
                    dialogInterface.dismiss();
                    Intent intent = new Intent(QuickCallActivity.this, WebActivity.class);
                    intent.putExtra("Url", "https://help.example/h-nd-147.html");
                    intent.putExtra("Title", "连接失败问题处理");
                    startActivityForResult(intent, 104);
                }
            });
            alertDialog.create().show();
        }
    };

    private void connectWebSocketBlocking() {
        // If wsUrl does not parse, uri stays null.
        URI uri = null;
        try {
            uri = new URI(wsUrl);
        } catch (URISyntaxException e) {
        }

        // A client that is still open is kept as it is, so repeated calls from the button, the
        // retries or connectWifi do not open a second connection.
        boolean shouldConnect = webSocketClient == null || !webSocketClient.isOpen();

        if (shouldConnect) {
            webSocketClient = new PcSocketClient(uri);
            try {
                // connectBlocking waits for the handshake, which is why every caller runs this off
                // the main thread; a failed attempt is reported through onError.
                webSocketClient.connectBlocking();
            } catch (WebsocketNotConnectedException | InterruptedException websocketNotConnectedException) {
            }
        }
    }

    //启动闪烁计时器，用于动画
    private void startAnimTimer() {
        // A java.util.Timer cannot be rescheduled after cancel, so cancelAnimTimers nulls both
        // fields and a later start builds new ones through initAnimTimer.
        if (animTimer == null) {
            initAnimTimer();
        }
        animTimer.schedule(animTask, 0, 1000);
    }

    private void clearTimers() {
        // Stops the connect timeout. Nulling the fields lets the next startTimeoutTimer build a
        // fresh Timer and task; it is called from success, failure and shutdown paths, so it
        // checks for fields that are already null.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (timeoutTask != null) {
            timeoutTask.cancel();
            timeoutTask = null;
        }
    }

    private void cancelAnimTimers() {
        if (animTimer != null) {
            animTimer.cancel();
            animTimer = null;
        }
        if (animTask != null) {
            animTask.cancel();
            animTask = null;
        }
    }

    private void startTimeoutTimer() {
        if (timeoutTimer == null) {
            initTimeoutTimer();
        }
        // The first tick runs immediately, then one follows every second.
        timeoutTimer.schedule(timeoutTask, 0, 1000);
    }

    public void initTimeoutTimer() {
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. Since connectWifi resets the count to 0, ticks 1 to 4
                // pass quietly, and the fifth, about four seconds after the start, posts to
                // connectFailHandler, which stops the timer on the main thread.
                timeoutCount += 1;
                if (timeoutCount > 4) {
                    connectFailHandler.sendEmptyMessage(0);
                }
            }
        };
        timeoutTimer = new Timer();
    }

    private void connectBluetoothDevice() {
        // Works in stages: permission, adapter enabled, target found among bonded devices or
        // remembered from discovery, then a connect on a worker thread that becomes the reading
        // thread. When the adapter was off, enable is requested and the method returns without
        // connecting; nothing here calls it again.
        if (!XXPermissions.isGranted(this, "android.permission.BLUETOOTH_CONNECT")) {
            showBluetoothPermissionDialog();
            return;
        }

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            return;
        }

        if (bluetoothAdapter != null) {
            for (BluetoothDevice bt : bluetoothAdapter.getBondedDevices()) {
                // The target is matched by the address string taken from the QR code or from saved
                // preferences.
                if (bt.getAddress().equals(bluetoothAddress)) {
                    bluetoothDevice = bt;
                    break;
                }
            }
            if (bluetoothDevice != null) {
                bluetoothBonded = true;
            } else {
                // 开始搜索 Android设备附近存在的蓝牙号
                bluetoothAdapter.startDiscovery();
                // Not bonded: discovery starts so bluetoothReceiver can report the device, the UI
                // switches to disconnected, and a pairing hint with the address is shown.
                sendConnectResult(false);
                Message msg = Message.obtain();
                msg.what = 0;
                msg.obj = "手机蓝牙尚未与电脑蓝牙配对！\n该电脑蓝牙ID = " + bluetoothAddress;
                bluetoothResultHandler.sendMessage(msg);
            }
        }

        if (bluetoothDevice != null) {
            if (bluetoothBonded) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (XXPermissions.isGranted(QuickCallActivity.this, "android.permission.BLUETOOTH_CONNECT")) {
                                bluetoothSocket = bluetoothDevice.createRfcommSocketToServiceRecord(
                                        UUID.fromString("01001101-0000-1000-8000-00805F9B34FB"));
                                // connect blocks until the link is up or throws IOException, which
                                // is reported as advice to restart the helper.
                                bluetoothSocket.connect();
                                // isWifiMode is cleared before sendConnectResult, so the connected
                                // UI and all replies use Bluetooth.
                                isWifiMode = false;

                                sendConnectResult(true);
                                Message msg = Message.obtain();
                                msg.what = 1;
                                msg.obj = "蓝牙连接成功";
                                bluetoothResultHandler.sendMessage(msg);

                                // This thread stays in readBluetoothSocket until the socket fails
                                // or closes.
                                readBluetoothSocket(bluetoothSocket);
                            }
                        } catch (IOException e) {
                            Message msg = Message.obtain();
                            msg.what = 0;
                            msg.obj = "建议重新开启电销电话外呼助手";
                            bluetoothResultHandler.sendMessage(msg);
                        }
                    }
                }).start();
            }
        }
    }

    private void readBluetoothSocket(BluetoothSocket socket) {
        try {
            // Loops on blocking reads of up to 256 bytes, and each read becomes one message for
            // callMessageHandler. There is no framing beyond whatever arrives in a single read.
            InputStream inputStream = socket.getInputStream();
            byte[] buffer = new byte[256];
            int bytes;
            while (true) {
                bytes = inputStream.read(buffer);  //注意阻塞状态
                String info = new String(buffer, 0, bytes);
                Bundle bundle = new Bundle();
                bundle.putString("info", info);
                Message msg = new Message();
                msg.setData(bundle);
                callMessageHandler.sendMessage(msg);
            }
        } catch (IOException ex) {
            // The loop ends only through IOException, which marks the link disconnected. If the
            // message says the socket closed, a fixed "helper disconnected" text is shown;
            // otherwise the raw exception text is.
            sendConnectResult(false);
            Message msg = Message.obtain();
            msg.what = 0;
            if (ex.getMessage().contains("bt socket closed")) {
                msg.obj = "电销电话外呼助手已断开！";
            } else {
                msg.obj = ex.getMessage();
            }
            bluetoothResultHandler.sendMessage(msg);
        }
    }

    private void sendConnectResult(boolean success) {
        // Posts 0 for success and 1 for failure to connectResultHandler, so the UI update runs on
        // the main thread whichever thread calls this.
        if (success) {
            connectResultHandler.sendEmptyMessage(0);
        } else {
            connectResultHandler.sendEmptyMessage(1);
        }
    }

    private void writeBluetooth(String info) {
        try {
            OutputStream outputStream = bluetoothSocket.getOutputStream();
            // getBytes() uses the platform default charset. Every error, including a missing
            // socket, is swallowed, so a write on a dead link is lost silently.
            outputStream.write(info.getBytes());
        } catch (Exception ex) {
        }
    }

    private void handleBack() {
        // While connected, asks before leaving. Confirming sets reconnectCount to 20, above the
        // retry limit, so the close caused by finishing does not schedule a reconnect, and sends
        // the plain "disconnect" string over the active link first.
        if (isConnecting) {
            MessageDialog.MessageDialogBuilder alertDialog = new MessageDialog.MessageDialogBuilder(QuickCallActivity.this);
            alertDialog.setMessage( "当前正在连接电销电话外呼助手，是否断开连接？");
            alertDialog.setPositiveButton("确认", (dialogInterface, i) -> {
                reconnectCount = 20;
                if (isWifiMode) {
                    webSocketClient.send("disconnect");
                } else {
                    writeBluetooth("disconnect");
                }
                finish();
            });
            alertDialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            alertDialog.create().show();
        } else {
            finish();
        }
    }

    private void showConfirmNetwork() {
        MessageDialog.MessageDialogBuilder alertDialog = new MessageDialog.MessageDialogBuilder(QuickCallActivity.this);
        // Reached only in Wi-Fi mode when no Wi-Fi address is reported; confirming goes on to the
        // camera check anyway.
        alertDialog.setMessage("请确认手机和电脑连接同一个WiFi\n或者电脑已连接手机热点？");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("确认连接", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                checkCameraAndScan();
            }
        });

        alertDialog.setNegativeButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.create().show();
    }

    private void checkCameraAndScan() {
        // QrcodeActivity needs the camera; without permission, the explanation dialog comes first.
        if (!XXPermissions.isGranted(this, "android.permission.CAMERA")) {
            showCameraPermissionDialog();
        } else {
            openQrScanner();
        }
    }

    private void showCameraPermissionDialog() {
        MessageDialog.MessageDialogBuilder alertDialog = new MessageDialog.MessageDialogBuilder(QuickCallActivity.this);
        alertDialog.setMessage("请开启相机访问授权，以便扫码连接！");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // After a permanent denial the system prompt no longer appears, so the user is
                // sent to MyPermission with request 702 instead of being asked again.
                if (SettingsStore.getString(QuickCallActivity.this, "Camera").equals("Never")) {
                    Intent intent = new Intent(QuickCallActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启手机相机授权，以便扫码连接！");
                    startActivityForResult(intent, 702);
                } else {
                    requestCameraPermission();
                }
            }
        });

        alertDialog.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.create().show();
    }

    private void requestCameraPermission() {
        XXPermissions.with(this)
                .permission("android.permission.CAMERA")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            openQrScanner();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // Saves the kind of denial under "Camera", so showCameraPermissionDialog
                        // can choose between asking again and opening MyPermission.
                        if (never) {
                            SettingsStore.putString(QuickCallActivity.this, "Camera", "Never");
                        } else {
                            SettingsStore.putString(QuickCallActivity.this, "Camera", "False");
                        }
                        showCameraDeniedDialog();
                    }
                });
    }

    private void showCameraDeniedDialog() {
        MessageDialog.MessageDialogBuilder alertDialog = new MessageDialog.MessageDialogBuilder(QuickCallActivity.this);
        alertDialog.setMessage("您未同意相机权限，无法扫码登录。\n您可以在 个人中心\\授权管理 中重新开启授权");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertDialog.create().show();
    }

    private void openQrScanner() {
        Intent intent = new Intent();
        intent.setClass(QuickCallActivity.this, QrcodeActivity.class);
        // The decoded result comes back to onActivityResult under request code 102.
        startActivityForResult(intent, 102);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returns without calling super, so the default back handling never finishes the
            // activity; handleBack decides instead.
            handleBack();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String info, phoneNumber = "";

        if (requestCode == 102) {
            if (resultCode == RESULT_OK) {
                try {
                    Bundle bundle = data.getExtras();
                    if (bundle == null) return;

                    info = "";
                    if (bundle.getInt("result_type") == 1) {
                        info = bundle.getString("result_string");
                    } else if (bundle.getInt("result_type") == 2) {
                        ToastUtils.createWarningToast(QuickCallActivity.this, "解析二维码失败！", Toast.LENGTH_LONG, true).show();
                        return;
                    }

                    info = DesUtils.decryptDes(info, "YOUR_KEY");
                    if (info.startsWith("ws://")) {
                        connectWifi(info);
                    } else if (info.startsWith("ble://")) {
                        bluetoothAddress = info.replace("ble://", "");
                        checkBluetoothPermission();
                    } else {
                        ToastUtils.createWarningToast(QuickCallActivity.this, "请扫外呼助手的二维码哦！", Toast.LENGTH_LONG, true).show();
                    }
                } catch (Exception ex) {
                    // A padding failure during decryption means the code was not made with the
                    // expected key, so a message about the wrong desktop program is shown instead
                    // of the raw error.
                    if (ex.getMessage().contains("pad block corrupted")) {
                        PhoneUtils.showMessageDialog(QuickCallActivity.this, "您在电脑上安装的不是“电销电话外呼助手”，请重新从官网下载正确的安装包！");
                    } else {
                        PhoneUtils.showMessageDialog(QuickCallActivity.this, ex.getMessage());
                    }
                }
            }
        } else if (requestCode == 308) {
            // 308 comes back from openConnectTipPage(true), after which scanning starts again.
            openQrScanner();
        } else if (requestCode == 303) {
            Bundle b = PhoneUtils.getIntentExtras(data);
            // No extras from the call screen are reported to the PC as call_cancel with the number
            // 000.
            if (b == null) {
                try {
                    if (isWifiMode) {
                        webSocketClient.send("{\"call_end\":\"call_cancel\",\"phone_number\":\"000\"}");
                    } else {
                        writeBluetooth("{\"call_end\":\"call_cancel\",\"phone_number\":\"000\"}");
                    }
                } catch (Exception ex) {
                }
            } else {
                String status = b.getString("ResultCallStatus");
                String call_id = b.getString("ResultCallId");

                try {
                    // Every row whose phone_id equals ResultCallId gets the new status and
                    // supplies the number for the reply; if no row matches, phoneNumber stays
                    // empty.
                    for (int i = 0; i < callRecords.size(); i++) {
                        if (callRecords.get(i).get("phone_id").equals(call_id)) {
                            callRecords.get(i).put("phone_status", status);
                            phoneNumber = callRecords.get(i).get("phone_number").toString();
                        }
                    }

                    // Status 1 is reported as call_y, 2 as call_n, and anything else as cancel;
                    // the rows use the same codes for their styling.
                    if (status.equals("1")) {
                        if (isWifiMode) {
                            webSocketClient.send("{\"call_end\":\"call_y\",\"phone_number\":\"" + phoneNumber + "\"}");
                        } else {
                            writeBluetooth("{\"call_end\":\"call_y\",\"phone_number\":\"" + phoneNumber + "\"}");
                        }
                    } else if (status.equals("2")) {
                        if (isWifiMode) {
                            webSocketClient.send("{\"call_end\":\"call_n\",\"phone_number\":\"" + phoneNumber + "\"}");
                        } else {
                            writeBluetooth("{\"call_end\":\"call_n\",\"phone_number\":\"" + phoneNumber + "\"}");
                        }
                    } else {
                        if (isWifiMode) {
                            webSocketClient.send("{\"call_end\":\"cancel\",\"phone_number\":\"" + phoneNumber + "\"}");
                        } else {
                            writeBluetooth("{\"call_end\":\"cancel\",\"phone_number\":\"" + phoneNumber + "\"}");
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (Exception ex) {
                }
            }
        }
    }

    private void connectWifi(String address) {
        wsUrl = address;
        pcIp = address.replace("ws://", "").replace(":80", "");
        LoadingDialog.Builder progressDialogBuilder = new LoadingDialog.Builder(this);
        progressDialogBuilder.setMessage("正在通过Wifi连接外呼助手...");
        progressDialog = progressDialogBuilder.create();
        // connectWifiHandler acts on results only while this dialog is still showing.
        progressDialog.setCancelable(true);
        progressDialog.show();

        // The reset must come before the timer starts, because the first tick fires immediately.
        timeoutCount = 0;
        startTimeoutTimer();

        new Thread() {
            @Override
            public void run() {
                connectWebSocketBlocking();
            }
        }.start();
    }

    private void checkBluetoothPermission() {
        if (XXPermissions.isGranted(this, "android.permission.BLUETOOTH_CONNECT")) {
            // Registers bluetoothReceiver for discovery broadcasts before connecting, so a device
            // found by the discovery that connectBluetoothDevice may start can be picked up.
            if (ensureBluetoothEnabled()) {
                IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                registerReceiver(bluetoothReceiver, filter);
                connectBluetoothDevice();
            }
        } else {
            showBluetoothPermissionDialog();
        }
    }

    // 已配对的链接蓝牙广播监听器
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_FOUND with the target address stores the device for the next connect attempt
            // and shows a failure toast. ACTION_DISCOVERY_FINISHED sets bluetoothBonded, so a
            // later connectBluetoothDevice call tries a socket to the remembered device.
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // 获取到发送广播的蓝牙设备对象
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (XXPermissions.isGranted(QuickCallActivity.this, "android.permission.BLUETOOTH_CONNECT")) {
                    // 如果发送广播来的对象和要连接的对象相同
                    if (device.getAddress().equals(bluetoothAddress)) {
                        bluetoothDevice = device;
                        ToastUtils.createErrorToast(QuickCallActivity.this, "未能连接电脑蓝牙！", Toast.LENGTH_LONG, true).show();
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // 连接蓝牙搜索完成后的广播
                bluetoothBonded = true;
            }
        }
    };

    /**
     * 检查蓝牙权限；
     * 检查蓝牙是否开启；
     *
     * @return true为蓝牙正常；false为异常；
     */
    public boolean ensureBluetoothEnabled() {
        //获取蓝牙适配器
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        //如果蓝牙未启动，
        if (!adapter.isEnabled() && XXPermissions.isGranted(this, "android.permission.BLUETOOTH_CONNECT")) {
            // Returns the result of enable() when the adapter is off and permission is held; in
            // every other case, including an adapter that is off without permission, it returns
            // true.
            return adapter.enable();
        } else {
            return true;
        }
    }

    private void requestBluetoothPermission() {
        XXPermissions.with(QuickCallActivity.this)
                .permission("android.permission.BLUETOOTH_CONNECT")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // A full grant goes back through checkBluetoothPermission; a denial shows
                        // the same dialog used when the camera is denied.
                        if (all) {
                            checkBluetoothPermission();
                        }
                    }
                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        showCameraDeniedDialog();
                    }
                });
    }

    private void showBluetoothPermissionDialog() {
        MessageDialog.MessageDialogBuilder alertDialog = new MessageDialog.MessageDialogBuilder(QuickCallActivity.this);
        alertDialog.setMessage("请允许APP开启蓝牙，以便可以连接您的电脑！");
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                requestBluetoothPermission();
            }
        });
        alertDialog.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Declining closes the activity.
                finish();
            }
        });
        alertDialog.create().show();
    }

    /**
     * 定时器任务：
     * 用于图标动画
     */
    public void initAnimTimer() {
        animTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, so it only posts a random tick to iconHandler.
                iconHandler.sendEmptyMessage(PhoneUtils.randomInt(7));
            }
        };
        animTimer = new Timer();
    }

    @Override
    protected void onPause() {
        // Cleanup runs only when the activity is really finishing, not on ordinary pauses such as
        // the call screen coming to the front, so the links stay open during a call.
        if (this.isFinishing()) {
            // 20 is above the retry limit, so closing the socket below does not schedule a
            // reconnect.
            reconnectCount = 20;
            clearTimers();
            cancelAnimTimers();
            if (webSocketClient != null) {
                webSocketClient.close();
            }

            try {
                if (bluetoothSocket != null && bluetoothSocket.isConnected()) {
                    bluetoothSocket.close();
                }
                // If the receiver was never registered, unregisterReceiver throws
                // IllegalArgumentException, which the catch absorbs.
                if (bluetoothReceiver != null) {
                    unregisterReceiver(bluetoothReceiver);
                }
            } catch (Exception e) {
            }
        }
        super.onPause();
    }

    /**
     * Shares the activity's list by reference; the activity changes it and calls
     * notifyDataSetChanged.
     */
    public static class CallListAdapter extends RecyclerView.Adapter<CallListAdapter.CallViewHolder> {
        private final List<Map<String, Object>> callRecords;
        private final Activity activity;

        CallListAdapter(Activity activity, List<Map<String, Object>> callRecords) {
            this.callRecords = callRecords;
            this.activity = activity;
        }

        @NonNull
        @Override
        public CallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_pc_call_list, parent, false);
            return new CallViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CallViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Numbers follow position, so the newest row is [ 1 ] and all numbers shift whenever a
            // record is added.
            holder.indexText.setText("[ " + (position + 1) + " ]");
            holder.phoneText.setText(callRecords.get(position).get("phone_number").toString());
            holder.dateText.setText("接收时间：" + callRecords.get(position).get("date_start_call").toString());

            // Status codes 0 to 5 and 7 get a style; any other value leaves whatever style the
            // recycled view already had.
            switch ((String) callRecords.get(position).get("phone_status")) {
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
                default:
                    break;
            }

            holder.itemView.setTag(callRecords.get(position));
            // position is captured when the row is bound; every change calls notifyDataSetChanged,
            // so rows are rebound and the captured index stays current.
            holder.recallButton.setOnClickListener((View.OnClickListener) v -> {
                if (PhoneUtils.isNotFastClick()) {
                    // Recalls use request code 303 on the activity, so the result updates this row
                    // by phone_id and is reported to the PC just like a PC-initiated call.
                    if (PhoneUtils.checkCallQuota(activity)) {
                        Intent intent = new Intent(activity, SimCallActivity.class);
                        intent.putExtra("RecordMode", "SINGLE");
                        intent.putExtra("PhoneNumber", callRecords.get(position).get("phone_number").toString());
                        intent.putExtra("PhoneId", callRecords.get(position).get("phone_id").toString());
                        intent.putExtra("TaskId", "quick");
                        activity.startActivityForResult(intent, 303);
                    }
                }
            });
            holder.itemView.setOnClickListener((View.OnClickListener) v -> {
                if (PhoneUtils.isNotFastClick()) {
                    // Index and PhoneId identify the record for RecordDetailActivity; its 401
                    // result has no branch in onActivityResult.
                    Intent intent = new Intent(activity, RecordDetailActivity.class);
                    intent.putExtra("Index", position);
                    intent.putExtra("PhoneId", callRecords.get(position).get("phone_id").toString());
                    intent.putExtra("RecordMode", "SINGLE");
                    activity.startActivityForResult(intent, 401);
                }
            });
        }

        @Override
        public int getItemCount() {
            return callRecords.size();
        }

        class CallViewHolder extends RecyclerView.ViewHolder {
            final TextView indexText, phoneText, dateText, statusText, recallButton;
            CallViewHolder(View view) {
                super(view);
                phoneText = (TextView) view.findViewById(R.id.tvPhoneNumber);
                dateText = (TextView) view.findViewById(R.id.tvDate);
                indexText = (TextView) view.findViewById(R.id.tvIndex);
                statusText = (TextView) view.findViewById(R.id.tvCallStatus);
                recallButton = (TextView) view.findViewById(R.id.tvReCall);
            }
        }
    }

    private boolean isSameVersionPrefix(String ip1, String ip2) {
        // Compares the first three dot-separated parts: a.b.c.5 and a.b.c.9 match, while a.b.c.5
        // and a.b.d.5 do not. Fewer than three parts or a null argument lands in the catch and
        // counts as different.
        try {
            String [] part1 = ip1.split("\\.");
            String [] part2 = ip2.split("\\.");
            if (part1[0].equals(part2[0]) && part1[1].equals(part2[1]) && part1[2].equals(part2[2])) {
                return true;
            } else {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    private void openConnectTipPage(boolean forResult) {
        Intent tipIntent = new Intent();
        tipIntent.setClass(QuickCallActivity.this, ShowTipActivity.class);
        tipIntent.putExtra("ImageSrcId", R.mipmap.tip_pc_qrcode);
        tipIntent.putExtra("Event", "EventWeb");
        tipIntent.putExtra("WebTitle", "连接失败问题处理");
        tipIntent.putExtra("WebUrl", "https://help.example/h-nd-147.html");
        // true uses request code 308, whose result restarts the QR scanner; false only shows the
        // page.
        if (forResult) {
            startActivityForResult(tipIntent, 308);
        } else {
            startActivity(tipIntent);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Stops retries, both timers and the WebSocket when the activity is destroyed; the
        // Bluetooth socket and receiver are released only in onPause.
        reconnectCount = 20;
        clearTimers();
        cancelAnimTimers();
        if (webSocketClient != null) {
            webSocketClient.close();
        }
        super.onDestroy();
    }
}
