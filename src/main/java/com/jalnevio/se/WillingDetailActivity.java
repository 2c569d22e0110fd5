/*
 * Shows one interested customer's detail screen: contact data, source, tags, a five-step follow-up
 * status ladder, the latest calendar reminder and a timeline of calls and notes. From here the
 * user can step through a list of customers, call, add or edit logs, retag, schedule a reminder or
 * remove the customer. onCreate takes the current phone id from the intent, builds the views,
 * wires the listeners and calls showLoadingAndLoad. That method shows a blocking dialog and runs
 * loadCustomerData on a new thread, which reads everything through the DAOs into the activity's
 * fields and then posts bindCustomerData to the UI thread to fill the views, close the dialog and
 * rebuild the timeline. Edits from the ladder, the tag picker and child screens are written back
 * through TrackPhoneDao and reported with PhoneUtils.setDataChangedResult, and child screens
 * return through onActivityResult, which reloads when they report a change.
 */
package com.jalnevio.se;

import app.dao.AppointmentDao;
import app.dao.CallDao;
import app.dao.TrackDao;
import app.dao.TrackPhoneDao;
import app.dao.TrackTagDao;

import app.loading.CallSession;
import app.loading.DatePickerPopup;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.loading.SoundPlayerPopup;

import app.popup.WillingDetailPopup;

import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.SettingsStore;
import app.util2.ToastUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.se.widget.LabelsView;
import com.jalnevio.se.widget.WrapContentLinearLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import calendar.CalendarEvent;
import calendar.CalendarHelper;

import model.Appointment;
import app.model.CallRecord;
import app.model.CustomerInfo;
import app.model.TagInfo;
import app.model.TrackInfo;

/**
 * 意向客户-客户详情
 */
public class WillingDetailActivity extends AppCompatActivity  {

    // 加载动画
    private View loadingLayout, noDataLayout, rightLayout,prevButton,nextButton;
    // 加载动画Dialog
    private LoadingDialog loadingDialog;
    /**
     * Chips showing the names of the customer's other tags. When the login has not expired,
     * tapping a chip or the surrounding layout opens the other-tag chooser.
     */
    private LabelsView labelsOther;
    private View otherTagsLayout;
    /**
     * tagsIdView holds the id of the tag whose name tagsView shows. The single-select picker
     * writes both, and a TextWatcher on tagsIdView saves the id.
     */
    private TextView listIndexView,otherTagsHintView,tagsView,tagsIdView;
    private View appointmentLayout,appointmentDeleteView;
    private TextView phoneNumberView,phoneRegionView,customerNameView,markView;
    private TextView createDateView,customerFromView,appointmentView,appointmentTimeView;
    /**
     * The five boxes form the follow-up ladder. The stored status is 6 plus the number of checked
     * boxes, giving 7 to 11, or 0 when no box is checked.
     */
    private CheckBox checkBoxOne, checkBoxTwo, checkBoxThree, checkBoxFour, checkBoxFive;
    // 播放器
    private SoundPlayerPopup recordPlayer;
    /**
     * Rebuilt on every bind so it follows the phone id and track of the customer now shown.
     * Tapping the phone number shows it.
     */
    private CallSession callSession;
    private  FloatingActionButton callFab,logFab;
    /**
     * Date-time picker for follow-up reminders. Its submit goes through the calendar permission
     * check, and handler message 2 shows it.
     */
    private DatePickerPopup dialer;
    /**
     * Timeline of call and note records. It gets a new ProcessListAdapter over callRecords on
     * every refresh.
     */
    private RecyclerView processList;
    // RefreshLayout
    private RefreshLayout refreshLayout;

    // 数据库访问
    private TrackPhoneDao customerRepository;
    /**
     * Track store. It gives the customer's source and recounts a track's totals after a customer
     * is removed.
     */
    private TrackDao customerStore;
    /**
     * Tag store. It turns tag ids into TagInfo and fills the picker and ladder option lists.
     */
    private TrackTagDao labelRepository;
    /**
     * Stores the reminders that are linked to calendar events, keyed by track and phone id.
     */
    private AppointmentDao appointmentRepository;
    /**
     * Used only to attach a picked recording path to an existing call record.
     */
    private CallDao callLogRepository;
    // 客户列表
    private ArrayList<String> phoneIdList = new ArrayList<>();
    /**
     * Position of phoneId in phoneIdList in LIST mode. onCreate uses it directly as the list
     * index, so callers must pass a value from 0 to size-1. The prev and next buttons wrap it
     * around the ends.
     */
    private int listIndex;
    /**
     * phoneId is the customer now shown and changes on every list step. recordMode is "LIST" or
     * "SINGLE"; it decides where phoneId comes from and whether the arrows and counter show.
     */
    private String phoneId, recordMode;
    // 标签
    private boolean tagEditing = false;
    /**
     * Group 1 tags, the options of the single-select customer-tag picker.
     */
    private List<Map<String, Object>> tagOptions = new ArrayList<>();
    /**
     * Group 2 tags. Each item's ListItemTitle labels the ladder box at the same position.
     */
    private List<Map<String, Object>> checkBoxItems = new ArrayList<>();
    /**
     * The ladder boxes in step order. bindCustomerData compares each box's index here with the
     * stored status.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>(){};
    /**
     * Other-tag ids and names kept as two lists matched by position. Both are passed to the
     * chooser and replaced by its result.
     */
    private ArrayList<String> selectedTagIds = new ArrayList<>();
    private ArrayList<String> selectedTagNames = new ArrayList<>();
    // 流程数据
    private List<Map<String, Object>> callRecords = new ArrayList<>();
    // 客户渠道
    private TrackInfo customerSource = new TrackInfo();
    // 客户数据类
    private CustomerInfo customer = new CustomerInfo();
    // 客户标签
    private TagInfo customerTags = new TagInfo(), followUpStatus = new TagInfo();
    // 客户日程
    private Appointment appointment = new Appointment();

    /**
     * 重写方法
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_willing_detail);

        // 全屏，状态栏透明
        Window window = getWindow();
        // Lets the layout draw under the status bar. The system-bar flag makes the window paint
        // the status-bar background, which is then set to transparent.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);

        // 获取传入数据
        Intent intent = getIntent();
        // Defaults to 0 and is used only in LIST mode.
        listIndex = intent.getIntExtra("Index", 0);
        phoneIdList = intent.getStringArrayListExtra("PhoneIdList");
        recordMode = intent.getStringExtra("RecordMode");
        phoneId = intent.getStringExtra("PhoneId");

        // 获取数据库
        customerStore = new TrackDao(this);
        customerRepository = new TrackPhoneDao(this);
        labelRepository = new TrackTagDao(this);
        callLogRepository = new CallDao(this);
        appointmentRepository = new AppointmentDao(this);
        // RecordMode is required, because equals is called on it directly.
        if (recordMode.equals("LIST")) {
            if (phoneIdList == null || phoneIdList.size() == 0) {
                // A missing or empty list shows the error dialog and returns before the player,
                // views and listeners exist.
                showDataError();
                return;
            }
            // In LIST mode the id at the given index wins over any PhoneId extra.
            phoneId = phoneIdList.get(listIndex);
        } else if (recordMode.equals("SINGLE")) {
            // SINGLE mode requires the PhoneId extra. Any other mode value skips both checks and
            // uses the PhoneId extra as given.
            if (phoneId == null) {
                showDataError();
                return;
            }
        }
        // 初始化播放器
        recordPlayer = new SoundPlayerPopup(this, false);
        // 初始化Views
        initViews();
        // 设置事件监听
        bindListeners();
        // 加载数据
        showLoadingAndLoad();
    }

    /**
     * 初始化Views
     */
    private void initViews() {
        // 初始化View
        TextView title = findViewById(R.id.tvTitle);
        // initViews must run before bindListeners, because every listener attaches to a view found
        // here.
        title.setText(R.string.willing_detail);
        rightLayout = findViewById(R.id.layRight);
        prevButton = findViewById(R.id.ivBack);
        nextButton = findViewById(R.id.ivNext);
        listIndexView = findViewById(R.id.tvListIndex);
        phoneNumberView = findViewById(R.id.tvPhoneNumber);
        // Underlines the number to show it can be tapped; a tap opens the call session.
        phoneNumberView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        phoneNumberView.getPaint().setAntiAlias(true);
        phoneRegionView = findViewById(R.id.tvPhoneRegion);
        customerNameView = findViewById(R.id.tvCustomerName);
        markView = findViewById(R.id.tvMark);
        createDateView = findViewById(R.id.tvCreateDate);
        customerFromView = findViewById(R.id.tvCustomerFrom);
        tagsView = findViewById(R.id.tvTags);
        tagsIdView = findViewById(R.id.tvTagsId);
        appointmentLayout = findViewById(R.id.layAppointment);
        appointmentView = findViewById(R.id.tvAppointment);
        appointmentTimeView  = findViewById(R.id.tvAppointmentTime);
        appointmentDeleteView = findViewById(R.id.tvAppointmentDelete);
        labelsOther = findViewById(R.id.labelsOther);
        otherTagsLayout = findViewById(R.id.layOtherTags);
        otherTagsHintView = findViewById(R.id.tvOtherFLagHint);
        checkBoxOne = findViewById(R.id.checkBox1);
        checkBoxTwo = findViewById(R.id.checkBox2);
        checkBoxThree = findViewById(R.id.checkBox3);
        checkBoxFour = findViewById(R.id.checkBox4);
        checkBoxFive = findViewById(R.id.checkBox5);
        callFab = findViewById(R.id.fabCall);
        logFab = findViewById(R.id.fabLog);
        // 刷新控件
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        // Pull-to-refresh header colours. The header moves the content down while it is pulled.
        refreshLayout.setPrimaryColorsId(R.color.topBgDark, R.color.white);
        refreshLayout.setEnableHeaderTranslationContent(true);

        // The top-right menu is visible by default. For an expired login it is made INVISIBLE, so
        // it keeps its space in the bar.
        rightLayout.setVisibility(View.VISIBLE);
        // An expired login makes the screen read-only. The call and log buttons, the menu,
        // reminder deletion and the other-tags arrow go away, the ladder boxes and the
        // customer-tag picker are disabled, and a toast asks the user to log in.
        if(LoginPrefs.getHasExpire(this)) {
            callFab.setVisibility(View.GONE);
            logFab.setVisibility(View.GONE);
            // 已到期版，部分功能隐藏
            rightLayout.setVisibility(View.INVISIBLE);
            appointmentDeleteView.setVisibility(View.GONE);
            checkBoxOne.setEnabled(false);
            checkBoxTwo.setEnabled(false);
            checkBoxThree.setEnabled(false);
            checkBoxFour.setEnabled(false);
            checkBoxFive.setEnabled(false);
            tagsView.setEnabled(false);
            tagsView.setCompoundDrawables(null,null,null,null);
            findViewById(R.id.ivLabelsOther).setVisibility(View.GONE);
            ToastUtils.createInfoToast(this, "请登录会员账号！", 1, true).show();
        }

        // The add order fixes each box's index in checkBoxes, and the status mapping in
        // bindCustomerData depends on that index.
        checkBoxes.add(checkBoxOne);
        checkBoxes.add(checkBoxTwo);
        checkBoxes.add(checkBoxThree);
        checkBoxes.add(checkBoxFour);
        checkBoxes.add(checkBoxFive);

        // 异常显示
        noDataLayout = findViewById(R.id.layNoData);
        // 加载动画
        loadingLayout = findViewById(R.id.layLoading);
        // 初始化流程列表
        processList = findViewById(R.id.process_item_list);
        // Keeps up to 20 off-screen rows cached and lays the timeline out vertically through the
        // wrap-content layout manager.
        processList.setItemViewCacheSize(20);
        processList.setDrawingCacheEnabled(true);
        processList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        processList.setLayoutManager(new WrapContentLinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // 编号显示
        if (recordMode.equals("LIST")) {
            // The arrows and the n/m counter only appear with two or more customers. A one-item
            // list hides them, as SINGLE mode does.
            if(phoneIdList.size() == 1){
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                listIndexView.setVisibility(View.GONE);
            }else {
                prevButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                listIndexView.setVisibility(View.VISIBLE);
            }
        } else {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            listIndexView.setVisibility(View.GONE);
        }
    }

    /**
     * 绑定控件监听器
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        // 回访提醒时间选择
        dialer = new DatePickerPopup(this);
        // The picker is built once per screen and reused for every customer shown.
        dialer.initialize();
        dialer.setCallback(new DatePickerPopup.OnSubmitListener() {
            @Override
            public void onSubmit(String dateTime, String reminderText) {
                // Every submission passes through the permission check. Without the permission the
                // chosen time and text are dropped, and the user has to submit again.
                addReminderWithPermissionCheck(dateTime, reminderText);
            }
        });

        phoneNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // PhoneUtils.isNotFastClick gates most taps in this screen so that rapid repeated
                // clicks are ignored.
                if (PhoneUtils.isNotFastClick()) {
                    callSession.showAt(phoneNumberView, false);
                }
            }
        });

        // 右上角按钮
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // The popup receives this activity's handler. The handler's codes 1 to 4 open
                    // the edit screen, the reminder picker, the WeChat contact action or the
                    // removal dialog.
                    WillingDetailPopup popup = new WillingDetailPopup(view, handler);
                    popup.show();
                }
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Wraps from the first customer to the last. With 3 ids, index 0 becomes 2.
                    if (listIndex == 0) {
                        listIndex = phoneIdList.size() - 1;
                    } else {
                        listIndex--;
                    }
                    phoneId = phoneIdList.get(listIndex);
                    // Closes any open recording player before switching customers. A failure here
                    // is ignored, so the load still runs.
                    try {
                        recordPlayer.dismissAndRestore();
                    } catch (Exception ignored) {
                    }
                    showLoadingAndLoad();
                } else {
                    ToastUtils.createInfoToast(WillingDetailActivity.this, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Wraps from the last customer to the first. With 3 ids, index 2 becomes 0.
                    if (listIndex == phoneIdList.size() - 1) {
                        listIndex = 0;
                    } else {
                        listIndex++;
                    }
                    phoneId = phoneIdList.get(listIndex);
                    try {
                        recordPlayer.dismissAndRestore();
                    } catch (Exception ignored) {
                    }
                    showLoadingAndLoad();
                } else {
                    ToastUtils.createInfoToast(WillingDetailActivity.this, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                }
            }
        });
        // Each box has its own handler because each writes a different status and sets the other
        // boxes differently.
        checkBoxOne.setOnCheckedChangeListener(this::onCheckBoxOneChanged);
        checkBoxTwo.setOnCheckedChangeListener(this::onCheckBoxTwoChanged);
        checkBoxThree.setOnCheckedChangeListener(this::onCheckBoxThreeChanged);
        checkBoxFour.setOnCheckedChangeListener(this::onCheckBoxFourChanged);
        checkBoxFive.setOnCheckedChangeListener(this::onCheckBoxFiveChanged);
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // 下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A pull reloads everything. bindCustomerData ends the spinner with finishRefresh
                // when the load is done.
                showLoadingAndLoad();
            }
        });
        callFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                   checkOutboundCall();
                }
            }
        });
        logFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    openNewLog();
                }
            }
        });
        // 删除日程
        appointmentDeleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    showDeleteAppointmentDialog();
                }
            }
        });
        // 标签修改
        tagsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Set before the picker opens so that the TextWatcher below saves only this
                    // user choice. The setText calls in bindCustomerData fire the watcher too,
                    // while the flag is false.
                    tagEditing = true;
                    PickerDialogs.showSingleSelect(WillingDetailActivity.this, tagOptions, tagsView, tagsIdView, "请选择客户标签：", false, true);
                }
            }
        });
        tagsIdView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only the first change after a tap is handled, because the flag is cleared
                // afterwards. A non-empty id is stored as the customer's TagsId and written at
                // once. An empty id is not written, but still clears the flag.
                if (tagEditing) {
                    if(tagsIdView.getText().toString().length() > 0) {
                        customer.setTagsId(tagsIdView.getText().toString());
                        customerRepository.updatePhoneTag(customer, false);
                        PhoneUtils.setDataChangedResult(WillingDetailActivity.this);
                    }
                    tagEditing = false;
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // 其他标签
        if(!LoginPrefs.getHasExpire(this)) {
            otherTagsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PhoneUtils.isNotFastClick()) {
                        openTagChooser();
                    }
                }
            });
            labelsOther.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
                @Override
                public void onLabelClick(TextView label, Object data, int position) {
                    if (PhoneUtils.isNotFastClick()) {
                        openTagChooser();
                    }
                }
            });
        }
    }

    /**
     * 显示数据
     */
    @SuppressLint("SetTextI18n")
    private void bindCustomerData() {
        // 客户信息
        phoneNumberView.setText(customer.getPhoneNumber());
        // A province P and a city C show as "P(C)". An empty province blanks the region even when
        // a city is stored.
        if (customer.getPhoneLocProvince().isEmpty()) {
            phoneRegionView.setText("");
        } else {
            phoneRegionView.setText(customer.getPhoneLocProvince()+ "(" + customer.getPhoneLocCity()+")");
        }
        customerNameView.setText("客户姓名：" + customer.getCustomerName());
        // A null tag clears both views. The setText on tagsIdView fires its watcher, but
        // tagEditing is false here, so nothing is saved.
        if (customerTags != null) {
            tagsView.setText(customerTags.getTagsName());
            tagsIdView.setText(customerTags.getTagsId());
        } else {
            tagsView.setText("");
            tagsIdView.setText("");
        }
        // The remark line is hidden when the customer has no remark, so no empty label is shown.
        if (customer.getMark().isEmpty()) {
            markView.setVisibility(View.GONE);
        } else {
            markView.setText("客户备注："+customer.getMark());
            markView.setVisibility(View.VISIBLE);
        }
        createDateView.setText("创建于："+customer.getCreateDate());
        String taskName = customerSource.getTrackName();
        // A source with IsQuick "N" gets the "线索>" prefix, so name A shows as "线索>A". A quick
        // source named "快拨" or "速拨" shows as "电话速拨". The prefix is added first, so a prefixed name
        // never matches those two.
        if (customerSource.getIsQuick().equals("N")) {
            taskName = "线索>" + taskName;
        }
        if(taskName.equals("快拨") || taskName.equals("速拨")){
            taskName = "电话速拨";
        }
        customerFromView.setText("来源："+taskName);

        String flagIdInfo = customer.getOtherTags();
        String flagNameInfo = customer.getOtherTagsName();
        // OtherTags holds comma-separated ids and OtherTagsName holds the names in the same order.
        // For example, "3,5" and "A,B" give ids [3,5] and names [A,B]. An empty id string resets
        // both lists and shows the hint instead of the chips.
        if(flagIdInfo.length() > 0) {
            String[] tmpIdList = flagIdInfo.split(",");
            selectedTagIds = new ArrayList<String>(Arrays.asList(tmpIdList));
            String[] tmpNameList = flagNameInfo.split(",");
            selectedTagNames = new ArrayList<String>(Arrays.asList(tmpNameList));
            labelsOther.setVisibility(View.VISIBLE);
            otherTagsHintView.setVisibility(View.GONE);
            labelsOther.setLabels(selectedTagNames);
        } else {
            selectedTagIds = new ArrayList<>();
            selectedTagNames = new ArrayList<>();
            labelsOther.removeAllViews();
            labelsOther.setVisibility(View.GONE);
            otherTagsHintView.setVisibility(View.VISIBLE);
        }

        // A new session is made on each bind with the current phone id and the customer's track
        // id.
        callSession = new CallSession(this, false);
        callSession.load(phoneId, customer.getTrackId());

        // 状态信息
        findViewById(R.id.ivCheckBox1).setVisibility(View.GONE);
        // Starts with only box one visible. Each further ladder item then shows its box together
        // with the ivCheckBox view numbered one lower. Items past the fifth get no box.
        findViewById(R.id.ivCheckBox2).setVisibility(View.GONE);
        findViewById(R.id.ivCheckBox3).setVisibility(View.GONE);
        findViewById(R.id.ivCheckBox4).setVisibility(View.GONE);
        checkBoxTwo.setVisibility(View.GONE);
        checkBoxThree.setVisibility(View.GONE);
        checkBoxFour.setVisibility(View.GONE);
        checkBoxFive.setVisibility(View.GONE);
        // With no ladder tags the whole checkbox row is hidden and no box state is set.
        if(checkBoxItems.size() > 0) {
            for(int i=0;i<checkBoxItems.size();i++) {
                if(i == 0){
                    checkBoxOne.setText(checkBoxItems.get(i).get("ListItemTitle").toString());
                } else if (i == 1) {
                    checkBoxTwo.setText(checkBoxItems.get(i).get("ListItemTitle").toString());
                    checkBoxTwo.setVisibility(View.VISIBLE);
                    findViewById(R.id.ivCheckBox1).setVisibility(View.VISIBLE);
                } else if (i == 2) {
                    checkBoxThree.setText(checkBoxItems.get(i).get("ListItemTitle").toString());
                    checkBoxThree.setVisibility(View.VISIBLE);
                    findViewById(R.id.ivCheckBox2).setVisibility(View.VISIBLE);
                } else if (i == 3) {
                    checkBoxFour.setText(checkBoxItems.get(i).get("ListItemTitle").toString());
                    checkBoxFour.setVisibility(View.VISIBLE);
                    findViewById(R.id.ivCheckBox3).setVisibility(View.VISIBLE);
                }  else if (i == 4) {
                    checkBoxFive.setText(checkBoxItems.get(i).get("ListItemTitle").toString());
                    checkBoxFive.setVisibility(View.VISIBLE);
                    findViewById(R.id.ivCheckBox4).setVisibility(View.VISIBLE);
                }
            }

            int indexId = 0;
            if(followUpStatus.getTagsId() != null) {
                // Maps the stored status back to a box index with the same offset of 6 the
                // handlers use. An id of "9" gives 3, so the loop below checks boxes one to three
                // and clears the rest. A null status leaves indexId at 0, so this loop checks no
                // box.
                indexId = PhoneUtils.roundToInt(followUpStatus.getTagsId()) - 6;
            }
            // Relies on checkBoxes holding the boxes in ladder order, as added in initViews. This
            // loop checks boxes before indexId and unchecks the others.
            for(CheckBox checkbox : checkBoxes) {
                checkbox.setChecked(checkBoxes.indexOf(checkbox) < indexId);
            }
        } else{
            findViewById(R.id.layCheckbox).setVisibility(View.GONE);
        }

        // 最近日程
        if(appointment != null) {
            // A reminder row is shown only for an appointment that carries a calendar event id. A
            // null appointment and one without an event both hide the row.
            if(appointment.getEventId() != null) {
                // 如果设定过日历提醒，则显示
                appointmentView.setText(appointment.getContent());
                appointmentTimeView.setText(PhoneUtils.formatDateWithLabel(appointment.getNoticeTime()));
                appointmentLayout.setVisibility(View.VISIBLE);
            } else {
                appointmentLayout.setVisibility(View.GONE);
            }
        } else {
            appointmentLayout.setVisibility(View.GONE);
        }
        // Rebuilds the timeline from callRecords, which loadCustomerData has just refilled.
        refreshCallList();
        if (recordMode.equals("LIST")) {
            // The counter is 1-based: index 0 of 5 ids shows "1/5".
            listIndexView.setText((listIndex + 1) + "/" + phoneIdList.size());
        }
        // Closes the dialog that showLoadingAndLoad opened, now that the views are filled. Errors
        // while closing it are ignored.
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception ignored){
        }
        refreshLayout.finishRefresh();
    }

    /**
     * 后台加载客户数据
     */
    private void loadCustomerData() {
        // 获取客户信息
        customer = customerRepository.findPhone(phoneId);

        // 获取客户标签
        if (customer.getWillingTagsId() != null) {
            // Runs on the worker thread started by showLoadingAndLoad and only sets fields; views
            // are touched later in bindCustomerData. The willing tag holds the ladder status. A
            // null id gives an empty TagInfo, and its null id leaves every box unchecked.
            followUpStatus = labelRepository.getTrackTag(customer.getWillingTagsId());
        } else {
            followUpStatus = new TagInfo();
        }
        // The customer tag is resolved the same way. Its name and id feed tagsView and tagsIdView.
        if (customer.getTagsId() != null) {
            customerTags = labelRepository.getTrackTag(customer.getTagsId());
        } else {
            customerTags = new TagInfo();
        }

        // 获取客户渠道
        customerSource = customerStore.getTrack(customer.getTrackId());

        // 获取客户标签列表
        labelRepository.loadActiveGroup2Tags(checkBoxItems);
        // The two option lists are passed in to be filled with group 2 tags (ladder labels) and
        // group 1 tags (picker options).
        labelRepository.loadActiveGroup1Tags(tagOptions);

        // 获取最近日程
        appointment = appointmentRepository.findByTrackAndPhone(customer.getTrackId(), customer.getPhoneId());

        // 获取最近流程
        customerRepository.loadCallRecords(callRecords, customer.getPhoneNumber(), phoneId);
        // All fields are set before this hand-off, and bindCustomerData reads them on the UI
        // thread.
        runOnUiThread(this::bindCustomerData);
    }

    /**
     * 打开新的日志界面
     */
    private void openNewLog() {
        // Request 402 is also used by log edits from the timeline. onActivityResult reloads when
        // the log screen returns DataChanged "Y".
        Intent intent = new Intent(this, WillingLogEditActivity.class);
        intent.putExtra("LogMode", "NewLog");
        intent.putExtra("PhoneId", phoneId);
        startActivityForResult(intent, 402);
    }

    /**
     * 打开客户编辑界面
     */
    private void openEditRecord() {
        // On return with DataChanged "Y", request 606 reloads the screen and reloads the call
        // session.
        Intent intent = new Intent(this, WillingEditActivity.class);
        intent.putExtra("RecordMode", "ModifyRecord");
        intent.putExtra("PhoneId", phoneId);
        intent.putExtra("TrackId", customer.getTrackId());
        startActivityForResult(intent, 606);
    }

    /**
     * 客户流程记录列表适配器
     */
    @SuppressLint("SetTextI18n")
    private class ProcessListAdapter extends RecyclerView.Adapter<ProcessListAdapter.ProcessViewHolder> {
        /**
         * This is the activity's own callRecords list, passed in by refreshCallList, not a copy
         * made here.
         */
        private List<Map<String, Object>> records;
        private Activity activity;

        ProcessListAdapter(Activity activity, List<Map<String, Object>> records) {
            this.records = records;
            this.activity = activity;
        }

        @Override
        public void onBindViewHolder(ProcessViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            String callTime;
            // Each record map must hold call_end, call_status, record_path and track_name as
            // Strings and call_sim and type as Integers, because of the casts below. call_len,
            // call_log, call_id and phone_id are read with toString.
            callTime = (String) records.get(position).get("call_end");
            // Date and time are only set when the end time is not empty.
            if(!callTime.isEmpty()) {
                holder.dateView.setText(PhoneUtils.formatYearChineseDateStr(callTime));
                holder.timeView.setText(PhoneUtils.formatHourMinute(callTime));
            }
            String callStatus = (String) records.get(position).get("call_status");
            // 拨打电话的时候才有拨打状态
            if (callStatus.isEmpty()) {
                holder.callStatusView.setVisibility(View.GONE);
                holder.recordLengthView.setVisibility(View.GONE);
            } else {
                // 获取通话长度
                String callLength = records.get(position).get("call_len") + " 秒";
                // The length text, for example "通话 30 秒", is built for every status, but only
                // status "1" shows it.
                holder.recordLengthView.setText("通话 " + callLength);
                holder.callStatusView.setVisibility(View.VISIBLE);
                // call_sim is passed to the styles that show the SIM slot. In the type switch
                // below, -1 marks an incoming call.
                int simSlotIndex = (int) records.get(position).get("call_sim");
                // Going by the style each case applies: 0 not dialed, 1 connected, 2 not
                // connected, 3 failed, 4 blacklisted, 5 dialing and 7 cancelled. Any other code
                // matches no case and gets no style call.
                switch (callStatus) {
                    case "0":
                        PhoneUtils.styleNotDialed(activity, holder.callStatusView);
                        holder.recordLengthView.setVisibility(View.GONE);
                        break;
                    case "1":
                        PhoneUtils.styleConnected(activity, holder.callStatusView, simSlotIndex);
                        holder.recordLengthView.setVisibility(View.VISIBLE);
                        break;
                    case "2":
                        PhoneUtils.styleNotConnected(activity, holder.callStatusView, simSlotIndex);
                        holder.recordLengthView.setVisibility(View.GONE);
                        break;
                    case "3":
                        PhoneUtils.styleCallFailed(activity, holder.callStatusView, simSlotIndex);
                        holder.recordLengthView.setVisibility(View.GONE);
                        break;
                    case "4":
                        PhoneUtils.styleBlacklistBlack(activity, holder.callStatusView);
                        holder.recordLengthView.setVisibility(View.GONE);
                        break;
                    case "5":
                        PhoneUtils.styleDialing(activity, holder.callStatusView);
                        holder.recordLengthView.setVisibility(View.GONE);
                        break;
                    case "7":
                        PhoneUtils.styleDialCancelled(activity, holder.callStatusView);
                        holder.recordLengthView.setVisibility(View.GONE);
                        break;
                }
            }

            // A record whose phone_id differs from the shown customer belongs to another customer
            // with the same number. It is labelled with that record's track name, and "快拨" or "速拨"
            // are both shown as "速拨".
            if (phoneId.equals(records.get(position).get("phone_id").toString())) {
                holder.taskNameView.setVisibility(View.GONE);
            } else {
                String newTaskName = records.get(position).get("track_name").toString();
                if(newTaskName.equals("快拨") || newTaskName.equals("速拨")){
                    newTaskName = "速拨";
                }
                holder.taskNameView.setText("同号关联："+ newTaskName);
                holder.taskNameView.setVisibility(View.VISIBLE);
            }

            holder.contentView.setText(records.get(position).get("call_log").toString());

            String callRecord = (String) records.get(position).get("record_path");
            // 有无录音的分布
            if (records.get(position).get("call_len").toString().equals("0")) {
                holder.playLayout.setVisibility(View.GONE);
            } else {
                holder.playLayout.setVisibility(View.VISIBLE);
                boolean hasRecord = false;
                if (callRecord != null && !callRecord.isEmpty()) {
                    hasRecord = true;
                    if (PhoneUtils.fileExists(callRecord)) {
                        holder.urlErrorView.setText("");
                    } else {
                        holder.urlErrorView.setText("本地录音文件不存在");
                    }
                }

                if (hasRecord) {
                    holder.playView.setVisibility(View.VISIBLE);
                    holder.urlErrorView.setVisibility(View.VISIBLE);
                    holder.addSoundView.setVisibility(View.GONE);
                    // 录音文件不存在时禁用播放
                    if (holder.urlErrorView.getText().toString().isEmpty()) {
                        holder.playView.setEnabled(true);
                    } else {
                        holder.playView.setEnabled(false);
                    }
                } else {
                    holder.playView.setVisibility(View.GONE);
                    holder.urlErrorView.setVisibility(View.GONE);
                    holder.addSoundView.setVisibility(View.VISIBLE);
                }
            }

            // Opens the recent-recordings picker for this call with request 400. Its ResultPath
            // and ResultCallId come back to onActivityResult and are saved through onRecordPicked.
            holder.addSoundView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (PhoneUtils.isNotFastClick()) {
                        String callTime = (String) records.get(position).get("call_end");
                        String callId = records.get(position).get("call_id").toString();

                        Intent intent = new Intent(activity, RecentSoundActivity.class);
                        intent.putExtra("IsCallIn", false);
                        intent.putExtra("OnlyPath", true);
                        intent.putExtra("CallTime", callTime);
                        intent.putExtra("CallId", callId);
                        intent.putExtra("CallNumber", customer.getPhoneNumber());
                        startActivityForResult(intent, 400);
                    }
                }
            });
            // callRecord is captured for each row. The shared player is reset before it loads the
            // path and shows anchored on the phone number view.
            holder.playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneUtils.isNotFastClick()) {
                        recordPlayer.dismissAndRestore();
                        recordPlayer.load(callRecord);
                        recordPlayer.showWithDim(phoneNumberView);
                    }
                }
            });

            // Type 1 is a telemarketing acquisition and type 2 a phone follow-up. For both,
            // call_sim -1 gives the incoming-call title. Types 3 to 6 are WeChat, SMS, visit and
            // other. The detail label is reset to "查看日志" first, because recycled rows may carry
            // the type 1 label.
            int type = (int) records.get(position).get("type");
            holder.detailButton.setText("查看日志");
            switch (type) {
                // 电销获客
                case 1:
                    if ((int)records.get(position).get("call_sim") == -1) {
                        holder.titleView.setText("电销获客 - 客户来电");
                    } else {
                        holder.titleView.setText("电销获客");
                    }
                    holder.flagImage.setImageResource(R.mipmap.ic_customer_release);
                    holder.detailButton.setText("查看外呼记录");
                    break;
                // 电话跟进
                case 2:
                    if ((int)records.get(position).get("call_sim") == -1) {
                        holder.titleView.setText("客户来电");
                        holder.flagImage.setImageResource(R.mipmap.ic_note_phone_in);
                    } else {
                        holder.titleView.setText("电话跟进");
                        holder.flagImage.setImageResource(R.mipmap.ic_note_phone);
                    }
                    break;
                // 微信沟通
                case 3:
                    holder.titleView.setText("微信沟通");
                    holder.flagImage.setImageResource(R.mipmap.ic_note_wechat);
                    break;
                // 短信联系
                case 4:
                    holder.titleView.setText("短信联系");
                    holder.flagImage.setImageResource(R.mipmap.ic_note_sms);
                    break;
                // 登门拜访
                case 5:
                    holder.titleView.setText("登门拜访");
                    holder.flagImage.setImageResource(R.mipmap.ic_note_face);
                    break;
                // 其它方式
                case 6:
                    holder.titleView.setText("其他方式");
                    holder.flagImage.setImageResource(R.mipmap.ic_note_other);
                    break;
            }
            // The whole record map is stored as the row's tag.
            holder.itemView.setTag(records.get(position));
            // Type 2 on this customer edits the log (request 402, FromCall). Type 2 from a
            // same-number customer and every type 1 open the read-only record detail (request
            // 401). All other types edit the log (402). activity is this screen, so the results
            // reach its onActivityResult.
            holder.detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneUtils.isNotFastClick()) {
                        if (type == 2) {
                            if(phoneId.equals(records.get(position).get("phone_id").toString())) {
                                Intent intent = new Intent(activity, WillingLogEditActivity.class);
                                intent.putExtra("LogMode", "ModifyLog");
                                intent.putExtra("PhoneId", records.get(position).get("phone_id").toString());
                                intent.putExtra("LogId", records.get(position).get("call_id").toString());
                                intent.putExtra("FromCall", true);
                                activity.startActivityForResult(intent, 402);
                            } else {
                                // 同号关联的其他客户记录只读查看
                                Intent intent = new Intent(activity, RecordDetailActivity.class);
                                intent.putExtra("PhoneId", records.get(position).get("phone_id").toString());
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("CallId", records.get(position).get("call_id").toString());
                                intent.putExtra("FromReadOnly", true);
                                intent.putExtra("RecordForCrm", true);
                                activity.startActivityForResult(intent, 401);
                            }
                        } else if (type == 1) {
                            Intent intent = new Intent(activity, RecordDetailActivity.class);
                            intent.putExtra("PhoneId", records.get(position).get("phone_id").toString());
                            intent.putExtra("RecordMode", "SINGLE");
                            intent.putExtra("CallId", records.get(position).get("call_id").toString());
                            intent.putExtra("FromReadOnly", true);
                            intent.putExtra("RecordForCrm", true);
                            activity.startActivityForResult(intent, 401);
                        } else {
                            Intent intent = new Intent(activity, WillingLogEditActivity.class);
                            intent.putExtra("LogMode", "ModifyLog");
                            intent.putExtra("PhoneId", records.get(position).get("phone_id").toString());
                            intent.putExtra("LogId", records.get(position).get("call_id").toString());
                            activity.startActivityForResult(intent, 402);
                        }
                    }
                }
            });
        }

        @Override
        public ProcessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates one timeline row; onBindViewHolder fills all of its views.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_willing_process_list, parent, false);
            return new ProcessViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // The row count follows the shared list, which is refilled on each load before a new
            // adapter is set.
            return records.size();
        }

        class ProcessViewHolder extends RecyclerView.ViewHolder {
            final View playLayout;
            final TextView taskNameView, contentView, playView, detailButton, dateView, timeView, titleView, callStatusView, recordLengthView, urlErrorView, addSoundView;
            final ImageView flagImage, arrowImage;

            ProcessViewHolder(View view) {
                super(view);
                callStatusView = view.findViewById(R.id.tvCallStatus);
                dateView = view.findViewById(R.id.tvDate);
                recordLengthView =  view.findViewById(R.id.tvRecordLength);
                timeView = view.findViewById(R.id.tvTime);
                flagImage = view.findViewById(R.id.ivFlag);
                titleView = view.findViewById(R.id.tvTitle);
                arrowImage = view.findViewById(R.id.ivArrow);
                taskNameView = view.findViewById(R.id.tvTaskName);
                contentView = view.findViewById(R.id.tvContent);
                urlErrorView = view.findViewById(R.id.tvUrlError);
                playView = view.findViewById(R.id.tvPlay);
                playLayout = view.findViewById(R.id.layPlay);
                detailButton = view.findViewById(R.id.btnDetail);
                addSoundView = view.findViewById(R.id.tvAddSound);
            }
        }
    }

    /**
     * 外呼按钮
     */
    private void checkOutboundCall() {
        // After one confirmation, calls start without the dialog, because startCallOutThread
        // stores HasCallRemind as true.
        if (LoginPrefs.getHasCallRemind(this)) {
            startSimCall();
        } else {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
            builder.setMessage("是否开始外呼");
            builder.setPositiveButton("确认", this::startCallOutThread);
            builder.setNegativeButton("取消", WillingDetailActivity::dismissDialog);
            builder.create().show();
        }
    }

    /**
     * 改变状态按钮修改状态
     * @param status
     */
    private void setCustomerStatus(int status) {
        // Stores the status as the customer's willing tag id string (9 becomes "9") and writes it
        // at once, so the ladder is saved box by box.
        customer.setWillingTagsId(String.valueOf(status));
        customerRepository.updatePhoneTag(customer, false);
        PhoneUtils.setDataChangedResult(this);
    }
    /**
     * Only a user press writes. The setChecked calls below fire the other handlers, where
     * isPressed is false, so they only change the views. Checking box one stores 7, and unchecking
     * it drops the ladder to 0 with every box off.
     */
    private void onCheckBoxOneChanged(CompoundButton view, boolean isChecked) {
        if (PhoneUtils.isNotFastClick()) {
            if (view.isPressed()) {
                checkBoxTwo.setChecked(false);
                checkBoxThree.setChecked(false);
                checkBoxFour.setChecked(false);
                checkBoxFive.setChecked(false);
                if (isChecked) {
                    setCustomerStatus(7);
                } else {
                    setCustomerStatus(0);
                }
            }
        }
    }
    /**
     * Keeps box one on and boxes three to five off. Checking stores 8, and unchecking steps back
     * to 7.
     */
    private void onCheckBoxTwoChanged(CompoundButton view, boolean isChecked) {
        if (PhoneUtils.isNotFastClick()) {
            if (view.isPressed()) {
                checkBoxOne.setChecked(true);
                checkBoxThree.setChecked(false);
                checkBoxFour.setChecked(false);
                checkBoxFive.setChecked(false);
                if (isChecked) {
                    setCustomerStatus(8);
                } else {
                    setCustomerStatus(7);
                }
            }
        }
    }
    /**
     * Keeps boxes one and two on and four and five off. Checking stores 9, and unchecking steps
     * back to 8.
     */
    private void onCheckBoxThreeChanged(CompoundButton view, boolean isChecked) {
        if (PhoneUtils.isNotFastClick()) {
            if (view.isPressed()) {
                checkBoxOne.setChecked(true);
                checkBoxTwo.setChecked(true);
                checkBoxFour.setChecked(false);
                checkBoxFive.setChecked(false);
                if (isChecked) {
                    setCustomerStatus(9);
                } else {
                    setCustomerStatus(8);
                }
            }
        }
    }
    /**
     * Keeps boxes one to three on and box five off. Checking stores 10, and unchecking steps back
     * to 9.
     */
    private void onCheckBoxFourChanged(CompoundButton view, boolean isChecked) {
        if (PhoneUtils.isNotFastClick()) {
            if (view.isPressed()) {
                checkBoxOne.setChecked(true);
                checkBoxTwo.setChecked(true);
                checkBoxThree.setChecked(true);
                checkBoxFive.setChecked(false);
                if (isChecked) {
                    setCustomerStatus(10);
                } else {
                    setCustomerStatus(9);
                }
            }
        }
    }
    /**
     * The top step keeps boxes one to four on. Checking stores 11, and unchecking steps back to
     * 10.
     */
    private void onCheckBoxFiveChanged(CompoundButton view, boolean isChecked) {
        if (PhoneUtils.isNotFastClick()) {
            if (view.isPressed()) {
                checkBoxOne.setChecked(true);
                checkBoxTwo.setChecked(true);
                checkBoxThree.setChecked(true);
                checkBoxFour.setChecked(true);
                if (isChecked) {
                    setCustomerStatus(11);
                } else {
                    setCustomerStatus(10);
                }
            }
        }
    }

    /**
     * 添加日历事项，先检查日历权限
     */
    private void addReminderWithPermissionCheck(String startTime, String content) {
        // Adds the event directly when write access to the calendar is already granted. Otherwise
        // it explains the need first.
        if (XXPermissions.isGranted(this, Permission.WRITE_CALENDAR)) {
            addCalendarReminder(startTime, content);
        } else {
            showCalendarRationale();
        }
    }

    private void showCalendarRationale() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("请开启日历访问授权，以便我们可以设置预约提醒。");
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "Never" is stored by requestCalendarPermission after a permanent denial, when
                // the system prompt would no longer appear. In that case the app's permission page
                // is opened with request 702 instead of a new request.
                if (SettingsStore.getString(WillingDetailActivity.this, "Calendar").equals("Never")) {
                    Intent intent = new Intent(WillingDetailActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启读写日期权限，以便我们设置提醒服务！");
                    startActivityForResult(intent, 702);
                } else {
                    requestCalendarPermission();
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

    private void requestCalendarPermission() {
        // On grant the user is only told to enter the reminder again, because the earlier time and
        // text are not kept.
        XXPermissions.with(this).permission(Permission.WRITE_CALENDAR).request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (all) {
                    ToastUtils.createWarningToast(WillingDetailActivity.this, "请重新填写预约回访提醒试试！", Toast.LENGTH_LONG, true).show();
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                // The stored value decides what the next tap on "去授权" does: "Never" opens the
                // permission page and "False" asks again.
                if (never) {
                    SettingsStore.putString(WillingDetailActivity.this, "Calendar", "Never");
                } else {
                    SettingsStore.putString(WillingDetailActivity.this, "Calendar", "False");
                }
                showCalendarDenied();
            }
        });
    }

    private void showCalendarDenied() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("您未同意日历权限，无法设置回访提醒服务。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelable(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void addCalendarReminder(String startTime, String reminderText) {
        // Number N and name X give the title "回访提醒 - N(X)". An empty name drops the brackets.
        String phoneNumber = customer.getPhoneNumber();
        String eventTitle = "回访提醒 - " + phoneNumber;
        if (!customer.getCustomerName().equals("")) {
            eventTitle += "(" + customer.getCustomerName() + ")";
        }
        long startAt = PhoneUtils.parseToMillis(startTime);
        // Each event lasts one minute: 1000 * 60 = 60000 ms after the start.
        long endAt = startAt + 1000 * 60;
        CalendarEvent event = new CalendarEvent(
                eventTitle,
                reminderText,
                "",
                startAt,
                endAt,
                0,
                null);

        long id = CalendarHelper.insertEvent(this, event);
        // -1、-2 表示添加失败
        if (id != -1 && id != -2) {
            appointment = new Appointment();
            appointment.setAppointmentId(UUID.randomUUID().toString());
            appointment.setEventId(String.valueOf(id));
            appointment.setNoticeTime(startTime);
            appointment.setContent(reminderText);
            appointment.setTrackId(customer.getTrackId());
            appointment.setPhoneId(phoneId);
            appointmentRepository.insertAppointment(appointment);
            appointmentView.setText(reminderText);
            appointmentTimeView.setText(startTime);
            if (appointmentLayout.getVisibility() == View.GONE) {
                appointmentLayout.setVisibility(View.VISIBLE);
            }
            ToastUtils.createSuccessToast(this, "回访提醒已提交，请关注手机提醒！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * 打开其他标签选择界面
     */
    private void openTagChooser() {
        // Passes the current id and name lists in matching order. Request 505 returns the
        // replacement lists.
        Intent intent = new Intent(this, OtherTagsChoseActivity.class);
        intent.putStringArrayListExtra("SelectedTagIdList", selectedTagIds);
        intent.putStringArrayListExtra("SelectedTagNameList", selectedTagNames);
        startActivityForResult(intent, 505);
    }

    /**
     * 启动SIM卡适配呼叫程序
     *
     */
    private void startSimCall() {
        // Reports a data change before the call screen starts. Request 303 then reloads on return
        // whatever the result.
        PhoneUtils.setDataChangedResult(this);
        Intent dialerIntent = new Intent(getApplicationContext(), SimCallActivity.class);
        dialerIntent.putExtra("RecordMode", "SINGLE");
        dialerIntent.putExtra("PhoneNumber", customer.getPhoneNumber());
        dialerIntent.putExtra("PhoneId", phoneId);
        dialerIntent.putExtra("TaskId", customer.getTrackId());
        dialerIntent.putExtra("FromCRM", true);
        startActivityForResult(dialerIntent, 303);
    }

    /**
     * 显示删除预约回访的Dialog
     */
    private void showDeleteAppointmentDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("是否确认删除该回访提醒记录？");
        // 删除记录
        builder.setPositiveButton("确定删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The stored event id string is converted with roundToInt for the calendar delete,
                // and the appointment row is deleted by its own id.
                CalendarHelper.deleteEvent(WillingDetailActivity.this, PhoneUtils.roundToInt(appointment.getEventId()));
                appointmentLayout.setVisibility(View.GONE);
                appointmentRepository.deleteAppointment(appointment.getAppointmentId());
                ToastUtils.createSuccessToast(WillingDetailActivity.this, "回访提醒已删除！", Toast.LENGTH_SHORT, true).show();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 删除客户
     */
    private void showRemoveCustomerDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        // The message names both the customer and the number, so the user can see which record
        // will be removed.
        builder.setMessage("请确认是否将“" +  customer.getCustomerName() + "”，号码“" +  customer.getPhoneNumber() + "”从我的客户中撤出？");
        builder.setPositiveButton("确认", (dialog, which) -> onRemoveCustomerConfirmed(dialog, which));
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void onRemoveCustomerConfirmed(DialogInterface dialog, int which) {
        // Clears the customer record and recounts its track's totals, then flags changed data for
        // the caller before closing.
        customerRepository.clearCustomer(customer.getPhoneId());
        customerStore.refreshTrackTotals(customer.getTrackId());
        ToastUtils.createSuccessToast(this, "客户已撤销！", Toast.LENGTH_LONG, true).show();
        PhoneUtils.setDataChangedResult(this);
        finish();
    }
    
    /**
     * 刷新电销记录中的拨号记录List
     */
    private void refreshCallList() {
        // 显示数据或无数据提示
        if (callRecords.isEmpty()) {
            // An empty list shows the no-data view. A non-empty one gets a fresh adapter rather
            // than an update of the old one. Both paths hide the loading view that
            // showLoadingAndLoad made visible.
            noDataLayout.setVisibility(View.VISIBLE);
            processList.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        } else {
            processList.setAdapter(new ProcessListAdapter(this, callRecords));
            noDataLayout.setVisibility(View.GONE);
            processList.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 显示数据异常
     */
    private void showDataError() {
        // The only button closes the dialog and finishes the screen, because onCreate stopped
        // before any view was prepared.
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.create().show();
    }

    /**
     * 显示加载动画并在后台加载数据
     */
    private void showLoadingAndLoad() {
        // Each call builds a new dialog that cannot be cancelled, and bindCustomerData closes the
        // current one. The loading view stays up and the list stays hidden until refreshCallList
        // runs.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setMessageResId(R.string.label_loading);
        loadingDialog = builder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.show();

        loadingLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        processList.setVisibility(View.GONE);

        // The thread ends by posting bindCustomerData to the UI thread.
        new Thread(this::loadCustomerData).start();
    }

    /**
     * 确认外呼：记住确认并开始呼叫
     * @param dialog
     * @param which
     */
    private void startCallOutThread(DialogInterface dialog, int which) {
        // Saves the confirm flag, so checkOutboundCall skips the dialog next time, then starts the
        // call screen. Both steps run on the new thread.
        new Thread() {
            @Override
            public void run() {
                // 不再提示外呼确认
                LoginPrefs.setHasCallRemind(WillingDetailActivity.this, true);
                startSimCall();
            }
        }.start();
    }

    /**
     * 外拨取消事件
     * @param dialog
     * @param which
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        // Cancelling only closes the dialog; no call starts and the confirm flag stays unset.
        dialog.dismiss();
    }

    /**
     * 处理获取的录音文件地址，以更新显示
     * @param soundPath
     * @param callId
     */
    private void onRecordPicked(String soundPath, String callId) {
        // saveRecordPath runs off the UI thread, and onRecordSetSuccess then reloads on the UI
        // thread.
        new Thread(() -> saveRecordPath(callId, soundPath)).start();
    }

    /**
     * 保存录音文件路径到通话记录
     * @param callId
     * @param callRecord
     */
    private void saveRecordPath(String callId, String callRecord) {
        // Reads the call by id, sets only its recording path and writes it back.
        CallRecord call = callLogRepository.getCallById(callId);
        call.setRecordPath(callRecord);
        callLogRepository.updateCall(call);
        runOnUiThread(this::onRecordSetSuccess);
    }

    /**
     * 录音设置加载界面及系统提示
     */
    private void onRecordSetSuccess() {
        // Reloads so the row shows its new play button.
        showLoadingAndLoad();
        ToastUtils.createSuccessToast(this, "录音设置成功！", Toast.LENGTH_SHORT, true).show();
    }

    /**
     * 返回事件回调
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Extras may be null, for example when a screen returns without data, so each branch
        // checks before reading.
        Bundle extras = PhoneUtils.getIntentExtras(data);
        // 电话呼叫回调：数据更新刷新界面
        if (requestCode == 303) {
            // Request 303 reloads and reports a change without reading any result flag.
            showLoadingAndLoad();
            PhoneUtils.setDataChangedResult(this);
            // 编辑客户页返回：数据变更则刷新界面
        } else if (requestCode == 606) {
            if (extras != null) {
                // When extras exist, DataChanged must be present, because equals is called on it
                // directly.
                if(extras.getString("DataChanged").equals("Y")) {
                    showLoadingAndLoad();
                    callSession.load(phoneId, customer.getTrackId());
                    PhoneUtils.setDataChangedResult(this);
                }
            }
            // 标签选择页面更新显示数据：标签ID、名称
        } else if (requestCode == 505) {
            if (extras != null) {
                if (extras.containsKey("ReturnTagIdList")) {
                    // The returned lists replace the current ones. An empty name list shows the
                    // hint. The ids are joined with commas before the write, so [3,5] becomes
                    // "3,5".
                    selectedTagIds = extras.getStringArrayList("ReturnTagIdList");
                    selectedTagNames = extras.getStringArrayList("ReturnTagNameList");
                    if(selectedTagNames.size() > 0) {
                        labelsOther.setLabels(selectedTagNames);
                        labelsOther.setVisibility(View.VISIBLE);
                        otherTagsHintView.setVisibility(View.GONE);
                    } else {
                        otherTagsHintView.setVisibility(View.VISIBLE);
                        labelsOther.setVisibility(View.GONE);
                    }
                    // 标签数据更新并更新到数据库
                    customer.setOtherTags(TextUtils.join(",", selectedTagIds));
                    customerRepository.updatePhoneTag(customer, false);
                    PhoneUtils.setDataChangedResult(this);
                }
            }
        } else if (requestCode == 406) {
            if (extras != null) {
                if (extras.containsKey("ResultRecent")) {
                }
            }
            // 处理详情页编辑小记后的处理
        } else if (requestCode == 401) {
            if (extras != null) {
                // A read-only record detail that reports a change reloads the screen without
                // reporting to this screen's caller.
                if(extras.getString("DataChanged").equals("Y")) {
                    showLoadingAndLoad();
                }
            }
            // 写入记录返回
        } else if (requestCode == 402) {
            if (extras != null) {
                if(extras.getString("DataChanged").equals("Y")) {
                    // A changed log is reported to the caller and the screen reloads to show it in
                    // the timeline.
                    PhoneUtils.setDataChangedResult(this);
                    showLoadingAndLoad();
                }
            }
        } else if (requestCode == 400) {
            if (extras != null) {
                if (extras.containsKey("ResultPath")) {
                    // The picked path and call id are saved in the background, followed by a
                    // reload.
                    String soundPath = extras.getString("ResultPath");
                    String callId = extras.getString("ResultCallId");
                    onRecordPicked(soundPath, callId);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Runs only when the screen is closing. It removes the PhoneId extra from the intent and
        // closes the player.
        boolean isFinishing = isFinishing();
        // 传入数据异常时播放器未创建
        if (isFinishing && recordPlayer != null) {
            getIntent().removeExtra("PhoneId");
            recordPlayer.dismissAndRestore();
        }
        super.onPause();
    }

    /**
     * 处理消息
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // Codes 1 to 4 are the menu actions from WillingDetailPopup, which receives this
            // handler. Any other code is ignored.
            switch (msg.what) {
                case 1:
                    // 编辑客户
                    openEditRecord();
                    break;
                case 2:
                    // 预约回访提醒
                    dialer.showAt(phoneNumberView);
                    break;
                case 3:
                    // Passes the customer's phone number to PhoneUtils.addWeChatContact.
                    PhoneUtils.addWeChatContact(WillingDetailActivity.this, customer.getPhoneNumber());
                    break;
                case 4:
                    // 删除客户
                    showRemoveCustomerDialog();
                    break;
            }
        }
    };
}
