/*
 * Compares the versionCode in a version JSON string with the installed app's code. When the JSON
 * is newer, it configures updater.UpdateManager and shows its update dialog with that same JSON. A
 * manual check that finds nothing newer shows an info toast instead.
 */
package app.util2;

import android.content.Context;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class UpdateChecker {
    /**
     * @param context 上下文
     * @param googleUrl 版本信息JSON
     * @param isManual 是否手动检查
     */
    public static void checkVersion(Context context, String googleUrl, boolean isManual) {
        // The parameter holds the JSON text itself; it is parsed here and later passed unchanged
        // to showUpdate.
        JSONObject versionInfo = JSON.parseObject(googleUrl);
        // getIntValue yields 0 when the key is missing, so a JSON without versionCode never opens
        // the dialog.
        int versionCode = versionInfo.getIntValue("versionCode");
        int appVersionCode = PhoneUtils.getAppVersionCode(context);
        if(appVersionCode < versionCode){
            // All config setters run before showUpdate, so the dialog is shown with these
            // settings.
            updater.UpdateManager.getInstance().getConfig().setDialogWidth(310);
            updater.UpdateManager.getInstance().getConfig().setCancelable(false);
            updater.UpdateManager.getInstance().getConfig().setCornerRadius(12);
            updater.UpdateManager.getInstance().getConfig().setShowNotification(false);
            updater.UpdateManager.getInstance().getConfig().setShowProgress(true);
            updater.UpdateManager.getInstance().showUpdate(googleUrl);
        } else  if (isManual){
            ToastUtils.createInfoToast(context,"当前已是最新版本！",Toast.LENGTH_SHORT,true).show();
        }
    }
}
