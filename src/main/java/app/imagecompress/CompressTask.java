/*
 * Compresses a list of image Uris one at a time on AsyncTask's shared serial executor. Each
 * image's start, resulting Uri or failure is reported to a CompressCallback on the main thread
 * through a Handler. compressImage takes one of three paths: a source over the KB limit in quality
 * is downsampled, rotated if needed and re-encoded at 60; a smaller one is re-encoded at 90 only
 * when an output location is set; otherwise the source Uri is returned unchanged. Both re-encoding
 * paths write to a Uri derived from outputUri and the source file name.
 */
package app.imagecompress;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import model.PickError;
import app.imageutils.ImageUtils;
import app.imageutils.OutputFileUtils;

public class CompressTask implements Compressor, Handler.Callback {
    private final Context context;
    private List<Uri> uris;
    private CompressCallback callback;
    private final Handler handler;
    private int quality;
    /**
     * The configured output location. Each written result is derived from it and it is not
     * overwritten.
     */
    private Uri outputUri;
    private boolean usePng;

    /**
     * With null options the fields keep their defaults: quality 0, which sends every image down
     * the compression path, no output Uri, and JPEG output.
     */
    private CompressTask(Context context, CompressOptions options, List<Uri> uris, CompressCallback callback) {
        this.context = context;
        this.uris = uris;
        this.callback = callback;
        // Bound to the main looper with this as callback, so handleMessage and every
        // CompressCallback method run on the main thread whichever thread posts.
        this.handler = new Handler(Looper.getMainLooper(), this);
        if (options != null) {
            this.quality = options.getQuality();
            this.outputUri = options.getUri();
            this.usePng = options.isUsePng();
        }
    }

    private Uri compressImage(Uri uri) throws IOException, PickError {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // The size test reads available() from this first stream, e.g. with quality 100 a source
        // reporting 300000 bytes exceeds 102400 and is compressed.
        if (needsCompression(quality, in)) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = ImageUtils.computeSampleSize(in);
            // Decoding reads a second, freshly opened stream; in serves only the size test and the
            // sample-size computation and is closed at the end.
            Bitmap bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, opts);
            if (bitmap == null) {
                in.close();
                throw new IOException("image cannot be decoded");
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (ImageUtils.needsRotation(context, uri)) {
                bitmap = ImageUtils.rotateBitmap(bitmap, ImageUtils.getRotationDegree(context, uri));
            }
            bitmap.compress(usePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    60, baos);
            // The encoded bytes are already in baos, so the bitmap's pixels can be released before
            // the output is written.
            bitmap.recycle();
            Uri resultUri = OutputFileUtils.createOutputUri(context, this.outputUri, ImageUtils.getFileName(uri));
            OutputStream output = context.getContentResolver().openOutputStream(resultUri);
            if (output != null) {
                output.write(baos.toByteArray());
            }
            output.close();
            baos.close();
            in.close();
            return resultUri;
        } else if (outputUri != null) {
            Bitmap bitmap = BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
            if (bitmap == null) {
                in.close();
                throw new IOException("image cannot be decoded");
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            if (ImageUtils.needsRotation(context, uri)) {
                bitmap = ImageUtils.rotateBitmap(bitmap, ImageUtils.getRotationDegree(context, uri));
            }
            bitmap.compress(usePng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG,
                    90, baos);
            bitmap.recycle();
            Uri resultUri = OutputFileUtils.createOutputUri(context, this.outputUri, ImageUtils.getFileName(uri));
            OutputStream output = context.getContentResolver().openOutputStream(resultUri);
            if (output != null) {
                output.write(baos.toByteArray());
            }
            if (output != null) {
                output.close();
            }
            baos.close();
            in.close();
            return resultUri;
        }


        // With no need to shrink and no output location, the source is returned and nothing is
        // written.
        return uri;
    }

    // The limit is given in KB; a non-positive limit always compresses
    private boolean needsCompression(int quality, InputStream in) {
        try {
            // quality << 10 multiplies by 1024; if available() throws, the image is treated as
            // needing compression.
            return quality <= 0 || in.available() > quality << 10;
        } catch (IOException e) {
            return true;
        }
    }

    public static Compressor create(Context context, CompressOptions options, List<Uri> uris, CompressCallback callback) {
        return new CompressTask(context, options, uris, callback);
    }

    @Override
    public void compress() {
        // A null or empty list reports a single error and schedules no work.
        if (uris == null || uris.size() == 0) {
            if (callback != null) {
                callback.onError(new NullPointerException("image file cannot be null"));
            }
            return;
        }
        for (final Uri imageUri : uris) {
            // SERIAL_EXECUTOR runs these runnables one at a time in submission order, so each
            // image's start and result messages reach the handler before the next image's.
            AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        handler.sendMessage(handler.obtainMessage(1));
                        Uri uri = compressImage(imageUri);
                        handler.sendMessage(handler.obtainMessage(0, uri));
                    } catch (IOException e) {
                        handler.sendMessage(handler.obtainMessage(2, e));
                    } catch (PickError pickError) {
                        handler.sendMessage(handler.obtainMessage(2, pickError));
                    }
                }
            });
        }
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        // Without a callback the messages are dropped.
        if (callback == null) {
            return false;
        }

        // Codes posted by compress: 1 before work starts, 0 with the result Uri, 2 with the thrown
        // exception.
        switch (msg.what) {
            case 0:
                callback.onSuccess((Uri) msg.obj);
                break;
            case 1:
                callback.onStart();
                break;
            case 2:
                callback.onError((Throwable) msg.obj);
                break;
        }
        return false;
    }
}
