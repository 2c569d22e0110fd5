/*
 * Shows a web page in an in-app WebView with a title bar, a help or share button, an optional
 * customer-service button and a refresh button. The first URL from the intent and every link
 * tapped in the page go through navigateTo. It shows the loading dialog, records the URL in the
 * activity's own history list, pauses network images and loads the page, and ProgressClient undoes
 * the dialog and image pause at 100 percent. The back key and the left title button both go
 * through goBackOrFinish, which pops that history list in step with the WebView.
 */
package com.jalnevio.se;

import app.loading.LoadingDialog;
import app.loading.MessageDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import app.util2.PhoneUtils;
import app.util2.WxShare;

public class WebActivity extends AppCompatActivity {
    private LoadingDialog loadingDialog;
    private WebView webView;
    private String url, title;
    private String helpUrl, helpTitle;
    private TextView tvTitle;
    private boolean showHelp, showService;
    private View rightLayout;
    private FloatingActionButton fabWeChat;
    private TextView tvOther;
    private com.google.android.material.floatingactionbutton.FloatingActionButton fabRefresh;
    /**
     * Own record of visited URLs, with the current page last; its size decides whether back
     * navigates or closes the activity, so it has to stay in step with the WebView's back stack.
     */
    private List<String> history;
    private boolean imageBlocked = false;//加载期间暂停网络图片的标记
    /**
     * Set once the marker page has been styled; nothing in this class sets it back to false, so
     * from then on back closes the activity and onPause clears the cache.
     */
    private boolean specialPage = false;
    private ImageView ivRight;
    /**
     * Created with no looper argument while the activity is built, so it binds to that thread's
     * looper; it loads the message's obj, as a string, into the WebView.
     */
    public Handler urlHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            getWebView(WebActivity.this).loadUrl(msg.obj.toString());
        }
    };

    /**
     * Invites the user to add the customer-service contact; the positive button hands off to
     * PhoneUtils.copyWeChatAndOpen, and the negative one only dismisses.
     */
    private void showWeChatDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("欢迎添加我们的客服微信号，\n有问题或需求可以随时沟通！");
        builder.setPositiveButton("添加微信", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgInterface, int i) {
                PhoneUtils.copyWeChatAndOpen(WebActivity.this);
            }
        });
        builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgInterface, int i) {
                dlgInterface.dismiss();
            }
        });
        builder.create().show();
    }

    //处理返回按钮，和后退按钮一致
    private void goBackOrFinish() {
        // On the marker page back always closes. Otherwise a one-entry history has nowhere to go
        // back to, and with more entries the current URL is popped before goBack so the list and
        // the WebView move together. Example: history [A, B] drops B and the WebView returns to A;
        // history [A] closes.
        if (specialPage) {
            finish();
        } else if (history.size() == 1) {
            finish();
        } else {
            history.remove(history.size() - 1);//移除当前页
            webView.goBack();
        }
    }

    private void navigateTo(final String targetUrl) {
        loadingDialog.show();
        // May restyle the title bar and window and set specialPage when the target is the marker
        // page.
        applySpecialStyle(targetUrl);
        // The same URL is never appended twice in a row, and going to the page just before the
        // current one counts as going back. Trace with [A, B]: target B changes nothing, target A
        // removes B leaving [A], target C gives [A, B, C]. With [A], target A is skipped and any
        // other URL is appended; an empty list always takes the URL.
        if (history.size() > 1) {
            if (history.get(history.size() - 1).equals(targetUrl)||history.get(history.size() - 2).equals(targetUrl)) {//无论如何也不能连续2次都是同一个地址
                if (history.get(history.size() - 2).equals(targetUrl)){
                    // Only the list is trimmed here; the WebView still loads the URL as a new
                    // entry on its own stack.
                    history.remove(history.size() - 1);//回到上一页时移除最后一页
                }
            } else {
                history.add(targetUrl);
            }
        } else if (history.size() == 1) {
            if (!history.get(history.size() - 1).equals(targetUrl)) {
                history.add(targetUrl);
            }
        } else {
            history.add(targetUrl);
        }
        // Network images stay blocked until the page reports 100 percent progress, and
        // imageBlocked tells ProgressClient that it has to lift the block.
        webView.getSettings().setBlockNetworkImage(true);
        imageBlocked = true;//标记已暂停图片加载
        // runOnUiThread runs the load at once when already on the UI thread and otherwise posts it
        // there; navigateTo is reached both from onCreate and from the WebView client callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                getWebView(WebActivity.this).loadUrl(targetUrl);
            }
        });
    }

    /**
     * Acts only when the target contains the fixed marker address; any other URL leaves the layout
     * untouched. For the marker page it hides the right button and refresh, sets its own title and
     * header colour, shows the statuBar and bottom views, and lays the content under a transparent
     * status bar.
     */
    private void applySpecialStyle(String targetUrl) {
        if (targetUrl.contains("http://xbh5.open10086.com/?authorization=YOUR_AUTHORIZATION_KEY")) {//号码标记页面
            specialPage = true;//返回时直接结束本页面
            rightLayout.setVisibility(View.INVISIBLE);
            fabRefresh.setVisibility(View.GONE);
            tvTitle.setText("号码标记查询与处理");
            LinearLayout lay = findViewById(R.id.include);
            lay.setBackgroundColor(getResources().getColor(R.color.xbh5));
            findViewById(R.id.statuBar).setVisibility(View.VISIBLE);
            findViewById(R.id.layBottom).setVisibility(View.VISIBLE);

            // These window changes apply to the whole activity, and nothing here undoes them for
            // later pages.
            Window window = getWindow();
            //内容延伸到状态栏下
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            //允许绘制状态栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            //修改状态栏颜色
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    private void showShareDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setMessage("是否跳转到微信APP，以便分享本页面内容？");
        // Not cancelable, so the user has to pick one of the two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton("确认分享", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgInterface, int i) {
                // The app icon is decoded as the share thumbnail; the WebView's current URL and
                // title are shared with a fixed description line.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
                WxShare.shareWebpageToWeChat(WebActivity.this, getWebView(WebActivity.this).getUrl(), getWebView(WebActivity.this).getTitle(), "电销电话，您的电销外呼神器，自动拨号、数据只存本地，安全可靠...", bitmap);
            }
        });
        builder.setNegativeButton("不用了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dlgInterface, int i) {
                dlgInterface.dismiss();

            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Built and dismissed here so navigateTo can show it; the user cannot cancel it, and only
        // ProgressClient dismisses it at 100 percent.
        LoadingDialog.Builder builder = new LoadingDialog.Builder(this);
        builder.setMessageResId(R.string.label_loading);
        loadingDialog = builder.create();
        loadingDialog.setCancelable(false);
        loadingDialog.dismiss();
        // Must exist before navigateTo is called below, which appends the first URL.
        history = new ArrayList<>();

        // 读取传入参数并初始化控件
        Intent intent = getIntent();
        // Url and Title give the start page; HelpUrl and HelpTitle are only used when the right
        // button opens help; ShowHelp and ShowService default to false.
        url = intent.getStringExtra("Url");
        title = intent.getStringExtra("Title");
        helpUrl = intent.getStringExtra("HelpUrl");
        helpTitle = intent.getStringExtra("HelpTitle");
        showHelp = intent.getBooleanExtra("ShowHelp", false);
        showService = intent.getBooleanExtra("ShowService", false);

        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        webView = (WebView) findViewById(R.id.webView);
        fabWeChat = (FloatingActionButton) findViewById(R.id.fabWeChat);
        rightLayout = findViewById(R.id.layRight);
        tvOther = findViewById(R.id.tvOther);
        fabRefresh = (FloatingActionButton) findViewById(R.id.fabRefresh);
        // Both branches show the right button. ShowHelp picks a rotating help icon labelled 帮助,
        // and otherwise a share icon labelled 分享 is used; the click listener below branches on the
        // same flag.
        if (showHelp) {
            rightLayout.setVisibility(View.VISIBLE);
            ivRight = findViewById(R.id.ivRight);
            ivRight.setImageResource(R.mipmap.ic_tip);
            Animation animation = AnimationUtils.loadAnimation(WebActivity.this, R.anim.rotate);
            ivRight.startAnimation(animation);

            tvOther.setText("帮助");
            tvOther.setVisibility(View.VISIBLE);
        } else {
            rightLayout.setVisibility(View.VISIBLE);
            ivRight = findViewById(R.id.ivRight);
            ivRight.setImageResource(R.mipmap.ic_tool_wechat);

            tvOther.setText("分享");
            tvOther.setVisibility(View.VISIBLE);
        }
        if (showService) {
            fabWeChat.setVisibility(View.VISIBLE);
        }

        // 获取WebSettings并进行配置
        WebSettings webSettings = webView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//允许JS自动打开窗口
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setSavePassword(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSettings.setUseWideViewPort(true);

        webSettings.setJavaScriptEnabled(true);
        // PageClient routes links through navigateTo and ProgressClient ends each load; both are
        // set before the first navigateTo.
        webView.setWebViewClient(new PageClient());
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webView.setWebChromeClient(new ProgressClient());
        navigateTo(url);

        // 设置按钮事件响应
        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBack(WebActivity.this);
            }
        });

        rightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isNotFastClick filters rapid repeated taps. Help opens a new instance of this
                // activity at the help URL with request code 104, otherwise the share dialog is
                // shown.
                if (PhoneUtils.isNotFastClick()) {
                    if (showHelp) {
                        Intent intent = new Intent(WebActivity.this, WebActivity.class);
                        intent.putExtra("Url", getHelpUrl(WebActivity.this));
                        intent.putExtra("Title", getHelpTitle(WebActivity.this));
                        startActivityForResult(intent, 104);
                    } else {
                        openShareDialog(WebActivity.this);
                    }
                }
            }
        });
        fabWeChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    openWeChatDialog(WebActivity.this);
                }
            }
        });
        fabRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    // Refresh drops the WebView's cache and back stack and trims the own history
                    // to its last entry, e.g. [A, B, C] becomes [C], so the next back press closes
                    // the activity. The reload bypasses navigateTo, so no loading dialog is shown
                    // and images are not blocked.
                    getWebView(WebActivity.this).clearCache(true);//清除缓存
                    getWebView(WebActivity.this).clearHistory();//清除历史
                    history.subList(0, history.size() - 1).clear();//只保留当前页
                    getWebView(WebActivity.this).clearFocus();
                    getWebView(WebActivity.this).reload();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here so only goBackOrFinish handles it; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBackOrFinish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        // The WebView is destroyed only when the activity is finishing, not on an ordinary pause;
        // the marker page also has its cache cleared first.
        if (isFinishing()) {
            if (specialPage) webView.clearCache(true);
            webView.stopLoading();
            webView.destroy();
        }

        super.onPause();
    }

    /**
     * These static accessors give listeners and inner classes access to private state and methods
     * through an explicit activity argument.
     */
    static boolean getImageBlocked(WebActivity app) {
        return app.imageBlocked;
    }

    static String getHelpTitle(WebActivity app) {
        return app.helpTitle;
    }

    static String getHelpUrl(WebActivity app) {
        return app.helpUrl;
    }

    static WebView getWebView(WebActivity app) {
        return app.webView;
    }

    static LoadingDialog getLoadingDialog(WebActivity app) {
        return app.loadingDialog;
    }

    static void setImageBlocked(WebActivity app, boolean block) {
        app.imageBlocked = block;
    }

    static void openWeChatDialog(WebActivity app) {
        app.showWeChatDialog();
    }

    static void handleBack(WebActivity app) {
        app.goBackOrFinish();
    }

    static void loadUrl2(WebActivity app, String targetUrl) {
        app.navigateTo(targetUrl);
    }

    static void openShareDialog(WebActivity app) {
        app.showShareDialog();
    }

    /**
     * 浏览页面
     */
    class PageClient extends WebViewClient {
        //当点击页面内超链接时会回调
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // tel: links go to the dialer via ACTION_VIEW. Every other URL goes through
            // navigateTo, which loads it itself; returning true in both cases keeps the WebView
            // from loading the URL on its own, so history, dialog and image blocking stay in step.
            if (url.startsWith("tel:")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            } else {
                loadUrl2(WebActivity.this, url);
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
        }

        @Override
        public void onReceivedSslError(WebView view,
                                       SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);//默认取消加载，不接受无效证书
            handler.handleMessage(null);
        }
    }

    /**
     * 浏览进度
     */
    class ProgressClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Only the 100 percent callback acts: it hides the loading dialog and, if navigateTo
            // blocked images, lets them load and clears the flag so later callbacks for the same
            // page do nothing more.
            if (newProgress == 100) {
                getLoadingDialog(WebActivity.this).dismiss();
                if (getImageBlocked(WebActivity.this)) {
                    getWebView(WebActivity.this).getSettings().setBlockNetworkImage(false);//恢复正常图片加载
                    setImageBlocked(WebActivity.this, false);//还原标记
                }
            }
        }
    }
}
