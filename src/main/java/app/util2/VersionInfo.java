/*
 * Holds an update description and exposes it through upgrade.UpgradeInfo. Each interface method
 * forwards to the plain getter of one field, and only the version name is changed on the way out.
 * The class has no setters, so its fields keep their default values unless filled from outside.
 */
package app.util2;

public class VersionInfo implements upgrade.UpgradeInfo{

    private String updateLog;
    private String downloadUrl;
    private String apkUrl;
    private String title;
    private int versionCode;
    private int fileSize;
    private String versionName;

    //标题
    @Override
    public String getUpgradeTitle() {
        return getTitle();
    }

    //版本码
    @Override
    public int getUpgradeVersionCode() {
        return getVersionCode();
    }

    //版本名
    @Override
    public String getUpgradeVersionName() {
        // Removes only the first lowercase "v", wherever it occurs: "v1.2" becomes "1.2". A null
        // versionName throws NullPointerException.
        return getVersionName().replaceFirst("v","");
    }

    //更新日志
    @Override
    public String getUpgradeLog() {
        return getUpdateLog();
    }

    //文件大小
    @Override
    public int getUpgradeFileSize() {
        return getFileSize();
    }

    //下载地址
    @Override
    public String getUpgradeApkUrl() {
        return getApkUrl();
    }

    @Override
    public String getUpgradeExtra() {
        // No extra data is supplied; callers always receive null.
        return null;
    }

    @Override
    public String getUpgradeDownloadUrl() {
        return getDownloadUrl();
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public String getTitle() {
        return title;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getUpdateLog() {
        return updateLog;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public int getFileSize() {
        return fileSize;
    }

    public String getVersionName() {
        return versionName;
    }
}
