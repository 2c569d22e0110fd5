// Stand-in for AndroidX AppCompatDialog: a plain framework Dialog.
package androidx.appcompat.app;

import android.app.Dialog;
import android.content.Context;

/**
 * No supportRequestWindowFeature here, unlike AndroidX.
 */
public class AppCompatDialog extends Dialog {

    public AppCompatDialog(Context context, int theme) {
        super(context, theme);
    }
}
