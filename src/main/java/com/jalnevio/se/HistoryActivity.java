/*
 * Shows the call history of one phone number. The number and its id arrive as intent extras, and
 * the records are shown in a pull-to-refresh RecyclerView. onCreate checks both extras, then binds
 * views, sets listeners and runs a first load behind a modal progress dialog. Pull-to-refresh
 * repeats the same load without the dialog. Each load hands the shared records list to
 * TrackPhoneDao and then calls updateView, which picks the empty or list panel and sets the count.
 * The inner adapter reads each record map by string key, styles the status, plays recordings
 * through the one shared popup player and opens a read-only detail screen.
 */
package com.jalnevio.se;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.dao.TrackPhoneDao;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.loading.SoundPlayerPopup;
import app.util2.PhoneUtils;

public class HistoryActivity extends AppCompatActivity {

    /**
     * Set only on the first load, when showLoading is true, and never cleared, so every later
     * dismiss call acts on that same dialog.
     */
    private LoadingDialog loadingDialog;
    private TextView titleView;
    private TextView recordCountView;
    private View loadingView;
    private View noDataView;
    private RecyclerView historyList;
    private RefreshLayout refreshLayout;
    /**
     * One list instance is passed to the loader on every load and handed to each new adapter, so
     * the adapter always reads whatever the loader left in it.
     */
    private List<Map<String, Object>> records = new ArrayList<>();

    private String phoneNumber;
    private String phoneId;
    private TrackPhoneDao dataLoader;
    /**
     * Shared by every row's play button, so only one recording plays at a time; created with false
     * as its second argument.
     */
    private SoundPlayerPopup player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        Intent intent = getIntent();
        phoneNumber = intent.getStringExtra("PhoneNumber");
        phoneId = intent.getStringExtra("PhoneId");

        // Without both extras the loader, player and views are never set up, so onCreate returns
        // here and the exit dialog becomes the only way out.
        if (phoneNumber == null || phoneId == null) {
            showExitDialog();
            return;
        }

        dataLoader = new TrackPhoneDao(this);
        player = new SoundPlayerPopup(this, false);

        bindViews();
        bindListeners();
        loadRecords(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Restores the player only when the activity is really closing, not on a plain pause. The
        // null check covers the early return in onCreate, where the player was never created.
        if(isFinishing() && player != null) {
            player.dismissAndRestore();
        }
        super.onPause();
    }

    private void bindViews() {
        titleView = findViewById(R.id.tvTitle);
        historyList = findViewById(R.id.history_item_list);
        noDataView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        recordCountView = findViewById(R.id.tvRecordCount);

        titleView.setText(phoneNumber + "的历史其他外呼");

        refreshLayout = findViewById(R.id.refreshLayout);
        // The refresh header is attached here, before bindListeners sets the refresh listener on
        // the same layout.
        refreshLayout.setRefreshHeader(new MaterialHeader(this).
                setShowBezierWave(false));
    }

    private void bindListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A pull reloads without the modal dialog; updateView calls finishRefresh to stop the
        // header spinner.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadRecords(false);
            }
        });
    }

    private void showExitDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("传入数据异常！");
        // Dismisses the dialog and then finishes, because the activity has no usable state without
        // the extras.
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * The first call passes true so the user sees a modal "querying" dialog. Refresh calls pass
     * false, since the pull header already shows progress.
     */
    private void loadRecords(boolean showLoading) {
        if(showLoading) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setMessage("正在查询");
            loadingDialog = builder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        // Shows the loading panel before the query; updateView hides it again on both of its
        // branches.
        loadingView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        historyList.setVisibility(View.GONE);

        // updateView runs right after this call returns and reads records at that moment.
        dataLoader.loadCallsForNumber(records, phoneNumber, phoneId);
        updateView();

        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    private void updateView() {
        if(loadingDialog != null)
            loadingDialog.dismiss();

        // Also called on the first load, when no pull refresh is running.
        refreshLayout.finishRefresh();

        String text;
        // An empty list shows the no-data panel and a count of 0. The list is hidden, so any
        // adapter left from an earlier load stays attached but unseen.
        if(records.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            historyList.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            text = MessageFormat.format("共有 {0} 条历史外呼记录", 0);
        }
        else {
            // A fresh adapter is built on every non-empty load instead of notifying the old one;
            // it wraps the same shared list.
            HistoryAdapter adapter = new HistoryAdapter(this, records);
            historyList.setAdapter(adapter);
            text = MessageFormat.format("共有 {0} 条历史外呼记录", records.size());
            noDataView.setVisibility(View.GONE);
            historyList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
        recordCountView.setText(text);
    }

    private class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

        private List<Map<String, Object>> records;
        private Activity activity;

        HistoryAdapter(Activity activity, List<Map<String, Object>> records) {
            this.records = records;
            this.activity = activity;
        }

        @Override
        public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_history_list, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(HistoryViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // The index is one-based, so position 0 shows "[ 1 ]".
            holder.indexView.setText("[ " + (position + 1) + " ]");

            // The String casts and the isEmpty calls below mean the loader must supply non-null
            // strings for call_end, tags_name, tags_color and c_name; an empty string hides or
            // skips that part.
            final String callEnd = (String)records.get(position).get("call_end");
            holder.lengthView.setText("通话 " + records.get(position).get("call_len") + " 秒");
            String tagsName = (String)records.get(position).get("tags_name");
            // No tag name hides the badge. A non-empty colour goes through Color.parseColor, for
            // example "#FF0000", and becomes a rounded background with radius 20.
            if(tagsName.isEmpty()) {
                holder.flagView.setVisibility(View.GONE);
            }
            else {
                String tagsColor = (String)records.get(position).get("tags_color");
                if(!tagsColor.isEmpty()) {
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Color.parseColor(tagsColor));
                    drawable.setCornerRadius(20);
                    holder.flagView.setBackground(drawable);
                }
                holder.flagView.setText(tagsName);
                holder.flagView.setVisibility(View.VISIBLE);
            }

            // Unboxed from the map, so call_sim must hold an Integer. The value -1 marks an
            // incoming call and shows the extra message view; any other value is treated as an
            // outbound call.
            final int callSim = (int)records.get(position).get("call_sim");
            // Cleared first so a recycled holder does not keep the previous row's date when
            // call_end is empty.
            holder.dateView.setText("");
            if(callSim == -1) {
                holder.otherMessageView.setVisibility(View.VISIBLE);
                if(!callEnd.isEmpty()){
                    holder.dateView.setText("来电时间：" + PhoneUtils.formatDateWithLabel(callEnd));
                }
            }
            else {
                holder.otherMessageView.setVisibility(View.GONE);
                if(!callEnd.isEmpty()) {
                    holder.dateView.setText("外呼时间：" + PhoneUtils.formatDateWithLabel(callEnd));
                }
            }
            String callStatus = (String)records.get(position).get("call_status");
            // Only status "1" shows the call length. Codes 1, 2 and 3 also pass callSim to their
            // styling. A code outside the listed cases leaves the status and length views as the
            // recycled holder last had them.
            switch (callStatus) {
                case "1" :
                    PhoneUtils.styleConnected(activity, holder.callStatusView, callSim);
                    holder.lengthView.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    PhoneUtils.styleNotConnected(activity, holder.callStatusView, callSim);
                    holder.lengthView.setVisibility(View.GONE);
                    break;
                case "4":
                    PhoneUtils.styleBlacklistBlack(activity, holder.callStatusView);
                    holder.lengthView.setVisibility(View.GONE);
                    break;
                case "0" :
                    PhoneUtils.styleNotDialed(activity, holder.callStatusView);
                    holder.lengthView.setVisibility(View.GONE);
                    break;
                case "5" :
                    PhoneUtils.styleDialing(activity, holder.callStatusView);
                    holder.lengthView.setVisibility(View.GONE);
                    break;
                case "3" :
                    PhoneUtils.styleCallFailed(activity, holder.callStatusView, callSim);
                    holder.lengthView.setVisibility(View.GONE);
                    break;
                case "7" :
                    PhoneUtils.styleDialCancelled(activity, holder.callStatusView);
                    holder.lengthView.setVisibility(View.GONE);
                    break;
            }
            String customerName = (String)records.get(position).get("c_name");
            if(customerName.isEmpty()) {
                holder.customerView.setVisibility(View.GONE);
            }
            else {
                holder.customerView.setText("客户姓名：" + customerName);
                holder.customerView.setVisibility(View.VISIBLE);
            }
            // A track_id of "quick" labels track_name as the number source; any other id labels it
            // as the lead name.
            if(records.get(position).get("track_id").equals("quick") ) {
                holder.taskView.setText("号码来源：" + records.get(position).get("track_name"));
            }
            else {
                holder.taskView.setText("线索名称：" + records.get(position).get("track_name"));
            }
            holder.contentView.setText("电话小结：" + records.get(position).get("call_log"));

            final String recordPath = (String)records.get(position).get("record_path");
            // call_len is compared through toString, so it matches whether the loader stores a
            // number or a string; a length of "0" hides all playback controls.
            if(records.get(position).get("call_len").toString().equals("0")) {
                holder.playButton.setVisibility(View.GONE);
                holder.playView.setVisibility(View.GONE);
            }
            else {
                boolean record = false;
                // record becomes true only for a non-empty path. urlErrorView then holds the
                // result of the file check: empty text means the file exists.
                if (recordPath != null && !recordPath.isEmpty()) {
                    record = true;
                    boolean exist = PhoneUtils.fileExists(recordPath);
                    if (!exist) {
                        holder.urlErrorView.setText("本地录音文件不存在");
                    } else {
                        holder.urlErrorView.setText("");
                    }
                }

                if (record) {
                    holder.playButton.setVisibility(View.VISIBLE);
                    // The error text decides the button state. For example, a path whose file is
                    // missing gets the "local recording file does not exist" text, which disables
                    // the button and shows playView with that message.
                    if (holder.urlErrorView.getText().toString().isEmpty()) {
                        holder.playButton.setEnabled(true);
                        holder.playView.setVisibility(View.GONE);
                    } else {
                        holder.playButton.setEnabled(false);
                        holder.playView.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.playButton.setVisibility(View.GONE);
                    holder.playView.setVisibility(View.GONE);
                }
            }


            // Rebound on every bind, so the listener always captures this row's recordPath. It
            // dismisses any current playback before loading the new file and shows the popup
            // anchored to the count view.
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(PhoneUtils.isNotFastClick()) {
                        player.dismissAndRestore();
                        player.load(recordPath);
                        player.showWithDim(recordCountView);
                    }
                }
            });

            // Stores the whole record map on the row view.
            holder.itemView.setTag(records.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The expanded state lives only in the holder's views, not in the data, so a
                    // recycled holder can show up already expanded for another row.
                    if(holder.moreView.getVisibility() == View.GONE) {
                        holder.moreView.setVisibility(View.VISIBLE);
                        holder.arrowView.setImageResource(R.mipmap.ic_arrow_up);
                    }
                    else {
                        holder.moreView.setVisibility(View.GONE);
                        holder.arrowView.setImageResource(R.mipmap.ic_arrow_down);
                    }
                }
            });

            holder.detailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the detail screen for a single call in read-only mode. phone_id and
                    // call_id are sent as strings, and request code 401 is used.
                    if(PhoneUtils.isNotFastClick()){
                        Intent intent = new Intent(activity, RecordDetailActivity.class);
                        intent.putExtra("PhoneId", records.get(position).get("phone_id").toString());
                        intent.putExtra("RecordMode", "SINGLE");
                        intent.putExtra("CallId", records.get(position).get("call_id").toString());
                        intent.putExtra("FromReadOnly", true);
                        startActivityForResult(intent, 401);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // The count comes from the shared list, so it follows whatever the latest load left in
            // it.
            return records.size();
        }

        /**
         * Looks up each row's views once, when the row is inflated, so binding does not repeat the
         * findViewById calls.
         */
        class HistoryViewHolder extends RecyclerView.ViewHolder {
            final TextView callStatusView;
            final TextView dateView;
            final TextView lengthView;
            final TextView flagView;
            final ImageView arrowView;
            final TextView customerView;
            final TextView taskView;
            final TextView contentView;
            final View moreView;
            final TextView playButton;
            final View playView;
            final TextView urlErrorView;
            final View detailView;
            final TextView indexView;
            final TextView otherMessageView;

            HistoryViewHolder(View itemView) {
                super(itemView);
                callStatusView = itemView.findViewById(R.id.tvCallStatus);
                dateView = itemView.findViewById(R.id.tvDate);
                lengthView = itemView.findViewById(R.id.tvRecordLength);
                arrowView = itemView.findViewById(R.id.ivArrow);
                flagView = itemView.findViewById(R.id.tvRecordFlag);
                customerView = itemView.findViewById(R.id.tvCustomerName);
                taskView = itemView.findViewById(R.id.tvTaskName);
                contentView = itemView.findViewById(R.id.tvContent);
                moreView = itemView.findViewById(R.id.layMore);
                playButton = itemView.findViewById(R.id.tvPlay);
                playView = itemView.findViewById(R.id.layPlay);
                urlErrorView = itemView.findViewById(R.id.tvUrlError);
                detailView = itemView.findViewById(R.id.btnDetail);
                indexView = itemView.findViewById(R.id.tvIndex);
                otherMessageView = itemView.findViewById(R.id.tvOtherMessage);
            }
        }
    }
}
