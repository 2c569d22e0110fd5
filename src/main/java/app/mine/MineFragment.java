/*
 * Drives an account screen hosted in a dialog-fragment base. It shows login state, a masked phone
 * number, the invitation code, membership status and expiry, and a grid of tool shortcuts that
 * start other activities. Views are bound in onViewCreated, click listeners are attached in
 * onLoaded, and the TrackDao and tool grid are built once in onFirstResume. Every onResume
 * re-reads LoginPrefs through refreshVipInfo and refreshUserInfo, so the screen is drawn from
 * preferences rather than from fields. Results from started activities return through
 * onActivityResult keyed by request code, and ServerApi replies arrive as Messages on
 * resultHandler.
 */
package app.mine;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.jalnevio.se.AboutActivity;
import com.jalnevio.se.AccountActivity;
import com.jalnevio.se.AppointmentActivity;
import com.jalnevio.se.BackupActivity;
import com.jalnevio.se.BindCodeActivity;
import com.jalnevio.se.BlackListActivity;
import com.jalnevio.se.CallInActivity;
import com.jalnevio.se.CharsManageActivity;
import com.jalnevio.se.DataCleanActivity;
import com.jalnevio.se.FeedBackActivity;
import com.jalnevio.se.LoginActivity;
import com.jalnevio.se.MyPermission;
import com.jalnevio.se.OrderSearchActivity;
import com.jalnevio.se.R;
import com.jalnevio.se.SMSRecordActivity;
import com.jalnevio.se.SMSTemplateActivity;
import com.jalnevio.se.ShowTipActivity;
import com.jalnevio.se.SoundManageActivity;
import com.jalnevio.se.SysConfigActivity;
import com.jalnevio.se.TagsManageActivity;
import com.jalnevio.se.TransactionsActivity;
import com.jalnevio.se.VipPayActivity;
import com.jalnevio.se.WebActivity;
import com.jalnevio.se.requestBean.ResultBean;
import com.jalnevio.se.util.snake.TopSnackbar;
import com.jalnevio.se.util.snake.TopSnackbarView;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import app.dao.TrackDao;
import app.dialog.BaseDialogFragment;
import app.loading.MessageDialog;
import app.net.ServerApi;
import app.util2.Base64Utils;
import app.util2.DelayRunner;
import app.util2.DeviceUtils;
import app.util2.FirstRunPrefs;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

import adapter.GridAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MineFragment extends BaseDialogFragment {
    /**
     * Cached result of TrackDao.hasMarkColumn(), refreshed on every onResume. While it is false,
     * the grid tools that need local data show a dialog asking the user to initialise data on the
     * home page instead of opening.
     */
    private boolean hasLocalData = false;//是否含有数据
    /**
     * Set true only when the login is started from the membership purchase prompt, so that a
     * successful login (request 101) reopens openVipPay. The direct login button resets it to
     * false, and the other login entry points leave it unchanged.
     */
    private boolean waitingLogin;
    /**
     * Created in onFirstResume and read in onResume, so onResume relies on onFirstResume having
     * run first.
     */
    private TrackDao userInfo;
    private View userLayout;
    private View quitLayout;
    private View loginLayout;
    private ImageView vipImage;
    private ImageView previewImage;
    private TextView phoneNumberText;
    private TextView statusText;
    private TextView invitationCodeText;
    private TextView invitationCodeLabel;
    private View bindCodeButton;
    private View bindStatusView;
    private View feedBackView;
    private TextView vipText;
    private TextView accountEndDayText;
    private TextView accountEndDayLabel;
    private TextView vipPayButton;
    private GridView gridView;
    private View serviceButton;
    /**
     * Receives the empty message that openThirdPartyPlatform posts one second after showing its
     * loading dialog. It closes that dialog and opens WebActivity with Url and Title extras under
     * request code 104; the message content itself is not read.
     */
    Handler webHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissLoading();
            Intent intent = new Intent(getContext(), WebActivity.class);
            intent.putExtra("Url", "http://xbh5.open10086.com/?authorization=YOUR_AUTHORIZATION");
            intent.putExtra("Title", getResources().getString(R.string.mine_question));
            startActivityForResult(intent, 104);
        }
    };

    /**
     * Single callback for the ServerApi requests started here, the integral refresh and the
     * logout. message.what selects the case, and the reply JSON comes in the message data under
     * the key "result".
     */
    private final Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            //关闭loading
            dismissLoading();

            Bundle data = message.getData();
            String result = data.getString("result");
            ResultBean sBean = JSON.parseObject(result, ResultBean.class);
            // 121 answers the integral request sent after TransactionsActivity reports a change
            // (request 604). On code 10000, the "integral" entry of the result map is cast to
            // Integer and stored as the score; any other code shows the server message as an error
            // toast.
            if (message.what == 121) {
                if (sBean.getCode() == 10000) {
                    LoginPrefs.setScore(getContext(), (Integer) sBean.getResult().get("integral"));
                } else {
                    ToastUtils.createErrorToast(getContext(), sBean.getMessage(), Toast.LENGTH_SHORT,true).show();
                }
            } else if (message.what == 999) {
                // 999 and 998 show a top snackbar over the activity's decor view with the primary
                // colour as background, and change no preferences.
                TopSnackbarView snackbar = TopSnackbar.make(getActivity().getWindow().getDecorView(), "\n网络连接失败，请检查手机网络...", 0);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackbar.show();
            } else if (message.what == 998) {
                TopSnackbarView snackbar = TopSnackbar.make(getActivity().getWindow().getDecorView(), "\n网络连接超时，请检查手机网络...", 0);
                snackbar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackbar.show();
            } else if (message.what == 997 || message.what == 117) {
                if (sBean.getCode() == 10000) {
                    //注销成功后，删除保存的登录信息
                    LoginPrefs.setHasExpire(getContext(), true);
                    LoginPrefs.setPhoneNumber(getContext(), "");
                    LoginPrefs.setHasLogin(getContext(), false);
                    LoginPrefs.setHasPay(getContext(), false);
                    LoginPrefs.setBindStatus(getContext(), false);
                    // The stored expiry is replaced by the value from LoginPrefs.getMacExpireDate,
                    // so after sign-out refreshVipInfo formats that date instead of the account's.
                    LoginPrefs.setExpireDate(getContext(), LoginPrefs.getMacExpireDate(getContext()));
                    // Only the user header is redrawn here. The membership area is redrawn by
                    // refreshVipInfo on the next onResume.
                    refreshUserInfo();

                    ToastUtils.createSuccessToast(getContext(), "已成功退出登录！", 0,true).show();
                } else {
                    ToastUtils.createErrorToast(getContext(), sBean.getMessage(), Toast.LENGTH_SHORT,true).show();
                }
            }
        }
    };


    /**
     * Used by both the feedback text and the service button. A logged-in user goes straight to
     * FeedBackActivity; otherwise a dialog offers login through goLogin or the about page.
     */
    private void openFeedback() {
        if (LoginPrefs.getHasLogin(getContext())) {
            Intent intent = new Intent();
            intent.setClass(getContext(), FeedBackActivity.class);
            startActivity(intent);
        } else {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
            builder.setMessage("您尚未登录，您可以登录后再提交反馈，也可以在“关于我们”中拨打客服电话。");
            // goLogin does not touch waitingLogin, so what happens after this login returns
            // (request 101) depends on whatever value waitingLogin already holds.
            builder.setPositiveButton("去登录", (dialog, which) -> {
                goLogin(dialog, which);
            });
            builder.setNegativeButton("进入“关于我们”", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAbout();
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Opens the help page in WebActivity with the same help label as its title, under request code
     * 104.
     */
    private void openFaq() {
        Intent intent = new Intent(getContext(), WebActivity.class);
        intent.putExtra("Url", "https://m.app-site.example/faq_se.html");
        intent.putExtra("Title", getResources().getString(R.string.mine_question));
        startActivityForResult(intent, 104);
    }


    //退出确认
    private void confirmLogout() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
        builder.setMessage("确认退出当前账号吗？");
        builder.setPositiveButton("确认退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                logout();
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

    //显示分享提示
    private void showShareTip() {
        Intent intent = new Intent();
        intent.setClass(getContext(), ShowTipActivity.class);
        intent.putExtra("ImageSrcId", R.mipmap.tip_share);
        if (LoginPrefs.getHasLogin(getContext())) {
            intent.putExtra("Event", "EventShare");
        } else {
            intent.putExtra("Event", "EventLogin");
        }
        startActivity(intent);
    }

    /**
     * Shows the loading dialog first and posts to webHandler after 1000 ms; webHandler both
     * dismisses the dialog and opens the page.
     */
    private void openThirdPartyPlatform() {
        showLoading("正在跳转第三方平台...");
        DelayRunner.postDelayed(new Runnable() {
            @Override
            public void run() {
                webHandler.sendEmptyMessage(0);
            }
        }, 1000);
    }

    /**
     * The reply is delivered to resultHandler, which treats what codes 997 and 117 as the logout
     * answer.
     */
    private void logout() {
        ServerApi.getInstance().logout(resultHandler, getContext());
    }

    /**
     * Takes the dialog-click arguments so the openFeedback listener can forward them; dialog and
     * which are not read. The login page uses request 101, which onActivityResult inspects.
     */
    private void goLogin(DialogInterface dialog, int which) {
        //启动登录
        Intent intent = new Intent();
        intent.setClass(getContext(), LoginActivity.class);
        startActivityForResult(intent, 101);
    }

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    /**
     * Each grid entry is a map holding the string resource id under "ItemName" and the icon id
     * under "ItemImage". The order of add calls is the order shown in the grid. Clicks are
     * dispatched on the string id, so an entry needs both a map here and a matching case in the
     * switch below.
     */
    private void initMenu() {
        List<Map<String, Object>> data_list = new ArrayList<Map<String, Object>>();
        // Declared alongside the item maps but never filled; each entry goes through map_item.
        Map<String, Object> map = new HashMap<String, Object>();

        Map<String, Object> map_item;

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.mine_share);
        map_item.put("ItemImage", R.mipmap.ic_main_share);
        data_list.add(map_item);

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.mine_score);
        map_item.put("ItemImage", R.mipmap.ic_main_score);
        data_list.add(map_item);

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.tool_permission);
        map_item.put("ItemImage", R.mipmap.ic_main_permission);
        data_list.add(map_item);

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.mine_sys_config);
        map_item.put("ItemImage", R.mipmap.ic_main_sys);
        data_list.add(map_item);

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.tool_call_in);
        map_item.put("ItemImage", R.mipmap.ic_main_call_in);
        data_list.add(map_item);


        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.tool_tags);
        map_item.put("ItemImage", R.mipmap.ic_main_tags);
        data_list.add(map_item);

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.tool_sound);
        map_item.put("ItemImage", R.mipmap.ic_main_sound);
        data_list.add(map_item);

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.tool_sms_template);
        map_item.put("ItemImage", R.mipmap.ic_main_sms_template);
        data_list.add(map_item);

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.tool_char_manage);
        map_item.put("ItemImage", R.mipmap.ic_main_char);
        data_list.add(map_item);

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.tool_order_search);
        map_item.put("ItemImage", R.mipmap.ic_main_search);
        data_list.add(map_item);

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.tool_clean);
        map_item.put("ItemImage", R.mipmap.ic_main_clean);
        data_list.add(map_item);

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.tool_backup);
        map_item.put("ItemImage", R.mipmap.ic_main_backup);
        data_list.add(map_item);

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.tool_black);
        map_item.put("ItemImage", R.mipmap.ic_main_black);
        data_list.add(map_item);

        // The third-party platform entry is added only when LoginPrefs.getShowXBH is true.
        // Position shifts do not affect dispatch, because the switch uses the resource id rather
        // than the position.
        if (LoginPrefs.getShowXBH(getContext())) {
            map_item = new HashMap<String, Object>();
            map_item.put("ItemName", R.string.tool_xbh);
            map_item.put("ItemImage", R.mipmap.ic_main_xbh);
            data_list.add(map_item);
        }

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.mine_question);
        map_item.put("ItemImage", R.mipmap.ic_main_help);
        data_list.add(map_item);

        map_item = new HashMap<String, Object>();
        map_item.put("ItemName", R.string.mine_about);
        map_item.put("ItemImage", R.mipmap.ic_main_about);
        data_list.add(map_item);

        GridAdapter adapter = new GridAdapter(getContext(), data_list);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // getItemAtPosition returns the map built above. The "ItemName" value is an
                // Integer resource id that is unboxed for the switch.
                Map<String, Object> map = (Map<String, Object>) parent.getItemAtPosition(position);
                int item = (int) map.get("ItemName");
                switch (item) {
                    case R.string.mine_share:
                        // Each case runs its action only when PhoneUtils.isNotFastClick() returns
                        // true, which gates every tap on the grid.
                        if (PhoneUtils.isNotFastClick()) showShareTip();
                        break;
                    case R.string.mine_score:
                        if (PhoneUtils.isNotFastClick()) openTransactions();
                        break;
                    case R.string.mine_sys_config:
                        if (PhoneUtils.isNotFastClick()) openSysConfig();
                        break;
                    case R.string.mine_about:
                        if (PhoneUtils.isNotFastClick()) openAbout();
                        break;
                    case R.string.mine_question:
                        if (PhoneUtils.isNotFastClick()) openFaq();
                        break;
                    // Pattern shared by the data-dependent tools: first the tap gate, then
                    // hasLocalData, then the activity start; otherwise a message dialog asks the
                    // user to initialise local data first.
                    case R.string.tool_tags:
                        if (PhoneUtils.isNotFastClick()) {
                            if (hasLocalData) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), TagsManageActivity.class);
                                startActivity(intent);
                            } else {
                                PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                            }
                        }
                        break;
                    case R.string.tool_sound:
                        if (PhoneUtils.isNotFastClick()) {
                            if (hasLocalData) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), SoundManageActivity.class);
                                startActivity(intent);
                            } else {
                                PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                            }
                        }
                        break;
                    case R.string.tool_sms_template:
                        if (PhoneUtils.isNotFastClick()) {
                            if (hasLocalData) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), SMSTemplateActivity.class);
                                startActivity(intent);
                            } else {
                                PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                            }
                        }
                        break;
                    case R.string.tool_call_in:
                        if (PhoneUtils.isNotFastClick()) {
                            if (hasLocalData) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), CallInActivity.class);
                                startActivity(intent);
                            } else {
                                PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                            }
                        }
                        break;
                    case R.string.tool_sms_record:
                        if (PhoneUtils.isNotFastClick()) {
                            if (hasLocalData) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), SMSRecordActivity.class);
                                startActivity(intent);
                            } else {
                                PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                            }
                        }
                        break;
                    case R.string.tool_char_manage:
                        if (PhoneUtils.isNotFastClick()) {
                            if (hasLocalData) {
                                // Unlike the other cases, this one starts the activity through the
                                // context, with a "TrackId" extra of "quick" for
                                // CharsManageActivity.
                                Intent intent = new Intent(getContext(), CharsManageActivity.class);
                                intent.putExtra("TrackId", "quick");
                                getContext().startActivity(intent);
                            } else {
                                PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                            }
                        }
                        break;
                    case R.string.tool_appointment:
                        if (PhoneUtils.isNotFastClick()) {
                            if (hasLocalData) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), AppointmentActivity.class);
                                startActivity(intent);
                            } else {
                                PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                            }
                        }
                        break;
                    // Backup needs both local data and a login. When logged in, BackupActivity
                    // starts under request code 705; otherwise a dialog offers login with request
                    // 101.
                    case R.string.tool_backup:
                        if (PhoneUtils.isNotFastClick()) {
                            if (hasLocalData) {
                                if (LoginPrefs.getHasLogin(getContext())) {
                                    //启动弹窗
                                    Intent intent = new Intent();
                                    intent.setClass(getContext(), BackupActivity.class);
                                    startActivityForResult(intent, 705);
                                } else {
                                    MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
                                    builder.setMessage("此项功能需要您先登录您的账号！");
                                    builder.setCancelable(true);
                                    builder.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //启动登录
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
                                    builder.create().show();
                                }
                            } else {
                                PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                            }
                        }
                        break;
                    // Permissions is the only data-style tool here that needs neither local data
                    // nor a login.
                    case R.string.tool_permission:
                        if (PhoneUtils.isNotFastClick()) {
                            Intent intent = new Intent(getContext(), MyPermission.class);
                            startActivity(intent);
                        }
                        break;
                    case R.string.tool_order_search:
                        if (PhoneUtils.isNotFastClick()) {
                            if (hasLocalData) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), OrderSearchActivity.class);
                                startActivity(intent);
                            } else {
                                PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                            }
                        }
                        break;
                    case R.string.tool_clean:
                        if (PhoneUtils.isNotFastClick()) {
                            if (hasLocalData) {
                                Intent intent = new Intent(getContext(), DataCleanActivity.class);
                                startActivity(intent);
                            } else {
                                PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                            }
                        }
                        break;
                    case R.string.tool_black:
                        if (PhoneUtils.isNotFastClick()) {
                            if (hasLocalData) {
                                Intent intent = new Intent();
                                intent.setClass(getContext(), BlackListActivity.class);
                                startActivity(intent);
                            } else {
                                PhoneUtils.showMessageDialog(getActivity(), "请先在“首页”完成“初始化本地数据”！");
                            }
                        }
                        break;
                    // Reached only when the platform entry was added because getShowXBH was true.
                    case R.string.tool_xbh:
                        if (PhoneUtils.isNotFastClick()) openThirdPartyPlatform();
                        break;
                }
            }
        });
    }


    /**
     * Draws the header from LoginPrefs. When logged in, it shows the masked phone number, the
     * invitation code and either the bind button or the bound marker; when logged out, it shows an
     * anonymous, unregistered state.
     */
    private void refreshUserInfo() {
        //显示登录信息
        if (LoginPrefs.getHasLogin(getContext())) {
            String phone = LoginPrefs.getPhoneNumber(getContext());
            // Only an 11-character number is masked and set. For example, 13812345678 becomes 138
            // + **** + substring(7) = 138****5678. Any other length leaves the text view
            // unchanged.
            if (phone.length() == 11) {
                phone = phone.substring(0, 3) + "****" + phone.substring(7);
                phoneNumberText.setText(phone);
            }
            statusText.setVisibility(View.GONE);
            quitLayout.setVisibility(View.VISIBLE);
            loginLayout.setVisibility(View.GONE);
            invitationCodeLabel.setText("您的邀请码：");
            invitationCodeText.setText(LoginPrefs.getInvitationCode(getContext()));
            // Exactly one of the bind button and the bind status view is visible, chosen by the
            // stored bind flag.
            if (LoginPrefs.getBindStatus(getContext())) {
                bindCodeButton.setVisibility(View.GONE);
                bindStatusView.setVisibility(View.VISIBLE);
            } else {
                bindCodeButton.setVisibility(View.VISIBLE);
                bindStatusView.setVisibility(View.GONE);
            }

        } else {
            // The logged-out branch empties both the invitation label and the code, and swaps the
            // quit layout for the login layout.
            statusText.setVisibility(View.VISIBLE);
            phoneNumberText.setText("匿名");
            statusText.setText("未注册");
            quitLayout.setVisibility(View.GONE);
            loginLayout.setVisibility(View.VISIBLE);
            invitationCodeText.setText("");
            invitationCodeLabel.setText("");
        }
    }

    /**
     * The icon and text colour follow getHasExpire alone. The button text and expiry row follow a
     * three-way choice: paid, expired without payment, or still within the gifted period.
     */
    private void refreshVipInfo() {

        if (LoginPrefs.getHasExpire(getContext())) {
            vipImage.setImageResource(R.mipmap.ic_vip_no);
            vipText.setText(R.string.pay_vip_no);
            vipText.setTextColor(getResources().getColor(R.color.colorTextAssistant));
        } else {
            vipImage.setImageResource(R.mipmap.ic_vip_yes);
            vipText.setText(R.string.pay_vip_yes);
            vipText.setTextColor(getResources().getColor(R.color.orange));
        }

        // A paid account takes this branch whether or not it has expired, and the button offers
        // renewal.
        if (LoginPrefs.getHasPay(getContext())) {
            //续费
            accountEndDayLabel.setVisibility(View.VISIBLE);
            accountEndDayText.setVisibility(View.VISIBLE);
            vipPayButton.setText("续费");
            String expireDate = LoginPrefs.getExpireDate(getContext());
            expireDate = PhoneUtils.formatExpireDate(expireDate);

            // When the formatted date contains the expired marker, every "[" and "]" is rewritten
            // as HTML. For example, "X [已到期]" becomes "X [<font color =
            // '#CC3333'><b>已到期</b></font>] ", which renders the bracketed text in bold red.
            if (expireDate.contains("已到期")) {
                expireDate = expireDate.replace("[", "[<font color = '#CC3333'><b>").replace("]", "</b></font>] ");
                accountEndDayText.setText(Html.fromHtml(expireDate));
            } else {
                accountEndDayText.setText(expireDate);
            }
        } else if (LoginPrefs.getHasExpire(getContext())) {
            vipPayButton.setText("立刻开通会员");
            accountEndDayLabel.setVisibility(View.GONE);
            accountEndDayText.setVisibility(View.GONE);

        } else {
            //购买
            vipPayButton.setText("购买");
            accountEndDayLabel.setVisibility(View.VISIBLE);
            accountEndDayText.setVisibility(View.VISIBLE);
            accountEndDayLabel.setText("赠送到期日：");
            String expireDate = LoginPrefs.getExpireDate(getContext());
            expireDate = PhoneUtils.formatExpireDate(expireDate);

            if (expireDate.contains("已到期")) {
                expireDate = expireDate.replace("[", "[<font color = '#CC3333'><b>").replace("]", "</b></font>] ");
                accountEndDayText.setText(Html.fromHtml(expireDate));
            } else {
                accountEndDayText.setText(expireDate);
            }
        }

    }

    /**
     * On success, BindCodeActivity reports through request 603, and onActivityResult hides the
     * bind button at once. The bound marker appears only after refreshUserInfo reads the updated
     * preferences.
     */
    private void openBindCode() {
        if (LoginPrefs.getHasLogin(getContext())) {
            //启动输入绑定邀请码弹窗
            Intent intent = new Intent();
            intent.setClass(getContext(), BindCodeActivity.class);
            startActivityForResult(intent, 603);
        } else {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
            builder.setMessage("此项功能需要您先登录您的账号！");
            builder.setCancelable(true);
            builder.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //启动登录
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
            builder.create().show();
        }
    }


    /**
     * When logged in, waitingLogin is cleared before VipPayActivity opens (request 602), so a
     * later login does not reopen this page again.
     */
    private void openVipPay() {
        if (LoginPrefs.getHasLogin(getContext())) {
            waitingLogin = false;
            Intent intent = new Intent();
            intent.setClass(getContext(), VipPayActivity.class);
            startActivityForResult(intent, 602);
        } else {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
            builder.setMessage("此项功能需要您先登录您的账号！");
            builder.setCancelable(true);
            builder.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Marks this login as coming from the purchase prompt. onActivityResult then
                    // calls openVipPay again when request 101 returns "DataChanged" = "Y".
                    waitingLogin = true;
                    //启动登录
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
            builder.create().show();
        }
    }

    private void openSysConfig() {
        // clears the prefix label when the encoded app name differs from the expected value
        if(!Base64Utils.encodeBase64(PhoneUtils.getAppName(getContext())).equals("NTVTMTZaU0E1NVMxNksrZA==")) {
            // PhoneUtils.getActivity resolves the hosting activity from the context, so fabPrefix
            // is looked up in that activity's layout rather than in this fragment's view.
            TextView fab = ((TextView) PhoneUtils.getActivity(getContext()).findViewById(R.id.fabPrefix));
            fab.setText("");
        }
        Intent intent = new Intent();
        intent.setClass(getContext(), SysConfigActivity.class);
        startActivity(intent);
    }

    private void openAbout() {
        Intent intent = new Intent();
        intent.setClass(getContext(), AboutActivity.class);
        startActivity(intent);
    }

    /**
     * TransactionsActivity returns under request 604. A "Y" change flag there triggers the
     * integral request, whose reply resultHandler handles as what 121.
     */
    private void openTransactions() {
        if (LoginPrefs.getHasLogin(getContext())) {
            Intent intent = new Intent();
            intent.setClass(getContext(), TransactionsActivity.class);
            startActivityForResult(intent, 604);
        } else {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(getContext());
            builder.setMessage("此项功能需要您先登录您的账号！");
            builder.setCancelable(true);
            builder.setPositiveButton("去登录", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //启动登录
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
            builder.create().show();
        }
    }


    /**
     * Layout whose view ids onViewCreated looks up.
     */
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    protected void onFirstResume() {
        super.onFirstResume();
        userInfo = new TrackDao(getContext());
        waitingLogin = false;
        initMenu();
        //是否展示首次运行提示
        if (FirstRunPrefs.isFirstRun(getContext(), "ShowShare")) {
            showShareTip();
            FirstRunPrefs.setFirstRun(getContext(), "ShowShare", false);
        }
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onLoaded() {
        super.onLoaded();
        //标题栏用户信息
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    //账号管理
                    Intent intent = new Intent();
                    intent.setClass(getContext(), AccountActivity.class);
                    // AccountActivity returns under request 703. A "Y" change flag there makes
                    // onActivityResult finish the whole hosting activity.
                    startActivityForResult(intent, 703);
                }
            }
        });
        //意见反馈
        feedBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) openFeedback();
            }
        });

        //在线客服
        serviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The service button and the feedback text share the same action.
                if (PhoneUtils.isNotFastClick()) openFeedback();
            }
        });

        //绑定邀请码
        bindCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) openBindCode();
            }
        });
        //开通会员
        vipPayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) openVipPay();
            }
        });
        //退出登录
        quitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) confirmLogout();
            }
        });
        //登录
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // A direct login is not tied to the purchase prompt, so the flag is cleared
                    // and the membership page will not open after this login.
                    waitingLogin = false;
                    //启动登录
                    Intent intent = new Intent();
                    intent.setClass(getContext(), LoginActivity.class);
                    startActivityForResult(intent, 101);
                }
            }
        });
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        phoneNumberText = view.findViewById(R.id.tvPhoneNumber);
        statusText = view.findViewById(R.id.tvStatus);
        ((TextView) view.findViewById(R.id.tvVersion)).setText("当前版本：" + PhoneUtils.getAppVersionName(getContext()));
        TextView device = view.findViewById(R.id.tvDevice);
        String phoneModel = "手机型号：" + DeviceUtils.getPhoneModel();
        String version = Build.DISPLAY;
        // The first tag needs Build.DISPLAY to start with "System" and a lower-cased brand match.
        // The second tag needs DeviceConfig.isHarmony and a display string that starts with
        // Build.MODEL. The two checks are independent, so either, both or neither tag may be
        // appended.
        if (version.startsWith("System") && Build.BRAND.toLowerCase().equals("huawei")) {
            phoneModel += "【纯血鸿蒙系统】";
        }

        if (DeviceConfig.isHarmony(getContext()) && version.startsWith(Build.MODEL)) {
            phoneModel += "【非纯血鸿蒙系统】";
        }

        device.setText(phoneModel);

        userLayout = view.findViewById(R.id.layUser);
        quitLayout = view.findViewById(R.id.layQuit);
        loginLayout = view.findViewById(R.id.layLogin);
        invitationCodeText = view.findViewById(R.id.tvInvitationCode);
        invitationCodeLabel = view.findViewById(R.id.tvInvitationCodeLabel);
        vipImage = view.findViewById(R.id.ivVip);
        vipText = view.findViewById(R.id.tvVip);
        accountEndDayText = view.findViewById(R.id.tvAccountEndDay);
        accountEndDayLabel = view.findViewById(R.id.tvAccountEndDayLabel);
        vipPayButton = view.findViewById(R.id.btnVipPay);
        bindCodeButton = view.findViewById(R.id.btnBindCode);
        bindStatusView = view.findViewById(R.id.tvBindStatus);
        feedBackView = view.findViewById(R.id.tvFeedBack);
        serviceButton = view.findViewById(R.id.fabService);

        // Both layouts start hidden, and refreshUserInfo in onResume shows exactly one of them.
        quitLayout.setVisibility(View.GONE);
        loginLayout.setVisibility(View.GONE);

        previewImage = view.findViewById(R.id.ivPreview);

        gridView = view.findViewById(R.id.gridView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // PhoneUtils.getIntentExtras supplies the result extras, and each handled branch checks
        // for null first. Each handled request code acts only when the "DataChanged" extra equals
        // "Y".
        super.onActivityResult(requestCode, resultCode, data);
        BaseBundle bundle = PhoneUtils.getIntentExtras(data);
        if (requestCode == 101) {
            if (bundle != null) {
                // Example: the user taps the purchase button while logged out and chooses to log
                // in, so waitingLogin is true. Login returns "Y", and openVipPay runs again; being
                // logged in now, it clears waitingLogin and starts VipPayActivity.
                if (bundle.getString("DataChanged").equals("Y") && waitingLogin) {
                    openVipPay();
                }
            }
        } else if (requestCode == 603) {
            if (bundle != null) {
                if (bundle.getString("DataChanged").equals("Y")) {
                    bindCodeButton.setVisibility(View.GONE);
                }
            }
        } else if (requestCode == 604) {
            if (bundle != null) {
                if (bundle.getString("DataChanged").equals("Y")) {
                    //请求获取用户积分数
                    ServerApi.getInstance().getUserIntegral(resultHandler, getContext());
                }
            }
        } else if (requestCode == 703) {
            if (bundle != null) {
                if (bundle.getString("DataChanged").equals("Y")) {
                    // A change on the account page closes the hosting activity rather than
                    // redrawing this screen.
                    getActivity().finish();
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Runs after every return from another activity. It refreshes hasLocalData, then redraws
        // the membership and user areas from LoginPrefs, so changes made in the login, payment or
        // bind pages show up here.
        super.onResume();
        hasLocalData = userInfo.hasMarkColumn();
        refreshVipInfo();
        refreshUserInfo();
    }

}
