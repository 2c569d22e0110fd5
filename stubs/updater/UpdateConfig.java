// Stand-in for the update library's dialog settings, read by UpdateManager when it shows the update dialog.
package updater;

public class UpdateConfig {

    int dialogWidth;
    boolean cancelable = true;
    int cornerRadius;

    public void setDialogWidth(int dialogWidthDp) {
        this.dialogWidth = dialogWidthDp;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public void setCornerRadius(int cornerRadiusDp) {
        this.cornerRadius = cornerRadiusDp;
    }

    /** Moot here: the download is handed to the browser, which reports its own progress. */
    public void setShowNotification(boolean showNotification) {
    }

    /** Moot for the same reason as setShowNotification. */
    public void setShowProgress(boolean showProgress) {
    }
}
