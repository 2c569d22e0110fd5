/*
 * camera() or album(), setOptions and setCompressOptions only set fields. callback(...) must come
 * last, since it stores the callback and starts the screen. The answer arrives later in
 * onActivityResult, which collects the files, compresses them and reports to the stored callback.
 * photoFile carries the camera's target file from callback(...) to the result. onDestroy drops the
 * callback, so a result that arrives after the owner is gone is ignored.
 */
package app.lifecycle2;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.imagecompress.CompressOptions;
import app.imagecompress.CompressTask;
import app.imagecompress.Compressor;
import model.PickError;
import pickeroptions.ImagePickerOptions;

/**
 * One pick: camera() or album(), the options, then callback(...) opens the system screen. The
 * photo (or the gallery images, copied into the picker's folder) goes through CompressTask and
 * the resulting file addresses reach the callback.
 */
public class RequestManager implements LifecycleListener {
    /**
     * Two codes let the result handler tell which screen answered and skip results meant for other
     * requests.
     */
    private static final int REQUEST_CAMERA = 3201;
    private static final int REQUEST_ALBUM = 3202;

    private final ImagePicker picker;
    private final Context context;
    private boolean camera;
    private ImagePickerOptions options;
    private CompressOptions compressOptions;
    private PhotoPickCallback callback;
    private File photoFile;

    RequestManager(ImagePicker picker, LifecycleRegistry lifecycle, Context context) {
        this.picker = picker;
        // Keeps the application context, so a finished activity is not held by this manager.
        this.context = context.getApplicationContext();
        lifecycle.addListener(this);
    }

    public RequestManager camera() {
        camera = true;
        return this;
    }

    public RequestManager album() {
        camera = false;
        return this;
    }

    public RequestManager setOptions(ImagePickerOptions options) {
        this.options = options;
        return this;
    }

    /**
     * The system camera and gallery used here have no crop step; every caller turns it off.
     */
    public RequestManager setCrop(boolean crop) {
        return this;
    }

    public RequestManager setCompressOptions(CompressOptions compressOptions) {
        this.compressOptions = compressOptions;
        return this;
    }

    public void callback(PhotoPickCallback callback) {
        this.callback = callback;
        if (camera) {
            // Named by the current milliseconds in the picker's folder; the camera writes the
            // photo straight into this file.
            photoFile = new File(folder(), "IMG_" + System.currentTimeMillis() + ".jpg");
            // The camera app gets a content uri from FileProvider under the authority
            // <package>.fileprovider, since recent Android versions refuse to pass a plain file
            // uri to another app. The flags let the camera write there.
            Uri output = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", photoFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            picker.startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            // Several images are asked for only when the options allow more than one; the gallery
            // may still return a single one.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, options != null && options.getMaxCount() > 1);
            picker.startActivityForResult(intent, REQUEST_ALBUM);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, or a callback already dropped, end here with no call.
        if ((requestCode != REQUEST_CAMERA && requestCode != REQUEST_ALBUM) || callback == null) {
            return;
        }
        // Any result but OK, including backing out, is reported as a cancel.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }
        List<Uri> picked = new ArrayList<>();
        try {
            if (requestCode == REQUEST_CAMERA) {
                // The camera wrote into photoFile, so its file uri is used directly rather than
                // the returned intent.
                picked.add(Uri.fromFile(photoFile));
            } else if (data.getClipData() != null) {
                ClipData clip = data.getClipData();
                for (int i = 0; i < clip.getItemCount(); i++) {
                    picked.add(copyToFolder(clip.getItemAt(i).getUri()));
                }
            } else {
                picked.add(copyToFolder(data.getData()));
            }
        } catch (IOException | RuntimeException e) {
            callback.onResult(new PickError("读取图片失败"));
            return;
        }
        // Final copies let the anonymous callback reach the callback and the result list.
        final PhotoPickCallback pickCallback = callback;
        final List<Uri> results = new ArrayList<>();
        CompressTask.create(context, compressOptions, picked, new Compressor.CompressCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(Uri uri) {
                results.add(uri);
                // The list goes out once, when the number of compressed results equals the number
                // of picks; with three picks it waits for the third onSuccess. A failed image
                // never adds to results, so then only the error reaches the callback.
                if (results.size() == picked.size()) {
                    pickCallback.onUrisReceived(results);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Runs once for each failing image, so several failures report several errors.
                pickCallback.onResult(new PickError("处理图片失败"));
            }
        }).compress();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onDestroy() {
        // After this, onActivityResult returns early, so a late result reaches no one.
        callback = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    private File folder() {
        // A "takephoto" folder inside the shared Pictures folder. The mkdirs result isn't checked,
        // so a missing folder shows up later as a failed write.
        File folder = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/takephoto");
        folder.mkdirs();
        return folder;
    }

    /** A gallery image as a file of its own in the picker's folder, so it can be read by path. */
    private Uri copyToFolder(Uri source) throws IOException {
        File copy = new File(folder(), "PICK_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks; read returns -1 at the end of the stream, which stops the
            // loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return Uri.fromFile(copy);
    }
}
