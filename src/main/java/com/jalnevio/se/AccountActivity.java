/*
 * Runs the Account screen with two actions, password change and account deletion. Both need a
 * login: without one, a warning toast is shown and LoginActivity is opened with request code 101.
 * Deletion passes through two confirmation dialogs before ServerApi.cancelAccount replies to
 * accountHandler. On success the handler resets LoginPrefs, recursively removes a folder on
 * external storage with deleteDirectory and deleteSingleFile, calls PhoneUtils.handleLogout and
 * closes the screen.
 */
package com.jalnevio.se;

import app.loading.MessageDialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.jalnevio.se.requestBean.ResultBean;
import com.jalnevio.se.util.snake.TopSnackbar;
import com.jalnevio.se.util.snake.TopSnackbarView;

import java.io.File;

import app.net.ServerApi;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.ToastUtils;

public class AccountActivity extends AppCompatActivity {

    /**
     * Handles replies from cancelAccount: 999 is a failure, 998 a timeout, and 996 the deletion
     * result.
     */
    private final Handler accountHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The reply is parsed for every message code, but resultBean is read only in the 996
            // branch.
            Bundle bundle = msg.getData();
            String result = bundle.getString("result");
            ResultBean resultBean = JSON.parseObject(result, ResultBean.class);
            if (msg.what == 999) {
                // The snackbar is attached to the window's decor view with duration 0 and tinted
                // with the primary colour; the leading newline is part of the displayed text.
                TopSnackbarView snackBar = TopSnackbar.make(getWindow().getDecorView(),
                        "\n网络连接失败，请检查手机网络...", 0);
                snackBar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackBar.show();
            }
            else if (msg.what == 998) {
                TopSnackbarView snackBar = TopSnackbar.make(getWindow().getDecorView(),
                        "\n网络连接超时，请检查手机网络...", 0);
                snackBar.getView().setBackgroundColor(getResources().getColor(R.color.colorPrimary));
                snackBar.show();
            } else if (msg.what == 996) {
                // On success all local login state is reset before leaving: the login flag is
                // cleared, the token emptied, and auto-login, remembered password and auto-upload
                // are turned off.
                if (resultBean.getCode() == 10000) {
                    LoginPrefs.setHasLogin(AccountActivity.this, false);
                    LoginPrefs.setToken(AccountActivity.this, "");
                    LoginPrefs.setAutoLogin(AccountActivity.this, false);
                    LoginPrefs.setRememberPassword(AccountActivity.this, false);
                    LoginPrefs.setAutoUpload(AccountActivity.this, false);
                    // The current phone number is kept as the last-used phone, while the other
                    // login fields above are cleared.
                    LoginPrefs.setLastPhone(AccountActivity.this, LoginPrefs.getPhoneNumber(AccountActivity.this));
                    // The boolean result is ignored, so logout continues even if part of the
                    // folder could not be removed.
                    deleteDirectory(Environment.getExternalStorageDirectory().getAbsolutePath() + "/电销电话");
                    ToastUtils.createSuccessToast(AccountActivity.this, "您的账户已成功注销！", Toast.LENGTH_LONG, true).show();
                    // handleLogout runs before finish, while this activity is still a valid
                    // Context.
                    PhoneUtils.handleLogout(AccountActivity.this);
                    finish();
                } else
                    ToastUtils.createErrorToast(AccountActivity.this, resultBean.getMessage(), Toast.LENGTH_SHORT, true).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.mine_account);

        findViewById(R.id.layLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    finish();
                }
            }
        });

        findViewById(R.id.layPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    openPasswordChange();
                }
            }
        });

        findViewById(R.id.layDelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PhoneUtils.isNotFastClick()) {
                    showLogoutDialog();
                }
            }
        });
    }

    private void showLogoutDialog() {
        // The two-step confirmation is offered only to a logged-in user; otherwise the user is
        // sent to log in first.
        if (LoginPrefs.getHasLogin(this)) {
            MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
            builder.setTitle("真的要注销吗？");
            builder.setMessage("注销后，系统将清除您的个人数据，当前账户将无法使用（此手机号不能再次注册）\n\n是否确认注销？");
            builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showConfirmLogoutDialog();
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else {
            ToastUtils.createWarningToast(AccountActivity.this, "请先登录您的账号！", Toast.LENGTH_SHORT, true).show();
            Intent intent = new Intent();
            intent.setClass(AccountActivity.this, LoginActivity.class);
            startActivityForResult(intent, 101);
        }
    }

    private void openPasswordChange() {
        if (LoginPrefs.getHasLogin(this)) {
            Intent intent = new Intent();
            intent.setClass(AccountActivity.this, PassChangeActivity.class);
            startActivityForResult(intent, 101);
        } else {
            ToastUtils.createWarningToast(AccountActivity.this, "请先登录您的账号！", Toast.LENGTH_SHORT, true).show();
            Intent intent = new Intent();
            intent.setClass(AccountActivity.this, LoginActivity.class);
            startActivityForResult(intent, 101);
        }
    }

    /**
     * Only the positive button of this second dialog sends the deletion request; the reply,
     * including failures, arrives through accountHandler.
     */
    private void showConfirmLogoutDialog() {
        MessageDialog.MessageDialogBuilder builder = new MessageDialog.MessageDialogBuilder(this);
        builder.setTitle("确认要注销吗？");
        builder.setMessage("注销后，所有数据都会删除、且无法恢复，当前手机号也不能再次注册\n\n为避免误操作，请再次确认！");
        builder.setPositiveButton("确认注销", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ServerApi.getInstance().cancelAccount(accountHandler, AccountActivity.this);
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

    /**
     * Deletes depth-first: files are deleted directly and subdirectories recursively, and only
     * after that is the directory itself deleted. For a folder holding a.txt and sub/b.txt, the
     * order is a.txt, then b.txt, then sub, then the folder. The first failure stops the walk and
     * returns false, leaving the remaining entries in place. It returns true only if the top
     * directory itself was deleted.
     */
    private boolean deleteDirectory(String sPath) {
        //如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // listFiles returns null on an I/O error, which is treated as a failure.
        if (files == null) return false;
        for (int i = 0; i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {
                flag = deleteSingleFile(files[i].getAbsolutePath());
                if (!flag) break;
            } //删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) return false;
        //删除当前目录
        return dirFile.delete();
    }

    /**
     * 删除单个文件
     */
    private boolean deleteSingleFile(String filePath) {
        // Returns false for a missing path or a directory, since only an existing regular file is
        // deleted.
        boolean flag = false;
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            flag = file.delete();
        }
        return flag;
    }
}
