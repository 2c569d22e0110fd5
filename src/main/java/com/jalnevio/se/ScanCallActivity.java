/*
 * Shows the phone numbers handed over in the launching intent as a list where each row can start a
 * call or add a WeChat contact. onCreate reads the array, binds the views, wires the back button
 * and then builds one map per non-blank number in refreshList. A call tap passes a fast-click and
 * quota check, inserts a record on a background thread, remembers the number in calledNumbers and
 * opens SimCallActivity for result. When that returns, onActivityResult rebinds the rows so called
 * numbers show a status mark. listItems and calledNumbers are shared by the activity and its inner
 * adapter.
 */
package com.jalnevio.se;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.model.CustomerInfo;

import app.dao.TrackPhoneDao;

import app.util2.PhoneUtils;

public class ScanCallActivity extends AppCompatActivity{

    /**
     * Filled once from the "PhoneNumberList" intent extra; refreshList iterates it directly, so it
     * has to be present before refreshList runs.
     */
    private String[] phoneNumbers;
    private View noDataView;
    private View loadingView;
    private TextView listTitleView;
    private RecyclerView callItemList;
    /**
     * Each map holds "phoneNumber", "haCalled" and "callTime". Only "phoneNumber" is read back;
     * the called state comes from calledNumbers instead.
     */
    private List<Map<String, Object>> listItems = new ArrayList<>();
    /**
     * Numbers for which a call was started in this session. Membership decides the status text in
     * onBindViewHolder, so duplicates in the scan share one status.
     */
    private List<String> calledNumbers = new ArrayList<>();

    private CallListAdapter adapter;

    /**
     * Rebuilds both lists from phoneNumbers and switches between the empty view and the list; the
     * loading view is hidden in both cases.
     */
    private void refreshList(){
        listItems.clear();
        calledNumbers.clear();

        for ( String number: phoneNumbers) {
            // Trimming is used only for the blank test; the stored number keeps its spaces, so "
            // 138 " is kept as " 138 " while " " is skipped.
            if ( number.trim().isEmpty() ) {
                continue;
            }
            Map<String, Object> item = new HashMap<>();
            item.put("phoneNumber", number);
            item.put("haCalled", false);
            item.put("callTime", "");
            listItems.add(item);
        }
        if ( listItems.isEmpty() ){
            noDataView.setVisibility(View.VISIBLE);
            callItemList.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            listTitleView.setText("本次扫码识别号码清单：");
        } else {
            // The adapter is only created when at least one row exists, which is also the only way
            // a call with request code 303 can start.
            adapter = new CallListAdapter(this, listItems);
            callItemList.setAdapter(adapter);

            noDataView.setVisibility(View.GONE);
            callItemList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);

            // The count is appended to the title, e.g. three non-blank numbers give the prefix
            // followed by "3 个号码".
            listTitleView.setText("本次扫码识别号码清单：" + listItems.size() + " 个号码");
        }
    }

    private void setupClickListeners(){
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Must run before refreshList, which uses every view bound here.
     */
    private void initViews(){
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText("逐个拨打扫描结果");

        callItemList = (RecyclerView) findViewById(R.id.call_item_list);
        noDataView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        listTitleView = (TextView) findViewById(R.id.tvListTitle);
    }

    // 拨打返回后刷新列表
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 303 is the request code used in startQuickCall; rebinding rereads calledNumbers so the
        // number just dialled shows as called.
        if ( requestCode == 303 ){
            adapter.notifyDataSetChanged();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_call);
        phoneNumbers = getIntent().getStringArrayExtra("PhoneNumberList");

        // Views first, then listeners, then data, because refreshList needs the bound views.
        initViews();
        setupClickListeners();
        refreshList();
    }

    /**
     * Holds the same list instance as listItems, so a clear in refreshList empties the adapter's
     * data too.
     */
    private class CallListAdapter extends RecyclerView.Adapter<CallListAdapter.ItemViewHolder>{
        private final Activity activity;
        private final List<Map<String, Object>> items;

        CallListAdapter(Activity activity, List<Map<String, Object>> items) {
            this.items = items;
            this.activity = activity;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            final TextView phoneNumberView;
            final TextView statusView;
            final TextView callButton;
            final TextView weChatButton;

            ItemViewHolder(View itemView) {
                super(itemView);
                phoneNumberView = (TextView)itemView.findViewById(R.id.tvPhoneNumber);
                statusView = (TextView)itemView.findViewById(R.id.tvStatus);
                callButton = (TextView)itemView.findViewById(R.id.tvCall);
                weChatButton = (TextView)itemView.findViewById(R.id.tvWeChat);
            }
        }

        /**
         * Builds a quick-call record off the main thread: a random UUID as phone id, track id
         * "quick", the given source code, and a phone type of "1" mobile, "2" landline or "0"
         * otherwise, as decided by PhoneUtils. It then stores the record and launches the call
         * screen.
         */
        private void startQuickCall(final String callType, final String phoneNumber) {
            new Thread(){
                @Override
                public void run() {
                    TrackPhoneDao phoneDao = new TrackPhoneDao(activity);

                    CustomerInfo item = new CustomerInfo();
                    item.setPhoneId(UUID.randomUUID().toString());
                    item.setTrackId("quick");
                    item.setCustomerName("");
                    item.setDataFrom(callType);
                    item.setPhoneNumber(phoneNumber);
                    if (PhoneUtils.isMobileNumber(phoneNumber)) {
                        item.setPhoneType("1");
                    } else if (PhoneUtils.isLandlineNumber(phoneNumber)) {
                        item.setPhoneType("2");
                    } else {
                        item.setPhoneType("0");
                    }
                    item.setNeedCall("N");

                    phoneDao.insertPhone(item);
                    // Recorded before the call screen starts, so the row already counts as called
                    // when onActivityResult rebinds it.
                    calledNumbers.add(phoneNumber);

                    Intent intent = new Intent(activity, SimCallActivity.class);
                    intent.putExtra("RecordMode", "Quick");
                    intent.putExtra("PhoneNumber", item.getPhoneNumber());
                    // PhoneId ties the call screen to the record just inserted; TaskId carries the
                    // "quick" track id.
                    intent.putExtra("PhoneId", item.getPhoneId());
                    intent.putExtra("TaskId", item.getTrackId());
                    activity.startActivityForResult(intent, 303);
                }
            }.start();
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, final int position) {
            holder.phoneNumberView.setText(this.items.get(position).get("phoneNumber").toString());
            if ( calledNumbers.contains(this.items.get(position).get("phoneNumber").toString()) ){
                holder.statusView.setText("已拨");
            } else{
                holder.statusView.setText("");
            }

            // The row's map is attached as the tag of the item view.
            holder.itemView.setTag(this.items.get(position));
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Debounce: taps that come too soon after the previous one are dropped.
                    if (!PhoneUtils.isNotFastClick()) {
                        return;
                    }
                    String phoneNumber = items.get(position).get("phoneNumber").toString();
                    // The call starts only when the quota check passes, with source code "6".
                    if (PhoneUtils.checkCallQuota(ScanCallActivity.this)) {
                        startQuickCall( "6", phoneNumber );
                    }
                }
            });
            holder.weChatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ( !PhoneUtils.isNotFastClick()) {
                        return;
                    }
                    String phoneNumber = items.get(position).get("phoneNumber").toString();
                    PhoneUtils.addWeChatContact(activity, phoneNumber);
                }
            });
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // passed so layout params are resolved.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_scan_call_list, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
