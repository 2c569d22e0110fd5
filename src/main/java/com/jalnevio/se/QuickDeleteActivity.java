/*
 * Lets the user pick a start day and an end day, then bulk-delete stored quick-dial records
 * between them through TrackDao. onCreate opens the database helper, looks up the views, builds
 * two date-picker popups and then runs loadData to show the earliest call day and a default range;
 * this order matters because loadData and the listeners use views that bindViews found. Tapping OK
 * runs showDeleteConfirm, whose positive button calls startDeleteTask; that starts deleteRecords
 * on a new thread, which hands back to onDeleteFinished on the UI thread to reload the defaults.
 * The fields startDate and endDate are shared by the pickers, the confirm step and the delete
 * step.
 */
package com.jalnevio.se;

import app.loading.DatePickerPopup2;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.dao.TrackDao;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import java.util.Calendar;

public class QuickDeleteActivity extends AppCompatActivity {
    
    private TextView tvFirstDay;
    private TextView tvStartDay;
    private TextView tvEndDay;
    private View btnOk;
    
    private TrackDao mDb;
    /**
     * startDate and endDate are replaced, not changed in place, by the pickers and by loadData.
     * minDate is set only when at least one call has been recorded.
     */
    private Calendar startDate, endDate, minDate;
    private DatePickerPopup2 startDayOfMonthPopup,endDayOfMonthPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_delete);
        mDb = new TrackDao(this);
        // Both start as today so the popups built in bindListeners have a calendar before loadData
        // runs.
        startDate= Calendar.getInstance();
        endDate=Calendar.getInstance();
        bindViews();
        bindListeners();
        loadData();

    }

    private void bindViews() {
        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.quick_delete);
        tvFirstDay =(TextView)findViewById(R.id.tvFistDay);
        tvStartDay =(TextView)findViewById(R.id.tvStartDay);
        tvEndDay =(TextView)findViewById(R.id.tvEndDay);
        btnOk =findViewById(R.id.btnOk);
    }

    private void bindListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhoneUtils.hideSoftInput(QuickDeleteActivity.this);
                // A tap that isNotFastClick rejects does nothing, and no confirm dialog opens.
                if (!PhoneUtils.isNotFastClick()) {
                    return;
                }
                showDeleteConfirm();
            }
        });
        // The popup is built with the calendar that exists at this moment, but loadData and the
        // picker listener later replace the field, so show() passes the current startDate each
        // time it opens.
        this.startDayOfMonthPopup =new DatePickerPopup2(this, startDate, 2);
        startDayOfMonthPopup.setTitle("请选择开始日期").setConfirmText("确认").create();
        this.tvStartDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickDeleteActivity.this.startDayOfMonthPopup.show(QuickDeleteActivity.this.tvStartDay,startDate);
            }
        });
        this.startDayOfMonthPopup.setListener(new DatePickerPopup2.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String date) {
                // A pick replaces the field with a newly parsed calendar and refreshes the label.
                // The order of start and end is not checked here; showDeleteConfirm checks it.
                QuickDeleteActivity.this.startDate = PhoneUtils.parseCalendar(date);
                QuickDeleteActivity.this.tvStartDay.setText(PhoneUtils.formatDate(startDate));

            }
        });
        this.endDayOfMonthPopup =new DatePickerPopup2(this, endDate, 2);
        endDayOfMonthPopup.setTitle("请选择结束日期").setConfirmText("确认").create();
        this.tvEndDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuickDeleteActivity.this.endDayOfMonthPopup.show(QuickDeleteActivity.this.tvEndDay,endDate);
            }
        });
        this.endDayOfMonthPopup.setListener(new DatePickerPopup2.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String date) {
               QuickDeleteActivity.this.endDate = PhoneUtils.parseCalendar(date);
               QuickDeleteActivity.this.tvEndDay.setText(PhoneUtils.formatDate(endDate));

            }
        });
    }

    private void loadData() {
        String minCallEndDate = this.mDb.getEarliestCallEnd();
        // An empty string means no call has been recorded. Deletion is then disabled and the start
        // falls back to today, while endDate keeps whatever value it already had.
        if (minCallEndDate.isEmpty()) {
            this.tvFirstDay.setText("尚未拨打");
            this.btnOk.setEnabled(false);
            this.startDate = Calendar.getInstance();
        } else{
            this.minDate = PhoneUtils.parseCalendar(minCallEndDate);
            this.tvFirstDay.setText(PhoneUtils.formatYearChineseDate(minDate));
            this.startDate=(Calendar) this.minDate.clone();
            Calendar today=Calendar.getInstance();
            // betweenDays counts both ends, so the default end moves further back as history
            // grows. If daysBetween returns 200, betweenDays is 201, the >180 branch applies and
            // the end becomes today minus three months; 90 or fewer days keeps today.
            int betweenDays=PhoneUtils.daysBetween(this.startDate.getTime(),today.getTime())+1;
            if(betweenDays>365){
                this.endDate=(Calendar) today.clone();
                this.endDate.add(Calendar.MONTH,-6);
            } else if(betweenDays>180){
                this.endDate=(Calendar) today.clone();
                this.endDate.add(Calendar.MONTH,-3);
            } else if(betweenDays>90){
                this.endDate=(Calendar) today.clone();
                this.endDate.add(Calendar.MONTH,-1);
            }else {
                this.endDate=(Calendar) today.clone();
            }
        }
        // Both labels are rewritten in the empty case too, so they show the fallback dates.
        this.tvStartDay.setText(PhoneUtils.formatDate(this.startDate));
        this.tvEndDay.setText(PhoneUtils.formatDate(this.endDate));

    }
    /**
     * 二次确认，防止误操作
     *
     */
    private void showDeleteConfirm() {
        // The two days are compared in their compact integer form. A start after the end shows a
        // warning toast and opens no dialog.
        int startDay = PhoneUtils.toCompactDateInt(startDate);
        int endDay = PhoneUtils.toCompactDateInt(endDate);
        if(startDay>endDay){
            ToastUtils.createWarningToast(this,"结束日期不应早于开始日期！",Toast.LENGTH_SHORT,true).show();
            return;
        }
        // The day count in the message is daysBetween plus one, so both the start day and the end
        // day are counted.
        String message = "是否批量删除从" + PhoneUtils.formatYearChineseDate(this.startDate) + "到" + PhoneUtils.formatYearChineseDate(this.endDate) + "，共" + (PhoneUtils.daysBetween(this.startDate.getTime(), this.endDate.getTime()) + 1) + "天内产生的所有速拨记录（不包括已标记有意向的号码）？\n\n删除后无法恢复，请谨慎操作";
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton("确认删除", (dialog, which) -> {
            QuickDeleteActivity.this.startDeleteTask(dialog, which);
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
            QuickDeleteActivity.dismissDialog(dialog, which);
        });
        builder.create().show();
    }

    private void startDeleteTask(DialogInterface dialog, int which) {
        LoadingDialog.Builder loadingBuilder = new LoadingDialog.Builder(this);
        loadingBuilder.setMessage("正在批量删除...");
        LoadingDialog loadingDialog = loadingBuilder.create();
        loadingDialog.setCancelable(false);
        // The dialog cannot be cancelled, which keeps the screen blocked until onDeleteFinished
        // dismisses it.
        loadingDialog.show();
        (new Thread(() -> {
            QuickDeleteActivity.this.deleteRecords(loadingDialog);
        })).start();
    }

    private void deleteRecords(LoadingDialog loadingDialog) {
        // The copy is moved one day forward, so the range passed to deleteQuickPhonesBetween runs
        // to the day after endDate. Cloning leaves endDate and its label unchanged.
        Calendar endTmp=(Calendar) this.endDate.clone();
        endTmp.add(Calendar.DATE,1);
        this.mDb.deleteQuickPhonesBetween(PhoneUtils.formatIsoDate(startDate), PhoneUtils.formatIsoDate(endTmp));
        // This runs on the worker thread from startDeleteTask, so all view work has to go back
        // through runOnUiThread.
        this.mDb.vacuumDatabase();
        this.runOnUiThread(() -> QuickDeleteActivity.this.onDeleteFinished(loadingDialog));
    }

    private void onDeleteFinished(LoadingDialog loadingDialog) {
        ToastUtils.createSuccessToast(this,"速拨数据批量删除成功！",Toast.LENGTH_LONG,true).show();

        loadingDialog.dismiss();
        // Reloading recomputes the earliest day and the default range once the rows are gone.
        this.loadData();

    }

    /**
     * Static handler for the cancel button; it only closes the confirm dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
