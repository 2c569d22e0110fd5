/*
 * Lists locally stored sent-SMS records and narrows them by a phone-number substring typed in the
 * search box, which is pre-filled from the "SmsNumber" intent extra. Opening the screen, pulling
 * to refresh, deleting, and a "DataChanged" value of "Y" in a returned result all call
 * loadRecords. loadRecords has SmsRecordDao fill allRecords, then filterRecords copies the
 * matching records into a new filteredRecords list, and refreshRecordView builds a fresh adapter
 * over that list. A long press stores the record's id in the adapter, and the context menu built
 * in the view holder then offers to delete that record or clear all records after a confirmation
 * dialog.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import app.dao.SmsRecordDao;

public class SMSRecordActivity extends AppCompatActivity {
    //Widget
    private TextView recordCountView;
    private RecyclerView recordList;
    private EditText searchInput;
    private View emptyView;
    private View loadingView;
    private RefreshLayout refreshLayout;
    /**
     * Created only when loadRecords is called with a dialog; filterRecords dismisses it, so the
     * dialog also closes after the first filter pass that follows.
     */
    private Dialog loadingDialog;

    //Common
    private String numberFilter = "";
    /**
     * Rebuilt as a new list on every filter pass; the current adapter holds whichever list was
     * built last.
     */
    private List<Map<String, Object>> filteredRecords = new ArrayList<>();
    /**
     * Passed to SmsRecordDao.loadRecords, which fills it; filtering reads from it and never
     * changes it.
     */
    private List<Map<String, Object>> allRecords = new ArrayList<>();
    private SmsRecordAdapter adapter;
    /**
     * Static, so the value is shared by every instance of this screen; it is reset to 0 on
     * creation and on pull-to-refresh, then used as the scroll target after each filter.
     */
    private static int scrollPosition = 0;
    private SmsRecordDao smsRecordDao;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_record);
        this.numberFilter = "";
        // A missing extra gives null, which is replaced with the empty string so the isEmpty()
        // check in initViews is safe.
        this.numberFilter = getIntent().getStringExtra("SmsNumber");
        if (this.numberFilter == null) {
            this.numberFilter = "";
        }
        initViews();
        bindListeners();
        this.smsRecordDao = new SmsRecordDao(this);
        scrollPosition = 0;
        loadRecords(true);
        // Records are loaded whether or not the permission is granted; the dialog only explains
        // why the list may be empty.
        if (!XXPermissions.isGranted(this, Manifest.permission.SEND_SMS)) {
            PhoneUtils.showMessageDialog(this, "请在授权管理中开启“发送短信权限”，这样APP才会显示短信发送记录！");
        }
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.tool_sms_record);
        this.recordList = findViewById(R.id.sms_item_list);
        this.searchInput = findViewById(R.id.etSearch);
        this.emptyView = findViewById(R.id.layNoData);
        this.loadingView = findViewById(R.id.layLoading);
        this.refreshLayout = findViewById(R.id.refreshLayout);
        this.refreshLayout.setEnableHeaderTranslationContent(true);
        this.recordCountView = findViewById(R.id.tvRecordCount);
        // Registering the list for context menus lets a long press on a row show the menu that
        // RecordViewHolder builds.
        registerForContextMenu(this.recordList);
        // The text is set before bindListeners adds the watcher, so this does not trigger a
        // filter; the first filter happens in loadRecords.
        if (!this.numberFilter.isEmpty()) {
            this.searchInput.setText(this.numberFilter);
        }
    }

    private void bindListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 添加文本变化监听
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke, rebuilding the list and adapter each time.
                filterRecords();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        this.refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A manual refresh returns the list to the top.
                scrollPosition = 0;
                loadRecords(false);
            }
        });
    }

    /**
     * Hides the list and empty views and shows the loading view, then filters straight away;
     * refreshRecordView later chooses which view stays visible.
     */
    private void loadRecords(boolean withDialog) {
        if (withDialog) {
            LoadingDialog.Builder loadingDialog = new LoadingDialog.Builder(this);
            loadingDialog.setMessage("正在加载");
            this.loadingDialog = loadingDialog.create();
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.show();
        }
        this.loadingView.setVisibility(View.VISIBLE);
        this.emptyView.setVisibility(View.GONE);
        this.recordList.setVisibility(View.GONE);

        // Records are read synchronously on the calling thread before filtering begins.
        this.smsRecordDao.loadRecords(allRecords);
        filterRecords();
    }

    /**
     * Keeps records whose "sms_number" contains the search text. For example, "138" keeps
     * 13800001111 and drops 15900002222, and empty text keeps every record.
     */
    private void filterRecords() {
        String searchText = this.searchInput.getText().toString();

        this.filteredRecords = new ArrayList<>();
        for (int i = 0; i < this.allRecords.size(); i++) {
            if (this.allRecords.get(i).get("sms_number")
                    .toString().contains(searchText)) {
                this.filteredRecords.add(this.allRecords.get(i));
            }
        }
        refreshRecordView();
        // Dismisses the loading dialog after every filter pass, including those caused by typing.
        if (this.loadingDialog != null) {
            this.loadingDialog.dismiss();
        }
    }

    private void refreshRecordView() {
        // Ends the pull-to-refresh animation on every redraw, whatever triggered it.
        this.refreshLayout.finishRefresh();
        String recordCountText;
        if (this.filteredRecords.isEmpty()) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.recordList.setVisibility(View.GONE);
            this.loadingView.setVisibility(View.GONE);
            // With no matches, the count text shows 0 and only the empty view stays visible.
            recordCountText = MessageFormat.format("共有 {0} 条记录", 0);
        } else {
            // A new adapter is built over the new filtered list each time instead of updating the
            // old one.
            this.adapter = new SmsRecordAdapter(this, filteredRecords, scrollPosition);
            recordList.setAdapter(adapter);
            recordCountText = MessageFormat.format("共有 {0} 条记录", filteredRecords.size());
            ((LinearLayoutManager) this.recordList.getLayoutManager()).scrollToPositionWithOffset(scrollPosition, 0);
            this.emptyView.setVisibility(View.GONE);
            this.recordList.setVisibility(View.VISIBLE);
            this.loadingView.setVisibility(View.GONE);
        }
        this.recordCountView.setText(recordCountText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PhoneUtils.getIntentExtras may return null, and then nothing is reloaded.
        final BaseBundle bundle = PhoneUtils.getIntentExtras(data);
        if (bundle == null) {
            return;
        }
        String result = bundle.getString("DataChanged");
        // Only the value "Y" triggers a reload, and that reload shows the loading dialog.
        if (result.equals("Y")) {
            loadRecords(true);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Ids 10 and 11 match the items added in RecordViewHolder.onCreateContextMenu; deletion
        // uses the id that the row's long-click listener stored just before the menu opened.
        switch (menuItem.getItemId()) {
            case 10:
                showDeleteConfirmDialog(this.adapter.getSelectedSmsId());
                break;
            case 11:
                showClearConfirmDialog();
                break;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * 删除短信记录确认处理
     */
    private void onDeleteConfirmed(String recordId, DialogInterface dialog, int which) {
        // After the record is deleted, the list reloads without the loading dialog, so the count
        // and rows update at once.
        this.smsRecordDao.deleteRecord(recordId);
        ToastUtils.createSuccessToast(this, "短信记录删除成功！", Toast.LENGTH_LONG, true).show();
        loadRecords(false);
    }

    /**
     * 清空短信记录确认处理
     */
    private void onClearConfirmed(DialogInterface dialog, int which) {
        // Removes every stored record and then reloads, so the empty view appears.
        this.smsRecordDao.deleteAll();
        ToastUtils.createSuccessToast(this, "短信记录清空成功！", Toast.LENGTH_LONG, true).show();
        loadRecords(false);
    }

    /**
     * 删除确认对话框
     */
    private void showDeleteConfirmDialog(final String recordId) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("请确认是否删除该短信记录？");
        // The lambda passes the record id captured when the dialog was built, not one read when
        // the button is pressed.
        builder.setPositiveButton("确认", (dialog, which) -> this.onDeleteConfirmed(recordId, dialog, which));
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 清除确认对话框
     */
    private void showClearConfirmDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("请确认是否清空所有短信记录？");
        builder.setPositiveButton("确认", (dialog, which) -> this.onClearConfirmed(dialog, which));
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Binds each record map to a row and keeps the id of the last long-pressed record for the
     * activity's delete action.
     */
    public static class SmsRecordAdapter extends RecyclerView.Adapter<SmsRecordAdapter.RecordViewHolder> {
        private final List<Map<String, Object>> records;
        private final Activity activity;
        private int selectedPosition;
        private String selectedSmsId;

        SmsRecordAdapter(Activity activity, List<Map<String, Object>> records, int scrollPosition) {
            this.records = records;
            this.activity = activity;
            this.selectedPosition = scrollPosition;
        }

        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemViewView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sms_list, parent, false);
            return new RecordViewHolder(itemViewView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, int position) {
            // Each row needs non-null "sms_content", "sms_number" and "create_date" entries,
            // because toString() is called on each of them.
            holder.contentView.setText(this.records.get(position).get("sms_content").toString());
            holder.numberView.setText(this.records.get(position).get("sms_number").toString());
            holder.dateView.setText("发送时间：" + PhoneUtils.formatDateWithLabel(this.records.get(position).get("create_date")
                    .toString()));
            // The whole record map is stored as the row's tag.
            holder.itemView.setTag(this.records.get(position));
            // 单击动作
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PhoneUtils.isNotFastClick();
                }
            });
            // 长按动作
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Reads the id from the position captured at bind time and stores it before
                    // the context menu is built.
                    String smsId = records.get(position).get("sms_id").toString();
                    setSelectedSmsId(smsId);
                    // Returning false leaves the long press unconsumed, so Android goes on to show
                    // the context menu registered for the list.
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        public void setSelectedSmsId(String smsId) {
            this.selectedSmsId = smsId;
        }

        public String getSelectedSmsId() {
            return this.selectedSmsId;
        }


        /**
         * Each holder serves as its own row's context-menu listener, so every row gets the same
         * two menu items.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            final TextView contentView;
            final TextView numberView;
            final TextView dateView;

            RecordViewHolder(View itemView) {
                super(itemView);
                this.contentView = itemView.findViewById(R.id.tvSmsContent);
                this.numberView = itemView.findViewById(R.id.tvNumber);
                this.dateView = itemView.findViewById(R.id.tvDate);
                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Group 0, item ids 10 and 11, and order 0; onContextItemSelected switches on
                // these two ids.
                menu.add(0, 10, 0, "删除此短信记录");
                menu.add(0, 11, 0, "清空已发短信记录");
            }
        }

    }
}
