/*
 * Shows the appointment reminders whose notice_time falls in a date window, with a text search,
 * and lets the user open or delete each one. onCreate sets the window to now through one year
 * ahead, wires the views and listeners, then loads. The radio group moves the window and reloads,
 * and pull-to-refresh reloads with the same window. Each load asks AppointmentDao to fill
 * mOriginalValues for that window, filterRecords copies the rows matching the search text into
 * mDisplayedValues, and updateList puts that list into a new adapter and sets the count label. The
 * adapter works on that same displayed list, so deleting a row updates both lists, the device
 * calendar, the DAO and the label.
 */
package com.jalnevio.se;

import calendar.CalendarHelper;
import app.dao.AppointmentDao;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class AppointmentActivity extends AppCompatActivity {

    private TextView tvRecordCount;

    private EditText etSearch;

    private View layNoData;

    private View layLoading;

    private RadioGroup rgType;

    private RecyclerView appointmentRecycler;

    private RefreshLayout refreshLayout;

    /**
     * Rebuilt on every loadRecords call and dismissed at the end of filterRecords.
     */
    private LoadingDialog loadingDialog;

    /**
     * Lower and upper bounds of the notice_time window; loadRecords formats both into its query
     * condition.
     */
    private Calendar mStartDate;

    private Calendar mEndDate;

    private AppointmentDao loader;

    /**
     * Rows that pass the search filter; updateList hands this very list to the adapter, so
     * removing a row through the adapter also changes this list.
     */
    private List<Map<String, Object>> mDisplayedValues = new ArrayList<>();

    /**
     * All rows loaded for the current window; the search always filters from this list, so
     * clearing the search brings every loaded row back.
     */
    private List<Map<String, Object>> mOriginalValues = new ArrayList<>();

    private View layRight;

    private ImageView ivRight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment);
        mStartDate = Calendar.getInstance();
        mEndDate = Calendar.getInstance();
        // The first load covers now to one year ahead, the same as the future option.
        mEndDate.add(Calendar.YEAR, 1);
        loader = new AppointmentDao(this);
        initViews();
        bindListeners();
        loadRecords();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.tool_appointment);
        tvRecordCount = findViewById(R.id.tvRecordCount);
        etSearch = findViewById(R.id.etSearch);
        layNoData = findViewById(R.id.layNoData);
        layLoading = findViewById(R.id.layLoading);
        rgType = findViewById(R.id.rgType);
        appointmentRecycler = findViewById(R.id.appointment_item_list);
        refreshLayout = findViewById(R.id.refreshLayout);
        layRight = findViewById(R.id.layRight);
        layRight.setVisibility(View.VISIBLE);
        ivRight = findViewById(R.id.ivRight);
        ivRight.setImageResource(R.mipmap.ic_tip);
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.rotate);
        ivRight.startAnimation(shake);
        findViewById(R.id.tvOther).setVisibility(View.VISIBLE);
    }

    private void bindListeners() {
        findViewById(R.id.layLeft).setOnClickListener(view -> {
            finish();
        });
        // Opens the help page in WebActivity with its URL and title as extras, under request code
        // 104.
        layRight.setOnClickListener(view -> {
            Intent intent = new Intent(this, WebActivity.class);
            intent.putExtra("Url", "https://m.help.example/h-nd-90.html");
            intent.putExtra("Title", "什么是“回访提醒”？");
            startActivityForResult(intent, 104);
        });
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs on each keystroke and filters the rows already loaded, so typing never
                // queries the DAO again.
                filterRecords();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Future: from now to one year ahead; past: from one year ago to now.
        rgType.setOnCheckedChangeListener((radioGroup, checkId) -> {
            switch (checkId) {
                case R.id.rdTypeFuture:
                    mStartDate = Calendar.getInstance();
                    mEndDate = Calendar.getInstance();
                    mEndDate.add(Calendar.YEAR, 1);
                    loadRecords();
                    break;
                case R.id.rdTypePast:
                    mStartDate = Calendar.getInstance();
                    mStartDate.add(Calendar.YEAR, -1);
                    mEndDate = Calendar.getInstance();
                    loadRecords();
                    break;
                default:
                    break;
            }
        });
        // A pull reloads with the current window; updateList later calls finishRefresh to end the
        // pull animation.
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadRecords();
            }
        });
    }

    /**
     * Blocks the screen with a non-cancelable dialog during the load; filterRecords dismisses it
     * once the rows are filtered.
     */
    private void loadRecords() {
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setMessage("正在加载");
        loadingDialog = builder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        // Shows the loading view and hides the others; updateList later replaces this with either
        // the list or the empty view.
        layLoading.setVisibility(View.VISIBLE);
        layNoData.setVisibility(View.GONE);
        appointmentRecycler.setVisibility(View.GONE);
        final String startDate = PhoneUtils.formatDateTime(mStartDate);
        final String endDate = PhoneUtils.formatDateTime(mEndDate);
        // Both bounds are inclusive and go through SQLite datetime(), so a reminder exactly at
        // either edge still matches.
        final String condition = " and c.notice_time >= datetime('" + startDate + "') and c.notice_time <= datetime('" + endDate + "')";
        // filterRecords runs straight after this call and reads mOriginalValues, so the rows must
        // be in that list when the call returns.
        loader.loadAppointmentList(mOriginalValues, condition);
        filterRecords();
    }

    private void filterRecords() {
        // An empty search string is contained in every string, so an empty box keeps all loaded
        // rows.
        final String valueSearch = etSearch.getText().toString();
        // A new list each time, so the adapter built from the previous result keeps its own list.
        mDisplayedValues = new ArrayList<>();
        for (int i = 0; i < mOriginalValues.size(); i++) {
            // Matches on a plain substring of the phone number or the name, case-sensitive; each
            // row needs non-null phone_number and c_name values, as toString is called on both.
            if (mOriginalValues.get(i).get("phone_number").toString().contains(valueSearch)
            || mOriginalValues.get(i).get("c_name").toString().contains(valueSearch)) {
                mDisplayedValues.add(mOriginalValues.get(i));
            }
        }
        updateList();
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Every path that loads or filters ends here, and this step also stops any running
     * pull-to-refresh.
     */
    private void updateList() {
        refreshLayout.finishRefresh();
        String showText;
        // When nothing matches, the adapter is not replaced; the list view is only hidden and the
        // label reads zero.
        if (mDisplayedValues.isEmpty()) {
            layNoData.setVisibility(View.VISIBLE);
            appointmentRecycler.setVisibility(View.GONE);
            layLoading.setVisibility(View.GONE);
            showText = MessageFormat.format("共有 {0} 条提醒记录", 0);
        } else {
            // A fresh adapter on each call, so positions start again at 0 for the new displayed
            // list.
            appointmentRecycler.setAdapter(new AppointmentAdapter(this, mDisplayedValues, tvRecordCount));
            showText = MessageFormat.format("共有 {0} 条提醒记录", PhoneUtils.formatThousands(mDisplayedValues.size()));
            layNoData.setVisibility(View.GONE);
            appointmentRecycler.setVisibility(View.VISIBLE);
            layLoading.setVisibility(View.GONE);
        }
        tvRecordCount.setText(showText);
    }

    /**
     * Binds displayed rows to list items; its records list is the activity's mDisplayedValues, and
     * tvRecordCount is passed in so deletions can update the count.
     */
    class AppointmentAdapter extends RecyclerView.Adapter<AppointmentAdapter.AppointmentViewHolder> {

        private final List<Map<String, Object>> records;

        private final AppointmentActivity activity;

        private final TextView mTextView;

        AppointmentAdapter(AppointmentActivity activity, List<Map<String, Object>> records,
                           TextView textView) {
            this.records = records;
            this.activity = activity;
            this.mTextView = textView;
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull AppointmentViewHolder viewHolder,
                                     @SuppressLint("RecyclerView") int position) {
            // An empty name shows nothing; a name such as Li becomes （Li） in full-width brackets.
            final String personName = (String) records.get(position).get("c_name");
            String recordName = personName.isEmpty() ? "" : "（" + personName + "）";
            String tagName = (String) records.get(position).get("tags_name");
            viewHolder.tvPhone.setText((String) records.get(position).get("phone_number"));
            viewHolder.tvName.setText(recordName);
            viewHolder.tvAppointmentDate.setText("提醒时间：" +
                    PhoneUtils.formatDateWithLabel((String) records.get(position).get("notice_time")));
            viewHolder.tvAppointmentContent.setText("提醒内容：" + records.get(position).get("content"));
            // Shown as 1-based: position 0 displays [ 1 ].
            viewHolder.tvIndex.setText("[ " + (position + 1) + " ]");
            // A row with no tag name hides the flag; a tag with an empty color keeps the flag's
            // current background and changes only the text.
            if (tagName.isEmpty()) {
                viewHolder.tvRecordFlag.setVisibility(View.GONE);
            }else {
                final String tagColor = (String) records.get(position).get("tags_color");
                if (!tagColor.isEmpty()) {
                    GradientDrawable drawable = new GradientDrawable();
                    // The tag color must be a string Color.parseColor accepts, such as #FF8800.
                    drawable.setColor(Color.parseColor(tagColor));
                    drawable.setCornerRadius(20f);
                    viewHolder.tvRecordFlag.setBackground(drawable);
                }
                viewHolder.tvRecordFlag.setText(tagName);
                viewHolder.tvRecordFlag.setVisibility(View.VISIBLE);
            }
            viewHolder.itemView.setTag(records.get(position));
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Context context = view.getContext();
                    Intent intent;
                    // Rows marked Y in is_customer open WillingDetailActivity and all others open
                    // RecordDetailActivity, both given the same PhoneId and SINGLE mode extras.
                    if (records.get(position).get("is_customer").toString().equals("Y")) {
                        intent = new Intent(context, WillingDetailActivity.class);
                        intent.putExtra("RecordMode", "SINGLE");
                        intent.putExtra("PhoneId", records.get(position).get("phone_id").toString());
                    }else {
                        intent = new Intent(context, RecordDetailActivity.class);
                        intent.putExtra("PhoneId", records.get(position).get("phone_id").toString());
                        intent.putExtra("RecordMode", "SINGLE");
                    }
                    context.startActivity(intent);
                }
            });
            // Tap and delete both use the position captured at bind time; they stay correct
            // because a deletion rebinds every row after it.
            viewHolder.ivDelete.setOnClickListener(new DeleteClickListener(position));
        }

        @NonNull
        @Override
        public AppointmentViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).
                    inflate(R.layout.item_appointment_list, viewGroup, false);
            return new AppointmentViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        class AppointmentViewHolder extends RecyclerView.ViewHolder {

            final TextView tvPhone;

            final TextView tvName;

            final TextView tvAppointmentDate;

            final TextView tvAppointmentContent;

            final TextView tvRecordFlag;

            final ImageView ivDelete;

            final TextView tvIndex;

            AppointmentViewHolder(View itemView) {
                super(itemView);
                tvPhone = itemView.findViewById(R.id.tvPhone);
                tvName = itemView.findViewById(R.id.tvName);
                tvAppointmentDate = itemView.findViewById(R.id.tvAppointmentDate);
                tvAppointmentContent = itemView.findViewById(R.id.tvAppointmentContent);
                tvRecordFlag = itemView.findViewById(R.id.tvRecordFlag);
                ivDelete = itemView.findViewById(R.id.ivAppointmentDelete);
                tvIndex = itemView.findViewById(R.id.tvIndex);
            }
        }

        /**
         * Delete handler for one row, holding the position it was bound with.
         */
        class DeleteClickListener implements View.OnClickListener {

            final int position;

            DeleteClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View view) {
                // The confirmation dialog opens only when PhoneUtils.isNotFastClick() returns
                // true, so a quick second tap shows no second dialog.
                if (PhoneUtils.isNotFastClick()) {
                    // The ID is read here, when the dialog opens, and passed to the confirm
                    // listener for the DAO delete.
                    final String appointmentId = (String) records.get(position).get("appointment_id");
                    MessageDialog.Builder builder = new MessageDialog.Builder(activity);
                    builder.setMessage("是否确认删除该回访提醒记录？");
                    builder.setPositiveButton(
                            "确认删除",
                            new ConfirmDeleteListener(appointmentId)
                    );
                    builder.setNegativeButton("取消",
                            new CancelDeleteListener()
                    );
                    builder.create().show();
                }
            }

            class ConfirmDeleteListener implements DialogInterface.OnClickListener {

                private final String appointmentId;

                ConfirmDeleteListener(String appointmentId) {
                    this.appointmentId = appointmentId;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The row's event_id string goes through PhoneUtils.roundToInt to give the ID
                    // of the calendar event removed before the row itself.
                    final long eventId = PhoneUtils.roundToInt((String) records.get(position).get("event_id"));
                    CalendarHelper.deleteEvent(activity, eventId);
                    // Remove from the list first so that records.size() below already gives the
                    // new count; the loaded rows lose it too, so a later search does not bring it back.
                    mOriginalValues.remove(records.remove(position));
                    notifyItemRemoved(position);
                    // Rebinds the rows after the removed one so their index labels and captured
                    // positions shift down: with 5 rows, deleting position 1 leaves 4 and rebinds
                    // positions 1 to 3, which now show [ 2 ] to [ 4 ].
                    notifyItemRangeChanged(position, records.size() - position);
                    final String showText = MessageFormat.format("共有 {0} 条提醒记录",
                            PhoneUtils.formatThousands(records.size()));
                    mTextView.setText(showText);
                    // The stored appointment is deleted after the screen has already been updated.
                    loader.deleteAppointment(appointmentId);
                    ToastUtils.createSuccessToast(activity, "回访提醒已删除！",
                            Toast.LENGTH_SHORT, true).show();
                }

            }

            /**
             * Cancel only closes the dialog and changes no rows.
             */
            class CancelDeleteListener implements DialogInterface.OnClickListener {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }

            }

        }

    }

}
