/*
 * Starts compression of the configured images and reports each one's start, result Uri or error
 * through CompressCallback.
 */
package app.imagecompress;

import android.net.Uri;

public interface Compressor {
    void compress();

    interface CompressCallback {
        void onStart();

        void onSuccess(Uri uri);

        void onError(Throwable throwable);
    }
}
