/*
 * Shows a searchable, filterable list of customer records read from local DAO classes, with
 * actions to call, text, log, delete, withdraw and export them. Loading runs reloadRecords to
 * loadRecords, which fills allRecords using the SQL condition from buildFilterClause.
 * filterRecords then narrows the rows by the search keyword into filteredRecords, and updateListUi
 * rebuilds the adapter and the list of phone ids used for batch calls from them. The popup's
 * filter controls feed buildFilterClause, so onViewCreated must bind them before any load runs.
 * The static selectedPosition is shared with the nested adapter, and the adapter keeps the last
 * long-pressed row's ids for the context menu handlers.
 */
package app.willing;

import app.loading.DatePickerPopup2;
import app.loading.MessageDialog;
import app.dialog.BaseDialogFragment;
import app.dialog.FlagViewModel;
import app.popup.WillingPopup;
import app.dao.TrackDao;
import app.dao.TrackPhoneDao;
import app.dao.TrackTagDao;
import app.util2.PhoneUtils;
import app.util2.ExcelExport;
import app.util2.LoginPrefs;
import app.util2.PickerDialogs;
import app.util2.SettingsStore;
import app.util2.ToastUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalnevio.se.CharsManageActivity;
import com.jalnevio.se.MyPermission;
import com.jalnevio.se.OtherTagsChoseActivity;
import com.jalnevio.se.R;
import com.jalnevio.se.SendSMSActivity;
import com.jalnevio.se.ShowTipActivity;
import com.jalnevio.se.SimCallActivity;
import com.jalnevio.se.WillingDetailActivity;
import com.jalnevio.se.WillingEditActivity;
import com.jalnevio.se.WillingFromActivity;
import com.jalnevio.se.WillingLogEditActivity;
import com.jalnevio.se.widget.LabelsView;
import com.jalnevio.se.widget.WrapContentLinearLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Owns the list, the filter popup and the nested adapter. Filter values are kept both in popup
 * views and in string fields that buildFilterClause refreshes from those views on every query.
 */
public class WillingFragment extends BaseDialogFragment {

    /**
     * First day of the optional date filter. It defaults to six days before now, so together with
     * today it covers seven calendar days.
     */
    private Calendar startCalendar;

    /**
     * Last day of the date filter, inclusive. buildFilterClause queries up to the day after it and
     * never changes this calendar itself.
     */
    private Calendar endCalendar;

    private View loadingLayout;

    /**
     * Dropdown holding the filter controls. The tag, log, date, reset and search views below are
     * looked up in its inflated layout, not in the fragment layout.
     */
    private PopupWindow filterPopup;

    private TextView filterText;

    private EditText searchEdit;

    private View noDataLayout;

    /**
     * Shows the customer count for the filtered list, or zero when nothing matches.
     */
    private TextView recordCountText;

    private RefreshLayout refreshLayout;

    private RecyclerView recordList;

    /**
     * A new adapter is built on every updateListUi call. onContextItemSelected reads the
     * long-pressed row's ids from whichever adapter is current.
     */
    private RecordAdapter recordAdapter;

    /**
     * Fetched from the activity-scoped ViewModelProvider in onViewCreated. Because it is static,
     * every instance of this fragment shares one reference.
     */
    private static FlagViewModel viewModel;

    private TextView helpText;

    /**
     * Shows the chosen tag name from willingTagOptions. PickerDialogs writes the matching id into
     * willingTagIdText, and that id view is what the filter reads.
     */
    private TextView willingTagText;

    private TextView willingTagIdText;

    /**
     * Shows the chosen tag name from tagOptions. The id goes into tagsIdText, which
     * buildFilterClause turns into the a.tags_id condition.
     */
    private TextView tagsText;

    private TextView tagsIdText;

    /**
     * Shows the names of the other tags returned by OtherTagsChoseActivity. Tapping any label
     * reopens the picker.
     */
    private LabelsView otherTagsLabels;

    private View otherTagsLayout;

    private EditText logEdit;

    /**
     * Turns the date range condition on or off. The dates are only applied while the switch is
     * checked.
     */
    private Switch dateSwitch;

    private View dateValueLayout;

    private TextView dateEndText;

    private TextView dateStartText;

    private View resetButton;

    private View searchButton;

    private FloatingActionButton fabCall;

    private View exportButton;

    private View moreButton;

    private View addButton;

    //当前点过的列表位置
    private static int selectedPosition;

    /**
     * Used to recompute a track's totals after a customer is deleted or withdrawn, and to choose
     * the export path.
     */
    private TrackDao customerStore;
    /**
     * Fills the two tag option lists in initDataModels. It is created lazily there when null.
     */
    private TrackTagDao filterCache;

    /**
     * Loads list rows and export columns with the filter clause, and deletes or clears customers
     * by phone id.
     */
    private TrackPhoneDao customerRecordRepo;

    /**
     * Filled in place by filterCache and passed straight to PickerDialogs. The same list instances
     * are kept for the fragment's life.
     */
    private List<Map<String,Object>> willingTagOptions = new ArrayList<>();
    private List<Map<String,Object>> tagOptions = new ArrayList<>();

    /**
     * Parallel to selectedOtherTagNames: the same index gives the same tag's id and name. Both
     * lists are replaced by the result for request 505, and only the ids reach the filter clause.
     */
    private ArrayList<String> selectedOtherTagIds = new ArrayList<>();
    private ArrayList<String> selectedOtherTagNames = new ArrayList<>();

    /**
     * Rows of allRecords that match the search keyword. The adapter, batch calls, the FAB state
     * and the non-quick export all use this list.
     */
    private List<Map<String,Object>> filteredRecords = new ArrayList<>();

    /**
     * Every row returned by the last DAO query with the popup filters applied, before the keyword
     * search.
     */
    private List<Map<String,Object>> allRecords = new ArrayList<>();

    private DatePickerPopup2 startDatePicker;
    private DatePickerPopup2 endDatePicker;

    /**
     * Formatted start of the date range. buildFilterClause rewrites it on each query.
     */
    private String startDate;

    /**
     * Formatted upper bound for the query. After buildFilterClause it holds the day after
     * endCalendar, not endCalendar itself.
     */
    private String endDate;

    /**
     * Copies of the popup inputs, refreshed by buildFilterClause. Outside that method, only reset
     * and onFirstResume set them.
     */
    private String willingTagId;

    private String tagsId;

    private String logText;
    /**
     * Indicator that a tag, other-tag or log filter is active. The date switch does not affect it.
     */
    private View searchTipView;

    //批量外呼号码数据,最多为5000条
    private ArrayList<String> selectedPhoneIds = new ArrayList<>();

    //右上角菜单的点击事件
    public Handler menuHandler = new Handler() {
        // Handles messages sent by WillingPopup from the top-right menu. Codes 1, 2 and 3 each
        // open a screen, and any other code is ignored.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Intent intent = new Intent(getContext(), CharsManageActivity.class);
                    intent.putExtra("TrackId", "quick");
                    startActivity(intent);
                    break;
                case 2:
                    Intent intent2 = new Intent();
                    intent2.setClass(getContext(), ShowTipActivity.class);
                    intent2.putExtra("ImageSrcId", R.mipmap.tip_willing);
                    startActivity(intent2);
                    break;
                case 3:
                    Intent intent3 = new Intent();
                    intent3.setClass(getContext(), WillingFromActivity.class);
                    startActivity(intent3);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns a fragment with no arguments. All state is set up later, in the lifecycle callbacks.
     */
    public static WillingFragment newInstance() {
        return new WillingFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_willing;
    }

    /**
     * Runs the first setup. It creates the three DAOs, clears the filter copies and the remembered
     * position, and sets the default seven-day range. Then it fills the tag options and loads the
     * list. The DAOs must exist before initDataModels and reloadRecords use them.
     */
    @Override
    protected void onFirstResume() {
        super.onFirstResume();
        customerStore = new TrackDao(getContext());
        customerRecordRepo = new TrackPhoneDao(getContext());
        filterCache = new TrackTagDao(getContext());
        willingTagId = "";
        tagsId = "";
        logText = "";
        selectedPosition = 0;
        startCalendar = Calendar.getInstance();
        // Subtracting six days makes the range inclusive of seven days. If today is the tenth of a
        // month, the start is the fourth.
        startCalendar.add(Calendar.DAY_OF_MONTH, -6);
        endCalendar = Calendar.getInstance();
        initDataModels();
        reloadRecords();
    }

    /**
     * Wires every click, text and date listener once the views are loaded. The date pickers are
     * built here from the calendars as they are at this point.
     */
    @Override
    protected void onLoaded() {
        super.onLoaded();
        moreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isNotFastClick debounces repeated taps, so the popup menu opens once per quick
                // burst of clicks.
                if (PhoneUtils.isNotFastClick()) {
                    WillingPopup willingPopup = new WillingPopup(v, menuHandler);
                    willingPopup.show();
                }
            }

        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(getContext(), WillingEditActivity.class);
                    intent.putExtra("RecordMode", "NewRecord");
                    // The result for 606 always triggers a reload in onActivityResult, so a newly
                    // added customer appears in the list.
                    startActivityForResult(intent, 606);
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int i1, int count) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int i1, int i2) {
                // Each keystroke refilters allRecords in memory. The database is only queried
                // again through applyFilters or a reload.
                filterRecords();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePopup();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PhoneUtils.isNotFastClick()) {
                    applyFilters();
                }
            }
        });
        // Clears every popup filter and restores the default seven-day range with the date switch
        // off. It does not query again: the list keeps its current rows until search is pressed.
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tagsText.setText("");
                tagsIdText.setText("");
                tagsId = "";
                willingTagText.setText("");
                willingTagIdText.setText("");
                willingTagId = "";
                logEdit.setText("");
                logText = "";
                selectedOtherTagIds.clear();
                selectedOtherTagNames.clear();
                otherTagsLabels.removeAllViews();
                startCalendar = Calendar.getInstance();
                startCalendar.add(Calendar.DAY_OF_MONTH, -6);
                endCalendar = Calendar.getInstance();
                // These strings are overwritten by buildFilterClause on the next query. Only the
                // two text views depend on them here.
                startDate = PhoneUtils.formatIsoDate(startCalendar);
                endDate = PhoneUtils.formatIsoDate(endCalendar);
                dateEndText.setText(endDate);
                dateStartText.setText(startDate);
                // Unchecking fires the switch listener, which hides the date fields. That only
                // happens if the switch was on.
                dateSwitch.setChecked(false);
            }
        });
        willingTagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker writes the chosen name into willingTagText and its id into
                // willingTagIdText. The filter reads the id view, not the willingTagId field.
                PickerDialogs.showSingleSelect(getActivity(), willingTagOptions, willingTagText, willingTagIdText, "请选择客户跟进标签：",false,true);
            }
        });
        tagsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickerDialogs.showSingleSelect(getActivity(), tagOptions, tagsText, tagsIdText,"请选择意向标签", false,true);
            }
        });
        otherTagsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PhoneUtils.isNotFastClick()) {
                    openOtherTagsPicker();
                }
            }
        });
        otherTagsLabels.setOnLabelClickListener(new LabelsView.OnLabelClickListener(){
            @Override
            public void onLabelClick(TextView label, Object data, int position) {
                if(PhoneUtils.isNotFastClick()) {
                    openOtherTagsPicker();
                }
            }
        });
        //下拉刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Resetting to zero makes updateListUi scroll back to the top after a
                // pull-to-refresh.
                selectedPosition = 0;
                reloadRecords();
            }
        });
        fabCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick()) {
                    // Starts a batch call at the first filtered row. updateFabState enables this
                    // button only while filteredRecords has rows.
                    startBatchCall(0);
                }
            }
        });
        exportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PhoneUtils.isNotFastClick()) {
                    exportRecords();
                }
            }
        });
        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(PhoneUtils.isNotFastClick()) {
                    Intent intent2 = new Intent();
                    intent2.setClass(getContext(), ShowTipActivity.class);
                    intent2.putExtra("ImageSrcId", R.mipmap.tip_willing);
                    startActivity(intent2);
                }

            }
        });
        // Only shows or hides the date fields. Whether the range is applied is decided by
        // isChecked inside buildFilterClause.
        dateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    dateValueLayout.setVisibility(View.VISIBLE);
                } else {
                    dateValueLayout.setVisibility(View.GONE);
                }
            }
        });
        // The picker is anchored on noDataLayout. Each show passes the current startCalendar, so
        // it opens on the last chosen date.
        startDatePicker = new DatePickerPopup2(PhoneUtils.getActivity(getContext()), startCalendar, 2);
        startDatePicker.setTitle("请选择开始日期").setConfirmText("确认").create();
        dateStartText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDatePicker.show(noDataLayout, startCalendar);
            }
        });
        startDatePicker.setListener(new DatePickerPopup2.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String selectedDate) {
                // The new calendar takes effect at the next buildFilterClause. Until then only the
                // label changes.
                startCalendar = PhoneUtils.parseCalendar(selectedDate);
                dateStartText.setText(PhoneUtils.formatIsoDate(startCalendar));
            }
        });
        endDatePicker = new DatePickerPopup2(PhoneUtils.getActivity(getContext()), endCalendar, 2);
        endDatePicker.setTitle("请选择结束日期").setConfirmText("确认").create();
        dateEndText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDatePicker.show(noDataLayout, endCalendar);
            }
        });
        endDatePicker.setListener(new DatePickerPopup2.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String selectedDate) {
                // Replaces endCalendar. buildFilterClause later adds one day to a copy of it for
                // the query's upper bound.
                endCalendar = PhoneUtils.parseCalendar(selectedDate);
                dateEndText.setText(PhoneUtils.formatIsoDate(endCalendar));
            }
        });
    }

    /**
     * Binds the fragment and popup views and sets the starting visibility. Later steps rely on
     * this: buildFilterClause and loadRecords read these fields, so they must be bound before any
     * load.
     */
    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        noDataLayout = view.findViewById(R.id.layNoData);
        helpText = view.findViewById(R.id.tvHelp);
        helpText.setText("您尚未添加意向客户，除了点左上角“添加”按钮，您还可以通过号码标记的方式添加客户，点击了解添加方式");
        helpText.setVisibility(View.VISIBLE);
        loadingLayout = view.findViewById(R.id.layLoading);
        searchEdit = view.findViewById(R.id.etSearch);
        recordList = view.findViewById(R.id.records_item_list);
        // Registering the list lets a long press on a row open the menu built in
        // RecordViewHolder.onCreateContextMenu. The chosen item is then handled by
        // onContextItemSelected.
        registerForContextMenu(recordList);
        recordList.setItemViewCacheSize(20);
        recordList.setDrawingCacheEnabled(true);
        recordList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);//缓存
        recordList.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setEnableHeaderTranslationContent(true);
        recordCountText = view.findViewById(R.id.tvRecordCount);
        fabCall = view.findViewById(R.id.fabCall);
        // Stays disabled until updateListUi finds rows.
        fabCall.setEnabled(false);
        exportButton = view.findViewById(R.id.tvExcel);
        moreButton = view.findViewById(R.id.ivRight);
        addButton = view.findViewById(R.id.ivLeft);
        filterText = view.findViewById(R.id.tvFilter);
        searchTipView = view.findViewById(R.id.ivSearchTip);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_willing_search, null);
        // The popup is inflated without a parent and sized to full width. Because it is focusable
        // and touchable outside, a touch outside it dismisses it.
        filterPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //点击其他地方消失
        filterPopup.setOutsideTouchable(true);
        filterPopup.setFocusable(true);
        willingTagText = popupView.findViewById(R.id.tvWillingTag);
        willingTagIdText = popupView.findViewById(R.id.tvWillingTagId);
        tagsText = popupView.findViewById(R.id.tvTags);
        tagsIdText = popupView.findViewById(R.id.tvTagsId);
        otherTagsLabels = popupView.findViewById(R.id.labelsOther);
        otherTagsLayout = popupView.findViewById(R.id.layOtherTags);
        logEdit = popupView.findViewById(R.id.etLog);
        dateSwitch = popupView.findViewById(R.id.switchDate);
        dateValueLayout = popupView.findViewById(R.id.layDateValue);
        dateEndText = popupView.findViewById(R.id.tvDateEnd);
        dateStartText = popupView.findViewById(R.id.tvDateStart);
        resetButton = popupView.findViewById(R.id.tvReset);
        searchButton = popupView.findViewById(R.id.tvSearch);
        // Clearing the hidden id views means the first filter clause has no tag conditions.
        tagsIdText.setText("");
        willingTagIdText.setText("");
        // With an expired login, the batch-call button is hidden. updateListUi likewise keeps the
        // export button hidden.
        if (LoginPrefs.getHasExpire(getContext())) {
            fabCall.setVisibility(View.GONE);
        }
        viewModel = new ViewModelProvider(getActivity()).get(FlagViewModel.class);
    }

    /**
     * Enables the batch-call button only when filteredRecords is non-null and non-empty, so
     * startBatchCall(0) has a row to read.
     */
    public void updateFabState() {
        if (filteredRecords == null || filteredRecords.isEmpty()) {
            fabCall.setEnabled(false);
        } else {
            fabCall.setEnabled(true);
        }
    }

    /**
     * Fills the two tag option lists from filterCache. It creates any DAO still null, so it works
     * from both onFirstResume and onResume.
     */
    private void initDataModels() {
        if (filterCache == null) {
            filterCache = new TrackTagDao(getContext());
        }
        filterCache.loadActiveGroup2TagsCopy(willingTagOptions);
        filterCache.loadActiveGroup1Tags(tagOptions);
        if(customerRecordRepo == null){
            customerRecordRepo = new TrackPhoneDao(getContext());
        }
    }

    /**
     * Refreshes after child screens finish. For 405 and 402, it reloads only when the returned
     * extras say DataChanged is "Y". For 303 and 606, it always reloads. For 505, it takes the
     * chosen other tags. Other codes, such as 702, do nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle = PhoneUtils.getIntentExtras(data);
        if (requestCode == 405 || requestCode == 402) {
            if (bundle != null) {
                String dataChanged = bundle.getString("DataChanged");
                if (dataChanged.equals("Y")) {
                    reloadRecords();
                }
            }
        } else if (requestCode == 303 || requestCode == 606) {
            //外呼退出回来,保存数据更新之后回来
            reloadRecords();
        } else if (requestCode == 505 && bundle != null) {
            if (bundle.containsKey("ReturnTagIdList")) {
                // Replaces both lists and the labels. The new tags only filter the list when
                // search is pressed.
                selectedOtherTagIds = bundle.getStringArrayList("ReturnTagIdList");
                selectedOtherTagNames = bundle.getStringArrayList("ReturnTagNameList");
                otherTagsLabels.setLabels(selectedOtherTagNames);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each resume refreshes the tag options and queries the list again, so edits made on other
     * screens show up.
     */
    @Override
    public void onResume() {
        super.onResume();
        initDataModels();
        reloadRecords();
    }

    //点击删除等事件
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids 30 to 33 come from onCreateContextMenu. The row data comes from the adapter
        // fields set by the long-click listener on the pressed row.
        switch (item.getItemId()) {
            case 30:
                showDeleteCustomerDialog(recordAdapter.getPhoneId(), recordAdapter.getPhoneNumber(), recordAdapter.getCustomerName(), recordAdapter.getTrackId());
                break;
            case 33:
                showRemoveCustomerDialog(recordAdapter.getPhoneId(), recordAdapter.getPhoneNumber(), recordAdapter.getCustomerName(), recordAdapter.getTrackId());
                break;
            case 31:
                startSingleCall(recordAdapter.getPhoneId(), recordAdapter.getPhoneNumber(), recordAdapter.getCustomerName(), recordAdapter.getTrackId());
                break;
            case 32:
                // selectedPosition was set by the long press. Batch calling is offered only for
                // rows inside the capped id list. For example, with 6000 rows, long-pressing the
                // row at index 5000 finds only 5000 ids and shows the toast.
                if (selectedPosition < selectedPhoneIds.size()) {
                    startBatchCall(selectedPosition);
                } else {
                    ToastUtils.createInfoToast(getContext(), "超过5000条，只能单条拨打哦！", Toast.LENGTH_SHORT, true).show();
                }
                break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Asks for confirmation before withdrawing the customer. Confirming runs removeCustomer, and
     * cancelling only closes the dialog.
     */
    private void showRemoveCustomerDialog(String phoneId, String phoneNumber, String customerName, String trackId) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        String messageText = "请确认是否将“" + customerName + "”，号码“" + phoneNumber + "”从我的客户中撤出？";
        builder.setMessage(messageText);
        builder.setPositiveButton("确认", (dialog, which) -> {
            this.removeCustomer(phoneId, trackId, dialog, which);
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Asks for confirmation before a permanent delete. Confirming runs deleteCustomer.
     */
    private void showDeleteCustomerDialog(String phoneId, String phoneNumber, String customerName, String trackId) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        String messageText = "请确认是否删除客户“" + customerName + "”，号码“" + phoneNumber + "”？\n\n注：删除的客户无法恢复";
        builder.setMessage(messageText);
        builder.setPositiveButton("确认", (dialog, which) -> this.deleteCustomer(phoneId, trackId, dialog, which));
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Shows the filter indicator when any tag, other-tag or log filter is set. It then queries
     * again with the new clause and closes the popup.
     */
    private void applyFilters() {
        if (!tagsIdText.getText().toString().isEmpty()
                || !willingTagIdText.getText().toString().isEmpty()
                || !logEdit.getText().toString().isEmpty()
                || selectedOtherTagIds.size() > 0) {
            searchTipView.setVisibility(View.VISIBLE);
        } else {
            searchTipView.setVisibility(View.GONE);
        }
        loadRecords();
        filterPopup.dismiss();
    }

    /**
     * Goes straight to the export confirmation if storage management is already granted. Otherwise
     * it first explains why the permission is needed.
     */
    private void exportRecords() {
        boolean granted = XXPermissions.isGranted(getContext(), Permission.MANAGE_EXTERNAL_STORAGE);
        // 未授权时先申请授权
        if (granted) {
            showExportConfirmDialog();
        } else {
            showStoragePermissionDialog();
        }
    }

    /**
     * The dialog cannot be dismissed by touching outside it. Only confirm, which exports, or
     * cancel closes it.
     */
    private void showExportConfirmDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        String messageText = "是否确认导出当前列表数据？";
        builder.setMessage(messageText);
        builder.setCanceledOnTouchOutside(false);
        builder.setPositiveButton("确认", (dialog, which) -> this.exportRecordsToFile(dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> dismissDialog(dialog, which));
        builder.create().show();
    }

    /**
     * Builds a new list of rows whose phone_number, c_name or char_value contains the keyword,
     * case-sensitively. An empty keyword matches every row. Each row needs non-null values for
     * these three keys because toString is called on them.
     */
    private void filterRecords() {
        String keyword = this.searchEdit.getText().toString();
        filteredRecords = new ArrayList<>();
        for (int i = 0; i < allRecords.size(); i++) {
            if (allRecords.get(i).get("phone_number").toString().contains(keyword) || allRecords.get(i).get("c_name").toString().contains(keyword) || allRecords.get(i).get("char_value").toString().contains(keyword)) {
                filteredRecords.add(allRecords.get(i));
            }
        }
        updateListUi();
    }

    /**
     * Shows the loading view and hides the list and empty views. It then refills allRecords from
     * the DAO with the current filter clause and applies the keyword search, which redraws the
     * list.
     */
    private void loadRecords() {
        loadingLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        recordList.setVisibility(View.GONE);
        // When the DAO returns a non-empty name for the custom field, the search hint includes it,
        // since char_value is one of the searched fields.
        String allCName = customerRecordRepo.getFirstCharName();
        if (!allCName.isEmpty()) {
            searchEdit.setHint("请输入号码、姓名或" + allCName);
        }
        customerRecordRepo.loadCustomers(allRecords, buildFilterClause());
        filterRecords();
    }
    /**
     * Opens the filter popup just under the search box, shifted up by 10 dp, or closes it if it is
     * already open.
     */
    private void togglePopup() {
        if (!filterPopup.isShowing()) {
            filterPopup.setAnimationStyle(R.style.GrowFromTop);
            filterPopup.showAsDropDown(searchEdit, 0, -PhoneUtils.dpToPx(getActivity(),10));//把菜单放在控件下
        } else {
            filterPopup.dismiss();
        }
    }

    /**
     * Returns SQL conditions, each starting with " and ", for the DAO query, which uses table
     * aliases a and c. For example, willing tag 3, log "ab'c" and other tags 5 and 8 with the date
     * switch off give: and a.willing_tags_id = '3' and c.call_log like '%ab''c%' and ( (',' ||
     * a.other_tags || ',') like '%,5,%' and ... like '%,8,%' ).
     */
    private String buildFilterClause() {
        // Reading the id views here refreshes the field copies, so reset and picker changes reach
        // the query.
        willingTagId = willingTagIdText.getText().toString();
        tagsId = tagsIdText.getText().toString();
        logText = logEdit.getText().toString();
        StringBuilder filterClause = new StringBuilder();
        if(willingTagId == null) willingTagId = "";
        if(tagsId == null) tagsId = "";
        if(logText == null) logText = "";
        if (!willingTagId.isEmpty()) {
            filterClause.append(" and a.willing_tags_id = '").append(willingTagId).append("'");
        }
        if (!tagsId.isEmpty()) {
            filterClause.append(" and a.tags_id = '").append(tagsId).append("'");
        }
        if (!logText.isEmpty()) {
            // 单引号转义，避免输入内容破坏SQL语句
            filterClause.append(" and c.call_log like '%").append(logText.replace("'", "''")).append("%'");
        }
        if (selectedOtherTagIds.size() > 0) {
            // Wrapping other_tags in commas keeps ids from matching part of another id. For
            // example, "15,8" becomes ",15,8,", which contains ",8," but not ",5,".
            filterClause.append(" and (");
            for (int i = 0; i < selectedOtherTagIds.size(); i++) {
                if (i == 0) {
                    // Each selected ID must appear as a whole comma-separated entry in other_tags.
                    // IDs after the first are joined with "and", so a row passes only if it
                    // carries every selected tag.
                    filterClause.append(" (',' || a.other_tags || ',') like '%,").append(selectedOtherTagIds.get(i)).append(",%'");
                } else {
                    filterClause.append(" and (',' || a.other_tags || ',') like '%,").append(selectedOtherTagIds.get(i)).append(",%'");
                }
            }
            filterClause.append(" )");
        }
        //默认开始日期是6天前，结束日期是今天
        if (startCalendar == null) {
            startCalendar = Calendar.getInstance();
            startCalendar.add(Calendar.DAY_OF_MONTH, -6);
        }
        // Null calendars get the same defaults as reset: six days ago and today.
        startDate = PhoneUtils.formatIsoDate(startCalendar);
        if (endCalendar == null) {
            endCalendar = Calendar.getInstance();
        }
        // The end calendar is cloned so endCalendar keeps the chosen day. Using the next day as
        // the upper bound keeps call_end values during the chosen end day in range.
        Calendar calendar = (Calendar) endCalendar.clone();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        endDate = PhoneUtils.formatIsoDate(calendar);
        // The labels are rewritten so the popup shows the dates actually applied. The end label
        // shows endCalendar, not the next-day bound.
        dateStartText.setText(startDate);
        dateEndText.setText(PhoneUtils.formatIsoDate(endCalendar));
        // 没有日期的情况下就是全量的数据
        if (dateSwitch.isChecked()) {
            // With the switch off, no date condition is added and every date passes. The start
            // bound is inclusive.
            filterClause.append(" and ( c.call_end >= datetime('").append(startDate).append("')").append(" and c.call_end <= datetime('").append(endDate).append("')").append(")");
        }
        return filterClause.toString();
    }

    /**
     * Requests storage management through XXPermissions. A full grant goes on to the export
     * confirmation. A denial is saved under "Storage" as "Never" when permanent, or "False"
     * otherwise, and the denial dialog is shown.
     */
    private void requestStoragePermission() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            showExportConfirmDialog();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // 记录是否被永久拒绝
                        if (never) {
                            SettingsStore.putString(getContext(), "Storage", "Never");
                        } else {
                            SettingsStore.putString(getContext(), "Storage", "False");
                        }
                        showStorageDeniedDialog();
                    }
                });
    }

    /**
     * Clears the customer by phone id, recomputes the totals of its track, and then reloads so the
     * row leaves the list. The order matters so the reload sees the updated data.
     */
    private void removeCustomer(String phoneId, String trackId, DialogInterface dialog, int which) {
        customerRecordRepo.clearCustomer(phoneId);
        customerStore.refreshTrackTotals(trackId);
        reloadRecords();
        ToastUtils.createSuccessToast(getContext(), "客户已撤销！", Toast.LENGTH_LONG, true)
                .show();
    }

    /**
     * Deletes the phone record, recomputes the track totals, and reloads. The toast follows the
     * reload.
     */
    private void deleteCustomer(String phoneId, String trackId, DialogInterface dialog, int which) {
        customerRecordRepo.deletePhone(phoneId);
        customerStore.refreshTrackTotals(trackId);
        reloadRecords();
        ToastUtils.createSuccessToast(getContext(), "客户删除成功！", Toast.LENGTH_LONG, true)
                .show();
    }

    /**
     * Exports to a file named with the current date in yyyyMMdd form. If quick phones exist, the
     * columns are queried again with the popup filter clause, without the keyword search.
     * Otherwise the in-memory filteredRecords are written.
     */
    private void exportRecordsToFile(DialogInterface dialog, int which) {
        showLoading("正在导出...");
        //文件名为我的客户+导出日期yyyyMMdd
        long currentTime = System.currentTimeMillis();
        SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd");
        String exportDate = sdfDate.format(new Date(currentTime));
        if (customerStore.hasQuickPhones()) {
            ArrayList titles = new ArrayList<>();
            ArrayList fields = new ArrayList<>();
            customerRecordRepo.loadCustomerColumns(titles, fields, buildFilterClause());
            ExcelExport.exportCustomers(getContext(), "我的客户" + exportDate, titles, fields);
        } else {
            ExcelExport.exportCustomers(getContext(), "我的客户" + exportDate, filteredRecords, null);
        }
        dismissLoading();
    }

    /**
     * Method-reference target for the cancel button of the export confirmation.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Shows the loading indicator and runs loadRecords. updateListUi dismisses the indicator at
     * the end of the load.
     */
    private void reloadRecords() {
        showLoading("正在加载");
        loadRecords();
    }

    /**
     * Dials one customer after the call quota check. If the reminder flag is not yet set, a
     * confirmation is shown first, and confirming sets the flag so later calls skip it. The result
     * comes back as 303, which reloads the list.
     */
    private void startSingleCall(String phoneId, String phoneNumber, String customerName, String trackId) {
        if (!PhoneUtils.checkCallQuota(getActivity())) {
            return;
        }
        if (LoginPrefs.getHasCallRemind(getContext())) {
            Intent intent = new Intent(getContext(), SimCallActivity.class);
            intent.putExtra("RecordMode", "SINGLE");
            intent.putExtra("PhoneNumber", phoneNumber);
            intent.putExtra("PhoneId", phoneId);
            intent.putExtra("TaskId", trackId);
            intent.putExtra("FromCRM", true);
            startActivityForResult(intent, 303);
        } else {
            String messageText = "是否开始拨打客户“" + customerName + "”，号码“" + phoneNumber + "”？";
            new MessageDialog.MessageDialogBuilder(getContext())
                    .setMessage(messageText)
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //记录不再提醒
                            LoginPrefs.setHasCallRemind(getContext(), true);
                            Intent intent = new Intent(getContext(), SimCallActivity.class);
                            intent.putExtra("RecordMode", "SINGLE");
                            intent.putExtra("PhoneNumber", phoneNumber);
                            intent.putExtra("PhoneId", phoneId);
                            intent.putExtra("TaskId", trackId);
                            intent.putExtra("FromCRM", true);
                            startActivityForResult(intent, 303);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();
        }
    }

    /**
     * Starts a list call at the given row of filteredRecords. The rows and selectedPhoneIds share
     * the same order for the first 5000 entries, so Index 2 points to the id of filteredRecords
     * row 2. If the id list is empty, only a toast is shown.
     */
    private void startBatchCall(int position) {
        if (!PhoneUtils.checkCallQuota(getActivity())) {
            return;
        }
        String phoneNumber = filteredRecords.get(position).get("phone_number").toString();
        String startPhoneId = filteredRecords.get(position).get("phone_id").toString();
        final int index = position;
        if (selectedPhoneIds.size() > 0) {
            new MessageDialog.MessageDialogBuilder(getContext())
                    .setMessage("是否开始用本机电话外呼？")
                    .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(getContext(), SimCallActivity.class);
                            intent.putExtra("Index", index);
                            intent.putExtra("PhoneIdList", selectedPhoneIds);
                            intent.putExtra("RecordMode", "LIST");
                            intent.putExtra("TaskId", "");
                            intent.putExtra("PhoneId", startPhoneId);
                            intent.putExtra("PhoneNumber", phoneNumber);
                            intent.putExtra("FromCRM", true);
                            startActivityForResult(intent, 303);
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create().show();

        } else {
            ToastUtils.createInfoToast(getContext(), "当前无号码数据需要外呼！", Toast.LENGTH_SHORT,
                            true)
                    .show();
        }
    }

    private void showStorageDeniedDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        String messageText = "您未同意存储访问权限，无法导出数据文件。\n您可以在 个人中心\\授权管理 中重新开启授权";
        builder.setMessage(messageText);
        builder.setCancelable(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Explains the storage permission first. If an earlier denial was saved as "Never", it opens
     * MyPermission with request 702. Otherwise it asks the system again through
     * requestStoragePermission.
     */
    private void showStoragePermissionDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        String messageText = "请开启手机存储访问授权，以便我们可以导出数据文件。";
        builder.setMessage(messageText);
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String storageSetting = SettingsStore.getString(getContext(), "Storage");
                if (storageSetting.equals("Never")) {
                    Intent intent = new Intent(getContext(), MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以导出数据文件！");
                    startActivityForResult(intent, 702);
                } else {
                    requestStoragePermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Passes the current selection to the picker so it opens with those tags checked. The result
     * comes back as request 505.
     */
    private void openOtherTagsPicker() {
        Intent intent = new Intent(getContext(), OtherTagsChoseActivity.class);
        intent.putStringArrayListExtra("SelectedTagIdList", selectedOtherTagIds);
        intent.putStringArrayListExtra("SelectedTagNameList", selectedOtherTagNames);
        startActivityForResult(intent, 505);
    }

    /**
     * Finishes the pull-to-refresh and loading state, updates the FAB, and rebuilds the batch-call
     * ids. It then either shows the empty view with a zero count, or builds a new adapter, writes
     * the count and scrolls back to selectedPosition.
     */
    private void updateListUi() {
        refreshLayout.finishRefresh();
        dismissLoading();
        updateFabState();
        selectedPhoneIds.clear();
        String countText;
        if (this.filteredRecords.isEmpty()) {
            noDataLayout.setVisibility(View.VISIBLE);
            recordList.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            int totalRecords = 0;
            exportButton.setVisibility(View.GONE);
            countText = MessageFormat.format("共有 {0} 位意向客户", totalRecords);
        } else {
            //生成电话外呼的参数
            for (int i = 0; i < this.filteredRecords.size(); i++) {
                // Only the first 5000 rows are added. With 6200 rows, the last 1200 can still be
                // called one by one but are not part of a batch call.
                if (i < 5000) {
                    selectedPhoneIds.add(this.filteredRecords.get(i).get("phone_id").toString());
                }
            }
            // Passing selectedPosition lets the adapter's click handlers refresh the previously
            // clicked row.
            recordAdapter = new RecordAdapter(getActivity(), filteredRecords,selectedPosition);
            recordList.setAdapter(recordAdapter);
            countText = MessageFormat.format("共有 {0} 位意向客户", PhoneUtils.formatThousands(filteredRecords.size()));
            ((LinearLayoutManager) recordList.getLayoutManager()).scrollToPositionWithOffset(selectedPosition, 0);
            noDataLayout.setVisibility(View.GONE);
            // The help text is only made visible in onViewCreated, so once rows appear it stays
            // hidden for this view.
            helpText.setVisibility(View.GONE);
            recordList.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            //未过期时可用导出
            if (!LoginPrefs.getHasExpire(getContext())) {
                exportButton.setVisibility(View.VISIBLE);
            }
        }

        recordCountText.setText(countText);
    }

    /**
     * Binds each map row to an item view and opens calls, SMS, log entry and the detail screen
     * from it. It also holds the ids of the last long-pressed row for the fragment's context menu.
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {

        private final List<Map<String, Object>> records;

        private final Activity activity;

        /**
         * Set once in the constructor. The click handlers call notifyItemChanged on it before and
         * after updating selectedPosition.
         */
        private int lastClickedPosition;

        /**
         * Background colours for the initials avatar. A null list means one fixed colour is used
         * for every avatar.
         */
        private String[] avatarColors;

        /**
         * This field and the three after it are written by the long-click listener and read by
         * onContextItemSelected.
         */
        private String trackId;

        private String customerName;

        private String phoneId;

        private String phoneNumber;

        RecordAdapter(Activity activity, List<Map<String, Object>> customerRows, int lastClickedPosition) {
            this.records = customerRows;
            this.activity = activity;
            this.lastClickedPosition = lastClickedPosition;
            this.avatarColors = PhoneUtils.readColorAsset(activity);
        }

        public String getCustomerName() {
            return customerName;
        }

        public String getPhoneId() {
            return phoneId;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public String getTrackId() {
            return trackId;
        }

        @NonNull
        @Override
        public RecordAdapter.RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_willing_record_list, parent, false);
            return new RecordAdapter.RecordViewHolder(view);
        }

        public void setCustomerName(String customerName) {
            this.customerName = customerName;
        }

        public void setPhoneId(String phoneId) {
            this.phoneId = phoneId;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setTrackId(String trackId) {
            this.trackId = trackId;
        }

        @Override
        public int getItemCount() {
            return this.records.size();
        }

        /**
         * Fills one row from its map. The keys read here must hold non-null String values, because
         * they are cast and then tested with isEmpty. The listeners capture the position passed in
         * at bind time.
         */
        @Override
        public void onBindViewHolder(@NonNull RecordAdapter.RecordViewHolder holder, @SuppressLint("RecyclerView") int position) {
            //添加索引
            holder.indexText.setText("[ " + (position + 1) + " ]");
            String cName = (String) this.records.get(position).get("c_name");
            // A row without a name shows the default image instead of an initial.
            if (cName.isEmpty()) {
                holder.iconText.setText("");
                holder.iconText.setVisibility(View.GONE);
                holder.iconImage.setVisibility(View.VISIBLE);
            } else {
                // The avatar shows the first character of the name.
                holder.iconText.setText(cName.substring(0, 1));
                holder.iconText.setVisibility(View.VISIBLE);
                holder.iconImage.setVisibility(View.GONE);
                int avatarColor;
                // Without an asset colour list, every avatar gets one fixed colour. Otherwise the
                // index wraps around past the end. For example, with 10 colours, row 13 uses colour
                // 3.
                if (this.avatarColors == null) {
                    avatarColor = Color.parseColor("#3198F2");
                } else if (position < this.avatarColors.length) {
                    avatarColor = PhoneUtils.roundToInt(this.avatarColors[position]);
                } else {
                    avatarColor = PhoneUtils.roundToInt(this.avatarColors[position % this.avatarColors.length]);
                }
                ((GradientDrawable) holder.iconText.getBackground()).setColor(avatarColor);
            }
            String nameText = "姓名：" + cName;
            holder.nameText.setText(nameText);
            String charValue = (String) this.records.get(position).get("char_value");
            if (charValue.isEmpty()) {
                holder.charValueText.setVisibility(View.GONE);
            } else {
                holder.charValueText.setText(charValue);
                holder.charValueText.setVisibility(View.VISIBLE);
            }
            String phoneText = "号码：" + this.records.get(position).get("phone_number").toString();
            holder.phoneText.setText(phoneText);
            String mark = (String) this.records.get(position).get("mark");
            if (!mark.isEmpty()) {
                String markText = "备注：" + mark;
                holder.markText.setText(markText);
                holder.markText.setVisibility(View.VISIBLE);
            } else {
                holder.markText.setVisibility(View.GONE);
            }
            String trackName = (String) this.records.get(position).get("track_name");
            // Records from a track get a prefix before the track name, unless is_quick is
            // "N"-free: only rows whose is_quick is exactly "N" get it.
            if (this.records.get(position).get("is_quick").toString().equals("N")) {
                trackName = "线索>" + trackName;
            }
            //快拨和速拨都转换成电话速拨
            if (trackName.equals("快拨") || trackName.equals("速拨")) {
                trackName = "电话速拨";
            }
            String fromText = "来源：" + trackName;
            holder.fromText.setText(fromText);
            // 显示最近跟进时间逻辑，如果call_end为空，显示create_date
            String callEnd = (String) this.records.get(position).get("call_end");
            // Rows with no call end show their import time from create_date. Otherwise they show
            // the last follow-up time.
            if (callEnd.isEmpty()) {
                String noLogDateText = "导入时间：" + PhoneUtils.formatDateWithLabel(this.records.get(position).get("create_date").toString());
                holder.lastLogDateText.setText(noLogDateText);
            } else {
                String lastFollowDateText = "最近跟进：" + PhoneUtils.formatDateWithLabel(callEnd);
                holder.lastLogDateText.setText(lastFollowDateText);
            }
            // 添加最近日志的展示，如果call_log为空，不展示，如果call_log不为空，展示最近的日志内容
            String callLog = (String) this.records.get(position).get("call_log");
            if (callLog.isEmpty()) {
                holder.lastLogText.setVisibility(View.GONE);
            } else {
                String lastLogText = "最近日志：" + callLog;
                holder.lastLogText.setText(lastLogText);
                holder.lastLogText.setVisibility(View.VISIBLE);
            }
            // 渲染客户标签
            String customerTagName = (String) this.records.get(position).get("tags_name");
            if (customerTagName.isEmpty()) {
                holder.customerTagText.setVisibility(View.GONE);
            } else {
                //设置了颜色
                String customerTagHexColor = (String) this.records.get(position).get("tags_color");
                if (!customerTagHexColor.isEmpty()) {
                    GradientDrawable drawable = new GradientDrawable();
                    // Color.parseColor needs a value such as #RRGGBB. The custom background is
                    // applied only when a colour is set.
                    drawable.setColor(Color.parseColor(customerTagHexColor));
                    drawable.setCornerRadius(20);
                    holder.customerTagText.setBackground(drawable);
                }
                holder.customerTagText.setText(customerTagName);
                holder.customerTagText.setVisibility(View.VISIBLE);
            }
            // 展示意向标签
            String willingTagName = (String) this.records.get(position).get("willing_tags_name");
            if (willingTagName.isEmpty()) {
                holder.stageText.setVisibility(View.GONE);
            } else {
                //设置了颜色
                String willingTagHexColor = (String) this.records.get(position).get("willing_tags_color");
                if (!willingTagHexColor.isEmpty()) {
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Color.parseColor(willingTagHexColor));
                    drawable.setCornerRadius(40);
                    holder.stageText.setBackground(drawable);
                }
                holder.stageText.setText(willingTagName);
                holder.stageText.setVisibility(View.VISIBLE);
            }
            //绑定其他标签
            String otherTags = (String) this.records.get(position).get("other_tags_name");
            if (otherTags.length() > 0) {
                // other_tags_name is a comma-separated list. Each part becomes one label.
                String[] tagNamesArray = otherTags.split(",");
                ArrayList<String> tagNames = new ArrayList<>(Arrays.asList(tagNamesArray));
                holder.otherTagsLabels.setLabels(tagNames);
                holder.otherTagsLine.setVisibility(View.VISIBLE);
            } else {
                // Recycled holders may still hold the previous row's labels, so they are cleared
                // when this row has none.
                holder.otherTagsLabels.removeAllViews();
                holder.otherTagsLine.setVisibility(View.GONE);
            }
            // The row map is stored on the item view as its tag.
            holder.itemView.setTag(this.records.get(position));
            // Checks the quota, remembers the row so the list scrolls back to it after reload, and
            // starts a single call from the activity. The first call asks for confirmation and
            // sets the reminder flag, just like startSingleCall.
            holder.dialLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(PhoneUtils.isNotFastClick()) {
                        if (PhoneUtils.checkCallQuota(activity)) {
                            String phoneId = records.get(position).get("phone_id").toString();
                            String phoneNumber = records.get(position).get("phone_number").toString();
                            String fullName = records.get(position).get("c_name").toString();
                            String trackId = records.get(position).get("track_id").toString();
                            selectedPosition = position;
                            if (LoginPrefs.getHasCallRemind(activity)) {
                                Intent intent = new Intent(activity, SimCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", phoneNumber);
                                intent.putExtra("PhoneId", phoneId);
                                intent.putExtra("TaskId", trackId);
                                intent.putExtra("FromCRM", true);
                                activity.startActivityForResult(intent, 303);
                            } else {
                                String messageText = "是否开始拨打客户“" + fullName + "”，号码“" + phoneNumber + "”？";
                                new MessageDialog.MessageDialogBuilder(activity)
                                        .setMessage(messageText)
                                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //记录不再提醒
                                                LoginPrefs.setHasCallRemind(activity, true);
                                                Intent intent = new Intent(activity, SimCallActivity.class);
                                                intent.putExtra("RecordMode", "SINGLE");
                                                intent.putExtra("PhoneNumber", phoneNumber);
                                                intent.putExtra("PhoneId", phoneId);
                                                intent.putExtra("TaskId", trackId);
                                                intent.putExtra("FromCRM", true);
                                                activity.startActivityForResult(intent, 303);
                                            }
                                        })
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .create().show();
                            }
                        }
                    }
                }
            });
            // Opens the SMS screen for this row without waiting for a result. The remembered
            // position still applies to the next reload.
            holder.smsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(PhoneUtils.isNotFastClick()) {
                        String phoneId = records.get(position).get("phone_id").toString();
                        String phoneNumber = records.get(position).get("phone_number").toString();
                        String customerName = records.get(position).get("c_name").toString();
                        selectedPosition = position;
                        //跳转到短信页面
                        Intent intent = new Intent();
                        intent.setClass(activity, SendSMSActivity.class);
                        intent.putExtra("PhoneNumber", phoneNumber);
                        intent.putExtra("Name", customerName);
                        intent.putExtra("PhoneId", phoneId);
                        activity.startActivity(intent);
                    }
                }
            });
            // Remembers the row and opens a new log entry for this phone with request 402. A
            // result with DataChanged "Y" reloads the list.
            holder.addLogLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneUtils.isNotFastClick()) {
                        notifyItemChanged(lastClickedPosition);
                        selectedPosition = position;
                        notifyItemChanged(lastClickedPosition);
                        String phoneId = records.get(position).get("phone_id").toString();
                        //跳转到新增日志的页面
                        Intent intent = new Intent(activity, WillingLogEditActivity.class);
                        intent.putExtra("LogMode", "NewLog");
                        intent.putExtra("PhoneId", phoneId);
                        activity.startActivityForResult(intent, 402);
                    }
                }
            });
            //点击进入详情页
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(PhoneUtils.isNotFastClick()) {
                        notifyItemChanged(lastClickedPosition);
                        //点击的时候，记录点击的位置
                        selectedPosition = position;
                        notifyItemChanged(lastClickedPosition);
                        //跳转到对应的跟进详情页面
                        Intent intent = new Intent(activity, WillingDetailActivity.class);
                        intent.putExtra("Index", position);
                        intent.putStringArrayListExtra("PhoneIdList", selectedPhoneIds);
                        intent.putExtra("RecordMode", "LIST");
                        activity.startActivityForResult(intent, 405);
                    }
                }
            });
            //长按设置
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    String phoneId = records.get(position).get("phone_id").toString();
                    String phoneNumber = records.get(position).get("phone_number").toString();
                    String customerName = records.get(position).get("c_name").toString();
                    String trackId = records.get(position).get("track_id").toString();
                    selectedPosition = position;
                    //设置菜单项的弹出参数
                    setPhoneId(phoneId);
                    setPhoneNumber(phoneNumber);
                    setCustomerName(customerName);
                    setTrackId(trackId);
                    return false;
                }
            });
        }

        /**
         * Holds the item views for one row. It also supplies the long-press menu, whose items are
         * handled by the fragment.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {

            final TextView nameText;

            final TextView phoneText;

            final TextView lastLogDateText;

            final TextView lastLogText;

            final ImageView iconImage;

            final TextView iconText;

            final TextView stageText;

            final TextView markText;

            final TextView fromText;

            final View dialLayout;

            final View addLogLayout;

            final View smsLayout;

            final TextView customerTagText;

            final LabelsView otherTagsLabels;

            final TextView indexText;

            final View otherTagsLine;

            final TextView charValueText;

            RecordViewHolder(@NonNull View itemView) {
                super(itemView);
                nameText = itemView.findViewById(R.id.tvName);
                phoneText = itemView.findViewById(R.id.tvPhone);
                lastLogText = itemView.findViewById(R.id.tvLastLog);
                lastLogDateText = itemView.findViewById(R.id.tvLastLogDate);
                iconImage = itemView.findViewById(R.id.iconImage);
                iconText = itemView.findViewById(R.id.iconText);
                stageText = itemView.findViewById(R.id.tvStage);
                markText = itemView.findViewById(R.id.tvMark);
                fromText = itemView.findViewById(R.id.tvFrom);
                dialLayout = itemView.findViewById(R.id.layDial);
                smsLayout = itemView.findViewById(R.id.layCustomerSMS);
                addLogLayout = itemView.findViewById(R.id.layAddLog);
                customerTagText = itemView.findViewById(R.id.tvCustomerTag);
                otherTagsLabels = itemView.findViewById(R.id.labelsOther);
                otherTagsLine = itemView.findViewById(R.id.lineOther);
                charValueText = itemView.findViewById(R.id.tvCharValue);
                indexText = itemView.findViewById(R.id.tvIndex);
                // The holder registers itself, so every row builds the same four-item menu.
                itemView.setOnCreateContextMenuListener(this);
            }

            //定义长按菜单中的内容
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                //添加菜单项
                menu.add(0, 30, 0, "删除此客户");
                // Ids 30 to 33 must stay in step with the cases in onContextItemSelected. All
                // items use order 0, so they appear in the order they are added.
                menu.add(0, 31, 0, "拨打此客户");
                menu.add(0, 32, 0, "开始批量拨打");
                menu.add(0, 33, 0, "撤出我的客户");
            }
        }
    }
}
