/*
 * Shows call statistics: today's summary of outbound calls, plus a list with one row per day of a
 * month or one row per month. The user can page between months, export the list, share the summary
 * as text and set a nickname. onCreate binds views and wires listeners, then 600 ms later triggers
 * loadData through the main-thread handler. loadData starts two threads: one fills a map for
 * applySummary, the other fills reportData for refreshReportList, and each hands back to the UI
 * thread with runOnUiThread. The summary fields feed both the on-screen numbers and the share
 * texts, while startDate, endDate, the toggle state and reportData are shared by loading, export
 * and the adapter.
 */
package com.jalnevio.se;

import app.dao.SysPassDao;
import app.dao.TrackDao;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.util2.DelayRunner;
import app.util2.ExcelExport;
import util.FileOpener;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.SettingsStore;
import app.util2.ToastUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deprecation warnings are suppressed for the whole class, which covers the no-argument Handler
 * constructor used for the handler field.
 */
@SuppressWarnings("deprecation")
public class StatReportActivity extends AppCompatActivity {

    /**
     * Created only inside loadData(true) and reused by exportReport, which retitles and reshows
     * the same dialog instead of building its own.
     */
    private LoadingDialog progressDialog;
    /**
     * Summary figures set by applySummary; they are read again by buildShareText and
     * buildSummaryText, so sharing shows whatever the last load produced.
     */
    private double totalCalls;
    private double connectedCalls, unconnectedCalls, willingCalls, connectRate, totalMinutes, totalFeeMinutes;
    // stays null until the summary has been loaded; the share texts are empty until then
    private Double averageDuration;
    private String nickName;
    private TextView totalView;
    private TextView connectedView, willingView, rateView, minutesView, averageView, reportTitleView;
    private View timeRangeLayout;
    private TextView reportDateView, backButton, nextButton;
    private ToggleButton reportToggle;
    private RecyclerView reportList;
    private RefreshLayout refreshLayout;
    private View noDataLayout, loadingLayout, excelView, shareView, todayCallView;
    private TextView nameView, nameValueView;
    private View rightLayout;
    private ImageView rightImage;
    private TrackDao reportLoader;
    private SysPassDao preferences;
    /**
     * Filled by a background thread in loadReportData and passed by reference to each new
     * ReportAdapter and to ExcelExport, so all three see one list.
     */
    private List<Map<String, Object>> reportData = new ArrayList<>();
    /**
     * The month being viewed: startDate is the first day and endDate the last day, except at
     * start-up where endDate is today.
     */
    private Calendar startDate, endDate;
    private ReportAdapter adapter;
    /**
     * Starts true so the text watcher on nameValueView ignores changes until loadNickname has put
     * in the stored name.
     */
    private boolean nameUpdating = true;

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there; this
     * lets the delayed start in onCreate open dialogs and touch views safely from a DelayRunner
     * callback.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            loadData(true);
        }
    };


    /**
     * Entry point of export: with the storage permission already granted it asks for confirmation;
     * otherwise it explains the need before any request is made.
     */
    private void checkStoragePermission() {
        boolean hasStoragePermission = XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE);
        if (hasStoragePermission) {
            showExportConfirmDialog();
        } else {
            showPermissionRequestDialog();
        }
    }

    private void showExportConfirmDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("是否确认导出当前列表数据？");
        builder.setCancelable(false);
        // Confirming runs the export synchronously; cancelling only dismisses the dialog.
        builder.setPositiveButton("确认", (dialog, which) -> exportReport(dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> dismissDialog(dialog, which));
        builder.create().show();
    }


    /**
     * Writes the stored name into both views while nameUpdating is true, so the watcher does not
     * save the same value straight back. An empty stored name shows a "not set" label and clears
     * the hidden value view.
     */
    private void loadNickname() {
        nameUpdating = true;
        nickName = preferences.getPass("MyName");
        if (nickName.isEmpty()) {
            nameView.setText("未设置");
            nameValueView.setText("");
        } else {
            nameView.setText("昵称：" + nickName);
            nameValueView.setText(nickName);
        }
        nameUpdating = false;
    }

    /**
     * Asks for the permission at runtime. The result is recorded under the "Storage" setting so
     * showPermissionRequestDialog can tell a permanent refusal ("Never") from a simple one
     * ("False").
     */
    private void requestStoragePermission() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Export goes ahead only when every requested permission was granted; a
                        // partial grant does nothing further.
                        if (all) {
                            showExportConfirmDialog();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            SettingsStore.putString(StatReportActivity.this, "Storage", "Never");
                        } else {
                            SettingsStore.putString(StatReportActivity.this, "Storage", "False");
                        }
                        showPermissionDeniedDialog();
                    }
                });
    }

    /**
     * Builds the full share text, including account and nickname. Any exception, such as
     * averageDuration still being null, is swallowed and the method returns an empty string.
     */
    private String buildShareText() {
        String tempString = "";
        try {
            // Total talk time is divided by 60 and labelled in minutes, so the stored value is in
            // seconds: 900 prints as 15.00. The average is printed in seconds and the fee time is
            // printed as stored, in minutes.
            StringBuffer stringBuffer = new StringBuffer().append("今日外呼数据").append("\n").append("我的账号：").append(LoginPrefs.getPhoneNumber(this)).append("\n").append("我的昵称：").append(nickName).append("\n\n").append("拨打总数：").append(PhoneUtils.formatThousandsDouble(Double.valueOf(totalCalls))).append("\n").append("已接通：").append(PhoneUtils.formatThousandsDouble(Double.valueOf(connectedCalls))).append("\n").append("未接通：").append(PhoneUtils.formatThousandsDouble(Double.valueOf(unconnectedCalls))).append("\n").append("接通率：").append(PhoneUtils.formatPercent(Double.valueOf(connectRate))).append("\n").append("总通话时长：").append(PhoneUtils.formatTwoDecimals(totalMinutes / 60.0)).append("(分)\n").append("平均通话时长：").append(PhoneUtils.formatPlain(averageDuration.doubleValue())).append("(秒)\n").append("计费总时长：").append(PhoneUtils.formatPlain(totalFeeMinutes)).append("(分)\n").append("\n").append("有意向总数：").append(PhoneUtils.formatThousandsDouble(Double.valueOf(willingCalls))).append("\n");
            tempString = stringBuffer.toString();
        } catch (Exception e) {
        }
        return tempString;
    }

    /**
     * Same figures as buildShareText but without account or nickname, used as the dialog preview;
     * it fails to an empty string in the same way.
     */
    private String buildSummaryText() {
        String tempString = "";
        try {
            StringBuffer stringBuffer = new StringBuffer().append("今日外呼数据").append("\n\n").append("拨打总数：").append(PhoneUtils.formatThousandsDouble(Double.valueOf(totalCalls))).append("\n").append("已接通：").append(PhoneUtils.formatThousandsDouble(Double.valueOf(connectedCalls))).append("\n").append("未接通：").append(PhoneUtils.formatThousandsDouble(Double.valueOf(unconnectedCalls))).append("\n").append("接通率：").append(PhoneUtils.formatPercent(Double.valueOf(connectRate))).append("\n").append("总通话时长：").append(PhoneUtils.formatTwoDecimals(totalMinutes / 60.0)).append("(分)\n").append("平均通话时长：").append(PhoneUtils.formatPlain(averageDuration.doubleValue())).append("(秒)\n").append("计费总时长：").append(PhoneUtils.formatPlain(totalFeeMinutes)).append("(分)\n").append("有意向总数：").append(PhoneUtils.formatThousandsDouble(Double.valueOf(willingCalls)));
            tempString = stringBuffer.toString();
        } catch (Exception e) {
        }
        return tempString;
    }

    private void setListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The toggle switches between the daily and the monthly report.
        reportToggle.setOnCheckedChangeListener((compoundButton, b) -> onToggleChanged(compoundButton, b));

        todayCallView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the call search for today only: start and end are both today's ISO date.
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(StatReportActivity.this, CallSearchActivity.class);
                    intent.putExtra("StartDate", PhoneUtils.formatIsoDate(Calendar.getInstance()));
                    intent.putExtra("EndDate", PhoneUtils.formatIsoDate(Calendar.getInstance()));
                    startActivity(intent);
                }
            }
        });

        // Pull-to-refresh reloads without the modal dialog, since the refresh header already shows
        // progress; refreshReportList ends the header with finishRefresh.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshJson) {
                loadData(false);
            }
        });

        excelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    checkStoragePermission();
                }
            }
        });

        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    showNicknameDialog();
                }
            }
        });

        // Changes made to nameValueView from outside this screen are saved under "MyName" and
        // mirrored into nameView's label. They are skipped while loadNickname is writing.
        nameValueView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!nameUpdating) {
                    nickName = nameValueView.getText().toString().trim();
                    if (nickName.isEmpty()) {
                        nameView.setText("未设置");
                    } else {
                        nameView.setText("昵称：" + nickName);
                    }
                    // The name is saved on every keystroke-level change, already trimmed, so the
                    // stored value never has outer spaces.
                    preferences.replacePass("MyName", nickName);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    showShareDialog();
                }
            }
        });

        // Opens a tip screen and passes it the id of the statistics tip image.
        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(StatReportActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_stat);
                    startActivity(intent);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // The clone keeps endDate unchanged if the move is refused. Calendar.add
                    // clamps the day, so 31 March plus one month gives 30 April before the month
                    // bounds are taken.
                    Calendar tmpCalendar = (Calendar) endDate.clone();
                    tmpCalendar.add(Calendar.MONTH, 1);
                    Calendar now = Calendar.getInstance();
                    // The step is refused, with a warning toast, when daysBetween reports a
                    // negative gap between the target month's last day and the current month's
                    // last day.
                    if (PhoneUtils.daysBetween(PhoneUtils.getLastDayOfMonth(tmpCalendar).getTime(), PhoneUtils.getLastDayOfMonth(now).getTime()) < 0) {
                        ToastUtils.createWarningToast(StatReportActivity.this, "无法预知未来哦！", Toast.LENGTH_SHORT, true).show();
                    } else {
                        // Both bounds come from the same shifted calendar, so the range always
                        // covers one whole month.
                        endDate = PhoneUtils.getLastDayOfMonth(tmpCalendar);
                        startDate = PhoneUtils.getFirstDayOfMonth(tmpCalendar);
                        loadData(true);
                    }
                }
            }
        });


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Going back has no lower limit; each click moves one whole month earlier and
                    // reloads with the modal dialog.
                    Calendar tmpCalendar = (Calendar) endDate.clone();
                    tmpCalendar.add(Calendar.MONTH, -1);
                    endDate = PhoneUtils.getLastDayOfMonth(tmpCalendar);
                    startDate = PhoneUtils.getFirstDayOfMonth(tmpCalendar);
                    loadData(true);
                }
            }
        });
    }

    private void bindViews() {
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.tool_stat_report);
        totalView = (TextView) findViewById(R.id.tvTotal);
        connectedView = (TextView) findViewById(R.id.tvConnected);
        willingView = (TextView) findViewById(R.id.tvWilling);
        rateView = (TextView) findViewById(R.id.tvRate);
        minutesView = (TextView) findViewById(R.id.tvMinutes);
        averageView = (TextView) findViewById(R.id.tvAverage);
        // Setting header translation to true makes the pulled header move the content down with
        // it.
        refreshLayout = (RefreshLayout) findViewById(R.id.refreshLayout);
        refreshLayout.setEnableHeaderTranslationContent(true);

        reportList = (RecyclerView) findViewById(R.id.report_item_list);
        noDataLayout = findViewById(R.id.layNoData);
        loadingLayout = findViewById(R.id.layLoading);
        reportTitleView = (TextView) findViewById(R.id.tvReportTitle);
        timeRangeLayout = findViewById(R.id.layTimeRange);
        reportDateView = (TextView) findViewById(R.id.tvReportDate);
        backButton = (TextView) findViewById(R.id.btnBack);
        nextButton = (TextView) findViewById(R.id.btnNext);
        reportToggle = (ToggleButton) findViewById(R.id.tbReport);
        excelView = findViewById(R.id.tvExcel);
        shareView = findViewById(R.id.tvShare);
        todayCallView = findViewById(R.id.tvTodayCall);
        nameView = (TextView) findViewById(R.id.tvName);
        nameValueView = (TextView) findViewById(R.id.tvNameValue);
        rightLayout = findViewById(R.id.layRight);
        // The tip button in the title bar is made visible and its icon runs the rotate animation
        // continuously to draw attention.
        rightLayout.setVisibility(View.VISIBLE);
        rightImage = (ImageView) findViewById(R.id.ivRight);
        rightImage.setImageResource(R.mipmap.ic_tip);
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        rightImage.startAnimation(animation);
        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat_report);
        bindViews();
        setListeners();

        reportLoader = new TrackDao(this);
        preferences = new SysPassDao(this);
        // Shows the loading placeholder until the first delayed load finishes.
        loadingLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        reportList.setVisibility(View.GONE);
        // The first range runs from the first of this month to today; paging replaces it with
        // whole months.
        endDate = Calendar.getInstance();
        startDate = PhoneUtils.getFirstDayOfMonth(Calendar.getInstance());
        loadNickname();
        // The first load waits 600 ms and is routed through handler onto the main thread.
        DelayRunner.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        }, 600);
    }

    /**
     * Reuses the dialog created by the last loadData(true); the export runs on the UI thread
     * between show and dismiss. The range text is passed even in monthly mode, where the list does
     * not follow startDate and endDate.
     */
    private void exportReport(DialogInterface dialog, int i) {
        progressDialog.setCancelable(false);// 设置进度条是否可以按退回键取消
        progressDialog.setTitle("正在导出...");
        progressDialog.show();
        ExcelExport.exportStatistics(this, reportToggle.isChecked(), PhoneUtils.formatShortYearChinese(startDate) + "~" + PhoneUtils.formatShortYearChinese(endDate), reportData);
        progressDialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int i) {
        dialog.dismiss();
    }

    /**
     * The toggle is disabled until refreshReportList re-enables it, so repeated taps cannot start
     * overlapping loads. In monthly mode the month-paging bar is hidden because that list does not
     * depend on the range.
     */
    private void onToggleChanged(CompoundButton compoundButton, boolean b) {
        reportToggle.setEnabled(false);
        loadData(true);
        if (b) {
            reportTitleView.setText("报表数据[最近2年]：");
            timeRangeLayout.setVisibility(View.GONE);
        } else {
            reportTitleView.setText("报表数据：");
            timeRangeLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing unless "today_total" is present; the other keys are then read without a null
     * check. Example: total 40, connected 10, minutes 900 gives 30 unconnected, a rate of 0.25 and
     * an average of 90 seconds.
     */
    private void applySummary(Map stat) {
        if (stat.get("today_total") != null) {
            totalCalls = PhoneUtils.parseDoubleSafe(stat.get("today_total").toString());
            connectedCalls = PhoneUtils.parseDoubleSafe(stat.get("today_connected").toString());
            unconnectedCalls = totalCalls - connectedCalls;
            willingCalls = PhoneUtils.parseDoubleSafe(stat.get("today_willing").toString());
            connectRate = connectedCalls / totalCalls;
            totalMinutes = PhoneUtils.parseDoubleSafe(stat.get("today_minutes").toString());
            totalFeeMinutes = PhoneUtils.parseDoubleSafe(stat.get("today_minutes_fee").toString());
            averageDuration = totalMinutes / connectedCalls;
            // With no connected calls and no minutes, 0/0 gives NaN, which is replaced by 0 so the
            // average and share texts show a number.
            if (averageDuration.isNaN()) {
                averageDuration = 0d;
            }
            totalView.setText(PhoneUtils.formatThousandsDouble(Double.valueOf(totalCalls)));
            connectedView.setText(PhoneUtils.formatThousandsDouble(Double.valueOf(connectedCalls)));
            willingView.setText(PhoneUtils.formatThousandsDouble(Double.valueOf(willingCalls)));
            rateView.setText(PhoneUtils.formatPercent(Double.valueOf(connectRate)));
            // Shows talk time converted to minutes next to the fee minutes as stored: 900 and 20
            // show as 15.00/20.
            minutesView.setText(PhoneUtils.formatTwoDecimals(totalMinutes / 60.0) + "/" + PhoneUtils.formatPlain(totalFeeMinutes));
            averageView.setText(PhoneUtils.formatThousandsDouble(averageDuration));
        }
    }

    /**
     * Runs on a background thread; only the display step is posted to the UI thread.
     */
    private void loadTodaySummary() {
        Map map = new HashMap<>();
        reportLoader.fillTodaySummary(map);
        runOnUiThread(() -> applySummary(map));
    }

    private void onDataLoaded() {
        refreshReportList();
    }

    /**
     * Locks the shared list so two overlapping loads, such as a pull-to-refresh during a month
     * change, do not fill it at the same time. Monthly mode ignores the date range.
     */
    private void loadReportData() {
        synchronized (reportData) {
            if (reportToggle.isChecked()) {
                reportLoader.fillMonthlyStats(reportData);
            } else {
                reportLoader.fillDailyStats(reportData, startDate, endDate);
            }
        }
        runOnUiThread(() -> onDataLoaded());
    }

    private void onShareConfirmed(DialogInterface dialog, int i) {
        doShare();
    }

    /**
     * Both loads run in parallel, and only the report load ends the loading state; the summary
     * updates its views whenever its own thread finishes.
     */
    private void loadData(boolean showLoading) {
        if (showLoading) {
            LoadingDialog.Builder customBuilder = new LoadingDialog.Builder(this);
            customBuilder.setMessage("正在加载...");
            progressDialog = customBuilder.create();
            progressDialog.setCancelable(false);// 设置进度条是否可以按退回键取消
            progressDialog.show();
        }
        // The range label is refreshed before loading, so it matches the dates the report thread
        // will read.
        reportDateView.setText(PhoneUtils.formatShortYearChinese(startDate) + " ~ " + PhoneUtils.formatShortYearChinese(endDate));
        loadingLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        reportList.setVisibility(View.GONE);
        new Thread(() -> loadTodaySummary()).start();
        new Thread(() -> loadReportData()).start();
    }


    private void showPermissionDeniedDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("您未同意存储访问权限，无法导出数据文件。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCanceledOnTouchOutside(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void showPermissionRequestDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("请开启手机存储访问授权，以便我们可以导出数据文件。");
        builder.setCanceledOnTouchOutside(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // After a permanent refusal ("Never") a runtime request cannot show the system
                // prompt, so a dedicated permission screen is opened with request code 702
                // instead.
                String tmpString = SettingsStore.getString(StatReportActivity.this, "Storage");
                if (tmpString.equals("Never")) {
                    Intent intent = new Intent(StatReportActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以导出数据文件！");
                    startActivityForResult(intent, 702);
                } else {
                    requestStoragePermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void showNicknameDialog() {
        // Passes nameValueView as the target of the input dialog; whatever reaches that view is
        // saved through the watcher registered in setListeners.
        PickerDialogs.showInputDialog(this, nameValueView, "", "请输入分享用的昵称...", true, false, false, "");
    }

    /**
     * Called on the UI thread after each report load. It rebuilds the adapter with the current
     * toggle state, switches between the empty view and the list, and re-enables the toggle.
     */
    private void refreshReportList() {
        refreshLayout.finishRefresh();
        if (reportData.isEmpty()) {
            noDataLayout.setVisibility(View.VISIBLE);
            reportList.setVisibility(View.GONE);
        } else {
            adapter = new ReportAdapter(StatReportActivity.this, reportData, reportToggle.isChecked());
            reportList.setAdapter(adapter);
            noDataLayout.setVisibility(View.GONE);
            reportList.setVisibility(View.VISIBLE);
        }
        loadingLayout.setVisibility(View.GONE);
        reportToggle.setEnabled(true);
        // The dialog is null until the first loadData(true). Any failure while dismissing it is
        // ignored so the list still updates.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    private void showShareDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage(buildSummaryText());
        builder.setPositiveButton("分享", (dialog, which) -> onShareConfirmed(dialog, which));
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Sharing needs a nickname: when it is empty the input dialog is shown instead, and the user
     * must share again after entering one.
     */
    private void doShare() {
        if (nickName.isEmpty()) {
            showNicknameDialog();
        } else {
            FileOpener.shareText(this, buildShareText());
        }
    }

    /**
     * Binds one row per map in the shared list. The monthly flag is fixed when the adapter is
     * built, so every row of one adapter uses the same layout rules and click behaviour.
     */
    private class ReportAdapter extends RecyclerView.Adapter<ReportAdapter.ReportViewHolder> {
        private final Activity activity;
        private final List<Map<String, Object>> data;
        private boolean monthly;

        ReportAdapter(Activity activity, List<Map<String, Object>> data, boolean monthly) {
            this.data = data;
            this.activity = activity;
            this.monthly = monthly;
        }

        @Override
        public void onBindViewHolder(@NonNull ReportViewHolder viewHolder, @SuppressLint("RecyclerView") final int i) {
            // Each row map must hold "total", "connected", "minutes", "minutes_fee", "willing",
            // "first" and "second"; a missing key fails on toString.
            double total = PhoneUtils.parseDoubleSafe(data.get(i).get("total").toString());
            double connected = PhoneUtils.parseDoubleSafe(data.get(i).get("connected").toString());
            double minutes = PhoneUtils.parseDoubleSafe(data.get(i).get("minutes").toString());
            double minutesFee = PhoneUtils.parseDoubleSafe(data.get(i).get("minutes_fee").toString());
            double willing = PhoneUtils.parseDoubleSafe(data.get(i).get("willing").toString());
            viewHolder.dateFirstView.setText(data.get(i).get("first").toString());
            if (monthly) {
                viewHolder.dateFirstUnitView.setText("月");
                viewHolder.dateSecondView.setText(data.get(i).get("second").toString() + "年");
                viewHolder.itemMinutesView.setText("总通话时长(小时)");
                // Monthly rows convert talk seconds to hours and fee minutes to hours: 7200 and 90
                // show as 2.00/1.50.
                viewHolder.minutesView.setText(PhoneUtils.formatTwoDecimals(minutes / 3600d) + "/" + PhoneUtils.formatTwoDecimals(minutesFee / 60d));
            } else {
                viewHolder.dateFirstUnitView.setText("日");
                viewHolder.dateSecondView.setText(data.get(i).get("second").toString() + "月");
                viewHolder.itemMinutesView.setText("总通话时长(分)");
                // Daily rows show talk time in minutes and fee minutes as stored: 7200 and 90 show
                // as 120.00/90.
                viewHolder.minutesView.setText(PhoneUtils.formatTwoDecimals(minutes / 60d) + "/" + PhoneUtils.formatPlain(minutesFee));
            }
            viewHolder.totalView.setText(PhoneUtils.formatThousandsDouble(Double.valueOf(total)));
            viewHolder.connectedView.setText(PhoneUtils.formatThousandsDouble(Double.valueOf(connected)));
            double rate = connected / total;
            viewHolder.rateView.setText(PhoneUtils.formatPercent(Double.valueOf(rate)));
            viewHolder.willingView.setText(PhoneUtils.formatThousandsDouble(Double.valueOf(willing)));
            viewHolder.itemView.setTag(data.get(i));
            if (monthly) {
                viewHolder.arrowView.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.arrowView.setVisibility(View.VISIBLE);
                // Only daily rows are clickable. The click opens the call search for that single
                // day, using "first" as the day and "second" as the month.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (PhoneUtils.isNotFastClick()) {
                            Calendar calendar = Calendar.getInstance();
                            // These casts need Integer values in the map; any other type throws
                            // ClassCastException.
                            int day = (int) data.get(i).get("first");
                            int month = (int) data.get(i).get("second");
                            // The year comes from startDate because a daily list always lies
                            // inside one month. Calendar months are 0-based, hence month - 1.
                            calendar.set(startDate.get(Calendar.YEAR), month - 1, day);
                            Intent intent = new Intent(activity, CallSearchActivity.class);
                            intent.putExtra("StartDate", PhoneUtils.formatIsoDate(calendar));
                            intent.putExtra("EndDate", PhoneUtils.formatIsoDate(calendar));
                            activity.startActivity(intent);
                        }
                    }
                });
            }
        }

        @NonNull
        @Override
        public ReportViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_report_list, viewGroup, false);
            return new ReportViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Holds the row's views, looked up once when the row is inflated and reused on every bind.
         */
        class ReportViewHolder extends RecyclerView.ViewHolder {
            final TextView dateFirstView, dateFirstUnitView, dateSecondView, totalView, connectedView, minutesView, rateView, willingView, itemMinutesView;
            final View arrowView;

            ReportViewHolder(View view) {
                super(view);
                dateFirstView = (TextView) view.findViewById(R.id.tvDateFirst);
                dateFirstUnitView = (TextView) view.findViewById(R.id.tvDateFirstUnit);
                dateSecondView = (TextView) view.findViewById(R.id.tvDateSecond);
                totalView = (TextView) view.findViewById(R.id.tvTotal);
                connectedView = (TextView) view.findViewById(R.id.tvConnected);
                minutesView = (TextView) view.findViewById(R.id.tvMinutes);
                rateView = (TextView) view.findViewById(R.id.tvRate);
                willingView = (TextView) view.findViewById(R.id.tvWilling);
                itemMinutesView = (TextView) view.findViewById(R.id.tvItemMinutes);
                arrowView = view.findViewById(R.id.ivArrowOther);
            }
        }
    }
}
