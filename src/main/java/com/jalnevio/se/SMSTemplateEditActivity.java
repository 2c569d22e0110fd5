/*
 * Edits one SMS template: a new one when the "Mode" extra is "ModeNew", an existing one when it is
 * "ModeModify" together with TemplateId, TemplateName and TemplateContent extras. Brace-wrapped
 * variables go into the content at the cursor, either the fixed {客户名称} or a quick variable picked
 * from a list that CaseCharDao loads with the key "quick". Saving requires a non-empty name and
 * content, then either inserts under a random UUID or updates by the passed id. On success it sets
 * the data-changed result for SMSTemplateActivity and finishes; on failure it stays open.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.dao.CaseCharDao;
import app.dao.SmsTemplateDao;
import app.util2.PickerDialogs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import app.model.SmsTemplate;

/**
 * 或者点击"+"按钮，进入此活动的（新建模式）；
 * 或者点击某个模板项，进入此活动的（编辑模式），两种模式下，都可以进行快速插入“变量”的操作；
 * 保存成功后结束此活动，返回"SMSTemplateActivity.java"。
 */
public class SMSTemplateEditActivity extends AppCompatActivity {
    private String templateId;
    private String templateName;
    private String templateContent;
    private String mode = "";
    private EditText contentInput;
    private EditText nameInput;
    private View tipLayout;
    private ImageView tipIcon;
    private SmsTemplateDao templateStore;
    private SmsTemplate template;
    private CaseCharDao templateLoader;
    private List<Map<String, Object>> variables = new ArrayList<>();
    private TextView otherNameText;
    private TextView otherValueText;
    private TextView countText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_template_edit);
        // 防出错
        mode = "";
        final Intent intent = this.getIntent();
        // 获取传进来的新建还是编辑模式
        mode = intent.getStringExtra("Mode");
        bindViews();
        bindListeners();
        // Filled before the picker can be opened, because the picker reads this list.
        loadQuickVariables();
        if (mode.equals("ModeModify")) {
            // 编辑模式下，加载模板项的模板id、模板名称、模板内容
            templateId = intent.getStringExtra("TemplateId");
            templateName = intent.getStringExtra("TemplateName");
            templateContent = intent.getStringExtra("TemplateContent");
            // bindListeners has already attached the content watcher, so this prefill also sets
            // the character count.
            contentInput.setText(templateContent);
            nameInput.setText(templateName);
        }
    }

    /**
     * 初始化控件
     */
    private void bindViews() {
        final TextView tvTitle = findViewById(R.id.tvTitle);
        nameInput = findViewById(R.id.etName);
        contentInput = findViewById(R.id.etContent);
        // 标题
        if (mode.equals("ModeNew")) {
            tvTitle.setText(R.string.sms_mode_new);
        } else {
            tvTitle.setText(R.string.sms_mode_modify);
        }
        // 顶端提示标签实例
        tipLayout = findViewById(R.id.layRight);
        tipLayout.setVisibility(View.VISIBLE);
        tipIcon = findViewById(R.id.ivRight);
        tipIcon.setImageResource(R.mipmap.ic_tip);
        final Animation shake = AnimationUtils.loadAnimation(this, R.anim.rotate);
        tipIcon.startAnimation(shake);
        final TextView rightText = findViewById(R.id.tvOther);
        rightText.setVisibility(View.VISIBLE);
        countText = findViewById(R.id.tvCount);
        otherNameText = findViewById(R.id.tvParameterOtherName);
        otherValueText = findViewById(R.id.tvParameterOtherValue);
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
        tipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(SMSTemplateEditActivity.this, ShowTipActivity.class);
                intent.putExtra("ImageSrcId", R.mipmap.tip_sms_template_edit);
                startActivity(intent);
            }
        });
        // 保存按钮
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    saveTemplate();
                }
            }
        });
        // 快速插入客户名称变量
        findViewById(R.id.tvParameterName).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    insertAtCursor("{客户名称}");
                }
            }
        });
        // 其他变量按钮
        findViewById(R.id.tvParameterOther).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //弹出快捷变量列表对话框 (选择一个变量返回)
                PickerDialogs.showSingleSelect(SMSTemplateEditActivity.this, variables, otherNameText, otherValueText, "请选择要插入的变量：", false, true);
            }
        });
       // 对话框选择的快捷变量文本，监听值变化
        otherValueText.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Wraps the chosen value in braces; for example, a value of 订单号 inserts "{订单号}" at
                // the cursor.
                String insertText = "{" + otherValueText.getText() + "}";
                insertAtCursor(insertText);
            }
        });
        contentInput.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts UTF-16 chars including braces; for example, "你好{客户名称}" shows "共输入 8 字",
                // and empty text clears the label.
                String content = contentInput.getText().toString();
                int length = content.length();
                if(length > 0){
                    countText.setText("共输入 " + length + " 字");
                }else{
                    countText.setText("");
                }
            }
        });
    }

    /**
     * 加载常用变量（快捷变量）
     */
    private void loadQuickVariables() {
        // Cleared first so a repeated call does not duplicate entries.
        variables.clear();
        templateLoader = new CaseCharDao(this);
        templateLoader.loadCharMenuItems(variables, "quick");
    }

    /**
     * 短信内容插入状态变量
     */
    private void insertAtCursor(String status) {
        // getSelectionStart is -1 with no cursor and equals the length at the end; both go to
        // append, which gives the same result as inserting at the end. With a selection, the text
        // goes before it and the selection stays. Example: "您好" with the cursor at 1 becomes
        // "您{客户名称}好".
        int cursorIndex = contentInput.getSelectionStart();
        Editable oldText = contentInput.getEditableText();
        if (cursorIndex >= 0 && cursorIndex < oldText.length()) {
            // 光标在文本框内,直接在光标处追加变量表达式
            oldText.insert(cursorIndex, status);
        } else {
            // 光标不在文本内部时，追加到文本末尾
            oldText.append(status);
        }
    }

    /**
     * 新建或修改内容
     */
    private void saveTemplate() {
        // Name is checked before content, and neither is trimmed, so text made only of spaces
        // passes.
        if (nameInput.getText().toString().isEmpty()) {
            final Toast toastHandle = ToastUtils.createWarningToast(SMSTemplateEditActivity.this, "请输入模板名称！", Toast.LENGTH_SHORT, true);
            toastHandle.show();
        } else if (contentInput.getText().toString().isEmpty()) {
            final Toast toastHandle = ToastUtils.createWarningToast(SMSTemplateEditActivity.this, "请输入模板内容！", Toast.LENGTH_SHORT, true);
            toastHandle.show();

        } else {
            // A fresh SmsTemplate is built from the two inputs on each save.
            templateStore = new SmsTemplateDao(this);
            template = new SmsTemplate();
            template.setTemplateContent(contentInput.getText().toString());
            template.setTemplateName(nameInput.getText().toString());
            if (mode.equals("ModeModify")) {
                template.setTemplateId(templateId);
                // On false the activity stays open with an error toast, so the user can try again.
                if (templateStore.updateTemplate(template)) {
                    // Sets the result before finish so SMSTemplateActivity reloads its list.
                    PhoneUtils.setDataChangedResult(this);
                    finish();
                    final Toast toastHandle = ToastUtils.createSuccessToast(SMSTemplateEditActivity.this, "短信模板更新成功！", Toast.LENGTH_LONG, true);
                    toastHandle.show();
                } else {
                    final Toast toastHandle = ToastUtils.createErrorToast(SMSTemplateEditActivity.this, "短信模板更新失败！", Toast.LENGTH_LONG, true);
                    toastHandle.show();
                }
            } else {
                // New templates get a random UUID string as their id; mode values other than
                // "ModeModify" take this path.
                final UUID uuidHandle = UUID.randomUUID();
                template.setTemplateId(uuidHandle.toString());
                if (templateStore.insertTemplate(template)) {
                    PhoneUtils.setDataChangedResult(this);
                    finish();
                    final Toast toastHandle = ToastUtils.createSuccessToast(SMSTemplateEditActivity.this, "短信模板添加成功！", Toast.LENGTH_LONG, true);
                    toastHandle.show();
                } else {
                    final Toast toastHandle = ToastUtils.createErrorToast(SMSTemplateEditActivity.this, "短信模板添加失败！", Toast.LENGTH_LONG, true);
                    toastHandle.show();
                }
            }
        }
    }
}
