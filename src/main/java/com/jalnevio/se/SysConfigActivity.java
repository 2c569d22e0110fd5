/*
 * Runs a settings screen whose widgets read and write the private "SysConfig" SharedPreferences.
 * onCreate binds views and attaches listeners. After a 300 ms delay, permissionHandler builds the
 * picker option lists, loads SIM-card info or asks for phone-state permission, and calls
 * loadSettings to fill every widget; the listeners are already attached, so that fill can fire
 * them and write values back. Turning on call recording goes through a delayed storage-permission
 * request, a search for the newest recording and a confirmation dialog, and ends by storing
 * soundStorage and soundEnd. Sub-screens are started for a result, and onActivityResult tells them
 * apart by request code and refreshes the matching summary text.
 */
package com.jalnevio.se;

import app.callpopup.CallRecordStore;
import app.dao.TrackDao;
import app.loading.LoadingDialog;
import app.loading.MessageDialog;
import app.loading.SelectorPopup;
import app.util2.CallRecordFinder;
import app.util2.DelayRunner;
import app.util2.FileSizeUtil;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.PickerDialogs;
import app.util2.SettingsStore;
import app.util2.ToastUtils;
import app.util3.PathConstants;
import app.util3.Storage;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import sim.SimCardManager;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import ir.siaray.telephonymanagerplus.TelephonyManagerPlus;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SysConfigActivity extends AppCompatActivity {

    /**
     * Import-type switches: the listeners on mobileSwitch, telephoneSwitch and digitalSwitch turn
     * digitalSwitch off when either of the other two goes on, turn both off when digitalSwitch
     * goes on, and switch one back on when all would be off.
     */
    private Switch mobileSwitch;
    private Switch telephoneSwitch;
    private Switch digitalSwitch;
    private Switch repeatSwitch;
    private Switch autoSwitch;
    private Switch sameNameSwitch;
    private Switch floatOpenSwitch;
    private Switch floatBackSwitch;
    private Switch soundSwitch;
    /**
     * onlyTagsSwitch and onlySmsSwitch exclude each other: checking either one unchecks the other
     * through its listener, which also stores false for it.
     */
    private Switch onlyTagsSwitch;
    private Switch onlySmsSwitch;
    /**
     * Its row, layDualsimShow, is hidden by loadSimInfo when the phone reports no second SIM.
     */
    private Switch dualSimShowSwitch;
    private TextView spinValueView;
    private TextView floatBackSpinValueView;
    private TextView soundStorageView;
    private TextView soundStorageSizeView;
    private View dualSimLayout;
    /**
     * Holds the selected SIM mode id as text, "0" to "3", matching the ListItemId values in
     * simOptions; the TextWatcher in initListeners stores every change of this text as "simDual".
     */
    private TextView dualSimChoseView;
    private TextView dualSimChoseIdView;
    private TextView prefixView;
    private TextView prefixStatView;
    private TextView callAlarmView;
    private View callLimitLayout;
    private TextView callLimitView;
    private View callLimitStatLayout;
    private TextView callLimitStatView;
    private Switch allCallCheckSwitch;
    private TextView checkDayValueView;
    private TextView callRepeatView;
    private Switch dataTotalSwitch;
    private TextView checkRepeatRangeView;
    private TextView checkRepeatRangeValueView;
    /**
     * Last positive day count accepted for cross-list duplicate removal; the text watcher on
     * checkRepeatRangeValueView falls back to it when the entered value is zero or negative.
     */
    private int checkRepeatRange;

    /**
     * Root paths used to turn absolute paths into display text by swapping the root for a storage
     * label; both are assigned only in loadSettings, and altStoragePath may be empty, which every
     * use checks before matching it.
     */
    private String externalStoragePath;
    private String altStoragePath;
    /**
     * Absolute directory chosen for call recordings, loaded from "soundStorage"; an empty value
     * means none is set, and only then does requestStoragePermission search for a recording file.
     */
    private String soundStorage;
    private SelectorPopup spinPicker;
    /**
     * Entries "2 秒" to "360 秒", so the list index is the number of seconds minus 2; loadSettings
     * relies on this when it calls setSelection(spinValue - 2).
     */
    private ArrayList<String> spinOptions = new ArrayList<>();
    private SelectorPopup floatBackPicker;
    private ArrayList<String> floatBackOptions = new ArrayList<>();
    private SelectorPopup checkDayPicker;
    private ArrayList<String> checkDayOptions = new ArrayList<>();
    /**
     * Four option maps for the dual-SIM picker, rebuilt by loadSimInfo only when two SIMs are
     * found; each holds an icon resource, a title and a string id "0" to "3".
     */
    private List<Map<String, Object>> simOptions = new ArrayList<>();
    /**
     * Day ranges offered for duplicate removal, with Integer ids (30 to 730); the last option has
     * id 0, which the value watcher treats as a request for manual input.
     */
    private List<Map<String, Object>> checkRangeOptions = new ArrayList<>();
    /**
     * Assigned in loadSettings; updatePrefixStat and updateCallLimitStat read it directly, so they
     * must not run before loadSettings has.
     */
    private SharedPreferences prefs;
    /**
     * Mirrors whether the overlay permission was granted at the last check; it decides whether
     * unchecking the overlay switch opens the system permission page.
     */
    private boolean floatPermissionGranted = false;
    /**
     * Set to true only by loadSimInfo after it finds two SIMs; it gates the SIM picker and decides
     * whether prefix summaries carry main/secondary card labels.
     */
    private boolean dualSimEnabled;

    /**
     * Created while the activity is constructed, so it handles messages on the main thread;
     * onCreate sends it one delayed message, and the message's what value is ignored.
     */
    Handler permissionHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The picker lists must exist before loadSettings, which calls setSelection on
            // spinPicker, floatBackPicker and checkDayPicker.
            initCallLimitOptions();
            initSpinOptions();
            initFloatBackOptions();
            initCheckDayOptions();
            // Without phone-state permission a dialog is shown instead of reading SIM data;
            // loadSettings still runs right away, so the prefix summary uses dualSimEnabled as it
            // stands at that moment.
            if (!XXPermissions.isGranted(SysConfigActivity.this, Permission.READ_PHONE_STATE)) {
                showPhoneStateDialog();
            } else {
                loadSimInfo();
            }

            loadSettings();
        }
    };
    /**
     * Receives the message posted by requestStorageDelayed; because the handler belongs to the
     * main thread, the permission request starts there whatever thread DelayRunner uses for its
     * task.
     */
    Handler simHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 请求存储权限，msg.what 为搜索方式
            requestStoragePermission(msg.what);
        }
    };

    /**
     * Non-cancelable notice shown after the phone-state permission is refused; it tells the user
     * where in the app the permission can be granted later.
     */
    private void permissionDeniedDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(SysConfigActivity.this);
        String msg = "您未同意手机状态读取权限。\n您可以在 个人中心\\授权管理 中重新开启授权";
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Offers a slower search for the latest recording. On a hit it asks the user to confirm the
     * file; on no hit it suggests making a call first; if the user declines the search, it falls
     * back to the directory chosen by phone model.
     */
    private void showSoundSearchDlg() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(SysConfigActivity.this);
        builder.setMessage("您可以先打一通电话产生录音，这样APP就能自动完成设置。\n如果您已经有录音了，那么接下来可以自动搜索下最近的通话录音，搜索需要点时间，请耐心等待\n\n是否继续搜索？");
        builder.setCancelable(false);
        builder.setPositiveButton("继续搜索", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                // The loose search runs inside the click handler itself, and an empty result means
                // no recording was found.
                String recentFileName = CallRecordFinder.findLatestRecordPathLoose();
                if (!recentFileName.isEmpty()) {
                    // Passing 1 makes confirmRecordFile skip its silent-apply case, so the user is
                    // always asked to confirm this file.
                    confirmRecordFile(recentFileName, 1);
                } else {
                    showSoundAdvice();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("暂不搜索", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                autoSetSoundStorage();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Plain, non-cancelable advice dialog, shown when the loose search finds no recording.
     */
    private void showSoundAdvice() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(SysConfigActivity.this);
        builder.setMessage("建议您给认识的人打一通电话，产生通话录音后，再操作试试。");
        builder.setCancelable(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Asks for the overlay (SYSTEM_ALERT_WINDOW) permission and sets floatOpenSwitch to match the
     * answer; if building the request throws, only an error toast is shown and the switch is left
     * as it is.
     */
    private void requestFloatPermission() {
        try {
            XXPermissions.with(PhoneUtils.getActivity(this)).permission(Permission.SYSTEM_ALERT_WINDOW).request(new OnPermissionCallback() {
                public void onGranted(List<String> permissions, boolean all) {
                    floatPermissionGranted = true;
                    // This change is programmatic, so the switch listener sees isPressed() false
                    // and only updates the visibility of the float-back rows.
                    floatOpenSwitch.setChecked(true);
                }

                public void onDenied(List<String> permissions, boolean never) {
                    floatPermissionGranted = false;
                    floatOpenSwitch.setChecked(false);
                }
            });
        } catch (Exception e) {
            ToastUtils.createErrorToast(SysConfigActivity.this, "尝试获取“悬浮窗”授权失败！", Toast.LENGTH_LONG, true).show();
        }
    }

    /**
     * Explains why phone-state access is needed. If the user goes on, the request goes either
     * through the app's MyPermission screen (request 702) or straight to the system dialog; if the
     * user declines, the SIM label is set to a marker text.
     */
    private void showPhoneStateDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(SysConfigActivity.this);
        String msg = "APP需要读取手机状态信息权限，这样才能获得手机卡信息，实现外呼设置。";
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                String phoneMessage = SettingsStore.getString(SysConfigActivity.this, "Phone");
                // "Never" is written by requestPhoneStatePermission when the user refused with
                // "don't ask again", so the permission screen is opened with request code 702
                // instead of a request the system would not show.
                if (phoneMessage.equals("Never")) {
                    Intent intent = new Intent(SysConfigActivity.this, MyPermission.class);
                    intent.putExtra("Message", "请开启手机状态权限，以便我们读取手机状态信息，实现外呼设置！");
                    startActivityForResult(intent, 702);
                } else {
                    requestPhoneStatePermission();
                }
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                // The dual-SIM row's click handler compares its label against this exact text to
                // reopen this dialog, so the two strings must stay identical.
                dualSimChoseView.setText("未能读取SIM卡信息");
            }
        });
        builder.create().show();
    }

    /**
     * Reads SIM slot status and fills the dual-SIM row. With one SIM or none it shows the slot
     * found, forces "simDual" to "0" and hides the show-SIM switch row; with two SIMs it shows the
     * stored mode and rebuilds simOptions.
     */
    private void loadSimInfo() {
        final SimCardManager.SimCardStatus status;
        try {
            // Reset first, so any exception below leaves the picker disabled.
            dualSimEnabled = false;
            SharedPreferences.Editor editor;
            // Uses its own preferences lookup because the prefs field is set only in loadSettings,
            // which runs after this method.
            SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
            TelephonyManagerPlus manager = TelephonyManagerPlus.getInstance(this);
            status = SimCardManager.getInstance().init(this).getSimCardStatus(this);

            if (!status.isDualSim()) {
                // A first slot index of 0 means only the main card is present and 1 means only the
                // secondary card; any other value means no SIM, and then the row stops responding
                // to clicks.
                if (status.getFirstSlotIndex() == 0) {
                    dualSimChoseView.setText("当前只有主卡");
                } else if (status.getFirstSlotIndex() == 1) {
                    dualSimChoseView.setText("当前只有副卡");
                } else {
                    dualSimLayout.setClickable(false);
                    dualSimChoseView.setText("未发现SIM卡");
                }
                Drawable drawable = getResources().getDrawable((simIconResId(manager.getMnc1())));
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                dualSimChoseView.setCompoundDrawables(drawable, null, null, null);
                editor = prefs1.edit();
                // With fewer than two SIMs the stored mode is reset to "0", so a mode chosen
                // earlier for a second card is not kept.
                editor.putString("simDual", "0");
                editor.apply();
                findViewById(R.id.layDualsimShow).setVisibility(View.GONE);
            } else {
                String simDual;
                Drawable drawable;
                dualSimEnabled = true;
                // Setting the id view's text below also fires its TextWatcher, which writes the
                // same "simDual" value back.
                simDual = prefs1.getString("simDual", "0");
                dualSimChoseIdView.setText(simDual);
                // "0" follows the system, "1" alternates cards and "2" pins the first slot; any
                // other stored value, such as "3", falls through to pinning the second slot.
                if (simDual.equals("0")) {
                    dualSimChoseView.setText("跟随系统");
                    drawable = getResources().getDrawable(R.mipmap.ic_sim_system);
                } else if (simDual.equals("1")) {
                    dualSimChoseView.setText("双卡轮拨");
                    drawable = getResources().getDrawable(R.mipmap.ic_sim_turns);
                } else if (simDual.equals("2")) {
                    dualSimChoseView.setText("指定 " + simSlotName(status.getFirstSlotIndex()));
                    drawable = getResources().getDrawable(simIconResId(manager.getMnc1()));
                } else {
                    dualSimChoseView.setText("指定 " + simSlotName(status.getSecondSlotIndex()));
                    drawable = getResources().getDrawable(simIconResId(manager.getMnc2()));
                }
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                dualSimChoseView.setCompoundDrawables(drawable, null, null, null);

                // Cleared before refilling, so repeated calls (after a permission grant or request
                // 702) do not add duplicate options.
                simOptions.clear();
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("ListItemImage", R.mipmap.ic_sim_system);
                map.put("ListItemTitle", "跟随系统");
                map.put("ListItemId", "0");
                simOptions.add(map);

                HashMap<String, Object> map2 = new HashMap<String, Object>();
                map2.put("ListItemImage", R.mipmap.ic_sim_turns);
                map2.put("ListItemTitle", "双卡轮拨");
                map2.put("ListItemId", "1");
                simOptions.add(map2);

                HashMap<String, Object> map3 = new HashMap<String, Object>();
                map3.put("ListItemImage", simIconResId(manager.getMnc1()));
                map3.put("ListItemTitle", "指定 " + simSlotName(status.getFirstSlotIndex()));
                map3.put("ListItemId", "2");
                simOptions.add(map3);

                HashMap<String, Object> map4 = new HashMap<String, Object>();
                map4.put("ListItemImage", simIconResId(manager.getMnc2()));
                map4.put("ListItemTitle", "指定 " + simSlotName(status.getSecondSlotIndex()));
                map4.put("ListItemId", "3");
                simOptions.add(map4);
            }
        } catch (Exception e) {
            dualSimChoseView.setText("跟随系统");
            dualSimEnabled = false;

            ToastUtils.createWarningToast(SysConfigActivity.this, "读取手机卡信息授权出错", Toast.LENGTH_SHORT, true).show();
        }
    }

    /**
     * Defers the storage request by 200 ms and then routes it through simHandler; cmd becomes
     * msg.what and is passed on as the search type.
     */
    private void requestStorageDelayed(final int cmd) {
        //延时200毫秒运行
        DelayRunner.postDelayed(new Runnable() {
            @Override
            public void run() {
                simHandler.sendEmptyMessage(cmd);
            }
        }, 200);
    }

    /**
     * Requests all-files access. When everything is granted and no recording directory is set, it
     * tries a strict search for the latest recording. In every outcome it re-enables soundSwitch,
     * which the switch listener disabled while the request was pending.
     */
    private void requestStoragePermission(final int type) {
        XXPermissions.with(SysConfigActivity.this).permission(Permission.MANAGE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {
            public void onGranted(List<String> permissions, boolean all) {
                if (all == true) {
                    // A directory that is already set is kept as it is; no search runs.
                    if (soundStorage.isEmpty()) {
                        String recentFileName = CallRecordFinder.findLatestRecordPath();
                        if (!recentFileName.isEmpty()) {
                            showRecordConfirm(recentFileName);
                        } else {
                            // When the strict search finds nothing, type 1 offers the loose search
                            // dialog and any other type, such as the 0 sent from the sound switch,
                            // sets the directory by phone model at once.
                            if (type == 1) {
                                showSoundSearchDlg();
                            } else {
                                autoSetSoundStorage();
                            }
                        }
                    }
                } else {
                    // A partial grant turns recording back off; that programmatic change makes the
                    // switch listener store soundOpen as false.
                    soundSwitch.setChecked(false);
                }
                soundSwitch.setEnabled(true);
            }

            public void onDenied(List<String> permissions, boolean never) {
                soundSwitch.setChecked(false);
                soundSwitch.setEnabled(true);

                ToastUtils.createWarningToast(SysConfigActivity.this, "请授予手机存储访问权限，以便读取录音文件！", Toast.LENGTH_LONG, true).show();
            }
        });
    }

    /**
     * First of two confirmation steps before all data is wiped; confirming opens
     * showClearConfirmDialog, which does the work.
     */
    private void showClearWarningDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(SysConfigActivity.this);
        builder.setTitle("真的要清除吗？");
        builder.setMessage(
                "确认后，速拨、我的线索和我的客户中产生的所有数据都将删除\n\n是否确认清除？");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                showClearConfirmDialog();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Second confirmation. Accepting shows a non-cancelable progress dialog while a worker thread
     * clears the tables, refreshes the stored totals and compacts the database.
     */
    private void showClearConfirmDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(SysConfigActivity.this);
        builder.setTitle("确认要清除吗？");
        builder.setMessage(
                "确认后，速拨、我的线索和我的客户的所有数据都将删除，且数据无法恢复 \n\n为避免误操作，请再次确认！");
        builder.setPositiveButton("确认清除", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                LoadingDialog.Builder builder = new LoadingDialog.Builder(SysConfigActivity.this);
                builder.setMessage("正在清除数据...");
                final LoadingDialog loadingDialog = builder.create();
                loadingDialog.setCancelable(false);
                loadingDialog.show();

                // The database work runs off the main thread so the progress dialog can stay on
                // screen; the dialog cannot be dismissed until the worker posts back.
                new Thread(() -> {
                    TrackDao trackDao = new TrackDao(SysConfigActivity.this);
                    trackDao.clearAllData();
                    // Totals are refreshed for "quick" and for five fixed keys, so that summaries
                    // read later match the emptied tables.
                    trackDao.refreshTrackTotals("quick");
                    trackDao.refreshTrackTotals("8b9d5fc3");
                    trackDao.refreshTrackTotals("8389e165");
                    trackDao.refreshTrackTotals("282c453c");
                    trackDao.refreshTrackTotals("369cf1c0");
                    trackDao.refreshTrackTotals("0ed76aa5");
                    trackDao.vacuumDatabase();

                    // Dialog and toast changes must happen on the UI thread; the reload flag is
                    // set so other screens reload their track data.
                    SysConfigActivity.this.runOnUiThread(() -> {
                        LoginPrefs.setReloadTrack(SysConfigActivity.this, true);
                        loadingDialog.dismiss();
                        ToastUtils.createSuccessToast(SysConfigActivity.this, "数据清除完毕！", Toast.LENGTH_LONG, true).show();
                    });
                }).start();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Requests phone-state permission. A full grant loads SIM info. A refusal records "Never" or
     * "False" under "Phone" so the next showPhoneStateDialog chooses the right route, and then
     * shows the denial notice.
     */
    private void requestPhoneStatePermission() {
        XXPermissions.with(SysConfigActivity.this).permission(Permission.READ_PHONE_STATE).request(new OnPermissionCallback() {
            public void onGranted(List<String> permissions, boolean all) {
                if (all == true) {
                    loadSimInfo();
                }
            }

            public void onDenied(List<String> permissions, boolean never) {
                if (never) {
                    SettingsStore.putString(SysConfigActivity.this, "Phone", "Never");
                } else {
                    SettingsStore.putString(SysConfigActivity.this, "Phone", "False");
                }
                permissionDeniedDialog();
            }
        });
    }

    /**
     * Asks whether a found file is the latest call recording. On "yes" it stores the file's parent
     * directory and extension without checking soundSwitch, unlike applySoundFile.
     */
    private void showRecordConfirm(final String recentFileName) {
        String disDir;
        // Display path: with an external root "/storage/emulated/0", the file
        // "/storage/emulated/0/Rec/a.m4a" is shown as Storage.internalStorageName + "/Rec/a.m4a";
        // a path under neither root is shown as empty text.
        if (recentFileName.contains(externalStoragePath)) {
            disDir = recentFileName.replace(externalStoragePath, Storage.internalStorageName);
        } else if (!altStoragePath.isEmpty() && recentFileName.contains(altStoragePath)) {
            disDir = recentFileName.replace(altStoragePath, Storage.externalStorageName);
        } else {
            disDir = "";
        }

        final String recentDisplayFileName = disDir;
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(SysConfigActivity.this);
        String msg = "请问这是您最近一通电话的通话录音吗？\r\n" + "\n" + recentDisplayFileName;

        builder.setMessage(msg);
        builder.setPositiveButton("没错", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                File realFile = new File(recentFileName);
                // The directory, not the file, is stored, so later recordings in the same folder
                // are covered.
                String newStorage = realFile.getParent();
                String disDir;
                if (newStorage.contains(externalStoragePath)) {
                    disDir = newStorage.replace(externalStoragePath, Storage.internalStorageName);
                } else if (!altStoragePath.isEmpty() && newStorage.contains(altStoragePath)) {
                    disDir = newStorage.replace(altStoragePath, Storage.externalStorageName);
                } else {
                    disDir = "";
                }

                // Extension after the last dot: "a.m4a" gives "m4a". With no dot, lastIndexOf
                // returns -1 and the whole path is stored.
                String fileEnd = recentFileName.substring(recentFileName.lastIndexOf(".") + 1);
                soundStorageView.setText(disDir);
                soundStorage = newStorage;
                updatePhoneIcon();

                SharedPreferences.Editor editor = getSharedPreferences("SysConfig", MODE_PRIVATE).edit();
                editor.putString("soundStorage", newStorage);
                editor.putString("soundEnd", fileEnd);
                editor.apply();
            }
        });

        builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Applies a found recording file as the recording directory, either silently or after a yes/no
     * dialog; autoRecordSetting 0 allows the silent path.
     */
    private void confirmRecordFile(String file, int autoRecordSetting) {
        String disDir;
        final String recentFileName = file;
        if (recentFileName.contains(externalStoragePath)) {
            disDir = recentFileName.replace(externalStoragePath, Storage.internalStorageName);
        } else if (!altStoragePath.isEmpty() && recentFileName.contains(altStoragePath)) {
            disDir = recentFileName.replace(altStoragePath, Storage.externalStorageName);
        } else {
            disDir = "";
        }

        final String recentDisplayFileName = disDir;
        String recordDirectorySuffix = CallRecordFinder.getRecordDirectorySuffix();
        // The file is applied without asking only when the caller passed 0, CallRecordFinder
        // reports a non-empty directory suffix, and the file path contains that suffix; in every
        // other case the user is asked.
        if (autoRecordSetting == 0 && recordDirectorySuffix.length() > 0 && recentFileName.contains(recordDirectorySuffix)) {
            applySoundFile(recentFileName);
        } else {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(SysConfigActivity.this);
            String msg = "请问这是您最近一通电话的通话录音吗？\r\n" + "\n" + recentDisplayFileName;

            builder.setMessage(msg);
            builder.setPositiveButton("没错", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    applySoundFile(recentFileName);
                }
            });
            builder.setNegativeButton("不是", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    // 读取并显示各项设置
    private void loadSettings() {
        // The whole load sits in one try with an empty catch, so an exception at any step silently
        // skips every step after it.
        try {
            prefs = getSharedPreferences("SysConfig", MODE_PRIVATE);

            refreshFloatPermission();
            // For the brand values listed in the later branches, the background-running help row
            // is hidden; the first branch leaves it shown.
            String brand = Build.BRAND.toLowerCase();
            if (brand.equals("huawei") || brand.equals("honor")) {
            } else if (brand.equals("xiaomi") || brand.equals("redmi")) {
                findViewById(R.id.layRunBackground).setVisibility(View.GONE);
            } else if (brand.equals("oppo") || brand.equals("realme") || brand.equals("oneplus")) {
                findViewById(R.id.layRunBackground).setVisibility(View.GONE);
            } else if (brand.equals("vivo")) {
                findViewById(R.id.layRunBackground).setVisibility(View.GONE);
            }

            // Second arguments are the defaults used when a key has never been stored, e.g. a
            // 6-second spin interval and a 90-day duplicate range.
            boolean importMobile = prefs.getBoolean("ImportMobile", true);
            boolean importTele = prefs.getBoolean("ImportTele", false);
            boolean importDigital = prefs.getBoolean("ImportDigital", false);
            boolean importRepeat = prefs.getBoolean("ImportRepeat", true);
            boolean callAuto = prefs.getBoolean("callAuto", true);
            boolean callSameName = prefs.getBoolean("callSameName", false);
            int spinValue = prefs.getInt("spinValue", 6);
            int floatBackSpinValue = prefs.getInt("floatBackSpinValue", 5);
            boolean onlyTags = prefs.getBoolean("OnlyTags", false);
            boolean onlySms = prefs.getBoolean("OnlySms", false);
            int CallAlarmMin = prefs.getInt("CallAlarmMin", 30);
            int CallAlarmNumber = prefs.getInt("CallAlarmNumber", 20);
            boolean dualSimShow = prefs.getBoolean("DualsimShow", true);
            boolean dataTotalValue = prefs.getBoolean("ShowDataTotal", true);
            dataTotalSwitch.setChecked(dataTotalValue);

            // MessageFormat fills {0} with the call count and {1} with the seconds, e.g. 20 and 30
            // give "超过20通电话少于30秒时提醒".
            String strCallAlarm = MessageFormat.format("超过{0}通电话少于{1}秒时提醒", Integer.valueOf(CallAlarmNumber), Integer.valueOf(CallAlarmMin));
            callAlarmView.setText(strCallAlarm);

            int callRepeatTimes = prefs.getInt("CallRepeatTimes", 30);
            int callRepeatNumber = prefs.getInt("CallRepeatNumber", 3);
            String strCallRepeat = MessageFormat.format("监测在近 {0} 分钟内，拨打超过 {1} 次时，提示预警。避免重复拨打，引发投诉。", Integer.valueOf(callRepeatTimes), Integer.valueOf(callRepeatNumber));
            callRepeatView.setText(strCallRepeat);

            boolean allCallCheck = prefs.getBoolean("AllCallCheck", true);
            int allCallCheckDay = prefs.getInt("AllCallCheckDay", 1);

            // Setting the value view below fires its TextWatcher, which stores the same positive
            // value again.
            checkRepeatRange = prefs.getInt("ImportCheckRepeatRange", 90);
            String strCheckRepeatRange = MessageFormat.format("跨线索去除重复号码时，将去除{0}天内导入或速拨的号码", Integer.valueOf(checkRepeatRange));
            checkRepeatRangeView.setText(strCheckRepeatRange);
            checkRepeatRangeValueView.setText(String.valueOf(checkRepeatRange));

            boolean soundOpen = prefs.getBoolean("soundOpen", false);
            soundStorage = prefs.getString("soundStorage", "");

            // Listeners are attached already, so each setChecked that changes a switch runs its
            // listener, rewriting the stored flag and possibly applying the import-type and
            // tags/SMS exclusions.
            mobileSwitch.setChecked(importMobile);
            telephoneSwitch.setChecked(importTele);
            digitalSwitch.setChecked(importDigital);
            repeatSwitch.setChecked(importRepeat);
            autoSwitch.setChecked(callAuto);
            sameNameSwitch.setChecked(callSameName);
            // This is not a press, so the sound listener only shows the storage row and stores
            // soundOpen; it does not request permission.
            soundSwitch.setChecked(soundOpen);
            onlyTagsSwitch.setChecked(onlyTags);
            onlySmsSwitch.setChecked(onlySms);
            dualSimShowSwitch.setChecked(dualSimShow);
            spinValueView.setText(spinValue + " 秒");
            // Picker index is seconds minus 2: the default 6 selects index 4, the "6 秒" entry;
            // floatBackPicker uses the same offset.
            spinPicker.setSelection(spinValue - 2);
            floatBackSpinValueView.setText(floatBackSpinValue + " 秒");
            floatBackPicker.setSelection(floatBackSpinValue - 2);
            allCallCheckSwitch.setChecked(allCallCheck);
            checkDayValueView.setText(allCallCheckDay + " 天");
            // Day options start at 1, so the index is days minus 1; the default of 1 day selects
            // index 0.
            checkDayPicker.setSelection(allCallCheckDay - 1);

            // The roots are read here before any path display below; the confirmation and auto-set
            // methods need them as well.
            externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            altStoragePath = Storage.getExternalSdPath();
            // A stored directory under neither root leaves the view's text unchanged;
            // updatePhoneIcon still sets the brand icon and starts the size calculation.
            if (!soundStorage.isEmpty()) {
                if (soundStorage.contains(externalStoragePath)) {
                    soundStorageView.setText(soundStorage.replace(externalStoragePath, Storage.internalStorageName));
                } else if (!altStoragePath.isEmpty() && soundStorage.contains(altStoragePath)) {
                    soundStorageView.setText(soundStorage.replace(altStoragePath, Storage.externalStorageName));
                }
                updatePhoneIcon();
            } else {
                soundStorageView.setText("尚未设置录音存储目录");
            }

            // Call-limit text is built first because a configured prefix overwrites
            // callLimitStatView with its own warning in updatePrefixStat.
            updateCallLimitStat();
            updatePrefixStat();
        } catch (Exception e) {}
    }

    /**
     * Wires every row, switch and text watcher. Most switches store their state under a
     * "SysConfig" key as soon as they change, whether the user or the code changed them; row
     * clicks open pickers or sub-screens.
     */
    private void initListeners() {
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // PhoneUtils.isNotFastClick guards each click handler here, so a rapid double tap
                // does not open the same screen or picker twice.
                if (PhoneUtils.isNotFastClick()) {
                    finish();
                }
            }
        });

        findViewById(R.id.layFloatBackSpinSet).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    floatBackPicker.showWithDim(view);
                }
            }
        });

        findViewById(R.id.laySpinSet).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    spinPicker.showWithDim(view);
                }
            }
        });

        findViewById(R.id.layCheckDay).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    checkDayPicker.showWithDim(view);
                }
            }
        });

        findViewById(R.id.layIgnoringBattery).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(SysConfigActivity.this, BatteryConfigActivity.class);
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.layRunBackground).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(SysConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", 0);
                    intent.putExtra("Event", "EventBackground");
                    startActivity(intent);
                }
            }
        });

        // Only a real press asks for the overlay permission or opens the system page; programmatic
        // changes from refreshFloatPermission or the permission callbacks just update the
        // dependent rows.
        floatOpenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (compoundButton.isPressed()) {
                    if (b) {
                        requestFloatPermission();
                    } else {
                        // 已拥有“悬浮窗”权限时，才允许进入授权页
                        if (floatPermissionGranted) {
                            // 跳转到授权页
                            XXPermissions.startPermissionActivity(SysConfigActivity.this, new String[] {Permission.SYSTEM_ALERT_WINDOW});
                        }
                    }
                }
                // The float-back rows follow the switch state however it changed.
                if (b) {
                    findViewById(R.id.layFloatBack).setVisibility(View.VISIBLE);
                    findViewById(R.id.layFloatBackTip).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layFloatBack).setVisibility(View.GONE);
                    findViewById(R.id.layFloatBackTip).setVisibility(View.GONE);

                }
            }
        });

        // The wait-time row follows the switch, but FloatAutoBack is stored only on a press,
        // because refreshFloatPermission sets this switch from that stored value and must not
        // rewrite it.
        floatBackSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    findViewById(R.id.layFloatBackSpinSet).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layFloatBackSpinSet).setVisibility(View.GONE);
                }
                if (compoundButton.isPressed()) {
                    CallRecordStore.setBooleanPref(SysConfigActivity.this, "FloatAutoBack", b);
                }
            }
        });

        // Same pattern as most switches below: every change, including the one from loadSettings,
        // is written at once with apply().
        autoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("callAuto", b);
                editor.apply();
            }
        });
        sameNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("callSameName", b);
                editor.apply();
            }
        });
        allCallCheckSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    findViewById(R.id.layCheckDay).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.layCheckDay).setVisibility(View.GONE);
                }
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("AllCallCheck", checked);
                editor.apply();
            }
        });
        // Checking this unchecks onlySmsSwitch, whose listener stores false for "OnlySms";
        // unchecking it changes nothing else.
        onlyTagsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("OnlyTags", b);
                editor.apply();
                if (b) {
                    onlySmsSwitch.setChecked(false);
                }
            }
        });
        dualSimShowSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("DualsimShow", b);
                editor.apply();
            }
        });
        onlySmsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("OnlySms", b);
                editor.apply();
                if (b) {
                    onlyTagsSwitch.setChecked(false);
                }
            }
        });

        // Three cases: the marker label from a declined permission dialog reopens that dialog, two
        // SIMs open the mode picker, and otherwise a toast says no dual SIM is available.
        dualSimLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    if (dualSimChoseView.getText().toString().equals("未能读取SIM卡信息")) {
                        showPhoneStateDialog();
                    } else if (dualSimEnabled) {
                        PickerDialogs.showSingleSelect(SysConfigActivity.this, simOptions, dualSimChoseView, dualSimChoseIdView, "请选择双卡设置：", true, false);
                    } else {
                        ToastUtils.createWarningToast(SysConfigActivity.this, "您的手机未放入双卡，或不支持双卡！", Toast.LENGTH_SHORT, true).show();
                    }
                }
            }
        });

        // Request 802 returns to onActivityResult, which refreshes the prefix summary when the
        // result carries "Number".
        findViewById(R.id.layPrefix).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(SysConfigActivity.this, ImportPrefixActivity.class);
                    intent.putExtra("Mode", "ModeConfig");
                    startActivityForResult(intent, 802);
                }
            }
        });

        // Stores "simDual" on every text change of the id view, whether the picker or loadSimInfo
        // set it.
        dualSimChoseIdView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putString("simDual", dualSimChoseIdView.getText().toString());
                editor.apply();
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // On a press the switch is disabled and the storage request is scheduled;
        // requestStoragePermission enables it again whatever the outcome. soundOpen is stored on
        // every change.
        soundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    // Called for its side effect only; its returned path is not used here.
                    CallRecordFinder.ensureRecordDirectoryPath();
                    findViewById(R.id.laySoundStorage).setVisibility(View.VISIBLE);
                    if (compoundButton.isPressed()) {
                        ToastUtils.createInfoToast(SysConfigActivity.this, "正在开启，请稍候...", Toast.LENGTH_SHORT, true).show();
                        soundSwitch.setEnabled(false);
                        requestStorageDelayed(0);
                        // Unless the auto-record setting is 1, the recording help screen is opened
                        // by simulating a click on its icon.
                        if (CallRecordFinder.getAutoRecordSetting(SysConfigActivity.this) != 1) {
                            findViewById(R.id.ivHelpSound).performClick();
                        }
                    }
                } else {
                    findViewById(R.id.laySoundStorage).setVisibility(View.GONE);
                }
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("soundOpen", b);
                editor.apply();
            }
        });

        // Example: turning mobile off while telephone is also off checks digitalSwitch, and its
        // listener stores "ImportDigital" as true; with telephone still on, nothing else changes.
        mobileSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("ImportMobile", b);
                editor.apply();
                if (b) {
                    digitalSwitch.setChecked(false);
                } else if (telephoneSwitch.isChecked()) {
                } else {
                    digitalSwitch.setChecked(true);
                }
            }
        });

        findViewById(R.id.ivHelpDualsim).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(SysConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_simdual);
                    startActivity(intent);
                }
            }
        });

        findViewById(R.id.ivHelpPrefix).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(SysConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_call_prefix);
                    startActivity(intent);
                }
            }
        });


        findViewById(R.id.ivHelpSound).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(SysConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_sound_upload);
                    intent.putExtra("Event", "EventSound");
                    intent.putExtra("Event2", "Event2SoundHelp");
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.ivHelpAuto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(SysConfigActivity.this, ShowTipActivity.class);
                    intent.putExtra("ImageSrcId", R.mipmap.tip_auto_call);
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.tvGetRecent).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent();
                    intent.setClass(SysConfigActivity.this, SoundConfigActivity.class);
                    startActivityForResult(intent, 806);
                }
            }
        });
        // Mirrors the mobile switch: checking it clears digital, and clearing it while mobile is
        // also off turns digital on.
        telephoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("ImportTele", b);
                editor.apply();
                if (b) {
                    digitalSwitch.setChecked(false);
                } else if (mobileSwitch.isChecked()) {
                } else {
                    digitalSwitch.setChecked(true);
                }
            }
        });
        // Example: with mobile on, checking digital stores true, then clears telephone and mobile;
        // the mobile listener sees telephone off and calls setChecked(true) on digital, which is
        // already checked, so the cascade ends with digital alone.
        digitalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("ImportDigital", b);
                editor.apply();

                if (b) {
                    telephoneSwitch.setChecked(false);
                    mobileSwitch.setChecked(false);
                } else if (mobileSwitch.isChecked() | telephoneSwitch.isChecked()) {
                } else {
                    mobileSwitch.setChecked(true);
                }
            }
        });
        repeatSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("ImportRepeat", b);
                editor.apply();
            }
        });

        // Opens the app's permission screen with no message extra and no result handling.
        findViewById(R.id.layAPPConfig).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(SysConfigActivity.this, MyPermission.class);
                    startActivity(intent);
                }
            }
        });

        // Request 509 makes onActivityResult rebuild the repeat-call warning text from the stored
        // minutes and count.
        findViewById(R.id.layAllCallRepeat).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(SysConfigActivity.this, CallRepeatActivity.class);
                    startActivityForResult(intent, 509);
                }
            }
        });

        // Request 306 makes onActivityResult rebuild the short-call alarm text.
        findViewById(R.id.layCallAlarm).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(SysConfigActivity.this, CallAlarmActivity.class);
                    startActivityForResult(intent, 306);
                }
            }
        });

        // Starts the two-step confirmation before all data is wiped.
        findViewById(R.id.layClear).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    showClearWarningDialog();
                }
            }
        });

        dataTotalSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putBoolean("ShowDataTotal", b);
                editor.apply();
            }
        });

        // Request 409 makes onActivityResult recompute the call-limit summary.
        callLimitLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    Intent intent = new Intent(SysConfigActivity.this, CallLimitActivity.class);
                    startActivityForResult(intent, 409);
                }
            }
        });
        // The picker is given both the summary view and the value view; any change to the value
        // view is handled by the watcher that follows.
        findViewById(R.id.layCheckRepeatRange).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    PickerDialogs.showSimpleSelect(SysConfigActivity.this, checkRangeOptions, checkRepeatRangeView, checkRepeatRangeValueView, "请选择去重的时间范围：");
                }
            }
        });

        // Every change of the day value, from the picker, from manual input or from loadSettings,
        // is validated and stored here.
        checkRepeatRangeValueView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String strChecRepeatRangeDays = checkRepeatRangeValueView.getText().toString();
                int checRepeatRangeDays = PhoneUtils.roundToInt(strChecRepeatRangeDays);
                // Zero or less, for example from the manual-input option whose id is 0, restores
                // the summary to the previous range and opens an input dialog prefilled with it;
                // its result lands in the same view and comes back through this watcher.
                if (checRepeatRangeDays <= 0) {
                    String strCheckRepeatRange = MessageFormat.format("跨线索去除重复号码时，将去除{0}天内导入或速拨的号码",
                            String.valueOf(checkRepeatRange));
                    checkRepeatRangeView.setText(strCheckRepeatRange);
                    PickerDialogs.showInputDialog(SysConfigActivity.this, checkRepeatRangeValueView, "请输入多少天内跨线索去重：", "请输入多少天内跨线索去重",
                            true, true, false, String.valueOf(checkRepeatRange));
                } else {
                    // A positive value is stored and becomes the new fallback for later invalid
                    // input.
                    SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs1.edit();
                    editor.putInt("ImportCheckRepeatRange", checRepeatRangeDays);
                    editor.apply();
                    checkRepeatRange = checRepeatRangeDays;

                    // Passing a String rather than an Integer keeps MessageFormat from adding
                    // digit grouping, so 1000 prints as "1000" and not "1,000".
                    String strCheckRepeatRange = MessageFormat.format("跨线索去除重复号码时，将去除{0}天内导入或速拨的号码",
                            String.valueOf(checkRepeatRange));
                    checkRepeatRangeView.setText(strCheckRepeatRange);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Slot 0 is the main card and slot 1 the secondary card; any other index, such as -1 for a
     * missing SIM, gives the unknown label.
     */
    private String simSlotName(int slot) {
        if (slot == 0) {
            return "主卡";
        } else if (slot == 1) {
            return "副卡";
        } else {
            return "未知";
        }
    }

    // 按运营商网络代码（MNC）选择SIM卡图标
    private int simIconResId(int carrier) {
        // Each listed code maps to one of four carrier icons; any other value, negative ones
        // included, falls back to the unknown icon.
        if (carrier == 0 || carrier == 2 || carrier == 4 || carrier == 7 || carrier == 8 || carrier == 13)
            return R.mipmap.ic_sim_cmcc;
        else if (carrier == 1 || carrier == 6 || carrier == 9 || carrier == 10)
            return R.mipmap.ic_sim_unicom;
        else if (carrier == 3 || carrier == 5 || carrier == 11 || carrier == 12)
            return R.mipmap.ic_sim_telecom;
        else if (carrier == 15)
            return R.mipmap.ic_sim_gd;
        else
            return R.mipmap.ic_sim_unknown;
    }

    /**
     * Syncs both overlay switches with the current permission state. With the permission, the
     * auto-back switch shows its stored preference; without it, both switches go off.
     */
    private void refreshFloatPermission() {
        if (XXPermissions.isGranted(SysConfigActivity.this, Permission.SYSTEM_ALERT_WINDOW)) {
            floatPermissionGranted = true;
            floatOpenSwitch.setChecked(true);
            floatBackSwitch.setChecked(CallRecordStore.getBooleanPref(this, "FloatAutoBack"));
        } else {
            floatPermissionGranted = false;
            floatOpenSwitch.setChecked(false);
            floatBackSwitch.setChecked(false);
            // The stored auto-back flag is cleared as well, so it cannot stay on while the overlay
            // is not allowed.
            CallRecordStore.setBooleanPref(this, "FloatAutoBack", false);
        }
    }

    /**
     * Builds the interval picker with 359 entries, "2 秒" to "360 秒". A selection shows the chosen
     * text and stores the number of seconds as "spinValue".
     */
    private void initSpinOptions() {
        for (int i = 2; i <= 360; i++) {
            spinOptions.add(i + " 秒");
        }

        spinPicker = new SelectorPopup(this, spinOptions);
        spinPicker.setButtonText("确认修改").setTitle("选择间隔时间");
        spinPicker.rebuild();

        spinPicker.setOnItemSelectedListener(new SelectorPopup.OnItemSelectedListener() {
            public void onSelect(int index, String item) {
                spinValueView.setText(item);
                // Only the unit is stripped, so text such as "6 " with its trailing space is what
                // PhoneUtils.roundToInt receives.
                item = item.replace("秒", "");
                int value = PhoneUtils.roundToInt(item);

                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putInt("spinValue", value);
                editor.apply();

                spinPicker.restoreAndDismiss();
            }
        });
    }

    /**
     * Builds the wait-time picker with entries "2 秒" to "20 秒" (19 items) and stores a selection
     * as "floatBackSpinValue".
     */
    private void initFloatBackOptions() {
        for (int i = 2; i <= 20; i++) {
            floatBackOptions.add(i + " 秒");
        }

        floatBackPicker = new SelectorPopup(this, floatBackOptions);
        floatBackPicker.setButtonText("确认修改").setTitle("选择等待时间");
        floatBackPicker.rebuild();

        floatBackPicker.setOnItemSelectedListener(new SelectorPopup.OnItemSelectedListener() {
            public void onSelect(int index, String item) {
                floatBackSpinValueView.setText(item);
                item = item.replace("秒", "");
                int value = PhoneUtils.roundToInt(item);

                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putInt("floatBackSpinValue", value);
                editor.apply();

                floatBackPicker.restoreAndDismiss();
            }
        });
    }

    /**
     * Builds the day picker with entries "1 天" to "31 天" and stores a selection as
     * "AllCallCheckDay".
     */
    private void initCheckDayOptions() {
        for (int i = 1; i <= 31; i++) {
            checkDayOptions.add(i + " 天");
        }

        checkDayPicker = new SelectorPopup(this, checkDayOptions);
        checkDayPicker.setButtonText("确认修改").setTitle("选择检测的时间范围");
        checkDayPicker.rebuild();

        checkDayPicker.setOnItemSelectedListener(new SelectorPopup.OnItemSelectedListener() {
            public void onSelect(int index, String item) {
                checkDayValueView.setText(item);
                item = item.replace("天", "");
                int value = PhoneUtils.roundToInt(item);

                SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs1.edit();
                editor.putInt("AllCallCheckDay", value);
                editor.apply();

                checkDayPicker.restoreAndDismiss();
            }
        });
    }

    /**
     * Fills checkRangeOptions, the duplicate-removal day ranges used by the layCheckRepeatRange
     * picker; it is cleared first, so calling it again does not duplicate entries.
     */
    private void initCallLimitOptions() {
        checkRangeOptions.clear();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ListItemImage", R.mipmap.ic_date_chose);
        map.put("ListItemTitle", "30天");
        map.put("ListItemId", 30);
        checkRangeOptions.add(map);

        map = new HashMap<String, Object>();
        map.put("ListItemImage", R.mipmap.ic_date_chose);
        map.put("ListItemTitle", "90天");
        map.put("ListItemId", 90);
        checkRangeOptions.add(map);

        map = new HashMap<String, Object>();
        map.put("ListItemImage", R.mipmap.ic_date_chose);
        map.put("ListItemTitle", "半年（180天）");
        map.put("ListItemId", 180);
        checkRangeOptions.add(map);

        map = new HashMap<String, Object>();
        map.put("ListItemImage", R.mipmap.ic_date_chose);
        map.put("ListItemTitle", "一年（365天）");
        map.put("ListItemId", 365);
        checkRangeOptions.add(map);

        map = new HashMap<String, Object>();
        map.put("ListItemImage", R.mipmap.ic_date_chose);
        map.put("ListItemTitle", "两年（730天）");
        map.put("ListItemId", 730);
        checkRangeOptions.add(map);

        map = new HashMap<String, Object>();
        map.put("ListItemImage", R.mipmap.ic_char_type_1);
        map.put("ListItemTitle", "手动输入天数");
        // Id 0 is not a range; when the picker writes it into the value view, the watcher opens
        // manual input.
        map.put("ListItemId", 0);
        checkRangeOptions.add(map);
    }

    // 将录音文件所在目录设为录音存储目录
    private void applySoundFile(String recentFileName) {
        // Storing a directory is refused with an error toast while recording is switched off.
        if (!soundSwitch.isChecked()) {
            ToastUtils.createErrorToast(SysConfigActivity.this, "请先开启手机通话录音功能！", Toast.LENGTH_SHORT, true).show();
        } else {
            File realFile = new File(recentFileName);
            String newStorage = realFile.getParent();
            String disDir;
            if (newStorage.contains(externalStoragePath)) {
                disDir = newStorage.replace(externalStoragePath, Storage.internalStorageName);
            } else if (!altStoragePath.isEmpty() && newStorage.contains(altStoragePath)) {
                disDir = newStorage.replace(altStoragePath, Storage.externalStorageName);
            } else {
                disDir = "";
            }
            // Same extension rule as showRecordConfirm: text after the last dot, or the whole path
            // when there is no dot.
            String fileEnd = recentFileName.substring(recentFileName.lastIndexOf(".") + 1);
            soundStorageView.setText(disDir);
            soundStorage = newStorage;
            updatePhoneIcon();

            SharedPreferences.Editor editor = getSharedPreferences("SysConfig", MODE_PRIVATE).edit();
            editor.putString("soundStorage", newStorage);
            editor.putString("soundEnd", fileEnd);
            editor.apply();
        }
    }

    // 根据手机厂商，更新APP内的“通话录音设置”图标，并统计录音目录大小
    private void updatePhoneIcon() {
        // Sets the storage row's icon from the lower-cased Build.BRAND, with a generic icon for
        // unlisted brands, then measures the directory size on a new thread; exceptions are caught
        // and ignored.
        try {
            Drawable drawable;
            String brand = Build.BRAND.toLowerCase();
            if (brand.equals("huawei")) {
                drawable = this.getResources().getDrawable(R.mipmap.phone_huawei);
            } else if (brand.equals("honor")) {
                drawable = this.getResources().getDrawable(R.mipmap.phone_honor);
            } else if (brand.equals("xiaomi") || brand.equals("redmi")) {
                drawable = this.getResources().getDrawable(R.mipmap.phone_mi);
            } else if (brand.equals("oppo")) {
                drawable = this.getResources().getDrawable(R.mipmap.phone_oppo);
            } else if (brand.equals("vivo")) {
                drawable = this.getResources().getDrawable(R.mipmap.phone_vivo);
            } else if (brand.equals("meizu")) {
                drawable = this.getResources().getDrawable(R.mipmap.phone_meizu);
            } else if (brand.equals("samsung")) {
                drawable = this.getResources().getDrawable(R.mipmap.phone_samsung);
            } else if (brand.equals("realme")) {
                drawable = this.getResources().getDrawable(R.mipmap.phone_realme);
            } else if (brand.equals("oneplus")) {
                drawable = this.getResources().getDrawable(R.mipmap.phone_oneplus);
            } else {
                drawable = this.getResources().getDrawable(R.mipmap.phone_other);
            }
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            soundStorageView.setCompoundDrawables(drawable, null, null, null);

            // Size calculation walks the file system, so it runs off the main thread and reads the
            // soundStorage field when it starts.
            new Thread(() -> {
                loadStorageSize();
            }).start();

        } catch (Exception e) {}
    }

    /**
     * Any value that is not positive, such as 0 for an empty or missing folder, is shown as "空"
     * instead of a size.
     */
    private void showStorageSize(double fileSize) {
        if (fileSize > 0) {
            soundStorageSizeView.setText(fileSize + " MB");
        } else {
            soundStorageSizeView.setText("空");
        }
    }

    /**
     * Runs on a worker thread and posts the result back with runOnUiThread, because views may only
     * be touched on the UI thread.
     */
    private void loadStorageSize() {
        double fileSize = FileSizeUtil.getFileSize(soundStorage, 3);
        runOnUiThread(() -> {
            showStorageSize(fileSize);
        });
    }

    // 按手机型号自动设置录音存储目录
    private void autoSetSoundStorage() {
        // Needs recording switched on; it then takes the directory from CallRecordFinder, shows
        // it, stores it and tells the user in a dialog.
        if (!soundSwitch.isChecked()) {
            ToastUtils.createErrorToast(SysConfigActivity.this, "请先开启手机通话录音功能！", Toast.LENGTH_SHORT, true).show();
        } else {
            String dirPath = CallRecordFinder.ensureRecordDirectoryPath();
            String disDir;
            if (dirPath.contains(externalStoragePath)) {
                disDir = dirPath.replace(externalStoragePath, Storage.internalStorageName);
            } else if (!altStoragePath.isEmpty() && dirPath.contains(altStoragePath)) {
                disDir = dirPath.replace(altStoragePath, Storage.externalStorageName);
            } else {
                disDir = "";
            }
            soundStorageView.setText(disDir);
            soundStorage = dirPath;
            updatePhoneIcon();
            SharedPreferences.Editor editor = getSharedPreferences("SysConfig", MODE_PRIVATE).edit();
            editor.putString("soundStorage", dirPath);
            // "*" is stored in place of an extension taken from a real file, because no specific
            // file was chosen here.
            editor.putString("soundEnd", "*");
            editor.apply();

            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(SysConfigActivity.this);
            String msg = "已按手机型号，自动设置录音存储目录\n您可以拨打电话试试";
            builder.setMessage(msg);
            builder.setCancelable(false);
            builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Shows the dialling prefixes and today's call count per prefix, only while the prefix row is
     * visible. Without two SIMs only "CallPrefix1" goes into the main text.
     */
    private void updatePrefixStat() {
        if (findViewById(R.id.layPrefix).getVisibility() == View.VISIBLE) {
            String mainVal;
            String callPrefix1 = prefs.getString("CallPrefix1", "");
            String callPrefix2 = prefs.getString("CallPrefix2", "");
            // With two SIMs, for example prefix1 "12" and prefix2 empty, the text is "主卡：12"; with
            // both set, the two labelled lines are joined by a newline.
            if (dualSimEnabled) {
                if (callPrefix1.isEmpty() && callPrefix2.isEmpty()) {
                    mainVal = "";
                } else {
                    if (!callPrefix1.isEmpty() && callPrefix2.isEmpty()) {
                        mainVal = "主卡：" + callPrefix1;
                    } else if (callPrefix1.isEmpty() && !callPrefix2.isEmpty()) {
                        mainVal = "副卡：" + callPrefix2;
                    } else if (!callPrefix1.isEmpty() && !callPrefix2.isEmpty()) {
                        mainVal = "主卡：" + callPrefix1 + "\n副卡：" + callPrefix2;
                    } else {
                        mainVal = "";
                    }
                }
            } else {
                mainVal = callPrefix1;
            }

            // With no prefix the stat row is hidden and updateCallLimitStat runs again, because
            // the branch below replaces the call-limit stat text.
            if (mainVal.isEmpty()) {
                prefixView.setText("无");
                findViewById(R.id.layPrefixStat).setVisibility(View.GONE);
                updateCallLimitStat();
            } else {
                findViewById(R.id.layPrefixStat).setVisibility(View.VISIBLE);
                prefixView.setText(mainVal);

                String strStat = "";
                // Several prefixes are stored separated by ";": "12;34" gives one line per prefix,
                // each with its own count from CallRecordStore.getCallCountForPair keyed by the
                // prefix and "-1".
                if (!callPrefix1.isEmpty()) {
                    // 主卡
                    if (callPrefix1.contains(";")) {
                        String[] item = callPrefix1.split(";");
                        for (int i = 0; i < item.length; i++) {
                            if (strStat.length() > 0) {
                                strStat += "\n";
                            }
                            if (dualSimEnabled) {
                                strStat += "主卡 用前缀 ";
                            } else {
                                strStat += "用前缀 ";
                            }
                            strStat += item[i] + " 今日拨打 " + CallRecordStore.getCallCountForPair(this, item[i], "-1") + " 通";
                        }
                    } else {
                        if (strStat.length() > 0) {
                            strStat += "\n";
                        }
                        if (dualSimEnabled) {
                            strStat += "主卡 用前缀 ";
                        } else {
                            strStat += "用前缀 ";
                        }
                        strStat += callPrefix1 + " 今日拨打 " + CallRecordStore.getCallCountForPair(this, callPrefix1, "-1") + " 通";
                    }
                }
                if (!callPrefix2.isEmpty()) {
                    // 副卡
                    if (callPrefix2.contains(";")) {
                        String[] item = callPrefix2.split(";");
                        for (int i = 0; i < item.length; i++) {
                            if (strStat.length() > 0) {
                                strStat += "\n";
                            }
                            if (dualSimEnabled) {
                                strStat += "副卡 用前缀 ";
                            } else {
                                strStat += "用前缀 ";
                            }
                            strStat += item[i] + "今日拨打 " + CallRecordStore.getCallCountForPair(this, item[i], "-2") + " 通";
                        }
                    } else {
                        if (strStat.length() > 0) {
                            strStat += "\n";
                        }
                        if (dualSimEnabled) {
                            strStat += "副卡 用前缀 ";
                        } else {
                            strStat += "用前缀 ";
                        }
                        strStat += callPrefix2 + "今日拨打 " + CallRecordStore.getCallCountForPair(this, callPrefix2, "-2") + " 通";
                    }
                }
                prefixStatView.setText(strStat);
                // While any prefix is set, the call-limit stat line is replaced by a notice that
                // the daily call limit does not apply.
                callLimitStatView.setText("设置拨打前缀，当日外呼量控制失效！");
            }
        }
    }

    // 更新外呼量控制统计
    private void updateCallLimitStat() {
        // Lists the per-card dial and connect limits and today's counts, only while the call-limit
        // row is visible.
        if (findViewById(R.id.layCallLimit).getVisibility() == View.VISIBLE) {
            int callAllMax1 = prefs.getInt("CallAllMax1", 0);
            int callAllMax2 = prefs.getInt("CallAllMax2", 0);
            int callConnectedMax1 = prefs.getInt("CallConnectedMax1", 0);
            int callConnectedMax2 = prefs.getInt("CallConnectedMax2", 0);

            // A limit of 0, the default, counts as unset and is left out of the summary.
            String strSettings = "";
            if (callAllMax1 > 0) {
                strSettings += "主卡拨打上限：" + callAllMax1;
            }
            if (strSettings.length() > 0) {
                strSettings += "\n";
            }
            if (callConnectedMax1 > 0) {
                strSettings += "主卡接通上限：" + callConnectedMax1;
            }
            if (callAllMax2 > 0) {
                if (strSettings.length() > 0) {
                    strSettings += "\n";
                }
                strSettings += "副卡拨打上限：" + callAllMax2;
            }
            if (callConnectedMax2 > 0) {
                if (strSettings.length() > 0) {
                    strSettings += "\n";
                }
                strSettings += "副卡接通上限：" + callConnectedMax2;
            }

            // No limit set hides the stat row and shows "无".
            if (strSettings.length() == 0) {
                callLimitView.setText("无");
                callLimitStatLayout.setVisibility(View.GONE);
            } else {
                callLimitStatLayout.setVisibility(View.VISIBLE);
                callLimitView.setText(strSettings);

                String strStat = "";
                // A card's counts appear only when that card has at least one limit; the key "A"
                // count is shown as dialled calls and "J" as connected calls, with "-1" for the
                // main card and "-2" for the secondary card.
                if (callAllMax1 > 0 || callConnectedMax1 > 0) {
                    strStat += "主卡今日拨打 " + CallRecordStore.getCallCountForKey(this, "A", "-1") + " 通，接通 " + CallRecordStore.getCallCountForKey(this, "J", "-1") + " 通";
                }
                if (callAllMax2 > 0 || callConnectedMax2 > 0) {
                    if (strStat.length() > 0) {
                        strStat += "\n";
                    }
                    strStat += "副卡今日拨打 " + CallRecordStore.getCallCountForKey(this, "A", "-2") + " 通，接通 " + CallRecordStore.getCallCountForKey(this, "J", "-2") + " 通";
                }
                callLimitStatView.setText(strStat);
            }
        }
    }

    // 所有的startActivityForResult()，都将回调此函数。
    // 通过返回的 requestCode 值，来分清各返回负责人。
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 802 (prefix screen): a missing extras bundle ends the handling; the summary is rebuilt
        // only when the result carries "Number".
        if (requestCode == 802) {
            BaseBundle bundle = PhoneUtils.getIntentExtras(data);
            if (bundle == null) {
                return;
            }
            if (bundle.containsKey("Number")) {
                updatePrefixStat();
            }
        } else if (requestCode == 306) {
            // 306 (call alarm screen): the alarm summary is rebuilt from the stored count and
            // seconds.
            SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
            int CallAlarmMin = prefs1.getInt("CallAlarmMin", 30);
            int CallAlarmNumber = prefs1.getInt("CallAlarmNumber", 10);
            String strCallRepeat = MessageFormat.format("超过{0}通电话少于{1}秒时提醒",
                    Integer.valueOf(CallAlarmNumber), Integer.valueOf(CallAlarmMin));
            callAlarmView.setText(strCallRepeat);

        } else if (requestCode == 509) {
            // 509 (repeat-call screen): the warning text is rebuilt from the stored minutes and
            // count.
            SharedPreferences prefs1 = getSharedPreferences("SysConfig", MODE_PRIVATE);
            int callRepeatTimes = prefs1.getInt("CallRepeatTimes", 30);
            int callRepeatNumber = prefs1.getInt("CallRepeatNumber", 3);
            String strCallRepeat = MessageFormat.format("监测在近 {0} 分钟内，拨打超过 {1} 次时，提示预警。避免重复拨打，引发投诉。",
                    Integer.valueOf(callRepeatTimes), Integer.valueOf(callRepeatNumber));
            callRepeatView.setText(strCallRepeat);
        } else if (requestCode == 702) {
            // 702 (permission screen): SIM info is loaded only if phone-state access is granted on
            // return.
            if (XXPermissions.isGranted(SysConfigActivity.this, Permission.READ_PHONE_STATE)) {
                loadSimInfo();
            }
        } else if (requestCode == 1025) {
            // 1025: the overlay switches are synced with the current overlay permission.
            refreshFloatPermission();
        } else if (requestCode == 501) {
            // 选择录音文件回调
            if (resultCode == RESULT_OK) {
                // Only the first returned path is offered for confirmation; an empty list does
                // nothing.
                List<String> pathList = data.getStringArrayListExtra(PathConstants.PATHS);
                if (pathList.size() > 0) {
                    showRecordConfirm(pathList.get(0));
                }
            }
        } else if (requestCode == 409) {
            // 409 (call limit screen): only the call-limit summary is recomputed.
            updateCallLimitStat();
        } else if (requestCode == 806) {
            // 806 (recording setup screen): the whole settings view is reloaded, because that
            // screen may change several stored keys.
            loadSettings();
        }
    }//onActivityResult

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before initListeners attaches to them, and listeners are attached
        // before any values are loaded.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sys_config);

        initViews();
        initListeners();

        // Permission checks and the settings load start 300 ms later, through permissionHandler on
        // the main thread.
        DelayRunner.postDelayed(new Runnable() {
            @Override
            public void run() {
                permissionHandler.sendEmptyMessage(0);
            }
        }, 300);
    }//end onCreate

    protected void onResume() {
        // When CallRecordFinder reports auto-record setting 0 on every return to this screen,
        // recording is switched off; the listener then stores soundOpen as false.
        super.onResume();
        if (CallRecordFinder.getAutoRecordSetting(this) == 0) {
            soundSwitch.setChecked(false);
        }
    }

    /**
     * Binds every view field by id and sets the title; it must run before initListeners and
     * loadSettings, which use these fields without null checks.
     */
    private void initViews() {
        TextView title = findViewById(R.id.tvTitle);
        title.setText(R.string.mine_sys_config);

        floatOpenSwitch = findViewById(R.id.switchFloatOpen);
        floatBackSwitch = findViewById(R.id.switchFloatBack);
        mobileSwitch = findViewById(R.id.switchMobilePhone);
        telephoneSwitch = findViewById(R.id.switchTelePhone);
        digitalSwitch = findViewById(R.id.switchDigital);
        repeatSwitch = findViewById(R.id.switchRepeat);
        spinValueView = findViewById(R.id.tvSpinValue);
        floatBackSpinValueView = findViewById(R.id.tvFloatBackSpinValue);
        autoSwitch = findViewById(R.id.switchAuto);
        sameNameSwitch = findViewById(R.id.switchSameName);
        soundSwitch = findViewById(R.id.switchSoundOpen);
        soundStorageView = findViewById(R.id.tvSoundStorage);
        soundStorageSizeView = findViewById(R.id.tvSoundStorageSize);
        dualSimLayout = findViewById(R.id.layDualsim);
        dualSimChoseView = findViewById(R.id.tvDualSimChose);
        dualSimChoseIdView = findViewById(R.id.tvDualSimChoseId);
        prefixView = findViewById(R.id.tvPrefix);
        prefixStatView = findViewById(R.id.tvPrefixStat);
        onlyTagsSwitch = findViewById(R.id.switchOnlyTags);
        onlySmsSwitch = findViewById(R.id.switchOnlySms);
        callAlarmView = findViewById(R.id.tvCallAlarm);
        callLimitLayout = findViewById(R.id.layCallLimit);
        callLimitView = findViewById(R.id.tvCallLimit);
        callLimitStatLayout = findViewById(R.id.layCallLimitStat);
        callLimitStatView = findViewById(R.id.tvCallLimitStat);
        allCallCheckSwitch = findViewById(R.id.switchAllCallCheck);
        checkDayValueView = findViewById(R.id.tvCheckDayValue);
        callRepeatView = findViewById(R.id.tvCallRepeat);
        dualSimShowSwitch = findViewById(R.id.switchDualsimShow);
        dataTotalSwitch = findViewById(R.id.switchShowDataTotal);
        checkRepeatRangeView = findViewById(R.id.tvCheckRepeatRange);
        checkRepeatRangeValueView = findViewById(R.id.tvCheckRepeatRangeValue);
    }

}
