/*
 * Lists SMS templates from SmsTemplateDao in a RecyclerView, filters them live by the search box,
 * and opens SMSTemplateEditActivity with request code 503 to add or edit one. The load path is
 * loadTemplates filling allTemplates, then filterTemplates copying the matches into
 * filteredTemplates, then refreshList building a fresh TemplateAdapter over that list and
 * switching between the empty, loading and list views. The static selectedPosition is written by
 * the adapter on tap and read on every rebuild, so a reload scrolls back to the last tapped row.
 * Deleting takes a long press, which records id and name in the adapter, then context menu item
 * 10, a confirmation dialog, the delete and a reload.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.app.Activity;
import android.content.Context;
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.dao.SmsTemplateDao;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

/**
 * 点击"+"按钮，进入"SMSTemplateEditActivity.java"的（新建模式）；
 * 点击某个模板项，进入"SMSTemplateEditActivity.java"的（编辑模式）。
 */
public class SMSTemplateActivity extends AppCompatActivity {

    /**当前选中的模板项位置*/
    private static int selectedPosition = 0;
    private RecyclerView templateList;
    /**
     * Replaced by a new list on each filter pass, so the adapter built in refreshList keeps the
     * instance that was current when it was built.
     */
    private List<Map<String, Object>> filteredTemplates = new ArrayList<>();
    /**
     * Target list handed to templateStore.loadTemplates; filterTemplates only reads it, so it
     * always holds the unfiltered set.
     */
    private List<Map<String, Object>> allTemplates = new ArrayList<>();
    private EditText searchInput;
    private View noDataLayout;
    private View loadingLayout;
    private RefreshLayout refreshLayout;
    /**
     * Created only by loadTemplates(true) and never set back to null, so every later filter pass
     * calls dismiss on it again.
     */
    private LoadingDialog loadingDialog;
    private TextView recordCountText;
    private TemplateAdapter adapter;
    private SmsTemplateDao templateStore;
    private FloatingActionButton addButton;
    // 顶端提示标签相关
    private View rightLayout;
    private ImageView tipIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_template);
        bindViews();
        bindListeners();
        // 短信模板数据访问对象
        templateStore = new SmsTemplateDao(this);
        // The field is static and outlives earlier instances of this activity, so it is reset here
        // to make the first load scroll to the top.
        selectedPosition = 0;
        // true shows the non-cancelable loading dialog, which filterTemplates dismisses once the
        // list is built.
        loadTemplates(true);
    }

    /**
     * 初始化控件
     */
    private void bindViews() {
        // 标题
        final TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.tool_sms_template);
        // 模板列表
        templateList = findViewById(R.id.template_item_list);
        // 搜索框
        searchInput = findViewById(R.id.etSearch);
        // 无数据布局
        noDataLayout = findViewById(R.id.layNoData);
        // 数据加载布局
        loadingLayout = findViewById(R.id.layLoading);
        // 刷新布局
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setEnableHeaderTranslationContent(true);
        // 记录总数文本
        recordCountText = findViewById(R.id.tvRecordCount);
        // 添加上下文菜单
        registerForContextMenu(templateList);
        // 快速添加按钮
        addButton = findViewById(R.id.fabAdd);
        // 顶端提示标签实例
        rightLayout = findViewById(R.id.layRight);
        rightLayout.setVisibility(View.VISIBLE);
        tipIcon = findViewById(R.id.ivRight);
        tipIcon.setImageResource(R.mipmap.ic_tip);
        final Animation shake = AnimationUtils.loadAnimation(this, R.anim.rotate);
        tipIcon.startAnimation(shake);
        final TextView rightText = findViewById(R.id.tvOther);
        rightText.setVisibility(View.VISIBLE);
    }

    /**
     * 绑定监听器
     */
    private void bindListeners() {
        // 返回按钮
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 帮助
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SMSTemplateActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_sms_template);
                startActivity(intent);
            }
        });
        // 添加按钮
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Debounces taps so a quick double tap does not start two editors.
                if (PhoneUtils.isNotFastClick()) {
                    openNewTemplateEditor();
                }
            }
        });
        // 搜索框
        searchInput.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke, so each character typed rebuilds the adapter over the
                // new matches.
                filterTemplates();
            }
        });
        // 刷新布局
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh goes back to the top and reloads without the blocking dialog;
                // refreshList ends the refresh animation.
                selectedPosition = 0;
                loadTemplates(false);
            }
        });
    }

    /**
     * 重载方法
     * @param requestCode 请求码
     * @param resultCode 响应码
     * @param data Intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        BaseBundle extras;
        // The editor calls PhoneUtils.setDataChangedResult after a successful save; only a
        // DataChanged extra of "Y" triggers a reload with the loading dialog.
        extras = PhoneUtils.getIntentExtras(data);
        if (extras != null) {
            if (extras.getString("DataChanged").equals("Y")) {
                loadTemplates(true);
            }
        }
    }

    /**
     * 重写方法：上下文菜单
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // 10 is the id that TemplateViewHolder.onCreateContextMenu gives the delete item; the id
        // and name come from the adapter's last long press.
        if (id == 10) {
            confirmDelete(adapter.getSelectedId(), adapter.getSelectedName());
        }
        return super.onContextItemSelected(item);
    }

    /**
     * 根据搜索框中的条件，过滤符合条件的模板项
     */
    private void filterTemplates() {
        // Case-sensitive substring match on template_name; an empty search key keeps every
        // template because contains("") is true. Example: key "会议" keeps "周会议通知" and drops "生日祝福".
        int i;
        String searchKey;
        searchKey = searchInput.getText().toString();
        filteredTemplates = new ArrayList<>();
        for (i = 0; i < allTemplates.size(); i++) {
            if (allTemplates.get(i).get("template_name").toString().contains(searchKey)) {
                filteredTemplates.add(allTemplates.get(i));
            }
        }
        refreshList();
        // Ends the loading dialog opened by loadTemplates(true) once the matches are on screen.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 刷新短信模板列表
     */
    private void refreshList() {
        String status;
        // Called on every path, so a refresh started by a pull always stops even when nothing
        // matches.
        refreshLayout.finishRefresh();
        if (filteredTemplates.isEmpty()) {
            noDataLayout.setVisibility(View.VISIBLE);
            templateList.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            status = MessageFormat.format("共有 {0} 个模板", 0);
        } else {
            // A new adapter is built for each refresh and given the shared selectedPosition rather
            // than notifying the old one.
            adapter = new TemplateAdapter(this, filteredTemplates, selectedPosition);
            templateList.setAdapter(adapter);
            status = MessageFormat.format("共有 {0} 个模板", filteredTemplates.size());
            final LinearLayoutManager lm = (LinearLayoutManager) templateList.getLayoutManager();
            // Puts the last tapped row at the top; for example, after editing the row at position
            // 5, the reload scrolls to position 5 with offset 0.
            lm.scrollToPositionWithOffset(selectedPosition, 0);
            noDataLayout.setVisibility(View.GONE);
            templateList.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
        recordCountText.setText(status);
    }

    /**
     * 加载短信模板列表内容
     */
    private void loadTemplates(boolean immed) {
        // true shows a modal, non-cancelable dialog; false, used for pull-to-refresh and after a
        // delete, shows only the in-page loading layout.
        if (immed) {
            LoadingDialog.Builder loadingDialogHandle = new LoadingDialog.Builder(this);
            loadingDialogHandle.setMessage("正在加载");
            loadingDialog = loadingDialogHandle.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        // Loading layout is shown and the others hidden until refreshList picks the final state.
        loadingLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        templateList.setVisibility(View.GONE);
        // 加载短信模板列表
        templateStore.loadTemplates(allTemplates);
        filterTemplates();
    }

    /**
     * 确认删除短信模板项
     */
    private void confirmDelete(final String templateId, final String templateName) {
        MessageDialog.MessageDialogBuilder messageBoxHandle = new MessageDialog.MessageDialogBuilder(SMSTemplateActivity.this);
        messageBoxHandle.setMessage("请确认是否删除模板“" + templateName + "”？");
        // The confirm button hands the captured id to deleteTemplate; the cancel button only
        // closes the dialog.
        messageBoxHandle.setPositiveButton("确认", (dialog, which) -> deleteTemplate(templateId, dialog, which));
        messageBoxHandle.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        messageBoxHandle.create().show();
    }

    /**
     * 删除短信模板项
     */
    private void deleteTemplate(final String templateId, final DialogInterface dialog, final int which) {
        // After the delete the list reloads without the blocking dialog, and selectedPosition
        // keeps its value, so the scroll stays near the removed row.
        templateStore.deleteTemplate(templateId);
        final Toast toastHandle = ToastUtils.createSuccessToast(SMSTemplateActivity.this, "短信模板删除成功！", Toast.LENGTH_LONG, true);
        toastHandle.show();
        loadTemplates(false);
    }

    /**
     * 打开新增模板项Activity
     */
    private void openNewTemplateEditor() {
        final Intent intent = new Intent(this, SMSTemplateEditActivity.class);
        intent.putExtra("Mode", "ModeNew");
        // The result comes back to onActivityResult, which does not check this request code.
        startActivityForResult(intent, 503);
    }

    /**
     * RecycleView模板列表适配器
     */
    public static class TemplateAdapter extends RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder> {
        /**
         * 模板项适配器内部类
         */
        class TemplateViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener{
            final TextView nameText;

            TemplateViewHolder(View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tvTemplateName);
                // Each row builds its own context menu on long press, after onLongClick has
                // recorded that row's id and name.
                itemView.setOnCreateContextMenuListener(this);
            }

            /**
             * 每次长按模板项，都会重新构建上下文菜单，“删除此模板”菜单项使用长按时记录的模板数据。
             */
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
                // Group 0, item id 10, order 0; the id must match the check in
                // onContextItemSelected.
                menu.add(0, 10, 0, "删除此短信模板");
            }
        }

        /**
         * Same list instance as the activity's filteredTemplates at build time, held by reference.
         */
        private final List<Map<String, Object>> templates;
        // 用于启动模板编辑页面
        private final Activity activity;
        // 当前选中项的位置
        private int selectedPosition;
        /**
         * Written on long press and read by the activity when the delete menu item is chosen; null
         * until the first long press.
         */
        private String selectedId;
        private String selectedName;

        TemplateAdapter(Activity activity, List<Map<String, Object>> templateList, int index) {
            this.templates = templateList;
            this.activity = activity;
            selectedPosition = index;
        }

        @Override
        public TemplateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_template_list, parent, false);
            return new TemplateViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final TemplateViewHolder holder, final int position) {
            holder.nameText.setText(templates.get(position).get("template_name").toString());
            holder.itemView.setTag(templates.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneUtils.isNotFastClick()) {
                        // Old and new positions are both notified so the two rows rebind, and the
                        // static field is updated so the next reload scrolls here.
                        notifyItemChanged(selectedPosition);
                        selectedPosition = position;
                        SMSTemplateActivity.selectedPosition = selectedPosition;
                        notifyItemChanged(selectedPosition);
                        // The editor reads these three extras only when Mode is "ModeModify".
                        String templateId = templates.get(position).get("template_id").toString();
                        String templateName = templates.get(position).get("template_name").toString();
                        String templateContent = templates.get(position).get("template_content").toString();
                        Context context = v.getContext();
                        Intent intent = new Intent(context, SMSTemplateEditActivity.class);
                        intent.putExtra("Mode", "ModeModify");
                        intent.putExtra("TemplateId", templateId);
                        intent.putExtra("TemplateName", templateName);
                        intent.putExtra("TemplateContent", templateContent);
                        // Started through the activity so the result reaches
                        // SMSTemplateActivity.onActivityResult.
                        activity.startActivityForResult(intent, 503);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // 获取当前模板id、模板名称
                    selectedId = templates.get(position).get("template_id").toString();
                    selectedName = templates.get(position).get("template_name").toString();
                    setSelectedId(selectedId);
                    setSelectedName(selectedName);
                    // Returning false leaves the long press unconsumed, so the view goes on to
                    // show the context menu.
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return templates.size();
        }

        public String getSelectedId() {
            return selectedId;
        }

        public void setSelectedId(String selectedId) {
            this.selectedId = selectedId;
        }

        public String getSelectedName() {
            return selectedName;
        }

        public void setSelectedName(String selectedName) {
            this.selectedName = selectedName;
        }
    }
}
