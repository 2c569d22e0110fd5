/*
 * Lists blacklisted phone numbers from BlackListDao in a searchable RecyclerView, and drives
 * adding, editing, deleting, spreadsheet import and export. loadData fills allList from the DAO.
 * filterList then copies into showList the rows whose phone_number or mark contains the search
 * text, and refreshView rebuilds the adapter over showList and switches between the empty, loading
 * and list views. The editor and upload screens are started for a result, and onActivityResult
 * reloads when they return DataChanged "Y". Import runs from the batch button to the guide, a
 * popup, handler message 2, the storage permission, the file picker (501), a confirmation, and
 * finally the upload screen (207).
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.popup.FileFromPopup;
import app.dao.BlackListDao;
import app.util2.ExcelExport;
import app.util2.PhoneUtils;
import app.util2.SettingsStore;
import app.util2.ToastUtils;
import app.util3.PathConstants;
import app.guidemodel.HighlightBuilder;
import app.guidemodel.HighlightOptions;
import app.guidelistener.GuideListener;
import filepicker.FilePickerBuilder;
import app.guide.GuideBuilder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class BlackListActivity extends AppCompatActivity {

    private RefreshLayout refreshLayout;
    private ImageView rightImage;
    private View rightLayout;
    private TextView recordCountView;
    private RecyclerView recyclerView;
    private EditText searchEdit;
    private View noDataView;
    /**
     * The export trigger. refreshView hides it whenever showList is empty, so an export is only
     * offered when rows are shown.
     */
    private View excelView;
    private View loadingView;
    private FloatingActionButton addButton;
    private FloatingActionButton batchButton;

    private BlackListAdapter adapter;
    /**
     * Static, so it is shared with the adapter's click handler and outlives any one activity
     * instance. refreshView scrolls to it after every reload.
     */
    private static int selectedIndex;
    private BlackListDao blackDb;
    /**
     * Holds the most recently created loading dialog, from loadData with showLoading true or from
     * an export. filterList and the export dismiss it.
     */
    private LoadingDialog loadingDialog;
    /**
     * Holds the rows currently displayed and exported. filterList replaces it with a new list
     * rather than clearing it, so changes are only seen once refreshView builds a new adapter.
     */
    private List<Map<String, Object>> showList = new ArrayList<>();
    /**
     * Holds the full result of the last DAO load and is passed to loadAllBlackItems to be filled.
     * Rows are read through the keys black_id, phone_number, mark and create_date.
     */
    private List<Map<String, Object>> allList = new ArrayList<>();

    @SuppressLint("HandlerLeak")
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case 1:
                    // Each case only acts when PhoneUtils.isNotFastClick() returns true.
                    if(PhoneUtils.isNotFastClick()) {
                        Intent intent=new Intent();
                        intent.setClass(BlackListActivity.this, ShowTipActivity.class);
                        intent.putExtra("ImageSrcId", R.mipmap.tip_weixin);
                        intent.putExtra("Event", "EventWechat");
                        startActivity(intent);
                    }
                    break;
                case 2:
                    if(PhoneUtils.isNotFastClick()) {
                        // Opens the file picker directly if storage access is already granted,
                        // otherwise shows the authorize dialog first.
                        checkStoragePermission();
                    }
                    break;
            }
        }
    };

    /**
     * Binds row maps to item_black_list views. It mirrors its own selectedIndex into the
     * activity's static field. It also remembers the black_id, phone_number and create_date of the
     * last long-pressed row, because the context menu item that follows carries no row of its own.
     */
    @SuppressLint("NotifyDataSetChanged")
    public static class BlackListAdapter extends RecyclerView.Adapter<BlackListAdapter.BlackViewHolder> {
        private final List<Map<String, Object>> items;
        private final Activity activity;
        /**
         * Seeded from the activity's static selectedIndex each time refreshView builds a new
         * adapter.
         */
        private int selectedIndex;
        /**
         * This field and the next two are set only by a long press, and onContextItemSelected
         * reads them back.
         */
        private String phoneNumber;
        private String blackId;
        private String createDate;

        @SuppressLint("NotifyDataSetChanged")
        BlackListAdapter(Activity activity,
                         List<Map<String, Object>> items,
                         int selectedIndex) {
            this.items = items;
            this.activity = activity;
            this.selectedIndex = selectedIndex;
        }

        public String getBlackId() {
            return blackId;
        }

        public String getCreateDate() {
            return createDate;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(BlackViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Shows a 1-based index, so position 0 displays as "[ 1 ]".
            holder.indexView.setText("[ " +(position + 1) + " ]");
            holder.phoneView.setText(items.get(position).get("phone_number").toString());
            holder.markView.setText(items.get(position).get("mark").toString());
            holder.dateView.setText("添加时间：" + items.get(position).get("create_date").toString());

            holder.itemView.setTag(items.get(position));
            // Both listeners use the position captured at bind time, which is why the lint warning
            // on the parameter is suppressed.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(PhoneUtils.isNotFastClick()) {
                        // Notifies the previously selected row first and then the new one, so both
                        // rows rebind.
                        notifyItemChanged(selectedIndex);
                        selectedIndex = position;
                        // Copies the selection into the static field, so the reload after the
                        // editor returns scrolls back to this row.
                        BlackListActivity.selectedIndex = selectedIndex;
                        notifyItemChanged(selectedIndex);

                        String blackId = items.get(position).get("black_id").toString();
                        String phoneNumber = items.get(position).get("phone_number").toString();
                        String mark = items.get(position).get("mark").toString();

                        Context context = view.getContext();
                        Intent intent = new Intent(context, BlackEditActivity.class);
                        intent.putExtra("Mode", "ModeModify");
                        intent.putExtra("BlackId", blackId);
                        intent.putExtra("PhoneNumber", phoneNumber);
                        intent.putExtra("Mark", mark);
                        // Started through the activity with code 805, so the result lands in
                        // BlackListActivity.onActivityResult, which reloads on DataChanged "Y".
                        activity.startActivityForResult(intent, 805);
                    }
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    String blackId = items.get(position).get("black_id").toString();
                    String phoneNumber = items.get(position).get("phone_number").toString();
                    String createDate = items.get(position).get("create_date").toString();

                        // Records the pressed row before the context menu opens. The two menu
                        // actions depend on these values.
                        setBlackId(blackId);
                        setPhoneNumber(phoneNumber);
                        setCreateDate(createDate);
                    // Returning false leaves the long click unconsumed, so Android goes on to show
                    // the context menu built by the view holder.
                    return false;
                }
            });
        }


        @Override
        public BlackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_black_list, parent, false);
            return new BlackViewHolder(view);
        }

        public void setBlackId(String blackId) {
            this.blackId = blackId;
        }

        public void setCreateDate(String createDate) {
            this.createDate = createDate;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        /**
         * Caches the four row text views and builds the context menu for its item view.
         */
        class BlackViewHolder extends RecyclerView.ViewHolder
                implements View.OnCreateContextMenuListener {
            final TextView phoneView;
            final TextView markView;
            final TextView dateView;
            final TextView indexView;

            BlackViewHolder(View view) {
                super(view);
                phoneView = view.findViewById(R.id.tvPhoneNumber);
                markView = view.findViewById(R.id.tvMark);
                dateView = view.findViewById(R.id.tvDate);
                indexView = view.findViewById(R.id.tvIndex);

                view.setOnCreateContextMenuListener(this);
            }

            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                            ContextMenu.ContextMenuInfo contextMenuInfo) {
                // Ids 10 and 11 match the cases in onContextItemSelected: delete this number, or
                // delete every number that shares this row's create date.
                contextMenu.add(0, 10, 0, "删除此黑名单号码");
                contextMenu.add(0, 11, 0, "批量删除同批次黑名单");
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void filterList() {
        String currentKey = searchEdit.getText().toString();

        showList = new ArrayList<>();
        for(int i = 0; i < allList.size(); i++) {
            if(allList.get(i).get("phone_number").toString().contains(currentKey) ||
                    (allList.get(i).get("mark").toString().contains(currentKey))) {
                showList.add(allList.get(i));
            }
        }

        refreshView();
        // Ends the loading dialog from the last loadData or export. On a plain keystroke, this may
        // be a dialog that was already dismissed.
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_black_list);

        // initViews must run before bindListeners and loadData, because both use the view fields
        // it assigns. blackDb must be set before loadData.
        initViews();
        bindListeners();

        blackDb = new BlackListDao(this);
        // Reset here because the static value would otherwise carry over from a previous instance.
        selectedIndex = 0;
        loadData(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseBundle bundle = PhoneUtils.getIntentExtras(data);

        // Codes 805 (add or modify editor) and 207 (file upload) reload with a loading dialog when
        // the returned extras hold DataChanged "Y".
        if(requestCode == 805 || requestCode == 207) {
            if(bundle != null) {
                if(bundle.getString("DataChanged").equals("Y")) {
                    loadData(true);
                }
            }
        } else if(requestCode == 501 && resultCode == RESULT_OK) {
            // Code 501 is the file picker. Only a RESULT_OK return carries chosen paths.
            ArrayList<String> sList = data.getStringArrayListExtra(PathConstants.PATHS);
            // The picker runs in single-selection mode, so only the first path is used.
            if(sList.size() > 0) {
                confirmImportFile(sList.get(0));
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Acts on the row captured by the adapter's last long press, since the menu item itself
        // has no position.
        switch (item.getItemId()) {
            case 10:
                showDeleteDialog(adapter.getBlackId(), adapter.getPhoneNumber());
                break;
            case 11:
                showBatchDeleteDialog(adapter.getCreateDate());
                break;
        }
        return super.onContextItemSelected(item);
    }

    private void batchDeleteNumber(String date, DialogInterface dialog, int which) {
        // Passes the long-pressed row's create_date to deleteByDate, which removes that whole
        // batch. It then reloads without a loading dialog.
        blackDb.deleteByDate(date);

        ToastUtils.createSuccessToast(this, "黑名单批量删除成功！", Toast.LENGTH_LONG, true).show();
        loadData(false);
    }

    private void deleteNumber(String blackId, DialogInterface dialog, int which) {
        // Deletes by black_id and then reloads quietly; the list scrolls back to selectedIndex.
        blackDb.deleteById(blackId);

        ToastUtils.createSuccessToast(this, "黑名单删除成功！", Toast.LENGTH_LONG, true).show();
        loadData(false);
    }

    /**
     * Shows the phone number in the prompt but deletes by black_id, and only when the user
     * confirms.
     */
    private void showDeleteDialog(final String blackId, final String phoneNumber) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        String message = "请确认是否删除黑名单号码“" + phoneNumber + "”？";
        builder.setMessage(message);
        builder.setPositiveButton("确认", (dialog, which) -> deleteNumber(blackId, dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * The prompt shows the create date so the user sees which batch is affected before confirming.
     */
    private void showBatchDeleteDialog(final String date) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        String message = "请确认是否批量删除“" + date + "”导入的黑名单号码？";
        builder.setMessage(message);
        builder.setPositiveButton("确认", (dialog, which) -> batchDeleteNumber(date, dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Opens the editor in ModeNew with no row extras. Its result comes back with code 805, the
     * same as a modify.
     */
    private void openAddEditor() {
        Intent intent = new Intent(this, BlackEditActivity.class);
        intent.putExtra("Mode", "ModeNew");
        startActivityForResult(intent, 805);
    }

    /**
     * Hands the chosen file path to BlackFileUploadActivity with code 207. onActivityResult
     * reloads if it reports DataChanged "Y".
     */
    private void openImportEditor(String fileUrl, DialogInterface dialog, int which) {
        Intent intent = new Intent(this, BlackFileUploadActivity.class);
        intent.putExtra("FileUrl", fileUrl);
        startActivityForResult(intent, 207);
    }

    /**
     * Highlights the batch button with a circular overlay laid out from view_guide_black. Once the
     * overlay is removed, a FileFromPopup is shown at excelView with this activity's handler,
     * which is how import choices reach handleMessage.
     */
    private void showGuide() {
        GuideBuilder
                .newInstance(this)
                .setLabel("guide_black")
                .setShowCounts(1)
                .alwaysShow(true)
                .setListener(new GuideListener() {
                    @Override
                    public void onShowed(com.app.hubert.guide.core.Controller controller) {
                    }

                    @Override
                    public void onRemoved(com.app.hubert.guide.core.Controller controller) {
                        new FileFromPopup(excelView, handler, true).showAtLocation();
                    }
                })
                .addHighlight(
                        HighlightBuilder
                                .newBuilder()
                                .setHighlight(batchButton, HighlightOptions.HighlightShape.CIRCLE, null)
                                .setLayout(R.layout.view_guide_black)
                )
                .show();
    }

    /**
     * Callers pass true for the first load and for editor or upload returns. They pass false for
     * deletes and pull-to-refresh, where no modal dialog is wanted.
     */
    private void loadData(boolean showLoading) {

        if(showLoading) {
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setMessage("正在加载");
            loadingDialog = builder.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }

        // Switches to the loading view. filterList, which follows the DAO load, replaces it with
        // either the list or the empty view.
        loadingView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);

        blackDb.loadAllBlackItems(allList);
        filterList();
    }

    /**
     * Ends any pull-to-refresh animation, then shows either the empty view with a count of 0 or a
     * new adapter over showList with its size. For example, 12 rows gives "共有 12 个黑名单".
     */
    private void refreshView() {
        refreshLayout.finishRefresh();
        String count;
        if(showList.isEmpty()) {
            // 没有数据
            count = MessageFormat.format("共有 {0} 个黑名单", 0);
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            excelView.setVisibility(View.GONE);
        } else {
            // 显示数据
            adapter = new BlackListAdapter(BlackListActivity.this, showList, selectedIndex);
            recyclerView.setAdapter(adapter);
            count = MessageFormat.format("共有 {0} 个黑名单", showList.size());
            // The cast assumes the layout gives this RecyclerView a LinearLayoutManager. An offset
            // of 0 puts the last tapped row at the top.
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(selectedIndex, 0);
            excelView.setVisibility(View.VISIBLE);

            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
        recordCountView.setText(count);
    }

    /**
     * Wires the back button, tip button, both action buttons, the search box, the export link and
     * pull-to-refresh.
     */
    private void bindListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BlackListActivity.this.finish();
            }
        });

        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent();
                intent.setClass(BlackListActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_black_list);
                startActivity(intent);
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick()) {
                    openAddEditor();
                }
            }
        });

        // Batch import opens the guide rather than the picker; the picker is reached through the
        // popup that appears after the guide.
        batchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick()) {
                    showGuide();
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters the in-memory allList on each text change without going back to the DAO.
                filterList();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        excelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick()) {
                    requestExportPermission();
                }
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Scrolls back to the top and reloads without a dialog. refreshView then stops the
                // refresh indicator.
                selectedIndex = 0;
                loadData(false);
            }
        });
    }

    /**
     * Opens a single-choice picker limited to xls and xlsx files, starting in a download folder
     * under external storage. It passes a size of 5 * 1024 * 1024 = 5,242,880 bytes. The chosen
     * path returns to onActivityResult with code 501.
     */
    private void openImportPicker() {
        new FilePickerBuilder()
                .withActivity(this)
                .withRequestCode(501)
                .withTitle("微信导入")
                .withIconStyle(3)
                .withMultiMode(false)
                .withStartPath(Environment.getExternalStorageDirectory().getPath() + "/tencent/MicroMsg/Download")
                .withIsGreater(false)
                .withFileSize(5 * 1024 * 1024L)
                .withChooseMode(true)
                .withFileFilter(new String[]{"xls", "xlsx"})
                .withShowHidden(false)
                .start();
    }

    /**
     * Opens the picker only when every requested permission is granted. On denial it stores
     * "Never" if the user chose not to be asked again, or "False" otherwise, under the Storage key
     * that showAuthorizeDialog reads, and then explains how to re-enable access.
     */
    private void requestImportPermission() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean all) {
                        if(all) {
                            openImportPicker();
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        if(never) {
                            SettingsStore.putString(BlackListActivity.this, "Storage", "Never");
                        } else {
                            SettingsStore.putString(BlackListActivity.this, "Storage", "False");
                        }
                        showNoStoragePermissionDialog();
                    }
                });
    }

    private void checkStoragePermission() {
        // Skips the explanation dialog when the permission is already held.
        if(XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
            openImportPicker();
        } else {
            showAuthorizeDialog();
        }
    }

    private void showNoStoragePermissionDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        String message = "您未同意存储访问权限，" +
                "无法读取数据文件。\n您可以在" +
                " 个人中心\\授权管理 中重新开启授权";
        builder.setMessage(message);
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
     * Explains why storage access is needed before asking. The dialog cannot be cancelled, so the
     * user must choose one of its two buttons.
     */
    private void showAuthorizeDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        String message = "请开启手机存储访问授权，以便我们可以读取数据文件并导入。";
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A stored "Never" means the last request was marked do-not-ask-again, so the user
                // is sent to MyPermission with code 702. Any other value asks again directly.
                if(SettingsStore.getString(BlackListActivity.this, "Storage").equals("Never")) {
                    Intent intent = new Intent(BlackListActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以读取数据文件并导入！");
                    startActivityForResult(intent, 702);
                } else {
                    requestImportPermission();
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

    @SuppressLint("InflateParams")
    private void confirmImportFile(String filePath) {
        String fileName = PhoneUtils.getFileName(filePath);
        String message = "将文件“" + fileName + "”批量导入到黑名单？";
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage(message);
        builder.setPositiveButton("确认", (dialog, which) -> openImportEditor(filePath, dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
        builder.create().show();
    }

    /**
     * Needs MANAGE_EXTERNAL_STORAGE for export. A full grant asks for confirmation and a partial
     * grant only warns. On a permanent denial, XXPermissions opens the permission settings after a
     * warning toast.
     */
    private void requestExportPermission() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(@NonNull List<String> permissions, boolean all) {
                        if(all) {
                            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(BlackListActivity.this);
                            String message = "是否确认导出当前列表数据？";
                            builder.setMessage(message);
                            builder.setCanceledOnTouchOutside(false);
                            builder.setPositiveButton("确认", (dialog, which) -> exportCurrentList(dialog, which));
                            builder.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                            builder.create().show();
                        } else {
                            ToastUtils.createWarningToast(BlackListActivity.this, "文件读取授权出错", Toast.LENGTH_SHORT, true).show();
                        }
                    }

                    @Override
                    public void onDenied(@NonNull List<String> permissions, boolean never) {
                        ToastUtils.createWarningToast(BlackListActivity.this, "请授予手机存储访问权限，以便导出数据！", Toast.LENGTH_LONG, true).show();
                        if(never) {
                            XXPermissions.startPermissionActivity(BlackListActivity.this);
                        }
                    }

                    // Passes showList, so only rows matching the current search are exported. The
                    // export name is "我的黑名单" followed by an eight-digit year, month and day stamp.
                    // The loading dialog stays up until ExcelExport.exportBlacklist returns.
                    private void exportCurrentList(DialogInterface dialog, int which) {
                        // 弹出 Loading 窗口
                        LoadingDialog.Builder builder = new LoadingDialog.Builder(BlackListActivity.this);
                        builder.setMessage("正在导出...");
                        loadingDialog = builder.create();
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();

                        // The stamp uses the device clock and default time zone.
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
                        String date = simpleDateFormat.format(new Date());

                        ExcelExport.exportBlacklist(BlackListActivity.this, "我的黑名单" + date, showList);

                        loadingDialog.dismiss();
                    }
                });
    }

    /**
     * Looks up and caches the views used by the rest of the activity, then sets the title and the
     * tip icon.
     */
    private void initViews() {
        TextView textView = findViewById(R.id.tvTitle);
        textView.setText(R.string.tool_black);

        recyclerView = findViewById(R.id.template_item_list);
        searchEdit = findViewById(R.id.etSearch);
        noDataView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        refreshLayout = findViewById(R.id.refreshLayout);
        // Lets the list content move down together with the refresh header while it is being
        // pulled.
        refreshLayout.setEnableHeaderTranslationContent(true);
        recordCountView = findViewById(R.id.tvRecordCount);

        // Together with each view holder's OnCreateContextMenuListener, this routes menu choices
        // to onContextItemSelected.
        registerForContextMenu(recyclerView);

        excelView = findViewById(R.id.tvExcel);
        addButton = findViewById(R.id.fabAdd);
        batchButton = findViewById(R.id.fabBatch);

        rightLayout = findViewById(R.id.layRight);
        rightLayout.setVisibility(View.VISIBLE);
        rightImage = findViewById(R.id.ivRight);
        rightImage.setImageResource(R.mipmap.ic_tip);
        // Starts the R.anim.rotate animation on the tip icon so it draws attention to the tip
        // screen.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rightImage.startAnimation(anim);

        TextView otherText = findViewById(R.id.tvOther);
        otherText.setVisibility(View.VISIBLE);
    }
}
