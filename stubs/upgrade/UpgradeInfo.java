// Stand-in for the app-upgrade library's UpgradeInfo: what an update offer tells the update dialog.
package upgrade;

public interface UpgradeInfo {

    String getUpgradeTitle();

    int getUpgradeVersionCode();

    String getUpgradeVersionName();

    String getUpgradeLog();

    int getUpgradeFileSize();

    String getUpgradeApkUrl();

    String getUpgradeExtra();

    String getUpgradeDownloadUrl();
}
