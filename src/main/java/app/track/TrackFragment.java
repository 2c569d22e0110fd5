/*
 * Shows the phone numbers of one track in a filterable list and drives calling, importing,
 * exporting and deleting for them. reloadTrack is the hub. loadTrackInfo settles trackId and fills
 * the header counts and progress. refreshRecords has TrackPhoneDao load the rows matching
 * buildFilterClause into allRecords. filterRecords narrows those by the search text into
 * filteredRecords, and refreshRecordList rebuilds RecordAdapter and the phoneIds list, which holds
 * at most 5000 ids. Filter state lives in callStatus, intention, tagsId, lengthId and
 * selectedTagIds; the status tabs and the search popup set it, and every reload reads it back.
 * Other screens are started under numeric request codes, onActivityResult reloads when they report
 * a change, and imports and batch deletes run on a worker thread before returning to the main
 * thread.
 */
package app.track;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dao.TrackDao;
import app.dao.TrackPhoneDao;
import app.dao.TrackTagDao;
import app.dialog.BaseDialogFragment;
import app.dialog.FlagViewModel;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.popup.FileFromPopup;
import app.popup.TrackPopup;
import app.util2.Base64Utils;
import app.util2.ExcelExport;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.SettingsStore;
import app.util2.ToastUtils;
import app.util3.PathConstants;

import app.guidelistener.GuideListener;
import app.guidemodel.HighlightBuilder;
import app.guidemodel.HighlightOptions;
import com.app.hubert.guide.core.Controller;
import com.jalnevio.se.CharsManageActivity;
import com.jalnevio.se.FileUploadActivity;
import com.jalnevio.se.ImportInputActivity;
import com.jalnevio.se.ImportInputResultActivity;
import com.jalnevio.se.MyPermission;
import com.jalnevio.se.OtherTagsChoseActivity;
import com.jalnevio.se.R;
import com.jalnevio.se.RecordDetailActivity;
import com.jalnevio.se.ShowTipActivity;
import com.jalnevio.se.SimCallActivity;
import com.jalnevio.se.TrackEditActivity;
import com.jalnevio.se.TrackListActivity;
import com.jalnevio.se.widget.CircularProgressView;
import com.jalnevio.se.widget.LabelsView;
import com.jalnevio.se.widget.WrapContentLinearLayoutManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import filepicker.FilePickerBuilder;
import app.model.TrackInfo;
import app.guide.GuideBuilder;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Each screen this fragment starts carries a numeric request code (205, 206, 303, 401, 403, 404,
 * 501, 505, 702), and that code picks the matching branch in onActivityResult; 702 has no branch
 * there, so returning from the permission page changes nothing here.
 */
public class TrackFragment extends BaseDialogFragment {
    private TrackDao trackStore;
    private TrackPhoneDao recordManager;
    private TrackTagDao tagManager;
    /**
     * Filled in place by TrackTagDao.loadActiveGroup1Tags on every loadTrackInfo, then offered in
     * the single-select picker behind tagsText.
     */
    private List<Map<String, Object>> tagItems = new ArrayList<>();
    /**
     * The ListItemId of each duration entry ("0" to "5") is the lengthId that buildFilterClause
     * turns into a call_len condition, so the two places must stay in step.
     */
    private List<Map<String, Object>> durationItems = new ArrayList<>();
    /**
     * The ListItemId of each status entry is written as-is into the call_status condition, so the
     * ids must match the stored status values.
     */
    private List<Map<String, Object>> statusItems = new ArrayList<>();
    /**
     * Tracks whether the header statistics panel is open; the showIcon click flips it together
     * with the visibility of dataLayout and both circular progress views.
     */
    private boolean panelExpanded = true;
    private View dataLayout;
    private View rightIcon;
    private FloatingActionButton othersFab;
    private FloatingActionButton callFab;
    private FloatingActionButton sortFab;
    private View excelButton;
    private TextView titleText;
    private TextView totalText;
    private TextView intentionText;
    private ProgressBar completeProgress;
    private TextView progressText;
    private CircularProgressView rateProgress;
    private CircularProgressView intentionProgress;
    private ImageView showIcon;
    private RecyclerView recordList;
    /**
     * The rows of allRecords whose number, name or char_value contains the search text.
     * filterRecords replaces this reference with a new list each time, which is why
     * refreshRecordList builds a fresh adapter.
     */
    private List<Map<String, Object>> filteredRecords = new ArrayList<>();
    /**
     * Every row the DAO returned for the current track and SQL clause, before the keyword filter;
     * TrackPhoneDao fills it in place.
     */
    private List<Map<String, Object>> allRecords = new ArrayList<>();
    private RecordAdapter recordAdapter;
    private EditText searchEdit;
    private TextView filterText;
    private View searchTipView;
    private TextView statusIdText;
    private TextView lengthIdText;
    private TextView tagsIdText;
    private String trackId;
    /**
     * The phone_id of the first 5000 rows of filteredRecords, in list order. For positions below
     * 5000, an adapter position is also the index into this list, and the detail and call screens
     * rely on that.
     */
    private ArrayList<String> phoneIds = new ArrayList<>();
    /**
     * phone_id values ticked while selectionMode is on. refreshRecordList and the cancel button
     * clear it, and the batch delete consumes and clears it.
     */
    private List<String> selectedPhoneIds = new ArrayList<>();
    /**
     * When true, rows show a check icon and a tap toggles selection instead of opening the detail
     * screen.
     */
    private boolean selectionMode = false;
    private TrackInfo trackInfo = new TrackInfo();
    private RefreshLayout refreshLayout;
    private TextView recordCountText;
    private RadioGroup statusGroup;
    private RadioButton statusNewRadio;
    private RadioButton statusConnectedRadio;
    private RadioButton statusUnconnectedRadio;
    private RadioButton statusAllRadio;
    private RadioButton statusFailRadio;
    private TextView statusText;
    private TextView lengthText;
    private TextView tagsText;
    private RadioButton allIntentionRadio;
    /**
     * Parallel lists of the other-tag ids and names from the tag chooser (request 505). Each id
     * adds one like condition to the clause, and the names are only shown as labels.
     */
    private ArrayList<String> selectedTagIds = new ArrayList<>();
    private ArrayList<String> selectedTagNames = new ArrayList<>();
    private PopupWindow searchPopup;
    private LabelsView otherTagsLabels;
    private View otherTagsLayout;
    private View deleteLayout;
    private View deleteButton;
    private View cancelButton;
    private View selectAllButton;
    private View unselectAllButton;
    private View resetButton;
    private View searchButton;
    private RadioGroup intentionGroup;
    private TextView helpText;
    private View loadingLayout;
    private View noDataLayout;
    /**
     * Static and scoped to the hosting activity, so other screens under that activity can raise
     * its flag; onResume reads the flag to force a full reload and then lowers it.
     */
    private static FlagViewModel viewModel;
    /**
     * Set from trackStore.hasMarkColumn() on first resume. Menu codes 1 to 3 start an import only
     * when it is true and otherwise show the initialize-local-data message.
     */
    private boolean importEnabled = false;
    /**
     * Passed to loadTrackPhones on every refresh; the sort button flips it and reloads.
     */
    private boolean sortDescending = true;
    /**
     * Static, so it outlives this instance. It holds the last tapped or long-pressed row,
     * refreshRecordList scrolls back to it, and batch dialing starts from it. It is reset to 0 on
     * first resume, on pull-to-refresh and when another track is chosen.
     */
    private static int selectedIndex = 0;
    /**
     * Receives the menu choices of the TrackPopup it is handed to: 1 typed input, 2 "TypeOcr"
     * import, 3 the file-source popup, 4 edit track, 5 manage chars, 6 pick a track to delete.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // isNotFastClick drops a repeated tap that comes too soon, so one tap cannot
                    // open two import screens.
                    if (PhoneUtils.isNotFastClick()) {
                        if (importEnabled) {
                            startImport("TypeInput");
                        } else {
                            PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                        }
                    }
                    break;
                case 2:
                    if (PhoneUtils.isNotFastClick()) {
                        if (importEnabled) {
                            startImport("TypeOcr");
                        } else {
                            PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                        }
                    }
                    break;
                case 3:
                    if (PhoneUtils.isNotFastClick()) {
                        if (importEnabled) {
                            // The file-source popup is anchored to the export button and reports
                            // back through wechatHandler, not through this handler.
                            FileFromPopup popup = new FileFromPopup(excelButton, wechatHandler);
                            popup.show();
                        } else {
                            PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                        }
                    }
                    break;
                case 4:
                    openTrackEdit();
                    break;
                case 5:
                    openCharsManage();
                    break;
                case 6:
                    openTrackListForDelete();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Receives the choice from FileFromPopup: 1 opens a tip screen with an image resource and the
     * event "EventWechat", and 2 checks storage permission and then opens the file picker.
     */
    public Handler wechatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (PhoneUtils.isNotFastClick()) {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), ShowTipActivity.class);
                        intent.putExtra("ImageSrcId", R.mipmap.tip_weixin);
                        intent.putExtra("Event", "EventWechat");
                        startActivity(intent);
                    }
                    break;
                case 2:
                    if (PhoneUtils.isNotFastClick()) {
                        pickWechatFile();
                    }
                    break;
            }
        }
    };

    public static TrackFragment newInstance() {
        return new TrackFragment();
    }

    /**
     * The call button dials from the first filtered row, so it is enabled only when
     * filteredRecords has at least one row; refreshRecordList calls this on every rebuild.
     */
    public void updateCallButton() {
        if (filteredRecords == null || filteredRecords.isEmpty()) {
            callFab.setEnabled(false);
        } else {
            callFab.setEnabled(true);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_track;
    }

    @Override
    protected void onFirstResume() {
        super.onFirstResume();
        // The DAOs are created here before the first reload. callStatus and intention must be
        // non-null before reloadTrack, because loadTrackInfo calls callStatus.equals and
        // buildFilterClause compares intention.
        trackStore = new TrackDao(getContext());
        recordManager = new TrackPhoneDao(getContext());
        tagManager = new TrackTagDao(getContext());
        importEnabled = trackStore.hasMarkColumn();
        // "0" opens the list on the not-yet-dialed rows, which buildFilterClause turns into
        // "call_status is null".
        callStatus = "0";
        intention = "all";
        tagsId = "";
        selectedIndex = 0;
        initStatusItems();
        initDurationItems();
        reloadTrack();
        // Three one-time guides run in a chain: the menu icon first, then the others button once
        // the first is removed, then the call button once the second is removed. Each is keyed by
        // its label and set to show once.
        GuideBuilder.newInstance(getActivity()).setLabel("guide_track_more").setShowCounts(1).setListener(new GuideListener() {
            @Override
            public void onShowed(Controller controller) {

            }

            @Override
            public void onRemoved(Controller controller) {
                GuideBuilder.newInstance(getActivity()).setLabel("guide_track_others").setShowCounts(1).setListener(new GuideListener() {
                    @Override
                    public void onShowed(Controller controller) {

                    }

                    @Override
                    public void onRemoved(Controller controller) {
                        GuideBuilder.newInstance(getActivity()).setLabel("guide_track_call").setShowCounts(1).addHighlight(HighlightBuilder.newBuilder().setHighlight(callFab, HighlightOptions.HighlightShape.CIRCLE, null).setLayout(R.layout.view_guide_track_call)).show();
                    }
                }).addHighlight(HighlightBuilder.newBuilder().setHighlight(othersFab, HighlightOptions.HighlightShape.CIRCLE, null).setLayout(R.layout.view_guide_track_others)).show();
            }
        }).addHighlight(HighlightBuilder.newBuilder().setHighlight(rightIcon, HighlightOptions.HighlightShape.CIRCLE, null).setLayout(R.layout.view_guide_track_more)).show();
    }

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        helpText = (TextView) view.findViewById(R.id.tvHelp);
        loadingLayout = view.findViewById(R.id.layLoading);
        noDataLayout = view.findViewById(R.id.layNoData);
        searchEdit = (EditText) view.findViewById(R.id.etSearch);
        recordList = (RecyclerView) view.findViewById(R.id.records_item_list);
        // The item view cache and drawing cache trade memory for smoother scrolling of long lists.
        recordList.setItemViewCacheSize(20);
        recordList.setDrawingCacheEnabled(true);
        recordList.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        // Long-pressing a row opens the menu built in RecordViewHolder.onCreateContextMenu, and
        // onContextItemSelected handles the choice.
        registerForContextMenu(recordList);// 注册需要创建上下文菜单的View
        recordList.setLayoutManager(new WrapContentLinearLayoutManager(getContext()));
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setEnableHeaderTranslationContent(true);
        filterText = (TextView) view.findViewById(R.id.tvFilter);
        searchTipView = view.findViewById(R.id.ivSearchTip);
        recordCountText = (TextView) view.findViewById(R.id.tvRecordCount);
        statusGroup = (RadioGroup) view.findViewById(R.id.rgStatus);
        rightIcon = view.findViewById(R.id.ivRight);
        othersFab = (FloatingActionButton) view.findViewById(R.id.fabOthers);
        callFab = (FloatingActionButton) view.findViewById(R.id.fabCall);
        // Stays disabled until the first refreshRecordList finds rows and calls updateCallButton.
        callFab.setEnabled(false);
        sortFab = (FloatingActionButton) view.findViewById(R.id.fabSort);
        titleText = (TextView) view.findViewById(R.id.tvTitle);
        totalText = (TextView) view.findViewById(R.id.tvTrackTotal);
        intentionText = (TextView) view.findViewById(R.id.tvDataIntention);
        completeProgress = (ProgressBar) view.findViewById(R.id.pbComplete);
        progressText = (TextView) view.findViewById(R.id.tvProgress);
        rateProgress = (CircularProgressView) view.findViewById(R.id.progressRate);
        intentionProgress = (CircularProgressView) view.findViewById(R.id.progressIntention);
        excelButton = view.findViewById(R.id.tvExcel);
        dataLayout = view.findViewById(R.id.layData2);
        statusNewRadio = (RadioButton) view.findViewById(R.id.rdStatusNew);
        statusConnectedRadio = (RadioButton) view.findViewById(R.id.rdStatusConnected);
        statusUnconnectedRadio = (RadioButton) view.findViewById(R.id.rdStatusUnConnected);
        statusAllRadio = (RadioButton) view.findViewById(R.id.rdStatusAll);
        statusFailRadio = (RadioButton) view.findViewById(R.id.rdStatusFail);
        deleteLayout = view.findViewById(R.id.layDelete);
        deleteButton = view.findViewById(R.id.btnDelete);
        cancelButton = view.findViewById(R.id.btnCancel);
        selectAllButton = view.findViewById(R.id.btnSelectAll);
        unselectAllButton = view.findViewById(R.id.btnUnSelectAll);
        deleteLayout.setVisibility(View.GONE);
        showIcon = (ImageView) view.findViewById(R.id.ivShow);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The search popup is inflated once and reused. Its controls are looked up on popupView
        // because they are not part of the fragment's own layout.
        View popupView = layoutInflater.inflate(R.layout.popup_track_search, null);
        searchPopup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Being outside-touchable and focusable lets a tap outside the popup, or the back key,
        // dismiss it without applying the filter.
        searchPopup.setOutsideTouchable(true);
        searchPopup.setFocusable(true);
        intentionGroup = (RadioGroup) popupView.findViewById(R.id.rgIntention);
        resetButton = popupView.findViewById(R.id.tvReset);
        searchButton = popupView.findViewById(R.id.tvSearch);
        allIntentionRadio = (RadioButton) popupView.findViewById(R.id.rdIntentionAll);
        tagsText = (TextView) popupView.findViewById(R.id.tvTags);
        tagsIdText = (TextView) popupView.findViewById(R.id.tvTagsId);
        otherTagsLabels = (LabelsView) popupView.findViewById(R.id.labelsOther);
        otherTagsLayout = popupView.findViewById(R.id.layOtherTags);
        statusText = (TextView) popupView.findViewById(R.id.tvStatus);
        statusIdText = (TextView) popupView.findViewById(R.id.tvStatusId);
        lengthText = (TextView) popupView.findViewById(R.id.tvLength);
        lengthIdText = (TextView) popupView.findViewById(R.id.tvLengthId);
        // The same FlagViewModel instance as other fragments of this activity, since the provider
        // is keyed on getActivity().
        viewModel = new ViewModelProvider(getActivity()).get(FlagViewModel.class);
    }

    @Override
    protected void onLoaded() {
        super.onLoaded();
        showIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides or shows the statistics panel and swaps the arrow icon; panelExpanded
                // records the current state.
                if (panelExpanded) {
                    rateProgress.setVisibility(View.GONE);
                    intentionProgress.setVisibility(View.GONE);
                    showIcon.setImageResource(R.mipmap.ic_tool_out);
                    panelExpanded = false;
                    dataLayout.setVisibility(View.GONE);
                } else {
                    rateProgress.setVisibility(View.VISIBLE);
                    intentionProgress.setVisibility(View.VISIBLE);
                    showIcon.setImageResource(R.mipmap.ic_tool_in);
                    panelExpanded = true;
                    dataLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        rightIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // The menu popup is anchored to the tapped icon and gets trackId so
                    // updateVisibility can adjust its entries. The help text below opens the same
                    // popup, anchored at rightIcon.
                    TrackPopup popup = new TrackPopup(view, messageHandler, trackId);
                    popup.updateVisibility();
                    popup.show();
                }
            }
        });

        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    TrackPopup popup = new TrackPopup(rightIcon, messageHandler, trackId);
                    popup.updateVisibility();
                    popup.show();
                }
            }
        });

        othersFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    openTrackList();
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filtering runs on each keystroke against the in-memory allRecords, so typing
                // does not query the database.
                filterRecords();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        filterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSearchPopup();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    applySearchFilter();
                }
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset clears every popup filter and sets intention back to all, but reloads
                // nothing; the change applies at the next search tap or tab change.
                tagsText.setText("");
                tagsIdText.setText("");
                tagsId = "";
                statusText.setText("");
                statusIdText.setText("");
                allIntentionRadio.setChecked(true);
                lengthText.setText("");
                lengthIdText.setText("");
                lengthId = "";
                selectedTagIds.clear();
                selectedTagNames.clear();
                otherTagsLabels.removeAllViews();
            }
        });

        statusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Scroll state 0 is SCROLL_STATE_IDLE. A tab change during a scroll or fling is
                // refused with a slow-down toast instead of rebuilding the list mid-scroll, and
                // the tab stays checked without reloading.
                if (recordList.getScrollState() == 0) {
                    switch (checkedId) {
                        case R.id.rdStatusConnected:
                            // The isChecked guard makes a case act only when its button became
                            // checked. Each tab clears the popup's tag, length and status fields
                            // and resets intention before refreshRecords. Clearing statusIdText
                            // matters: buildFilterClause would otherwise overwrite callStatus with
                            // the popup status.
                            if (statusConnectedRadio.isChecked()) {
                                tagsId = "";
                                tagsText.setText("");
                                tagsIdText.setText("");
                                lengthId = "";
                                lengthText.setText("");
                                lengthIdText.setText("");
                                callStatus = "1";
                                allIntentionRadio.setChecked(true);
                                statusText.setText("");
                                statusIdText.setText("");
                                TrackFragment.this.refreshRecords();
                            }
                            break;
                        case R.id.rdStatusNew:
                            if (statusNewRadio.isChecked()) {
                                tagsId = "";
                                tagsText.setText("");
                                tagsIdText.setText("");
                                lengthId = "";
                                lengthText.setText("");
                                lengthIdText.setText("");
                                callStatus = "0";
                                allIntentionRadio.setChecked(true);
                                statusText.setText("");
                                statusIdText.setText("");
                                TrackFragment.this.refreshRecords();
                            }
                            break;
                        case R.id.rdStatusUnConnected:
                            if (statusUnconnectedRadio.isChecked()) {
                                tagsId = "";
                                tagsText.setText("");
                                tagsIdText.setText("");
                                lengthId = "";
                                lengthText.setText("");
                                lengthIdText.setText("");
                                callStatus = "2";
                                allIntentionRadio.setChecked(true);
                                statusText.setText("");
                                statusIdText.setText("");
                                TrackFragment.this.refreshRecords();
                            }
                            break;
                        case R.id.rdStatusAll:
                            if (statusAllRadio.isChecked()) {
                                tagsId = "";
                                tagsText.setText("");
                                tagsIdText.setText("");
                                lengthId = "";
                                lengthText.setText("");
                                lengthIdText.setText("");
                                // An empty callStatus adds no status condition, so the All tab
                                // lists every row of the track.
                                callStatus = "";
                                allIntentionRadio.setChecked(true);
                                statusText.setText("");
                                statusIdText.setText("");
                                TrackFragment.this.refreshRecords();
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    ToastUtils.createInfoToast(getContext(), "请慢一点！", Toast.LENGTH_SHORT, true).show();
                }
            }
        });

        // intention holds "all", "Y" or "N"; only "Y" and "N" add an is_willing condition in
        // buildFilterClause.
        intentionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkId) {
                switch (checkId) {
                    case R.id.rdIntentionAll:
                        intention = "all";
                        break;
                    case R.id.rdIntentionYes:
                        intention = "Y";
                        break;
                    case R.id.rdIntentionNo:
                        intention = "N";
                        break;
                    default:
                        break;
                }
            }
        });

        tagsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker fills tagsText with the chosen title and tagsIdText with its id;
                // buildFilterClause reads the id back as tagsId.
                PickerDialogs.showSingleSelect(getActivity(), tagItems, tagsText, tagsIdText, "请选择意向标签", false, true);
            }
        });

        statusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickerDialogs.showSingleSelect(getActivity(), statusItems, statusText, statusIdText, "请选择通话状态：", false, true);
            }
        });

        lengthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PickerDialogs.showSingleSelect(getActivity(), durationItems, lengthText, lengthIdText, "请选择通话时长：", false, true);
            }
        });

        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A pull-to-refresh scrolls back to the top (index 0) and reloads the track header
                // and list.
                selectedIndex = 0;
                reloadTrack();
            }
        });

        callFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // The call button always starts the batch at the first filtered row; the
                    // context menu can start from another row.
                    dialRecordAt(0);
                }
            }
        });

        sortFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Flips the sort order and its icon, then reloads. The toast names import time
                    // for the not-dialed and All tabs and outbound call time for the others, which
                    // matches which timestamp those rows carry.
                    if (sortDescending) {
                        sortDescending = false;
                        sortFab.setImageResource(R.mipmap.ic_tool_asc);
                    } else {
                        sortDescending = true;
                        sortFab.setImageResource(R.mipmap.ic_tool_desc);
                    }
                    reloadTrack();
                    if (callStatus.equals("0") || callStatus.isEmpty()) {
                        if (sortDescending) {
                            ToastUtils.createInfoToast(getContext(), "按导入时间降序", Toast.LENGTH_SHORT, true).show();
                        } else {
                            ToastUtils.createInfoToast(getContext(), "按导入时间升序", Toast.LENGTH_SHORT, true).show();
                        }
                    } else {
                        if (sortDescending) {
                            ToastUtils.createInfoToast(getContext(), "按外呼时间降序", Toast.LENGTH_SHORT, true).show();
                        } else {
                            ToastUtils.createInfoToast(getContext(), "按外呼时间升序", Toast.LENGTH_SHORT, true).show();
                        }
                    }
                }
            }
        });

        excelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Export first checks the storage permission; without it, an explanation
                    // dialog leads to the request.
                    checkExportPermission();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Leaves selection mode without deleting and redraws the rows so the check
                    // icons disappear.
                    selectionMode = false;
                    deleteLayout.setVisibility(View.GONE);
                    selectedPhoneIds.clear();
                    recordAdapter.notifyDataSetChanged();
                }
            }
        });


        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    confirmDeleteSelected();
                }
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    selectedPhoneIds.clear();
                    // Selects every filtered row, including rows past the 5000 kept in phoneIds,
                    // because batch delete works on phone_id values and not on positions.
                    for (int i = 0; i < filteredRecords.size(); i++) {
                        selectedPhoneIds.add(filteredRecords.get(i).get("phone_id").toString());
                    }
                    recordAdapter.notifyDataSetChanged();
                }
            }
        });

        unselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    selectedPhoneIds.clear();
                    recordAdapter.notifyDataSetChanged();
                }
            }
        });

        otherTagsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Both the tag area and any of its labels open the same chooser, which returns
                    // under request 505.
                    openTagChooser();
                }
            }
        });

        otherTagsLabels.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView textView, Object o, int pos) {
                if (PhoneUtils.isNotFastClick()) {
                    openTagChooser();
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Each entry has a color, a title and an id. The id goes into the clause as call_status =
     * 'id', except "0", which becomes "call_status is null". For example, picking the entry with
     * id "4" gives " and c.call_status = '4'".
     */
    private void initStatusItems() {
        statusItems.clear();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ListItemImage", "#9B7EFA");
        map.put("ListItemTitle", "未拨打");
        map.put("ListItemId", "0");
        statusItems.add(map);
        map = new HashMap<String, Object>();
        map.put("ListItemImage", "#1BC98E");
        map.put("ListItemTitle", "已接通");
        map.put("ListItemId", "1");
        statusItems.add(map);
        map = new HashMap<String, Object>();
        map.put("ListItemImage", "#EE8822");
        map.put("ListItemTitle", "未接通");
        map.put("ListItemId", "2");
        statusItems.add(map);
        map = new HashMap<String, Object>();
        map.put("ListItemImage", "#3C3B3B");
        map.put("ListItemTitle", "黑名单");
        map.put("ListItemId", "4");
        statusItems.add(map);
        map = new HashMap<String, Object>();
        map.put("ListItemImage", "#42A9FF");
        map.put("ListItemTitle", "拨打中");
        map.put("ListItemId", "5");
        statusItems.add(map);
        map = new HashMap<String, Object>();
        map.put("ListItemImage", "#D9A36D");
        map.put("ListItemTitle", "取消拨打");
        map.put("ListItemId", "7");
        statusItems.add(map);
    }

    /**
     * The ids map to call_len thresholds in buildFilterClause: "0" to "4" mean more than 30, 60,
     * 90, 120 and 180 seconds. "5" means 1 to 30 seconds inclusive, so rows with no talk time
     * (call_len 0) are left out.
     */
    private void initDurationItems() {
        durationItems.clear();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ListItemImage", R.mipmap.ic_time);
        map.put("ListItemTitle", "30秒以上");
        map.put("ListItemId", "0");
        durationItems.add(map);
        map = new HashMap<String, Object>();
        map.put("ListItemImage", R.mipmap.ic_time);
        map.put("ListItemTitle", "60秒以上");
        map.put("ListItemId", "1");
        durationItems.add(map);
        map = new HashMap<String, Object>();
        map.put("ListItemImage", R.mipmap.ic_time);
        map.put("ListItemTitle", "90秒以上");
        map.put("ListItemId", "2");
        durationItems.add(map);
        map = new HashMap<String, Object>();
        map.put("ListItemImage", R.mipmap.ic_time);
        map.put("ListItemTitle", "120秒以上");
        map.put("ListItemId", "3");
        durationItems.add(map);
        map = new HashMap<String, Object>();
        map.put("ListItemImage", R.mipmap.ic_time);
        map.put("ListItemTitle", "180秒以上");
        map.put("ListItemId", "4");
        durationItems.add(map);
        map = new HashMap<String, Object>();
        map.put("ListItemImage", R.mipmap.ic_time);
        map.put("ListItemTitle", "30秒以下（含30）");
        map.put("ListItemId", "5");
        durationItems.add(map);
    }

    /**
     * loadTrackInfo must run before refreshRecords because it settles trackId and trackInfo, and
     * refreshRecords reads both. The loading indicator is dismissed in refreshRecordList.
     */
    private void reloadTrack() {
        showLoading( "正在加载");
        loadTrackInfo();
        refreshRecords();
    }

    private void loadTrackInfo() {
        // The DAOs are also created here when null, so a reload works whichever lifecycle path
        // reaches it first.
        if (trackStore == null) {
            trackStore = new TrackDao(getContext());
        }
        // With no track chosen, getTrack("") is asked for one, and trackId is then taken from its
        // result. trackId stays null when the store returns a TrackInfo without an id, which sends
        // the method into the empty-track branch.
        if (trackId == null) {
            trackInfo = trackStore.getTrack("");
        } else {
            trackInfo = trackStore.getTrack(trackId);
        }
        trackId = trackInfo.getTrackId();
        if (tagManager == null) {
            tagManager = new TrackTagDao(getContext());
        }
        // The tag choices are refreshed on every reload, so tags changed on other screens appear
        // in the picker.
        tagManager.loadActiveGroup1Tags(tagItems);
        // The help text starts hidden; only the branches below can show it again.
        helpText.setVisibility(View.GONE);
        // With no track at all, the header is reset to empty values, and the help text asks the
        // user to import numbers through the menu.
        if (trackId == null) {
            ToastUtils.createInfoToast(getContext(), "您点击右上角“菜单”，导入您要的号码！", Toast.LENGTH_LONG, true).show();
            titleText.setText("我的线索");
            totalText.setText("");
            intentionText.setText("");
            completeProgress.setProgress(0);
            intentionProgress.setProgress(0);
            progressText.setText("未开始拨打");
            helpText.setText("您尚未导入线索号码，点击试试");
            helpText.setVisibility(View.VISIBLE);
        } else {
            Map<String, Object> map = new HashMap<String, Object>();
            // The DAO writes "connected_rate" into the map, and its text is parsed as a
            // BigDecimal, so it must be a plain decimal number.
            trackStore.fillConnectedRate(trackId, map);
            rateProgress.setProgress(new BigDecimal(map.get("connected_rate").toString()).floatValue(),true);
            titleText.setText(trackInfo.getTrackName());
            totalText.setText(PhoneUtils.formatThousandsStr(trackInfo.getPhoneTotal()));
            intentionText.setText(PhoneUtils.formatThousandsStr(trackInfo.getWillingTotal()));
            // The hint is shown only on the not-dialed tab with no popup filter active (search tip
            // hidden). It says either that every number has been dialed (call total at least phone
            // total) or that the track is empty.
            if (callStatus.equals("0") && searchTipView.getVisibility() == View.GONE) {
                if (Integer.valueOf(trackInfo.getPhoneTotal()) > 0) {
                    if (PhoneUtils.parseDoubleSafe(trackInfo.getCallTotal()) >= PhoneUtils.parseDoubleSafe(trackInfo.getPhoneTotal())) {
                        helpText.setText("本线索号码已全部拨打，点击试试");
                        helpText.setVisibility(View.VISIBLE);
                    }
                } else {
                    helpText.setText("您尚未导入线索号码，点击试试");
                    helpText.setVisibility(View.VISIBLE);
                }
            }
            // Worked example: 200 numbers, 50 called and 10 willing give rateDouble 0.25 (progress
            // 25) and intentionRateDouble 0.05. With 0 numbers and 0 called, 0/0 is NaN, and the
            // two checks below replace it with 0.
            double rateDouble;
            double total = PhoneUtils.parseDoubleSafe(trackInfo.getPhoneTotal());
            double connect = PhoneUtils.parseDoubleSafe(trackInfo.getCallTotal());
            double intention = PhoneUtils.parseDoubleSafe(trackInfo.getWillingTotal());
            rateDouble = connect / total;
            double intentionRateDouble = intention / total;
            if (connect == 0 && total == 0) {
                rateDouble = 0;
            }
            if (intention == 0 && total == 0) {
                intentionRateDouble = 0;
            }
            progressText.setText("外呼进度 " + PhoneUtils.formatPercent(rateDouble) + " ");
            // The linear bar takes a whole percent, so 0.255 rounds to 26, while the circular
            // views take the raw fraction.
            completeProgress.setProgress((int) Math.round(rateDouble * 100));
            intentionProgress.setProgress((float) intentionRateDouble,true);
            if (recordManager == null) {
                recordManager = new TrackPhoneDao(getContext());
            }
            // When the track has a custom char field, its name is added to the search hint,
            // because filterRecords also matches char_value.
            String charName = recordManager.getFirstCharName();
            if (!charName.isEmpty()) {
                searchEdit.setHint("请输入号码、姓名或" + charName);
            }
        }
    }

    private void startImport(String type) {
        // Import needs all-files storage access. When it is granted, ImportInputActivity is opened
        // with the given type under request 205, and onActivityResult sends its number list to
        // confirmImportNumbers.
        XXPermissions.with(getActivity())
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            Intent intent = new Intent(getActivity(), ImportInputActivity.class);
                            intent.putExtra("Type", type);
                            startActivityForResult(intent, 205);
                        } else {
                            PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        // never is true when the permission was denied permanently; only then is
                        // the system settings page opened, because a new request would not prompt.
                        if (never) {
                            ToastUtils.createWarningToast(getContext(), "请授予手机存储访问权限，以便导入数据！", Toast.LENGTH_LONG, true).show();
                            XXPermissions.startPermissionActivity(getContext());
                        } else {
                            ToastUtils.createWarningToast(getContext(), "请授予手机存储访问权限，以便导入数据！", Toast.LENGTH_LONG, true).show();
                        }
                    }
                });
    }

    /**
     * Deletes every ticked number after a confirmation, with the count shown in the message. With
     * nothing ticked, it only warns.
     */
    private void confirmDeleteSelected() {
        if (selectedPhoneIds.size() == 0) {
            ToastUtils.createWarningToast(getContext(), "请选中要删除的记录！", Toast.LENGTH_LONG, true).show();
        } else {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
            builder.setMessage("是否删除选中的" + selectedPhoneIds.size() + "个号码？");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    LoadingDialog.Builder mLoadingDialogBuilder = new LoadingDialog.Builder(getContext());
                    mLoadingDialogBuilder.setMessage("正在批量删除，请耐心等待...");
                    LoadingDialog mLoadingDialog = mLoadingDialogBuilder.create();
                    mLoadingDialog.setCancelable(false);
                    mLoadingDialog.show();
                    // The delete and the recount run off the main thread behind a non-cancelable
                    // loading dialog, so a large batch does not block the UI.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            recordManager.deletePhones(selectedPhoneIds);
                            // The track totals are recounted after the delete, so the reload below
                            // shows the new header numbers.
                            trackStore.refreshTrackTotals(trackId);
                            selectedPhoneIds.clear();
                            // Views can only be touched on the main thread, so the dialog
                            // dismissal and the reload are posted back to it.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mLoadingDialog.dismiss();
                                    reloadTrack();
                                    ToastUtils.createSuccessToast(getContext(), "号码批量删除成功！", Toast.LENGTH_LONG, true).show();
                                }
                            });
                        }
                    }).start();
                }
            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            }).create().show();
        }
    }

    /**
     * seq is the phone_id stored on the adapter by the last long-press; number is shown only in
     * the confirmation text.
     */
    private void confirmDeleteNumber(String seq, String number) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("请确认是否删除号码“" + number + "”？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A single delete runs on the main thread, then recounts the totals and reloads in
                // the same order as the batch path.
                recordManager.deletePhone(seq);
                trackStore.refreshTrackTotals(trackId);
                reloadTrack();
                ToastUtils.createSuccessToast(getContext(), "号码删除成功！", Toast.LENGTH_LONG, true).show();
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        }).create().show();
    }

    private void applySearchFilter() {
        // The search tip marks that a popup filter is active: any tag, length, status, other tag
        // or a non-all intention. The tip also keeps loadTrackInfo from showing its help hint.
        if (tagsIdText.getText().toString().isEmpty()
                && lengthIdText.getText().toString().isEmpty()
                && statusIdText.getText().toString().isEmpty()
                && selectedTagIds.size() <= 0
                && allIntentionRadio.isChecked()) {
            searchTipView.setVisibility(View.GONE);
        } else {
            searchTipView.setVisibility(View.VISIBLE);
            helpText.setVisibility(View.GONE);
        }
        // The list reloads before the popup closes, so buildFilterClause still reads the popup's
        // text views as they are now.
        refreshRecords();
        searchPopup.dismiss();
    }

    private void checkExportPermission() {
        // With storage access already granted, export goes straight to its confirmation; otherwise
        // the permission dialog comes first.
        if (XXPermissions.isGranted(getContext(), Permission.MANAGE_EXTERNAL_STORAGE)) {
            confirmExport();
        } else {
            showExportPermissionDialog();
        }
    }

    private void confirmExport() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("是否确认导出当前列表数据？");
        builder.setCanceledOnTouchOutside(false);
        builder.setPositiveButton("确认", (dialogInterface, i) -> exportRecords(dialogInterface, i))
                .setNegativeButton("取消", (dialogInterface, i) -> cancelDialog(dialogInterface, i)).create().show();
    }

    private static void cancelDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Runs on the main thread between showLoading and dismissLoading. The file is named after the
     * title text followed by the current day as yyyyMMdd.
     */
    private void exportRecords(DialogInterface dialogInterface, int i) {
        showLoading( "正在导出...");
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        String nowTime = df.format(new Date());
        boolean existsQuickPhone = trackStore.hasQuickPhones();
        boolean existsSpecialChar = trackStore.hasCharsForTrack(trackId);
        // When the store has quick phones or chars for this track, the rows are queried again into
        // three lists with the current clause. The typed keyword does not narrow that query; the
        // other branch exports filteredRecords as shown, keyword included.
        if (existsQuickPhone || existsSpecialChar) {
            List<Map<String, Object>> baseList = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> quickList = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> specialCharList = new ArrayList<Map<String, Object>>();
            recordManager.loadExportRows(baseList, quickList, specialCharList, trackInfo.getTrackId(), buildFilterClause(), existsQuickPhone, existsSpecialChar);
            ExcelExport.exportLeads(getContext(), titleText.getText().toString() + nowTime, baseList, quickList, specialCharList);
        } else {
            ExcelExport.exportLeads(getContext(), titleText.getText().toString() + nowTime, filteredRecords, null, null);
        }
        dismissLoading();
    }

    /**
     * The active filter values, shared by the tab listener, the popup and buildFilterClause, which
     * also normalizes null values to defaults.
     */
    private String intention;
    private String callStatus;
    private String tagsId;
    private String lengthId;

    /**
     * Rebuilds filteredRecords from allRecords by plain substring match; an empty keyword matches
     * every row, because contains("") is true.
     */
    private void filterRecords() {
        String keyword = searchEdit.getText().toString();
        filteredRecords = new ArrayList<>();
        // Every row must carry non-null phone_number, c_name and char_value, since toString() is
        // called on each. A row matches if any of the three contains the keyword.
        for (int i = 0; i < allRecords.size(); ++i) {
            if (allRecords.get(i).get("phone_number").toString().contains(keyword)
                    || allRecords.get(i).get("c_name").toString().contains(keyword)
                    || allRecords.get(i).get("char_value").toString().contains(keyword)) {
                filteredRecords.add(allRecords.get(i));
            }
        }
        // A non-empty keyword hides the help text; clearing the keyword does not bring it back
        // until the next loadTrackInfo.
        if (!keyword.isEmpty()) {
            helpText.setVisibility(View.GONE);
        }
        refreshRecordList();
    }

    /**
     * With no track, both lists are emptied and the empty view is shown without querying.
     * Otherwise the loading layout covers the list while the DAO reloads allRecords.
     */
    private void refreshRecords() {
        if (trackId == null) {
            allRecords.clear();
            filteredRecords.clear();
            refreshRecordList();
            return;
        }
        loadingLayout.setVisibility(View.VISIBLE);
        noDataLayout.setVisibility(View.GONE);
        recordList.setVisibility(View.GONE);
        if (callStatus == null) {
            callStatus = "0";
        }
        if (recordManager == null) {
            recordManager = new TrackPhoneDao(getContext());
        }
        // The DAO fills allRecords in place for the current track, clause, status and sort order,
        // and filterRecords then applies the keyword and redraws the list.
        recordManager.loadTrackPhones(allRecords, trackInfo.getTrackId(), buildFilterClause(), callStatus, sortDescending);
        filterRecords();
    }

    /**
     * Builds the extra SQL conditions from the filter state. It also has side effects: it copies
     * the popup's tag and length ids into the fields, and a status chosen in the popup replaces
     * callStatus. Every fragment starts with " and"; an empty string means no extra condition.
     */
    private String buildFilterClause() {
        tagsId = tagsIdText.getText().toString();
        lengthId = lengthIdText.getText().toString();
        // A popup status overrides the tab. All tabs are unchecked and the fail button is checked
        // to show that; the tab listener has no case for that button, so this starts no second
        // reload.
        if (!statusIdText.getText().toString().isEmpty()) {
            callStatus = statusIdText.getText().toString();
            statusNewRadio.setChecked(false);
            statusConnectedRadio.setChecked(false);
            statusUnconnectedRadio.setChecked(false);
            statusAllRadio.setChecked(false);
            statusFailRadio.setChecked(true);
        }
        StringBuilder sqlBuilder = new StringBuilder();
        if (callStatus == null) {
            callStatus = "0";
        }
        if (tagsId == null) {
            tagsId = "";
        }
        if (lengthId == null) {
            lengthId = "";
        }
        if (intention == null) {
            intention = "all";
        }
        // For example, callStatus "2", lengthId "1" and intention "Y" give " and c.call_status =
        // '2' and c.call_len > 60 and b.is_willing = 'Y'". callStatus "0" gives " and
        // c.call_status  is null", and "" gives no status condition.
        if (!callStatus.isEmpty()) {
            if (callStatus.equals("0")) {
                sqlBuilder.append(" and c.call_status  is null");
            } else {
                sqlBuilder.append(" and c.call_status = '");
                sqlBuilder.append(callStatus);
                sqlBuilder.append("'");
            }
        }
        // tagsId comes from the single-select intention tag picker and must equal the row's
        // tags_id exactly.
        if (!tagsId.isEmpty()) {
            sqlBuilder.append(" and a.tags_id = '");
            sqlBuilder.append(tagsId);
            sqlBuilder.append("'");
        }
        if (!lengthId.isEmpty()) {
            if (lengthId.equals("0")) {
                sqlBuilder.append(" and c.call_len > 30");
            } else if (lengthId.equals("1")) {
                sqlBuilder.append(" and c.call_len > 60");
            } else if (lengthId.equals("2")) {
                sqlBuilder.append(" and c.call_len > 90");
            } else if (lengthId.equals("3")) {
                sqlBuilder.append(" and c.call_len > 120");
            } else if (lengthId.equals("4")) {
                sqlBuilder.append(" and c.call_len > 180");
            } else if (lengthId.equals("5")) {
                sqlBuilder.append(" and c.call_len <= 30  and c.call_len > 0");
            }
        }
        if (!intention.equals("all")) {
            sqlBuilder.append(" and b.is_willing = '");
            sqlBuilder.append(intention);
            sqlBuilder.append("'");
        }
        // Each selected tag id adds one like test, and the tests are joined by "and", so a row has
        // to carry every chosen tag. For ids [3, 7] the text is " and ( (',' || a.other_tags || ',')
        // like '%,3,%' and (',' || a.other_tags || ',') like '%,7,%' )".
        if (selectedTagIds.size() > 0) {
            sqlBuilder.append(" and (");
            for (int k = 0; k < selectedTagIds.size(); ++k) {
                if (k == 0) {
                    sqlBuilder.append(" (',' || a.other_tags || ',') like '%,");
                } else {
                    sqlBuilder.append(" and (',' || a.other_tags || ',') like '%,");
                }
                sqlBuilder.append(selectedTagIds.get(k));
                sqlBuilder.append(",%'");
            }
            sqlBuilder.append(" )");
        }
        // the encoded app name is compared with the expected value
        String section2 = Base64Utils.encodeBase64(PhoneUtils.getAppName(getContext()));
        if (!section2.equals("NTVTMTZaU0E1NVMxNksrZA==")) {
            TextView tip = (TextView) PhoneUtils.getActivity(getContext()).findViewById(R.id.ivHelp);
            tip.setText(intention);
        }
        return sqlBuilder.toString();
    }

    /**
     * The file picker opens directly when storage access is granted; otherwise a dialog explains
     * the request first.
     */
    private void pickWechatFile() {
        if (XXPermissions.isGranted(getContext(), Permission.MANAGE_EXTERNAL_STORAGE)) {
            openWechatFilePicker();
        } else {
            showImportPermissionDialog();
        }
    }

    private void openWechatFilePicker() {
        // A single-file picker under request 501, starting in a download folder on external
        // storage. It lists txt, xls, csv and xlsx files up to 5 * 1024 * 1024 bytes (5 MB).
        new FilePickerBuilder().withFragment(this).withRequestCode(501).withTitle("微信导入").withIconStyle(3).withMultiMode(false).withStartPath(Environment.getExternalStorageDirectory().getPath()+"/tencent/MicroMsg/Download").withChooseMode(true).withFileSize(5 * 1024 * 1024).withIsGreater(false).withFileFilter(new String[]{"txt", "xls", "csv", "xlsx"}).start();
    }

    /**
     * Both track-list openers pass the current track under request 403. The delete variant adds
     * IsDeleteMode, and either way the result picks a new track or reports a change.
     */
    private void openTrackList() {
        Intent intent = new Intent(getContext(), TrackListActivity.class);
        intent.putExtra("OldTrackId", trackId);
        startActivityForResult(intent, 403);
    }

    private void openTrackListForDelete() {
        Intent intent = new Intent(getContext(), TrackListActivity.class);
        intent.putExtra("OldTrackId", trackId);
        intent.putExtra("IsDeleteMode", true);
        startActivityForResult(intent, 403);
    }

    /**
     * Needs an existing track; its id and displayed title are passed on. This screen is started
     * without a result code, so nothing reloads when it closes.
     */
    private void openCharsManage() {
        if (trackId != null) {
            Intent intent = new Intent(getActivity(), CharsManageActivity.class);
            intent.putExtra("TrackId", trackId);
            intent.putExtra("TrackName", titleText.getText());
            getActivity().startActivity(intent);
        } else {
            ToastUtils.createInfoToast(getContext(), "请先创建线索！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Opens the edit screen under request 404; a DataChanged of "Y" in the result reloads the
     * header.
     */
    private void openTrackEdit() {
        if (trackId != null) {
            Intent intent = new Intent(getActivity(), TrackEditActivity.class);
            intent.putExtra("TrackId", trackId);
            intent.putExtra("TrackName", titleText.getText());
            startActivityForResult(intent, 404);
        } else {
            ToastUtils.createInfoToast(getContext(), "请先创建线索！", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Binds filteredRecords rows to list items. It is an inner class, so it reads and writes the
     * fragment's selection state, phoneIds and the static selectedIndex directly.
     */
    public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordViewHolder> {
        private final Fragment fragment;
        /**
         * The selectedIndex at construction; it is used only to refresh that row when another row
         * is tapped.
         */
        private int selectedPosition;
        private final List<Map<String, Object>> records;
        private String phoneId;
        private String phoneNumber;

        /**
         * phoneId and phoneNumber hold the row last long-pressed; onContextItemSelected reads them
         * for the delete and single-dial entries.
         */
        public String getPhoneId() {
            return phoneId;
        }

        public void setPhoneId(String phoneId) {
            this.phoneId = phoneId;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        /**
         * The list is kept by reference, so a later change to the fragment's field is not seen
         * until refreshRecordList builds a new adapter.
         */
        RecordAdapter(Fragment record, List<Map<String, Object>> records, int selectedIndex) {
            this.records = records;
            fragment = record;
            selectedPosition = selectedIndex;
        }

        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView;
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track_record_list, parent, false);
            return new RecordViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // The index label is 1-based, so position 0 shows "[ 1 ]".
            holder.indexText.setText("[ " + (position + 1) + " ]");
            // In selection mode, each bound row shows a check icon filled or empty according to
            // selectedPhoneIds, so ticks survive scrolling and redraws.
            if (selectionMode) {
                holder.checkIcon.setVisibility(View.VISIBLE);
                if (selectedPhoneIds.contains(records.get(position).get("phone_id").toString())) {
                    holder.checkIcon.setImageResource(R.mipmap.radio_normal_press);
                } else {
                    holder.checkIcon.setImageResource(R.mipmap.radio_normal);
                }
            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }
            String field, value;
            // Names of up to 3 characters fit beside the number in brackets; longer names go on
            // their own line with a label. For example, a 2-character name shows as "（name）"
            // inline, while a 4-character name moves to the second line.
            field = (String) records.get(position).get("c_name");
            if (field.isEmpty()) {
                holder.nameText.setText("");
                holder.longNameText.setVisibility(View.GONE);
            } else if (field.length() > 3) {
                holder.nameText.setText("");
                holder.longNameText.setText("客户姓名：" + field);
                holder.longNameText.setVisibility(View.VISIBLE);
            } else {
                holder.nameText.setText("（" + field + "）");
                holder.longNameText.setVisibility(View.GONE);
            }
            field = (String) records.get(position).get("char_value");
            if (field.isEmpty()) {
                holder.charValueText.setVisibility(View.GONE);
            } else {
                holder.charValueText.setText(field);
                holder.charValueText.setVisibility(View.VISIBLE);
            }
            holder.phoneText.setText(records.get(position).get("phone_number").toString());
            // call_end decides the date line: an empty value shows the import date, and a value
            // shows the call time.
            String endTime = (String) records.get(position).get("call_end");
            holder.lengthText.setText("通话 " + records.get(position).get("call_len") + " 秒");
            field = (String) records.get(position).get("call_log");
            if (field.isEmpty()) {
                holder.followUpText.setVisibility(View.GONE);
            } else {
                value = "电话小结：" + field;
                holder.followUpText.setText(value);
                holder.followUpText.setVisibility(View.VISIBLE);
            }
            // A count of 1 or less leaves the times label INVISIBLE, not GONE, so the row keeps
            // its layout space.
            int times = PhoneUtils.roundToInt(records.get(position).get("call_times").toString());
            if (times <= 1) {
                holder.callTimesText.setVisibility(View.INVISIBLE);
            } else {
                holder.callTimesText.setVisibility(View.VISIBLE);
                holder.callTimesText.setText("已拨 " + times + " 次");
            }
            if(records.get(position).get("is_customer").toString().equals("Y")){
                holder.customerIcon.setVisibility(View.VISIBLE);
            }else{
                holder.customerIcon.setVisibility(View.GONE);
            }
            if (records.get(position).get("record_path").toString().isEmpty()) {
                holder.audioIcon.setVisibility(View.GONE);
            } else {
                holder.audioIcon.setVisibility(View.VISIBLE);
            }
            // The badge color is parsed from tags_color. An empty color keeps whatever background
            // the view already has, which may be one left over from an earlier row when views are
            // recycled.
            field = (String) records.get(position).get("tags_name");
            if (field.isEmpty()) {
                holder.flagText.setVisibility(View.GONE);
            } else {
                value = (String) records.get(position).get("tags_color");
                if (!value.isEmpty()) {
                    GradientDrawable drawable = new GradientDrawable();
                    drawable.setColor(Color.parseColor(value));//设置颜色
                    drawable.setCornerRadius(20.0f);//设置圆角半径
                    holder.flagText.setBackground(drawable);
                }
                holder.flagText.setText(field);
                holder.flagText.setVisibility(View.VISIBLE);
            }
            // call_sim must be stored as an Integer, because it is unboxed by a cast. The SIM slot
            // is also passed to the status stylers for the dialed states.
            int simSlot = (int) records.get(position).get("call_sim");
            // a sim slot of -1 marks an incoming call
            if (simSlot == -1) {
                holder.callInIcon.setVisibility(View.VISIBLE);
                if (endTime.isEmpty()) {
                    holder.dateText.setText("导入时间 " + PhoneUtils.formatDateWithLabel(records.get(position).get("create_date").toString()));
                } else {
                    holder.dateText.setText("来电时间 " + PhoneUtils.formatDateWithLabel(endTime));
                }
            } else {
                holder.callInIcon.setVisibility(View.GONE);
                if (endTime.isEmpty()) {
                    holder.dateText.setText("导入时间 " + PhoneUtils.formatDateWithLabel(records.get(position).get("create_date").toString()));
                } else {
                    holder.dateText.setText("外呼时间 " + PhoneUtils.formatDateWithLabel(endTime));
                }
            }
            // Only a connected call ("1") shows the talk-time label. A status outside these cases
            // keeps the status text and length visibility of whatever row last used this view.
            field = (String) records.get(position).get("call_status");
            switch (field) {
                case "0":
                    PhoneUtils.styleNotDialed(fragment.getContext(), holder.statusText);
                    holder.lengthText.setVisibility(View.GONE);
                    break;
                case "1":
                    PhoneUtils.styleConnected(fragment.getContext(), holder.statusText, simSlot);
                    holder.lengthText.setVisibility(View.VISIBLE);
                    break;
                case "2":
                    PhoneUtils.styleNotConnected(fragment.getContext(), holder.statusText, simSlot);
                    holder.lengthText.setVisibility(View.GONE);
                    break;
                case "3":
                    PhoneUtils.styleCallFailed(fragment.getContext(), holder.statusText, simSlot);
                    holder.lengthText.setVisibility(View.GONE);
                    break;
                case "4":
                    PhoneUtils.styleBlacklistBlack(fragment.getContext(), holder.statusText);
                    holder.lengthText.setVisibility(View.GONE);
                    break;
                case "5":
                    PhoneUtils.styleDialing(fragment.getContext(), holder.statusText);
                    holder.lengthText.setVisibility(View.GONE);
                    break;
                case "7":
                    PhoneUtils.styleDialCancelled(fragment.getContext(), holder.statusText);
                    holder.lengthText.setVisibility(View.GONE);
                    break;
            }
            // other_tags_name is a comma-separated list, and each part becomes one label; for
            // example "A,B" gives two labels.
            field = (String) records.get(position).get("other_tags_name");
            if (field.length() > 0) {
                String[] ss = field.split(",");
                List<String> list = new ArrayList<String>(Arrays.asList(ss));
                holder.tagsLabels.setLabels(list);
            } else {
                holder.tagsLabels.removeAllViews();
            }
            // The row map is stored on the item view, so code holding only the view can reach its
            // record.
            holder.itemView.setTag(records.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In selection mode a tap toggles the row's phone_id and swaps only this row's
                    // icon, without rebinding the list.
                    if (selectionMode) {
                        String phoneId = records.get(position).get("phone_id").toString();
                        if (selectedPhoneIds.contains(phoneId)) {
                            selectedPhoneIds.remove(phoneId);
                            holder.checkIcon.setImageResource(R.mipmap.radio_normal);
                        } else {
                            selectedPhoneIds.add(phoneId);
                            holder.checkIcon.setImageResource(R.mipmap.radio_normal_press);
                        }
                    } else {
                        // Outside selection mode a tap records the position in the static
                        // selectedIndex, so the list returns to this row after the detail screen
                        // (request 401) triggers a reload.
                        if (PhoneUtils.isNotFastClick()) {
                            RecordAdapter.this.notifyItemChanged(selectedPosition);
                            selectedIndex = position;
                            RecordAdapter.this.notifyItemChanged(selectedPosition);
                            // only the first 5000 ids are passed on for list browsing
                            if (position >= 5000) {
                                ToastUtils.createInfoToast(view.getContext(), "超过5000条，只能单条记录查看哦！", Toast.LENGTH_SHORT, true).show();
                                Context context = view.getContext();
                                String id = records.get(position).get("phone_id").toString();
                                Intent intent = new Intent(context, RecordDetailActivity.class);
                                intent.putExtra("PhoneId", id);
                                intent.putExtra("RecordMode", "SINGLE");
                                fragment.startActivityForResult(intent, 401);
                            } else {
                                // List mode passes the position and the phoneIds list, so the
                                // detail screen can page through neighbours. This works because
                                // position and phoneIds index line up below 5000.
                                Context context = view.getContext();
                                Intent intent = new Intent(context, RecordDetailActivity.class);
                                intent.putExtra("Index", position);
                                intent.putStringArrayListExtra("PhoneIdList", phoneIds);
                                intent.putExtra("RecordMode", "LIST");
                                fragment.startActivityForResult(intent, 401);
                            }
                        }
                    }
                }
            });

            // Returning false leaves the long-press unconsumed, so the registered context menu
            // still opens, and the stored id and number tell the menu handler which row was
            // pressed.
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    String id = records.get(position).get("phone_id").toString();
                    String number = records.get(position).get("phone_number").toString();
                    selectedIndex = position;
                    RecordAdapter.this.setPhoneId(id);
                    RecordAdapter.this.setPhoneNumber(number);
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            return records.size();
        }

        /**
         * Holds the child views of one row and adds the four context-menu entries whose ids 10 to
         * 13 are handled by onContextItemSelected.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
            final TextView phoneText;
            final TextView dateText;
            final TextView lengthText;
            final TextView flagText;
            final TextView statusText;
            final TextView nameText;
            final TextView longNameText;
            final TextView charValueText;
            final TextView followUpText;
            final TextView callTimesText;
            final View customerIcon;
            final View audioIcon;
            final ImageView checkIcon;
            final TextView indexText;
            final LabelsView tagsLabels;
            final View callInIcon;

            RecordViewHolder(View itemView) {
                super(itemView);
                phoneText = itemView.findViewById(R.id.tvPhone);
                nameText = itemView.findViewById(R.id.tvName);
                dateText = itemView.findViewById(R.id.tvDate);
                lengthText = itemView.findViewById(R.id.tvRecordLength);
                flagText = itemView.findViewById(R.id.tvRecordFlag);
                statusText = itemView.findViewById(R.id.tvCallStatus);
                customerIcon = itemView.findViewById(R.id.ivCustomerFlag);
                audioIcon = itemView.findViewById(R.id.ivAudioFlag);
                callTimesText = itemView.findViewById(R.id.tvCallTimes);
                followUpText = itemView.findViewById(R.id.tvLastFollowUp);
                longNameText = itemView.findViewById(R.id.tvNameLong);
                charValueText = itemView.findViewById(R.id.tvCharValue);
                checkIcon = itemView.findViewById(R.id.ivItemCheck);
                tagsLabels = itemView.findViewById(R.id.labelsOther);
                indexText = itemView.findViewById(R.id.tvIndex);
                callInIcon = itemView.findViewById(R.id.ivCallIn);
                itemView.setOnCreateContextMenuListener(this);
            }

            /**
             * 重写onCreateContextMenu()方法来创建上下文菜单
             *
             * @param contextMenu 上下文菜单对象
             * @param view        生成菜单的View
             * @param menuInfo    菜单关联的信息
             */
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // 10 deletes this number, 11 dials it alone, 12 starts a batch call from this row,
                // and 13 switches batch-delete selection mode.
                contextMenu.add(0, 10, 0, "删除此号码");
                contextMenu.add(0, 11, 0, "拨打此号码");
                contextMenu.add(0, 12, 0, "开始批量拨打");
                contextMenu.add(0, 13, 0, "批量删除号码");
            }

        }
    }

    /**
     * Redraws everything that depends on filteredRecords: the empty or list view, the count label,
     * the call button and phoneIds. It always leaves selection mode and clears the ticks, since a
     * rebuilt list may no longer contain them.
     */
    private void refreshRecordList() {
        String label;
        // Ends any pull-to-refresh and the loading dialog started by reloadTrack, since this is
        // the last step of every reload.
        refreshLayout.finishRefresh();
        dismissLoading();
        updateCallButton();
        phoneIds.clear();
        if (filteredRecords.isEmpty()) {
            noDataLayout.setVisibility(View.VISIBLE);
            recordList.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            excelButton.setVisibility(View.GONE);
            label = MessageFormat.format("共有 {0} 条记录", 0);
        } else {
            // Only the first 5000 ids are kept; rows after that can be opened or dialed only one
            // at a time.
            for (int i = 0; i < filteredRecords.size(); ++i) {
                if (i < 5000) {
                    phoneIds.add(filteredRecords.get(i).get("phone_id").toString());
                }
            }
            // A new adapter is set on every rebuild because filterRecords replaces the list
            // object. The list then scrolls to the saved selectedIndex.
            recordAdapter = new RecordAdapter(TrackFragment.this, filteredRecords, selectedIndex);
            recordList.setAdapter(recordAdapter);
            label = MessageFormat.format("共有 {0} 条记录", PhoneUtils.formatThousands(filteredRecords.size()));
            ((LinearLayoutManager) recordList.getLayoutManager()).scrollToPositionWithOffset(selectedIndex, 0);
            noDataLayout.setVisibility(View.GONE);
            recordList.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            excelButton.setVisibility(View.VISIBLE);
        }
        recordCountText.setText(label);
        // With no rows, recordAdapter still refers to the previous adapter; it is only notified,
        // not shown, because the list view is hidden.
        selectionMode = false;
        deleteLayout.setVisibility(View.GONE);
        selectedPhoneIds.clear();
        if (recordAdapter != null) {
            recordAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the search popup just below the search field. y is statusGroup's screen top plus its
     * height plus the search field's height, minus 6dp. For example, 300 + 120 + 100 − 18 (6dp at
     * 3x density) = 502 px.
     */
    private void toggleSearchPopup() {
        if (!searchPopup.isShowing())
        {
            int[] locations = new int[2];
            statusGroup.getLocationOnScreen(locations);
            searchPopup.setAnimationStyle(R.style.GrowFromTop);
            searchPopup.showAtLocation(statusGroup, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, statusGroup.getHeight() + searchEdit.getHeight() + locations[1]- PhoneUtils.dpToPx(getActivity(),6));
        } else {
            searchPopup.dismiss();
        }
    }

    /**
     * The current choices are passed in so the chooser can show them ticked, and the new lists
     * come back under request 505.
     */
    private void openTagChooser() {
        Intent intent = new Intent(getContext(), OtherTagsChoseActivity.class);
        intent.putStringArrayListExtra("SelectedTagIdList", selectedTagIds);
        intent.putStringArrayListExtra("SelectedTagNameList", selectedTagNames);
        startActivityForResult(intent, 505);
    }

    /**
     * Requests storage access for the file import. Whether a denial was permanent ("Never") or not
     * ("False") is saved under the key "Storage", so the next attempt can choose between asking
     * again and opening the permission screen.
     */
    private void checkFilePickerPermissionDone() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            openWechatFilePicker();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            SettingsStore.putString(getContext(), "Storage", "Never");
                        } else {
                            SettingsStore.putString(getContext(), "Storage", "False");
                        }
                        showReadDeniedDialog();
                    }
                });
    }

    /**
     * Informs about the refusal only; no request is made again from this dialog.
     */
    private void showReadDeniedDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("您未同意存储访问权限，无法读取数据文件。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelable(false);
        builder.setPositiveButton("关闭", (dialogInterface, i) -> dialogInterface.dismiss())
                .create().show();
    }

    /**
     * After a permanent denial the system prompt no longer appears, so the app's own permission
     * screen (request 702) is opened instead; otherwise the request is made again.
     */
    private void showImportPermissionDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("请开启手机存储访问授权，以便我们可以读取数据文件并导入。");
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String existsStr = SettingsStore.getString(getContext(), "Storage");
                if (existsStr.equals("Never")) {
                    Intent intent = new Intent(getContext(), MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以读取数据文件并导入！");
                    startActivityForResult(intent, 702);
                } else {
                    checkFilePickerPermissionDone();
                }
            }
        }).setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The export counterpart of checkFilePickerPermissionDone; when granted, it continues to the
     * export confirmation.
     */
    private void checkExportPermissionDone() {
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            confirmExport();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            SettingsStore.putString(getContext(), "Storage", "Never");
                        } else {
                            SettingsStore.putString(getContext(), "Storage", "False");
                        }
                        showExportDeniedDialog();
                    }
                });
    }

    private void showExportDeniedDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("您未同意存储访问权限，无法导出数据文件。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelable(false);
        builder.setPositiveButton("关闭", (dialogInterface, i) -> dialogInterface.dismiss())
                .create().show();
    }

    /**
     * Uses the same "Storage" record as the import dialog to choose between the permission screen
     * and a new request.
     */
    private void showExportPermissionDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("请开启手机存储访问授权，以便我们可以导出数据文件。");
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String existsStr = SettingsStore.getString(getContext(), "Storage");
                if (existsStr.equals("Never")) {
                    Intent intent = new Intent(getContext(), MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以导出数据文件！");
                    startActivityForResult(intent, 702);
                } else {
                    checkExportPermissionDone();
                }
            }
        }).setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Starts a batch call at index, which must be below phoneIds.size() because
     * phoneIds.get(index) is read on confirm. The call button passes 0, and menu entry 12 checks
     * the bound first. The quota check can end everything before any dialog is shown.
     */
    private void dialRecordAt(int index) {
        if (PhoneUtils.checkCallQuota(getActivity())) {
            String number = filteredRecords.get(index).get("phone_number").toString();
            if (phoneIds.size() > 0) {
                String hint = "";
                // The question depends on the tab: not dialed or All, connected, or not
                // connected/failed. Any other status, such as one picked in the popup, leaves the
                // message empty.
                if (callStatus.equals("") || callStatus.equals("0")) {
                    hint = "是否开始用本机电话外呼？";
                } else if (callStatus.equals("1")) {
                    hint = "这批号码已接通，是否用本机电话重拨？";
                } else if (callStatus.equals("2") || callStatus.equals("3")) {
                    hint = "是否用本机电话重拨这批号码？";
                }
                new MessageDialog.MessageDialogBuilder(getContext())
                        .setMessage(hint)
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // SimCallActivity gets the capped id list with the start index,
                                // plus the first number, so it can continue down the list; its
                                // return (request 303) always reloads.
                                Intent intent = new Intent(getContext(), SimCallActivity.class);
                                intent.putExtra("Index", index);
                                intent.putExtra("PhoneIdList", phoneIds);
                                intent.putExtra("RecordMode", "LIST");
                                intent.putExtra("TaskId", trackId);
                                intent.putExtra("PhoneId", phoneIds.get(index));
                                intent.putExtra("PhoneNumber", number);
                                startActivityForResult(intent, 303);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            } else {
                ToastUtils.createInfoToast(getContext(), "当前无号码数据需要外呼！", Toast.LENGTH_SHORT, true).show();
            }
        }
    }

    /**
     * Flips batch-delete selection mode and rebinds all rows to show or hide the check icons;
     * recordAdapter must already exist.
     */
    private void toggleDeleteLayout() {
        if (selectionMode) {
            deleteLayout.setVisibility(View.GONE);
            selectionMode = false;
        } else {
            deleteLayout.setVisibility(View.VISIBLE);
            selectionMode = true;
        }
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * A raised flag (the view model or the stored reload flag) clears trackId, so loadTrackInfo
     * fetches the default track again, and both flags are lowered after the reload. Without a
     * flag, the reload happens only when no track is loaded yet.
     */
    @Override
    public void onResume() {
        super.onResume();
        Boolean isRefresh = (Boolean) viewModel.getFlag().getValue();
        if (isRefresh || LoginPrefs.getReloadTrack(getContext())) {
            trackId = null;
            reloadTrack();
            viewModel.setFlag(false);
            LoginPrefs.setReloadTrack(getContext(), false);
        } else {
            if (trackId == null) {
                reloadTrack();
            }
        }
    }

    /**
     * Dispatches on the request code. Most branches reload only when the returning screen puts "Y"
     * under DataChanged, while a call screen (303) always reloads.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        List<String> paths;
        Bundle bundle = PhoneUtils.getIntentExtras(data);
        // Picking a track returns its id and starts the list at the top. Otherwise a DataChanged
        // of "Y" drops the current track, for example after it was deleted, so the default one is
        // loaded.
        if (requestCode == 403) {
            if (bundle != null) {
                try {
                    if (bundle.containsKey("TrackId")) {
                        trackId = bundle.getString("TrackId");
                        selectedIndex = 0;
                        reloadTrack();
                    } else {
                        if (bundle.getString("DataChanged").equals("Y")) {
                            trackId = null;
                            reloadTrack();
                        }
                    }
                } catch (Exception ex) {
                    // a missing result flag is ignored
                }
            }
        } else if (requestCode == 401) {
            try {
                if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                    reloadTrack();
                }
            } catch (Exception ex) {
                // a missing result flag is ignored
            }
        } else if (requestCode == 205) {
            // The import screen returns the cleaned number array with its clear and repeat lists.
            // PhoneListName and PhoneListFrom arrive as the root and name parameters of
            // confirmImportNumbers.
            if (bundle != null) {
                if (bundle.containsKey("PhoneNumberList")) {
                    confirmImportNumbers(bundle.getStringArray("PhoneNumberList"),
                            bundle.getStringArrayList("PhoneNumberClearList"),
                            bundle.getStringArrayList("PhoneNumberRepeatList"),
                            bundle.getString("PhoneListName"),
                            bundle.getString("PhoneListFrom")
                    );
                }
            }
        } else if (requestCode == 501) {
            // Text and CSV files go through the import input screen as "TypeFile" (request 205).
            // Other picked files, xls or xlsx given the picker filter, go to importFile and the
            // upload screen.
            if (resultCode == Activity.RESULT_OK) {
                paths = data.getStringArrayListExtra(PathConstants.PATHS);
                if (paths.size() > 0) {
                    if (paths.get(0).endsWith(".txt") || paths.get(0).endsWith(".csv")) {
                        Intent importIntent = new Intent(getActivity(), ImportInputActivity.class);
                        importIntent.putExtra("FilePath", paths.get(0));
                        importIntent.putExtra("Type", "TypeFile");
                        startActivityForResult(importIntent, 205);
                    } else {
                        importFile(paths.get(0));
                    }
                }
            }
        } else if (requestCode == 206) {
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                reloadTrack();
            }
        } else if (requestCode == 303) {
            // Any return from a call screen reloads, since call status and counts may have
            // changed.
            reloadTrack();
        } else if (requestCode == 404) {
            if (bundle != null && bundle.getString("DataChanged").equals("Y")) {
                reloadTrack();
            }
        } else if (requestCode == 505) {
            // Only the chosen tags and their labels are replaced here; the list is not filtered
            // until the next search tap.
            if (bundle != null && bundle.containsKey("ReturnTagIdList")) {
                selectedTagIds = bundle.getStringArrayList("ReturnTagIdList");
                selectedTagNames = bundle.getStringArrayList("ReturnTagNameList");
                otherTagsLabels.setLabels(selectedTagNames);
            }
        }
    }

    /**
     * With no current track the file can only start a new track. Otherwise the user picks between
     * appending to the current track (UploadTypeAppend) and a new one. Both paths go to
     * FileUploadActivity under request 206.
     */
    private void importFile(String url) {
        if (trackId == null) {
            String name = PhoneUtils.getFileName(url);
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
            builder.setMessage("将文件“" + name + "”导入新的线索？");
            // The dialog's check-root and random options are read from the builder when a button
            // is pressed and passed to the upload screen as UploadCheckRoot and UploadRandom.
            builder.setShowCheckRoot(true);
            builder.setShowRandom(true);
            builder.setPositiveButton("确认", (dialogInterface, i) -> openUploadNewTrack(url, builder, dialogInterface, i)).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        } else {
            String name = PhoneUtils.getFileName(url);
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
            builder.setMessage("将文件“" + name + "”导入到当前线索，还是另建一个新线索？");
            builder.setCanceledOnTouchOutside(false);
            builder.setShowCheckRoot(true);
            builder.setShowRandom(true);
            builder.setPositiveButton("另建新线索", (dialogInterface, i) -> openUploadNewTrackReset(url, builder, dialogInterface, i));
            builder.setNegativeButton("导入当前线索", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent(getActivity(), FileUploadActivity.class);
                    intent.putExtra("FileUrl", url);
                    intent.putExtra("UploadType", "UploadTypeAppend");
                    intent.putExtra("TrackId", trackId);
                    intent.putExtra("UploadCheckRoot", builder.isCheckRoot());
                    intent.putExtra("UploadRandom", builder.isRandom());
                    startActivityForResult(intent, 206);
                    dialogInterface.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Sends an empty TrackId with UploadTypeNew, so the upload screen creates the track itself.
     */
    private void openUploadNewTrack(String url, MessageDialog.MessageDialogBuilder builder, DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(getActivity(), FileUploadActivity.class);
        intent.putExtra("FileUrl", url);
        intent.putExtra("UploadType", "UploadTypeNew");
        intent.putExtra("TrackId", "");
        intent.putExtra("UploadCheckRoot", builder.isCheckRoot());
        intent.putExtra("UploadRandom", builder.isRandom());
        startActivityForResult(intent, 206);
    }

    /**
     * Clears trackId first so that, after the upload, the reload asks the store for its default
     * track instead of the one shown before.
     */
    private void openUploadNewTrackReset(String url, MessageDialog.MessageDialogBuilder builder, DialogInterface dialogInterface, int i) {
        trackId = null;
        Intent intent = new Intent(getActivity(), FileUploadActivity.class);
        intent.putExtra("FileUrl", url);
        intent.putExtra("UploadType", "UploadTypeNew");
        intent.putExtra("TrackId", "");
        intent.putExtra("UploadCheckRoot", builder.isCheckRoot());
        intent.putExtra("UploadRandom", builder.isRandom());
        startActivityForResult(intent, 206);
    }

    /**
     * Without a current track the only choice is a new track; with one, the user picks a new track
     * or the current one. The builder's check-root option and import option are read later by the
     * import workers.
     */
    private void confirmImportNumbers(String[] numbers, ArrayList<String> sku, ArrayList<String> repeat, String root, String name) {
        if (trackId == null) {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
            builder.setMessage("是否确认导入这" + numbers.length + "个号码到线索中？");
            builder.setShowCheckRoot(true);
            builder.setPositiveButton("确认", (dialogInterface, i) -> startNewTrackImport(numbers, root, name, builder, sku, repeat, dialogInterface, i)).setNegativeButton("取消", (dialogInterface, i) -> closeDialog(dialogInterface, i)).create().show();
        } else {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
            builder.setMessage("是否确认导入这" + numbers.length + "个号码到线索中？");
            builder.setCanceledOnTouchOutside(false);
            builder.setShowCheckRoot(true);
            builder.setPositiveButton("另建新线索", (dialogInterface, i) -> startNewTrackFileImport(numbers, root, name, builder, sku, repeat, dialogInterface, i));
            builder.setNegativeButton("导入当前线索", (dialogInterface, i) -> startPhoneImport(numbers, name, builder, sku, repeat, dialogInterface, i));
            builder.create().show();
        }
    }

    private static void closeDialog(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }

    /**
     * Creates a track under a fresh UUID and adds the numbers to it on a worker thread. Setting
     * trackId there makes the reload posted afterward show the new track.
     */
    private void startNewTrackImport(String[] numbers, String root, String name, MessageDialog.MessageDialogBuilder builder, ArrayList<String> sku, ArrayList<String> repeat, DialogInterface dialogInterface, int i) {
        showLoading( "正在导入...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resultStr;
                trackId = UUID.randomUUID().toString();
                ArrayList<String> list0 = new ArrayList<String>();
                ArrayList<String> list1 = new ArrayList<String>();
                // list0 and list1 come back filled by the store and are shown on the result screen
                // as the blacklisted and root-duplicate numbers.
                resultStr = trackStore.addPhonesToNewTrack(trackId, numbers, list0, list1, root, name, builder.isCheckRoot(), builder.getImportOption());
                trackStore.refreshTrackTotals(trackId);
                // Not through getActivity(): the user may have left this screen while the import ran.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        // The numbers are saved; a screen the user has left shows no result.
                        if (getActivity() == null) {
                            return;
                        }
                        reloadTrack();
                        // The store returns either a message containing the word for failure or
                        // the success count as text. The count is parsed with roundToInt for the
                        // result screen.
                        if (resultStr.contains("失败")) {
                            PhoneUtils.showMessageDialog(getActivity(), resultStr);
                        } else {
                            Intent intent = new Intent(getContext(), ImportInputResultActivity.class);
                            intent.putExtra("ResultType", "TypeImport");
                            intent.putExtra("ResultCheckRoot", builder.isCheckRoot());
                            intent.putStringArrayListExtra("ResultPhoneCheckList", sku);
                            intent.putExtra("ResultPhoneTotal", numbers.length);
                            intent.putExtra("ResultPhoneSuccess", PhoneUtils.roundToInt(resultStr));
                            intent.putStringArrayListExtra("ResultPhoneRepeatList", repeat);
                            intent.putStringArrayListExtra("ResultPhoneBlackList", list0);
                            intent.putStringArrayListExtra("ResultPhoneRootRepeatList", list1);
                            startActivity(intent);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Runs the same steps as startNewTrackImport and is reached from the new-track button of the
     * two-choice dialog.
     */
    private void startNewTrackFileImport(String[] numbers, String root, String name, MessageDialog.MessageDialogBuilder builder, ArrayList<String> sku, ArrayList<String> repeat, DialogInterface dialogInterface, int i) {
        showLoading( "正在导入...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resultStr;
                trackId = UUID.randomUUID().toString();
                ArrayList<String> list0 = new ArrayList<String>();
                ArrayList<String> list1 = new ArrayList<String>();
                resultStr = trackStore.addPhonesToNewTrack(trackId, numbers, list0, list1, root, name, builder.isCheckRoot(), builder.getImportOption());
                trackStore.refreshTrackTotals(trackId);
                // Not through getActivity(): the user may have left this screen while the import ran.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        // The numbers are saved; a screen the user has left shows no result.
                        if (getActivity() == null) {
                            return;
                        }
                        reloadTrack();
                        if (resultStr.contains("失败")) {
                            PhoneUtils.showMessageDialog(getActivity(), resultStr);
                        } else {
                            Intent intent = new Intent(getContext(), ImportInputResultActivity.class);
                            intent.putExtra("ResultType", "TypeImport");
                            intent.putExtra("ResultCheckRoot", builder.isCheckRoot());
                            intent.putStringArrayListExtra("ResultPhoneCheckList", sku);
                            intent.putExtra("ResultPhoneTotal", numbers.length);
                            intent.putExtra("ResultPhoneSuccess", PhoneUtils.roundToInt(resultStr));
                            intent.putStringArrayListExtra("ResultPhoneRepeatList", repeat);
                            intent.putStringArrayListExtra("ResultPhoneBlackList", list0);
                            intent.putStringArrayListExtra("ResultPhoneRootRepeatList", list1);
                            startActivity(intent);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Appends the numbers to the current trackId on a worker thread. The store fills three lists:
     * blacklisted numbers, numbers already in this user's data, and root duplicates. The result
     * screen shows them next to the caller's clear and repeat lists.
     */
    private void startPhoneImport(String[] numbers, String name, MessageDialog.MessageDialogBuilder builder, ArrayList<String> clearList, ArrayList<String> repeatList, DialogInterface dialogInterface, int i) {
        showLoading( "正在导入...");
        new Thread(new Runnable() {
            @Override
            public void run() {
                String resultStr;
                ArrayList<String> list0 = new ArrayList<String>();
                ArrayList<String> list1 = new ArrayList<String>();
                ArrayList<String> list2 = new ArrayList<String>();
                resultStr = trackStore.addPhonesToTrack(trackId, numbers, list0, list1, list2, name, builder.isCheckRoot(), builder.getImportOption());
                trackStore.refreshTrackTotals(trackId);
                // Not through getActivity(): the user may have left this screen while the import ran.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        // The numbers are saved; a screen the user has left shows no result.
                        if (getActivity() == null) {
                            return;
                        }
                        reloadTrack();
                        if (resultStr.contains("失败")) {
                            PhoneUtils.showMessageDialog(getActivity(), resultStr);
                        } else {
                            Intent intent = new Intent(getContext(), ImportInputResultActivity.class);
                            intent.putExtra("ResultType", "TypeImport");
                            intent.putExtra("ResultCheckRoot", builder.isCheckRoot());
                            intent.putStringArrayListExtra("ResultPhoneCheckList", clearList);
                            intent.putExtra("ResultPhoneTotal", numbers.length);
                            intent.putExtra("ResultPhoneSuccess", PhoneUtils.roundToInt(resultStr));
                            intent.putStringArrayListExtra("ResultPhoneRepeatList", repeatList);
                            intent.putStringArrayListExtra("ResultPhoneBlackList", list0);
                            intent.putStringArrayListExtra("ResultPhoneMineRepeatList", list1);
                            intent.putStringArrayListExtra("ResultPhoneRootRepeatList", list2);
                            startActivity(intent);
                        }
                        // The choice dialog is dismissed only after the outcome is shown, and not
                        // at all when the screen was left during the import.
                        dialogInterface.dismiss();
                    }
                });
            }
        }).start();
    }

    /**
     * The chosen item is offered to each added fragment in turn until one returns true. This one
     * returns the superclass result, so the visibility check keeps it from acting on a menu while
     * not shown to the user.
     */
    @Override
    public boolean onContextItemSelected(@NonNull MenuItem item) {
        if (getUserVisibleHint()) {
            switch (item.getItemId()) {
                case 10:
                    confirmDeleteNumber(recordAdapter.getPhoneId(), recordAdapter.getPhoneNumber());
                    break;
                case 11:
                    dialRecordSingle(recordAdapter.getPhoneId(), recordAdapter.getPhoneNumber());
                    break;
                case 12:
                    // Batch calling from a row works only within the 5000 ids kept in phoneIds; a
                    // later row gets a toast pointing to single dialing.
                    if (selectedIndex < phoneIds.size()) {
                        dialRecordAt(selectedIndex);
                    } else {
                        ToastUtils.createInfoToast(getContext(), "超过5000条，只能单条拨打哦！", Toast.LENGTH_SHORT, true).show();
                    }
                    break;
                case 13:
                    toggleDeleteLayout();
                    break;
                default:
                    break;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * After the quota check, the first single call asks for confirmation and stores HasCallRemind.
     * Every later single call opens SimCallActivity at once, under request 303 with RecordMode
     * "SINGLE".
     */
    private void dialRecordSingle(String id, String number) {
        if (PhoneUtils.checkCallQuota(getActivity())) {
            if (LoginPrefs.getHasCallRemind(getContext())) {
                Intent intent = new Intent(getContext(), SimCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", number);
                intent.putExtra("PhoneId", id);
                intent.putExtra("TaskId", trackId);
                startActivityForResult(intent, 303);
            } else {
                String hint = "是否开始用本机电话拨打“" + number + "”？";
                new MessageDialog.MessageDialogBuilder(getContext())
                        .setMessage(hint)
                        .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                LoginPrefs.setHasCallRemind(getContext(), Boolean.TRUE);
                                Intent intent = new Intent(getContext(), SimCallActivity.class);
                                intent.putExtra("RecordMode", "SINGLE");
                                intent.putExtra("PhoneNumber", number);
                                intent.putExtra("PhoneId", id);
                                intent.putExtra("TaskId", trackId);
                                startActivityForResult(intent, 303);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            }
        }
    }
}
