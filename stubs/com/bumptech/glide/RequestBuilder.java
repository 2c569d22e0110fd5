// Stand-in for Glide's RequestBuilder: reads a URL or file path off the main thread and shows the decoded bitmap; a failure leaves the view as it was.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

public class RequestBuilder {

    private final Object source;

    RequestBuilder(Object source) {
        this.source = source;
    }

    public void into(ImageView view) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap bitmap = decode(String.valueOf(source));
            if (bitmap != null) {
                mainThread.post(() -> view.setImageBitmap(bitmap));
            }
        }).start();
    }

    private static Bitmap decode(String source) {
        try (InputStream in = source.contains("://") ? new URL(source).openStream() : new FileInputStream(source)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
