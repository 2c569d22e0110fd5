/*
 * Lets the user compose an SMS to one phone number from a saved template whose {placeholder} tags
 * become editable fields, then send it, or copy it to the clipboard and launch another app.
 * onCreate reads the number, customer name and phone row id from the intent, builds the views,
 * attaches the listeners and only then loads data. That order matters because loadData sets the
 * default template id, and the id watcher attached in bindListeners turns that id into content
 * through fillContent. Template rows and case values sit in lists shared by these methods, and
 * returning from the template editor reloads everything.
 */
package com.jalnevio.se;

import app.dao.DbCaseDataDao;
import app.dao.SmsTemplateDao;
import app.dao.TrackPhoneDao;
import app.loading.LoadingDialog;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.ToastUtils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.model.CustomerInfo;

public class SendSMSActivity extends AppCompatActivity {
    /**
     * Destination number; when the intent lacks it, the send button does nothing.
     */
    private String phoneNumber;
    /**
     * Passed to findPhone, whose row supplies the track and phone ids used to load case values.
     */
    private String phoneId;
    /**
     * Fills any placeholder named exactly 客户名称 in fillContent.
     */
    private String customerName;
    /**
     * Holds one inflated row per placeholder tag of the current template and is emptied on every
     * fillContent call.
     */
    private LinearLayout parameterLayout;
    private EditText contentEdit;
    private TextView countView;
    private View copyToWechatView;
    /**
     * Shows the chosen template name; tapping it opens the picker, which is handed both this view
     * and templateIdView.
     */
    private TextView templateNameView;
    /**
     * Holds the chosen template id as text; every change to it looks up the matching template and
     * refills the content.
     */
    private TextView templateIdView;
    /**
     * Template rows loaded by SmsTemplateDao; this class reads their template_id, template_name
     * and template_content keys.
     */
    private List<Map<String, Object>> templateList = new ArrayList<Map<String, Object>>();
    /**
     * Picker entries built from templateList in the same order, keyed ListItemImage, ListItemTitle
     * and ListItemId.
     */
    private List<Map<String, Object>> templateItems = new ArrayList<Map<String, Object>>();
    /**
     * Case values from DbCaseDataDao, matched to placeholders by their name key and supplying
     * their value key.
     */
    private List<Map<String, Object>> parameterList = new ArrayList<Map<String, Object>>();

    private View rightLayout;
    private ImageView rightIcon;
    /**
     * Created only when loadData is asked to show it, and dismissed at the end of loadData after
     * all loading has run.
     */
    private LoadingDialog loadingDialog;

    private SmsTemplateDao templateLoader;
    private DbCaseDataDao parameterFiller;
    private TrackPhoneDao customerInfoLoader;

    /**
     * initViews must assign the view fields before bindListeners uses them, and bindListeners must
     * attach the template id watcher before loadData sets the default id; otherwise the first
     * template's content would not be filled in.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_send_sms);

        //获取电话号码
        Intent intent = getIntent();
        // Any of these extras may be null; a null PhoneNumber only disables sending.
        this.phoneNumber = intent.getStringExtra("PhoneNumber");
        this.customerName = intent.getStringExtra("Name");
        this.phoneId = intent.getStringExtra("PhoneId");

        //初始化相关控件
        initViews();
        //绑定事件和监听器
        bindListeners();
        //加载数据
        loadData(true);
    }

    /**
     * 加载数据
     */
    private void loadData(boolean showLoading) {
        //显示消息框
        if (showLoading) {
            // The dialog cannot be cancelled, so it stays up until the dismiss at the end of this
            // method; the DAO calls in between are made directly on this thread.
            LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
            builder.setMessage("正在加载");
            this.loadingDialog = builder.create();
            this.loadingDialog.setCancelable(false);
            this.loadingDialog.show();
        }

        //数据访问对象
        this.templateLoader = new SmsTemplateDao(this);
        this.parameterFiller = new DbCaseDataDao(this);
        this.customerInfoLoader = new TrackPhoneDao(this);
        // Templates go into templateList, which refreshTemplateItems then turns into picker
        // entries.
        this.templateLoader.loadTemplates(templateList);
        // The track and phone IDs of this phone row choose which case values are loaded.
        CustomerInfo customerInfo = this.customerInfoLoader.findPhone(phoneId);
        this.parameterFiller.loadCharValues(parameterList, customerInfo.getTrackId(), customerInfo.getPhoneId());
        // Runs after both lists are loaded, because filling the default template looks up its case
        // values in parameterList.
        refreshTemplateItems();

        // The null check covers a call with showLoading false made before any dialog was created.
        if (loadingDialog != null) loadingDialog.dismiss();
    }

    /**
     * 绑定事件与监听器
     */
    private void bindListeners() {
        //返回前一页
        this.findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //查看详细帮助信息
        this.rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The help, copy, send and template buttons are each gated by isNotFastClick so
                // that rapid repeat taps are ignored.
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(SendSMSActivity.this, ShowTipActivity.class);
                    // With Event set to EventWeb, ShowTipActivity shows this image and a button
                    // titled WebTitle that opens WebUrl in WebActivity.
                    intent.putExtra("ImageSrcId", R.mipmap.tip_sms_send);
                    intent.putExtra("Event", "EventWeb");
                    intent.putExtra("WebTitle", "查看详细帮助");
                    intent.putExtra("WebUrl", "https://m.company.example/h-nd-144.html");
                    startActivity(intent);
                }
            }
        });

        //复制到微信
        this.copyToWechatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    try {
                        // With empty content, nothing happens: no copy, no toast and no app
                        // launch.
                        int len = contentEdit.getText().toString().length();
                        if (len > 0) {
                            //复制到粘贴版
                            ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clipData = ClipData.newPlainText("内容", contentEdit.getText().toString());
                            cmb.setPrimaryClip(clipData);
                            //显示Toast消息
                            ToastUtils.createSuccessToast(SendSMSActivity.this, "内容已复制,您可以发送给微信客户！", Toast.LENGTH_SHORT, true).show();

                            //打开微信APP
                            PackageManager packageManager = getPackageManager();
                            // getLaunchIntentForPackage returns null when the package has no
                            // launch intent; getComponent then throws, and the empty catch ends
                            // the handler after the copy and the toast have already happened.
                            Intent packageIntent = packageManager.getLaunchIntentForPackage("com.tencent.mm");
                            Intent intent = new Intent(Intent.ACTION_MAIN);
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            // A plain launcher intent for that component is started in its own
                            // task.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            ComponentName componentName = packageIntent.getComponent();  // 获取打开wechat的activity
                            intent.setComponent(componentName);
                            startActivity(intent);
                        }
                    } catch (Exception ex) {
                    }
                }
            }
        });

        //发送按钮
        this.findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    //判断电话号码
                    if (null == phoneNumber) {
                        return;
                    }

                    //判断是否输入内容
                    if (contentEdit.getText().toString().isEmpty()) {
                        ToastUtils.createWarningToast(SendSMSActivity.this, "请输入短信内容！", Toast.LENGTH_SHORT, true).show();
                        return;
                    }

                    //发送短信
                    PhoneUtils.sendSms(SendSMSActivity.this, phoneNumber, contentEdit.getText().toString());
                }
            }
        });

        //进入模板设置界面
        this.findViewById(R.id.btnTemplate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(SendSMSActivity.this, SMSTemplateActivity.class);
                    // Request code 502 is the value onActivityResult matches to reload templates
                    // once the editor closes.
                    startActivityForResult(intent, 502);
                }
            }
        });

        //选择短信模板
        this.templateNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This listener has no fast-click gate; the picker receives templateItems together
                // with the name and id views.
                PickerDialogs.showSimpleSelect(SendSMSActivity.this, templateItems, templateNameView, templateIdView, "请选择短信模板：");
            }
        });

        //模板ID修改
        this.templateIdView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // String.valueOf turns each stored id into text so that it can be compared with
                // the view's text; every matching template calls fillContent, so with duplicate
                // ids the last one wins.
                for (int i = 0; i < templateList.size(); i++) {
                    Map<String, Object> item = templateList.get(i);
                    if (String.valueOf(item.get("template_id")).equals(templateIdView.getText().toString())) {
                        // fillContent replaces both the whole message and all parameter rows.
                        fillContent(item.get("template_content").toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //内容修改事件
        this.contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Counts the UTF-16 chars of the text, so 你好 gives 共输入 2 字 and an empty box clears
                // the counter; this also fires when fillContent or a parameter watcher sets the
                // text.
                int len = contentEdit.getText().toString().length();
                if (len > 0) {
                    countView.setText("共输入 " + len + " 字");
                } else {
                    countView.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * 初始化页面组件
     */
    private void initViews() {
        //设置标题
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.sms_title);
        //短信模板
        this.templateNameView = (TextView) findViewById(R.id.tvTemplate);
        this.templateIdView = (TextView) findViewById(R.id.tvTemplateId);
        //参数布局
        this.parameterLayout = (LinearLayout) findViewById(R.id.layParameter);
        //短信内容
        this.contentEdit = (EditText) findViewById(R.id.etContent);
        //字数
        this.countView = (TextView) findViewById(R.id.tvCount);
        //复制到微信
        this.copyToWechatView = findViewById(R.id.tvCopyToWechat);

        //右上角帮助按钮
        this.rightLayout = findViewById(R.id.layRight);
        // Makes the title bar's right help slot visible and gives it a tip icon that runs the
        // R.anim.rotate animation from the moment the screen is created.
        this.rightLayout.setVisibility(View.VISIBLE);
        this.rightIcon = (ImageView) this.findViewById(R.id.ivRight);
        this.rightIcon.setImageResource(R.mipmap.ic_tip);

        //旋转图标
        Animation mAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        this.rightIcon.startAnimation(mAnimation);

        //显示其他操作
        this.findViewById(R.id.tvOther).setVisibility(View.VISIBLE);
    }

    /***
     * 填充模板内容到输入框
     *
     * @param content 模板内容
     */
    private void fillContent(String content) {
        // The raw template is set first, so a tag without a value still shows as {name}; the value
        // watchers below overwrite this text.
        this.contentEdit.setText(content);

        //清空原有填充原素
        this.parameterLayout.removeAllViews();

        //当前修改值的参数集合
        final Map<String, String> itemList = new HashMap<String, String>();
        // itemList maps each placeholder name to its current value; keyList maps "0", "1" and so
        // on to names in order of appearance, so that the substitution loop can walk them by
        // index.
        final Map<String, String> keyList = new HashMap<String, String>();

        //使用正则表达式来分析内容中的标签
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The non-greedy group takes the shortest text between braces, so "Hi {name}, owe {sum}"
        // yields name and then sum, not a single group spanning both.
        String regularExpression = "\\{(.*?)\\}";
        Pattern pattern = Pattern.compile(regularExpression);
        Matcher matcher = pattern.matcher(content);
        // Counter that gives each match its keyList index.
        int firstName = 0;
        while (matcher.find()) {
            //设置名称
            final String name = matcher.group(1);
            itemList.put(name, "");
            keyList.put(String.valueOf(firstName), name);
            firstName++;
            //添加到列表
            View layout = inflater.inflate(R.layout.ui_row_parameter, null);
            //外观属性
            TextView titleView = (TextView) layout.findViewById(R.id.tvTitle);
            final EditText valueEdit = (EditText) layout.findViewById(R.id.etValue);
            titleView.setText(name + "：");
            valueEdit.setHint("请输入" + name);
            //属性值更新响应事件
            valueEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    //修改内容
                    itemList.put(name, valueEdit.getText().toString());
                    // Each edit rebuilds the message from the original template text, not from
                    // contentEdit, so anything typed directly into the content box is lost when a
                    // field changes.
                    String msgContent = content;
                    // Only keys added so far are visited; while rows are still being built, later
                    // placeholders are not yet in keyList.
                    for (int i = 0; i < keyList.size(); i++) {
                        String tempName = keyList.get(String.valueOf(i));
                        // An empty value leaves its tag in place: with name=Li and sum empty, "Hi
                        // {name}, owe {sum}" becomes "Hi Li, owe {sum}".
                        if (!itemList.get(tempName).isEmpty()) {
                            msgContent = msgContent.replace("{" + tempName + "}", itemList.get(tempName));
                        }
                    }
                    // Setting the text also updates the character counter through contentEdit's
                    // watcher.
                    contentEdit.setText(msgContent);
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            //属性值初始化
            if (name.equals("客户名称")) {
                valueEdit.setText(this.customerName);
            } else {
                if (this.parameterList.size() > 0) {
                    // Each parameterList row whose name equals the placeholder overwrites the
                    // field, so the last match wins; with no match the field stays empty and the
                    // tag is left unreplaced.
                    for (int i = 0; i < this.parameterList.size(); i++) {
                        if (this.parameterList.get(i).get("name").equals(name)) {
                            valueEdit.setText(this.parameterList.get(i).get("value").toString());
                        }
                    }
                }
            }
            //加入模板
            this.parameterLayout.addView(layout);
        }
    }

    /**
     * 解析短信模板数据
     */
    private void refreshTemplateItems() {
        // Clearing first keeps a reload from duplicating picker entries; templateList itself is
        // not cleared here.
        templateItems.clear();
        //处理每一行模板
        for (int i = 0; i < this.templateList.size(); i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            Map<String, Object> row = templateList.get(i);
            item.put("ListItemImage", R.mipmap.ic_template_mine);
            item.put("ListItemTitle", row.get("template_name"));
            item.put("ListItemId", row.get("template_id"));
            templateItems.add(item);
            //填写默认模板
            if (i == 0) {
                templateNameView.setText(row.get("template_name").toString());
                templateIdView.setText(row.get("template_id").toString());
            }
        }
    }

    /**
     * 模板设置界面返回后重新加载
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads for request code 502 whatever the resultCode is, so backing out of the template
        // editor also reloads; other request codes are ignored.
        switch (requestCode) {
            //重新加载模板
            case 502:
                //加载数据
                this.loadData(true);
                break;
        }
    }
}
