/*
 * Helper that writes a layout id into a fragment's arguments and declares the callback for an
 * image result or a cancellation.
 */
package app.image;

import android.graphics.Bitmap;
import android.os.Bundle;

public class FragmentArgs {
    public static void setLayoutId(ImageFragment imageFragment, int layoutId) {
        if (imageFragment != null && layoutId != -1) {
            Bundle bundle = new Bundle();
            // A fresh Bundle replaces any existing arguments, while a null fragment or an id of -1
            // leaves them untouched.
            bundle.putInt("layout_id", layoutId);
            imageFragment.setArguments(bundle);
        }
    }

    public interface ImageCallback {
        void onCancel();

        void onImage(Bitmap bitmap, String str);
    }
}
