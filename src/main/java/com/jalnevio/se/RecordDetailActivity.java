/*
 * Shows and edits one phone record of a calling task together with one of its calls. onCreate
 * reads the intent extras and picks a phone id, plus an optional call id, either directly
 * ("SINGLE") or by index from PhoneIdList ("LIST"). It then binds views, wires listeners and calls
 * reloadData. reloadData runs loadRecordInBackground on a new thread, which fills the shared
 * fields phoneInfo, callInfo, tagInfo, trackInfo, tagList, userInfoList and appointInfo from the
 * DAOs and posts refreshUi to the UI thread to paint them. Edits to the call log, intent tag, mark
 * and other tags are compared with those loaded values and written by saveRecordInBackground.
 * Results from picker screens return through onActivityResult, keyed by request code.
 */
package com.jalnevio.se;

import app.loading.DatePickerPopup;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.popup.RecordDetailPopup;
import app.net.ServerApi;
import app.util2.AudioPlayerController;
import app.util2.DelayRunner;
import util.FileOpener;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.SettingsStore;
import app.util2.LoginPrefs;
import app.util2.ToastUtils;
import app.callpopup.CallRecordStore;
import app.database.DatabaseUpgrader;
import app.database.RecentCallItem;
import app.dao.AppointmentDao;
import app.dao.BlackListDao;
import app.dao.CallDao;
import app.dao.DbCaseDataDao;
import app.dao.TrackDao;
import app.dao.TrackPhoneDao;
import app.dao.TrackTagDao;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.alibaba.fastjson.JSON;
import com.app.hubert.guide.core.Controller;
import com.jalnevio.se.requestBean.ResultBean;
import com.jalnevio.se.widget.LabelsView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import model.Appointment;
import model.BlackListInfo;
import app.model.CallRecord;
import app.model.CustomerInfo;
import app.model.TagInfo;
import app.model.TrackInfo;

import app.guidelistener.GuideListener;
import app.guidemodel.HighlightBuilder;
import app.guidemodel.HighlightOptions;
import app.guide.GuideBuilder;
import calendar.CalendarEvent;
import calendar.CalendarHelper;

public class RecordDetailActivity extends AppCompatActivity {
    private RefreshLayout refreshLayout;
    private AudioPlayerController player;
    private LoadingDialog loadingDialog;
    /**
     * Read once in onCreate from the "SysConfig" preferences (default false). refreshSoundSection
     * uses it only to decide whether the add-recording link appears when the call has no recording
     * path.
     */
    private boolean soundOpen;
    /**
     * Either "LIST" or "SINGLE", taken from the "RecordMode" extra. onCreate, applyReadOnlyMode
     * and refreshViews call equals on it, so the extra has to be present or those calls throw.
     */
    private String recordMode;
    /**
     * Key of the phone record currently shown. loadRecordInBackground, openPersonInfo,
     * saveReminder and startSimCall all read it, and list navigation replaces it.
     */
    private String phoneId;
    /**
     * Optional key of the call to show. When it is null, loadRecordInBackground falls back to the
     * phone's last call id, or to its latest call.
     */
    private String callId;
    /**
     * Parallel to callIdList and indexed by the detail call index kept in CallRecordStore.
     * onCreate replaces this initial empty list with the intent extra, which may be null.
     */
    private ArrayList<String> phoneIdList = new ArrayList<>();
    private ArrayList<String> callIdList = new ArrayList<>();
    /**
     * One-shot flag from the "RecordGetRecent" extra. onStart clears it before scheduling
     * findRecentCall, so the repair prompt runs at most once per activity instance.
     */
    private boolean getRecentCall;
    /**
     * When true, the screen is largely view-only: applyReadOnlyMode hides saving and editing
     * controls, setupListeners skips the keyboard save button and other-tag listeners, and
     * showUserInfo hides the edit icon.
     */
    private boolean forCrm;
    /**
     * When true, layRight is neither made visible nor given its popup-menu listener.
     */
    private boolean fromReadOnly;
    /**
     * Created in setupListeners. openConfig case 2 shows it, and its submit callback feeds
     * addCalendarReminder.
     */
    private DatePickerPopup dataPickerPopup;
    private TextView listIndexPositionTextView;
    private View layRight;
    private TextView tvCallStatus;
    private TextView tvPhoneNumber;
    private TextView tvPhoneRegion;
    private TextView tvPhonePrefix;
    private TextView tvName;
    private TextView tvCallTime;
    private TextView tvCallTimeLabel;
    private TextView tvFrom;
    private TextView tvTaskName;
    private TextView tvTaskNameTitle;
    private TextView tvRecordLength;
    private TextView tvAddSound;
    private TextView tvDurationNow;
    private TextView tvUrlError;
    private TextView tvDurationAll;
    private SeekBar seekBarPlay;
    private ImageView ivPlay;
    private TextView tvSpeed;
    private TextView tvTags;
    private TextView tvTagsId;
    private TextView tvQuickList;
    private EditText etContent;
    private TextView tvHistoryLog;
    private EditText etMark;
    private View layAppointment;
    private TextView tvAppointment;
    private TextView tvAppointmentTime;
    private LinearLayout layUserInfo;
    private View layInfoHead;
    private View layTool;
    private View btnBack;
    private View btnNext;
    private View layRepair;
    private View btnRepair;
    private FloatingActionButton fabCall;
    private FloatingActionButton fabSave;
    private View laySave;
    private LabelsView labelsOther;
    private View layOtherTags;
    /**
     * Ids of the extra tags, kept in the same order as otherTagNameList. refreshViews rebuilds
     * both lists by splitting the stored comma strings, and request 505 replaces both with the
     * picker's result.
     */
    private ArrayList<String> otherTagIdList = new ArrayList<>();
    private ArrayList<String> otherTagNameList = new ArrayList<>();
    /**
     * Rows of customer fields filled by dbCaseDataDao.loadCharValues. showUserInfo reads each
     * map's "name" and "value" entries.
     */
    private List<Map<String, Object>> userInfoList = new ArrayList<>();
    /**
     * Filled in place by loadActiveGroup1Tags on the worker thread. The intent-tag single-select
     * dialog reads it.
     */
    private List<Map<String, Object>> tagList = new ArrayList<>();
    /**
     * These model fields start as empty instances, so getters can be called before the first load
     * completes. loadRecordInBackground replaces each of them on every reload.
     */
    private TrackInfo trackInfo = new TrackInfo();
    private CustomerInfo phoneInfo = new CustomerInfo();
    private CallRecord callInfo = new CallRecord();
    private TagInfo tagInfo = new TagInfo();
    private Appointment appointInfo = new Appointment();
    private TrackDao trackDao;
    private TrackPhoneDao trackPhoneDao;
    private CallDao callDao;
    private TrackTagDao trackTagDao;
    private DbCaseDataDao dbCaseDataDao;
    private AppointmentDao appointmentDao;
    /**
     * Created on the main thread during construction, so its messages run there. onStart sends it
     * one empty message after a 600 ms delay, which triggers findRecentCall.
     */
    Handler checkRecentCall = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            findRecentCall();
        }
    };
    /**
     * Passes the current selections so the picker can preselect them. The chosen ids and names
     * come back in onActivityResult under request code 505.
     */
    private void openTagPicker() {
        Intent intent = new Intent(RecordDetailActivity.this, OtherTagsChoseActivity.class);
        intent.putStringArrayListExtra("SelectedTagIdList", otherTagIdList);
        intent.putStringArrayListExtra("SelectedTagNameList", otherTagNameList);
        startActivityForResult(intent, 505);
    }
    /**
     * Uses exact float comparisons. Any value other than 1.0 or 1.5, including unexpected stored
     * values, is shown as " x 2 ".
     */
    private void updateSpeedText(float speed) {
        if (speed == 1.0F) {
            tvSpeed.setText(" x 1 ");
        } else if (speed == 1.5) {
            tvSpeed.setText(" x 1.5");
        } else {
            tvSpeed.setText(" x 2 ");
        }
    }
    /**
     * The database update and media-duration read in saveSoundPath run on a fresh thread.
     * saveSoundPath posts its reload and toast back to the UI thread itself.
     */
    private void startSaveSound(String ResultPath) {
        new Thread(() -> RecordDetailActivity.this.saveSoundPath(ResultPath)).start();
    }
    /**
     * Receives menu choices from RecordDetailPopup as msg.what codes 1 to 7: person info, reminder
     * picker, history, blacklist, WeChat contact, send SMS and SMS records. Any other code is
     * ignored.
     */
    public Handler openConfig = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    openPersonInfo();
                    break;
                case 2:
                    // Anchors the date picker at the appointment section. A submitted time and
                    // text then go through addCalendarReminder.
                    dataPickerPopup.showAt(layAppointment);
                    break;
                case 3:
                    openHistory();
                    break;
                case 4:
                    addToBlacklist();
                    break;
                case 5:
                    PhoneUtils.addWeChatContact(RecordDetailActivity.this, phoneInfo.getPhoneNumber());
                    break;
                case 6:
                    Intent intentMsg = new Intent();
                    intentMsg.setClass(RecordDetailActivity.this, SendSMSActivity.class);
                    intentMsg.putExtra("PhoneNumber", phoneInfo.getPhoneNumber());
                    intentMsg.putExtra("Name", phoneInfo.getCustomerName());
                    intentMsg.putExtra("PhoneId", phoneInfo.getPhoneId());
                    RecordDetailActivity.this.startActivity(intentMsg);
                    break;
                case 7:
                    Intent intentMsgRecord = new Intent();
                    intentMsgRecord.setClass(RecordDetailActivity.this, SMSRecordActivity.class);
                    intentMsgRecord.putExtra("SmsNumber", phoneInfo.getPhoneNumber());
                    RecordDetailActivity.this.startActivity(intentMsgRecord);
                    break;
            }
        }
    };

    /**
     * Rebuilds the customer info block from scratch on each refresh. It clears the layout, puts
     * the header view back first, then inflates one row per userInfoList entry. The edit icon
     * shows only when there are rows and forCrm is false.
     */
    private void showUserInfo() {
        layUserInfo.removeAllViews();
        layUserInfo.addView(layInfoHead);
        if (userInfoList.size() == 0) {
            findViewById(R.id.ivPersonInfoEdit).setVisibility(View.GONE);
        } else {
            if (!forCrm) {
                findViewById(R.id.ivPersonInfoEdit).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.ivPersonInfoEdit).setVisibility(View.GONE);
            }
            // One outer try wraps the whole loop, so an exception on any row (for example a map
            // without a "name" value) stops adding that row and all later ones, and leaves the
            // rows already added in place.
            try {
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                for (int i = 0; i < userInfoList.size(); i++) {
                    @SuppressLint("InflateParams") View layRow = inflater.inflate(R.layout.ui_row, null);
                    TextView tvRowTitle = layRow.findViewById(R.id.tvRowTitle);
                    final TextView tvRowContent = layRow.findViewById(R.id.tvRowContent);
                    tvRowTitle.setText(userInfoList.get(i).get("name").toString());
                    // A null value leaves the row's content text as inflated, so tapping it copies
                    // nothing when that text is empty.
                    if (userInfoList.get(i).get("value") != null) {
                        tvRowContent.setText(userInfoList.get(i).get("value").toString());
                    }
                    tvRowContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // isNotFastClick debounces rapid taps here, as it does in the other
                            // click handlers in this class.
                            if (PhoneUtils.isNotFastClick()) {
                                try {
                                    if (tvRowContent.getText().toString().length() > 0) {
                                        ClipboardManager cmb = (ClipboardManager) RecordDetailActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                        cmb.setPrimaryClip(ClipData.newPlainText("内容", tvRowContent.getText().toString()));
                                        ToastUtils.createSuccessToast(RecordDetailActivity.this, "客户信息已复制！", Toast.LENGTH_SHORT, true).show();
                                    }
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    });
                    layUserInfo.addView(layRow);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes the reminder only when WRITE_CALENDAR is already granted. Otherwise it explains the
     * need, and the user has to submit the reminder again after granting.
     */
    private void addCalendarReminder(String time, String content) {
        if (XXPermissions.isGranted(this, Permission.WRITE_CALENDAR)) {
            saveReminder(time, content);
        } else {
            showCalendarPermissionDialog();
        }
    }

    /**
     * Asks for confirmation first. On confirm, it skips numbers that BlackListDao already holds,
     * and otherwise inserts an entry with a random UUID id, the phone number, and the track name
     * as its mark.
     */
    private void addToBlacklist() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(RecordDetailActivity.this);
        builder.setMessage("是否确认将该号码添加到黑名单？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                BlackListDao blackListDao = new BlackListDao(RecordDetailActivity.this);
                if (blackListDao.existsByPhone(phoneInfo.getPhoneNumber())) {
                    ToastUtils.createWarningToast(RecordDetailActivity.this, "该号码已经加入黑名单！", Toast.LENGTH_SHORT, true).show();
                } else {
                    BlackListInfo blackListInfo = new BlackListInfo();
                    blackListInfo.setBlackId(UUID.randomUUID().toString());
                    blackListInfo.setPhoneNumber(phoneInfo.getPhoneNumber());
                    blackListInfo.setMark(trackInfo.getTrackName());
                    blackListDao.insertBlackItem(blackListInfo);
                    ToastUtils.createSuccessToast(RecordDetailActivity.this, "黑名单添加成功！", Toast.LENGTH_SHORT, true).show();
                }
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
     * Tries to match this record to an entry in the device call log, using the phone number and
     * the stored callEnd, through RecentCallActivity.findMatchingCall. A null or empty result
     * shows a toast and clears the "Status" preference. A match asks the user to confirm it. Any
     * exception, including missing call-log permission, ends in an error toast.
     */
    private void findRecentCall() {
        try {
            final HashMap recentMap = (HashMap) RecentCallActivity.findMatchingCall(RecordDetailActivity.this, phoneInfo.getPhoneNumber(), callInfo.getCallEnd());
            if (recentMap != null) {
                if (recentMap.isEmpty()) {
                    ToastUtils.createInfoToast(RecordDetailActivity.this, "没有发现该号码的通话记录！", Toast.LENGTH_LONG, true).show();
                    CallRecordStore.setStringPref(RecordDetailActivity.this, "Status", "");
                } else {
                    // The map's "date" and "duration" entries are cast to String. applyRecentCall
                    // relies on the same keys plus "callStatus" and "sim".
                    String recentDateString = ((String) recentMap.get("date")).toString();
                    recentDateString = PhoneUtils.formatMonthDayTimeStr(recentDateString);
                    String recentLengthString = ((String) recentMap.get("duration")).toString();
                    int seconds = PhoneUtils.roundToInt(recentLengthString);
                    // formatMillis takes milliseconds, so a duration of "37" becomes 37 s and
                    // then 37000 ms.
                    recentLengthString = PhoneUtils.formatMillis(seconds * 1000);
                    final MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(RecordDetailActivity.this);
                    builder.setMessage("APP被异常关闭了，现在修复下外呼记录\n是在 " + recentDateString + "拨打的，通话时长为" + recentLengthString + "秒的这条通话吗？");
                    builder.setMultiLineMessage(true);
                    // Wraps the matched map in a RecentCallItem so that this path and the
                    // request-406 path both go through applyRecentCall.
                    builder.setPositiveButton("是这通电话", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RecentCallItem recentCallItem = new RecentCallItem();
                            recentCallItem.setData(recentMap);
                            applyRecentCall(recentCallItem);
                        }
                    });
                    // Lets the user pick another call from the full list instead. The choice
                    // returns under request code 406 and is confirmed again there.
                    builder.setNegativeButton("不是这通电话", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(RecordDetailActivity.this, RecentCallActivity.class);
                            intent.putExtra("PhoneNumber", phoneInfo.getPhoneNumber());
                            intent.putExtra("CallTime", phoneInfo.getCallEnd());
                            startActivityForResult(intent, 406);
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            } else {
                CallRecordStore.setStringPref(RecordDetailActivity.this, "Status", "");
                ToastUtils.createInfoToast(RecordDetailActivity.this, "没有发现该号码的通话记录！", Toast.LENGTH_LONG, true).show();
            }
        } catch (Exception ignored) {
            ToastUtils.createErrorToast(RecordDetailActivity.this, "读取通话记录失败，请确认已授权！", Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * After confirmation, removes the device calendar event (its stored id is converted with
     * roundToInt), hides the section, and deletes the appointment row by its own id. The calendar
     * delete is not checked before the row is removed.
     */
    private void deleteReminder() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(RecordDetailActivity.this);
        builder.setMessage("是否确认删除该回访提醒记录？");
        builder.setPositiveButton("确定删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The event id is stored as a String in Appointment, which is why it is converted
                // back to an int here.
                CalendarHelper.deleteEvent(RecordDetailActivity.this, PhoneUtils.roundToInt(appointInfo.getEventId()));
                layAppointment.setVisibility(View.GONE);
                appointmentDao.deleteAppointment(appointInfo.getAppointmentId());
                ToastUtils.createSuccessToast(RecordDetailActivity.this, "回访提醒已删除！", Toast.LENGTH_SHORT, true).show();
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

    private void openHistory() {
        Intent intent = new Intent(RecordDetailActivity.this, HistoryActivity.class);
        intent.putExtra("PhoneNumber", phoneInfo.getPhoneNumber());
        intent.putExtra("PhoneId", phoneInfo.getPhoneId());
        startActivity(intent);
    }

    /**
     * Uses XXPermissions to request WRITE_CALENDAR. When it is granted, the user is asked to
     * re-enter the reminder, because the pending submission was not kept. When it is denied,
     * "Never" or "False" is stored under the "Calendar" setting, and showCalendarPermissionDialog
     * later reads that value to choose its route.
     */
    private void requestCalendarPermission() {
        XXPermissions.with(this)
                .permission(Permission.WRITE_CALENDAR)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            ToastUtils.createWarningToast(RecordDetailActivity.this, "请重新填写预约回访提醒试试！", Toast.LENGTH_LONG, true).show();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            SettingsStore.putString(RecordDetailActivity.this, "Calendar", "Never");
                        } else {
                            SettingsStore.putString(RecordDetailActivity.this, "Calendar", "False");
                        }
                        showCalendarDenied();
                    }
                });
    }
    /**
     * Wires every control. It must run after bindViews, because it dereferences the bound views
     * immediately. The DAO fields are created later in onCreate, but the handlers only reach them
     * when invoked, after the first reload.
     */
    private void setupListeners() {
        if (!forCrm) {
            final View decorView = getWindow().getDecorView();
            // Detects the soft keyboard by comparing the visible window frame with the root
            // height. For example, with a root of 2000 px and a visible bottom of 1200 px, the 800
            // px gap exceeds the 300 px threshold, so fabSave shows with bottomMargin 810.
            getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect rect = new Rect();
                    decorView.getWindowVisibleDisplayFrame(rect);
                    int screenHeight = decorView.getRootView().getHeight();
                    int keypadHeight = screenHeight - rect.bottom;
                    // Keep the floating save button above the soft keyboard while it is open
                    if (keypadHeight > screenHeight * 0.15) {
                        fabSave.setVisibility(View.VISIBLE);
                        // The cast assumes fabSave sits inside a ConstraintLayout. Any other
                        // parent would throw ClassCastException here on every layout pass.
                        ViewGroup.MarginLayoutParams layoutParams = (ConstraintLayout.LayoutParams) fabSave.getLayoutParams();
                        layoutParams.bottomMargin = keypadHeight + 10;
                        fabSave.setLayoutParams(layoutParams);
                    } else {
                        // INVISIBLE rather than GONE keeps the button's space in the layout while
                        // the keyboard is closed.
                        fabSave.setVisibility(View.INVISIBLE);
                    }
                }
            });
            fabSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneUtils.isNotFastClick()) {
                        saveRecord();
                    }
                }
            });
        }
        // Pull-to-refresh reloads without the blocking dialog. refreshUi calls finishRefresh to
        // end the spinner when the data is painted.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout layout) {
                reloadData(false);
            }
        });
        // The top-left back control and the system back key both go through confirmExitSave, so
        // unsaved edits are checked either way.
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExitSave();
            }
        });
        // Without this branch, layRight keeps its layout visibility and gets no click handler.
        if (!fromReadOnly) {
            layRight.setVisibility(View.VISIBLE);
            layRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneUtils.isNotFastClick()) {
                        new RecordDetailPopup(v, openConfig).show();
                    }
                }
            });
        }
        // Built once per activity. Its callback routes every submitted time and text through the
        // calendar permission check.
        dataPickerPopup = new DatePickerPopup(this);
        dataPickerPopup.initialize();
        dataPickerPopup.setCallback(new DatePickerPopup.OnSubmitListener() {
            @Override
            public void onSubmit(String time, String content) {
                addCalendarReminder(time, content);
            }
        });
        findViewById(R.id.tvAppointmentDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    deleteReminder();
                }
            }
        });
        findViewById(R.id.ivPersonInfoEdit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    openPersonInfo();
                }
            }
        });
        findViewById(R.id.ivPersonInfoHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(RecordDetailActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_persion_info);
                    RecordDetailActivity.this.startActivity(intent);
                }
            }
        });
        // Manual trigger of the same call-log repair flow that onStart can run automatically.
        // layRepair is visible only for status "5" calls.
        btnRepair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    findRecentCall();
                }
            }
        });
        tvPhoneNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    try {
                        // Numbers containing "****" are masked and are not copied.
                        if (!phoneInfo.getPhoneNumber().contains("****")) {
                            ClipboardManager cmb = (ClipboardManager) RecordDetailActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                            cmb.setPrimaryClip(ClipData.newPlainText("手机号码", phoneInfo.getPhoneNumber()));
                            ToastUtils.createSuccessToast(RecordDetailActivity.this, "号码已复制！", Toast.LENGTH_SHORT, true).show();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });
        // Cycles the stored playback speed 1.0, 1.5, 2.0 and back to 1.0, updates the label, then
        // calls player.play(). Any other stored value restarts the cycle at 1.0.
        tvSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    float currentSpeed = LoginPrefs.getPlaySpeed(RecordDetailActivity.this);
                    float nextSpeed;
                    // Cycle through 1.0 -> 1.5 -> 2.0 -> 1.0
                    if (currentSpeed == 1.0F) {
                        nextSpeed = 1.5F;
                    } else if (currentSpeed == 1.5F) {
                        nextSpeed = 2.0F;
                    } else {
                        nextSpeed = 1.0F;
                    }
                    LoginPrefs.setPlaySpeed(RecordDetailActivity.this, nextSpeed);
                    updateSpeedText(nextSpeed);
                    player.play();
                }
            }
        });
        // Copies the recording into the "电销电话/录音分享" folder on external storage and opens it with
        // FileOpener. A source "abc.m4a" for number P becomes "P.m4a", or "P[L拨打].m4a" when logged
        // in as L. An existing file of that name is deleted first.
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick() && PhoneUtils.fileExists(callInfo.getRecordPath())) {
                    try {
                        File source = new File(callInfo.getRecordPath());
                        String fileName = source.getName();
                        String shareFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话/录音分享";
                        File shareFileDir = new File(shareFilePath);
                        if (!shareFileDir.exists()) {
                            shareFileDir.mkdirs();
                        }
                        String newSubject = phoneInfo.getPhoneNumber();
                        if (LoginPrefs.getHasLogin(RecordDetailActivity.this).booleanValue()) {
                            newSubject = phoneInfo.getPhoneNumber() + "[" + LoginPrefs.getPhoneNumber(RecordDetailActivity.this) + "拨打]";
                        }
                        // Takes the text after the last dot as the extension. A name without a dot
                        // yields the whole name, because lastIndexOf returns -1 and substring(0)
                        // keeps everything.
                        String phoneType = fileName.substring(fileName.lastIndexOf(".") + 1);
                        shareFilePath = shareFilePath + "/" + newSubject + "." + phoneType;
                        File newFile = new File(shareFilePath);
                        if (newFile.exists()) {
                            newFile.delete();
                        }
                        DatabaseUpgrader.copyFile(callInfo.getRecordPath(), shareFilePath);
                        File copyFile = new File(shareFilePath);
                        FileOpener.openFile(RecordDetailActivity.this, copyFile);
                    } catch (IOException ignored) {
                        ToastUtils.createWarningToast(RecordDetailActivity.this, "录音文件分享失败", Toast.LENGTH_SHORT, true).show();
                    }
                }
            }
        });
        // In list mode with a single entry, navigation is disabled and the toolbar hidden. With
        // more entries, the back and next buttons step through phoneIdList and wrap around at both
        // ends.
        if (recordMode.equals("LIST")) {
            if (phoneIdList.size() == 1) {
                btnBack.setEnabled(false);
                btnNext.setEnabled(false);
                layTool.setVisibility(View.GONE);
            } else {
                btnBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PhoneUtils.isNotFastClick()) {
                            // Before moving, the current edits are compared with the loaded values
                            // exactly as in confirmExitSave. If they differ, they are saved on
                            // this thread, without confirmation.
                            String tagIdOLD = phoneInfo.getTagsId();
                            String tagIdsBef = TextUtils.join(",", otherTagIdList);
                            // The joined ids get a leading comma only when the stored value has
                            // one, so ["a","b"] matches a stored "a,b". An empty list stays "" and
                            // matches an empty stored value.
                            if (!tagIdsBef.isEmpty() && !tagIdsBef.startsWith(",") && phoneInfo.getOtherTags().startsWith(",")) {
                                tagIdsBef = "," + tagIdsBef;
                            }
                            if (!etContent.getText().toString().equals(callInfo.getCallLog()) ||
                                    !tvTagsId.getText().toString().equals(tagIdOLD) ||
                                    !etMark.getText().toString().equals(phoneInfo.getMark()) ||
                                    !tagIdsBef.equals(phoneInfo.getOtherTags())
                            ) {
                                saveRecordInBackground();
                            }
                            // Steps backwards and wraps. With five entries, index 0 moves to 4,
                            // and any other index is decremented.
                            if (CallRecordStore.getDetailCallIndex(RecordDetailActivity.this) == 0) {
                                CallRecordStore.setDetailCallIndex(RecordDetailActivity.this, phoneIdList.size() - 1);
                            } else {
                                CallRecordStore.decrementDetailCallIndex(RecordDetailActivity.this);
                            }
                            phoneId = phoneIdList.get(CallRecordStore.getDetailCallIndex(RecordDetailActivity.this));
                            // When callIdList is non-null but empty, callId keeps its previous
                            // value rather than being cleared.
                            if (callIdList != null) {
                                if (callIdList.size() > 0) {
                                    callId = callIdList.get(CallRecordStore.getDetailCallIndex(RecordDetailActivity.this));
                                }
                            } else {
                                callId = null;
                            }
                            // Releases the current player before reloading, because
                            // refreshSoundSection builds a new one for the next record.
                            try {
                                if (player != null) {
                                    player.release();
                                }
                            } catch (Exception e) {
                            }
                            // Reloads with the loading dialog. refreshViews then rewrites the
                            // "n/size" index label from the updated CallRecordStore index.
                            reloadData(true);
                        } else {
                            ToastUtils.createInfoToast(RecordDetailActivity.this, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                        }
                    }
                });
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (PhoneUtils.isNotFastClick()) {
                            String tagIdOLD = phoneInfo.getTagsId();
                            String tagIdsBef = TextUtils.join(",", otherTagIdList);
                            if (!tagIdsBef.isEmpty() && !tagIdsBef.startsWith(",") && phoneInfo.getOtherTags().startsWith(",")) {
                                tagIdsBef = "," + tagIdsBef;
                            }
                            if (!etContent.getText().toString().equals(callInfo.getCallLog()) ||
                                    !tvTagsId.getText().toString().equals(tagIdOLD) ||
                                    !etMark.getText().toString().equals(phoneInfo.getMark()) ||
                                    !tagIdsBef.equals(phoneInfo.getOtherTags())
                            ) {
                                saveRecordInBackground();
                            }
                            // Steps forwards and wraps. With five entries, index 4 moves to 0, and
                            // any other index is incremented.
                            if (CallRecordStore.getDetailCallIndex(RecordDetailActivity.this) == phoneIdList.size() - 1) {
                                CallRecordStore.setDetailCallIndex(RecordDetailActivity.this, 0);
                            } else {
                                CallRecordStore.incrementDetailCallIndex(RecordDetailActivity.this);
                            }
                            phoneId = phoneIdList.get(CallRecordStore.getDetailCallIndex(RecordDetailActivity.this));
                            if (callIdList != null) {
                                if (callIdList.size() > 0) {
                                    callId = callIdList.get(CallRecordStore.getDetailCallIndex(RecordDetailActivity.this));
                                }
                            } else {
                                callId = null;
                            }
                            try {
                                if (player != null) {
                                    player.release();
                                }
                            } catch (Exception e) {
                            }
                            reloadData(true);
                        } else {
                            ToastUtils.createInfoToast(RecordDetailActivity.this, "请慢一点！", Toast.LENGTH_SHORT, true).show();
                        }
                    }
                });
            }
        }
        findViewById(R.id.ivToolClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layTool.setVisibility(View.GONE);
            }
        });
        fabCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    startSimCall();
                }
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    saveRecord();
                }
            }
        });
        // Passes both the name view and the hidden id view to the picker. The dirty checks and
        // saveRecordInBackground compare and save the text of tvTagsId, not the visible name.
        tvTags.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickerDialogs.showSingleSelect(RecordDetailActivity.this, tagList, tvTags, tvTagsId, "请选择意向标签：", false, true);
            }
        });
        // Picks a canned summary phrase. onActivityResult (request 300) sets or appends it to the
        // call content.
        tvQuickList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(RecordDetailActivity.this, ChoiceQuickActivity.class);
                    intent.putExtra("Type", "TypeCall");
                    startActivityForResult(intent, 300);
                }
            }
        });
        // The other-tags picker opens only outside CRM mode, either from the section itself or
        // from any label in it.
        if (!forCrm) {
            layOtherTags.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneUtils.isNotFastClick()) {
                        openTagPicker();
                    }
                }
            });
            labelsOther.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
                @Override
                public void onLabelClick(TextView label, Object data, int position) {
                    if (PhoneUtils.isNotFastClick()) {
                        openTagPicker();
                    }
                }
            });
        }
        // Lets the user attach a recording file to this outgoing call. The picker gets the call
        // end time and number, and returns only a path under request code 400.
        tvAddSound.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(RecordDetailActivity.this, RecentSoundActivity.class);
                    intent.putExtra("IsCallIn", false);
                    intent.putExtra("OnlyPath", true);
                    intent.putExtra("CallTime", callInfo.getCallEnd());
                    intent.putExtra("CallNumber", phoneInfo.getPhoneNumber());
                    startActivityForResult(intent, 400);
                }
            }
        });
    }

    /**
     * Runs on the thread started by startSaveSound. It stores the path on the in-memory call and,
     * when the call has zero length and the path is non-empty, derives its end time from the
     * file's modification time and its length from the media duration.
     */
    private void saveSoundPath(String resultPath) {
        PhoneUtils.setDataChangedResult(RecordDetailActivity.this);
        callInfo.setRecordPath(resultPath);
        if (callInfo.getCallLen() == 0 && !resultPath.isEmpty()) {
            callInfo.setCallEnd(PhoneUtils.formatFileModified(new File(resultPath)));
            try {
                // If reading the duration throws IOException, the call keeps length 0 while its
                // end time has already been replaced.
                callInfo.setCallLen(PhoneUtils.getMediaDurationSeconds(resultPath));
            } catch (IOException ignored) {
            }
        }
        callDao.updateCall(callInfo);
        // The reload and toast touch views, so they are posted to the UI thread after the database
        // update finishes.
        runOnUiThread(() -> {
            reloadData(true);
            ToastUtils.createSuccessToast(RecordDetailActivity.this, "录音设置成功！", Toast.LENGTH_SHORT, true).show();
        });
    }

    /**
     * Runs off the UI thread. willingDate and the phone type default are set only when the intent
     * tag actually changed. Mark, other tags and call content are written every time.
     */
    private void saveRecordInBackground() {
        PhoneUtils.setDataChangedResult(RecordDetailActivity.this);
        // Reads the intent tag id currently held in tvTagsId and compares it with the stored one.
        String tagIdOLD = tvTagsId.getText().toString();
        phoneInfo.setMark(etMark.getText().toString());
        if (!tagIdOLD.equals(phoneInfo.getTagsId())) {
            phoneInfo.setTagsId(tagIdOLD);
            phoneInfo.setWillingDate(PhoneUtils.getNowDateTime());
            if (phoneInfo.getPhoneType().isEmpty()) {
                phoneInfo.setPhoneType("7");
            }
        }
        // Joining the list gives the comma string that refreshViews later splits again. For
        // example, ["a","b"] is stored as "a,b".
        phoneInfo.setOtherTags(TextUtils.join(",", otherTagIdList));
        // Writes the phone row first, then asks trackDao to refresh willing totals for the phone's
        // track id.
        trackPhoneDao.updatePhoneTag(phoneInfo, true);
        trackDao.refreshWillingTotal(phoneInfo.getTrackId());
        // The call log is written only when a call is loaded.
        if (callInfo != null) {
            callInfo.setCallLog(etContent.getText().toString());
            callDao.updateCall(callInfo);
        }
        // This method runs on worker threads, so the success toast is posted to the UI thread.
        runOnUiThread(() -> ToastUtils.createSuccessToast(RecordDetailActivity.this, "数据保存成功！", Toast.LENGTH_SHORT, true).show());
    }

    /**
     * The dialog is optional. refreshUi dismisses it whenever loading completes, and the dismissal
     * is guarded for the case where it was never shown.
     */
    private void reloadData(boolean showDialog) {
        if (showDialog) {
            loadingDialog.show();
        }
        new Thread(() -> loadRecordInBackground()).start();
    }

    /**
     * Runs on a worker thread and replaces the shared model fields one after another. The UI reads
     * them only after runOnUiThread posts refreshUi, so reads that happen before the post
     * completes may see partly replaced fields.
     */
    private void loadRecordInBackground() {
        phoneInfo = trackPhoneDao.findPhone(phoneId);
        // A null tag id gives an empty TagInfo, so refreshViews still has an object. A non-null id
        // takes whatever getTrackTag returns, which refreshViews also checks for null.
        if (phoneInfo.getTagsId() != null) {
            tagInfo = trackTagDao.getTrackTag(phoneInfo.getTagsId());
        } else {
            tagInfo = new TagInfo();
        }
        trackInfo = trackDao.getTrack(phoneInfo.getTrackId());
        // Chooses the call to show. An explicit callId wins. Without one, a non-empty lastCallId
        // is used. Otherwise the phone's latest call is loaded.
        if (callId == null) {
            if (phoneInfo.getLastCallId().isEmpty()) {
                callInfo = callDao.getLatestCallByPhone(phoneId);
            } else {
                callInfo = callDao.getCallById(phoneInfo.getLastCallId());
            }
        } else {
            callInfo = callDao.getCallById(callId);
        }
        // These calls fill tagList and userInfoList in place on the worker thread, rather than
        // returning new lists.
        trackTagDao.loadActiveGroup1Tags(tagList);
        dbCaseDataDao.loadCharValues(userInfoList, phoneInfo.getTrackId(), phoneInfo.getPhoneId());
        appointInfo = appointmentDao.findByTrackAndPhone(phoneInfo.getTrackId(), phoneInfo.getPhoneId());
        runOnUiThread(() -> refreshUi());
    }

    /**
     * Paints the loaded data. refreshViews must run before refreshSoundSection, because the sound
     * section reads tvRecordLength's visibility, which refreshViews sets for connected calls
     * (status "1").
     */
    private void refreshUi() {
        // Without a call id there is no call to play or share, so those controls are
        // hidden.
        if (callInfo.getCallId() == null) {
            findViewById(R.id.layPlay).setVisibility(View.GONE);
            findViewById(R.id.btnShare).setVisibility(View.GONE);
        }
        refreshViews();
        refreshSoundSection();
        showUserInfo();
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        refreshLayout.finishRefresh();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_detail);
        Intent intent = getIntent();
        // Defaults to 0. In "LIST" mode it indexes both phoneIdList and callIdList, and it is
        // stored in CallRecordStore for every mode.
        int recordIndex = intent.getIntExtra("Index", 0);
        phoneIdList = intent.getStringArrayListExtra("PhoneIdList");
        callIdList = intent.getStringArrayListExtra("CallIdList");
        phoneId = intent.getStringExtra("PhoneId");
        callId = intent.getStringExtra("CallId");
        recordMode = intent.getStringExtra("RecordMode");
        getRecentCall = intent.getBooleanExtra("RecordGetRecent", false);
        forCrm = intent.getBooleanExtra("RecordForCrm", false);
        fromReadOnly = intent.getBooleanExtra("FromReadOnly", false);
        // A missing or empty PhoneIdList in "LIST" mode, or a missing PhoneId in "SINGLE" mode,
        // shows an error dialog and returns before any view binding or loading. The dialog's only
        // button finishes the activity.
        if (recordMode.equals("LIST")) {
            if (phoneIdList == null || phoneIdList.size() == 0) {
                showInvalidDataError();
                return;
            }
            phoneId = phoneIdList.get(recordIndex);
            // A null CallIdList clears callId. A non-empty list supplies the call at the same
            // index. An empty list leaves the "CallId" extra's value in place.
            if (callIdList != null) {
                if (callIdList.size() > 0) {
                    callId = callIdList.get(recordIndex);
                }
            } else {
                callId = null;
            }
        } else if (recordMode.equals("SINGLE")) {
            if (phoneId == null) {
                showInvalidDataError();
                return;
            }
        }
        // CallRecordStore holds the current list position. List navigation and the "n/size" label
        // both read it from there rather than from a field.
        CallRecordStore.setDetailCallIndex(RecordDetailActivity.this, recordIndex);
        soundOpen = getSharedPreferences("SysConfig", Context.MODE_PRIVATE).getBoolean("soundOpen", false);
        // Order matters: views are bound before listeners use them, and read-only adjustments run
        // after setupListeners so they override visibilities set there.
        bindViews();
        setupListeners();
        applyReadOnlyMode();
        // The loading dialog cannot be cancelled by the user. Only refreshUi dismisses it.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setMessageResId(R.string.label_loading);
        loadingDialog = builder.create();
        loadingDialog.setCancelable(false);
        // The DAOs are created just before the first reloadData, which is the first code that uses
        // them.
        trackDao = new TrackDao(RecordDetailActivity.this);
        trackPhoneDao = new TrackPhoneDao(RecordDetailActivity.this);
        trackTagDao = new TrackTagDao(RecordDetailActivity.this);
        callDao = new CallDao(RecordDetailActivity.this);
        dbCaseDataDao = new DbCaseDataDao(RecordDetailActivity.this);
        appointmentDao = new AppointmentDao(RecordDetailActivity.this);
        reloadData(true);
        // First-run guide in two steps, each shown once per label through setShowCounts(1). The
        // top-menu highlight appears first, and its onRemoved callback shows the tag-field
        // highlight.
        GuideBuilder.newInstance(RecordDetailActivity.this).setLabel("guide_detail_top")
                .setShowCounts(1)
                .setListener(new GuideListener() {
                    @Override
                    public void onShowed(Controller controller) {
                    }

                    @Override
                    public void onRemoved(Controller controller) {
                        // 打开下一页
                        GuideBuilder.newInstance(RecordDetailActivity.this)
                                .setLabel("guide_detail_tags")
                                .setShowCounts(1)
                                .addHighlight(
                                        HighlightBuilder.newBuilder()
                                                .setHighlight(tvTags, HighlightOptions.HighlightShape.RECTANGLE, null)
                                                .setLayout(R.layout.view_guide_detail_tags))
                                .show();
                    }
                })
                .addHighlight(
                        HighlightBuilder.newBuilder()
                                .setHighlight(layRight, HighlightOptions.HighlightShape.CIRCLE, null)
                                .setLayout(R.layout.view_guide_detail_top))
                .show();
    }

    /**
     * Non-cancelable in effect, because its only button both dismisses and finishes the activity,
     * so the invalid screen is never used.
     */
    private void showInvalidDataError() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(RecordDetailActivity.this);
        builder.setMessage("传入数据异常！");
        builder.setPositiveButton("退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                RecordDetailActivity.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Looks up every view once. fabSave starts GONE, and the keyboard listener switches it between
     * VISIBLE and INVISIBLE afterwards.
     */
    private void bindViews() {
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.detail_title);
        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout.setEnableHeaderTranslationContent(true);
        layRight = findViewById(R.id.layRight);
        tvCallStatus = findViewById(R.id.tvCallStatus);
        tvPhoneNumber = findViewById(R.id.tvPhoneNumber);
        tvPhoneRegion = findViewById(R.id.tvPhoneRegion);
        tvPhonePrefix = findViewById(R.id.tvPhonePrefix);
        tvName = findViewById(R.id.tvName);
        tvCallTime = findViewById(R.id.tvCallTime);
        tvCallTimeLabel = findViewById(R.id.tvCallTimeLabel);
        tvFrom = findViewById(R.id.tvFrom);
        tvTaskName = findViewById(R.id.tvTaskName);
        tvTaskNameTitle = findViewById(R.id.tvTaskNameTitle);
        tvRecordLength = findViewById(R.id.tvRecordLength);
        tvAddSound = findViewById(R.id.tvAddSound);
        tvDurationNow = findViewById(R.id.tvDurationNow);
        tvUrlError = findViewById(R.id.tvUrlError);
        tvDurationAll = findViewById(R.id.tvDurationAll);
        seekBarPlay = findViewById(R.id.seekBarPlay);
        ivPlay = findViewById(R.id.ivPlay);
        tvSpeed = findViewById(R.id.tvSpeed);
        tvTags = findViewById(R.id.tvTags);
        tvTagsId = findViewById(R.id.tvTagsId);
        tvQuickList = findViewById(R.id.tvQuickList);
        etContent = findViewById(R.id.etContent);
        tvHistoryLog = findViewById(R.id.tvHistoryLog);
        etMark = findViewById(R.id.etMark);
        layAppointment = findViewById(R.id.layAppointment);
        tvAppointment = findViewById(R.id.tvAppointment);
        tvAppointmentTime = findViewById(R.id.tvAppointmentTime);
        layUserInfo = findViewById(R.id.layUserInfo);
        layInfoHead = findViewById(R.id.layInfoHead);
        layTool = findViewById(R.id.layTool);
        listIndexPositionTextView = findViewById(R.id.tvListIndex);
        btnBack = findViewById(R.id.btnBack);
        btnNext = findViewById(R.id.btnNext);
        fabCall = findViewById(R.id.fabCall);
        laySave = findViewById(R.id.laySave);
        layRepair = findViewById(R.id.layRepair);
        btnRepair = findViewById(R.id.btnRepair);
        fabSave = findViewById(R.id.fabSave);
        labelsOther = findViewById(R.id.labelsOther);
        layOtherTags = findViewById(R.id.layOtherTags);
        fabSave.setVisibility(View.GONE);
    }

    /**
     * "SINGLE" mode hides the list toolbar. forCrm hides the save, help, call and
     * appointment-delete controls and disables editing of the content, mark, tags and recording.
     */
    private void applyReadOnlyMode() {
        if (recordMode.equals("SINGLE")) {
            layTool.setVisibility(View.GONE);
        }
        if (forCrm) {
            laySave.setVisibility(View.GONE);
            findViewById(R.id.ivPersonInfoHelp).setVisibility(View.GONE);
            findViewById(R.id.fabCall).setVisibility(View.GONE);
            findViewById(R.id.tvAppointmentDelete).setVisibility(View.GONE);
            etContent.setEnabled(false);
            etMark.setEnabled(false);
            tvQuickList.setVisibility(View.GONE);
            tvTags.setEnabled(false);
            tvAddSound.setEnabled(false);
        }
    }

    /**
     * Any non-empty recording path counts as having a recording, even when the file is missing. In
     * that case the play section stays visible with the error text, hidden playback controls and a
     * disabled play icon. Without a path, the add link appears only when tvRecordLength is visible
     * and soundOpen is true.
     */
    private void refreshSoundSection() {
        tvSpeed.setVisibility(View.GONE);
        findViewById(R.id.btnShare).setVisibility(View.GONE);
        boolean soundExists = false;
        String soundPath = callInfo.getRecordPath();
        if (soundPath != null && !soundPath.isEmpty()) {
            if (PhoneUtils.fileExists(soundPath)) {
                tvUrlError.setText("");
            } else {
                tvUrlError.setText("本地录音文件不存在");
            }
            soundExists = true;
        }
        if (soundExists) {
            tvAddSound.setVisibility(View.GONE);
            findViewById(R.id.layPlay).setVisibility(View.VISIBLE);
            // An empty error text means the file exists. The previous player is released before a
            // new AudioPlayerController is bound to the seek bar, time labels and play button.
            if (tvUrlError.getText().toString().isEmpty()) {
                try {
                    if (player != null) {
                        player.release();
                    }
                } catch (Exception ignored) {
                }
                player = new AudioPlayerController(RecordDetailActivity.this, soundPath, seekBarPlay, tvDurationNow, tvDurationAll, ivPlay);
                seekBarPlay.setVisibility(View.VISIBLE);
                tvDurationNow.setVisibility(View.VISIBLE);
                tvDurationAll.setVisibility(View.VISIBLE);
                tvSpeed.setVisibility(View.VISIBLE);
                findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
            } else {
                seekBarPlay.setVisibility(View.GONE);
                tvDurationNow.setVisibility(View.GONE);
                tvDurationAll.setVisibility(View.GONE);
                tvSpeed.setVisibility(View.GONE);
                ivPlay.setEnabled(false);
                ivPlay.setImageResource(R.mipmap.player_disable);
            }
        } else {
            findViewById(R.id.layPlay).setVisibility(View.GONE);
            tvSpeed.setVisibility(View.GONE);
            // tvRecordLength is made visible by refreshViews only for connected calls, so the add
            // link can appear only for calls of that status.
            if (tvRecordLength.getVisibility() == View.VISIBLE) {
                if (soundOpen) {
                    tvAddSound.setVisibility(View.VISIBLE);
                } else {
                    tvAddSound.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Opens the customer field editor. Request 302 reloads only when that screen reports
     * "DataChanged" as "Y".
     */
    private void openPersonInfo() {
        Intent intent = new Intent(RecordDetailActivity.this, PersonInfoActivity.class);
        intent.putExtra("PhoneId", phoneId);
        intent.putExtra("TrackId", phoneInfo.getTrackId());
        startActivityForResult(intent, 302);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // All request codes read their data through this Bundle. Each branch checks it for null,
        // except 303, which reloads regardless of result or data.
        Bundle bundle = PhoneUtils.getIntentExtras(data);
        if (requestCode == 302) {
            // Reports the change onwards through setDataChangedResult before reloading, so the
            // screen that opened this one can also refresh.
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                PhoneUtils.setDataChangedResult(this);
                reloadData(true);
            }
        } else if (requestCode == 303) {
            reloadData(false);
        } else if (requestCode == 300) {
            if (bundle != null && bundle.containsKey("ResultChoice")) {
                // Blank or whitespace-only content is replaced by the chosen phrase. Otherwise the
                // phrase is appended after a full-width comma.
                if (etContent.getText().toString().trim().isEmpty()) {
                    etContent.setText(bundle.getString("ResultChoice"));
                } else {
                    etContent.append("，" + bundle.getString("ResultChoice"));
                }
            }
        } else if (requestCode == 406) {
            // The call picked in the full list is confirmed once more with its date and formatted
            // duration, then passed to applyRecentCall, as in the automatic repair path.
            if (bundle != null && bundle.containsKey("ResultRecent")) {
                final RecentCallItem recentCallItem = (RecentCallItem) bundle.get("ResultRecent");
                String recentDateString = ((String) recentCallItem.getData().get("date")).toString();
                recentDateString = PhoneUtils.formatMonthDayTimeStr(recentDateString);
                String recentLengthString = ((String) recentCallItem.getData().get("duration")).toString();
                int seconds = PhoneUtils.roundToInt(recentLengthString);
                recentLengthString = PhoneUtils.formatMillis(seconds * 1000);
                final MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(RecordDetailActivity.this);
                builder.setMessage("确认绑定 " + recentDateString + "拨打的，通话时长为" + recentLengthString + "秒的这条通话吗？");
                builder.setMultiLineMessage(true);
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        applyRecentCall(recentCallItem);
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
        } else if (requestCode == 505) {
            // Replaces the working tag lists and labels only. Nothing is saved until
            // saveRecordInBackground runs, and the dirty checks then see the difference.
            if (bundle != null && bundle.containsKey("ReturnTagIdList")) {
                otherTagIdList = bundle.getStringArrayList("ReturnTagIdList");
                otherTagNameList = bundle.getStringArrayList("ReturnTagNameList");
                labelsOther.setLabels(otherTagNameList);
            }
        } else if (requestCode == 400) {
            // The chosen path is saved on a worker thread, which then reloads the screen.
            if (bundle != null && bundle.containsKey("ResultPath")) {
                startSaveSound(bundle.getString("ResultPath"));
            }
        }
    }

    /**
     * Builds a one-minute calendar event starting at the chosen time, titled with the phone number
     * and, when non-empty, the customer name in parentheses. The id returned by insertEvent is
     * stored as the appointment's event id, which deleteReminder uses later.
     */
    private void saveReminder(String datetime, String remark) {
        String title = "回访提醒 - " + phoneInfo.getPhoneNumber();
        if (!phoneInfo.getCustomerName().equals("")) {
            title += "(" + phoneInfo.getCustomerName() + ")";
        }
        // Start and end are computed from the same parse, so the end is always exactly 60000 ms
        // after the start.
        CalendarEvent event = new CalendarEvent(title, remark, "", PhoneUtils.parseToMillis(datetime), PhoneUtils.parseToMillis(datetime) + 60000L, 0, null);
        long result = CalendarHelper.insertEvent(RecordDetailActivity.this, event);
        // insertEvent returns -1 or -2 on failure. In that case no appointment is stored and nothing
        // is shown.
        if (result != -1 && result != -2) {
            appointInfo = new Appointment();
            appointInfo.setAppointmentId(UUID.randomUUID().toString());
            appointInfo.setEventId(String.valueOf(result));
            appointInfo.setNoticeTime(datetime);
            appointInfo.setContent(remark);
            appointInfo.setTrackId(phoneInfo.getTrackId());
            appointInfo.setPhoneId(phoneId);
            appointmentDao.insertAppointment(appointInfo);
            tvAppointment.setText(remark);
            tvAppointmentTime.setText(datetime);
            // Reveals the appointment section on the first reminder. A new appointment row is
            // inserted on every successful submit.
            if (layAppointment.getVisibility() == View.GONE) {
                layAppointment.setVisibility(View.VISIBLE);
            }
            ToastUtils.createSuccessToast(RecordDetailActivity.this, "回访提醒已提交，请关注手机提醒！", Toast.LENGTH_SHORT, true).show();
        }
    }

    @Override
    public void onBackPressed() {
        confirmExitSave();
    }

    /**
     * Non-cancelable notice that the reminder cannot be set. It points the user to the in-app
     * permission settings.
     */
    private void showCalendarDenied() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(RecordDetailActivity.this);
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

    private void showCalendarPermissionDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(RecordDetailActivity.this);
        builder.setMessage("请开启日历访问授权，以便我们可以设置预约提醒。");
        builder.setCancelable(false);
        // If the user has chosen never to be asked again ("Never"), a runtime request would not
        // show, so the MyPermission screen opens instead. Otherwise the permission is requested
        // directly.
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (SettingsStore.getString(RecordDetailActivity.this, "Calendar").equals("Never")) {
                    Intent intent = new Intent(RecordDetailActivity.this, MyPermission.class);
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

    /**
     * Compares the four editable values with those last loaded. Only a difference triggers the
     * save prompt. Choosing to save starts saveRecord and keeps the screen open; declining
     * finishes without saving.
     */
    private void confirmExitSave() {
        String tagIdOLD = phoneInfo.getTagsId();
        String tagIdsBef = TextUtils.join(",", otherTagIdList);
        if (!tagIdsBef.isEmpty() && !tagIdsBef.startsWith(",") && phoneInfo.getOtherTags().startsWith(",")) {
            tagIdsBef = "," + tagIdsBef;
        }
        if (!etContent.getText().toString().equals(callInfo.getCallLog()) ||
                !tvTagsId.getText().toString().equals(tagIdOLD) ||
                !etMark.getText().toString().equals(phoneInfo.getMark()) ||
                !tagIdsBef.equals(phoneInfo.getOtherTags())
        ) {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(RecordDetailActivity.this);
            builder.setMessage("退出前是否保存您的修改？");
            builder.setCancelable(false);
            builder.setPositiveButton("保存下", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    saveRecord();
                }
            });
            builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    RecordDetailActivity.this.finish();
                }
            });
            builder.create().show();
        } else {
            finish();
        }
    }

    /**
     * Reloads the phone and its last call from the database rather than using callInfo, then
     * overwrites the call's end time, length, status and SIM with the call-log entry's values.
     * Both rows are written, the "Status" preference is cleared, and the screen reloads.
     */
    private void applyRecentCall(RecentCallItem ResultRecent) {
        CustomerInfo phone = trackPhoneDao.findPhone(phoneId);
        CallRecord call = callDao.getCallById(phone.getLastCallId());
        call.setCallEnd(((String) ResultRecent.getData().get("date")).toString());
        call.setCallLen(PhoneUtils.roundToInt(((String) ResultRecent.getData().get("duration")).toString()));
        call.setCallStatus(((String) ResultRecent.getData().get("callStatus")).toString());
        call.setCallSim(PhoneUtils.roundToInt(((String) ResultRecent.getData().get("sim")).toString()));
        // The call count is tested against the status of the displayed callInfo, not the reloaded
        // call. A displayed status "5" adds one, so "3" becomes "4".
        if (callInfo.getCallStatus().equals("5")) {
            phone.setCallTimes(String.valueOf(PhoneUtils.roundToInt(phone.getCallTimes()) + 1));
        }
        callDao.updateCall(call);
        trackPhoneDao.updatePhone(phone);
        CallRecordStore.setStringPref(RecordDetailActivity.this, "Status", "");
        ToastUtils.createSuccessToast(RecordDetailActivity.this, "通话记录已更新！", Toast.LENGTH_SHORT, true).show();
        PhoneUtils.setDataChangedResult(RecordDetailActivity.this);
        reloadData(false);
    }

    /**
     * Maps the loaded models onto the views. It also rebuilds the other-tag lists from the stored
     * comma strings, which the dirty checks then compare against.
     */
    private void refreshViews() {
        if (recordMode.equals("LIST")) {
            // Shows a 1-based position. With index 2 of ten entries, the label reads "3/10".
            listIndexPositionTextView.setText((CallRecordStore.getDetailCallIndex(RecordDetailActivity.this) + 1) + "/" + phoneIdList.size());
        }
        // The "quick" track id switches the label to a number-source title instead of a lead name.
        if (phoneInfo.getTrackId().equals("quick")) {
            tvTaskNameTitle.setText("号码来源：");
        } else {
            tvTaskNameTitle.setText("线索名称：");
        }
        layRepair.setVisibility(View.GONE);
        etContent.setText(callInfo.getCallLog());
        if (callInfo.getCallId() != null) {
            // Styles the status label and section visibility per call status code. Status "5" also
            // shows the repair button. Codes without a case, such as "6", keep the previous
            // styling.
            switch (callInfo.getCallStatus()) {
                case "0":
                    PhoneUtils.styleNotDialed(RecordDetailActivity.this, tvCallStatus);
                    findViewById(R.id.layMaks).setVisibility(View.GONE);
                    tvCallTime.setText("");
                    findViewById(R.id.layCallLog).setVisibility(View.GONE);
                    break;
                case "1":
                    PhoneUtils.styleConnected(RecordDetailActivity.this, tvCallStatus, callInfo.getCallSim());
                    tvRecordLength.setVisibility(View.VISIBLE);
                    findViewById(R.id.layMaks).setVisibility(View.VISIBLE);
                    break;
                case "2":
                    PhoneUtils.styleNotConnected(RecordDetailActivity.this, tvCallStatus, callInfo.getCallSim());
                    findViewById(R.id.layMaks).setVisibility(View.GONE);
                    break;
                case "3":
                    PhoneUtils.styleCallFailed(RecordDetailActivity.this, tvCallStatus, callInfo.getCallSim());
                    findViewById(R.id.layMaks).setVisibility(View.GONE);
                    break;
                case "4":
                    PhoneUtils.styleBlacklistBlack(RecordDetailActivity.this, tvCallStatus);
                    tvCallTime.setText("");
                    findViewById(R.id.layMaks).setVisibility(View.GONE);
                    break;
                case "5":
                    PhoneUtils.styleDialing(RecordDetailActivity.this, tvCallStatus);
                    findViewById(R.id.layMaks).setVisibility(View.GONE);
                    layRepair.setVisibility(View.VISIBLE);
                    break;
                case "7":
                    PhoneUtils.styleDialCancelled(RecordDetailActivity.this, tvCallStatus);
                    findViewById(R.id.layMaks).setVisibility(View.GONE);
                    tvCallTime.setText("");
                    findViewById(R.id.layCallLog).setVisibility(View.GONE);
                    break;
            }
            // Every status except "0" then fills in the prefix, end time, content and call length,
            // and shows the call-log section. This overrides the time cleared above for codes "4"
            // and "7".
            if (!callInfo.getCallStatus().equals("0")) {
                if (callInfo.getCallPrefix().isEmpty()) {
                    tvPhonePrefix.setText("");
                } else {
                    tvPhonePrefix.setText("拨打前缀：" + callInfo.getCallPrefix());
                }
                tvCallTime.setText(PhoneUtils.formatDateWithLabel(callInfo.getCallEnd()));
                etContent.setText(callInfo.getCallLog());
                tvRecordLength.setText("通话 " + callInfo.getCallLen() + " 秒");
                findViewById(R.id.layCallLog).setVisibility(View.VISIBLE);
            }
            // When the phone has been called more than once (call count not "1"), earlier
            // summaries are loaded. Each becomes a line "<end>的小结：<log>", joined by newlines with
            // no trailing newline.
            if (!phoneInfo.getCallTimes().equals("1")) {
                List<Map<String, Object>> callLogList = new ArrayList<>();
                trackPhoneDao.loadCallLogs(callLogList, phoneId, callInfo.getCallId());
                if (callLogList.size() > 0) {
                    StringBuilder LogInfo = new StringBuilder();
                    for (int i = 0; i < callLogList.size(); i++) {
                        LogInfo.append(callLogList.get(i).get("call_end").toString());
                        LogInfo.append("的小结：");
                        LogInfo.append(callLogList.get(i).get("call_log").toString());
                        if (i < (callLogList.size() - 1)) {
                            LogInfo.append("\n");
                        }
                    }
                    tvHistoryLog.setVisibility(View.VISIBLE);
                    tvHistoryLog.setText(LogInfo.toString());
                } else {
                    tvHistoryLog.setVisibility(View.GONE);
                }
            } else {
                tvHistoryLog.setVisibility(View.GONE);
            }
        } else {
            PhoneUtils.styleNotDialed(RecordDetailActivity.this, tvCallStatus);
            findViewById(R.id.layMaks).setVisibility(View.GONE);
            tvCallTime.setText("");
            findViewById(R.id.layCallLog).setVisibility(View.GONE);
        }
        // With no cached region and an 11-digit number, the first seven digits are sent to
        // ServerApi on a new thread. The reply arrives in resultHandler, which caches and shows
        // the region.
        if (phoneInfo.getPhoneLocCity().isEmpty()) {
            if (phoneInfo.getPhoneNumber().length() == 11) {
                new Thread() {
                    @Override
                    public void run() {
                        Map<String, Object> params = new HashMap<>();
                        String prefix = phoneInfo.getPhoneNumber().substring(0, 7);
                        params.put("phone_number", prefix);
                        ServerApi.getInstance().queryPhoneOperator(params, resultHandler, RecordDetailActivity.this);
                    }
                }.start();
            }
        } else {
            tvPhoneRegion.setText(phoneInfo.getPhoneLocProvince() + "(" + phoneInfo.getPhoneLocCity() + ")");
        }
        // Unless the app name equals this fixed string, the phone number is written into the btn3
        // view of the activity that PhoneUtils.getActivity returns.
        if (!PhoneUtils.getAppName(RecordDetailActivity.this).equals("55S16ZSA55S16K+d")) {
            TextView tvBtn3 = PhoneUtils.getActivity(RecordDetailActivity.this).findViewById(R.id.btn3);
            tvBtn3.setText(phoneInfo.getPhoneNumber());
        }
        tvPhoneNumber.setText(phoneInfo.getPhoneNumber());
        tvName.setText(phoneInfo.getCustomerName());
        etMark.setText((phoneInfo.getMark()));
        // A SIM value of -1 marks an incoming call, so the origin text shows a customer call
        // instead of a data source.
        if (callInfo.getCallSim() == -1) {
            tvFrom.setText("客户来电");
            tvCallTimeLabel.setText("来电时间：");
        } else {
            tvCallTimeLabel.setText("外呼时间：");
            if (phoneInfo.getDataFrom() != null) {
                // Maps the data-source codes "0" to "6" to their labels. A null or unknown code
                // leaves the previous text.
                switch (phoneInfo.getDataFrom()) {
                    case "0":
                        tvFrom.setText("直接输入");
                        break;
                    case "1":
                        tvFrom.setText("拍照取号");
                        break;
                    case "2":
                        tvFrom.setText("TXT文本");
                        break;
                    case "3":
                        tvFrom.setText("CSV文件");
                        break;
                    case "4":
                        tvFrom.setText("Excel导入");
                        break;
                    case "5":
                        tvFrom.setText("外呼助手拨打");
                        break;
                    case "6":
                        tvFrom.setText("扫号拨打");
                        break;
                }
            }
        }
        tvTaskName.setText(trackInfo.getTrackName());
        // A null tagInfo (no tag found for a non-null id) clears both the name and the id.
        if (tagInfo != null) {
            tvTags.setText(tagInfo.getTagsName());
            tvTagsId.setText(tagInfo.getTagsId());
        } else {
            tvTags.setText("");
            tvTagsId.setText("");
        }
        String colTagIds = (phoneInfo.getOtherTags());
        String colTagNames = (phoneInfo.getOtherTagsName());
        if (colTagIds.length() > 0) {
            // Splitting keeps empty leading items. The stored ",a,b" gives ["", "a", "b"], which
            // joins back to ",a,b" and so matches unchanged in the dirty checks. The name string
            // is split separately and assumed to be in the same order.
            String[] cTagIds = colTagIds.split(",");
            otherTagIdList = new ArrayList<>(Arrays.asList(cTagIds));
            String[] cTagNames = colTagNames.split(",");
            otherTagNameList = new ArrayList<>(Arrays.asList(cTagNames));
            labelsOther.setLabels(otherTagNameList);
        } else {
            otherTagIdList = new ArrayList<>();
            otherTagNameList = new ArrayList<>();
            labelsOther.removeAllViews();
        }
        // The appointment section shows only when an appointment with a calendar event id was
        // loaded.
        if (appointInfo == null || appointInfo.getEventId() == null) {
            layAppointment.setVisibility(View.GONE);
        } else {
            tvAppointment.setText(appointInfo.getContent());
            tvAppointmentTime.setText(PhoneUtils.formatDateWithLabel(appointInfo.getNoticeTime()));
            layAppointment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs the save on a new thread. saveRecordInBackground posts its own toast and does not
     * reload the screen.
     */
    private void saveRecord() {
        new Thread(() -> saveRecordInBackground()).start();
    }

    /**
     * Proceeds only when checkCallQuota allows it. The first call asks for confirmation and then
     * sets HasCallRemind, so later calls skip the dialog. Request 303 reloads the record when the
     * call screen returns.
     */
    private void startSimCall() {
        if (PhoneUtils.checkCallQuota(RecordDetailActivity.this)) {
            boolean hasRemind = LoginPrefs.getHasCallRemind(RecordDetailActivity.this);
            if (hasRemind) {
                PhoneUtils.setDataChangedResult(RecordDetailActivity.this);
                Intent intent = new Intent(getApplicationContext(), SimCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneInfo.getPhoneNumber());
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("TaskId", phoneInfo.getTrackId());
                startActivityForResult(intent, 303);
            } else {
                MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(RecordDetailActivity.this);
                builder.setMessage("是否开始用本机电话外呼？");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PhoneUtils.setDataChangedResult(RecordDetailActivity.this);
                        LoginPrefs.setHasCallRemind(RecordDetailActivity.this, true);
                        Intent intent = new Intent(getApplicationContext(), SimCallActivity.class);
                        intent.putExtra("RecordMode", "SINGLE");
                        intent.putExtra("PhoneNumber", phoneInfo.getPhoneNumber());
                        intent.putExtra("PhoneId", phoneId);
                        intent.putExtra("TaskId", phoneInfo.getTrackId());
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
            }
        }
    }

    /**
     * Handles the region lookup reply on the main thread. Only what 123 with result code 10000 is
     * used. The "province" value and the "operator" value are stored into the province and city
     * fields, persisted and shown. Any exception while doing so is ignored.
     */
    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (msg.what == 123) {
                ResultBean rb = JSON.parseObject(bundle.getString("result"), ResultBean.class);
                if (rb.getCode() == 10000) {
                    // 请求成功
                    Map<String, Object> resultMap = rb.getResult();
                    try {
                        phoneInfo.setPhoneLocProvince(resultMap.get("province").toString());
                        phoneInfo.setPhoneLocCity(resultMap.get("operator").toString());
                        trackPhoneDao.updatePhone(phoneInfo);
                        tvPhoneRegion.setText(phoneInfo.getPhoneLocProvince() + "(" + phoneInfo.getPhoneLocCity() + ")");
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    };

    /**
     * The flag is cleared before posting, so returning to this screen does not rerun the repair.
     * DelayRunner waits 600 ms before the handler runs findRecentCall.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (getRecentCall) {
            getRecentCall = false;
            DelayRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkRecentCall.sendEmptyMessage(0);
                }
            }, 600);
        }
    }

    /**
     * Only when the activity is finishing does this release the player and strip the navigation
     * extras from its Intent, so that Intent object no longer carries those keys.
     */
    @Override
    protected void onPause() {
        if (isFinishing()) {
            if (player != null) {
                player.release();
            }
            Intent nowIntent = getIntent();
            nowIntent.removeExtra("Index");
            nowIntent.removeExtra("RecordMode");
            nowIntent.removeExtra("PhoneId");
            nowIntent.removeExtra("PhoneIdList");
            nowIntent.removeExtra("CallId");
            nowIntent.removeExtra("RecordForCrm");
            nowIntent.removeExtra("RecordGetRecent");
            nowIntent.removeExtra("FromReadOnly");
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
