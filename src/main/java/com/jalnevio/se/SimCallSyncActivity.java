/*
 * Imports the end of the latest outgoing call returned by CallRecordStore, unless its date matches
 * the one already stored under "CallDate". It stores the call's date, duration and status in
 * preferences and may look up a recording file. It then fills the CallRecord chosen by the
 * "CallId" preference and bumps the call count of the customer chosen by "PhoneId", along with
 * per-SIM counters. Saving happens on a background thread, after which the screen closes;
 * otherwise the screen simply finishes.
 */
package com.jalnevio.se;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

import app.dao.CallDao;
import app.dao.TrackDao;
import app.dao.TrackPhoneDao;
import app.model.CallRecord;
import app.model.CustomerInfo;
import app.callpopup.CallRecordStore;
import app.util2.CallRecordFinder;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

public class SimCallSyncActivity extends AppCompatActivity {
    /**
     * Read from the "FromCRM" extra; its negation is passed to updatePhoneTag.
     */
    private boolean fromCrm;
    private TrackPhoneDao phoneRecordStore;
    private CallDao callRecordStore;
    private TrackDao uploader;
    private void closeScreen() {
        finish();
    }
    /**
     * Called on a worker thread from onCreate; once the call row, phone tag and track totals are
     * written, finishing is posted back to the UI thread.
     */
    private void saveCallRecord(CallRecord callRecord, CustomerInfo record) {
        callRecordStore.updateCall(callRecord);
        //更新所有相同手机号的记录
        phoneRecordStore.updatePhoneTag(record, !fromCrm);
        uploader.refreshTrackTotals(record.getTrackId());
        runOnUiThread(() -> closeScreen());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sim_call_sync);
        Intent mIntent = getIntent();
        fromCrm = mIntent.getBooleanExtra("FromCRM", false);
        phoneRecordStore = new TrackPhoneDao(this);
        callRecordStore = new CallDao(this);
        uploader = new TrackDao(this);
        Map<String, String> latestCall = CallRecordStore.getLatestOutgoingCall(this);
        if (latestCall == null) {
            finish();
            return;
        }

        // Comparing dates keeps the same call from being imported twice. The new date is stored
        // first, so a later launch sees this call as handled.
        if (!latestCall.get("date").equals(CallRecordStore.getStringPref(this, "CallDate"))) {
            CallRecordStore.setStringPref(this, "CallDate", latestCall.get("date"));
            CallRecordStore.setStringPref(this, "Duration", latestCall.get("duration"));
            CallRecordStore.setStringPref(this, "Status", "End");
            String phoneId = CallRecordStore.getStringPref(this, "PhoneId");
            SharedPreferences sharedPref = getSharedPreferences("SysConfig", Context.MODE_PRIVATE);
            String soundFile = "";
            String storage = sharedPref.getString("soundStorage", "");
            String deep = sharedPref.getString("soundEnd", "");
            boolean open = sharedPref.getBoolean("soundOpen", false);
            // A recording is sought only when the "soundOpen" setting is on and callStatus is "1";
            // an empty result leaves recordPath empty and shows a warning toast.
            if (open && latestCall.get("callStatus").equals("1")) {

                soundFile = CallRecordFinder.findLatestMatchingFile(storage, deep, latestCall.get("date"), latestCall.get("number"));
                if (soundFile.isEmpty()) {
                    ToastUtils.createErrorToast(this, "没发现录音，您是不是忘记开通话录音了呢？", Toast.LENGTH_LONG, true).show();
                }
            }

            //导入通话记录
            CallRecordStore.setStringPref(this, "LastCallEnd", PhoneUtils.getNowDateTime());
            CustomerInfo record = phoneRecordStore.findPhone(phoneId);
            String callId = CallRecordStore.getStringPref(this, "CallId");
            CallRecord callRecord = callRecordStore.getCallById(callId);
            callRecord.setCallEnd(latestCall.get("date"));
            callRecord.setCallLen(PhoneUtils.roundToInt(latestCall.get("duration")));
            callRecord.setCallStatus(latestCall.get("callStatus"));
            callRecord.setRecordPath(soundFile);
            callRecord.setCallSim(PhoneUtils.roundToInt(latestCall.get("sim")));
            callRecord.setSysCallId(PhoneUtils.roundToInt(latestCall.get("id")));
            if (record != null && record.getCustomerName().isEmpty() && latestCall.get("name").length() > 0) {
                record.setCustomerName(latestCall.get("name"));
            }
            // callTimes is kept as text, so "4" becomes "5".
            record.setCallTimes(String.valueOf(PhoneUtils.roundToInt(record.getCallTimes()) + 1));
            CallRecordStore.incrementCallCount(this);
            // The "A" counter grows for every imported call and "J" only for status 1; the suffix
            // is "-2" when sim is 2 and "-1" for any other value.
            if (Integer.parseInt(latestCall.get("sim")) == 2) {
                CallRecordStore.incrementCallCountForKey(this, "A", "-2");
                if (Integer.parseInt(latestCall.get("callStatus")) == 1) {
                    CallRecordStore.incrementCallCountForKey(this, "J", "-2");
                }
            } else {
                CallRecordStore.incrementCallCountForKey(this, "A", "-1");
                if (Integer.parseInt(latestCall.get("callStatus")) == 1) {
                    CallRecordStore.incrementCallCountForKey(this, "J", "-1");
                }
            }
            // With an empty PhoneId nothing is written to the database, though the preferences and
            // counters above have already changed.
            if (!phoneId.isEmpty()) {
                new Thread(() -> saveCallRecord(callRecord, record)).start();
            } else {
                finish();
            }
        } else {
            finish();
        }
    }
}
