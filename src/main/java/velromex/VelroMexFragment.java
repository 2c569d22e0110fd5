/*
 * Runs the quick-dial screen. It offers a keypad and number field, a list of quick-dial call
 * records read from the local database, and actions to dial, scan numbers, export and delete. Each
 * keypad edit narrows the loaded records by number substring, looks up the carrier of the first
 * seven digits through ServerApi, and shows earlier calls to a complete number. Network results
 * come back through resultHandler. The filter popup's choices become an SQL fragment in
 * buildQueryCondition, which reloadRecords hands to TrackPhoneDao before filterRecordsByPhone and
 * showRecordList rebuild the list. Activities started here report back by request code in
 * onActivityResult, and most of those paths reload the list.
 */
package velromex;

import app.loading.QuickSetPopup;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import app.loading.DatePickerPopup2;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.dialog.BaseDialogFragment;
import app.dao.TrackDao;
import app.dao.TrackPhoneDao;
import app.dao.TrackTagDao;
import app.callpopup.CallRecordStore;
import app.net.ServerApi;
import app.util2.PhoneUtils;
import app.util2.Base64Utils;
import app.util2.DelayRunner;
import app.util2.ExcelExport;
import app.util2.LoginPrefs;
import app.util2.PickerDialogs;
import app.util2.SettingsStore;
import app.util2.ToastUtils;
import app.model.CustomerInfo;

import com.alibaba.fastjson.JSON;
import com.jalnevio.se.LoginActivity;
import com.jalnevio.se.MyPermission;
import com.jalnevio.se.OtherTagsChoseActivity;
import com.jalnevio.se.QuickCallActivity;
import com.jalnevio.se.R;
import com.jalnevio.se.RecordDetailActivity;
import com.jalnevio.se.ScanCallActivity;
import com.jalnevio.se.SimCallActivity;
import com.jalnevio.se.requestBean.ResultBean;
import com.jalnevio.se.widget.LabelsView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.header.MaterialHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.zl.tesseract.scanner.ScannerActivity;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import adapter.CallRecordAdapter;

public class VelroMexFragment extends BaseDialogFragment {
    /**
     * Last clipboard text that PhoneUtils accepted as a mobile number, with whitespace removed;
     * the paste link writes it into phoneEdit.
     */
    private String copiedNumber;
    private EditText phoneEdit;
    private View dateLayout;
    private TextView startDateText;
    private TextView endDateText;
    /**
     * Province and operator from the latest carrier lookup, joined by one space, shown under the
     * number field.
     */
    private String location;
    private DatePickerPopup2 startDatePicker;
    private DatePickerPopup2 endDatePicker;
    /**
     * Picked tag id and duration code, copied from the hidden id views each time
     * buildQueryCondition runs.
     */
    private String tagsFilter;
    private String lengthFilter;
    /**
     * Inclusive day range of the filter. Presets, date pickers and onResume replace these objects,
     * and reloadRecords formats them into startDate and endDate.
     */
    private Calendar startCalendar;
    private Calendar endCalendar;
    /**
     * ISO date strings spliced into the SQL; endDate normally lies one day past endCalendar so the
     * whole last day matches.
     */
    private String startDate;
    private String endDate;
    private String customerName;
    private EditText customerNameEdit;
    private RadioButton intentionAllRadio;
    private RadioButton weekRadio;
    private RadioButton monthRadio;
    private RadioButton threeMonthRadio;
    private ImageButton backspaceButton;
    private ImageButton dialButton;
    private PopupWindow filterPopup;
    /**
     * Dropdown menu opened from filterArrow.
     */
    private QuickSetPopup dropdownMenu;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_quick_dial;
    }

    // 已选中的记录id的List
    private List<String> selectedIds = new ArrayList<String>();
    // 选中记录模式是否打开
    private boolean selectMode = false;
    // 删除布局
    private View deleteLayout;
    private View deleteButton;
    private View cancelButton;
    private View selectAllButton;
    private View unselectAllButton;

    /**
     * Static, so it is shared by every instance of this fragment; playKeyTone returns at once
     * while it is false.
     */
    private static boolean soundEnabled;
    private ToneGenerator toneGenerator;

    /**
     * Guards toneGenerator so that genToneGenerator's creation and playKeyTone's use of it do not
     * interleave.
     */
    private Object toneLock = new Object();

    /**
     * Token handed to ScannerActivity. Empty means startScanner must fetch one from the server
     * first, and onResume empties it one hour after the last fetch.
     */
    private String accessToken;

    /**
     * Call status used in the SQL: "" adds no clause, "0" matches numbers with no call, and any
     * other id must equal c.call_status.
     */
    private String statusFilter;
    /**
     * Intention choice from the radio group: "all" adds no clause, while "Y" or "N" must equal
     * b.is_willing.
     */
    private String intentionFilter;
    private View callPcButton;

    private TextView recordLengthText;
    private android.widget.RadioGroup intentionGroup;
    private RadioGroup dateGroup;
    private TextView keyFilterText;
    private TextView tagsText;
    /**
     * Hidden id views: PickerDialogs writes the chosen item's title into the visible text view and
     * its ListItemId here, and the filters read only these ids.
     */
    private TextView tagsIdText;
    // 筛选条件提示
    private View searchTipView;

    // 选中的条件数据
    private TextView statusText;
    private TextView statusIdText;

    private TextView lengthText;
    private TextView lengthIdText;
    private TextView phoneLocationText;

    // 复制号码布局
    private View copyLayout;
    private TextView pasteText;
    private TextView copyNumberText;

    // 呼叫结果
    private TextView callStatusText;
    // 拨打时间
    private TextView dateText;
    private TextView otherText;
    // 隐藏键盘布局
    private View hideLayout;
    private View filterArrow;
    private View searchButton;
    private View resetButton;

    private RefreshLayout refreshLayout;

    private ListView recordList;
    private TextView recordCountText;
    // 导出按钮
    private View exportButton;
    private View scanButton;

    // 没有任务显示布局
    private View noDataLayout;
    // 加载布局
    private View loadingLayout;
    private View historyLayout;
    // 关闭按钮
    private View closeButton;
    private FloatingActionButton keyboardFab;
    private View keyboardLayout;
    private View filterButton;

    /**
     * Flips selection mode and shows or hides the delete bar to match, then redraws so the adapter
     * can show or hide its selection state.
     */
    private void toggleDeleteMode() {
        if (selectMode) {
            deleteLayout.setVisibility(View.GONE);
            selectMode = false;
        } else {
            deleteLayout.setVisibility(View.VISIBLE);
            selectMode = true;
        }
        recordAdapter.setSelectionMode(selectMode);
        recordAdapter.notifyDataSetChanged();
    }

    /**
     * recordDb reads, inserts and deletes quick-dial rows; taskDb supplies the tag list for the
     * tag picker.
     */
    private TrackPhoneDao recordDb;
    private TrackTagDao taskDb;

    // 标签（意向标签）列表
    private List<Map<String, Object>> tagItems = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> statusItems = new ArrayList<Map<String, Object>>();
    /**
     * allRecords holds every row returned for the current SQL filter, and filteredRecords holds
     * the subset whose number contains the typed text. Taps, select-all, context actions and the
     * fallback export all index filteredRecords.
     */
    private List<Map<String, Object>> filteredRecords = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> allRecords = new ArrayList<Map<String, Object>>();
    // 设置时长HashMap列表
    private List<Map<String, Object>> durationItems = new ArrayList<Map<String, Object>>();


    // 记录适配器（显示用）
    private CallRecordAdapter recordAdapter;
    private LabelsView otherTagsLabels;
    /**
     * Static list position restored by showRecordList, so a position survives a reload and even a
     * new instance until onFirstResume or pull-to-refresh resets it.
     */
    private static int listPosition = 0;

    // 展示数据列表
    private void showRecordList() {
        // Every reload path ends here, so the loading overlay and the pull-to-refresh spinner are
        // stopped first.
        dismissLoading();
        refreshLayout.finishRefresh();
        // 创建电话ID的List
        final ArrayList<String> phoneIdList = new ArrayList<String>();
        // Only the first 5000 ids are passed to the detail screen, so the extra holds at most 5000
        // entries; the list itself shows every filtered row.
        for (int i = 0; i < filteredRecords.size(); i++) {
            if (i < 5000) {
                phoneIdList.add(filteredRecords.get(i).get("phone_id").toString());
            }
        }
        String recordCountStr;
        // An empty result hides the list and the export button, and the count reads 0.
        if (filteredRecords.isEmpty()) {
            noDataLayout.setVisibility(View.VISIBLE);
            recordList.setVisibility(View.GONE);
            // 隐藏加载布局
            loadingLayout.setVisibility(View.GONE);
            // 隐藏导出按钮
            exportButton.setVisibility(View.GONE);
            // 显示记录总数
            recordCountStr = MessageFormat.format("共有 {0} 条记录", 0);
        } else {
            recordCountStr = MessageFormat.format("共有 {0} 条记录", PhoneUtils.formatThousands(filteredRecords.size()));
            // 创建记录适配器
            recordAdapter = new CallRecordAdapter(getContext(), filteredRecords);
            recordList.setAdapter(recordAdapter);
            recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                    // In selection mode a tap toggles the row's phone_id in selectedIds instead of
                    // opening it, and the adapter is given the updated list and redrawn.
                    if (selectMode) {
                        String phoneId = filteredRecords.get(position).get("phone_id").toString();
                        if (selectedIds.contains(phoneId)) {
                            selectedIds.remove(phoneId);
                        } else {
                            selectedIds.add(phoneId);
                        }
                        recordAdapter.setSelectedPhones(selectedIds);
                        recordAdapter.notifyDataSetChanged();
                    } else {
                        // 防止重复点击
                        if (PhoneUtils.isNotFastClick()) {
                            listPosition = position;
                            Intent intent = new Intent(getContext(), RecordDetailActivity.class);
                            intent.putExtra("Index", position);
                            intent.putStringArrayListExtra("PhoneIdList", phoneIdList);
                            intent.putExtra("RecordMode", "LIST");
                            startActivityForResult(intent, 401);
                        }
                    }
                }
            });
            // 恢复上次的位置
            recordList.setSelection(listPosition);
            // 隐藏无数据布局
            noDataLayout.setVisibility(View.GONE);
            // 隐藏加载布局
            loadingLayout.setVisibility(View.GONE);
            // 显示导出按钮
            exportButton.setVisibility(View.VISIBLE);
            // 显示列表
            recordList.setVisibility(View.VISIBLE);
        }
        // 显示记录总数
        recordCountText.setText(recordCountStr);
        // Every redraw leaves selection mode and clears selectedIds, since a reload may have
        // removed rows that were selected.
        selectMode = false;
        deleteLayout.setVisibility(View.GONE);
        selectedIds.clear();
        if (recordAdapter != null) {
            recordAdapter.setSelectionMode(false);
            recordAdapter.notifyDataSetChanged();
        }
    }





    /**
     * Receives server replies as JSON under the key "result" and treats code 10000 as success.
     * Message 123 is a carrier lookup for the typed prefix, and message 126 is a scanner-token
     * request started by startScanner.
     */
    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle b;
            b = msg.getData();
            switch (msg.what) {
                case 123: {
                    ResultBean result = JSON.parseObject(b.getString("result"), com.jalnevio.se.requestBean.ResultBean.class);
                    if (result.getCode() == 10000) {
                        Map<String, Object> resultMap = result.getResult();
                        try {
                            // A missing province or operator makes toString throw
                            // NullPointerException, and the catch then leaves the location line
                            // empty but visible.
                            location = resultMap.get("province").toString() + " " + resultMap.get("operator").toString();
                            phoneLocationText.setText(location);
                            phoneLocationText.setVisibility(View.VISIBLE);
                        } catch (NullPointerException e) {
                            phoneLocationText.setText("");
                            phoneLocationText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // 显示错误提示
                        ToastUtils.createErrorToast(getContext(), result.getMessage(), Toast.LENGTH_SHORT, true).show();
                    }
                }
                break;
                case 126: {
                    ResultBean result = JSON.parseObject(b.getString("result"), ResultBean.class);
                    if (result.getCode() == 10000) {
                        // 扫号码，添加计次
                        CallRecordStore.incrementOcrCallCount(getContext());
                        CallRecordStore.setLongPref(getContext(), "LAST_GET_BAIDU",  System.currentTimeMillis());
                        accessToken = (String) result.getResult().get("baidu_token");
                        // 调用扫号码
                        Intent intent = new Intent(getContext(), ScannerActivity.class);
                        intent.putExtra("AccessToken", accessToken);
                        startActivityForResult(intent, 803);
                    } else {
                        // Any code other than 10000 is reported as an expired account, whatever
                        // the server's message says.
                        ToastUtils.createErrorToast(getContext(), "账户到期，无法使用此功能！", Toast.LENGTH_LONG, true).show();
                    }
                }
                break;
            }
        }
    };

    // 粘贴通知
    Handler clipboardHandler = new Handler () {
        @Override
        public void handleMessage (Message msg) {
            pasteFromClipboard();
        }
    };

    /**
     * Requires login, then a stored scan count of at most 300, and when getHasExpire is true a
     * count of at most 20. With a cached token the scanner opens at once under request 803; with
     * an empty token the fetch goes through resultHandler case 126, which opens the scanner.
     * Example: a count of 21 with getHasExpire true shows the trial warning, while the same count
     * with false goes on to scan.
     */
    private void startScanner() {
        if (LoginPrefs.getHasLogin(getContext())) {
            if (CallRecordStore.getOcrCallCount(getContext()) <= 300) {
                if (LoginPrefs.getHasExpire(getContext())) {
                    if (CallRecordStore.getOcrCallCount(getContext()) <= 20) {
                        if (accessToken.isEmpty()) {
                            // 重新从服务器取得Token
                            ServerApi.getInstance().getBaiduToken(resultHandler, getContext());
                        } else {
                            // 调用扫号码
                            Intent intent = new Intent(getContext(), ScannerActivity.class);
                            intent.putExtra("AccessToken", accessToken);
                            startActivityForResult(intent, 803);
                        }
                    } else {
                        ToastUtils.createWarningToast(getContext(), "试用次数已用完，请续费会员！", Toast.LENGTH_LONG, true).show();
                    }
                } else {
                    if (accessToken.isEmpty()) {
                        // 重新从服务器取得Token
                        ServerApi.getInstance().getBaiduToken(resultHandler, getContext());
                    } else {
                        // 调用扫号码
                        Intent intent = new Intent(getContext(), ScannerActivity.class);
                        intent.putExtra("AccessToken", accessToken);
                        startActivityForResult(intent, 803);
                    }
                }
            } else {
                ToastUtils.createWarningToast(getContext(), "扫号拨打今日已超300次，请明日再试！", Toast.LENGTH_LONG, true).show();
            }
        } else {
            // Without login only a prompt appears; its button opens LoginActivity under request
            // 101, which onActivityResult leaves to its default case.
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
            builder.setMessage("此项功能需要您先登录您的账号！");
            builder.setCancelable(true);
            builder.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setClass(getContext(), LoginActivity.class);
                    startActivityForResult(intent, 101);
                }
            });
            builder.setNegativeButton("下次", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Refuses to open the dialog with nothing selected; otherwise it asks with the number of
     * selected ids and starts the batch delete only on confirm.
     */
    private void confirmDeleteSelected() {
        if (selectedIds.size() == 0) {
            ToastUtils.createWarningToast(getContext(), "请选中要删除的记录！", Toast.LENGTH_LONG, true).show();
            return;
        }
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("是否删除选中的" + selectedIds.size() + "个号码？");
        builder.setPositiveButton("确认", (dialog, which) -> {
            startBatchDelete(dialog, which);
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
     * Asks before deleting one record picked from the context menu; on confirm, deleteQuickRecord
     * deletes it, updates totals and reloads.
     */
    private void confirmDeleteQuickRecord(String phoneId, String phoneNumber) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("请确认是否删除“" + phoneNumber + "”的速拨记录？");
        builder.setPositiveButton("确认", (dialog, which) -> {
            deleteQuickRecord(phoneId, dialog, which);
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private String phoneSegment;
    private View otherTagsLayout;


    // 筛选选择器更新指示信息，仅筛选使用
    private void updateFilterIndicator() {
        // The tip marker stays hidden only while every filter is at its default: empty name, tag,
        // duration and status ids, no other tags, the all-intentions choice and the week preset.
        // Any other choice shows it. In both cases the list reloads and the popup closes, which
        // makes this the search button's whole action.
        if (customerNameEdit.getText().toString().isEmpty() &&
                tagsIdText.getText().toString().isEmpty() &&
                lengthIdText.getText().toString().isEmpty() &&
                statusIdText.getText().toString().isEmpty() &&
                tagIds.size() <= 0 &&
                intentionAllRadio.isChecked()
                && weekRadio.isChecked()
        ) {
            searchTipView.setVisibility(View.GONE);
        } else {
            searchTipView.setVisibility(View.VISIBLE);
        }
        reloadRecords();
        filterPopup.dismiss();
    }

    // 检查并导出
    private void checkExportPermission() {
        // Export needs MANAGE_EXTERNAL_STORAGE. With it granted the confirm dialog appears;
        // without it the explanation dialog leads to a request or to the permission screen.
        if (XXPermissions.isGranted(getContext(), Permission.MANAGE_EXTERNAL_STORAGE)) {
            confirmExport();
        } else {
            showStoragePermissionDialog();
        }
    }

    /**
     * Cannot be cancelled by back or an outside tap, so the user must pick confirm or cancel.
     */
    private void confirmExport() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("是否确认导出当前列表数据？");
        builder.setCancelable(false);
        builder.setPositiveButton("确认", (dialog, which) -> {
            exportRecords(dialog, which);
        });
        builder.setNegativeButton("取消", (dialog, which) -> {
            dismissDialog(dialog, which);
        });
        builder.create().show();
    }

    // 查找数据
    private void filterRecordsByPhone() {
        // Keeps a row when its phone_number contains the trimmed input anywhere. Empty input keeps
        // every row, and input 138 keeps both 13800001111 and 02113812345.
        String filterPhone = phoneEdit.getText().toString().trim();
        filteredRecords = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < allRecords.size(); i++) {
            if (allRecords.get(i).get("phone_number").toString().contains(filterPhone)) {
                filteredRecords.add(allRecords.get(i));
            }
        }
        showRecordList();
    }

    // 虚拟键盘点击监听
    private View.OnClickListener keypadListener = (View v) -> {
        try {
            String phoneNumber = "";
            switch (v.getId()) {
                case R.id.btn0:
                    playKeyTone(0);
                    phoneNumber = "0";
                    break;
                case R.id.btn1:
                    playKeyTone(1);
                    phoneNumber = "1";
                    break;
                case R.id.btn2:
                    playKeyTone(2);
                    phoneNumber = "2";
                    break;
                case R.id.btn3:
                    playKeyTone(3);
                    phoneNumber = "3";
                    break;
                case R.id.btn4:
                    playKeyTone(4);
                    phoneNumber = "4";
                    break;
                case R.id.btn5:
                    playKeyTone(5);
                    phoneNumber = "5";
                    break;
                case R.id.btn6:
                    playKeyTone(6);
                    phoneNumber = "6";
                    break;
                case R.id.btn7:
                    playKeyTone(7);
                    phoneNumber = "7";
                    break;
                case R.id.btn8:
                    playKeyTone(8);
                    phoneNumber = "8";
                    break;
                case R.id.btn9:
                    playKeyTone(9);
                    phoneNumber = "9";
                    break;
                case R.id.btnXin:
                    playKeyTone(10);
                    phoneNumber = "*";
                    break;
                case R.id.btnJin:
                    playKeyTone(11);
                    phoneNumber = "#";
                    break;
                default:
                    break;
            }

            // A cursor strictly inside the text inserts there, and a cursor at the end or a
            // missing selection (-1) appends. Example: text 135 with the cursor after the 1, then
            // key 8, gives 1835.
            int selectionLength = phoneEdit.getSelectionStart();
            Editable editable = phoneEdit.getEditableText();

            if ((selectionLength >= 0) && (selectionLength < editable.length())) {
                editable.insert(selectionLength, phoneNumber);
            } else {
                editable.append(phoneNumber);
            }
        } catch (Exception ignored) { }
    };

    // 设置其他意向标签
    private ArrayList<String> tagIds = new ArrayList<String>();
    /**
     * Other-tag ids and their names, kept as parallel lists; buildQueryCondition requires every id
     * in tagIds, and the labels view shows tagNames.
     */
    private ArrayList<String> tagNames = new ArrayList<String>();

    /**
     * Hands the current ids and names to the picker; onActivityResult case 505 replaces both lists
     * with what the picker returns.
     */
    private void openOtherTagsPicker() {
        Intent intent = new Intent(getContext(), OtherTagsChoseActivity.class);
        intent.putStringArrayListExtra("SelectedTagIdList", tagIds);
        intent.putStringArrayListExtra("SelectedTagNameList", tagNames);
        startActivityForResult(intent, 505);
    }

    // 显示或关闭筛选弹窗
    private void toggleFilterPopup() {
        // Drops the popup under the number field, shifted up by 10 dp so it overlaps the field's
        // lower edge; a second press closes it.
        if (!filterPopup.isShowing()) {
            filterPopup.setAnimationStyle(R.style.GrowFromTop);
            filterPopup.showAsDropDown(phoneEdit, 0, -PhoneUtils.dpToPx(getActivity(), 10));
        } else {
            filterPopup.dismiss();
        }
    }

    /**
     * Offers only the first clipboard item, and only when it passes as a mobile number after all
     * whitespace is removed. The banner shows while the number field is empty and is hidden once
     * text is typed. Clipboard errors are swallowed, so a failure simply shows no banner.
     */
    private void pasteFromClipboard() {
        try {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getContext().CLIPBOARD_SERVICE);
            if (clipboard != null) {
                if (clipboard.hasPrimaryClip()) {
                    if (clipboard.getPrimaryClip().getItemCount() > 0) {
                        String copyText = String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText());
                        copyText = copyText.replaceAll("\\s", "");
                        if (PhoneUtils.isMobileNumber(copyText)) {
                            copiedNumber = copyText;
                            if (phoneEdit.getText().length() > 0) {
                                copyLayout.setVisibility(View.GONE);
                            } else {
                                copyNumberText.setText("您复制的“" + copiedNumber + "”");
                                copyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Resets soundEnabled, then under toneLock builds a DTMF ToneGenerator at volume 80 and points
     * the volume keys at the DTMF stream when sound is enabled and no generator exists. Any
     * exception clears both, so playKeyTone stays silent.
     */
    private void genToneGenerator() {
        try {
            soundEnabled =  false;
            synchronized (toneLock) {
                if(soundEnabled && toneGenerator == null) {
                    toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, 80);
                    // 设置音量流
                    PhoneUtils.getActivity(getContext()).setVolumeControlStream(AudioManager.STREAM_DTMF);
                }
            }
        } catch (Exception e) {
            soundEnabled =  false;
            toneGenerator = null;
        }
    }

    // 重新加载数据
    private void reloadRecords() {
        // 确定日期
        if (startCalendar == null) {
            startCalendar = Calendar.getInstance();
            startCalendar.add(Calendar.DATE, -6);
        }
        startDate = PhoneUtils.formatIsoDate(startCalendar);
        // 设置结束日期（包含当日）
        if (endCalendar == null) {
            endCalendar = Calendar.getInstance();
        }
        // endCalendar is cloned before adding a day, so the visible end date is unchanged while
        // endDate becomes the next day. With the SQL test <= datetime(endDate), a call late on the
        // last chosen day still matches.
        Calendar endDateTime = (Calendar) endCalendar.clone();
        endDateTime.add(Calendar.DATE, 1);
        endDate = PhoneUtils.formatIsoDate(endDateTime);

        startDateText.setText(PhoneUtils.formatIsoDate(startCalendar));
        endDateText.setText(PhoneUtils.formatIsoDate(endCalendar));
        // 验证日期
        if (PhoneUtils.toCompactDateInt(startCalendar) > PhoneUtils.toCompactDateInt(endCalendar)) {
            ToastUtils.createWarningToast(getContext(), "结束日期不应早于开始日期！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        // 验证日期
        if (PhoneUtils.daysBetween(startCalendar.getTime(), endCalendar.getTime()) > 100) {
            ToastUtils.createWarningToast(getContext(), "选择天数不能超过100天！", Toast.LENGTH_SHORT, true).show();
            return;
        }
        keyFilterText.setText("显示\n" + PhoneUtils.formatMonthDay(startCalendar) + "~" + PhoneUtils.formatMonthDay(endCalendar) + "\n共" + (PhoneUtils.daysBetween(startCalendar.getTime(), endCalendar.getTime()) + 1) + "天的记录");
        // Only a non-empty status id replaces statusFilter; an empty id leaves the earlier value,
        // which the reset button sets back to "".
        if (!statusIdText.getText().toString().isEmpty()) {
            statusFilter = statusIdText.getText().toString();
        }

        // 显示加载图片
        loadingLayout.setVisibility(View.VISIBLE);// 隐藏无数据布局
        noDataLayout.setVisibility(View.GONE);
        // 隐藏任务列表
        recordList.setVisibility(View.GONE);

        // When the Base64 form of the app name differs from a fixed value, the host activity's
        // help view shows the current intention filter.
        if (!Base64Utils.encodeBase64(PhoneUtils.getAppName(getContext())).equals("NTVTMTZaU0E1NVMxNksrZA==")) {
            TextView helpText = PhoneUtils.getActivity(getContext()).findViewById(R.id.ivHelp);
            helpText.setText(intentionFilter);
        }
        // 读取拨打筛选记录
        if (recordDb == null) {
            recordDb = new TrackPhoneDao(getContext());
        }
        // Fills allRecords for the quick track using the current SQL fragment, then
        // filterRecordsByPhone narrows it to the typed number and redraws.
        recordDb.loadTrackPhones(allRecords, "quick", buildQueryCondition(), "ALL", true);
        filterRecordsByPhone();
    }

    /**
     * Returns a string of clauses, each starting with " and", over the table aliases a, b and c,
     * for TrackPhoneDao to append to its query. It first copies the name, duration and tag filters
     * from the popup views. Null filters fall back to neutral values, except statusFilter, whose
     * fallback "0" limits the list to numbers never called.
     */
    private String buildQueryCondition() {
        customerName = customerNameEdit.getText().toString();
        lengthFilter = lengthIdText.getText().toString();
        tagsFilter = tagsIdText.getText().toString();
        // SQL 查询拼接
        StringBuilder sqlQuery = new StringBuilder();

        if (statusFilter == null) {
            statusFilter = "0";
        }
        if (tagsFilter == null) {
            tagsFilter = "";
        }
        if (lengthFilter == null) {
            lengthFilter = "";
        }
        if (customerName == null) {
            customerName = "";
        }
        if (intentionFilter == null) {
            intentionFilter = "all";
        }

        // "0" (未拨打) is a number with no call, whose joined status is null.
        if (statusFilter.equals("0")) {
            sqlQuery.append(" and c.call_status is null");
        } else if (!statusFilter.isEmpty()) {
            sqlQuery.append(" and c.call_status = '").append(statusFilter).append("'");
        }
        // 名字匹配（单引号转义）
        if (!customerName.isEmpty()) {
            // Doubling single quotes keeps the name inside the SQL string literal: a'b becomes
            // like '%a''b%'.
            sqlQuery.append(" and a.c_name like '%").append(customerName.replace("'", "''")).append("%'");
        }
        // 时长匹配
        if (!lengthFilter.isEmpty()) {
            // Codes follow durationItems: 0 to 4 need more than 30, 60, 90, 120 or 180 seconds,
            // and 5 keeps calls of 1 to 30 seconds. Example: a 45-second call passes code 0 but
            // fails code 1.
            if (lengthFilter.equals("0")) {
                sqlQuery.append(" and c.call_len > 30");
            } else if (lengthFilter.equals("1")) {
                sqlQuery.append(" and c.call_len > 60");
            } else if (lengthFilter.equals("2")) {
                sqlQuery.append(" and c.call_len > 90");
            } else if (lengthFilter.equals("3")) {
                sqlQuery.append(" and c.call_len > 120");
            } else if (lengthFilter.equals("4")) {
                sqlQuery.append(" and c.call_len > 180");
            } else if (lengthFilter.equals("5")) {
                sqlQuery.append(" and c.call_len <= 30  and c.call_len > 0");
            }
        }
        // 标签匹配
        if (!tagsFilter.isEmpty()) {
            sqlQuery.append(" and a.tags_id = '").append(tagsFilter).append("'");
        }
        // 意向
        if (!intentionFilter.equals("all")) {
            sqlQuery.append(" and b.is_willing = '").append(intentionFilter).append("'");
        }
        // 开始时间
        sqlQuery.append(" and (( c.call_end >= datetime('").append(startDate).append("')");
        // 结束时间
        sqlQuery.append(" and c.call_end <= datetime('").append(endDate).append("'))");

        // 开始时间
        sqlQuery.append(" or ( a.create_date >= datetime('").append(startDate).append("')");
        // 结束时间
        sqlQuery.append(" and a.create_date <= datetime('").append(endDate).append("')))");
        // Each tag id must appear between commas, in any order: tagIds ["3","7"] gives
        // " and (',' || a.other_tags || ',') like '%,3,%' and (',' || a.other_tags || ',') like '%,7,%'".
        for (int i = 0; i < tagIds.size(); i++) {
            sqlQuery.append(" and (',' || a.other_tags || ',') like '%,").append(tagIds.get(i)).append(",%'");
        }

        return sqlQuery.toString();
    }

    /**
     * Factory for the host; the fragment needs no arguments because all state is set in
     * onFirstResume.
     */
    public static VelroMexFragment newInstance() {
        return new VelroMexFragment();
    }

    @Override
    protected void onFirstResume() {
        super.onFirstResume();
        accessToken = "";
        recordDb = new TrackPhoneDao(getContext());
        taskDb = new TrackTagDao(getContext());
        phoneSegment = "";
        location = "";
        statusFilter = "";
        // 意向度
        intentionFilter = "all";
        customerName = "";
        tagsFilter = "";
        lengthFilter = "";
        listPosition = 0;
        // 初始化当前日期
        startCalendar = Calendar.getInstance();
        startCalendar.add(Calendar.DATE, -6);
        endCalendar = Calendar.getInstance();
        genToneGenerator();
        initDurationItems();
        initStatusItems();

        reloadAll();
    }

    @Override
    protected void onLoaded() {
        super.onLoaded();

        filterArrow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    dropdownMenu.showWithDim(filterArrow);
                }
            }
        });

        // 设置电话号码输入框监听
        phoneEdit.addTextChangedListener(new TextWatcher() {
            // 改变之前
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // 改变过程中
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides the paste banner, since a number is now being typed.
                copyLayout.setVisibility(View.GONE);
                // The carrier lookup uses only the first seven characters, on a new thread, and
                // only when that prefix changes. Typing 13812345678 therefore sends one request,
                // at the seventh digit. Input shorter than seven clears the prefix and the
                // location text.
                if (s.length() >= 7) {
                    if (!phoneSegment.equals(s.toString().substring(0, 7))) {
                        phoneSegment = s.toString().substring(0, 7);
                        new Thread() {
                            public void run() {
                                Map<String, Object> map = new HashMap<String, Object>();
                                map.put("phone_number", phoneSegment);
                                ServerApi.getInstance().queryPhoneOperator(map, resultHandler, getContext());
                            }
                        }.start();
                    }
                    // Only a complete mobile or landline number loads its earlier calls, on a
                    // worker thread; any other input hides the history banner.
                    if (PhoneUtils.isMobileNumber(s.toString()) || PhoneUtils.isLandlineNumber(s.toString())) {
                        loadCallHistoryAsync(s.toString());
                    } else {
                        historyLayout.setVisibility(View.GONE);
                    }
                } else {
                    phoneSegment = "";
                    phoneLocationText.setText("");
                    phoneLocationText.setVisibility(View.VISIBLE);
                }
                // The list is filtered again on every change, so it always matches the typed text.
                filterRecordsByPhone();
            }

            // 改变之后
            public void afterTextChanged(Editable s) {
            }
        });
        phoneEdit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the field brings the keypad back, because the soft keyboard is turned
                // off for this field.
                if (PhoneUtils.isNotFastClick()) {
                    keyboardLayout.setVisibility(View.VISIBLE);
                    keyboardFab.setVisibility(View.GONE);
                    hideLayout.setVisibility(View.VISIBLE);
                }
            }
        });
        // 列表OnTouch
        recordList.setOnTouchListener((v, event) -> {
            // Touching the list hides the keypad; returning false hands the touch on, so the list
            // still scrolls and takes clicks.
            keyboardLayout.setVisibility(View.GONE);
            keyboardFab.setVisibility(View.VISIBLE);
            hideLayout.setVisibility(View.GONE);
            return false;
        });

        // 隐藏键盘布局
        hideLayout.setOnClickListener(v -> {
            keyboardLayout.setVisibility(View.GONE);
            hideLayout.setVisibility(View.GONE);
            keyboardFab.setVisibility(View.VISIBLE);
        });

        dialButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // 验证是否已初始化
                    if (new TrackDao(getContext()).hasMarkColumn()) {
                        if (PhoneUtils.checkCallQuota(getActivity())) {
                            // Removes whitespace and characters PhoneUtils does not treat as phone
                            // characters, then writes the result back so the dialled number is the
                            // one shown.
                            String phoneNumber = PhoneUtils.stripNonPhoneChars(phoneEdit.getText().toString().replaceAll("\\s", ""));
                            phoneEdit.setText(phoneNumber);
                            // 验证号码长度
                            if (phoneNumber.length() > 2) {
                                if (phoneNumber.trim().length() < 20) {
                                    if (phoneNumber.length() > 6 && phoneNumber.length() < 11 && phoneNumber.startsWith("1")) {
                                        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
                                        builder.setMessage("您输入的号码“" + phoneNumber + "”不足11位，是否确认拨打？");
                                        builder.setPositiveButton("立刻拨打", (dialog, which) -> confirmShortNumberCall(dialog, which));
                                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // 光标到结尾
                                                phoneEdit.setSelection(phoneEdit.getText().length());
                                                dialog.dismiss();
                                            }
                                        });
                                        Dialog dialog = builder.create();
                                        dialog.show();
                                    } else {
                                        // The "0" passed here is the value startSimCall stores as
                                        // the record's data source; a scanner call passes "6".
                                        startSimCall("0");
                                    }
                                } else {
                                    ToastUtils.createInfoToast(getContext(), "号码这么长，是不是不对？^_^", Toast.LENGTH_SHORT, true).show();
                                }
                            }
                        }
                    } else {
                        // 显示提示
                        PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                    }
                }
            }

            private void confirmShortNumberCall(DialogInterface dialog, int which) {
                startSimCall("0");
            }
        });

        // 关闭所有并筛选
        keyFilterText.setOnClickListener((v) -> {
            // Closes the keypad, then reuses the filter button's click to toggle the popup, so
            // both paths share the fast-click guard.
            keyboardLayout.setVisibility(View.GONE);
            keyboardFab.setVisibility(View.VISIBLE);
            hideLayout.setVisibility(View.GONE);
            // 触发筛选
            filterButton.performClick();
        });

        backspaceButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                    // Without focus the cursor position is not reliable, so focus is taken and the
                    // cursor moved to the end first. Then the character before the cursor is
                    // removed.
                    if (!phoneEdit.isFocused()) {
                        phoneEdit.requestFocus();
                        // 光标到结尾
                        phoneEdit.setSelection(phoneEdit.getText().length());
                    }
                    if (phoneEdit.getText().length() > 0) {
                        int index = phoneEdit.getSelectionStart();
                        if (index > 0) {
                            try {
                                phoneEdit.getText().delete(index - 1, index);
                            } catch (Exception ignored) {}
                        }
                    }
            }
        });
        backspaceButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // A long press clears the whole number and hides the history banner; returning
                // false lets the click handler run afterwards.
                phoneEdit.setText("");
                historyLayout.setVisibility(View.GONE);
                return false;
            }
        });

        // 键盘切换
        keyboardFab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardLayout.setVisibility(View.VISIBLE);
                keyboardFab.setVisibility(View.GONE);
                hideLayout.setVisibility(View.VISIBLE);
            }
        });

        // 粘贴
        pasteText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // Pastes the number offered by pasteFromClipboard and puts the cursor at its
                    // end.
                    phoneEdit.setText(copiedNumber);
                    // 光标到结尾
                    phoneEdit.setSelection(phoneEdit.getText().length());
                    copyLayout.setVisibility(View.GONE);
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getContext().CLIPBOARD_SERVICE);
                    if (clipboard != null) {
                        try {
                            clipboard.setPrimaryClip(clipboard.getPrimaryClip());
                            // Overwriting the clip with empty text means pasteFromClipboard will
                            // not offer the same number again on the next resume.
                            ClipData clipData = ClipData.newPlainText("", "");
                            clipboard.setPrimaryClip(clipData);
                            keyboardLayout.setVisibility(View.VISIBLE);
                            keyboardFab.setVisibility(View.GONE);
                            hideLayout.setVisibility(View.VISIBLE);
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        });


        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // A pull-to-refresh starts again at the top instead of the remembered position.
                listPosition = 0;
                reloadRecords();
            }
        });

        // 日期选择器（开始）
        startDatePicker = new DatePickerPopup2(PhoneUtils.getActivity(getContext()), startCalendar, 2);
        startDatePicker.setTitle("请选择开始日期").setConfirmText("确认").create();

        startDateText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startDatePicker.show(noDataLayout, startCalendar);
            }
        });

        startDatePicker.setListener(new DatePickerPopup2.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String dateStr) {
                startCalendar = PhoneUtils.parseCalendar(dateStr);
                startDateText.setText(PhoneUtils.formatIsoDate(startCalendar));
            }
        });

        // 日期选择器（结束）
        endDatePicker = new DatePickerPopup2(PhoneUtils.getActivity(getContext()), endCalendar, 2);
        // The end picker mirrors the start picker; reloadRecords rejects a range whose end comes
        // before its start.
        endDatePicker.setTitle("请选择结束日期").setConfirmText("确认").create();

        endDateText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                endDatePicker.show(noDataLayout, endCalendar);
            }
        });
        // 监听日期选择
        endDatePicker.setListener(new DatePickerPopup2.OnDateSelectedListener() {
            @Override
            public void onDateSelected(String dateStr) {
                endCalendar = PhoneUtils.parseCalendar(dateStr);
                endDateText.setText(PhoneUtils.formatIsoDate(endCalendar));
            }
        });

        // The filter button only opens or closes the popup; search inside the popup applies the
        // choices.
        filterButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    toggleFilterPopup();
                }
            }
        });

        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    updateFilterIndicator();
                }
            }
        });

        resetButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset puts every popup field and filter back to its default but does not reload;
                // search applies the cleared state.
                customerNameEdit.setText("");
                // 选中的条件数据
                tagsText.setText("");
                tagsIdText.setText("");
                tagsFilter = "";
                lengthText.setText("");
                lengthIdText.setText("");
                lengthFilter = "";
                customerName = "";

                // 设置筛选控制
                intentionAllRadio.setChecked(true);
                weekRadio.setChecked(true);
                statusFilter = "";
                statusText.setText("");
                statusIdText.setText("");
                tagIds.clear();
                tagNames.clear();
                otherTagsLabels.removeAllViews();
            }
        });

        statusText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Writes the chosen status title into statusText and its id into statusIdText,
                // which reloadRecords reads.
                PickerDialogs.showSingleSelect(getActivity(), statusItems, statusText, statusIdText, "请选择通话状态：", false, true);
            }
        });

        // 日期分组单选事件监听
        dateGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    // Presets set both calendars at once and hide the custom row; onResume
                    // recomputes the same presets so they follow the current day. Three months
                    // back from today gives about 90 days, within the 100-day limit.
                    case R.id.rdDateWeek:
                        // 初始化当前日期
                        startCalendar = Calendar.getInstance();
                        startCalendar.add(Calendar.DATE, -6);
                        endCalendar = Calendar.getInstance();
                        dateLayout.setVisibility(View.GONE);
                        break;
                    case R.id.rdDateMonth:
                        startCalendar = PhoneUtils.getFirstDayOfMonth(Calendar.getInstance());
                        endCalendar = PhoneUtils.getLastDayOfMonth(Calendar.getInstance());
                        dateLayout.setVisibility(View.GONE);
                        break;
                    case R.id.rdDateThreeMonth:
                        // 三月
                        startCalendar = Calendar.getInstance();
                        startCalendar.add(Calendar.MONTH, -3);
                        endCalendar = Calendar.getInstance();
                        dateLayout.setVisibility(View.GONE);
                        break;
                    // The custom choice shows the pickers with the current range. endDate here
                    // holds endCalendar itself until reloadRecords computes the next-day form
                    // again.
                    case R.id.rdDateOther:
                        dateLayout.setVisibility(View.VISIBLE);
                        // 显示当前日期范围
                        startDate = PhoneUtils.formatIsoDate(startCalendar);
                        endDate = PhoneUtils.formatIsoDate(endCalendar);
                        endDateText.setText(endDate);
                        startDateText.setText(startDate);
                        break;
                    default:
                        break;
                }
            }
        });

        // 意向分组单选事件监听
        intentionGroup.setOnCheckedChangeListener(new android.widget.RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(android.widget.RadioGroup group, int checkedId) {
                switch (checkedId) {
                    // The radio choice takes effect at the next reload, through
                    // buildQueryCondition.
                    case R.id.rdIntentionAll:
                        intentionFilter = "all";
                        break;
                    case R.id.rdIntentionYes:
                        intentionFilter = "Y";
                        break;
                    case R.id.rdIntentionNo:
                        intentionFilter = "N";
                        break;
                    default:
                        break;
                }
            }
        });

        tagsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickerDialogs.showSingleSelect(getActivity(), tagItems, tagsText, tagsIdText, "请选择意向标签：", false, true);
            }
        });

        lengthText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PickerDialogs.showSingleSelect(getActivity(), durationItems, lengthText, lengthIdText, "请选择通话时长：", false, true);
            }
        });


        exportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    checkExportPermission();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // Leaves selection mode without deleting anything, clearing selectedIds so the
                    // next selection starts empty.
                    selectMode = false;
                    deleteLayout.setVisibility(View.GONE);
                    selectedIds.clear();
                    recordAdapter.setSelectionMode(false);
                    recordAdapter.notifyDataSetChanged();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    confirmDeleteSelected();
                }
            }
        });

        selectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selects every filtered row, not only the 5000 passed to the detail screen.
                if (PhoneUtils.isNotFastClick()) {
                    selectedIds.clear();
                    for (int i = 0; i < filteredRecords.size(); i++) {
                        selectedIds.add(filteredRecords.get(i).get("phone_id").toString());
                    }
                    recordAdapter.setSelectedPhones(selectedIds);
                    recordAdapter.notifyDataSetChanged();
                }
            }
        });

        unselectAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    selectedIds.clear();
                    recordAdapter.setSelectedPhones(selectedIds);
                    recordAdapter.notifyDataSetChanged();
                }
            }
        });

        scanButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    checkCameraAndScan();
                }
            }
        });

        callPcButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // The remote-call screen returns under request 305, and onActivityResult
                    // reloads the list.
                    Intent intent = new Intent(getContext(), QuickCallActivity.class);
                    startActivityForResult(intent, 305);
                }
            }
        });



        // Both the row and a tap on any shown label open the same picker, which starts from the
        // current selection.
        otherTagsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    openOtherTagsPicker();
                }
            }
        });

        otherTagsLabels.setOnLabelClickListener(new LabelsView.OnLabelClickListener() {
            @Override
            public void onLabelClick(TextView label, Object data, int position) {
                if (PhoneUtils.isNotFastClick()) {
                    openOtherTagsPicker();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    historyLayout.setVisibility(View.GONE);
                }
            }
        });

        historyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // Opens the detail screen at the first earlier call, with parallel phone and
                    // call id lists each capped at 5000 entries; errors are swallowed.
                    try {
                        // 创建电话ID的List
                        final ArrayList<String> phoneIdList = new ArrayList<String>();
                        final ArrayList<String> callIdList = new ArrayList<String>();
                        for (int i = 0; i < callHistory.size(); i++) {
                            if (i < 5000) {
                                phoneIdList.add(callHistory.get(i).get("phone_id").toString());
                                callIdList.add(callHistory.get(i).get("call_id").toString());
                            }
                        }
                        Intent intent = new Intent(getContext(), RecordDetailActivity.class);
                        intent.putExtra("Index", 0);
                        intent.putStringArrayListExtra("PhoneIdList", phoneIdList);
                        intent.putStringArrayListExtra("CallIdList", callIdList);
                        intent.putExtra("RecordMode", "LIST");
                        startActivityForResult(intent, 401);
                    } catch (Exception ignored) {}
                }
            }
        });
    }

    // 绑定视图
    @Override
    protected void onViewCreated(View view) {
        // Binds the screen's views and builds the filter popup with its views. The popup is
        // inflated separately, so its controls are found on popupView rather than on view.
        super.onViewCreated(view);
        historyLayout = view.findViewById(R.id.layHistory);
        closeButton = view.findViewById(R.id.ivClose);
        dateText = view.findViewById(R.id.tvDate);
        callStatusText = view.findViewById(R.id.tvCallStatus);
        recordLengthText = view.findViewById(R.id.tvRecordLength);
        otherText = view.findViewById(R.id.tvOther);
        phoneEdit = view.findViewById(R.id.etPhoneNumber);
        phoneLocationText = view.findViewById(R.id.tvPhoneLocation);
        copyLayout = view.findViewById(R.id.layCopy);
        pasteText = view.findViewById(R.id.tvPaste);
        copyNumberText = view.findViewById(R.id.tvCopyNumber);
        keyboardLayout = view.findViewById(R.id.layKeyboard);
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setRefreshHeader(new MaterialHeader(view.getContext()).setShowBezierWave(false));
        noDataLayout = view.findViewById(R.id.layNoData);
        loadingLayout = view.findViewById(R.id.layLoading);
        recordCountText = view.findViewById(R.id.tvRecordCount);
        exportButton = view.findViewById(R.id.tvExcel);
        scanButton = view.findViewById(R.id.tvScan);
        callPcButton = view.findViewById(R.id.ivCallPC);
        deleteLayout = view.findViewById(R.id.layDelete);
        deleteButton = view.findViewById(R.id.btnDelete);
        cancelButton = view.findViewById(R.id.btnCancel);
        selectAllButton = view.findViewById(R.id.btnSelectAll);
        unselectAllButton = view.findViewById(R.id.btnUnSelectAll);
        deleteLayout.setVisibility(View.GONE);
        hideLayout = view.findViewById(R.id.layHide);
        recordList = view.findViewById(R.id.lvQuickRecordList);
        dialButton = view.findViewById(R.id.ibtnDial);
        backspaceButton = view.findViewById(R.id.ibtnDelete);
        keyFilterText = view.findViewById(R.id.tvKeyFilter);
        keyboardFab = view.findViewById(R.id.fabKeyboardShow);
        // 虚拟键盘按键
        view.findViewById(R.id.btn0).setOnClickListener(keypadListener);
        view.findViewById(R.id.btn1).setOnClickListener(keypadListener);
        view.findViewById(R.id.btn2).setOnClickListener(keypadListener);
        view.findViewById(R.id.btn3).setOnClickListener(keypadListener);
        view.findViewById(R.id.btn4).setOnClickListener(keypadListener);
        view.findViewById(R.id.btn5).setOnClickListener(keypadListener);
        view.findViewById(R.id.btn6).setOnClickListener(keypadListener);
        view.findViewById(R.id.btn7).setOnClickListener(keypadListener);
        view.findViewById(R.id.btn8).setOnClickListener(keypadListener);
        view.findViewById(R.id.btn9).setOnClickListener(keypadListener);
        view.findViewById(R.id.btnXin).setOnClickListener(keypadListener);
        view.findViewById(R.id.btnJin).setOnClickListener(keypadListener);
        // Registers the list so a long press opens the menu built in onCreateContextMenu.
        registerForContextMenu(recordList);
        // 输入框提示文字大小
        SpannableString hint = new SpannableString(getText(R.string.dial_number));
        // AbsoluteSizeSpan with dip set to true sizes the hint at 18 dp, independent of the
        // field's own text size.
        hint.setSpan(new AbsoluteSizeSpan(18, true), 0, hint.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        phoneEdit.setHint(hint);
        // With the soft keyboard off, text enters the field only through the keypad, paste and
        // scan results.
        PhoneUtils.disableSoftInput(phoneEdit);
        filterButton = view.findViewById(R.id.tvFilter);
        searchTipView = view.findViewById(R.id.ivSearchTip);
        // 筛选弹窗
        View popupView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.popup_quick_search, null);
        // Being focusable and touchable outside, the popup closes on an outside tap or on back.
        filterPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        filterPopup.setOutsideTouchable(true);
        filterPopup.setFocusable(true);
        customerNameEdit = popupView.findViewById(R.id.etCustomerName);
        intentionGroup = popupView.findViewById(R.id.rgIntention);
        resetButton = popupView.findViewById(R.id.tvReset);
        searchButton = popupView.findViewById(R.id.tvSearch);
        intentionAllRadio = popupView.findViewById(R.id.rdIntentionAll);
        dateLayout = popupView.findViewById(R.id.layDate);
        endDateText = popupView.findViewById(R.id.tvDateEnd);
        startDateText = popupView.findViewById(R.id.tvDateStart);
        tagsText = popupView.findViewById(R.id.tvTags);
        tagsIdText = popupView.findViewById(R.id.tvTagsId);
        statusText = popupView.findViewById(R.id.tvStatus);
        statusIdText = popupView.findViewById(R.id.tvStatusId);
        dateGroup = popupView.findViewById(R.id.rgDate);
        weekRadio = popupView.findViewById(R.id.rdDateWeek);
        monthRadio = popupView.findViewById(R.id.rdDateMonth);
        threeMonthRadio = popupView.findViewById(R.id.rdDateThreeMonth);
        lengthText = popupView.findViewById(R.id.tvLength);
        lengthIdText = popupView.findViewById(R.id.tvLengthId);
        otherTagsLabels = popupView.findViewById(R.id.labelsOther);
        otherTagsLayout = popupView.findViewById(R.id.layOtherTags);
        filterArrow = view.findViewById(R.id.ivRight);
        dropdownMenu = new QuickSetPopup(getActivity(), false);
    }

    private void checkCameraAndScan() {
        // Scanning needs the camera; without permission an explanation dialog leads to a request
        // or to the permission screen.
        if (XXPermissions.isGranted(getContext(), Permission.CAMERA)) {
            startScanner();
        } else {
            showCameraPermissionDialog();
        }
    }

    /**
     * ListItemId is the code that buildQueryCondition maps to a call_len clause; the list is
     * cleared first so a repeat call does not add duplicates.
     */
    private void initDurationItems() {
        // 创建通话时长列表
        durationItems.clear();
        HashMap<String, Object> item1 = new HashMap<String, Object>();

        item1.put("ListItemImage", R.mipmap.ic_time);
        item1.put("ListItemTitle", "30秒以上");
        item1.put("ListItemId", "0");
        durationItems.add(item1);

        HashMap<String, Object> item2 = new HashMap<String, Object>();
        item2.put("ListItemImage", R.mipmap.ic_time);
        item2.put("ListItemTitle", "60秒以上");
        item2.put("ListItemId", "1");
        durationItems.add(item2);

        HashMap<String, Object> item3 = new HashMap<String, Object>();
        item3.put("ListItemImage", R.mipmap.ic_time);
        item3.put("ListItemTitle", "90秒以上");
        item3.put("ListItemId", "2");
        durationItems.add(item3);

        HashMap<String, Object> item4 = new HashMap<String, Object>();
        item4.put("ListItemImage", R.mipmap.ic_time);
        item4.put("ListItemTitle", "120秒以上");
        item4.put("ListItemId", "3");
        durationItems.add(item4);

        HashMap<String, Object> item7 = new HashMap<String, Object>();
        item7.put("ListItemImage", R.mipmap.ic_time);
        item7.put("ListItemTitle", "180秒以上");
        item7.put("ListItemId", "4");
        durationItems.add(item7);

        HashMap<String, Object> item6 = new HashMap<String, Object>();
        item6.put("ListItemImage", R.mipmap.ic_time);
        item6.put("ListItemTitle", "30秒以下（含30）");
        item6.put("ListItemId", "5");
        durationItems.add(item6);
    }

    /**
     * ListItemImage holds a colour string for the picker row. ListItemId becomes statusFilter, and
     * id "0" is turned into a null call_status test rather than an equality test.
     */
    private void initStatusItems() {
        statusItems.clear();
        HashMap<String, Object> item1 = new HashMap<String, Object>();
        item1.put("ListItemImage", "#9B7EFA");
        item1.put("ListItemTitle", "未拨打");
        item1.put("ListItemId", "0");
        statusItems.add(item1);

        HashMap<String, Object> item2 = new HashMap<String, Object>();
        item2.put("ListItemImage", "#1BC98E");
        item2.put("ListItemTitle", "已接通");
        item2.put("ListItemId", "1");
        statusItems.add(item2);

        HashMap<String, Object> item3 = new HashMap<String, Object>();
        item3.put("ListItemImage", "#EE8822");
        item3.put("ListItemTitle", "未接通");
        item3.put("ListItemId", "2");
        statusItems.add(item3);

        HashMap<String, Object> item4 = new HashMap<String, Object>();
        item4.put("ListItemImage", "#3C3B3B");
        item4.put("ListItemTitle", "黑名单");
        item4.put("ListItemId", "4");
        statusItems.add(item4);

        HashMap<String, Object> item5 = new HashMap<String, Object>();
        item5.put("ListItemImage", "#42A9FF");
        item5.put("ListItemTitle", "拨打中");
        item5.put("ListItemId", "5");
        statusItems.add(item5);

        HashMap<String, Object> item6 = new HashMap<String, Object>();
        item6.put("ListItemImage", "#D9A36D");
        item6.put("ListItemTitle", "取消拨打");
        item6.put("ListItemId", "7");
        statusItems.add(item6);
    }

    /**
     * Runs on the main thread after the worker has finished; reloadAll shows the loading state,
     * reloads the tags and reloads the list.
     */
    private void onBatchDeleteDone(final LoadingDialog loadingDialog) {
        loadingDialog.dismiss();
        reloadAll();
        ToastUtils.createSuccessToast(getContext(), "号码批量删除成功！", Toast.LENGTH_LONG, true).show();
    }

    /**
     * Runs on a worker thread. Deletion and the recount of the quick track's totals finish before
     * selectedIds is cleared and the UI work is posted back.
     */
    private void batchDeleteRecords(final LoadingDialog loadingDialog) {
        // 更新任务
        recordDb.deletePhones(selectedIds);
        new TrackDao(getContext()).refreshTrackTotals("quick");

        selectedIds.clear();
        getActivity().runOnUiThread(() -> {
            onBatchDeleteDone(loadingDialog);
        });
    }

    // 开始批量删除
    private void startBatchDelete(DialogInterface dialog, int which) {
        // The non-cancellable loading dialog blocks the screen until onBatchDeleteDone dismisses
        // it.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(getContext());
        builder.setMessage("正在批量删除，请耐心等待...");
        LoadingDialog loadingDialog = builder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.show();
        new Thread(() -> {
            batchDeleteRecords(loadingDialog);
        }).start();
    }

    /**
     * Deletes on the main thread, updates the quick track's totals, then reloads only the records,
     * not the tag list.
     */
    private void deleteQuickRecord(String phoneId, DialogInterface dialog, int which) {
        // 更新任务
        recordDb.deletePhone(phoneId);
        new TrackDao(getContext()).refreshTrackTotals("quick");

        reloadRecords();
        ToastUtils.createSuccessToast(getContext(), "速拨记录删除成功！", Toast.LENGTH_LONG, true).show();
    }

    /**
     * The file name is 速拨 plus today's yyyyMMdd. When TrackDao reports quick numbers, rows are
     * read again with loadCharColumns under the current SQL filter, so the typed-number filter is
     * not applied. Otherwise the in-memory filteredRecords are exported.
     */
    private void exportRecords(DialogInterface dialog, int which) {
        showLoading("正在导出");
        String dateStr = new SimpleDateFormat("yyyyMMdd").format(new Date());
        TrackDao taskDb = new TrackDao(getContext());
        if (taskDb.hasQuickPhones()) {
            ArrayList<Map<String, Object>> dataList = new ArrayList<>();
            ArrayList<Map<String, Object>> excludeFields = new ArrayList<>();
            recordDb.loadCharColumns(dataList, excludeFields, buildQueryCondition());
            ExcelExport.exportCallRecords(getContext(), "速拨" + dateStr, dataList, excludeFields, "速拨");
        } else {
            ExcelExport.exportCallRecords(getContext(), "速拨" + dateStr, filteredRecords, null, "速拨");
        }
        dismissLoading();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Earlier calls to the typed number, replaced as a whole by each loadCallHistory run.
     */
    private List<Map<String, Object>> callHistory = new ArrayList<Map<String, Object>>();

    /**
     * Uses the first history entry for the banner. Status 1 shows the talk time and the connected
     * style, status 2 the not-connected style, and other statuses leave the status view as it was.
     * The count line gives the total number of entries.
     */
    private void refreshCallHistoryUI() {
        if (callHistory.size() > 0) {
            recordLengthText.setVisibility(View.GONE);
            int callSim = (int) callHistory.get(0).get("call_sim");
            // 呼叫结果
            switch ((int)callHistory.get(0).get("call_status")) {
                case 1:
                    recordLengthText.setVisibility(View.VISIBLE);
                    recordLengthText.setText("通话 " + callHistory.get(0).get("call_len") + " 秒");
                    PhoneUtils.styleConnected(getContext(), callStatusText, callSim);
                    break;
                case 2:
                    PhoneUtils.styleNotConnected(getContext(), callStatusText, callSim);
                    break;
                default:
                    break;
            }
            dateText.setText("前次外呼时间 " + callHistory.get(0).get("call_end"));
            otherText.setText("此号码，您已拨打 " + callHistory.size() + " 次");
            historyLayout.setVisibility(View.VISIBLE);
        } else {
            historyLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each worker fills its own list, which replaces callHistory on the UI thread before
     * refreshCallHistoryUI reads it.
     */
    private void loadCallHistoryAsync(String phoneNumber) {
        try {
            new Thread(() -> {
                loadCallHistory(phoneNumber);
            }).start();
        } catch (Exception ignored) {}
    }

    /**
     * Runs on a worker thread. The list is filled locally and assigned on the main thread, so
     * refreshCallHistoryUI never sees a list that is still being filled.
     */
    private void loadCallHistory(String phoneNumber) {
        final List<Map<String, Object>> history = new ArrayList<Map<String, Object>>();
        recordDb.loadPhoneCalls(history, phoneNumber);
        getActivity().runOnUiThread(() -> {
            callHistory = history;
            refreshCallHistoryUI();
        });
    }

    /**
     * Shows the loading state, refreshes the tag list and reloads the records; showRecordList
     * removes the loading state again.
     */
    private void reloadAll() {
        showLoading("正在加载...");
        loadTags();
        reloadRecords();
    }

    private void loadTags() {
        taskDb.loadActiveGroup1Tags(tagItems);
    }

    /**
     * Runs on a new thread. It stores a quick record with a random UUID as its id, the typed
     * number and phone type 1 for mobile, 2 for landline or 0 otherwise. The call screen is then
     * opened under request 303, whose result clears the field and reloads.
     */
    private void startSimCall(String callTypeValue) {
        new Thread() {
            @Override
            public void run() {
                CustomerInfo customer = new CustomerInfo();
                customer.setPhoneId(UUID.randomUUID().toString());
                customer.setTrackId("quick");
                customer.setCustomerName("");
                customer.setDataFrom(callTypeValue);
                customer.setPhoneNumber(phoneEdit.getText().toString().trim());
                // 设置电话类型
                if (PhoneUtils.isMobileNumber(phoneEdit.getText().toString().trim())) {
                    customer.setPhoneType("1");
                } else if (PhoneUtils.isLandlineNumber(phoneEdit.getText().toString().trim())) {
                    customer.setPhoneType("2");
                } else {
                    customer.setPhoneType("0");
                }
                customer.setNeedCall("N");

                // The row is inserted before the call screen starts, so it already exists when
                // SimCallActivity receives its PhoneId.
                recordDb.insertPhone(customer);
                Intent intent;
                intent = new Intent(getContext(), SimCallActivity.class);
                intent.putExtra("RecordMode", "Quick");
                intent.putExtra("PhoneNumber", customer.getPhoneNumber());
                intent.putExtra("PhoneId", customer.getPhoneId());
                intent.putExtra("TaskId", customer.getTrackId());
                intent.putExtra("FromPC", CallRecordStore.getBooleanPref(getContext(), "QuickCallAutoClose"));
                startActivityForResult(intent, 303);
            }
        }.start();
    }

    /**
     * Calls an existing record again. The first time, a confirmation runs, and setHasCallRemind
     * then skips it on later calls. Both paths pass the same extras and use request 303.
     */
    private void callSingleNumber(String phoneId, String phoneNumber) {
        if (PhoneUtils.checkCallQuota(getActivity())) {
            if (LoginPrefs.getHasCallRemind(getContext())) {
                Intent intent = new Intent(getContext(), SimCallActivity.class);
                intent.putExtra("RecordMode", "SINGLE");
                intent.putExtra("PhoneNumber", phoneNumber);
                intent.putExtra("PhoneId", phoneId);
                intent.putExtra("TaskId", "quick");
                intent.putExtra("FromPC", CallRecordStore.getBooleanPref(getContext(), "QuickCallAutoClose"));
                startActivityForResult(intent, 303);
            } else {
                String message = "是否开始用本机电话拨打“" + phoneNumber + "”？";
                new MessageDialog.MessageDialogBuilder(getContext()).setMessage(message).setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginPrefs.setHasCallRemind(getContext(), true);
                        Intent intent = new Intent(getContext(), SimCallActivity.class);
                        intent.putExtra("RecordMode", "SINGLE");
                        intent.putExtra("PhoneNumber", phoneNumber);
                        intent.putExtra("PhoneId", phoneId);
                        intent.putExtra("TaskId", "quick");
                        intent.putExtra("FromPC", CallRecordStore.getBooleanPref(getContext(), "QuickCallAutoClose"));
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

    /**
     * A full grant goes straight to the export confirmation. A denial saves Never or False under
     * the Storage key, which the next explanation dialog reads.
     */
    private void requestStoragePermission() {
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
                        showStorageDeniedDialog();
                    }
                });
    }

    /**
     * Same flow as the storage request, but a grant starts the scanner and denials are saved under
     * the Camera key.
     */
    private void requestCameraPermission() {
        XXPermissions.with(this)
                .permission(Permission.CAMERA)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            startScanner();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            SettingsStore.putString(getContext(), "Camera", "Never");
                        } else {
                            SettingsStore.putString(getContext(), "Camera", "False");
                        }
                        showCameraDeniedDialog();
                    }
                });
    }

    private void showStorageDeniedDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("您未同意存储访问权限，无法导出数据文件。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCanceledOnTouchOutside(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void showCameraDeniedDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("您未同意相机权限，无法扫码拨号。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCanceledOnTouchOutside(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void showStoragePermissionDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("请开启手机存储访问授权，以便我们可以导出数据文件。");
        builder.setCanceledOnTouchOutside(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // After a "never ask again" denial a system request would not show, so the app's
                // permission screen opens instead, under request 702.
                if (SettingsStore.getString(getContext(), "Storage").equals("Never")) {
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
        Dialog dialog = builder.create();
        dialog.show();
    }

    private void showCameraPermissionDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("请开启相机访问授权，以便扫码识别！");
        builder.setCanceledOnTouchOutside(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The same rule as for storage: a saved Never opens the permission screen, and
                // anything else asks the system again.
                if (SettingsStore.getString(getContext(), "Camera").equals("Never")) {
                    Intent intent = new Intent(getContext(), MyPermission.class);
                    intent.putExtra("Message", "请开启手机相机授权，以便扫码识别！");
                    startActivityForResult(intent, 702);
                } else {
                    requestCameraPermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Bundle bundle;
        switch (requestCode) {
            case 303:
                phoneEdit.setText("");
                historyLayout.setVisibility(View.GONE);
                reloadRecords();
                break;
            case 401:
                // 重新加载数据
                bundle = PhoneUtils.getIntentExtras(data);
                if (bundle != null) {
                    String action = bundle.getString("DataChanged");
                    if (action.equals("Y")) {
                        reloadRecords();
                    }
                }
                break;
            case 803:
                bundle = PhoneUtils.getIntentExtras(data);
                if (bundle != null) {
                    if (bundle.containsKey("ResultNumber")) {
                        try {
                            String phoneNumber = bundle.getString("ResultNumber");
                            String eventType = bundle.getString("ResultEvent");
                            String[] resultList = bundle.getStringArray("ResultList");
                            // The scanner returns an event type: WECHAT fills the number and adds
                            // it as a contact, CALL fills it and dials with data source "6", and
                            // any other event sends the whole result list to the batch-call
                            // screen. Errors are swallowed.
                            if (eventType.equals("WECHAT")) {
                                phoneEdit.setText(phoneNumber);
                                PhoneUtils.addWeChatContact(getActivity(), phoneNumber);
                            } else if (eventType.equals("CALL")) {
                                phoneEdit.setText(phoneNumber);
                                if (PhoneUtils.checkCallQuota(getActivity())) {
                                    startSimCall("6");
                                }
                            } else {
                                if (resultList.length > 0) {
                                    Intent intent = new Intent(getContext(), ScanCallActivity.class);
                                    intent.putExtra("PhoneNumberList", resultList);
                                    startActivityForResult(intent, 307);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                }
                break;
            case 305:
                // 加载记录
                reloadRecords();
                break;
            case 307:
                reloadRecords();
                break;
            case 505:
                bundle = PhoneUtils.getIntentExtras(data);
                if (bundle != null) {
                    if (bundle.containsKey("ReturnTagIdList")) {
                        // The returned lists replace the current ones, and the labels show the new
                        // names; the filter applies at the next search.
                        tagIds = bundle.getStringArrayList("ReturnTagIdList");
                        tagNames = bundle.getStringArrayList("ReturnTagNameList");
                        otherTagsLabels.setLabels(tagNames);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Map<String, Object> record = (Map<String, Object>) recordAdapter.getItem(menuInfo.position);

            switch (item.getItemId()) {
                case 22:
                    // 再次拨打
                    callSingleNumber((String) record.get("phone_id"), (String) record.get("phone_number"));
                    break;
                case 20:
                    // 删除快速拨号记录
                    confirmDeleteQuickRecord((String) record.get("phone_id"), (String) record.get("phone_number"));
                    break;
                case 21:
                    // 进入选择模式
                    toggleDeleteMode();
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            recordAdapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.add(0, 20, 0, "删除速拨记录");
        menu.add(0, 21, 0, "批量删除记录");
        menu.add(0, 22, 0, "再次拨打此号码");
    }

    /**
     * Skips the tone when sound is off or the ringer is silent or on vibrate. Otherwise it plays
     * the DTMF tone for 120 ms, under toneLock, and only if a generator exists.
     */
    private void playKeyTone(int keyIndex) {
        if (!soundEnabled) {
            return;
        }
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = audioManager.getRingerMode();
        if (ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            return;
        }
        synchronized (toneLock) {
            if (toneGenerator == null) {
                return;
            }
            toneGenerator.startTone(keyIndex, 120);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 拷贝检查
        DelayRunner.postDelayed(new Runnable() {
            public void run() {
                clipboardHandler.sendEmptyMessage(0);
            }
        }, 500);
        // 显示引导
        app.guide.GuideBuilder.newInstance(getActivity()).setLabel("guide_scan_call").setShowCounts(1).setListener(new app.guidelistener.GuideListener() {
            @Override
            public void onShowed(com.app.hubert.guide.core.Controller controller) {
            }

            @Override
            public void onRemoved(com.app.hubert.guide.core.Controller controller) {
                app.guide.GuideBuilder.newInstance(getActivity()).setLabel("guide_quick_dial").setShowCounts(1)
                        .addHighlight(app.guidemodel.HighlightBuilder.newBuilder().setHighlight(keyFilterText, app.guidemodel.HighlightOptions.HighlightShape.OVAL, null).setLayout(R.layout.view_guide_quick_dial))
                        .show();
            }
        }).addHighlight(app.guidemodel.HighlightBuilder.newBuilder().setHighlight(scanButton, app.guidemodel.HighlightOptions.HighlightShape.CIRCLE, null).setLayout(R.layout.view_guide_scan_call))
                .show();

        // 更改日期
        if (weekRadio.isChecked()) {
            startCalendar = Calendar.getInstance();
            startCalendar.add(Calendar.DATE, -6);
            endCalendar = Calendar.getInstance();
        } else if (monthRadio.isChecked()) {
            startCalendar = PhoneUtils.getFirstDayOfMonth(Calendar.getInstance());
            endCalendar = PhoneUtils.getLastDayOfMonth(Calendar.getInstance());
        } else if (threeMonthRadio.isChecked()) {
            startCalendar = Calendar.getInstance();
            startCalendar.add(Calendar.MONTH, -3);
            endCalendar = Calendar.getInstance();
        }

        // 刷新百度Token
        if ((System.currentTimeMillis() - CallRecordStore.getLongPref(getContext(), "LAST_GET_BAIDU")) > (60 * 60 * 1000)) {
            accessToken = "";
        }
        // 重新加载
        if (LoginPrefs.getReloadQuick(getContext())) {
            reloadAll();
            LoginPrefs.setReloadQuick(getContext(), false);
        }
    }
}
