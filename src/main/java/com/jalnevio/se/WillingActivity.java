/*
 * Lists intent customers read through TrackPhoneDao and lets the user narrow them by a tag picked
 * from a dialog and by a search string. From that list the user can start calls, SMS, log entry,
 * the detail view, deletion or an Excel export. Data flows one way: loadRecords shows a blocking
 * dialog and calls reloadRecords, which fills allList from the store using the clause from
 * buildTagFilter. applyFilter then copies matching rows into filteredList, and showRecords
 * rebuilds phoneIds, a fresh RecordAdapter and the count text. The static selectedPosition is
 * shared by the activity and its adapter, so the row last acted on is scrolled back into view
 * after each reload, and child screens started with codes 303, 402 and 405 feed back through
 * onActivityResult into loadRecords.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.popup.WillingPopup;

import com.jalnevio.se.widget.LabelsView;
import com.jalnevio.se.widget.WrapContentLinearLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.util2.ExcelExport;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.SettingsStore;
import app.util2.ToastUtils;

import app.dao.TrackDao;
import app.dao.TrackPhoneDao;
import app.dao.TrackTagDao;

public class WillingActivity extends AppCompatActivity {
    /**
     * Rebuilt by every showRecords call; onContextItemSelected reads the last long-pressed row
     * from whichever adapter is current at that moment.
     */
    private RecordAdapter recordAdapter;
    /**
     * Reads and deletes the customer rows, and also supplies the rows and column set used by the
     * export.
     */
    private TrackPhoneDao recordStore;
    /**
     * Used only to recompute a track's totals after a customer is deleted.
     */
    private TrackDao customerStore;
    /**
     * Supplies the tag options loaded into customerList by initHelpers.
     */
    private TrackTagDao listHelper;
    private TextView recordCountText;
    private FloatingActionButton callFab;
    private EditText searchEdit;
    private RefreshLayout refreshLayout;
    private RecyclerView recordList;
    /**
     * Static, so the value outlives a single activity instance; onCreate and pull-to-refresh reset
     * it to 0, and the adapter's click handlers set it to the tapped row. showRecords scrolls to
     * it, each new adapter receives it, and context item 12 starts batch dialing from it.
     */
    private static int selectedPosition;
    View rightLayout;
    View exportButton;

    /**
     * Holds the tag id last read by buildTagFilter; an empty string means no tag condition is
     * applied.
     */
    private String taskId;

    /**
     * Created anew by every loadRecords call and dismissed by showRecords; exportList reuses the
     * last one, which exists because onCreate has already called loadRecords.
     */
    private LoadingDialog loadingDialog;

    /**
     * Despite its name, this holds the tag options offered by the picker on tagsText, filled in
     * initHelpers.
     */
    private List<Map<String, Object>> customerList = new ArrayList<>();
    /**
     * Rows of allList whose phone number or name contains the search text; replaced by a new list
     * on each applyFilter and handed to the adapter as is.
     */
    List<Map<String, Object>> filteredList=new ArrayList<>();
    /**
     * Unfiltered rows for the current tag, refilled in place by reloadRecords.
     */
    List<Map<String, Object>> allList=new ArrayList<>();
    /**
     * phone_id values of at most the first 5000 rows of filteredList, in the same order, passed
     * whole to SimCallActivity for batch dialing.
     */
    private ArrayList<String> phoneIds = new ArrayList<>();
    private List<String> unusedStrings = new ArrayList<>();
    /**
     * tagsText shows the picked tag and opens the picker; the picker writes the tag id into
     * tagIdText, whose text change then triggers reloadRecords.
     */
    TextView tagsText;
    TextView tagIdText;
    /**
     * reloadRecords and showRecords toggle emptyView, loadingView and recordList so that only one
     * of the three is visible at a time.
     */
    private View emptyView;
    private View loadingView;

    // 弹出菜单中的按钮点击消息处理
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Intent intent;
            switch (msg.what) {
                case 1:
                    intent = new Intent(WillingActivity.this, CharsManageActivity.class);
                    intent.putExtra("TrackId", "quick");
                    startActivity(intent);
                    break;
                case 2:
                    // 弹出操作提示界面
                    intent = new Intent();
                    intent.setClass(WillingActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_willing);
                    startActivity(intent);
            }
        }
    };

    /**
     * Export goes ahead at once only when MANAGE_EXTERNAL_STORAGE is already granted; otherwise
     * the user is led through the permission dialogs, which reach confirmExport on a full grant.
     */
    private void checkExportPermission() {
        if (XXPermissions.isGranted(this, "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            // 已经被授权
            confirmExport();
        } else {
            showStoragePermissionDialog();
        }
    }

    /**
     * Called from onCreate after initViews, because every view field used here is assigned there;
     * running it earlier would dereference null fields.
     */
    private void bindListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WillingPopup pw = new WillingPopup(v, messageHandler);
                pw.show();
            }
        });

        // Typing only re-filters allList in memory and does not query the store again.
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                applyFilter();   // 按查询条件过滤
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        tagsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offers customerList as a single-choice list and writes the choice into tagsText
                // and tagIdText.
                PickerDialogs.showSingleSelect(WillingActivity.this, customerList, tagsText, tagIdText, "请选择客户跟进标签：", false, true);
            }
        });

        tagIdText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A tag change reloads from the store without the blocking loadingDialog, showing
                // only the inline loadingView.
                reloadRecords();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh forgets the last row, so the list scrolls back to the top after
                // reloading.
                selectedPosition = 0;
                loadRecords();
            }
        });

        callFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fab dials the whole list from its first row; updateCallButton enables it
                // only when filteredList has rows.
                if (PhoneUtils.isNotFastClick()) {
                    callFromList(0);
                }
            }
        });

        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    checkExportPermission();
                }
            }
        });

    }

    /**
     * Exports only the rows that match the current tag clause; the search box text is not applied,
     * so the file can hold more rows than the screen shows. Loading and writing run on the calling
     * thread between showing and dismissing the loading dialog.
     */
    private void exportList(DialogInterface dialog, int i) {
        loadingDialog.setCancelable(false);
        loadingDialog.setTitle("正在导出...");
        loadingDialog.show();

        CharSequence dateStr = "yyyyMMdd";
        SimpleDateFormat simpleFormat = new SimpleDateFormat((String) dateStr);
        // The file name is the fixed prefix plus the current date as eight digits, ordered year,
        // month, day.
        String excelName = "我的客户" + simpleFormat.format(new Date());

        ArrayList<Map<String, Object>> myRows = new ArrayList<>();
        ArrayList<Map<String, Object>> myCols = new ArrayList<>();

        String whereStr = buildTagFilter();
        // Fills myRows and myCols in place before they are handed to the exporter.
        recordStore.loadCustomerColumns(myRows, myCols, whereStr);
        ExcelExport.exportCustomers(this, excelName, myRows, myCols);
        loadingDialog.dismiss();
    }

    /**
     * Shared negative-button handler for the export confirmation.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void initViews() {
        TextView titleText =  findViewById(R.id.tvTitle);
        titleText.setText("我的意向客户");

        emptyView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        searchEdit = findViewById(R.id.etSearch);
        recordList = findViewById(R.id.records_item_list);
        recordList.setItemViewCacheSize(20);    // 提高空间缓存
        recordList.setDrawingCacheEnabled(true);  // 打开绘图缓存
        recordList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // Lets each row's long-press open the context menu that RecordViewHolder builds.
        registerForContextMenu(recordList);
        // 使用客制化的LayoutManager
        recordList.setLayoutManager(new WrapContentLinearLayoutManager(this));

        // showRecords later casts this list's layout manager to LinearLayoutManager to restore the
        // scroll position.
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setEnableHeaderTranslationContent(true);

        recordCountText = findViewById(R.id.tvRecordCount);

        callFab = findViewById(R.id.fabCall);
        // Stays disabled until showRecords finds at least one row.
        callFab.setEnabled(false);

        exportButton = findViewById(R.id.tvExcel);

        rightLayout = findViewById(R.id.layRight);
        // Shows the top-right area that opens WillingPopup.
        rightLayout.setVisibility(View.VISIBLE);
        tagsText = findViewById(R.id.tvTags);
        tagIdText = findViewById(R.id.tvTagsId);

        // 过期时隐藏外呼按钮
        if (LoginPrefs.getHasExpire(this)) {
            callFab.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters: views and listeners first, then the stores, then initHelpers fills the tag
     * options, and finally loadRecords runs the first query, which needs recordStore and tagIdText
     * in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_willing);
        initViews();
        bindListeners();

        customerStore = new TrackDao(this);
        recordStore = new TrackPhoneDao(this);
        listHelper = new TrackTagDao(this);
        taskId = "";
        // Resets any position left by an earlier instance, since the field is static.
        selectedPosition = 0;

        initHelpers();
        loadRecords();
    }

    /**
     * Code 303, returned after a call, always reloads; 402 and 405 reload only when the child's
     * extras carry DataChanged equal to "Y". Other codes, such as 702 from the permission screen,
     * lead to no action here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        BaseBundle bundle = PhoneUtils.getIntentExtras(intent);

        switch (requestCode) {
            case 303:  // SIM卡外呼返回，及时更新当前列表
                loadRecords();
                break;
            case 402:  // 更新跟进日志相关内容
            case 405:  // 更新意向客户明细资料
                if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                    loadRecords();
                }
                break;
        }
    }

    // 菜单条目选择处理
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids 10 to 12 match those added in RecordViewHolder.onCreateContextMenu; the record
        // values come from the adapter setters, which the row's long-press listener calls just
        // before the menu opens.
        switch (item.getItemId()) {
            case 10:
                confirmDelete(recordAdapter.getPhoneId(), recordAdapter.getPhoneNumber(),
                        recordAdapter.getCustomerName(), recordAdapter.getTrackId());
                break;

            case 11:
                callCustomer(recordAdapter.getPhoneId(), recordAdapter.getPhoneNumber(),
                        recordAdapter.getCustomerName(), recordAdapter.getTrackId());
                break;

            case 12:
                // phoneIds holds at most 5000 ids, so a row at or past that index cannot start a
                // batch; for example, with 6000 rows, long-pressing row 5200 shows the toast
                // instead.
                if (selectedPosition < phoneIds.size()) {
                    callFromList(selectedPosition);
                } else {
                    ToastUtils.createInfoToast(this, "超过5000条，只能单条拨打哦！", Toast.LENGTH_SHORT, true).show();
                }
                break;

        }
        return super.onContextItemSelected(item);
    }

    /**
     * Loads the tag options into customerList, and creates each store only when its field is still
     * null, so existing stores are kept.
     */
    private void initHelpers() {
        if (listHelper == null) {
            listHelper = new TrackTagDao(this);
        }

        listHelper.loadActiveGroup2TagsCopy(customerList);
        if (recordStore == null) {
            recordStore = new TrackPhoneDao(this);
        }
    }

    /**
     * Synchronously reloads allList for the current tag, then re-applies the search filter;
     * showRecords, reached through applyFilter, hides loadingView again.
     */
    private  void reloadRecords() {
        loadingView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        recordList.setVisibility(View.GONE);
        // loadCustomers fills allList in place; filteredList keeps references to these same maps.
        recordStore.loadCustomers(allList, buildTagFilter());
        applyFilter();  // 加载列表之后按当前查询条件进行过滤
    }

    /**
     * Returns "" when no tag is picked, otherwise a condition on a.willing_tags_id; for example,
     * tag id 7 gives " and a.willing_tags_id = '7'". Both the list load and the export use it, and
     * it also stores the id in taskId.
     */
    private String buildTagFilter() {
        taskId = tagIdText.getText().toString();
        StringBuilder whereStr = new StringBuilder();
        if (taskId == null) {
            taskId = "";
        }
        if (!taskId.isEmpty()) {
            whereStr.append(" and a.willing_tags_id = '").append(taskId).append("'");
        }
        return whereStr.toString();
    }

    /**
     * Blocking entry point for the first load, refresh, deletion and child-screen results; the
     * non-cancelable dialog stays up until showRecords dismisses it.
     */
    private void loadRecords() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setMessage("正在加载");
        loadingDialog = builder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        reloadRecords();
    }

    /**
     * Only a grant of every requested permission leads on to confirmExport. On denial, the Storage
     * key gets "Never" when the system will no longer prompt and "False" otherwise, and
     * showStoragePermissionDialog reads that value next time.
     */
    private void requestStoragePermission() {
        // 申请存储权限
        XXPermissions.with(this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            confirmExport();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            SettingsStore.putString(WillingActivity.this, "Storage", "Never");
                        } else {
                            SettingsStore.putString(WillingActivity.this, "Storage", "False");
                        }
                        showStorageDenied();
                    }
                });
    }

    /**
     * Tells the user that export cannot proceed and where access can be re-enabled; closing it has
     * no other effect.
     */
    private void showStorageDenied() {
        MessageDialog.Builder builder
                = new MessageDialog.Builder(this);
        builder.setMessage("您未同意存储访问权限，无法导出数据文件。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelable(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * After a permanent denial, a new request would not bring up the system prompt, so the
     * positive button opens MyPermission with code 702 instead; in any other state it asks again
     * through requestStoragePermission.
     */
    private void showStoragePermissionDialog() {
        // 提醒如何设置APP的存储访问权限
        MessageDialog.Builder builder
                = new MessageDialog.Builder(this);
        builder.setMessage("请开启手机存储访问授权，以便我们可以导出数据文件。");
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                if (SettingsStore.getString(WillingActivity.this, "Storage").equals("Never")) {
                    intent = new Intent(WillingActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以导出数据文件！");
                    startActivityForResult(intent, 702);
                } else {
                    requestStoragePermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Starts list dialing at position: on confirmation, SimCallActivity opens in LIST mode with
     * all of phoneIds and the start index, so position must be below phoneIds.size(). The fab
     * passes 0, and context item 12 checks the size first.
     */
    private void callFromList(int position) {
        // When checkCallQuota returns false, the flow ends here with no dialog.
        if (!PhoneUtils.checkCallQuota(this)) {
            return;
        }

        // Reads the start row's number before the dialog, so the extras match the row at position
        // when the user confirms.
        String phone = filteredList.get(position).get("phone_number").toString();
        // An empty phoneIds means there is nothing to dial, so a toast replaces the dialog.
        if (phoneIds.size()>0) {
            MessageDialog.Builder builder
                    = new MessageDialog.Builder(this);
            builder.setMessage("是否开始用本机电话外呼？");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(WillingActivity.this, SimCallActivity.class);
                    intent.putExtra("Index", position);
                    intent.putExtra("PhoneIdList",phoneIds);
                    intent.putExtra("RecordMode", "LIST");
                    intent.putExtra("TaskId", "");
                    intent.putExtra("PhoneId", phoneIds.get(position));
                    intent.putExtra("PhoneNumber", phone);
                    intent.putExtra("FromCRM", true);
                    startActivityForResult(intent, 303);
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            ToastUtils.createInfoToast(this,"当前无号码数据需要外呼！",Toast.LENGTH_SHORT,true).show();
        }
    }

    /**
     * Dials one number. The confirmation dialog appears only until the user first confirms,
     * because confirming sets the call-remind flag, and after that calls start directly. Both
     * paths return through code 303, which reloads the list.
     */
    private void callCustomer(String phoneId, String phone, String name, String taskId) {
        if (!PhoneUtils.checkCallQuota(this)) {
            return;
        }

        if (LoginPrefs.getHasCallRemind(this)) {
            // 确认外呼
            Intent intent = new Intent(this, SimCallActivity.class);
            intent.putExtra("RecordMode", "SINGLE");
            intent.putExtra("PhoneNumber", phone);
            intent.putExtra("PhoneId", phoneId);
            intent.putExtra("TaskId", taskId);
            intent.putExtra("FromCRM", true);
            startActivityForResult(intent, 303);
        } else {
            String msgText = "是否开始拨打客户“" + name + "”，号码“" + phone + "”？";
            MessageDialog.Builder builder = new MessageDialog.Builder(this);
            builder.setMessage(msgText);
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // 确认外呼
                    LoginPrefs.setHasCallRemind(WillingActivity.this, true);
                    Intent intent = new Intent(WillingActivity.this, SimCallActivity.class);
                    intent.putExtra("RecordMode", "SINGLE");
                    intent.putExtra("PhoneNumber", phone);
                    intent.putExtra("PhoneId", phoneId);
                    intent.putExtra("TaskId", taskId);
                    intent.putExtra("FromCRM", true);
                    startActivityForResult(intent, 303);
                }
            })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Final step of every load or filter: it stops the refresh animation, dismisses the loading
     * dialog, updates the fab, rebuilds phoneIds and a new adapter, and writes the count text.
     */
    private void showRecords() {
        refreshLayout.finishRefresh();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        updateCallButton();
        // Cleared before refilling, so ids never build up across reloads.
        phoneIds.clear();

        String recordCountStr;
        if (filteredList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recordList.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            exportButton.setVisibility(View.GONE);
            recordCountStr = MessageFormat.format("共有 {0} 位意向客户", 0);
        } else {
            for (int i=0; i<filteredList.size(); i++) {
                // Batch dialing is capped at 5000 ids; rows past that still display but can only
                // be called one at a time.
                if (i<5000) {
                    phoneIds.add(filteredList.get(i).get("phone_id").toString());
                }
            }
            // A new adapter per load; it reads filteredList directly and takes the current
            // selectedPosition.
            recordAdapter = new RecordAdapter(this, filteredList, selectedPosition);
            recordList.setAdapter(recordAdapter);
            recordCountStr = MessageFormat.format("共有 {0} 位意向客户", PhoneUtils.formatThousands(filteredList.size()));

            ((LinearLayoutManager) recordList.getLayoutManager()).scrollToPositionWithOffset(
                    selectedPosition, 0);

            emptyView.setVisibility(View.GONE);
            recordList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            // An account flagged as expired never sees the export button, and the button is also
            // hidden whenever the list is empty.
            if (!LoginPrefs.getHasExpire(this)) {
                exportButton.setVisibility(View.VISIBLE);
            }
        }
        recordCountText.setText(recordCountStr);
    }

    /**
     * Asks first because a deleted customer cannot be restored, then hands off to deleteCustomer
     * with the phone and track ids.
     */
    private void confirmDelete(String phoneId, String phoneNumber, String customerName, String trackId) {
        MessageDialog.Builder builder
                = new MessageDialog.Builder(this);
        String promptStr = "请确认是否删除客户“" + customerName + "”，号码“" + phoneNumber +  "”？\n\n注：删除的客户无法恢复";
        builder.setMessage(promptStr);
        builder.setPositiveButton("确认", (dialog, which) -> deleteCustomer(phoneId, trackId, dialog, which));
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Deletes the phone row, recomputes the totals of its track through TrackDao, then reloads the
     * whole list under the blocking dialog before showing a success toast.
     */
    private void deleteCustomer(String phoneId, String trackId, DialogInterface dialog, int which) {
        recordStore.deletePhone(phoneId);  // 删除客户记录
        customerStore.refreshTrackTotals( trackId);
        loadRecords();  // 同步刷新列表
        ToastUtils.createSuccessToast(this,"客户删除成功！", Toast.LENGTH_LONG, true).show();
    }

    /**
     * The dialog cannot be closed by touching outside it; the positive button runs exportList and
     * the negative one only dismisses.
     */
    private void confirmExport() {
        MessageDialog.Builder builder
                = new MessageDialog.Builder(this);
        builder.setMessage("是否确认导出当前列表数据？");
        builder.setCanceledOnTouchOutside(false);
        builder.setPositiveButton("确认", (dialog, which) -> exportList(dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> dismissDialog(dialog, which));
        builder.create().show();
    }

    /**
     * Case-sensitive substring match on phone_number or c_name. An empty search string matches
     * every row, so filteredList then holds all of allList. Both keys must be non-null in every
     * row, since toString is called on them.
     */
    private void applyFilter() {
        String qryStr = searchEdit.getText().toString();
        // A new list instead of clear(), so the list the previous adapter holds is left as it was.
        filteredList = new ArrayList<>();
        for(int i=0;i<allList.size();i++) {
            if (allList.get(i).get("phone_number").toString().contains(qryStr)
                    || allList.get(i).get("c_name").toString().contains(qryStr)) {
                filteredList.add(allList.get(i));
            }
        }

        showRecords();
    }
    /**
     * Enables the fab exactly when there is at least one filtered row, which keeps the fab's call
     * to callFromList(0) in range.
     */
    public void updateCallButton() {
        if (filteredList==null || filteredList.isEmpty()) {
            callFab.setEnabled(false);
        } else {
            callFab.setEnabled(true);
        }
    }

    //customize adapter
    public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

        /**
         * The list given at construction, filteredList at that moment; the assignment keeps the
         * reference and does not copy it.
         */
        private final List<Map<String, Object>> records;
        private final Activity activity;
        /**
         * The position passed in at construction; the item and add-log click handlers redraw the
         * row at this index.
         */
        private int selectedIndex;
        /**
         * Icon colour strings from PhoneUtils.readColorAsset; when this is null, every row uses
         * the single default colour.
         */
        private String[] iconColors;
        /**
         * phoneId, phoneNumber, customerName and trackId describe the last long-pressed row and
         * are read back by onContextItemSelected.
         */
        private String phoneId;
        private String phoneNumber;
        private String customerName;
        private String trackId;

        RecordAdapter(Activity activity, List<Map<String, Object>> records, int selectedIndex) {
            this.records = records;
            this.activity = activity;
            this.selectedIndex = selectedIndex;
            this.iconColors = PhoneUtils.readColorAsset(activity);
        }

        public void setPhoneId(String phoneId) {
            this.phoneId = phoneId;
        }
        public String getPhoneId() {
            return phoneId;
        }
        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
        public String getPhoneNumber() {
            return phoneNumber;
        }
        public void setCustomerName(String customerName) {
            this.customerName = customerName;
        }
        public String getCustomerName() {
            return customerName;
        }
        public void setTrackId(String trackId) {
            this.trackId = trackId;
        }
        public String getTrackId() {
            return trackId;
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_willing_record_list, parent, false);
            return new RecordViewHolder(view);
        }

        /**
         * Each row map must hold non-null String values for c_name, mark, call_end, call_log,
         * tags_name, willing_tags_name and other_tags_name, since they are cast and tested with
         * isEmpty or length. The listeners capture position, so they act on the row as it was
         * bound.
         */
        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, @SuppressLint("RecyclerView") final int position) {

            String c_name = (String) records.get(position).get("c_name");
            if (c_name.isEmpty()) {
                // 没有客户姓名则显示默认图标
                holder.iconText.setText("");
                holder.iconText.setVisibility(View.GONE);
                holder.iconImage.setVisibility(View.VISIBLE);
            } else {
                // 取名字第一个字放在小圈子中
                holder.iconText.setText(c_name.substring(0, 1));
                holder.iconText.setVisibility(View.VISIBLE);
                holder.iconImage.setVisibility(View.GONE);

                // 对图标背景色进行设置
                int color;
                if (iconColors == null) {
                    // Fallback used only when no colour asset was read.
                    color = Color.parseColor("#3198F2");
                } else {
                    // Colors are taken by row position and wrap around. With 10 colors,
                    // position 13 uses color 3.
                    if (position < iconColors.length) {
                        // 按记录位置取对应的颜色
                        color = PhoneUtils.roundToInt(iconColors[position]);
                    } else {
                        // 超出颜色个数时从头开始取颜色
                        color = PhoneUtils.roundToInt(iconColors[position % iconColors.length]);
                    }
                }
                // The icon text's background must be a GradientDrawable, as the cast requires; its
                // colour is set again on every bind.
                GradientDrawable gradientDrawable = (GradientDrawable) holder.iconText.getBackground();
                gradientDrawable.setColor(color);
            }

            String info = "姓名：" + c_name;
            holder.nameText.setText(info);
            holder.phoneText.setText("号码：" + records.get(position).get("phone_number").toString() );

            // 当没有客户备注时则隐藏“备注”
            String mark = (String) records.get(position).get("mark");
            if (mark.isEmpty()) {
                holder.markText.setVisibility(View.GONE);
            } else {
                String markText = "备注：" + mark;
                holder.markText.setText(markText);
                holder.markText.setVisibility(View.VISIBLE);
            }

            // 有跟进日志则显示最新日志日期，没有则显示客户导入日期
            String callEnd = (String) records.get(position).get("call_end");
            // An empty call_end means no follow-up has been logged, so the import date from
            // create_date is shown instead.
            if (callEnd.isEmpty()) {
                holder.lastLogDateText.setText("导入时间：" + PhoneUtils.formatDateWithLabel(records.get(position).get("create_date").toString()));
            } else {
                holder.lastLogDateText.setText("最近跟进：" + PhoneUtils.formatDateWithLabel(callEnd));
            }

            // 最新跟进日志显示只有在不为空时才会显示出来
            String callLog = (String) records.get(position).get("call_log");
            if (callLog.isEmpty()) {
                holder.lastLogText.setVisibility(View.GONE);
            } else {
                String logText = "最近日志：" + callLog;
                holder.lastLogText.setText(logText);
                holder.lastLogText.setVisibility(View.VISIBLE);
            }

            // 动态设置客户跟进标签样式
            String tagsName = (String) records.get(position).get("tags_name");
            if (tagsName.isEmpty()) {
                holder.customerTagText.setVisibility(View.GONE);
            } else {
                String tagsColor = (String) records.get(position).get("tags_color");
                // With an empty tag colour, the view keeps whatever background it already has.
                if (!tagsColor.isEmpty()) {
                    GradientDrawable gd = new GradientDrawable();
                    // Color.parseColor throws IllegalArgumentException for a string it cannot
                    // parse, so tags_color must be a valid colour string; the same holds for
                    // willing_tags_color below.
                    int color = Color.parseColor(tagsColor);
                    gd.setColor(color);
                    gd.setCornerRadius(20);
                    holder.customerTagText.setBackground(gd);
                }
                holder.customerTagText.setText(tagsName);
                holder.customerTagText.setVisibility(View.VISIBLE);
            }

            // 动态设置意向分类标签样式
            String willingTagsName = (String) records.get(position).get("willing_tags_name");
            if (willingTagsName.isEmpty()) {
                holder.stageText.setVisibility(View.GONE);
            } else {
                String willingTagsColor = (String) records.get(position).get("willing_tags_color");
                if (!willingTagsColor.isEmpty()) {
                    GradientDrawable gd = new GradientDrawable();
                    int color = Color.parseColor(willingTagsColor);
                    gd.setColor(color);
                    gd.setCornerRadius(40);
                    holder.stageText.setBackground(gd);
                }
                holder.stageText.setText(willingTagsName);
                holder.stageText.setVisibility(View.VISIBLE);
            }

            // 动态设置其他标签
            String otherTagsName = (String) records.get(position).get("other_tags_name");
            if (otherTagsName.length() > 0) {
                // A comma-separated value such as "a,b" becomes two labels; a trailing comma adds
                // no empty label, because String.split drops trailing empty strings.
                String[] tagArray = otherTagsName.split(",");
                ArrayList<String> keyValueList = new ArrayList<>(Arrays.asList(tagArray));
                holder.otherTagsLabels.setLabels(keyValueList);
                holder.otherTagsLine.setVisibility(View.VISIBLE);   // 根据实际需要显示水平分割线
            } else {
                // Clears labels left over from an earlier bind of this recycled holder.
                holder.otherTagsLabels.removeAllViews();
                holder.otherTagsLine.setVisibility(View.GONE);
            }

            // Attaches the row map itself to the item view.
            holder.itemView.setTag(records.get(position));

            // 选中拨打按钮后进行拨打电话
            holder.dialLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 防止连续响应，引入默认的连续点击间隔阈值
                    if (PhoneUtils.isNotFastClick()) {

                        if (!PhoneUtils.checkCallQuota(activity)) {
                            // 检查通过后才执行拨打操作
                            return;
                        }

                        // Reads the row at the bound position, then follows the same confirm-once
                        // flow as callCustomer, starting the call from the activity so its result
                        // arrives in onActivityResult with code 303.
                        String phoneId = records.get(position).get("phone_id").toString();
                        String phoneNumber = records.get(position).get("phone_number").toString();
                        String customerName = records.get(position).get("c_name").toString();
                        String trackId = records.get(position).get("track_id").toString();
                        selectedPosition = position;  // 记录当前点击的记录的位置

                        if (LoginPrefs.getHasCallRemind(WillingActivity.this)) {
                            // 确认外呼
                            Intent intent = new Intent(WillingActivity.this, SimCallActivity.class);
                            intent.putExtra("RecordMode", "SINGLE");
                            intent.putExtra("PhoneNumber", phoneNumber);
                            intent.putExtra("PhoneId", phoneId);
                            intent.putExtra("TaskId", trackId);
                            intent.putExtra("FromCRM", true);
                            activity.startActivityForResult(intent, 303);
                        } else {
                            String msgText = "是否开始拨打客户“" + customerName + "”，号码“" + phoneNumber + "”？";
                            MessageDialog.Builder builder = new MessageDialog.Builder(WillingActivity.this);
                            builder.setMessage(msgText);
                            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 确认外呼
                                    LoginPrefs.setHasCallRemind(WillingActivity.this, true);
                                    Intent intent = new Intent(WillingActivity.this, SimCallActivity.class);
                                    intent.putExtra("RecordMode", "SINGLE");
                                    intent.putExtra("PhoneNumber", phoneNumber);
                                    intent.putExtra("PhoneId", phoneId);
                                    intent.putExtra("TaskId", trackId);
                                    intent.putExtra("FromCRM", true);
                                    activity.startActivityForResult(intent, 303);
                                }
                            })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .create().show();
                        }
                    }
                }
            });

            // 发送短信
            holder.smsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 防止连续响应，引入默认的连续点击间隔阈值
                    if (PhoneUtils.isNotFastClick()) {
                        String phoneId = records.get(position).get("phone_id").toString();
                        String phoneNumber = records.get(position).get("phone_number").toString();
                        String customerName = records.get(position).get("c_name").toString();
                        selectedPosition = position;  // 记录当前点击的记录的位置

                        // The SMS screen starts without a request code, so returning from it does
                        // not reload the list.
                        Intent intent = new Intent();
                        intent.setClass(activity, SendSMSActivity.class);
                        intent.putExtra("PhoneNumber",phoneNumber);
                        intent.putExtra("Name",customerName);
                        intent.putExtra("PhoneId",phoneId);
                        activity.startActivity(intent);
                    }
                }
            });
            // 添加跟进日志点击响应
            holder.addLogLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 防止连续响应，引入默认的连续点击间隔阈值
                    if (PhoneUtils.isNotFastClick()) {
                        // 刷新原选中的项目
                        RecordAdapter.this.notifyItemChanged(selectedIndex);
                        selectedPosition = position;  // 记录当前点击的记录的位置
                        RecordAdapter.this.notifyItemChanged(selectedIndex);
                        String phoneId = records.get(position).get("phone_id").toString();

                        // 显示意向客户跟进日志编辑界面
                        Intent intent = new Intent(activity, WillingLogEditActivity.class);
                        intent.putExtra("LogMode", "NewLog");
                        intent.putExtra("PhoneId", phoneId);
                        // On return, code 402 reloads the list only if the log screen reports
                        // DataChanged equal to "Y".
                        activity.startActivityForResult(intent, 402);
                    }
                }
            });

            // 查看意向客户明细
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PhoneUtils.isNotFastClick()) {
                        // 刷新原选中的项目
                        RecordAdapter.this.notifyItemChanged(selectedIndex);

                        selectedPosition = position;  // 记录当前点击的记录的位置

                        RecordAdapter.this.notifyItemChanged(selectedIndex);

                        String phoneId = records.get(position).get("phone_id").toString();
                        Intent intent = new Intent(activity, WillingDetailActivity.class);
                        intent.putExtra("RecordMode", "SINGLE");
                        intent.putExtra("PhoneId", phoneId);
                        // Code 405 follows the same DataChanged rule as 402.
                        activity.startActivityForResult(intent, 405);
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    String phoneId = records.get(position).get("phone_id").toString();
                    String phoneNumber = records.get(position).get("phone_number").toString();
                    String customerName = records.get(position).get("c_name").toString();
                    String trackId = records.get(position).get("track_id").toString();
                    selectedPosition = position;  // 记录当前点击的记录的位置

                    setPhoneId(phoneId);
                    setPhoneNumber(phoneNumber);
                    setCustomerName(customerName);
                    setTrackId(trackId);
                    // Returning false leaves the long-press unconsumed, so the view goes on to
                    // show the context menu registered for it; the setters above run first, so
                    // onContextItemSelected sees this row.
                    return false;
                }
            });
        }

        // RecordViewHolder表示列表项（这里就是图标，标题，拨打按钮）
        class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            final TextView nameText;
            final TextView phoneText;
            final TextView markText;
            final TextView lastLogText;
            final TextView lastLogDateText;
            final TextView stageText;
            final ImageView iconImage;
            final TextView iconText;
            final TextView customerTagText;
            final View dialLayout;
            final View smsLayout;
            final View addLogLayout;
            final LabelsView otherTagsLabels;
            final View otherTagsLine;

            RecordViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tvName);
                phoneText = itemView.findViewById(R.id.tvPhone);
                lastLogText = itemView.findViewById(R.id.tvLastLog);
                lastLogDateText = itemView.findViewById(R.id.tvLastLogDate);
                iconImage = itemView.findViewById(R.id.iconImage);
                iconText = itemView.findViewById(R.id.iconText);
                stageText = itemView.findViewById(R.id.tvStage);
                markText = itemView.findViewById(R.id.tvMark);
                dialLayout = itemView.findViewById(R.id.layDial);
                smsLayout = itemView.findViewById(R.id.layCustomerSMS);
                addLogLayout = itemView.findViewById(R.id.layAddLog);
                customerTagText = itemView.findViewById(R.id.tvCustomerTag);
                otherTagsLabels = itemView.findViewById(R.id.labelsOther);
                otherTagsLine = itemView.findViewById(R.id.lineOther);

                // Each item view builds its own context menu through onCreateContextMenu below.
                itemView.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Ids 10, 11 and 12 are the cases handled in onContextItemSelected (delete, call
                // one, start batch); with group and order both 0, the items appear in the order
                // they are added.
                menu.add(0, 10, 0, "删除此客户");
                menu.add(0, 11, 0, "拨打此客户");
                menu.add(0, 12, 0,"开始批量拨打");
            }
        }

    }


}
