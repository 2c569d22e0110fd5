// Stand-in for Glide's RequestBuilder: reads a URL or file path off the main thread and shows the decoded bitmap; a failure leaves the view as it was.
package com.bumptech.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class RequestBuilder {

    private final Object source;

    RequestBuilder(Object source) {
        this.source = source;
    }

    /** Nothing is cached here, so skipping the memory cache changes nothing. */
    public RequestBuilder skipMemoryCache(boolean skip) {
        return this;
    }

    /** Nothing is cached here, so the disk cache strategy changes nothing. */
    public RequestBuilder diskCacheStrategy(DiskCacheStrategy strategy) {
        return this;
    }

    /**
     * Every call starts its own thread and nothing is cancelled, so an older, slower load can
     * replace a newer image; real Glide clears the view's earlier request first and scales the
     * bitmap to the view.
     */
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
        try (InputStream in = open(source)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }

    /** A URL (http, https, file) is opened as one; anything else is taken for a file path. */
    private static InputStream open(String source) throws IOException {
        try {
            return new URL(source).openStream();
        } catch (MalformedURLException e) {
            return new FileInputStream(source);
        }
    }
}
