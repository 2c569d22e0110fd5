/*
 * Searches stored phone and call records by the text in the search box, narrowed by filters from a
 * popup: willingness, intention tag, call status, call length and a set of other tags. The filter
 * fields and popup views feed buildWhereClause, which turns them into SQL conditions for
 * TrackPhoneDao.searchPhones. That query runs on a worker thread, and the new result list is
 * handed back to the main thread, where OrderAdapter shows it in the RecyclerView. The same list
 * is what the Excel export writes. onCreate must call initViews before bindListeners, because the
 * listeners are attached to views that initViews looks up.
 */
package com.jalnevio.se;

import app.dao.TrackPhoneDao;
import app.dao.TrackTagDao;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.se.widget.LabelsView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.util2.PickerDialogs;
import app.util2.ToastUtils;
import app.util2.ExcelExport;
import app.util2.PhoneUtils;

/**
 * Customer search with a filter popup and Excel export.
 */
public class OrderSearchActivity extends AppCompatActivity {

    /**
     * Assigned in bindListeners, not initViews. It is read by the refresh listener, the background
     * query and the popup positioning.
     */
    private EditText DlgEditText;

    private TextView txtRecordCount;
    private RefreshLayout refreshLayout;
    private RecyclerView LstOrders;
    private View layNoData;
    private View layLoading;
    private TextView txtFilter;
    private View layExcel;

    /**
     * The popup and all the filter views below it are created in initViews from the
     * popup_track_search layout, not from the activity layout.
     */
    private PopupWindow MyPopWindow;   //筛选弹窗
    private RadioGroup rgIntention;
    private View tvReset;
    private View tvSearch;
    private RadioButton rdIntentionAll;
    private TextView tvTags;
    /**
     * Each ...Id view is passed to PickerDialogs.showSingleSelect together with its display view.
     * buildWhereClause reads only the text of the Id views, so that text is what filters the
     * query.
     */
    private TextView tvTagsId;
    private LabelsView labelsOther;
    private View layOtherTags;
    private TextView tvStatus;
    private TextView tvStatusId;
    private TextView tvLength;
    private TextView tvLengthId;

    private View layRight;
    private ImageView ivRight;
    private View ivTipSearch;

    /**
     * Shared by the search dialog and the export dialog. updateResultView dismisses whichever
     * dialog this points to at that moment. It stays null until the first dialog is created.
     */
    private LoadingDialog MyDlgProgress;

    /**
     * Picker items are maps with the keys ListItemImage, ListItemTitle and ListItemId. This list
     * is filled on a background thread by TrackTagDao. The two lists below are filled on the main
     * thread in onCreate.
     */
    private List<Map<String, Object>> intentionTagItems = new ArrayList<>();
    private List<Map<String, Object>> statusItems = new ArrayList<>();
    private List<Map<String, Object>> durationItems = new ArrayList<>();

    /**
     * Unlike tagsId and durationId, buildWhereClause overwrites this only when a status has been
     * picked, so it keeps its last value until Reset clears it.
     */
    private String statusId = "";  //通话状态ID
    private ArrayList<String> selectedTagIds = new ArrayList<>();    //选中的其他标签ID列表
    private ArrayList<String> selectedTagNames = new ArrayList<>();    //选中的其他标签名称列表
    /**
     * Stays null until onCreate sets it to an empty string. An empty value means no length
     * condition.
     */
    private String durationId;  //通话时间区段ID

    private TrackPhoneDao searchPresenter;

    /**
     * Replaced as a whole by each query. It is never filled in place. The current list is what
     * OrderAdapter binds and what the export writes.
     */
    private List<Map<String, Object>> orders = new ArrayList<>();   //电话清单数组列表

    /**
     * One of "Y", "N" or "all". buildWhereClause treats null as "all", which adds no willingness
     * condition.
     */
    private String yesNoFilter; //有无意愿筛选
    private String tagsId = "";  //意向标签ID

    /**
     * Must run after setContentView. The popup view is inflated with no parent because the
     * PopupWindow hosts it. It is as wide as the screen and as tall as its content. Being
     * focusable and touchable outside lets a tap elsewhere close it.
     */
    private void initViews() {
        TextView txtTitle = findViewById(R.id.tvTitle);
        txtTitle.setText(R.string.tool_order_search);
        txtRecordCount = findViewById(R.id.tvRecordCount);
        refreshLayout = findViewById(R.id.refreshLayout);
        LstOrders = findViewById(R.id.orders_item_list);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        txtFilter = findViewById(R.id.tvFilter);
        ivTipSearch = findViewById(R.id.ivSearchTip);
        layExcel = findViewById(R.id.tvExcel);

        layRight = findViewById(R.id.layRight);
        // Shows the right header button with a rotating tip icon. Tapping it opens ShowTipActivity
        // with a tip image.
        layRight.setVisibility(View.VISIBLE);
        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);//设置图片
        //提示图标增加动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(hyperspaceJumpAnimation);

        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);

        final LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View MyPopupView = layoutInflater.inflate(R.layout.popup_track_search, null);
        MyPopWindow = new PopupWindow(MyPopupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);//设置宽高
        MyPopWindow.setOutsideTouchable(true);
        MyPopWindow.setFocusable(true);
        rgIntention = MyPopupView.findViewById(R.id.rgIntention);
        tvReset = MyPopupView.findViewById(R.id.tvReset);
        tvSearch = MyPopupView.findViewById(R.id.tvSearch);
        rdIntentionAll = MyPopupView.findViewById(R.id.rdIntentionAll);
        tvTags = MyPopupView.findViewById(R.id.tvTags);
        tvTagsId = MyPopupView.findViewById(R.id.tvTagsId);
        labelsOther = MyPopupView.findViewById(R.id.labelsOther);
        layOtherTags = MyPopupView.findViewById(R.id.layOtherTags);
        tvStatus = MyPopupView.findViewById(R.id.tvStatus);
        tvStatusId = MyPopupView.findViewById(R.id.tvStatusId);
        tvLength = MyPopupView.findViewById(R.id.tvLength);
        tvLengthId = MyPopupView.findViewById(R.id.tvLengthId);
    }

    /**
     * Every listener is bound here, so this must run after initViews. Otherwise refreshLayout,
     * layRight and the popup views would still be null.
     */
    @SuppressLint("SetTextI18n")
    private void bindListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OrderSearchActivity.this.finish();
            }
        });

        layRight.setOnClickListener(new View.OnClickListener() {   //显示提示信息
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent();
                myIntent.setClass(OrderSearchActivity.this, ShowTipActivity.class);
                myIntent.putExtra("ImageSrcId", R.mipmap.tip_order_search);
                startActivity(myIntent);
            }
        });

        DlgEditText = findViewById(R.id.etSearch);   //定义EditText对象（搜索框）

        //搜索按钮事件代码
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A search starts only when PhoneUtils.isNotFastClick returns true. Passing true
                // shows the blocking progress dialog.
                if (PhoneUtils.isNotFastClick()) {
                    loadOrders(true);
                }
            }
        });

        //下拉刷新订单数据列表
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // With an empty search box, a pull-down only ends the refresh animation and keeps
                // the current list. Otherwise it reloads without the modal dialog, since the
                // refresh header already shows progress.
                String strSearch = DlgEditText.getText().toString().trim();
                if (strSearch.isEmpty()) {
                    OrderSearchActivity.this.refreshLayout.finishRefresh();
                } else {
                    loadOrders(false);
                }
            }
        });

        layExcel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // Asks XXPermissions for MANAGE_EXTERNAL_STORAGE. The export dialog is offered
                    // only when every requested permission is granted; a partial grant only shows
                    // a warning.
                    XXPermissions.with(OrderSearchActivity.this)
                            .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                            .request(new OnPermissionCallback() {

                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    if (all) {
                                        //生成并导出EXCEL
                                        MessageDialog.Builder Dialog = new MessageDialog.Builder(OrderSearchActivity.this);
                                        Dialog.setMessage("是否确认导出当前列表数据？");
                                        Dialog.setCancelable(false);
                                        // The confirm callback runs on the main thread. The export
                                        // is called synchronously between showing and dismissing
                                        // the progress dialog.
                                        Dialog.setPositiveButton("确认", (dialog, which) -> {
                                            //创建等待旋转框
                                            LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(OrderSearchActivity.this);
                                            loadBuilder.setMessage("正在导出...");
                                            MyDlgProgress = loadBuilder.create();
                                            MyDlgProgress.setCancelable(false);
                                            MyDlgProgress.show();

                                            // The file name is a fixed prefix plus today's date as
                                            // yyyyMMdd, so every export made on the same day gets
                                            // the same name.
                                            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                                            String str = format.format(new Date());
                                            String filename = "客户搜索导出" + str;
                                            // Writes the current orders list, which holds the
                                            // results of the last completed query.
                                            ExcelExport.exportCallRecords(OrderSearchActivity.this, filename, orders, null, "搜索客户");

                                            //关闭等待旋转框
                                            MyDlgProgress.dismiss();
                                        });
                                        Dialog.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                                        Dialog.create().show();
                                    } else {
                                        ToastUtils.createWarningToast(OrderSearchActivity.this,
                                                "文件读取授权出错", Toast.LENGTH_SHORT, true).show();
                                    }
                                }

                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                    ToastUtils.createWarningToast(OrderSearchActivity.this,
                                            "请授予手机存储访问权限，以便导出数据！", Toast.LENGTH_LONG, true).show();
                                    // When the denial is permanent the system will not prompt
                                    // again, so the app's permission settings page is opened
                                    // instead.
                                    if (never) {   //如果是被永久拒绝就跳转到应用权限系统设置页面
                                        XXPermissions.startPermissionActivity(OrderSearchActivity.this);
                                    }
                                }
                            });
                }
            }
        });

        //“筛一筛”按钮事件代码
        txtFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the popup when it is hidden and closes it when it is showing.
                toggleFilterPopup();
            }
        });

        //“确定”按钮事件代码
        tvSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Applies the filters, starts a search and closes the popup.
                    confirmFilter();
                }
            }
        });

        //“重置”按钮事件代码
        tvReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset clears both the visible picker text and the fields behind it, but does not
                // run a query. The new filter takes effect on the next search or confirm.
                tvTags.setText("");
                tvTagsId.setText("");
                tagsId = "";
                tvStatus.setText("");
                tvStatusId.setText("");
                durationId = "";
                tvLength.setText("");
                tvLengthId.setText("");
                // Clearing statusId here matters because buildWhereClause keeps the old statusId
                // whenever the status Id view is empty.
                statusId = "";
                selectedTagIds.clear();
                selectedTagNames.clear();
                labelsOther.removeAllViews();
                // If the All button was not already checked, this fires the radio listener below,
                // which sets yesNoFilter back to "all".
                rdIntentionAll.setChecked(true);
            }
        });

        //有无意愿Radio更新事件代码
        rgIntention.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                // A checked id other than these three leaves yesNoFilter unchanged.
                switch (checkedId) {
                    case R.id.rdIntentionYes:
                        yesNoFilter = "Y";
                        break;
                    case R.id.rdIntentionNo:
                        yesNoFilter = "N";
                        break;
                    case R.id.rdIntentionAll:
                        yesNoFilter = "all";
                        break;
                    default:
                        break;
                }
            }
        });

        //意向标签选择事件代码（单选）
        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Choices come from intentionTagItems, which the background load started in
                // onCreate fills.
                PickerDialogs.showSingleSelect(OrderSearchActivity.this, intentionTagItems, tvTags, tvTagsId, "请选择意向标签：", false, true);
            }
        });

        //通话状态选择事件代码（单选）
        tvStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickerDialogs.showSingleSelect(OrderSearchActivity.this, statusItems, tvStatus, tvStatusId, "请选择通话状态：", false, true);
            }
        });

        //通话时长筛选事件代码（单选）
        tvLength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickerDialogs.showSingleSelect(OrderSearchActivity.this, durationItems, tvLength, tvLengthId, "请选择通话时长：", false, true);
            }
        });

        //其他标签选择的事件代码
        layOtherTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // Opens OtherTagsChoseActivity with the current selection. The result comes
                    // back under request code 505.
                    openOtherTagsPicker();
                }
            }
        });
        //显示区的事件代码
        labelsOther.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView label, Object data, int position) {
                // Tapping any shown label reopens the picker for the whole selection, not just for
                // that label.
                if (PhoneUtils.isNotFastClick()) {
                    openOtherTagsPicker();
                }
            }
        });
    }

    /**
     * Status choices for the filter, with ids 0, 1, 2, 4, 5 and 7. Here ListItemImage holds a hex
     * color string, while initDurationItems stores a drawable resource id under the same key. In
     * buildWhereClause, id "0" becomes an is null test and every other id becomes an equality test
     * on call_status.
     */
    private void initStatusItems() {  //查询结果列表的调用状态列表
        statusItems.clear();
        HashMap<String, Object> NotCall = new HashMap<>();
        NotCall.put("ListItemImage", "#9B7EFA");
        NotCall.put("ListItemTitle", "未拨打");
        NotCall.put("ListItemId", "0");
        statusItems.add(NotCall);
        HashMap<String, Object> CallConnected = new HashMap<>();
        CallConnected.put("ListItemImage", "#1BC98E");
        CallConnected.put("ListItemTitle", "已接通");
        CallConnected.put("ListItemId", "1");
        statusItems.add(CallConnected);
        HashMap<String, Object> CallNoAnswer = new HashMap<>();
        CallNoAnswer.put("ListItemImage", "#EE8822");
        CallNoAnswer.put("ListItemTitle", "未接通");
        CallNoAnswer.put("ListItemId", "2");
        statusItems.add(CallNoAnswer);
        HashMap<String, Object> CallTransferBlacklist = new HashMap<>();
        CallTransferBlacklist.put("ListItemImage", "#3C3B3B");
        CallTransferBlacklist.put("ListItemTitle", "黑名单");
        CallTransferBlacklist.put("ListItemId", "4");
        statusItems.add(CallTransferBlacklist);
        HashMap<String, Object> CallOutgoing = new HashMap<>();
        CallOutgoing.put("ListItemImage", "#42A9FF");
        CallOutgoing.put("ListItemTitle", "拨打中");
        CallOutgoing.put("ListItemId", "5");
        statusItems.add(CallOutgoing);
        HashMap<String, Object> CallCancel = new HashMap<>();
        CallCancel.put("ListItemImage", "#D9A36D");
        CallCancel.put("ListItemTitle", "取消拨打");
        CallCancel.put("ListItemId", "7");
        statusItems.add(CallCancel);
    }

    /**
     * Length choices with ids "0" to "5". buildWhereClause maps ids 0 to 4 to strict call_len >
     * 30/60/90/120/180 tests. Id "5" maps to 0 < call_len <= 30. So a call of exactly 30 seconds
     * matches only "5", and a zero-length call matches none of them.
     */
    private void initDurationItems() {   //通话时长筛选列表
        durationItems.clear();
        //30秒以上
        HashMap<String, Object> CallLen1 = new HashMap<>();
        CallLen1.put("ListItemImage", R.mipmap.ic_time);
        CallLen1.put("ListItemTitle", "30秒以上");
        CallLen1.put("ListItemId", "0");
        durationItems.add(CallLen1);
        //60秒以上
        HashMap<String, Object> CallLen2 = new HashMap<>();
        CallLen2.put("ListItemImage", R.mipmap.ic_time);
        CallLen2.put("ListItemTitle", "60秒以上");
        CallLen2.put("ListItemId", "1");
        durationItems.add(CallLen2);
        //90秒以上
        HashMap<String, Object> CallLen3 = new HashMap<>();
        CallLen3.put("ListItemImage", R.mipmap.ic_time);
        CallLen3.put("ListItemTitle", "90秒以上");
        CallLen3.put("ListItemId", "2");
        durationItems.add(CallLen3);
        //120秒以上
        HashMap<String, Object> CallLen4 = new HashMap<>();
        CallLen4.put("ListItemImage", R.mipmap.ic_time);
        CallLen4.put("ListItemTitle", "120秒以上");
        CallLen4.put("ListItemId", "3");
        durationItems.add(CallLen4);
        //180秒以上
        HashMap<String, Object> CallLen5 = new HashMap<>();
        CallLen5.put("ListItemImage", R.mipmap.ic_time);
        CallLen5.put("ListItemTitle", "180秒以上");
        CallLen5.put("ListItemId", "4");
        durationItems.add(CallLen5);
        //30秒以下
        HashMap<String, Object> CallLen6 = new HashMap<>();
        CallLen6.put("ListItemImage", R.mipmap.ic_time);
        CallLen6.put("ListItemTitle", "30秒以下（含30）");
        CallLen6.put("ListItemId", "5");
        durationItems.add(CallLen6);
    }

    private void loadTagsInto(TrackTagDao dao) {
        // Runs on the worker thread started by startInitialLoad. It fills intentionTagItems in
        // place, and nothing on the main thread is told when it finishes.
        dao.loadActiveGroup1Tags(intentionTagItems);
    }

    private void onQueryDone() {
        // Called on the main thread by queryInBackground after orders has been replaced.
        updateResultView();
    }

    /**
     * Runs on a worker thread. searchPhones fills a new list, which replaces orders on the main
     * thread before updateResultView reads it for the adapter and the Excel export.
     */
    private void queryInBackground() {
        List<Map<String, Object>> result = new ArrayList<>();
        // Both the trimmed search text and the condition string are read on this worker thread.
        // buildWhereClause also updates the filter fields as it reads them.
        searchPresenter.searchPhones(result, DlgEditText.getText().toString().trim(), buildWhereClause());
        // Views may only be touched on the main thread, so the list swap and view update are
        // posted there.
        runOnUiThread(() -> {
            orders = result;
            onQueryDone();
        });
    }

    //后台加载意向标签列表
    private void startInitialLoad() {
        // The DAO is built on the main thread with this activity as context and is then used only
        // by the new thread.
        TrackTagDao tagDao = new TrackTagDao(this);
        new Thread(() -> loadTagsInto(tagDao)).start();
    }

    /**
     * Search and filter confirm pass true to show a modal dialog. Pull-to-refresh and returning
     * from a changed detail page pass false. The loading layer is shown and the list and empty
     * views are hidden before the thread starts, and updateResultView reverses this.
     */
    private void loadOrders(boolean showDialog) {   //加载搜索数据到ListView
        if (showDialog) {
            //创建等待旋转框
            LoadingDialog.Builder loadBuilder = new LoadingDialog.Builder(OrderSearchActivity.this);
            loadBuilder.setMessage("正在查询...");
            MyDlgProgress = loadBuilder.create();
            MyDlgProgress.setCancelable(false);
            MyDlgProgress.show();
        }
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        LstOrders.setVisibility(View.GONE);
        new Thread(this::queryInBackground).start();
    }

    /**
     * Returns a run of conditions, each starting with " and ", for searchPhones to append to its
     * query over tables aliased a, b and c. With no filters it returns an empty string. Example:
     * status "1", no tag, length "2" and willingness "Y" give " and c.call_status = '1' and
     * c.call_len > 90 and b.is_willing = 'Y'".
     */
    private String buildWhereClause() {
        String whereClause;
        String pickedStatusId;
        // tagsId and durationId are re-read from the Id views on every call, so they always follow
        // what the popup shows.
        tagsId = tvTagsId.getText().toString();
        durationId = tvLengthId.getText().toString();
        pickedStatusId = tvStatusId.getText().toString();
        if (!pickedStatusId.isEmpty()) {
            statusId = pickedStatusId;
        }
        StringBuilder sql = new StringBuilder();
        // getText().toString() does not return null. These guards cover the fields' own starting
        // values, such as a durationId that has never been assigned.
        if (statusId == null) {
            statusId = "";
        }
        if (tagsId == null) {
            tagsId = "";
        }
        if (durationId == null) {
            durationId = "";
        }
        if (yesNoFilter == null) {
            yesNoFilter = "all";
        }
        if (!statusId.isEmpty()) {
            // Status "0" means not dialed and is matched by a missing call status, not by the
            // literal '0'.
            if (statusId.equals("0")) {
                sql.append(" and c.call_status  is null");
            } else {
                sql.append(" and c.call_status = '");
                sql.append(statusId);
                sql.append("'");
            }
        }
        if (!tagsId.isEmpty()) {
            sql.append(" and a.tags_id = '");
            sql.append(tagsId);
            sql.append("'");
        }
        if (!durationId.isEmpty()) {
            // An id outside "0" to "5" adds no length condition.
            if (durationId.equals("0")) {
                sql.append(" and c.call_len > 30");
            } else if (durationId.equals("1")) {
                sql.append(" and c.call_len > 60");
            } else if (durationId.equals("2")) {
                sql.append(" and c.call_len > 90");
            } else if (durationId.equals("3")) {
                sql.append(" and c.call_len > 120");
            } else if (durationId.equals("4")) {
                sql.append(" and c.call_len > 180");
            } else if (durationId.equals("5")) {
                sql.append(" and c.call_len <= 30  and c.call_len > 0");
            }
        }
        // "all" adds no condition. "Y" or "N" is compared with b.is_willing.
        if (!yesNoFilter.equals("all")) {
            sql.append(" and b.is_willing = '");
            sql.append(yesNoFilter);
            sql.append("'");
        }
        // Every selected tag must be present, because the terms are joined with AND. Each pattern
        // is the id between commas. For example, ids ["3","8"] give " and ( (',' || a.other_tags ||
        // ',') like '%,3,%' and (',' || a.other_tags || ',') like '%,8,%' )".
        if (selectedTagIds.size() > 0) {
            sql.append(" and (");
            for (int i = 0; i < selectedTagIds.size(); i++) {
                if (i == 0) {
                    sql.append(" (',' || a.other_tags || ',') like '%,");
                } else {
                    sql.append(" and (',' || a.other_tags || ',') like '%,");
                }
                sql.append(selectedTagIds.get(i));
                sql.append(",%'");
            }
            sql.append(" )");
        }
        whereClause = sql.toString();
        return whereClause;
    }

    private void confirmFilter() {
        // The search tip icon shows whenever any filter is active: an Id view with text, at least
        // one other tag, or willingness not set to All.
        if (tvLengthId.getText().toString().isEmpty() &&
                tvTagsId.getText().toString().isEmpty() &&
                tvStatusId.getText().toString().isEmpty() &&
                selectedTagIds.size() <= 0 && rdIntentionAll.isChecked()) {
            ivTipSearch.setVisibility(View.GONE);
        } else {
            ivTipSearch.setVisibility(View.VISIBLE);
        }
        // The query thread starts before the popup is dismissed. The results arrive later through
        // updateResultView.
        loadOrders(true);
        MyPopWindow.dismiss();
    }

    private void openOtherTagsPicker() {
        Intent myIntent = new Intent(OrderSearchActivity.this, OtherTagsChoseActivity.class);
        // Both current lists are passed so the picker can open with the existing selection.
        // Request code 505 is matched in onActivityResult.
        myIntent.putStringArrayListExtra("SelectedTagIdList", selectedTagIds);
        myIntent.putStringArrayListExtra("SelectedTagNameList", selectedTagNames);
        startActivityForResult(myIntent, 505);
    }

    /**
     * 更新结果展示控件
     */
    private void updateResultView() {
        // Called on every update, so a pull-to-refresh ends whether or not the query found
        // anything.
        refreshLayout.finishRefresh();

        String str;
        if (orders.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            LstOrders.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            int intCount = 0;
            // With no results the count is formatted as a plain 0 and the export button is hidden,
            // so an export is only offered while there are rows. Non-empty counts go through
            // PhoneUtils.formatThousands.
            str = MessageFormat.format("共有 {0} 条记录", intCount);
            layExcel.setVisibility(View.GONE);
            ToastUtils.createInfoToast(OrderSearchActivity.this, "未能发现符合条件的客户...", Toast.LENGTH_SHORT, true).show();
        } else {
            layNoData.setVisibility(View.GONE);
            LstOrders.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
            // A new adapter is created for each result list instead of notifying the old one of
            // changes.
            OrderAdapter adapter = new OrderAdapter(OrderSearchActivity.this, orders);
            LstOrders.setAdapter(adapter);
            layExcel.setVisibility(View.VISIBLE);
            int intCount = orders.size();
            str = MessageFormat.format("共有 {0} 条记录", PhoneUtils.formatThousands(intCount));
        }
        txtRecordCount.setText(str);
        // Covers both loadOrders(true) and loadOrders(false). In the second case MyDlgProgress may
        // still point to an earlier dialog, or be null if none was ever made.
        if (MyDlgProgress != null) {
            MyDlgProgress.dismiss();
        }
    }

    // 切换筛选 PopupWindow。
    @SuppressLint("RtlHardcoded")
    private void toggleFilterPopup() {
        // The popup opens just under the search box, overlapping it by 6dp. The y offset is the
        // box's top on screen plus its height minus 6dp in pixels. For example, top 200px, height
        // 120px and a density of 3 give 200 + 120 - 18 = 302.
        if (!MyPopWindow.isShowing()) {
            int[] location = new int[2];
            DlgEditText.getLocationOnScreen(location);
            MyPopWindow.setAnimationStyle(R.style.GrowFromTop);
            // Gravity TOP | CENTER_HORIZONTAL with an x of 0 centers the full-width popup
            // horizontally.
            MyPopWindow.showAtLocation(DlgEditText, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DlgEditText.getHeight() + location[1] - PhoneUtils.dpToPx(OrderSearchActivity.this, 6));
        } else {
            MyPopWindow.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // PhoneUtils.getIntentExtras turns the returned intent into a Bundle. Both branches below
        // check it for null before using it.
        Bundle thisBundle = PhoneUtils.getIntentExtras(data);
        // 401 is the request code OrderAdapter uses to open RecordDetailActivity. The list is
        // reloaded, without the modal dialog, only when the detail page returns DataChanged as
        // "Y".
        if (requestCode == 401) {
            if (thisBundle != null && thisBundle.getString("DataChanged").equals("Y")) {//当通话记录明细页面有过数据修改或录音的添加删除动作后，它的返回结果就应该是“Y”
                loadOrders(false);     //重新载入通话记录明细视图内容
            }
        } else if (requestCode == 505 && thisBundle != null && thisBundle.containsKey("ReturnTagIdList")) {
            // The returned lists replace the current ones and are sent back to the picker the next
            // time it opens. buildWhereClause reads them on the next query.
            selectedTagIds = thisBundle.getStringArrayList("ReturnTagIdList");
            selectedTagNames = thisBundle.getStringArrayList("ReturnTagNameList");
            labelsOther.setLabels(selectedTagNames);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here: set the layout, look up the views, attach listeners, then create the
        // DAO before the first search can be tapped.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_search);

        initViews();

        bindListeners();

        searchPresenter = new TrackPhoneDao(this);

        // Empty strings mean no condition for that filter, and "all" means no willingness
        // condition.
        statusId = "";
        yesNoFilter = "all";
        tagsId = "";
        durationId = "";

        //初始化列表
        initStatusItems();
        initDurationItems();
        // Tag loading starts last and runs in the background. Status and length choices are ready
        // as soon as onCreate returns.
        startInitialLoad();
    }

    //电话清单列表适配器
    public static class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ItemHolder> {
        /**
         * Holds the same list object as the activity's orders at the time this adapter was
         * created. A later query makes a new adapter for the new list.
         */
        private final List<Map<String, Object>> items;
        /**
         * Used by the PhoneUtils styling helpers and to start the detail page. Because of that,
         * its result comes back to OrderSearchActivity.onActivityResult.
         */
        private final Activity activity;

        OrderAdapter(Activity activity, List<Map<String, Object>> items) {
            this.items = items;
            this.activity = activity;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflating with the parent but attachToRoot false lets the RecyclerView apply the
            // row's layout params.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_orders_list, parent, false);
            return new ItemHolder(itemView);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, @SuppressLint("RecyclerView") int position) {
            // Rows whose track_id is "quick" label track_name as the number source. All other rows
            // label it as the lead name.
            if (items.get(position).get("track_id").equals("quick")) {
                holder.trackNameView.setText("号码来源：" + items.get(position).get("track_name"));
            } else {
                holder.trackNameView.setText("线索名称：" + items.get(position).get("track_name"));
            }
            String strName = (String) items.get(position).get("c_name");
            if (strName.isEmpty()) {
                holder.nameView.setText("");
                holder.nameLongView.setVisibility(View.GONE);
            } else {
                // Names longer than four characters go in the separate long-name view. Names of
                // one to four characters are shown in brackets in nameView. For example, a
                // five-character name shows in nameLongView and nameView is left blank.
                if (strName.length() > 4) {
                    holder.nameView.setText("");
                    holder.nameLongView.setText(strName);
                    holder.nameLongView.setVisibility(View.VISIBLE);
                } else {
                    holder.nameView.setText("（" + strName + "）");
                    holder.nameLongView.setVisibility(View.GONE);
                }
            }
            holder.phoneView.setText(items.get(position).get("phone_number").toString());
            String callEnd = (String) items.get(position).get("call_end");
            // A row with no call end time shows its import time from create_date instead of its
            // outbound call time.
            if (callEnd.isEmpty()) {
                holder.dateView.setText("导入时间 " + PhoneUtils.formatDateWithLabel(items.get(position).get("create_date").toString()));
            } else {
                holder.dateView.setText("外呼时间 " + PhoneUtils.formatDateWithLabel(callEnd));
            }
            holder.recordLengthView.setText("通话 " + items.get(position).get("call_len") + " 秒");
            String customerLog = (String) items.get(position).get("call_log");
            if (customerLog.isEmpty()) {
                holder.lastFollowUpView.setVisibility(View.GONE);
            } else {
                holder.lastFollowUpView.setText("电话小结：" + customerLog);
                holder.lastFollowUpView.setVisibility(View.VISIBLE);
            }
            // call_times is rounded to an int. A value of 0 or 1 hides the counter with INVISIBLE,
            // which keeps its space. A value of 3 shows a count of 3.
            int intTimes = PhoneUtils.roundToInt(items.get(position).get("call_times").toString());
            if (intTimes <= 1) {
                holder.callTimesView.setVisibility(View.INVISIBLE);
            } else {
                holder.callTimesView.setVisibility(View.VISIBLE);
                holder.callTimesView.setText("已拨 " + intTimes + " 次");
            }
            if (items.get(position).get("is_customer").toString().equals("Y")) {
                holder.customerFlagView.setVisibility(View.VISIBLE);
            } else {
                holder.customerFlagView.setVisibility(View.GONE);
            }
            // The audio icon shows only for rows with a non-empty record_path.
            if (items.get(position).get("record_path").toString().isEmpty()) {
                holder.audioFlagView.setVisibility(View.GONE);
            } else {
                holder.audioFlagView.setVisibility(View.VISIBLE);
            }
            String strTags = (String) items.get(position).get("tags_name");
            if (strTags.isEmpty()) {
                holder.recordFlagView.setVisibility(View.GONE);
            } else {
                String strColor;
                strColor = (String) items.get(position).get("tags_color");
                // Color.parseColor throws on text it cannot parse. An empty tags_color leaves the
                // view's background unchanged.
                if (!strColor.isEmpty()) {
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.setColor(Color.parseColor(strColor));
                    gradientDrawable.setCornerRadius(20);//设置矩形圆角角度
                    holder.recordFlagView.setBackground(gradientDrawable);
                }
                holder.recordFlagView.setText(strTags);
                holder.recordFlagView.setVisibility(View.VISIBLE);
            }
            int intSims = (int) items.get(position).get("call_sim");  //接/拨打电话卡标签
            String callStatus = (String) items.get(position).get("call_status");
            // Status codes match the filter ids, plus "3", which has no filter choice. Only "1",
            // connected, shows the call length. An unknown code leaves the status and length views
            // as they were last bound.
            switch (callStatus) {   //通话状态标签
                case "0": //未拨打
                    PhoneUtils.styleNotDialed(activity, holder.callStatusView);
                    holder.recordLengthView.setVisibility(View.GONE);
                    break;
                case "1": //已接通
                    PhoneUtils.styleConnected(activity, holder.callStatusView, intSims);
                    holder.recordLengthView.setVisibility(View.VISIBLE);
                    break;
                case "2": //未接通
                    PhoneUtils.styleNotConnected(activity, holder.callStatusView, intSims);
                    holder.recordLengthView.setVisibility(View.GONE);
                    break;
                case "3":
                    PhoneUtils.styleCallFailed(activity, holder.callStatusView, intSims);
                    holder.recordLengthView.setVisibility(View.GONE);
                    break;
                case "4": //黑名单
                    PhoneUtils.styleBlacklistBlack(activity, holder.callStatusView);
                    holder.recordLengthView.setVisibility(View.GONE);
                    break;
                case "5": //拨打中
                    PhoneUtils.styleDialing(activity, holder.callStatusView);
                    holder.recordLengthView.setVisibility(View.GONE);
                    break;
                case "7": //取消拨打
                    PhoneUtils.styleDialCancelled(activity, holder.callStatusView);
                    holder.recordLengthView.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
            // other_tags_name is a comma-separated list. For example, "A,B" shows two labels.
            // split drops trailing empty pieces.
            String tag_names = (String) items.get(position).get("other_tags_name");
            if (tag_names.length() > 0) {
                String[] list = tag_names.split(",");   //分割得到列表
                ArrayList<String> listArray = new ArrayList<>(Arrays.asList(list));
                holder.labelsView.setLabels(listArray);
            } else {
                holder.labelsView.removeAllViews();
            }

            // 设置条目点击事件
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PhoneUtils.isNotFastClick()) {
                        Context context = view.getContext();
                        Intent myIntent = new Intent(context, RecordDetailActivity.class);
                        myIntent.putExtra("Index", position);
                        myIntent.putExtra("PhoneId", items.get(position).get("phone_id").toString());
                        myIntent.putExtra("CallId", items.get(position).get("call_id").toString());
                        myIntent.putExtra("RecordMode", "SINGLE");
                        activity.startActivityForResult(myIntent, 401);
                    }
                }
            });

            // 保存数据项到ViewHolder的tag中
            holder.itemView.setTag(items.get(position));
        }

        @Override
        public int getItemCount() {
            // Counts the list passed to the constructor, so it matches the list onBindViewHolder
            // indexes.
            return items.size();
        }


        private final View.OnClickListener emptyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        /**
         * Looks up each row's child views once, when the row is inflated, so binding does not
         * repeat findViewById.
         */
        class ItemHolder extends RecyclerView.ViewHolder {

            final TextView trackNameView;
            final TextView nameView;
            final TextView phoneView;
            final TextView dateView;
            final TextView recordLengthView;
            final TextView lastFollowUpView;
            final TextView recordFlagView;
            final TextView callStatusView;
            final View audioFlagView;
            final View customerFlagView;
            final TextView callTimesView;
            final TextView nameLongView;
            final LabelsView labelsView;
            final ImageView checkIconView;

            ItemHolder(View itemView) {
                super(itemView);
                phoneView = itemView.findViewById(R.id.tvPhone);
                nameView = itemView.findViewById(R.id.tvName);
                dateView = itemView.findViewById(R.id.tvDate);
                recordLengthView = itemView.findViewById(R.id.tvRecordLength);
                lastFollowUpView = itemView.findViewById(R.id.tvLastFollowUp);
                recordFlagView = itemView.findViewById(R.id.tvRecordFlag);
                audioFlagView = itemView.findViewById(R.id.ivAudioFlag);
                callStatusView = itemView.findViewById(R.id.tvCallStatus);
                customerFlagView = itemView.findViewById(R.id.ivCustomerFlag);
                callTimesView = itemView.findViewById(R.id.tvCallTimes);
                nameLongView = itemView.findViewById(R.id.tvNameLong);
                labelsView = itemView.findViewById(R.id.labelsOther);
                checkIconView = itemView.findViewById(R.id.ivItemCheck);
                trackNameView = itemView.findViewById(R.id.tvTrackName);

            }
        }
    }
}
