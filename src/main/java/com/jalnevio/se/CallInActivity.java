/*
 * Lists the incoming calls in the device call log from roughly the last fifteen days that are not
 * yet saved as calls, and lets the user save one against a stored phone entry. onCreate checks two
 * permissions and either loads at once or asks for them first. Loading runs queryCallLogs and the
 * saved-call filter on a worker thread, then posts updateListView back to the UI thread. A row
 * click copies the row into the shared fields selectedCall and phoneId, which submitRecord later
 * reads on its own worker thread. After a save the list reloads, and the saved call drops out
 * because its system ID is now stored.
 */
package com.jalnevio.se;

import app.callpopup.CallRecordStore;
import app.dao.CallDao;
import app.dao.TrackDao;
import app.dao.TrackPhoneDao;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.util2.LoginPrefs;
import app.util2.MapHolder;
import app.util2.PhoneUtils;
import app.util2.SettingsStore;
import app.model.CallRecord;
import app.model.CustomerInfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.se.widget.WrapContentLinearLayoutManager;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the shared state that ties the flow together: callLogs and filteredLogs are filled on a
 * worker thread and shown on the UI thread, and phoneId plus selectedCall carry the chosen row
 * from the click handler into submitRecord.
 */
public class CallInActivity extends AppCompatActivity {
    private TextView titleView;
    private View emptyView;
    private View loadingView;
    private TextView recordCountView;
    private RefreshLayout refreshLayout;

    private LoadingDialog loadingDialog;

    private RecyclerView recyclerView;
    private CallRecordAdapter adapter;
    /**
     * Every incoming row from the last query, cleared and refilled by queryCallLogs on each load.
     */
    private List<HashMap<String, String>> callLogs = new ArrayList<HashMap<String, String>>();
    /**
     * Rows from callLogs with no saved call, each with an added "phoneId" key. The adapter keeps
     * this same list object, so the list is rebuilt in place on every load and a new adapter is
     * then attached.
     */
    private List<HashMap<String, String>> filteredLogs = new ArrayList<HashMap<String, String>>();
    /**
     * Phone entry ID for the selected row. It is set on click, replaced by a fresh UUID when a new
     * quick-dial entry is made, and read by submitRecord and onSubmitSuccess.
     */
    private String phoneId = "";

    //选中的需要添加来电记录的通话信息
    private MapHolder selectedCall = new MapHolder();

    //是否需要声音 默认false
    private boolean soundOpen = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_in);

        // When soundOpen is false, resolveCallFlag is never called and the record flag stays empty.
        SharedPreferences sys_settings = this.getSharedPreferences("SysConfig",Context.MODE_PRIVATE);
        // Read once per creation from the "SysConfig" preferences. It decides inside submitRecord
        // whether resolveCallFlag is consulted.
        soundOpen = sys_settings.getBoolean("soundOpen",false);

        //初始化列表
        recyclerView = (RecyclerView) this.findViewById(R.id.call_item_list);
        recyclerView.setLayoutManager(new WrapContentLinearLayoutManager(CallInActivity.this, RecyclerView.VERTICAL,
                false));

        //region 初始化页面控件
        //标题
        titleView = (TextView) this.findViewById (R.id.tvTitle);
        //无记录
        emptyView = this.findViewById(R.id.layNoData);
        // Loading placeholder. It is shown while a query runs and hidden again by updateListView.
        loadingView = this.findViewById(R.id.layLoading);
        //显示数量
        recordCountView = (TextView) this.findViewById(R.id.tvRecordCount);
        //下拉刷新
        refreshLayout = (RefreshLayout) this.findViewById(R.id.refreshLayout);
        // The bezier wave is turned off on the material pull-down header.
        refreshLayout.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));
        //endregion

        titleView.setText("添加客户来电记录");
        //返回
        this.findViewById(R.id.layLeft).setOnClickListener(new OnClickListener() {
            //region 返回
            @Override
            public void onClick(View view) {
                // The back button only closes the page. Nothing is saved or reset.
                finish();
            }
            //endregion
        });

        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            //region 下拉刷新重新加载数据
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh already shows its own header, so no blocking dialog is opened
                // here. updateListView ends the header through finishRefresh.
                loadCallRecords(false);
            }
            //endregion
        });

        //判断是否拥有权限，有则直接加载数据
        if(XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE) && XXPermissions.isGranted(this, Permission.READ_CALL_LOG)){
            // Both the call-log and the storage permission must be granted before loading. If
            // either one is missing, the user is asked first.
            loadCallRecords(true);
        }else{
            showPermissionDialog();
        }
    }

    //region 弹出权限对话框
    private void showPermissionDialog() {

        // The text names only the permissions still missing. For example, when the call log is
        // allowed but storage is not, it reads "请开启：存储访问权限 ，以便APP可以加载来电记录！".
        StringBuilder message = new StringBuilder();
        message.append("请开启：");

        if(!XXPermissions.isGranted(CallInActivity.this, Permission.READ_CALL_LOG)){
            message.append("通话记录权限 ");
        }

        if(!XXPermissions.isGranted(CallInActivity.this, Permission.MANAGE_EXTERNAL_STORAGE)){
            message.append("存储访问权限 ");
        }

        message.append("，以便APP可以加载来电记录！");


        // The dialog cannot be cancelled, so the user must either go to grant the permissions or
        // leave the page.
        final MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        // Copied into a local variable so the click listener can capture it and pass it to
        // MyPermission as the "Message" extra.
        String finalMessage = message.toString();
        builder.setMessage(message.toString())
                .setCancelable(false)
                .setPositiveButton("去授权", new DialogInterface.OnClickListener() {
                    //region 同意授权，弹出授权窗口并加载数据
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        //如果非首次授权，则跳转到授权确认页面
                        if(SettingsStore.getString(CallInActivity.this,"Record").equals("Never")){
                            // "Record" is "Never" only after onDenied reported a permanent denial.
                            // In that case the missing-permission text goes to MyPermission with
                            // request code 702, and this page then finishes itself.
                            Intent intent = new Intent(CallInActivity.this, MyPermission.class);
                            intent.putExtra("Message",finalMessage);
                            CallInActivity.this.startActivityForResult(intent,702);
                            finish();
                        }else{
                            // Any other stored value, including "False", asks for both permissions
                            // again directly.
                            requestPermissions();
                        }

                    }
                    //endregion
                })
                .setNegativeButton("不用了", new DialogInterface.OnClickListener() {
                    //region 不同意，关闭页面
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        // Declining closes both the dialog and the page, since the list cannot
                        // load without the permissions.
                        dialog.dismiss();
                        finish();
                    }
                    //endregion
                })
                .create()
                .show();
    }
    //endregion

    //region 加载来电记录列表数据
    private void loadCallRecords(boolean isShowDialog)  {
        // The initial load and the reload after a save show a non-cancellable "正在加载" dialog. It is
        // kept in loadingDialog so dismissLoading can close it.
        if(isShowDialog) {
            final LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(this)
                    .setMessage("正在加载");

            loadingDialog = loadingBuilder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        // Switches to the loading state by hiding both the empty view and the list. updateListView
        // later shows exactly one of them.
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        // The content-provider query and the DAO lookups run off the main thread.
        // refreshRecordList hands the result back through runOnUiThread.
        new Thread(() -> {
            refreshRecordList();
        }).start();
    }
    //endregion

    //region 请求权限
    //申请读取文件权限
    private void requestPermissions() {

        // Asks for both permissions together. The callback decides whether loading starts or the
        // page shows an error and closes.
        XXPermissions.with(this)
                .permission(Permission.READ_CALL_LOG)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Loading starts only when every requested permission was granted. A
                        // partial grant loads nothing.
                        if (all) {
                            loadCallRecords(true);
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        //用户点击了'从不'，选择了   （never=true）
                        //手动授权，所以请手动引导用户前往设置页面开启权限

                        //用户未点击'从不'，选择了   （never=false）
                        //再次申请权限时会自动弹出授权对话框

                        //存储记录
                        if(never){
                            // Storing "Never" makes the next positive click in
                            // showPermissionDialog open MyPermission instead of asking again.
                            SettingsStore.putString(CallInActivity.this,"Record","Never");
                        }else{
                            // "False" keeps the direct request path for the next attempt.
                            SettingsStore.putString(CallInActivity.this,"Record","False");
                        }

                        // Only the permissions reported as denied are named. For example, a list
                        // holding only READ_CALL_LOG gives "您未同意：通话记录权限 。" followed by the hint.
                        StringBuilder sb = new StringBuilder();
                        sb.append("您未同意：");

                        if(permissions.contains(Permission.READ_CALL_LOG)){
                            sb.append("通话记录权限 ");
                        }

                        if(permissions.contains(Permission.MANAGE_EXTERNAL_STORAGE)){
                            sb.append("存储访问权限 ");
                        }

                        sb.append("。\n您可以在 个人中心\\授权管理 中重新开启授权");

                        //弹出开启读写权限的对话框
                        showErrorDialog(sb.toString());
                    }
                });
    }
    //endregion

    //region 查询通话记录列表
    private void queryCallLogs() {
        // The cursor is declared outside the try block so it can be closed after either query
        // branch.
        Cursor cursor = null;
        try {
            // Cleared first so repeated loads do not add to earlier rows.
            callLogs.clear();
            // The cutoff is today minus 15 days at 00:00:01, and the milliseconds from the current
            // time stay as they were. For example, a load at 14:30 on the 20th keeps calls after
            // 00:00:01 on the 5th.
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DAY_OF_MONTH,-15);
            c.set(Calendar.HOUR_OF_DAY,0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 1);

            //通过 simid 列区分SIM卡
            if(CallRecordStore.canReadCallLog(this)){
                // Maps each active subscription ID to its SIM slot index, so the "simid" value of
                // a row can be turned into a slot.
                Map<Integer,Integer> subscriptionSlotMap = new HashMap<>();
                // Without READ_PHONE_STATE the method returns before any query runs. callLogs
                // stays empty and the page shows no records.
                if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                SubscriptionManager subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);

                // 获取所有可用 SubscriptionInfo
                List<SubscriptionInfo> subscriptionInfos = subscriptionManager.getActiveSubscriptionInfoList();

                // Any exception here or later in the try block is caught at the bottom and ends
                // the query. Rows already added stay in callLogs.
                for(SubscriptionInfo s: subscriptionInfos) {
                    int subscriptionId = s.getSubscriptionId();
                    int slotIndex = s.getSimSlotIndex();
                    subscriptionSlotMap.put(subscriptionId, slotIndex);
                }

                ContentResolver resolver = this.getContentResolver();

                // 检查权限
                androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG);

                // Asks only for incoming calls dated after the cutoff, in the provider's default
                // order (newest first). With this selection, every row's type maps to "呼入" in the
                // switch below.
                cursor = resolver.query(CallLog.Calls.CONTENT_URI,
                        new String[]{
                                CallLog.Calls.CACHED_NAME,  // 姓名
                                CallLog.Calls.NUMBER,    // 号码
                                CallLog.Calls._ID,
                                CallLog.Calls.DATE,  // 呼叫时间
                                CallLog.Calls.DURATION,
                                "simid",
                                CallLog.Calls.TYPE   // 呼叫类型
                        },
                        "type = ? " + " and " + CallLog.Calls.DATE +  " > ? ",
                        new String[]{String.valueOf(CallLog.Calls.INCOMING_TYPE)
                                ,String.valueOf(c.getTimeInMillis())},
                        CallLog.Calls.DEFAULT_SORT_ORDER);

                // Each row gets its own fresh map, because callLogs keeps a reference to each one.
                HashMap<String, String> dic = new HashMap<String, String>();

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        dic = new HashMap<String, String>();
                        // The "simid" value is looked up as a subscription ID. An ID that is not
                        // among the active subscriptions leaves index at -1.
                        int i = cursor.getInt(cursor.getColumnIndex("simid"));
                        boolean st = subscriptionSlotMap.containsKey(i);

                        int index = -1;
                        if(st){
                            index = subscriptionSlotMap.get(i);
                        }

                        String simNo = "";
                        // Slot index 1 gives SIM "2". Anything else, including slot 0 and an
                        // unmatched -1, gives "1". For example, a simid mapped to slot 1 is shown
                        // as "2", and an unknown simid is shown as "1".
                        if (1 == index) {
                            simNo = "2";
                        } else {
                            simNo = "1";
                        }

                        // The cached name may be null. It is turned into an empty string before it
                        // is stored.
                        String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                        String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));

                        // 呼叫类型
                        int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                        // Uses the device's default time zone. The same pattern is expected later
                        // by formatDateStr and by setCallEnd.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        long callDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                        String date = dateFormat.format(new Date(callDate));

                        // Duration is in seconds. A call longer than 0 seconds is status "1"
                        // (connected). For example, 0 seconds gives "2".
                        int times = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                        String isConn = "1";
                        if(times>0){
                            isConn = "1";
                        }else{
                            isConn = "2";
                        }

                        String dateType = "";
                        switch (callType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                dateType = "呼入";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                dateType = "呼出";

                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                dateType = "未接";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                dateType = "拒绝";
                                break;
                            default:
                                dateType = "";
                        }

                        // The empty-string default lets submitRecord call length() on "name"
                        // without a null check.
                        name = name == null ? "" : name;
                        // These keys are the row contract read by refreshRecordList, the adapter
                        // and submitRecord.
                        dic.put("name", name);
                        dic.put("number", phoneNumber);
                        dic.put("id", id);
                        dic.put("date", date);
                        dic.put("duration", String.valueOf(times));
                        dic.put("type", dateType);
                        dic.put("callStatus", isConn);
                        dic.put("sim", simNo);
                        callLogs.add(dic);
                    }
                }
            }
            else {
                //通过 subscription_id 列区分SIM卡
                ContentResolver resolver = this.getContentResolver();
                // Used when CallRecordStore.canReadCallLog is false. The SIM is taken from
                // PHONE_ACCOUNT_ID instead of "simid", and READ_PHONE_STATE is not checked.
                cursor = resolver.query(CallLog.Calls.CONTENT_URI,
                        new String[]{
                                CallLog.Calls.CACHED_NAME,  // 姓名
                                CallLog.Calls.NUMBER,    // 号码
                                CallLog.Calls._ID,
                                CallLog.Calls.DATE,  // 呼叫时间
                                CallLog.Calls.DURATION,
                                CallLog.Calls.PHONE_ACCOUNT_ID,
                                CallLog.Calls.TYPE   // 呼叫类型
                        },
                        "type = ? " + " and " + CallLog.Calls.DATE + " > ? ",
                        new String[]{String.valueOf(CallLog.Calls.INCOMING_TYPE)
                                , String.valueOf(c.getTimeInMillis())},
                        CallLog.Calls.DEFAULT_SORT_ORDER);

                HashMap<String, String> dic = new HashMap<String, String>();

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        dic = new HashMap<String, String>();
                        // SIM stays "0" when the account ID is null. An account ID of exactly "1"
                        // gives "2", and any other value gives "1"; for example, "0" gives "1".
                        String simNo = "0";
                        String i = cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));
                        if(i != null) {
                            boolean st = i.equals("1");
                            if (st) {
                                simNo = "2";
                            } else {
                                simNo = "1";
                            }
                        }

                        String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                        String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
                        String phoneNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));

                        // 呼叫类型
                        int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        long callDate = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                        String date = dateFormat.format(new Date(callDate));

                        int times = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION));
                        String isConn = "1";
                        if(times>0){
                            isConn = "1";
                        }else{
                            isConn = "2";
                        }

                        String dateType = "";
                        switch (callType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                dateType = "呼入";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                dateType = "呼出";

                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                dateType = "未接";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                dateType = "拒绝";
                                break;
                            default:
                                dateType = "";
                        }

                        name = name == null ? "" : name;
                        dic.put("name", name);
                        dic.put("number", phoneNumber);
                        dic.put("id", id);
                        dic.put("date", date);
                        dic.put("duration", String.valueOf(times));
                        dic.put("type", dateType);
                        dic.put("callStatus", isConn);
                        dic.put("sim", simNo);
                        callLogs.add(dic);
                    }
                }

            }
            // The cursor is closed only when the try block finishes without an exception.
            if(cursor!=null) {
                cursor.close();
            }
        }catch(Exception ex) {
        }
    }
    //endregion

    //region 获取录音标记
    private String resolveCallFlag(String phone,String date) {
        // Returns an empty string whatever the phone and date are, so every saved call gets an
        // empty record path.
        return "";
    }
    //endregion

    //region 关闭弹对话框
    private void dismissLoading() {
        //刷新列表
        updateListView();
        // Runs on the UI thread. The list is updated first, then the loading dialog is closed if
        // one was ever created.
        if(loadingDialog != null){
            //关闭弹出框
            loadingDialog.dismiss();
        }
    }
    //endregion

    //region 刷新记录列表
    private void refreshRecordList(){
        //查询来电记录列表
        queryCallLogs();

        // Rebuilt from scratch on every load, on the worker thread.
        filteredLogs.clear();
        CallDao callDao = new CallDao(CallInActivity.this);
        HashMap<String, String> dic = new HashMap<String, String>();

        //过滤已添加的记录
        for(int i=0;i<callLogs.size();i++){
            //检查是否已经记录过sysId
            if (callDao.hasCallWithSysId(callLogs.get(i).get("id").toString())) {
                continue;
            }

            // Looks up the most recent phone entry for the number. The adapter treats an empty
            // value as "no entry yet".
            String phoneId = callDao.findRecentPhoneId(callLogs.get(i).get("number").toString());

            //添加到记录中
            dic = new HashMap<String, String>();
            // Copies every field of the log row and adds "phoneId". The rows in callLogs
            // themselves are left unchanged.
            dic.put("number",callLogs.get(i).get("number"));
            dic.put("name",callLogs.get(i).get("name"));
            dic.put("id",callLogs.get(i).get("id"));
            dic.put("date",callLogs.get(i).get("date"));
            dic.put("duration",callLogs.get(i).get("duration"));
            dic.put("type",callLogs.get(i).get("type"));
            dic.put("callStatus",callLogs.get(i).get("callStatus"));
            dic.put("sim",callLogs.get(i).get("sim"));
            dic.put("phoneId",String.valueOf(phoneId));

            filteredLogs.add(dic);
        }

        // Views may only be touched on the UI thread, so the list update and dialog close are
        // posted there.
        runOnUiThread(() ->{

            dismissLoading();

        });
    }
    //endregion

    //region 展示弹框并刷新列表
    private void showErrorDialog(String errorMessage) {
        // The dialog cannot be cancelled. Its only button closes both the dialog and the page.
        final MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage(errorMessage)
                .setCancelable(false)
                .setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                    //region 确认退出
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        finish();
                    }
                    //endregion
                })
                .create()
                .show();
    }

    private void updateListView() {
        // Ends the pull-to-refresh indicator started by onRefresh before the views are switched.
        refreshLayout.finishRefresh();
        String recordCountStr = "";
        // With no unsaved calls, only the empty view is shown and the count reads "共0条记录".
        if (filteredLogs.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);

            recordCountStr = MessageFormat.format("共{0}条记录", 0);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);

            // A new adapter is built on every load, which also creates new DAOs and a new progress
            // dialog.
            adapter = new CallRecordAdapter(this, filteredLogs);
            recyclerView.setAdapter(adapter);

            // MessageFormat groups large numbers, so 1234 rows would read "共1,234条记录". For
            // example, 12 rows read "共12条记录".
            recordCountStr = MessageFormat.format("共{0}条记录", filteredLogs.size());
        }
        recordCountView.setText(recordCountStr);
    }
    //endregion

    //region 适配器，RecyclerView数据适配器
    private class CallRecordAdapter extends RecyclerView.Adapter<CallRecordAdapter.CallRecordViewHolder> {
        /**
         * Same list object as filteredLogs, not a copy.
         */
        private List<HashMap<String, String>> records;
        private Activity activity;
        /**
         * Non-cancellable "正在提交..." dialog. It is shown while a save runs and closed in
         * onSubmitSuccess.
         */
        private LoadingDialog progressDialog;
        private TrackPhoneDao recordRepository;
        private CallDao contactDao;
        private TrackDao syncHelper;

        //region 初始化
        CallRecordAdapter(Activity activity, List<HashMap<String, String>> lst) {
            records = lst;
            this.activity = activity;

            // Three DAOs are used by submitRecord: phone entries, calls, and track totals.
            recordRepository = new TrackPhoneDao(activity);
            contactDao = new CallDao(activity);
            syncHelper = new TrackDao(activity);


            final LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(activity)
                    .setMessage("正在提交...");

            // Created once per adapter and reused for every save.
            this.progressDialog = loadingBuilder.create();
            this.progressDialog.setCancelable(false);
        }
        //endregion

        //region 重载
        @Override
        public CallRecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot must be false, because RecyclerView adds the row view to the parent
            // itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_call_in_list, parent, false);
            return new CallRecordViewHolder(view);
        }

        @Override
        public void onBindViewHolder(CallRecordViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // The number is shown as it is stored. The date goes through formatDateStr.
            holder.numberText.setText(records.get(position).get("number").toString());
            holder.dateText.setText(PhoneUtils.formatDateStr(records.get(position).get("date").toString()));

            //通话时长
            int duration = PhoneUtils.roundToInt(records.get(position).get("duration").toString())*1000;
            // The stored duration is in seconds and formatMillis is given milliseconds. For
            // example, "65" becomes 65000.
            holder.durationText.setText("通话时长 " + PhoneUtils.formatMillis(duration));

            //是否有拨打记录
            if(records.get(position).get("phoneId").toString().equals("")){
                // INVISIBLE rather than GONE keeps the flag's space, so rows with and without an
                // entry line up.
                holder.flagView.setVisibility(View.INVISIBLE);
            }else{
                holder.flagView.setVisibility(View.VISIBLE);
            }

            // The row map is attached to the item view as its tag.
            holder.itemView.setTag(records.get(position));

            //添加来电记录
            holder.addButton.setOnClickListener(new OnClickListener() {
                //region 添加来电记录
                @Override
                public void onClick(View view) {

                    //加载选中的数据对象
                    selectedCall = new MapHolder();
                    // The listener keeps the position from bind time. selectedCall then holds the
                    // same map object that lives in filteredLogs.
                    selectedCall.setMap(records.get(position));

                    // Copied into the activity field so that submitRecord and onSubmitSuccess see
                    // the chosen entry.
                    phoneId = selectedCall.getMap().get("phoneId").toString();

                    //region 判断该号码是否有拨打记录

                    String phone = selectedCall.getMap().get("number");
                    // No existing phone entry, so the user is offered to create one under the
                    // quick-dial track before the call is saved.
                    if(phoneId.isEmpty()){
                        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(activity);
                        builder.setMessage("“" + phone + "” 尚未拨打过，系统将记录来电到“速拨”中，是否继续？")
                                .setCanceledOnTouchOutside(true)
                                .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                                    //region 不作任何处理可以继续添加
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Shown before the insert, because the entry is written on
                                        // the UI thread before submitRecord starts.
                                        progressDialog.show();

                                        // Marks the quick-dial list for reloading.
                                        LoginPrefs.setReloadQuick(CallInActivity.this,true);

                                        // This fresh ID is used both for the new phone entry and,
                                        // through the field, for the call that submitRecord saves.
                                        phoneId = UUID.randomUUID().toString();

                                        //phone_id 生成拨打记录
                                        //加载数据源
                                        CustomerInfo phoneEntity = new CustomerInfo();

                                        phoneEntity.setPhoneId(phoneId);
                                        phoneEntity.setTrackId("quick");//当前为速拨
                                        phoneEntity.setCustomerName("");//客户名称
                                        phoneEntity.setDataFrom("0");//未联系公司
                                        phoneEntity.setPhoneNumber(phone);//电话号码
                                        // Phone type is "1" for a mobile number, "2" for a
                                        // landline, and "0" for anything else.
                                        if (PhoneUtils.isMobileNumber(phone)) {
                                            phoneEntity.setPhoneType("1");//手机号码
                                        }else if(PhoneUtils.isLandlineNumber(phone)){
                                            phoneEntity.setPhoneType("2");//固定电话
                                        }else {
                                            phoneEntity.setPhoneType("0");//无效电话
                                        }

                                        // "N" marks the number as already called.
                                        phoneEntity.setNeedCall("N");

                                        // Must come before submitRecord, whose findPhone(phoneId)
                                        // expects this entry to exist.
                                        recordRepository.insertPhone(phoneEntity);

                                        submitRecord();
                                    }
                                    //endregion
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    //region 取消当前操作
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                    //endregion
                                });
                        builder.create().show();

                    }else{
                        //添加记录
                        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(activity);
                        builder.setMessage("是否在 “" + phone + "” 之下添加来电记录？")
                                .setCanceledOnTouchOutside(true)
                                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    //region 确认记录
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // An entry already exists, so the call is saved under it
                                        // directly. submitRecord shows the progress dialog itself.
                                        submitRecord();
                                    }
                                    //endregion
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    //region 取消当前操作
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                    //endregion
                                });
                        builder.create().show();
                    }
                   //endregion
                }
                //endregion
            });
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Caches the row's views once per holder so binding does not search the layout again.
         */
        class CallRecordViewHolder extends RecyclerView.ViewHolder {
            final TextView numberText;
            final TextView dateText;
            final TextView durationText;
            final TextView flagView;
            final View addButton;
            CallRecordViewHolder(View itemView) {
                super(itemView);

                numberText = (TextView) itemView.findViewById(R.id.tvPhoneNumber);
                dateText = (TextView) itemView.findViewById(R.id.tvDate);
                durationText = (TextView) itemView.findViewById(R.id.tvCallLength);
                flagView = (TextView) itemView.findViewById(R.id.tvCallFlag);
                addButton = (View) itemView.findViewById(R.id.tvAddCall);
            }
        }

        //endregion

        //region 方法
        private void submitRecord(){
            // Returns without saving when this system call ID is already stored. This blocks a
            // duplicate save, for example from a second tap before the list reloads.
            if (contactDao.hasCallWithSysId(selectedCall.getMap().get("id").toString())) {
                return;
            }

            String phone = selectedCall.getMap().get("number");
            // The progress dialog cannot be cancelled, which keeps the user from picking another
            // row while the worker thread still reads selectedCall and phoneId.
            progressDialog.show();

            // The worker thread reads selectedCall and phoneId when it runs, not when it is
            // started. It posts its result back to the UI thread.
            new Thread(() -> {
                String result = "";
                if(soundOpen) {
                    result = resolveCallFlag(phone,selectedCall.getMap().get("date"));
                }
                // Expects an entry to exist: either the one found during the list load or the one
                // just inserted on the quick-dial path.
                CustomerInfo phoneEntity = recordRepository.findPhone(phoneId);

                // The same ID becomes the call's ID and the phone record's last call and last log
                // IDs, which links the two.
                String frontId = UUID.randomUUID().toString();

                //phone_id 生成拨打记录
                //加载数据源
                CallRecord callEntity = new CallRecord();

                // The same frontId is set as the phone entry's last call ID and last log ID
                // further down.
                callEntity.setCallId(frontId);

                callEntity.setPhoneId(phoneId);

                // The call takes the entry's track, which is "quick" for an entry created on the
                // quick-dial path.
                callEntity.setTrackId(phoneEntity.getTrackId());//联系人ID

                // Stores the log date as the call end time, in "yyyy-MM-dd HH:mm:ss" form.
                callEntity.setCallEnd(selectedCall.getMap().get("date"));//通话时间

                // Duration in seconds, as read from the log.
                callEntity.setCallLen(PhoneUtils.roundToInt(selectedCall.getMap().get("duration")));//通话时长

                // "1" means connected (duration above zero) and "2" means not connected.
                callEntity.setCallStatus(selectedCall.getMap().get("callStatus"));//是否接听
                callEntity.setRecordPath(result);//录音标记
                // The SIM is stored as -1, whatever the row's "sim" value is.
                callEntity.setCallSim(-1);

                //是否客资
                if(phoneEntity.getIsCustomer().equals("Y")){
                    // A customer flag of "Y" gives record type 2 (客资). Any other value gives type
                    // 1.
                    callEntity.setType(2);//客资
                }else{
                    // Any customer flag other than "Y" gives type 1.
                    callEntity.setType(1);//正常
                }

                // The entry's name is filled from the log's cached name only when the entry has no
                // name and the cached name is not empty.
                if(phoneEntity.getCustomerName().isEmpty()){
                    if(selectedCall.getMap().get("name").length()>0) {
                        phoneEntity.setCustomerName(selectedCall.getMap().get("name"));//更新联系人姓名，
                    }
                }

                //系统通话记录ID
                callEntity.setSysCallId(PhoneUtils.roundToInt(selectedCall.getMap().get("id")));

                // The stored count goes through roundToInt, and one is added for this call.
                phoneEntity.setCallTimes(String.valueOf(PhoneUtils.roundToInt(phoneEntity.getCallTimes())+1));//通话总数

                // The number is marked as called, since its count and IDs changed.
                phoneEntity.setNeedCall("N");
                // Both IDs point at the call just created.
                phoneEntity.setLastCallId(frontId);
                phoneEntity.setLastLogId(frontId);

                //添加通话记录
                contactDao.addCall(callEntity);
                //更新联系人通话总数
                recordRepository.updatePhone(phoneEntity);
                // Runs after the call is inserted and the entry updated, so the track totals
                // include this call.
                syncHelper.refreshTrackTotals(phoneEntity.getTrackId());

                // Dialogs and the list reload must run on the UI thread.
                runOnUiThread(() ->{

                    onSubmitSuccess(phoneEntity);

                });
            }).start();
        }

        private void onSubmitSuccess(CustomerInfo phoneEntity) {
            // Closes the submit dialog before the reload opens its own loading dialog.
            progressDialog.dismiss();

            // Reloads the list, and the saved call is filtered out now that its system ID is
            // stored.
            loadCallRecords(true);

            //记录添加成功
            MessageDialog.MessageDialogBuilder dialogBuilder = new MessageDialog.MessageDialogBuilder(CallInActivity.this);
            dialogBuilder.setMessage("客户来电记录添加成功，是否打开该记录？\n\n" +
                            "若需要添加录音，请打开记录后操作")
                    .setCanceledOnTouchOutside(true);
            dialogBuilder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent;
                    // Entries flagged "Y" open WillingDetailActivity, and all others open
                    // RecordDetailActivity. Both get the current phoneId and RecordMode "SINGLE".
                    if(phoneEntity.getIsCustomer().equals("Y")){
                        intent = new Intent(activity, WillingDetailActivity.class);
                        intent.putExtra("RecordMode","SINGLE");
                        intent.putExtra("PhoneId",phoneId);
                    }else{
                        intent = new Intent(activity, RecordDetailActivity.class);
                        intent.putExtra("PhoneId",phoneId);
                        intent.putExtra("RecordMode","SINGLE");
                    }
                    // Only opens the detail page. This activity stays open underneath.
                    activity.startActivity(intent);
                }
            });
            dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // The dialog can be dismissed by touching outside it. Declining keeps the user on the
            // refreshed list.
            Dialog dialog = dialogBuilder.create();
            dialog.show();
        }
        //endregion
    }
    //endregion

}
