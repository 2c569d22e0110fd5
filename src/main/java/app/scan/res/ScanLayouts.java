/*
 * Re-exports the scan result dialog's layout id from R.
 */
package app.scan.res;

import com.jalnevio.se.R;

public class ScanLayouts {
    public static final int scan_result_dialog = R.layout.scan_result_dialog;
}
