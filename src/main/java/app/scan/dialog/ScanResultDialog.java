/*
 * Modal dialog that shows a scanned image and the newline-separated text recognized from it, then
 * lets the user pick an action. Callers set the image, content and import mode through chained
 * setters before the dialog is first shown, because onCreate reads them once to decide which views
 * appear. Each action button stores its choice as the EVENT string in the ScannerConfig
 * preferences and cancels the dialog, while the close button only dismisses it. Dismissal recycles
 * the bitmap.
 */
package app.scan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.scan.res.ScanIds;
import app.scan.res.ScanLayouts;

public class ScanResultDialog extends Dialog {
    private Context context;
    private Bitmap image;
    private String content;
    private boolean importMode;

    public ScanResultDialog(@NonNull Context context) {
        super(context);
        this.context = context;
    }

    /**
     * A null bitmap is ignored and any earlier one is kept. The bitmap is recycled on dismiss, so
     * the caller must not draw it afterwards.
     */
    public ScanResultDialog setImage(Bitmap bitmap) {
        if (bitmap != null) {
            this.image = bitmap;
        }
        return this;
    }

    public ScanResultDialog setContent(String s) {
        if (s != null) {
            this.content = s;
        }
        return this;
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    public ScanResultDialog setImportMode(boolean m) {
        importMode = m;
        return this;
    }

    @Override
    public void dismiss() {
        // Recycling frees the bitmap's pixel memory, and nulling the field stops later use of the
        // recycled object.
        if (image != null) {
            image.recycle();
            image = null;
        }

        System.gc();

        super.dismiss();
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ScanLayouts.scan_result_dialog);
        ImageView imageView = findViewById(ScanIds.image_view);
        TextView activeTextView = findViewById(ScanIds.first_text_view);
        TextView infoView = findViewById(ScanIds.content_view);
        TextView numberView = findViewById(ScanIds.count_view);
        if (image != null) {
            imageView.setImageBitmap(image);
        }
        if (content != null) {
            // For example, "123\n456" splits into two entries, so the detail area, the call-all
            // button and a count of 2 are shown. A single entry shows only the first-entry view
            // unless import mode is on. Trailing empty lines are dropped by split.
            String[] contents = content.split("\n");
            if (contents.length > 1 || importMode)  {
                findViewById(ScanIds.detail_view).setVisibility(View.VISIBLE);
                findViewById(ScanIds.call_all_button).setVisibility(View.VISIBLE);

                infoView.setText(content);
                infoView.setVisibility(View.VISIBLE);
                infoView.setMovementMethod(ScrollingMovementMethod.getInstance());

                numberView.setText("共识别" + contents.length + "个号码");
                numberView.setVisibility(View.VISIBLE);
            }
            // With seven or more entries the image is hidden.
            if (contents.length > 6) {
                imageView.setVisibility(View.GONE);
            }
            activeTextView.setText(contents[0]);
        }

        // Import mode hides the single-number actions and the first-entry view, and relabels the
        // call-all button, which is then the only action besides close.
        if (importMode) {
            findViewById(ScanIds.call_button).setVisibility(View.GONE);
            findViewById(ScanIds.first_text_view).setVisibility(View.GONE);
            findViewById(ScanIds.wechat_button).setVisibility(View.GONE);
            ((TextView)findViewById(ScanIds.call_all_button)).setText("导入");
        }

        findViewById(ScanIds.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(ScanIds.call_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply writes asynchronously. cancel then dismisses the dialog and fires any
                // cancel listener, which the close button's plain dismiss does not.
                SharedPreferences.Editor editor = context.getSharedPreferences("ScannerConfig", Context.MODE_PRIVATE).edit();
                editor.putString("EVENT", "CALL");
                editor.apply();
                cancel();
            }
        });

        findViewById(ScanIds.call_all_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = context.getSharedPreferences("ScannerConfig", Context.MODE_PRIVATE).edit();
                editor.putString("EVENT", "CALL_ALL");
                editor.apply();
                cancel();
            }
        });

        findViewById(ScanIds.wechat_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = context.getSharedPreferences("ScannerConfig", Context.MODE_PRIVATE).edit();
                editor.putString("EVENT", "WECHAT");
                editor.apply();
                cancel();
            }
        });
    }
}
