// Stand-in for the update library's UpdateManager: shows the new version's name and log in a dialog on the app's front screen; "update" opens the download address.
package updater;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class UpdateManager {

    private static final UpdateManager INSTANCE = new UpdateManager();
    private final UpdateConfig config = new UpdateConfig();
    private Activity front;

    public static UpdateManager getInstance() {
        return INSTANCE;
    }

    /** Follows which screen is in front, where showUpdate puts its dialog. */
    public void init(Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) {
                front = activity;
            }

            public void onActivityPaused(Activity activity) {
                if (front == activity) {
                    front = null;
                }
            }

            public void onActivityCreated(Activity activity, Bundle state) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public UpdateConfig getConfig() {
        return config;
    }

    /** versionJson holds versionName, updateLog and apkUrl (or downloadUrl) of the new version. */
    public void showUpdate(String versionJson) {
        Activity activity = front;
        if (activity == null) {
            return;
        }
        JSONObject info = JSON.parseObject(versionJson);
        String url = info.getString("apkUrl") != null ? info.getString("apkUrl") : info.getString("downloadUrl");
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("发现新版本 " + info.getString("versionName"))
                .setMessage(info.getString("updateLog"))
                .setCancelable(config.cancelable)
                .setPositiveButton("立即更新", (d, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                .create();
        if (config.cancelable) {
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "以后再说", (d, which) -> d.dismiss());
        }
        dialog.show();
        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(config.cornerRadius * density);
        dialog.getWindow().setBackgroundDrawable(background);
        if (config.dialogWidth > 0) {
            dialog.getWindow().setLayout((int) (config.dialogWidth * density), android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
