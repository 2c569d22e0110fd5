/*
 * Runs the launch screen. It may hand off to a guide screen, ends the process on debuggable builds
 * or emulators, reads a file passed in by a view or share intent, fades in the logo and, 500 ms
 * after the fade starts, checks whether the user agreement must be shown. From there, the
 * agreement screen's result, a storage permission request or a direct path opens MainActivity with
 * the file path and finishes the splash. Server replies reach messageHandler as messages carrying
 * a "result" JSON string, and the two failure codes show an exit button and let Back close the
 * screen. A background HEAD request for a notice image opens ShowNoticeActivity when it answers
 * 200.
 */
package com.jalnevio.se;

import app.loading.MessageDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.callpopup.CallRecordStore;
import app.database.DatabaseUpgrader;
import app.net.ServerApi;
import app.resources.WindowUtils;
import app.util2.CrashHandler;
import app.util2.DelayRunner;
import app.util2.DeviceUtils;
import app.util2.FirstRunPrefs;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.SettingsStore;
import app.util2.ToastUtils;
import app.util2.UriPathUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jalnevio.se.requestBean.ResultBean;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class SplashActivity extends AppCompatActivity{
    private ImageView logoView;
    private View exitButton;
    private View networkErrorView;
    /**
     * Path resolved by handleIncomingFile. It stays empty when no file came in, and both launch
     * methods pass it to MainActivity as "OpenFilePath".
     */
    private String openFilePath = "";       //接收分享文件地址
    /**
     * Back is ignored until this becomes true, which happens only in the 998 and 999 reply
     * branches.
     */
    private boolean exitAllowed;
    /** Set while the file error dialog holds startup; its button resumes it instead of the timer. */
    private boolean fileErrorShown;
    /**
     * Fired once, 500 ms after the logo fade starts. It moves on to the agreement check on the
     * main thread, unless the file error dialog is up.
     */
    Handler delayHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!fileErrorShown) {
                checkAgreementAndInit();
            }
        }
    };

    /**
     * Receives replies that ServerApi calls post with this handler. The "result" bundle string is
     * parsed into a ResultBean before the switch, so every case parses it even though only case
     * 118 reads it.
     */
    private final Handler messageHandler=new Handler(){

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();      //获取传递包
            ResultBean result = JSON.parseObject(bundle.getString("result"), ResultBean.class);
            switch (msg.what) {
                case 118:
                    // On code 10000 the device info is bound again only if more than 60000 ms have
                    // passed since "LAST_UPLOAD", and MainActivity opens without waiting for that
                    // bind. For example, a last upload 45000 ms ago fails the check and no bind is
                    // sent. Any other code shows the server message and leaves the splash showing.
                    if (result.getCode() == 10000) {
                        // 设备绑定
                        if(System.currentTimeMillis()-CallRecordStore.getLongPref(SplashActivity.this,"LAST_UPLOAD")>60000){
                            String deviceInfo= PhoneUtils.buildDeviceInfoJson(SplashActivity.this);
                            JSONObject object=new JSONObject();
                            object.put("device_info",deviceInfo);
                            // This call is made from the main thread, and its reply comes back to
                            // this same handler as case 115.
                            ServerApi.getInstance().bindMobileDevice(object.toJSONString(),messageHandler,SplashActivity.this);
                        }
                        startMainActivity();
                    }
                    else {
                        ToastUtils.createErrorToast(SplashActivity.this, result.getMessage(),
                                                Toast.LENGTH_SHORT, true).show();
                    }
                    break;
                case 115:
                    //绑定设备成功
                    CallRecordStore.setLongPref(SplashActivity.this,"LAST_UPLOAD",System.currentTimeMillis());
                break;
                case 998:
                    // Cases 998 and 999 differ only in their toast text. Both reveal the exit
                    // button and the error text, then allow Back to close the screen.
                    exitButton.setVisibility(View.VISIBLE);
                    networkErrorView.setVisibility(View.VISIBLE);
                    ToastUtils.createErrorToast(SplashActivity.this, "连接超时，检查网络后，重新启动！",
                                            Toast.LENGTH_LONG, true).show();
                    exitAllowed = true;
                    break;
                case 999:
                    exitButton.setVisibility(View.VISIBLE);
                    networkErrorView.setVisibility(View.VISIBLE);
                    ToastUtils.createErrorToast(SplashActivity.this, "连接失败，检查网络后，重新启动！",
                                            Toast.LENGTH_LONG, true).show();
                    exitAllowed = true;
                break;
            }
        }
    };

    // 首次运行时显示用户协议界面，否则初始化SDK并启动主界面
    private void checkAgreementAndInit() {
        // Reached from delayHandler or from the file-error dialog's button. On first run the
        // agreement screen opens with request code 701, and onActivityResult continues from there.
        // Otherwise analytics starts and the launch goes either through the permission request or
        // straight to MainActivity.
        if (FirstRunPrefs.isFirstRun(this, "needShowAgreement")) {
            // 启动用户协议界面
            Intent intent = new Intent(SplashActivity.this, AgreementActivity.class);
            startActivityForResult(intent, 701);
        } else {
            UMConfigure.init(this,UMConfigure.DEVICE_TYPE_PHONE,"");
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
            // The permission request is repeated only when "Storage" is already "True". That value
            // is written once the permission is granted, here or from the home screen's database
            // banner. The request's callbacks then open MainActivity.
            FirstRunPrefs.setFirstRun(this, "STORAGE_PER", false);
            if (SettingsStore.getString(this, "Storage").equals("True")) {
                requestStoragePermission();
            } else {
                startMainActivityWithFile();
            }
        }
    }

 /**
  * The check runs on its own thread because network I/O is not allowed on the main thread.
  * setFollowRedirects is static, so turning it off affects every HttpURLConnection in the process,
  * and a redirect here never counts as 200. Any exception is swallowed, so a failed check just
  * shows no notice.
  */
 private void checkNoticeImage(){
     //检测是否网络上存在该image;
     new Thread(){
         @Override
         public void run() {
             try {
                 HttpURLConnection.setFollowRedirects(false);
                 URL url=new URL("https://cc.example/static/activity/se_notice.png");
                 HttpURLConnection con=(HttpURLConnection)url.openConnection();
                 con.setRequestMethod("HEAD");
                 int responseCode=con.getResponseCode();
                 if(responseCode==200){
                    //发送检测消息
                     noticeHandler.sendEmptyMessage(0);
                 }

             } catch (Exception e) {
             }
         }
     }.start();
 }

/**
 * Created with the activity on the main thread, so the notice screen starts from the UI thread.
 * The content of the message is ignored and the same fixed image address is passed as "ImageUrl".
 */
private Handler noticeHandler=new Handler(){
    @Override
    public void handleMessage(Message msg) {
        Intent intent = new Intent();
        intent.setClass(SplashActivity.this, ShowNoticeActivity.class);
        intent.putExtra("ImageUrl", "https://cc.example/static/activity/se_notice.png");
        startActivity(intent);
    }
};

    // 显示文件解析错误并重新初始化APP
    private void showFileError(String message) {
        // The flag is set before the dialog shows so that the delay timer does nothing if it fires
        // meanwhile. The dialog cannot be cancelled, so only its button resumes startup through
        // checkAgreementAndInit.
        fileErrorShown = true;
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setButton("关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
                checkAgreementAndInit();
            }
        });
        builder.create().show();
    }

    /**
     * 上传设备信息并启动主界面
     */
private void uploadDeviceAndLaunch(){
    // A user who is not logged in is only registered, and the launch waits for the 118 reply in
    // messageHandler. A logged-in user gets a throttled device bind on a background thread, and
    // MainActivity opens at once.
    if (!LoginPrefs.getHasLogin(this)) {
        new Thread() {
            @Override
            public void run() {
                String deviceInfo=PhoneUtils.buildDeviceInfoJson(SplashActivity.this);
                JSONObject object=new JSONObject();
                object.put("device_info",deviceInfo);
                ServerApi.getInstance().registerWithMac(object.toString(),messageHandler,SplashActivity.this);
            }
        }.start();
    } else {
        LoginPrefs.setHasCallRemind(SplashActivity.this,false);
        //上传设备信息
        if(System.currentTimeMillis()-CallRecordStore.getLongPref(this,"LAST_UPLOAD")>60000){
            new Thread() {
                @Override
                public void run() {
                    String deviceInfo=PhoneUtils.buildDeviceInfoJson(SplashActivity.this);
                    JSONObject object=new JSONObject();
                    object.put("device_info",deviceInfo);
                    ServerApi.getInstance().bindMobileDevice(object.toJSONString(),messageHandler,SplashActivity.this);
                    // On this path the timestamp is written as soon as the call returns, besides
                    // the write in case 115.
                    CallRecordStore.setLongPref(SplashActivity.this,"LAST_UPLOAD",System.currentTimeMillis());
                }
            }.start();
        }
        startMainActivity();
    }
}
    //申请存储权限
    private void requestStoragePermission(){
        // The request's callbacks are the only way forward on this path, because
        // checkAgreementAndInit does not launch anything itself when it calls this.
        XXPermissions.with(this)
                .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        // Only a full grant stores "Storage" as "True", copies the databases and
                        // moves on. A partial grant only shows a toast and leaves the splash with
                        // no next step.
                        if  (all) {
                                //设存储授权
                            SettingsStore.putString(SplashActivity.this, "Storage", "True");
                            //将assets数据库存储到data
                            DatabaseUpgrader.initDatabase(SplashActivity.this);
                            DatabaseUpgrader.copyQuickChoiceTexts(SplashActivity.this);
                            uploadDeviceAndLaunch();
                        }else {
                            ToastUtils.createWarningToast(SplashActivity.this,"文件读取授权出错",Toast.LENGTH_SHORT,true).show();
                        }
                    }
                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        //设存储拒绝
                        FirstRunPrefs.setFirstRun(SplashActivity.this, "STORAGE_PER", false);
                        // A denial still opens MainActivity and passes along any file path.
                        startMainActivityWithFile();
                    }
                });
    }

    //处理分享进来的文件
    private void handleIncomingFile(Intent intent) {
        // Only VIEW or SEND intents that carry a MIME type are handled. The data URI is tried
        // first, then EXTRA_STREAM.
        String action = intent.getAction();
        String type = intent.getType();
        Uri fileUri=null;
        if (type != null) {
            if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_SEND.equals(action)) {
                fileUri= intent.getData();
                if (null == fileUri) {
                    //file:// content://
                    fileUri=intent.getParcelableExtra(Intent.EXTRA_STREAM);
                }
                // The assignment inside the condition stores the resolved path. An empty or null
                // result opens the error dialog, which holds startup until it is closed.
                if (TextUtils.isEmpty(openFilePath = UriPathUtil.getPathFromUri(this, fileUri))) {
                    showFileError("未能读取到正确的文件，\n建议将接收的文件保存到手机上，再用APP打开试试！");
                }
            }
        }
    }

    /**
     * This does the same as startMainActivityWithFile. finish() keeps the splash out of the back
     * stack.
     */
    protected void startMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        intent.putExtra("OpenFilePath", openFilePath);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Missing extras or a missing "Agreement" key return early and leave the splash showing.
        // "AgreementNO" closes the app, and any other value counts as acceptance.
        if (requestCode == 701) {
            BaseBundle bundle = PhoneUtils.getIntentExtras(data);
            if (bundle == null || !bundle.containsKey("Agreement"))
                return;
            if (bundle.getString("Agreement").equals("AgreementNO"))
                finish();
            else {
                new Thread(){
                    @Override
                    public void run() {
                        JSONObject object=new JSONObject();
                        object.put("mac_address", DeviceUtils.getUmid(SplashActivity.this));
                        ServerApi.getInstance().getUserAgreement(object.toString(),messageHandler,SplashActivity.this);
                    }
                }.start();
                UMConfigure.init(this,UMConfigure.DEVICE_TYPE_PHONE,"");
                MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
                FirstRunPrefs.setFirstRun(this, "STORAGE_PER", false);
                // Clearing this flag makes the next launch take the analytics and permission
                // branch of checkAgreementAndInit.
                FirstRunPrefs.setFirstRun(this, "needShowAgreement", false);
                startMainActivityWithFile();
            }
        }
    }

    protected void startMainActivityWithFile() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // 从文件管理启动APP，传进文件路径
        intent.putExtra("OpenFilePath", openFilePath);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // While exitAllowed is false, Back does nothing on the splash.
        if  (exitAllowed) {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //隐藏状态栏，兼容异形刘海屏幕
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        exitAllowed = false;

        //安卓9.0刘海屏适配
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            final WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
            // On API 28 and later this lets the layout extend into the short-edge display cutout,
            // so the full-screen splash also covers a notch area.
            WindowUtils.setCutoutMode(attributes,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
            this.getWindow().setAttributes(attributes);
        }

        //沉浸式状态栏
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        // 首次运行时，显示业务指南
        if (FirstRunPrefs.isFirstRun(this, "needShowGuide")) {
            // 启动GuideActivity
            startActivity(new Intent(this, GuideActivity.class));
            // Returning here skips the process checks, the file handling and the fade, so no
            // agreement-check timer starts on this launch.
            finish();
            return;
        }
        //检测调试模式
        if((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) !=0){
            // A debuggable build ends its own process here, before any views are set up.
            Process.killProcess(Process.myPid());   //获取PID
        }
        //检测模拟器
        if (PhoneUtils.isEmulator()) {
            // The emulator check ends the process the same way, and the else branch holds the rest
            // of startup.
            Process.killProcess(Process.myPid());

        } else {
            CrashHandler.getInstance().init(this);
            //处理分享文件
            if (!FirstRunPrefs.isFirstRun(this, "needShowAgreement") &&
                    XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
                // A file is read only after the agreement has been accepted and storage access has
                // been granted. Otherwise openFilePath stays empty.
                handleIncomingFile(getIntent());
            }
            logoView = (ImageView) findViewById(R.id.ivSologan);
            exitButton = findViewById(R.id.btnExit);
            networkErrorView = findViewById(R.id.tvNetError);

            //创建渐变动画效果
            AlphaAnimation animation = new AlphaAnimation(0, 1);
            // The 500 ms timer starts when the 1500 ms fade starts, so the agreement check can
            // begin while the logo is still fading in.
            animation.setDuration(1500);
            logoView.setAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // DelayRunner only sends the message, and delayHandler then handles it on the
                    // main thread.
                    DelayRunner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            delayHandler.sendEmptyMessage(0);
                        }
                    }, 500);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    logoView.setVisibility(View.VISIBLE);
                }
            });
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (PhoneUtils.isNotFastClick()) {
                        // After 100 ms the app's launch intent is started again with CLEAR_TOP.
                        // isNotFastClick filters out repeated taps.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                Intent intent = getPackageManager().getLaunchIntentForPackage(getApplication().getPackageName());
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                SplashActivity.this.startActivity(intent);
                            }
                        }, 100);
                    }
                }
            });
            //检测消息资讯
            checkNoticeImage();
        }
    }
}
