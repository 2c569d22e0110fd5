/*
 * Shows up to ten outgoing calls from the device call log whose number contains a given phone
 * number and whose time falls in a window that starts one minute before a given call time, and
 * returns the tapped call to the caller. onCreate reads both values from the launching intent;
 * reloadCalls then runs queryCallLog to fill callRecords and showRecords to switch between the
 * loading, empty and list views, and pull-to-refresh repeats this. Every record is a string map
 * with the same keys in both read paths and in the static findMatchingCall. The adapter turns a
 * tapped map into a RecentCallItem result with code 406.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.callpopup.CallRecordStore;
import app.database.RecentCallItem;
import app.util2.PhoneUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecentCallActivity extends AppCompatActivity {

    private LoadingDialog loadingDialog;
    private RecyclerView recordList;
    private View noDataView;
    private View loadingView;

    private TextView recordCountText;
    private com.scwang.smartrefresh.layout.api.RefreshLayout refreshLayout;
    private CallRecordAdapter adapter;
    /**
     * These filter inputs come from the intent extras. phoneNumber is matched as a substring of
     * each logged number, and callTime is turned into milliseconds by PhoneUtils.parseToMillis.
     */
    private String phoneNumber="";
    private String callTime="";
    /**
     * Shared by queryCallLog, which clears and refills it, and by the adapter, which holds this
     * same list instance.
     */
    private List<HashMap<String, String>> callRecords = new ArrayList<>();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_call);
        Intent data=this.getIntent();
        // getStringExtra returns null when an extra is absent, and that null replaces the
        // empty-string default.
        this.phoneNumber=data.getStringExtra("PhoneNumber");
        this.callTime=data.getStringExtra("CallTime");
        this.recordList = findViewById(R.id.recent_item_list);
        this.noDataView = findViewById(R.id.layNoData);
        this.loadingView=findViewById(R.id.layLoading);
        this.recordCountText=findViewById(R.id.tvRecordCount);
        this.refreshLayout =  findViewById(R.id.refreshLayout);
        this.refreshLayout.setRefreshHeader(new MaterialHeader(this).setShowBezierWave(false));
        findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Pull-to-refresh reloads without the blocking dialog; showRecords calls finishRefresh to
        // end the animation.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                reloadCalls(false);
            }


        });
        // The first load is the only one that creates the blocking loading dialog.
        this.reloadCalls(true);
    }

    /**
     * Runs synchronously on the calling UI thread, so the query and the view switch both finish
     * before the dialog is dismissed. Only the first call creates loadingDialog; later refreshes
     * call dismiss on that same instance again.
     */
    private void reloadCalls(boolean isFirst) {
        if(isFirst) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setMessage("正在加载");
            loadingDialog = builder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        // The loading view is shown and the other two are hidden before the query; showRecords
        // sets the final state.
        loadingView.setVisibility(View.VISIBLE);
        this.noDataView.setVisibility(View.GONE);
        this.recordList.setVisibility(View.GONE);
        queryCallLog();
        showRecords();
        if(null!=loadingDialog) {
            loadingDialog.dismiss();
        }
    }
    /**
     * 查询最近的通话记录
     */
    private void queryCallLog() {
        try{
            // Cleared first, so the READ_PHONE_STATE early return below leaves an empty list,
            // which showRecords shows as the no-data view.
            this.callRecords.clear();
            // The two read paths differ mainly in how the SIM is found. This path needs
            // READ_PHONE_STATE and reads the "simid" column, mapped through the active
            // subscriptions. The other path reads PHONE_ACCOUNT_ID instead.
            if(CallRecordStore.canReadCallLog(this)){
                if(!XXPermissions.isGranted(this,Manifest.permission.READ_PHONE_STATE)){
                    return;
                }
                // Maps each active subscription id to its SIM slot index. A row whose simid is not
                // in this map gets slot -1 below.
                Map<Integer,Integer>simMap=new HashMap<>();
                SubscriptionManager systemService = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> activeSubscriptionInfoList = systemService.getActiveSubscriptionInfoList();
                for (SubscriptionInfo subscriptionInfostr : activeSubscriptionInfoList) {
                    int subscriptionId = subscriptionInfostr.getSubscriptionId();
                    int simSlotIndex = subscriptionInfostr.getSimSlotIndex();
                    simMap.put(subscriptionId,simSlotIndex);}
                ContentResolver contentResolver = getContentResolver();
                // 读取通话记录
                ContextCompat.checkSelfPermission(this, "android.permission.READ_CALL_LOG");
                // DEFAULT_SORT_ORDER returns the newest calls first, so the first ten rows kept
                // are the ten most recent matches.
                Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[]{
                        CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.DURATION,"simid",
                        CallLog.Calls.TYPE,}, null, null,
                        CallLog.Calls.DEFAULT_SORT_ORDER
                );
                HashMap<String, String> resultRecent = new HashMap<String, String>();
                // A null cursor leaves callRecords empty.
                if(cursor!=null) {
                    int callCount = 0;
                    // 遍历通话记录
                    while (cursor.moveToNext()) {
                        // The count is checked at the top of the loop, so the loop stops on the
                        // pass after the tenth record is added. Rows that are skipped do not
                        // count.
                        if(callCount>=10){
                            break;
                        }
                        // A new map is made for each row because every map is added to callRecords
                        // and kept by the adapter.
                        HashMap<String, String> recent = new HashMap<String, String>();

                        String callSim;
                        int simidColumn = cursor.getColumnIndex("simid");
                        int simId = cursor.getInt(simidColumn);
                        // Slot index 1 is labelled SIM "2"; slot 0, any other slot, and ids not
                        // among the active subscriptions are all labelled "1".
                        int slotIndex = simMap.containsKey(simId) ? simMap.get(simId) : -1;
                        if(slotIndex == 1){
                            callSim = "2";
                        }else {
                            callSim = "1";
                        }

                        // 获取通话记录详情
                        @SuppressLint("Range") String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));  // 获取姓名
                        @SuppressLint("Range") String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));    // 获取号码
                        @SuppressLint("Range") String sysId = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));        // 获取通话记录ID
                        @SuppressLint("Range") int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));    // 获取通话类型：1.呼入 2.呼出 3.未接
                        // Only outgoing calls (type 2) whose number contains phoneNumber go on to
                        // the time checks.
                        if(callType != 2 || !number.contains(this.phoneNumber)){
                            continue;
                        }
                        @SuppressLint("Range") long dataCall = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));     // 获取通话时间
                        // The window is relative to T, the parsed callTime. A call is skipped if
                        // it is earlier than T minus 60 000 ms or more than 120 hours (432 000 000
                        // ms, which fits in int before it is widened to long) after T. So a call
                        // 30 s before T is kept, one 90 s before T is skipped, and one 121 hours
                        // after T is skipped.
                        long maxLimit=number.contains(this.phoneNumber)?120*60*60*1000:4*60*60*1000;
                        if(dataCall<PhoneUtils.parseToMillis(this.callTime)-60*1000){
                            continue;
                        }
                        if(dataCall-PhoneUtils.parseToMillis(this.callTime)>maxLimit){
                            continue;
                        }
                        // 时间戳转成直观时间
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        // Formatted in the device's default time zone; the adapter passes this
                        // string to PhoneUtils.formatDateWithLabel.
                        String dateStr = sdf.format(new Date(dataCall));
                        @SuppressLint("Range") int callDuration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION)); // 获取通话时长，值为多少秒
                        // "1" marks a call with a nonzero duration and "2" a call that lasted zero
                        // seconds.
                        String callStatus = callDuration>0?"1":"2";
                        // 判断通话类型
                        String type;
                        switch (callType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                type = "呼入";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                type = "呼出";
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                type = "未接";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                type = "拒绝";
                                break;
                            default:
                                type = "";
                                break;
                        }
                        // A missing cached name becomes an empty string, so the "name" value is
                        // never null.
                        if(name == null)
                        {
                            name = "";
                        }
                        // These keys are read by the adapter and copied into
                        // RecentCallItem.setData, so renaming one affects both.
                        recent.put("name", name);
                        recent.put("number", number);
                        recent.put("id", sysId);
                        recent.put("date", dateStr);
                        recent.put("duration", String.valueOf(callDuration));
                        recent.put("type", type);
                        recent.put("callStatus", callStatus);
                        recent.put("sim", callSim);
                        this.callRecords.add(recent);
                        callCount++;
                    }
                }
                cursor.close();
            }
            else{
                // Fallback path used when CallRecordStore.canReadCallLog is false. It skips the
                // READ_PHONE_STATE check and takes the SIM from PHONE_ACCOUNT_ID.
                ContentResolver contentResolver = getContentResolver();
                // 读取通话记录
                ContextCompat.checkSelfPermission(this, "android.permission.READ_CALL_LOG");
                Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[]{
                        CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.DURATION,CallLog.Calls.PHONE_ACCOUNT_ID,
                        CallLog.Calls.TYPE,}, null, null,
                        CallLog.Calls.DEFAULT_SORT_ORDER
                );
                HashMap<String, String> resultRecent = new HashMap<String, String>();
                if(cursor!=null) {
                    int callCount = 0;
                    // 遍历通话记录
                    while (cursor.moveToNext()) {
                        if(callCount>=10){
                            break;
                        }
                        HashMap<String, String> recent = new HashMap<String, String>();

                        // "0" is kept when the row has no PHONE_ACCOUNT_ID. An account id of
                        // exactly "1" gives "2", and any other id gives "1".
                        String callSim = "0";

                        String subscription_id = cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));
                        if(subscription_id != null){
                            if(subscription_id.equals("1"))
                            {
                                callSim = "2";
                            }
                            else{
                                callSim = "1";
                            }
                        }

                        // 获取通话记录详情
                        @SuppressLint("Range") String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));  // 获取姓名
                        @SuppressLint("Range") String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));    // 获取号码
                        @SuppressLint("Range") String sysId = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));        // 获取通话记录ID
                        @SuppressLint("Range") int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));    // 获取通话类型：1.呼入 2.呼出 3.未接
                        // Same type and number filter as the simid path.
                        if(callType != 2 || !number.contains(this.phoneNumber)){
                            continue;
                        }
                        @SuppressLint("Range") long dataCall = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));     // 获取通话时间
                        long maxLimit=number.contains(this.phoneNumber)?120*60*60*1000:4*60*60*1000;
                        // Same window as the simid path: from one minute before callTime up to and
                        // including 120 hours after it.
                        if(dataCall<PhoneUtils.parseToMillis(this.callTime)-60*1000){
                            continue;
                        }
                        if(dataCall-PhoneUtils.parseToMillis(this.callTime)>maxLimit){
                            continue;
                        }
                        // 时间戳转成直观时间
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateStr = sdf.format(new Date(dataCall));
                        @SuppressLint("Range") int callDuration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION)); // 获取通话时长，值为多少秒
                        String callStatus = callDuration>0?"1":"2";
                        // 判断通话类型
                        String type;
                        switch (callType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                type = "呼入";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                type = "呼出";
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                type = "未接";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                type = "拒绝";
                                break;
                            default:
                                type = "";
                                break;
                        }
                        if(name == null)
                        {
                            name = "";
                        }
                        // Same keys as the simid path, so the adapter and RecentCallItem read
                        // records from either path in the same way.
                        recent.put("name", name);
                        recent.put("number", number);
                        recent.put("id", sysId);
                        recent.put("date", dateStr);
                        recent.put("duration", String.valueOf(callDuration));
                        recent.put("type", type);
                        recent.put("callStatus", callStatus);
                        recent.put("sim", callSim);
                        this.callRecords.add(recent);
                        callCount++;
                    }
                }
                cursor.close();

            }
        }catch (Exception ex){

        }

    }

    /**
     * Finds the single newest outgoing call whose number contains phoneNumber and whose time falls
     * within about one minute before to 120 hours after callTime, and returns its fields under the
     * keys that queryCallLog uses. Returns null when READ_PHONE_STATE is missing on the simid path
     * or when any exception is thrown; returns an empty map when no row matches.
     */
    public static Map<String,String> findMatchingCall(Context context, String phoneNumber, String callTime){
        try{
            if(CallRecordStore.canReadCallLog(context)){
                if(!XXPermissions.isGranted(context,Manifest.permission.READ_PHONE_STATE)){
                    return null;
                }
                // The same subscription-id-to-slot map as in queryCallLog, built from the given
                // context.
                Map<Integer,Integer>simMap=new HashMap<>();
                SubscriptionManager systemService = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> activeSubscriptionInfoList = systemService.getActiveSubscriptionInfoList();
                for (SubscriptionInfo subscriptionInfostr : activeSubscriptionInfoList) {
                    int subscriptionId = subscriptionInfostr.getSubscriptionId();
                    int simSlotIndex = subscriptionInfostr.getSimSlotIndex();
                    simMap.put(subscriptionId,simSlotIndex);}
                ContentResolver contentResolver = context.getContentResolver();
                // 读取通话记录
                ContextCompat.checkSelfPermission(context, "android.permission.READ_CALL_LOG");
                Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[]{
                        CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER, CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.DURATION,"simid",
                        CallLog.Calls.TYPE,}, null, null,
                        CallLog.Calls.DEFAULT_SORT_ORDER
                );
                HashMap<String, String> resultRecent = new HashMap<String, String>();
                if(cursor!=null) {

                    // 遍历通话记录
                    while (cursor.moveToNext()) {
                        @SuppressLint("Range") String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));  // 获取姓名
                        @SuppressLint("Range") int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));    // 获取通话类型：1.呼入 2.呼出 3.未接
                        // Type and number are checked first, so rows that fail them are skipped
                        // before any SIM or date work.
                        if(callType != 2){
                            continue;
                        }
                        @SuppressLint("Range") String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));    // 获取号码
                        if(!number.contains(phoneNumber)){
                            continue;
                        }

                        String callSim;
                        int simidColumn = cursor.getColumnIndex("simid");
                        int simId = cursor.getInt(simidColumn);
                        int slotIndex = simMap.containsKey(simId) ? simMap.get(simId) : -1;
                        // Same SIM labels as queryCallLog: slot 1 gives "2", and everything else
                        // gives "1".
                        if(slotIndex == 1){
                            callSim = "2";
                        }else {
                            callSim = "1";
                        }
                        @SuppressLint("Range") long dataCall = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));     // 获取通话时间
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateStr = sdf.format(new Date(dataCall));
                        @SuppressLint("Range") String sysId = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));        // 获取通话记录ID
                        long maxLimit=number.contains(phoneNumber)?120*60*60*1000:3*60*60*1000;
                        // On this path both ends of the window are open: a call exactly 60 s
                        // before callTime is excluded, and so is one exactly 120 hours after it.
                        if(dataCall<=PhoneUtils.parseToMillis(callTime)-60*1000||dataCall-PhoneUtils.parseToMillis(callTime)>=maxLimit){
                            continue;
                        }
                        @SuppressLint("Range") int callDuration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION)); // 获取通话时长，值为多少秒
                        String callStatus = callDuration>0?"1":"2";
                        // 判断通话类型
                        String type;
                        switch (callType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                type = "呼入";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                type = "呼出";
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                type = "未接";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                type = "拒绝";
                                break;
                            default:
                                type = "";
                                break;
                        }
                        if(name == null)
                        {
                            name = "";
                        }
                        resultRecent.put("name", name);
                        resultRecent.put("number", number);
                        resultRecent.put("id", sysId);
                        resultRecent.put("date", dateStr);
                        resultRecent.put("duration", String.valueOf(callDuration));
                        resultRecent.put("type", type);
                        resultRecent.put("callStatus", callStatus);
                        resultRecent.put("sim", callSim);
                        // The first row that passes every filter fills the map and ends the loop,
                        // so with newest-first order the result is the most recent match.
                        break;
                    }
                }
                cursor.close();
                // An empty map means the log was read but no row matched, which a caller can tell
                // apart from null.
                return resultRecent;
            }
            else{
                ContentResolver contentResolver = context.getContentResolver();
                // 读取通话记录
                ContextCompat.checkSelfPermission(context, "android.permission.READ_CALL_LOG");
                // _ID comes before NUMBER in this projection, but every value is read by column
                // name, so the order makes no difference.
                Cursor cursor = contentResolver.query(CallLog.Calls.CONTENT_URI, new String[]{
                        CallLog.Calls.CACHED_NAME, CallLog.Calls._ID,CallLog.Calls.NUMBER, CallLog.Calls.DATE, CallLog.Calls.DURATION,CallLog.Calls.PHONE_ACCOUNT_ID,
                        CallLog.Calls.TYPE,}, null, null,
                        CallLog.Calls.DEFAULT_SORT_ORDER
                );
                HashMap<String, String> resultRecent = new HashMap<String, String>();
                if(cursor!=null) {
                    // 遍历通话记录
                    while (cursor.moveToNext()) {
                        @SuppressLint("Range") int callType = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));    // 获取通话类型：1.呼入 2.呼出 3.未接
                        if(callType != 2){
                            continue;
                        }
                        @SuppressLint("Range") String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));  // 获取姓名
                        @SuppressLint("Range") String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));    // 获取号码
                        @SuppressLint("Range") String sysId = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));        // 获取通话记录ID
                        if(!number.contains(phoneNumber)){
                            continue;
                        }
                        // Same PHONE_ACCOUNT_ID rule as queryCallLog: null gives "0", "1" gives
                        // "2", and any other id gives "1".
                        String callSim = "0";
                        String subscription_id = cursor.getString(cursor.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));
                        if(subscription_id != null){
                            if(subscription_id.equals("1"))
                            {
                                callSim = "2";
                            }
                            else{
                                callSim = "1";
                            }
                        }
                        @SuppressLint("Range") long dataCall = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));     // 获取通话时间
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateStr = sdf.format(new Date(dataCall));
                        long maxLimit=number.contains(phoneNumber)?120*60*60*1000:3*60*60*1000;
                        // Here the lower bound is inclusive, so a call exactly 60 s before
                        // callTime is kept, unlike the simid path above. The upper bound is
                        // exclusive on both paths.
                        if(dataCall<PhoneUtils.parseToMillis(callTime)-60*1000||dataCall-PhoneUtils.parseToMillis(callTime)>=maxLimit){
                            continue;
                        }
                        @SuppressLint("Range") int callDuration = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.DURATION)); // 获取通话时长，值为多少秒
                        String callStatus = callDuration>0?"1":"2";
                        // 判断通话类型
                        String type;
                        switch (callType) {
                            case CallLog.Calls.INCOMING_TYPE:
                                type = "呼入";
                                break;
                            case CallLog.Calls.OUTGOING_TYPE:
                                type = "呼出";
                                break;
                            case CallLog.Calls.MISSED_TYPE:
                                type = "未接";
                                break;
                            case CallLog.Calls.REJECTED_TYPE:
                                type = "拒绝";
                                break;
                            default:
                                type = "";
                                break;
                        }
                        if(name == null)
                        {
                            name = "";
                        }
                        // Same keys as every other record map in this class.
                        resultRecent.put("name", name);
                        resultRecent.put("number", number);
                        resultRecent.put("id", sysId);
                        resultRecent.put("date", dateStr);
                        resultRecent.put("duration", String.valueOf(callDuration));
                        resultRecent.put("type", type);
                        resultRecent.put("callStatus", callStatus);
                        resultRecent.put("sim", callSim);
                        break;
                    }
                }
                cursor.close();
                return resultRecent;
            }
        }catch (Exception ex){

        }
    // Reached only through the catch block, because both branches of the try return.
    return null;
    }


    /**
     * 显示搜索到的通话记录
     */
    private void showRecords() {
        // Ends any pull-to-refresh animation before the views are switched.
        this.refreshLayout.finishRefresh();
        int recordCount=this.callRecords.size();
        // Both branches hide the loading view and write the count, which can be at most 10 because
        // queryCallLog stops there. In the empty case the count shows 0.
        if (this.callRecords.isEmpty()) {
            this.noDataView.setVisibility(View.VISIBLE);
            this.recordList.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.GONE);
            this.recordCountText.setText(MessageFormat.format("最近{0}条通话记录",recordCount));
        } else {
            this.noDataView.setVisibility(View.GONE);
            this.recordList.setVisibility(View.VISIBLE);
            this.loadingView.setVisibility(View.GONE);
            // A new adapter is made on every load. Its constructor stores the callRecords
            // reference itself, not a copy.
            this.adapter = new CallRecordAdapter(this, this.callRecords);
            this.recordList.setAdapter(this.adapter);
            this.recordCountText.setText(MessageFormat.format("最近{0}条通话记录",recordCount));

                    }

    }

    /**
     * @decription 通话记录数据适配器 RecyclerView
     */
    public static class CallRecordAdapter extends RecyclerView.Adapter<CallRecordAdapter.RecordViewHolder> {

        /**
         * The activity that receives the result and is finished when a row is tapped.
         */
        private Activity activity;

        /**
         * One string map per row, with the keys written in queryCallLog.
         */
        private List<HashMap<String, String>> records;

        CallRecordAdapter(Activity activity, List<HashMap<String, String>> records) {
            this.records = records;
            this.activity = activity;
        }

        @Override
        public void onBindViewHolder(RecordViewHolder holder, final int position) {

            // Every row map must hold "number", "date" and "duration".
            holder.numberText.setText(this.records.get(position).get("number").toString());
            holder.dateText.setText(PhoneUtils.formatDateWithLabel(this.records.get(position).get("date").toString()));
            // The duration seconds string goes through PhoneUtils.roundToInt and is multiplied by
            // 1000 before formatMillis; a result of 75 becomes 75 000 ms.
            int millis=PhoneUtils.roundToInt(this.records.get(position).get("duration").toString())*1000;
            holder.durationText.setText("通话时长 "+PhoneUtils.formatMillis(millis));

            // The row's map is also stored as the view's tag.
            holder.itemView.setTag(this.records.get(position));

            // A tap wraps that row's map in a RecentCallItem, puts it in the result bundle under
            // "ResultRecent" with result code 406, and finishes the activity, so the caller
            // receives the choice in onActivityResult.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RecentCallItem recentCallItem = new RecentCallItem();
                    recentCallItem.setData((HashMap<String, String>) records.get(position));

                    Bundle bundle = new Bundle();//创建Bundle对象
                    bundle.putSerializable("ResultRecent", recentCallItem);
                    Intent intent = new Intent();
                    intent.putExtras(bundle);//装入intent
                    activity.setResult(406, intent);
                    activity.finish();
                }
            });
        }

        @Override
        public CallRecordAdapter.RecordViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {

            // Inflated with attachToRoot set to false, so the RecyclerView attaches the row
            // itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_recent_list, parent, false);
            return new CallRecordAdapter.RecordViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return this.records.size();
        }

        /**
         * @description 定义ViewHolder
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {

            final TextView numberText;
            final TextView dateText;
            final TextView durationText;

            /**
             * Looks up the three text views of item_recent_list once per holder, so binding does
             * not search the view tree again.
             */
            RecordViewHolder(View view) {
                super(view);
                this.numberText = view.findViewById(R.id.tvPhoneNumber);
                this.dateText = view.findViewById(R.id.tvDate);
                this.durationText = view.findViewById(R.id.tvCallLength);
            }
        }
    }

}
