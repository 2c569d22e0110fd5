/*
 * Re-exports from R the view ids the scan result dialog looks up: an image, several text views and
 * its action buttons. This lets dialog code use them without importing R.
 */
package app.scan.res;

import com.jalnevio.se.R;

/**
 * Views of the scan result dialog.
 */
public class ScanIds {
    public static final int image_view = R.id.image_view;
    public static final int first_text_view = R.id.first_text_view;
    public static final int content_view = R.id.content_view;
    public static final int count_view = R.id.count_view;
    public static final int detail_view = R.id.detail_view;
    public static final int call_button = R.id.call_button;
    public static final int call_all_button = R.id.call_all_button;
    public static final int wechat_button = R.id.wechat_button;
    public static final int close_button = R.id.close_button;
}
