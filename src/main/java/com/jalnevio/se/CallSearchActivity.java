/*
 * Shows a searchable list of call records between a start and an end date, narrowed by filters
 * chosen in a popup. The date pickers and the popup's views hold the chosen values.
 * buildSearchWhere turns them into a SQL condition string, and searchRecords hands that string to
 * TrackPhoneDao on a worker thread. The worker fills the shared records list and then posts
 * updateRecordUi to the UI thread, which switches between the loading, empty and list views and
 * binds rows through RecordAdapter. Tapping a row opens RecordDetailActivity, and a result that
 * reports changed data reruns the search, while the tag chooser's result replaces the selected tag
 * lists. Export writes the current records to a spreadsheet after a storage permission check and a
 * confirm dialog.
 */
package com.jalnevio.se;

import app.dao.TrackPhoneDao;
import app.dao.TrackTagDao;
import app.loading.DatePickerPopup2;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.util2.ExcelExport;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.ToastUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.se.widget.LabelsView;
import com.jalnevio.se.widget.WrapContentLinearLayoutManager;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallSearchActivity extends AppCompatActivity {

    /**
     * Options for the picker opened from tagsView. loadRecordsAsync fills this list from
     * TrackTagDao on a separate thread after the screen is created.
     */
    private List<Map<String, Object>> recordData = new ArrayList<>();
    /**
     * Call-status picker options built by initStatusOptions; each ListItemId is compared against
     * call_status in buildSearchWhere.
     */
    private List<Map<String, Object>> statusData = new ArrayList<>();
    /**
     * Call-length picker options built by initLengthOptions; their ListItemId values 0 to 5 are
     * turned into length conditions in buildSearchWhere.
     */
    private List<Map<String, Object>> lengthData = new ArrayList<>();
    private TrackPhoneDao recordLoader;
    /**
     * Raw StartDate and EndDate extras from the caller; onCreate only uses them to seed startDate
     * and endDate.
     */
    private String startDateText = "";
    private String endDateText = "";
    /**
     * Filter values used by buildSearchWhere. An empty string, or all for intentionFilter, adds no
     * condition for that column.
     */
    private String statusFilter = "";
    private String intentionFilter;
    private String lengthFilter;
    private String tagsFilterId;
    /**
     * Result rows that TrackPhoneDao.loadTrackCalls fills in place. The same list object is given
     * to RecordAdapter and to the export, so both see the latest search.
     */
    private List<Map<String, Object>> records = new ArrayList<>();
    /**
     * Stays true until the first updateRecordUi finishes, which keeps an empty initial result from
     * showing the no-match toast.
     */
    private boolean firstLoad = true;
    /**
     * Search range, replaced by the date pickers' callbacks and read by the range check in
     * searchRecords and by buildSearchWhere.
     */
    private Calendar startDate;
    private Calendar endDate;
    /**
     * Ids and names of the extra tags picked in OtherTagsChoseActivity, kept in matching order.
     * They are sent to that activity so it can show the current picks, and they are replaced from
     * its result.
     */
    private ArrayList<String> selectedTagIds = new ArrayList<>();
    private ArrayList<String> selectedTagNames = new ArrayList<>();
    private TextView recordCountView;
    private RefreshLayout refreshLayout;
    private RecyclerView recordList;
    private View noDataView;
    private LoadingDialog loadingDialog;
    private View loadingView;
    private TextView filterButton;
    private View searchTipView;
    private TextView dateEndView;
    private TextView dateStartView;
    private View searchButton;
    private View exportButton;
    /**
     * Filter popup holding the intention, tag, status and length pickers; initViews inflates it
     * once and it is reused on every toggle.
     */
    private PopupWindow filterPopup;
    /**
     * Each picker has a title view and an id view. PickerDialogs.showSingleSelect is given both,
     * and buildSearchWhere reads the id view's text as the filter value.
     */
    private TextView tagsView;
    private TextView tagsIdView;
    private TextView statusView;
    private TextView statusIdView;
    private TextView lengthView;
    private TextView lengthIdView;
    private RadioGroup intentionGroup;
    private View resetButton;
    private View popupSearchButton;
    private RadioButton allIntentionRadio;
    private View otherTagsLayout;
    private LabelsView otherTagsLabels;
    private DatePickerPopup2 startDatePicker;
    private DatePickerPopup2 endDatePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_search);
        // The extras are parsed into Calendars before bindListeners runs, because the date pickers
        // are created there with these values.
        Intent intent = getIntent();
        startDateText = intent.getStringExtra("StartDate");
        endDateText = intent.getStringExtra("EndDate");
        startDate = PhoneUtils.parseCalendar(startDateText);
        endDate = PhoneUtils.parseCalendar(endDateText);
        firstLoad = true;
        // initViews must run first, since bindListeners attaches handlers to the fields it
        // assigns.
        initViews();
        bindListeners();
        dateStartView.setText(PhoneUtils.formatDate(startDate));
        dateEndView.setText(PhoneUtils.formatDate(endDate));
        recordLoader = new TrackPhoneDao(CallSearchActivity.this);
        // The search starts with no filters: the empty strings skip their conditions and all skips
        // the intention condition.
        statusFilter = "";
        intentionFilter = "all";
        tagsFilterId = "";
        lengthFilter = "";
        initStatusOptions();
        initLengthOptions();
        // Tag options load on their own thread, and the first search does not wait for them.
        loadRecordsAsync();
        // Passing true shows the modal loading dialog for the initial query.
        searchRecords(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results arrive from two screens: request 401 from RecordDetailActivity, opened by a row
        // tap in RecordAdapter, and request 505 from OtherTagsChoseActivity, opened by
        // openTagChooser. The login screen's 101 result gets no handling here.
        Bundle bundle = PhoneUtils.getIntentExtras(data);
        if (requestCode == 401) {
            if (bundle != null) {
                String dataChanged = bundle.getString("DataChanged");
                // Only an explicit Y reruns the search, and it does so without the loading dialog.
                if (dataChanged.equals("Y")) {
                    searchRecords(false);
                }
            }
        } else if (requestCode == 505) {
            if (bundle != null) {
                if (bundle.containsKey("ReturnTagIdList")) {
                    // Both lists are replaced together so that ids and names stay aligned. The
                    // chips update at once, but the query only changes on the next search.
                    selectedTagIds = bundle.getStringArrayList("ReturnTagIdList");
                    selectedTagNames = bundle.getStringArrayList("ReturnTagNameList");
                    otherTagsLabels.setLabels(selectedTagNames);
                }
            }
        }
    }

    /**
     * Looks up the activity's views and builds the filter popup. It only assigns fields and starts
     * no loading.
     */
    private void initViews() {
        TextView titleView = findViewById(R.id.tvTitle);
        titleView.setText("拨打记录查询");
        recordCountView = findViewById(R.id.tvRecordCount);
        refreshLayout = findViewById(R.id.refreshLayout);
        recordList = findViewById(R.id.orders_item_list);
        // Keeps up to 20 off-screen rows cached so that scrolling back to them does not rebind
        // them.
        recordList.setItemViewCacheSize(20);
        recordList.setDrawingCacheEnabled(true);
        recordList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recordList.setLayoutManager(new WrapContentLinearLayoutManager(this, RecyclerView.VERTICAL, false));
        noDataView = findViewById(R.id.layNoData);
        loadingView = findViewById(R.id.layLoading);
        filterButton = findViewById(R.id.tvFilter);
        searchTipView = findViewById(R.id.ivSearchTip);
        dateEndView = findViewById(R.id.tvDateEnd);
        dateStartView = findViewById(R.id.tvDateStart);
        searchButton = findViewById(R.id.btnSearch);
        exportButton = findViewById(R.id.tvExcel);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the PopupWindow hosts the view; the lint warning for
        // that is suppressed.
        @SuppressLint("InflateParams") View popupView = inflater.inflate(R.layout.popup_track_search, null);
        filterPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Outside touch plus focus lets a tap outside the popup or the back key close it.
        filterPopup.setOutsideTouchable(true);
        filterPopup.setFocusable(true);
        intentionGroup = popupView.findViewById(R.id.rgIntention);
        resetButton = popupView.findViewById(R.id.tvReset);
        popupSearchButton = popupView.findViewById(R.id.tvSearch);
        allIntentionRadio = popupView.findViewById(R.id.rdIntentionAll);
        tagsView = popupView.findViewById(R.id.tvTags);
        tagsIdView = popupView.findViewById(R.id.tvTagsId);
        otherTagsLabels = popupView.findViewById(R.id.labelsOther);
        otherTagsLayout = popupView.findViewById(R.id.layOtherTags);
        statusView = popupView.findViewById(R.id.tvStatus);
        statusIdView = popupView.findViewById(R.id.tvStatusId);
        lengthView = popupView.findViewById(R.id.tvLength);
        lengthIdView = popupView.findViewById(R.id.tvLengthId);
    }

    /**
     * Wires every click and selection handler. It depends on initViews having set the fields and
     * on startDate and endDate already being parsed.
     */
    private void bindListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        (startDatePicker = new DatePickerPopup2(this, startDate, 2)).setTitle("请选择开始日期").setConfirmText("确认").create();
        // Each picker is built once with the initial date, and every show passes the current value
        // so the picker opens on the latest choice. noDataView only serves as the anchor view.
        dateStartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startDatePicker.show(noDataView, startDate);
            }
        });
        // A picked date only updates startDate and its label; nothing is queried until the user
        // presses search.
        startDatePicker.setListener(new DatePickerPopup2.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String date) {
                startDate = PhoneUtils.parseCalendar(date);
                dateStartView.setText(PhoneUtils.formatDate(startDate));
            }
        });
        (endDatePicker = new DatePickerPopup2(this, endDate, 2)).setTitle("请选择结束日期").setConfirmText("确认").create();
        dateEndView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endDatePicker.show(noDataView, endDate);
            }
        });
        endDatePicker.setListener(new DatePickerPopup2.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String date) {
                endDate = PhoneUtils.parseCalendar(date);
                dateEndView.setText(PhoneUtils.formatDate(endDate));
            }
        });
        // The button passes true so a modal loading dialog appears. The pull-to-refresh path below
        // passes false and relies on the refresh indicator instead.
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    searchRecords(true);
                }
            }
        });
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                searchRecords(false);
            }
        });
        // Export needs a logged-in account. Without one, a toast is shown and LoginActivity opens
        // with request 101.
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    if (LoginPrefs.getHasLogin(CallSearchActivity.this)) {
                        exportRecords();
                    } else {
                        ToastUtils.createInfoToast(CallSearchActivity.this, "请先登录您的账号！", Toast.LENGTH_SHORT, true).show();
                        Intent intent = new Intent();
                        intent.setClass(CallSearchActivity.this, LoginActivity.class);
                        startActivityForResult(intent, 101);
                    }
                }
            }
        });
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFilterPopup();
            }
        });
        // Applies the popup: it updates the filter tip, runs a search with the loading dialog and
        // closes the popup.
        popupSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    applyFilterFromDialog();
                }
            }
        });
        // Reset clears the views and the filter fields together. Clearing statusFilter here
        // matters because buildSearchWhere keeps the old status whenever its id view is empty.
        // Checking the all radio also fires the intention listener, which sets intentionFilter
        // back to all.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagsView.setText("");
                tagsIdView.setText("");
                tagsFilterId = "";
                lengthView.setText("");
                lengthIdView.setText("");
                lengthFilter = "";
                statusView.setText("");
                statusIdView.setText("");
                statusFilter = "";
                selectedTagIds.clear();
                selectedTagNames.clear();
                otherTagsLabels.removeAllViews();
                allIntentionRadio.setChecked(true);
            }
        });
        // Maps the checked radio to the is_willing value used in the query. all means no
        // condition, and N or Y are compared directly.
        intentionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.rdIntentionAll:
                        intentionFilter = "all";
                        break;
                    case R.id.rdIntentionNo:
                        intentionFilter = "N";
                        break;
                    case R.id.rdIntentionYes:
                        intentionFilter = "Y";
                        break;
                    default:
                        break;
                }
            }
        });
        // The picker gets its option list plus the title and id views. The result is only applied
        // when a search runs.
        tagsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickerDialogs.showSingleSelect(CallSearchActivity.this, recordData, tagsView, tagsIdView, "请选择意向标签：", false, true);
            }
        });
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickerDialogs.showSingleSelect(CallSearchActivity.this, statusData, statusView, statusIdView, "请选择通话状态：", false, true);
            }
        });
        lengthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickerDialogs.showSingleSelect(CallSearchActivity.this, lengthData, lengthView, lengthIdView, "请选择通话时长：", false, true);
            }
        });
        // Tapping the tag area and tapping an existing chip both open the same chooser.
        otherTagsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    openTagChooser();
                }
            }
        });
        otherTagsLabels.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView textView, Object o, int position) {
                if (PhoneUtils.isNotFastClick()) {
                    openTagChooser();
                }
            }
        });
    }

    /**
     * Builds the four call-status options. Ids 1, 2, 4 and 5 go straight into the call_status
     * comparison, and ListItemImage holds a color string rather than a resource.
     */
    private void initStatusOptions() {
        statusData.clear();
        Map<String, Object> item;
        item = new HashMap<>();
        item.put("ListItemImage", "#1BC98E");
        item.put("ListItemTitle", "已接通");
        item.put("ListItemId", "1");
        statusData.add(item);
        item = new HashMap<>();
        item.put("ListItemImage", "#EE8822");
        item.put("ListItemTitle", "未接通");
        item.put("ListItemId", "2");
        statusData.add(item);
        item = new HashMap<>();
        item.put("ListItemImage", "#3C3B3B");
        item.put("ListItemTitle", "黑名单");
        item.put("ListItemId", "4");
        statusData.add(item);
        item = new HashMap<>();
        item.put("ListItemImage", "#42A9FF");
        item.put("ListItemTitle", "拨打中");
        item.put("ListItemId", "5");
        statusData.add(item);
    }

    /**
     * Builds six length options, and buildSearchWhere maps ids 0 to 5 to length conditions. Here
     * ListItemImage is a drawable resource id.
     */
    private void initLengthOptions() {
        lengthData.clear();
        Map<String, Object> item;
        item = new HashMap<>();
        item.put("ListItemImage", R.mipmap.ic_time);
        item.put("ListItemTitle", "30秒以上");
        item.put("ListItemId", "0");
        lengthData.add(item);
        item = new HashMap<>();
        item.put("ListItemImage", R.mipmap.ic_time);
        item.put("ListItemTitle", "60秒以上");
        item.put("ListItemId", "1");
        lengthData.add(item);
        item = new HashMap<>();
        item.put("ListItemImage", R.mipmap.ic_time);
        item.put("ListItemTitle", "90秒以上");
        item.put("ListItemId", "2");
        lengthData.add(item);
        item = new HashMap<>();
        item.put("ListItemImage", R.mipmap.ic_time);
        item.put("ListItemTitle", "120秒以上");
        item.put("ListItemId", "3");
        lengthData.add(item);
        item = new HashMap<>();
        item.put("ListItemImage", R.mipmap.ic_time);
        item.put("ListItemTitle", "180秒以上");
        item.put("ListItemId", "4");
        lengthData.add(item);
        item = new HashMap<>();
        item.put("ListItemImage", R.mipmap.ic_time);
        item.put("ListItemTitle", "30秒以下（含30）");
        item.put("ListItemId", "5");
        lengthData.add(item);
    }

    /**
     * Builds a condition string that begins with and, which TrackPhoneDao.loadTrackCalls receives
     * along with the list to fill. It refers to the table aliases a, b and c and inserts values as
     * literal text. It is called from the worker thread in queryRecords.
     */
    private String buildSearchWhere() {
        // Tag and length always come from their id views, so an empty view drops that filter.
        // Status is only overwritten when its view has a value, so clearing it depends on the
        // reset button.
        tagsFilterId = tagsIdView.getText().toString();
        lengthFilter = lengthIdView.getText().toString();
        if (!statusIdView.getText().toString().isEmpty()) {
            statusFilter = statusIdView.getText().toString();
        }
        StringBuilder where = new StringBuilder();
        // Defaults applied here keep the equals and isEmpty calls below from seeing null.
        if (statusFilter == null) statusFilter = "";
        if (tagsFilterId == null) tagsFilterId = "";
        if (lengthFilter == null) lengthFilter = "";
        if (intentionFilter == null) intentionFilter = "all";

        where.append(" and ").append("( c.call_end >= datetime('").append(PhoneUtils.formatIsoDate(startDate)).append("')");
        // The upper bound is the day after the end date so the whole end day is included
        Calendar nextDay = (Calendar) endDate.clone();
        // Cloning leaves endDate itself unchanged. Calendar.add rolls over month ends: an end date
        // of 31 March gives an upper bound of 1 April.
        nextDay.add(Calendar.DATE, 1);
        where.append(" and c.call_end <= datetime('").append(PhoneUtils.formatIsoDate(nextDay)).append("')").append(")");

        // Status 0 selects rows whose call_status is null, and any other id must match exactly.
        // Picking id 1 adds c.call_status = '1'.
        if (!statusFilter.isEmpty()) {
            if (statusFilter.equals("0")) {
                where.append(" and ").append("c.call_status  is null");
            } else {
                where.append(" and ").append("c.call_status = '").append(statusFilter).append("'");
            }
        }
        // tags_id must equal the one tag chosen in the tag picker.
        if (!tagsFilterId.isEmpty()) {
            where.append(" and ").append("a.tags_id = '").append(tagsFilterId).append("'");
        }
        // Ids 0 to 4 are strict lower bounds, so id 1 means longer than 60 seconds and a call of
        // exactly 60 seconds is left out. Id 5 takes calls of 1 to 30 seconds and excludes
        // zero-length ones. An id outside 0 to 5 adds nothing.
        if (!lengthFilter.isEmpty()) {
            if (lengthFilter.equals("0")) {
                where.append(" and c.call_len > 30");
            } else if (lengthFilter.equals("1")) {
                where.append(" and c.call_len > 60");
            } else if (lengthFilter.equals("2")) {
                where.append(" and c.call_len > 90");
            } else if (lengthFilter.equals("3")) {
                where.append(" and c.call_len > 120");
            } else if (lengthFilter.equals("4")) {
                where.append(" and c.call_len > 180");
            } else if (lengthFilter.equals("5")) {
                where.append(" and c.call_len <= 30  and c.call_len > 0");
            }
        }
        // is_willing is compared with Y or N, and all leaves it out.
        if (!intentionFilter.equals("all")) {
            where.append(" and ").append("b.is_willing = '").append(intentionFilter).append("'");
        }
        // Wrapping other_tags in commas makes each id match only as a whole list item. Id 3 finds
        // ,3, in ',3,13,' but not in ',13,'. The outer parentheses keep the group together as one
        // condition.
        if (selectedTagIds.size() > 0) {
            where.append(" and (");
            for (int i = 0; i < selectedTagIds.size(); i++) {
                // Each selected tag adds its own LIKE test joined with "and", so a row must carry
                // every selected tag. Ids 3 and 7 give "( (',' || a.other_tags || ',') like '%,3,%'
                // and (',' || a.other_tags || ',') like '%,7,%' )".
                if (i == 0) where.append(" (',' || a.other_tags || ',') like '%,");
                else where.append(" and (',' || a.other_tags || ',') like '%,");
                where.append(selectedTagIds.get(i)).append(",%'");
            }
            where.append(" )");
        }
        // With no filter beyond the dates, the result is only the date-range condition.
        return where.toString();
    }

    /**
     * Fills recordData with tag options on a new thread. Nothing waits for it to end.
     */
    private void loadRecordsAsync() {
        final TrackTagDao tagDao = new TrackTagDao(CallSearchActivity.this);
        new Thread(() -> {
            tagDao.loadActiveGroup1Tags(recordData);
        }).start();
    }

    /**
     * Checks the range, shows the loading state and runs queryRecords on a new thread. Passing
     * true for isFirstWhere adds a modal loading dialog, while the refresh and detail-result paths
     * pass false.
     */
    private void searchRecords(boolean isFirstWhere) {
        // A start date later than the end date shows a warning and returns before any view changes
        // or any thread starts.
        if (PhoneUtils.toCompactDateInt(startDate) > PhoneUtils.toCompactDateInt(endDate)) {
            ToastUtils.createWarningToast(this, "结束日期不应早于开始日期！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        if (isFirstWhere) {
            LoadingDialog.Builder lb = new LoadingDialog.Builder(this);
            lb.setMessage("正在查询");
            loadingDialog = lb.create();
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
        // Only the loading view stays visible until the results arrive.
        loadingView.setVisibility(View.VISIBLE);
        noDataView.setVisibility(View.GONE);
        recordList.setVisibility(View.GONE);
        new Thread(() -> {
            queryRecords();
        }).start();
    }

    /**
     * Runs off the UI thread. loadTrackCalls fills records in place, and the view update is then
     * posted to the UI thread, where views may be changed.
     */
    private void queryRecords() {
        recordLoader.loadTrackCalls(records, buildSearchWhere());
        runOnUiThread(() -> onRecordsQueried());
    }

    private void onRecordsQueried() {
        updateRecordUi();
    }

    /**
     * Shows either the empty view or a new RecordAdapter over records, then sets the count and the
     * export button and ends both loading indicators. A new adapter is made on each call instead
     * of notifying the old one.
     */
    private void updateRecordUi() {
        String totalText;
        if (records.isEmpty()) {
            noDataView.setVisibility(View.VISIBLE);
            recordList.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            totalText = MessageFormat.format("共有 {0} 条记录", 0);
            exportButton.setVisibility(View.GONE);
            // The toast is skipped on the first load, so opening the screen with no matches shows
            // only the empty view.
            if (!firstLoad) ToastUtils.createInfoToast(this, "未能发现符合条件的客户...", Toast.LENGTH_SHORT, true).show();
        } else {
            noDataView.setVisibility(View.GONE);
            recordList.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            recordList.setAdapter(new RecordAdapter(this, records));
            // Export is shown only with rows, so an empty result cannot be exported.
            exportButton.setVisibility(View.VISIBLE);
            totalText = MessageFormat.format("共有 {0} 条记录", PhoneUtils.formatThousands(records.size()));
        }
        recordCountView.setText(totalText);
        // loadingDialog stays null until a search or an export first creates one.
        if (loadingDialog != null) loadingDialog.dismiss();
        refreshLayout.finishRefresh();
        firstLoad = false;
    }

    /**
     * Opens the tag chooser with the current picks and expects request 505 back. Without a login
     * it opens LoginActivity instead.
     */
    private void openTagChooser() {
        if (LoginPrefs.getHasLogin(CallSearchActivity.this)) {
            Intent intent = new Intent(CallSearchActivity.this, OtherTagsChoseActivity.class);
            intent.putStringArrayListExtra("SelectedTagIdList", selectedTagIds);
            intent.putStringArrayListExtra("SelectedTagNameList", selectedTagNames);
            startActivityForResult(intent, 505);
        } else {
            ToastUtils.createInfoToast(CallSearchActivity.this, "请先登录您的账号！", Toast.LENGTH_SHORT, true).show();
            Intent intent = new Intent();
            intent.setClass(CallSearchActivity.this, LoginActivity.class);
            startActivityForResult(intent, 101);
        }
    }

    /**
     * Shows the popup just under the search button, or closes it if it is open. The y position is
     * the button's top on screen plus its height minus 6dp: with a top of 300px, a height of 120px
     * and 6dp equal to 18px, the popup is placed at 402px.
     */
    private void toggleFilterPopup() {
        if (!filterPopup.isShowing()) {
            int[] location = new int[2];
            searchButton.getLocationOnScreen(location);
            filterPopup.setAnimationStyle(R.style.GrowFromTop);
            filterPopup.showAtLocation(searchButton, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, location[1] + searchButton.getHeight() - PhoneUtils.dpToPx(this, 6));
        } else {
            filterPopup.dismiss();
        }
    }

    /**
     * The tip view marks that a filter beyond the dates is active. It hides only when every id
     * view is empty, no extra tag is picked and intention is all.
     */
    private void applyFilterFromDialog() {
        if (lengthIdView.getText().toString().isEmpty()
                && tagsIdView.getText().toString().isEmpty()
                && statusIdView.getText().toString().isEmpty()
                && selectedTagIds.size() <= 0
                && allIntentionRadio.isChecked()) {
            searchTipView.setVisibility(View.GONE);
        } else {
            searchTipView.setVisibility(View.VISIBLE);
        }
        searchRecords(true);
        filterPopup.dismiss();
    }

    /**
     * Asks for all-files storage access through XXPermissions. Once access is granted, it confirms
     * with the user and writes out the current records.
     */
    private void exportRecords() {
        XXPermissions.with(this).permission("android.permission.MANAGE_EXTERNAL_STORAGE").request(new OnPermissionCallback() {
            @Override
            public void onGranted(@NonNull List<String> permissions, boolean all) {
                // all is true only when every requested permission was granted; otherwise an error
                // toast is shown and nothing is written.
                if (all)
                {
                    MessageDialog.MessageDialogBuilder md = new MessageDialog.MessageDialogBuilder(CallSearchActivity.this);
                    md.setMessage("是否确认导出当前列表数据？");
                    md.setCancelable(false);
                    md.setPositiveButton("确认", (dialog, which) -> {
                        LoadingDialog.Builder lb = new LoadingDialog.Builder(CallSearchActivity.this);
                        lb.setMessage("正在导出...");
                        loadingDialog = lb.create();
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        // The file name is a fixed prefix followed by today's date in yyyyMMdd
                        // form.
                        String fileName = "客户搜索导出" + new SimpleDateFormat("yyyyMMdd").format(new Date());
                        // Runs on the UI thread between the dialog's show and dismiss. The rows
                        // written are the list now on screen, not a fresh query.
                        ExcelExport.exportCallRecords(CallSearchActivity.this, fileName, records, null, "搜索客户");
                        loadingDialog.dismiss();
                    });
                    md.setNegativeButton("取消", (dialog, which) -> dialog.dismiss());
                    md.create().show();
                }else {
                    ToastUtils.createWarningToast(CallSearchActivity.this, "文件读取授权出错", Toast.LENGTH_SHORT, true).show();
                }
            }
            @Override
            public void onDenied(@NonNull List<String> permissions, boolean never) {
                ToastUtils.createWarningToast(CallSearchActivity.this, "请授予手机存储访问权限，以便导出数据！", Toast.LENGTH_LONG, true).show();
                if (never) {
                    XXPermissions.startPermissionActivity(CallSearchActivity.this);
                }
            }
        });
    }

    /**
     * Binds each record map to one row and keeps a reference to the list it is given, not a copy.
     * Because values are cast, each map needs the keys read below: String values, except call_sim,
     * which must be an Integer.
     */
    public static class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {
        private final View.OnClickListener emptyClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) { }
        };
        private final List<Map<String, Object>> records;
        private final Activity activity;
        RecordAdapter(Activity activity, List<Map<String, Object>> records) {
            this.records = records;
            this.activity = activity;
        }
        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View contactView = inflater.inflate(R.layout.item_orders_list, parent, false);
            return new RecordViewHolder(contactView);
        }
        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Rows whose track_id is quick label track_name as the number's source; other rows
            // label it as the lead name.
            if (records.get(position).get("track_id").equals("quick")) {
                holder.trackNameView.setText("号码来源：" + records.get(position).get("track_name"));
            } else {
                holder.trackNameView.setText("线索名称：" + records.get(position).get("track_name").toString());
            }
            // Names longer than four characters go to the separate long-name view. Shorter ones
            // are shown in full-width brackets, and an empty name shows neither view.
            String callName = (String) records.get(position).get("c_name");
            if (callName.isEmpty()) {
                holder.nameView.setText("");
                holder.nameLongView.setVisibility(View.GONE);
            } else if (callName.length() > 4) {
                holder.nameView.setText("");
                holder.nameLongView.setText(callName);
                holder.nameLongView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setText("（" + callName + "）");
                holder.nameLongView.setVisibility(View.GONE);
            }
            holder.phoneView.setText(records.get(position).get("phone_number").toString());
            // A row with an empty call_end shows its create_date as the import time instead of a
            // call time.
            String callEnd = (String) records.get(position).get("call_end");
            if (callEnd.isEmpty()) {
                holder.dateView.setText("导入时间 " + PhoneUtils.formatDateWithLabel(records.get(position).get("create_date").toString()));
            } else {
                holder.dateView.setText("外呼时间 " + PhoneUtils.formatDateWithLabel(callEnd));
            }
            holder.recordLengthView.setText("通话 " + records.get(position).get("call_len") + " 秒");
            String callLog = (String) records.get(position).get("call_log");
            if (!callLog.isEmpty()) {
                holder.followUpView.setText("电话小结：" + callLog);
                holder.followUpView.setVisibility(View.VISIBLE);
            } else {
                holder.followUpView.setVisibility(View.GONE);
            }
            // One call or fewer hides the count but keeps its space (INVISIBLE), so the row layout
            // does not shift.
            int callTimes = PhoneUtils.roundToInt(records.get(position).get("call_times").toString());
            if (callTimes <= 1) {
                holder.callTimesView.setVisibility(View.INVISIBLE);
            } else {
                holder.callTimesView.setVisibility(View.VISIBLE);
                holder.callTimesView.setText("已拨 " + callTimes + " 次");
            }
            if (records.get(position).get("is_customer").toString().equals("Y")) {
                holder.customerFlagView.setVisibility(View.VISIBLE);
            } else {
                holder.customerFlagView.setVisibility(View.GONE);
            }
            if (records.get(position).get("record_path").toString().isEmpty()) {
                holder.audioFlagView.setVisibility(View.GONE);
            } else {
                holder.audioFlagView.setVisibility(View.VISIBLE);
            }
            String tagsName = (String) records.get(position).get("tags_name");
            if (tagsName.isEmpty()) {
                holder.recordFlagView.setVisibility(View.GONE);
            } else {
                // A non-empty tags_color must be a string Color.parseColor accepts, such as
                // #1BC98E, and it becomes a background with a 20px corner radius. An empty color
                // leaves the current background as it is.
                String groupColor = (String) records.get(position).get("tags_color");
                if (!groupColor.isEmpty()) {
                    GradientDrawable backgroundGradient = new GradientDrawable();
                    backgroundGradient.setColor(Color.parseColor(groupColor));
                    backgroundGradient.setCornerRadius(20f);
                    holder.recordFlagView.setBackground(backgroundGradient);
                }
                holder.recordFlagView.setText(tagsName);
                holder.recordFlagView.setVisibility(View.VISIBLE);
            }
            // call_sim is cast to int and passed to the style helpers for statuses 1, 2 and 3.
            int simId = (int) records.get(position).get("call_sim");
            String callStatus = (String) records.get(position).get("call_status");
            // The status string picks the badge style, and only status 1 shows the talk length.
            // Any value outside these seven cases changes neither view.
            switch (callStatus) {
                case "1":
                    PhoneUtils.styleConnected(activity, holder.callStatusView, simId);
                    holder.recordLengthView.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    PhoneUtils.styleNotConnected(activity, holder.callStatusView, simId);
                    holder.recordLengthView.setVisibility(View.GONE);
                    break;
                case "3":
                    PhoneUtils.styleCallFailed(activity, holder.callStatusView, simId);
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
                case "0":
                    PhoneUtils.styleNotDialed(activity, holder.callStatusView);
                    holder.recordLengthView.setVisibility(View.GONE);
                    break;
                case "7":
                    PhoneUtils.styleDialCancelled(activity, holder.callStatusView);
                    holder.recordLengthView.setVisibility(View.GONE);
                    break;
            }
            // other_tags_name is a comma-separated list split into one label per name. An empty
            // value clears labels left over from a recycled row.
            String otherTagsNames = (String) records.get(position).get("other_tags_name");
            if (otherTagsNames.length() > 0) {
                String[] otherTagsNameArray = otherTagsNames.split(",");
                List<String> otherTagsNameList = new ArrayList<>(Arrays.asList(otherTagsNameArray));
                holder.otherTagsLabels.setLabels(otherTagsNameList);
            } else {
                holder.otherTagsLabels.removeAllViews();
            }
            // The listener captures the position from bind time and starts the detail screen
            // through the hosting activity with request 401, so its result reaches that activity's
            // onActivityResult.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneUtils.isNotFastClick()) {
                        Context context = v.getContext();
                        Intent intent = new Intent(context, RecordDetailActivity.class);
                        intent.putExtra("Index", position);
                        intent.putExtra("PhoneId", records.get(position).get("phone_id").toString());
                        intent.putExtra("CallId", records.get(position).get("call_id").toString());
                        intent.putExtra("RecordMode", "SINGLE");
                        activity.startActivityForResult(intent, 401);
                    }
                }
            });
            holder.itemView.setTag(records.get(position));
        }
        @Override
        public int getItemCount() {
            return records.size();
        }
        /**
         * Looks up the row's views once, when the row is created, so that binding only sets their
         * content.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            final TextView phoneView;
            final TextView nameView;
            final TextView dateView;
            final TextView recordLengthView;
            final TextView recordFlagView;
            final TextView callStatusView;
            final View customerFlagView;
            final TextView callTimesView;
            final TextView followUpView;
            final TextView nameLongView;
            final ImageView checkView;
            final TextView trackNameView;
            final LabelsView otherTagsLabels;
            final View audioFlagView;
            RecordViewHolder(@NonNull View itemView) {
                super(itemView);
                this.phoneView = itemView.findViewById(R.id.tvPhone);
                this.nameView = itemView.findViewById(R.id.tvName);
                this.dateView = itemView.findViewById(R.id.tvDate);
                this.recordLengthView = itemView.findViewById(R.id.tvRecordLength);
                this.recordFlagView = itemView.findViewById(R.id.tvRecordFlag);
                this.callStatusView = itemView.findViewById(R.id.tvCallStatus);
                this.customerFlagView = itemView.findViewById(R.id.ivCustomerFlag);
                this.callTimesView = itemView.findViewById(R.id.tvCallTimes);
                this.followUpView = itemView.findViewById(R.id.tvLastFollowUp);
                this.nameLongView = itemView.findViewById(R.id.tvNameLong);
                this.checkView = itemView.findViewById(R.id.ivItemCheck);
                this.trackNameView = itemView.findViewById(R.id.tvTrackName);
                this.otherTagsLabels = itemView.findViewById(R.id.labelsOther);
                this.audioFlagView = itemView.findViewById(R.id.ivAudioFlag);
            }
        }
    }
}
