/*
 * Drives the home screen: on each resume it checks whether the local database is ready, loads
 * today's totals and a weekly trend from TrackDao into the progress rings, counters, warning
 * marquee and area chart, and checks the login token. The initialized flag, reread from
 * dataStore.hasMarkColumn(), gates the statistics, appointment, input, OCR and file buttons. Phone
 * numbers arrive along two paths that end in activity results: typed, OCR or txt/csv input returns
 * a number list that is written to a new track on a worker thread, while other picked files go to
 * an upload screen. A successful import sets the shared FlagViewModel flag and switches
 * MainActivity to tab 2.
 */
package app.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;

import com.jalnevio.se.AAChartCoreLib.AAChartConfiger.AAChartView;
import com.jalnevio.se.AppointmentCalendarActivity;
import com.jalnevio.se.CallSearchActivity;
import com.jalnevio.se.FileUploadActivity;
import com.jalnevio.se.ImportInputActivity;
import com.jalnevio.se.ImportInputResultActivity;
import com.jalnevio.se.LoginActivity;
import com.jalnevio.se.MainActivity;
import com.jalnevio.se.MyAdActivity;
import com.jalnevio.se.MyPermission;
import com.jalnevio.se.QuickCallActivity;
import com.jalnevio.se.QuickCallHttpActivity;
import com.jalnevio.se.R;
import com.jalnevio.se.ShowTipActivity;
import com.jalnevio.se.StatReportActivity;
import com.jalnevio.se.widget.CircularProgressView;
import com.jalnevio.se.widget.MarqueeView;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import app.dialog.BaseDialogFragment;
import app.dialog.FlagViewModel;
import app.loading.MessageDialog;
import app.popup.FileFromPopup;
import app.callpopup.CallRecordStore;
import app.database.DatabaseUpgrader;
import app.dao.TrackDao;
import app.util2.FirstRunPrefs;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.SettingsStore;
import app.util2.ToastUtils;
import app.util3.PathConstants;
import filepicker.FilePickerBuilder;
import sim.SimCardManager;

import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 首页 Fragment。
 */
public class HomeFragment extends BaseDialogFragment {

    /**
     * Static, so every instance shares the last FlagViewModel fetched in onViewCreated; it is
     * scoped to the host activity, and setFlag(TRUE) after a successful import publishes the
     * change to that scope.
     */
    private static FlagViewModel viewModel;

    private RefreshLayout refreshLayout;
    private CircularProgressView progressComplete;
    private CircularProgressView progressRate;
    private TextView tvDataTotal, tvDataToday, tvSim1, tvSim2, tvTodayInfo;
    private View tvStat, tvAppointment;
    private View btnInput, btnOcr, btnFile, btnPc;

    private View layDualSim, layToday, layInitDataBase;
    private View layHelp, ivHelp, ivClose;
    private View tvInitDataBase, layMarquee;
    private MarqueeView marqueeView;
    /**
     * Created in onFirstResume and dereferenced by onResume, refreshData and the import thread, so
     * it must exist before any of them run.
     */
    private TrackDao dataStore;  //数据接口
    private View layDataTotal;  //是否显示累计和已打数量

    /**
     * Mirrors dataStore.hasMarkColumn(); recomputed in onResume and after a granted init, and
     * checked before statistics load and before the gated buttons open their screens.
     */
    private boolean initialized = false;
    /**
     * True only when READ_PHONE_STATE is granted and two SIM cards are reported; bindTodayStats
     * writes the per-SIM counters only then.
     */
    private boolean dualSimAvailable = false;

    /**
     * No arguments are set; all state comes from preferences, the DAO and lifecycle callbacks.
     */
    public static HomeFragment newInstance() {
        HomeFragment dataFragment = new HomeFragment();
        return dataFragment;
    }

    /**
     * Shows the dual-SIM row only when two cards are detected and the SysConfig key DualsimShow is
     * true (default true); any exception while loading the cards hides the row and clears
     * dualSimAvailable, so the SIM counters are left untouched.
     */
    private void checkDualSim() {
        try {
            dualSimAvailable = false;
            if (!SimCardManager.getInstance().attach(getActivity()).loadSimCards(getActivity()).isDualSim()) {
                layDualSim.setVisibility(View.GONE);
                dualSimAvailable = false;
            } else {
                dualSimAvailable = true;
                // The preference chooses between VISIBLE and GONE, so a false value removes the
                // row from the layout rather than leaving a gap.
                int dualsimShow = getActivity().getSharedPreferences("SysConfig", Context.MODE_PRIVATE).getBoolean("DualsimShow", true) ? View.VISIBLE : View.GONE;
                layDualSim.setVisibility(dualsimShow);
            }
        } catch (Exception ex) {
            layDualSim.setVisibility(View.GONE);
            dualSimAvailable = false;
        }
    }

    //设置帮助
    private Handler helpHandler = new Handler() {
        // Receives what 0 only from the status-check thread in onFirstResume. The no-argument
        // Handler binds to the Looper of the thread that creates the fragment, so the view change
        // runs there and not on the network thread. The bar appears only while the HelpFor
        // first-run flag is still set.
        public void handleMessage(Message msg) {
            if (msg.what == 0) { //需要显示帮助
                if (FirstRunPrefs.isFirstRun(getContext(), "HelpFor")) {
                    //华为的渠道，不展示
                    String channel = PhoneUtils.getMetaDataString(getContext(), "UMENG_CHANNEL");
                    String br = Build.BRAND.toLowerCase();
                    // Help stays hidden only when the channel meta-data contains "Other" and the
                    // lower-cased brand equals the literal here; both must match, so another brand
                    // on the same channel still sees it.
                    if (channel.contains("Other") && br.equals("huawei")) {
                        layHelp.setVisibility(View.GONE);
                    } else {
                        layHelp.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    };

    /**
     * Public so it can be handed to FileFromPopup from the file button; what 2 starts the storage
     * check and, if granted, the picker, and what 1 opens ShowTipActivity with a tip image and an
     * event name. Other codes are ignored.
     */
    public Handler weixinHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: //读文件
                    checkStoragePermission();
                    break;
                case 1: //显示微信提示
                    Intent intent = new Intent();//创建Intent对象
                    intent.setClass(getContext(), ShowTipActivity.class);//设置要跳转的Activity
                    intent.putExtra("ImageSrcId", R.mipmap.tip_weixin);
                    intent.putExtra("Event", "EventWechat");
                    startActivity(intent);//启动
                    break;
            }
        }
    };

    //检查存储权限
    private void checkStoragePermission() {
        // MANAGE_EXTERNAL_STORAGE is the permission checked on each file path in this class;
        // without it the user first sees an explanation dialog rather than a system request.
        if (XXPermissions.isGranted(getContext(), Permission.MANAGE_EXTERNAL_STORAGE)) {
            //有权限，导入微信消息
            openWeChatFilePicker();
        } else {
            //没有权限，提示点击授权
            showStoragePermissionDialog();
        }
    }

    //去请求读取存储权限
    private void requestStoragePermission() {
        // The picker opens only when all requested permissions are granted. A denial stores
        // "Never" or "False" under the Storage key, which showStoragePermissionDialog reads next
        // time to choose between a fresh request and the MyPermission screen.
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            openWeChatFilePicker();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            SettingsStore.putString(getContext(), "Storage", "Never");
                        } else {
                            SettingsStore.putString(getContext(), "Storage", "False");
                        }
                        showPermissionDenied();
                    }
                });
    }

    //微信文件选择器
    private void openWeChatFilePicker() {
        //文件类型过滤
        String[] allPosts = new String[]{"txt", "xls", "csv", "xlsx"};
        // Single-selection picker limited to txt, xls, csv and xlsx; 1024L * 1024 * 5 is 5,242,880
        // bytes, and the long literal keeps the product in long arithmetic. The chosen path
        // returns in onActivityResult under request code 501 as the PathConstants.PATHS list.
        new FilePickerBuilder()
                .withFragment(this)
                .withRequestCode(501)
                .withTitle("微信导入")
                .withIconStyle(3)
                .withMultiMode(false)
                .withStartPath(Environment.getExternalStorageDirectory().getPath() + "/tencent/MicroMsg/Download")
                .withIsGreater(false)
                .withFileSize(1024L * 1024 * 5)
                .withChooseMode(true)
                .withFileFilter(allPosts)
                .start();
    }

    //打开导入输入页面
    private void openImportInput(String fType) {
        // Used by the input and OCR buttons; the Type extra tells ImportInputActivity which mode
        // to open, and its number list comes back under request code 205.
        if (XXPermissions.isGranted(getContext(), Permission.MANAGE_EXTERNAL_STORAGE)) {
            //创建Intent对象
            Intent intent = new Intent(getActivity(), ImportInputActivity.class);
            intent.putExtra("Type", fType);
            startActivityForResult(intent, 205);
        } else {
            //没权限，提示授权
            showPermissionDenied();
        }
    }

    //显示权限不足的对话框
    private void showPermissionDenied() {
        // Non-cancelable, so the close button is the only way out.
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("您未同意存储访问权限，无法读取数据文件。\n您可以在 个人中心\\授权管理 中重新开启授权");
        builder.setCancelable(false);
        builder.setPositiveButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    //显示请求读取存储权限的对话框
    private void showStoragePermissionDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("请开启手机存储访问授权，以便我们可以读取数据文件并导入。");
        builder.setCancelable(false);
        builder.setPositiveButton("去授权", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Storage holds "Never" only after a permanent denial in requestStoragePermission,
                // when a system request would no longer appear, so the user is sent to
                // MyPermission under request 702; any other stored value retries the request.
                if (SettingsStore.getString(getContext(), "Storage").equals("Never")) {
                    //需要跳到专门的权限页面
                    Intent intent = new Intent(getContext(), MyPermission.class);
                    intent.putExtra("Message", "请开启手机存储访问授权，以便我们可以读取数据文件并导入！");
                    startActivityForResult(intent, 702);
                } else {
                    requestStoragePermission();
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

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    /**
     * Rebuilt by buildChartOption on each refresh and handed to chartView.
     */
    private r2.a_2 chartConfig;
    private AAChartView chartView;

    /**
     * Filled by bindTrendChart from the weekly trend map and read by buildChartOption, so they
     * must be assigned before it runs for the chart to show current data.
     */
    private Object[] calledNumberList, connectedNumberList, willingNumberList;  //趋势图3项指标
    private String[] trendTimeList;

    //画图表需要的设置
    private r2.a_2 buildChartOption() {
        // Four maps are built, each from a direction constant and two rgba strings; the first
        // three go to one series each, the fourth to the chart option. Each series colour reuses
        // the rgb of its map with alpha 0.8.
        HashMap<String, Object> gradientColor1 = t2.b_2.a(t2.d_2.ToBottom, "rgba(83,73,156,0.6)",
                "rgba(83,73,156,0.1)"
        );

        HashMap<String, Object> gradientColor2 = t2.b_2.a(t2.d_2.ToBottom,
                "rgba(238,136,34,0.6)",
                "rgba(238,136,34,0.1)");

        HashMap<String, Object> gradientColor3 = t2.b_2.a(t2.d_2.ToBottom,
                "rgba(238,68,68,0.6)",
                "rgba(238,68,68,0.1)");

        HashMap<String, Object> gradientColor4 = t2.b_2.a(t2.d_2.ToBottom,
                "rgba(49,214,132,1)", "rgba(220,248,234,1)");

        // Three series, one per indicator array: calls, connections and interest, passed to the
        // option in that order.
        r2.d_2 calledSeries = new r2.d_2()
                .name("拨打")
                .lineWidth(3f)
                .color(t2.a_2.a(83, 73, 156, 0.8f))
                .fillColor(gradientColor1)
                .data(calledNumberList);

        r2.d_2 connectedSeries = new r2.d_2()
                .name("接通")
                .lineWidth(3f)
                .color(t2.a_2.a(238, 136, 34, 0.8f))
                .fillColor(gradientColor2)
                .data(connectedNumberList);

        r2.d_2 willingSeries = new r2.d_2()
                .name("意向")
                .lineWidth(3f)
                .color(t2.a_2.a(238, 68, 68, 0.8f))
                .fillColor(gradientColor3)
                .data(willingNumberList);

        // The option takes the trend time labels and the three series; its remaining settings are
        // passed through unchanged to chartView.
        r2.a_2 chartOption = new r2.a_2()
                .d("areaspline")
                .j("")
                .i("")
                .c(trendTimeList)
                .m("")
                .e(6f)
                .g("innerBlank")
                .f("circle")
                .l(0f).k(0f)
                .a("#03331B")
                .b(gradientColor4)
                .h(new r2.d_2[]{calledSeries, connectedSeries, willingSeries});

        return chartOption;
    }

    //第一次显示时
    @Override
    protected void onFirstResume() {
        super.onFirstResume();
        // The DAO is created here; onResume and refreshData dereference it.
        dataStore = new TrackDao(getContext());

        // Runs on a background thread because network I/O is not allowed on the main thread; a
        // HEAD request returns only the status line and headers. Only a 200 response posts message
        // 0, and any exception or other code leaves help hidden.
        new Thread() {
            @Override
            public void run() {
                try {
                    // setFollowRedirects is static and applies to every HttpURLConnection created
                    // afterwards in the process; with it off a redirect reports its 3xx code,
                    // which does not count as 200.
                    HttpURLConnection.setFollowRedirects(false);
                    URL base = new URL("https://app-host.example/static/activity/ic_show_protect.png");
                    HttpURLConnection connection = (HttpURLConnection) base.openConnection();
                    connection.setRequestMethod("HEAD");
                    if (connection.getResponseCode() == 200) {
                        helpHandler.sendEmptyMessage(0);
                    }
                } catch (Exception ex) {

                }
            }
        }.start();
    }

    @Override
    protected void onLoaded() {
        super.onLoaded();

        //设置页面内部属性
        layToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Start and end dates are both today's ISO date, so the call search covers a
                // single day.
                if (PhoneUtils.isNotFastClick()) {
                    //打开今日通话页面
                    Intent intent = new Intent(getContext(), CallSearchActivity.class);
                    intent.putExtra("StartDate", PhoneUtils.formatIsoDate(Calendar.getInstance()));
                    intent.putExtra("EndDate", PhoneUtils.formatIsoDate(Calendar.getInstance()));
                    startActivity(intent);
                }
            }
        });

        //刷新
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                // Pull-to-refresh reloads without the loading dialog; refreshData ends the refresh
                // animation itself.
                refreshData(false);
            }

        });

        //设置通话统计
        tvStat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Screens that read the local database open only once initialized is true;
                    // otherwise the same prompt points the user to the init button, and the four
                    // other gated buttons follow this pattern.
                    if (initialized) {
                        Intent intent = new Intent();//创建Intent对象
                        intent.setClass(getContext(), StatReportActivity.class);//设置要跳转的Activity
                        startActivity(intent);//启动
                    } else {
                        PhoneUtils.showMessageDialog(getActivity(), "请先点击“初始化本地数据”，完成初始化设置！");
                    }
                }
            }
        });

        //预约提醒
        tvAppointment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    if (initialized) {
                        Intent intent = new Intent();
                        intent.setClass(getContext(), AppointmentCalendarActivity.class);
                        startActivity(intent);
                    } else {
                        PhoneUtils.showMessageDialog(getActivity(), "请先点击“初始化本地数据”，完成初始化设置！");
                    }
                }
            }
        });

        //录入
        btnInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    if (initialized) {
                        openImportInput("TypeInput");
                    } else {
                        PhoneUtils.showMessageDialog(getActivity(), "请先点击“初始化本地数据”，完成初始化设置！");
                    }
                }
            }
        });

        //OCR
        btnOcr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    if (initialized) {
                        //打开输入录入页面
                        openImportInput("TypeOcr");
                    } else {
                        PhoneUtils.showMessageDialog(getActivity(), "请先点击“初始化本地数据”，完成初始化设置！");
                    }
                }
            }
        });

        //文件,微信导入
        btnFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    if (initialized) {
                        // The popup is given weixinHandler; message 1 arriving there opens the tip
                        // screen and message 2 the storage check.
                        FileFromPopup popup = new FileFromPopup(btnFile, weixinHandler);
                        popup.showAtLocation();
                    } else {
                        PhoneUtils.showMessageDialog(getActivity(), "请先点击“初始化本地数据”，完成初始化设置！");
                    }
                }
            }
        });

        //电脑拨号
        btnPc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    // Not gated by initialized. The login preference picks the HTTP variant or the
                    // standard dialer screen; both use request code 305.
                    if (LoginPrefs.getPCUseHttp(getContext())) {
                        Intent intent = new Intent(getContext(), QuickCallHttpActivity.class);
                        startActivityForResult(intent, 305);
                    } else { //正常高级拨号系统
                        Intent intent = new Intent(getContext(), QuickCallActivity.class);
                        startActivityForResult(intent, 305);
                    }
                }
            }
        });

        //显示广告
        ivHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    //打开广告页面
                    Intent intent = new Intent();
                    intent.setClass(getContext(), MyAdActivity.class);
                    startActivity(intent);
                }
            }
        });

        //帮助中的关闭按钮;
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    //提示暂时关闭还是永久关闭？
                    MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
                    builder.setMessage("是否确认关闭并不再显示？");
                    // Clears the HelpFor first-run flag, so helpHandler no longer shows the bar;
                    // the other button only hides it until helpHandler next shows it.
                    builder.setPositiveButton("不再显示", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            FirstRunPrefs.setFirstRun(getContext(), "HelpFor", false);
                            layHelp.setVisibility(View.GONE);
                        }
                    });

                    builder.setNegativeButton("临时关闭", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            layHelp.setVisibility(View.GONE);
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });

        //初始化本地数据
        tvInitDataBase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (PhoneUtils.isNotFastClick()) {
                    showInitDataDialog();
                }
            }
        });

    }

    /**
     * Explains why storage is needed before asking; only the confirm button leads to
     * grantStorageAndInit.
     */
    private void showInitDataDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("“初始化本地数据”需要使用手机存储权限，这样APP才能存储外呼数据。\n\n数据保存在手机上，确保您的数据隐私");
        builder.setCancelable(false);
        builder.setPositiveButton("去初始化", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                grantStorageAndInit();
            }
        });
        builder.setNegativeButton("暂不处理", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    //数据库初始化
    private void grantStorageAndInit() {
        // On a full grant it marks Storage as True, creates the database, copies the quick-choice
        // texts, rereads initialized and hides the init prompt. A denial does nothing, so onResume
        // shows the prompt again. Also called from bindTodayStats when reading statistics throws.
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            //权限分配
                            SettingsStore.putString(getContext(), "Storage", "True");
                            //初始化数据库
                            DatabaseUpgrader.initDatabase(getContext());
                            DatabaseUpgrader.copyQuickChoiceTexts(getContext());
                            // Reread rather than set to true, so an init that left the column
                            // absent keeps the gated buttons blocked.
                            initialized = dataStore.hasMarkColumn();
                            layInitDataBase.setVisibility(View.GONE);
                            tvTodayInfo.setText("");
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                    }
                });
    }


    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        // Binds views and fixed settings; listeners are attached in onLoaded and data is loaded in
        // onResume.
        refreshLayout = (RefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setEnableHeaderTranslationContent(true);//拖动Header的时候是否同时拖动内容

        chartView = (AAChartView) view.findViewById(R.id.AAChartView);
        progressComplete = (CircularProgressView) view.findViewById(R.id.progressComplete);
        progressRate = (CircularProgressView) view.findViewById(R.id.progressRate);
        layToday = view.findViewById(R.id.layToday);

        tvDataTotal = (TextView) view.findViewById(R.id.tvDataTotal);
        tvDataToday = (TextView) view.findViewById(R.id.tvDataToday);
        tvTodayInfo = (TextView) view.findViewById(R.id.tvTodayInfo);
        layDualSim = view.findViewById(R.id.layDualSim);
        tvSim1 = (TextView) view.findViewById(R.id.tvSim1);
        tvSim2 = (TextView) view.findViewById(R.id.tvSim2);

        tvStat = view.findViewById(R.id.tvStat);
        tvAppointment = view.findViewById(R.id.tvAppointment);

        btnInput = view.findViewById(R.id.btnInput);
        btnOcr = view.findViewById(R.id.btnOCR);
        btnFile = view.findViewById(R.id.btnFile);
        btnPc = view.findViewById(R.id.btnPC);

        layHelp = view.findViewById(R.id.layHelp);
        ivHelp = view.findViewById(R.id.ivHelp);
        ivClose = view.findViewById(R.id.ivClose);
        tvInitDataBase = view.findViewById(R.id.tvInitDataBase);
        layInitDataBase = view.findViewById(R.id.layInitDataBase);

        // Help and init rows start hidden; helpHandler and onResume show them only when their
        // conditions hold.
        layHelp.setVisibility(View.GONE);
        layDataTotal = view.findViewById(R.id.layDataTotal);
        layInitDataBase.setVisibility(View.GONE);

        //共享ViewModel
        viewModel = new ViewModelProvider(getActivity()).get(FlagViewModel.class);

        layMarquee = view.findViewById(R.id.layMarquee);
        marqueeView = (MarqueeView) view.findViewById(R.id.marquee_view2);
        marqueeView.setParentView(layMarquee);
        marqueeView.setScrollSpeed(4);  // 设置滚动速度
        marqueeView.setScrollDirection(1);   // 设置滚动方向
        marqueeView.setViewMargin(15);    // 设置文字间距
        // Speed 4, direction 1 and margin 15 are passed to MarqueeView as they are; layMarquee is
        // the parent it scrolls in, and bindTodayStats toggles that parent's visibility.
        marqueeView.start();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Extras are read once for all request codes; 205, 206 and 810 act only on a non-null
        // bundle, while 501 reads the path list straight from data.
        Bundle bundle = PhoneUtils.getIntentExtras(data);
        //from ImportInputActivity
        if (requestCode == 205) {
            //from Activity ImportInputActivity Result
            if (bundle != null) {
                // An import page that returns without PhoneNumberList leads to no dialog.
                if (bundle.containsKey("PhoneNumberList")) {
                    String[] numbers = bundle.getStringArray("PhoneNumberList");
                    ArrayList<String> removed = bundle.getStringArrayList("PhoneNumberClearList");
                    ArrayList<String> repeat = bundle.getStringArrayList("PhoneNumberRepeatList");
                    String trackName = bundle.getString("PhoneListName");
                    String listFrom = bundle.getString("PhoneListFrom");
                    confirmImportPhones(numbers, removed, repeat, trackName, listFrom);
                }
            }
        } else if (requestCode == 501) { //SELECT FILE Result
            if (resultCode == Activity.RESULT_OK) { //选择了文件
                List<String> allPaths = data.getStringArrayListExtra(PathConstants.PATHS);
                if (allPaths.size() > 0) {
                    // Only the first path is used. The suffix test is case-sensitive: "list.csv"
                    // goes through ImportInputActivity and comes back here as 205, while
                    // "LIST.CSV" or "list.xlsx" goes to the upload dialog.
                    if (allPaths.get(0).endsWith(".txt") || allPaths.get(0).endsWith(".csv")) {
                        //选择的SD卡文件，名字参数传给TXT导入页面
                        Intent intent = new Intent(getActivity(), ImportInputActivity.class);
                        intent.putExtra("FilePath", allPaths.get(0));
                        intent.putExtra("Type", "TypeFile");
                        startActivityForResult(intent, 205);
                    } else {
                        confirmImportFile(allPaths.get(0));
                    }
                }
            }
        } else if (requestCode == 206) {  //from FileUploadActivity Result
            if (bundle != null) {
                // Only the exact string "Y" counts as success; then the shared flag is set, a
                // toast shows, and a MainActivity host switches to tab 2.
                if (bundle.getString("DataChanged").equals("Y")) { //是否成功
                    viewModel.setFlag(Boolean.TRUE);
                    ToastUtils.createSuccessToast(getContext(), "号码导入成功！", Toast.LENGTH_LONG, true).show();
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).selectTab(2);
                    }
                }
            }
        } else if (requestCode == 810) { //from ImportInputResultActivity
            if (bundle != null) {
                // Same success handling as 206, for the result screen opened by onImportFinished.
                if (bundle.getString("DataChanged").equals("Y")) {
                    viewModel.setFlag(Boolean.TRUE);
                    ToastUtils.createSuccessToast(getContext(), "号码导入成功！", Toast.LENGTH_LONG, true).show();
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).selectTab(2);
                    }
                }
            }
        }
    }

    //显示导入文件对话框；
    private void confirmImportFile(String fileName) {
        // Only the name part is shown in the prompt; the full path is what uploadFile sends on.
        String className = PhoneUtils.getFileName(fileName);
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("将文件“" + className + "”导入新的线索？");
        //点击空白关闭
        builder.setCanceledOnTouchOutside(true);
        //点击后自动关闭
        builder.setAutoDismiss(true);

        // The builder is passed along so the upload reads isCheckRoot and isRandom as set in
        // the dialog when confirm is tapped.
        builder.setPositiveButton("确认", (dialog, which) -> uploadFile(fileName, builder, dialog, which));
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    //去上传
    private void uploadFile(String path, MessageDialog.MessageDialogBuilder builder, DialogInterface dialog, int which) {
        //去FileUploadActivity
        Intent intent = new Intent(getActivity(), FileUploadActivity.class);
        // A new upload with an empty TrackId; the result returns under request code 206.
        intent.putExtra("FileUrl", path);
        intent.putExtra("UploadType", "UploadTypeNew");
        intent.putExtra("TrackId", "");
        intent.putExtra("UploadCheckRoot", builder.isCheckRoot());
        intent.putExtra("UploadRandom", builder.isRandom());  //是否随机顺序

        startActivityForResult(intent, 206);
    }

    //显示确认导入的对话框(操作确认即可）
    private void confirmImportPhones(String[] numbers, ArrayList<String> remove, ArrayList<String> repeat, String trackName, String listFrom) {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        // numbers must be non-null since its length is shown; a list of five numbers gives a
        // prompt naming 5.
        builder.setMessage("是否确认导入这" + numbers.length + "个号码到线索中？");
        //点击空白关闭
        builder.setCanceledOnTouchOutside(true);

        // The builder travels with the confirm action so the import reads the check-root flag and
        // import option chosen in this dialog.
        builder.setPositiveButton("确认", (dialog, which) -> confirmImport(numbers, trackName, listFrom, builder, remove, repeat, dialog, which));
        builder.setNegativeButton("取消", (dialog, which) -> dismissDialog(dialog, which));
        builder.create().show();
    }

    //关闭对话框
    private static void dismissDialog(DialogInterface view, int which) {
        view.dismiss();
    }

    //确认导入
    private void confirmImport(String[] numbers, String trackName, String listFrom, MessageDialog.MessageDialogBuilder builder,
                               ArrayList<String> remove, ArrayList<String> repeat, DialogInterface view, int which) {
        showLoading("正在导入...");  //这个过程需要转个圈圈
        // The database work runs off the main thread after the loading spinner appears.
        // onImportFinished is posted back to the main thread and dismisses the spinner.
        new Thread(() -> importListAllInOne(numbers, trackName, listFrom, builder, remove, repeat)).start();
    }

    //普通导入全过程
    private void importListAllInOne(String[] numbers, String trackName, String listFrom, MessageDialog.MessageDialogBuilder builder,
                                    ArrayList<String> remove, ArrayList<String> repeat) {
        // Each import gets a fresh random UUID as its track id, so importing the same list twice
        // creates two tracks.
        String trackId = UUID.randomUUID().toString();
        //先导入线索主表
        ArrayList<String> black = new ArrayList<>(), closeRepeat = new ArrayList<>();
        // black and closeRepeat are passed in empty and later sent to the result screen as the
        // black and root-repeat lists. onImportFinished treats the returned string as error text
        // when it contains 失败 and otherwise rounds it to the success count. Track totals are
        // recomputed for the new id right after.
        String addedCount = dataStore.addPhonesToNewTrack(trackId, numbers, black, closeRepeat, trackName, listFrom, builder.isCheckRoot(), builder.getImportOption());
        dataStore.refreshTrackTotals(trackId);
        //补充发现重复的，黑名单的
        // Not through getActivity(): the user may have left this screen while the import ran.
        new Handler(Looper.getMainLooper()).post(() -> onImportFinished(addedCount, builder, remove, numbers, repeat, black, closeRepeat));
    }

    private void onImportFinished(String addedCount, MessageDialog.MessageDialogBuilder builder,
                                  ArrayList<String> remove, String[] numbers, ArrayList<String> repeat, ArrayList<String> black, ArrayList<String> closeRepeat) {
        // Dismissed first, so the spinner closes even when no result is shown.
        dismissLoading();
        // The numbers are saved; a screen the user has left shows no result.
        if (getActivity() == null) {
            return;
        }
        if (addedCount.contains("失败")) {
            PhoneUtils.showMessageDialog(getActivity(), addedCount);
        } else {
            //去显导入成功
            Intent intent = new Intent(getContext(), ImportInputResultActivity.class);
            intent.putExtra("ResultType", "TypeImport");
            intent.putExtra("ResultFromMain", true);
            intent.putExtra("ResultCheckRoot", builder.isCheckRoot());
            intent.putStringArrayListExtra("ResultPhoneCheckList", remove);
            intent.putExtra("ResultPhoneTotal", numbers.length);
            intent.putExtra("ResultPhoneSuccess", PhoneUtils.roundToInt(addedCount));
            intent.putStringArrayListExtra("ResultPhoneRepeatList", repeat);
            intent.putStringArrayListExtra("ResultPhoneBlackList", black);
            intent.putStringArrayListExtra("ResultPhoneRootRepeatList", closeRepeat);
            startActivityForResult(intent, 810);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // dataStore must already exist here; the flag is recomputed on each resume, so an init
        // done while away is picked up.
        initialized = dataStore.hasMarkColumn();
        if (!initialized) {
            layInitDataBase.setVisibility(View.VISIBLE);
            tvTodayInfo.setText("您需要初始化本地数据后，才能正常使用电话功能");
        }
        // Reset first so a revoked READ_PHONE_STATE permission stops the SIM counters;
        // checkDualSim runs before refreshData so bindTodayStats sees the current value.
        dualSimAvailable = false;
        if (XXPermissions.isGranted(getContext(), Permission.READ_PHONE_STATE)) {
            checkDualSim();
        }
        refreshData(false);
        if (LoginPrefs.getHasLogin(getContext())) {
            String token = LoginPrefs.getToken(getContext());
            // A login flag without a token counts as logged out: the flag is cleared, the expiry
            // is restored from getMacExpireDate, and the login screen opens.
            if (token == null || token.isEmpty()) {
                LoginPrefs.setHasLogin(getContext(), Boolean.FALSE);
                LoginPrefs.setExpireDate(getContext(), LoginPrefs.getMacExpireDate(getContext())); //时间还原
                //需要重新登录
                ToastUtils.createErrorToast(getContext(), "请重新登录！", 1, true).show();
                //打开登录页面
                Intent intent = new Intent();
                intent.setClass(getContext(), LoginActivity.class);
                startActivity(intent);
            }
        }

        //是否显示已联统计
        if (getContext().getSharedPreferences("SysConfig", Context.MODE_PRIVATE).getBoolean("ShowDataTotal", true)) {
            // INVISIBLE keeps the row's space, so hiding the totals does not shift the rest of the
            // layout.
            layDataTotal.setVisibility(View.VISIBLE);
        } else { //不显示累计和已拨
            layDataTotal.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Both callers in this class pass false. Uninitialized, the chart is drawn from whatever the
     * trend fields hold. dismissLoading and finishRefresh run on both branches, so a
     * pull-to-refresh animation always ends.
     */
    private void refreshData(boolean showLoading) {
        if (initialized) {
            if (showLoading) {
                showLoading("正在加载");
            }
            // Statistics first, trend second; both maps are filled by the DAO on the calling
            // thread.
            HashMap<String, Object> todayStats = new HashMap<>(), trend = new HashMap<>();
            dataStore.fillOverallStats(todayStats);
            bindTodayStats(todayStats);
            dataStore.fillWeeklyTrend(trend);
            bindTrendChart(trend);
        } else {
            chartConfig = buildChartOption();
            chartView.b(chartConfig);
        }
        dismissLoading();
        refreshLayout.finishRefresh();
    }

    private void bindTodayStats(Map<String, Object> todayStats) {
        // A missing today count stores 10 in CallRecordStore; otherwise the count is rounded to an
        // int before storing.
        if (todayStats.get("today_called_number") == null) {
            CallRecordStore.setCallCount(getContext(), 10);  // 默认给10条拨打
        } else {
            CallRecordStore.setCallCount(getContext(), PhoneUtils.roundToInt(todayStats.get("today_called_number").toString()));
        }
        // Any exception in this block, such as a missing key whose toString fails or a rate
        // BigDecimal cannot parse, runs grantStorageAndInit and shows a warning toast; views set
        // before the failure keep their new values.
        try {
            progressComplete.setProgress(new BigDecimal(todayStats.get("called_rate").toString()).floatValue(), true);
            progressRate.setProgress(new BigDecimal(todayStats.get("connected_rate").toString()).floatValue(), true);

            tvDataTotal.setText(PhoneUtils.formatThousandsStr(todayStats.get("phone_count").toString()));
            tvDataToday.setText(PhoneUtils.formatThousandsStr(todayStats.get("today_called_number").toString()));
            //短通话预警
            int alarmMinutes = getActivity().getSharedPreferences("SysConfig", Context.MODE_PRIVATE).getInt("CallAlarmMin", 30);
            int alarmNumber = getActivity().getSharedPreferences("SysConfig", Context.MODE_PRIVATE).getInt("CallAlarmNumber", 20);
            double shortRate = PhoneUtils.parseDoubleSafe(todayStats.get("short_rate").toString());
            double tooShort = PhoneUtils.parseDoubleSafe(todayStats.get("too_short").toString());
            if (shortRate > 0 && tooShort >= alarmNumber) {
                String shortMsg = MessageFormat.format("提醒：今天已有{0}条通话少于{1}秒，占{2}，请留意！",
                        PhoneUtils.formatThousandsDouble(tooShort), alarmMinutes, PhoneUtils.formatPercent(shortRate));
                tvTodayInfo.setText(shortMsg);
                layMarquee.setVisibility(View.VISIBLE);
            } else {
                layMarquee.setVisibility(View.INVISIBLE);
            }

            // Counters are written only when dualSimAvailable; otherwise they keep their previous
            // text.
            if (dualSimAvailable) {
                tvSim1.setText(PhoneUtils.formatThousandsStr(todayStats.get("today_sim1").toString()));
                tvSim2.setText(PhoneUtils.formatThousandsStr(todayStats.get("today_sim2").toString()));
            }
        } catch (Exception ex) {
            grantStorageAndInit();
            ToastUtils.createWarningToast(getContext(), "数据加载出现异常，最好重新打开试试", Toast.LENGTH_SHORT, true).show();
        }
    }

    private void bindTrendChart(Map<String, Object> todayStats) {
        // The map passed in is the one filled by fillWeeklyTrend. A cast throws ClassCastException
        // if the stored value is another array type, and a missing key leaves the field null; the
        // option is then rebuilt from the new fields.
        calledNumberList = (Object[]) todayStats.get("called_number_list");
        connectedNumberList = (Object[]) todayStats.get("connected_number_list");
        willingNumberList = (Object[]) todayStats.get("willing_number_list");
        trendTimeList = (String[]) todayStats.get("trend_time_list");
        chartConfig = buildChartOption();
        chartView.b(chartConfig);
    }
}
