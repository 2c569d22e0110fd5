/*
 * Downloads a URL to a file with one shared OkHttpClient, reporting progress, success or failure
 * through DownloadListener. download enqueues the request and returns at once. Every listener call
 * then runs on OkHttp's callback thread, not the caller's. The body is streamed in 2048-byte
 * chunks into path/fileName, with progress given as a percentage of the declared content length.
 */
package app.util2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadManager {

    private static DownloadManager instance;
    private final OkHttpClient client;

    private DownloadManager() {
        client = new OkHttpClient();
    }

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public void download(String url, String path, String fileName, final DownloadListener listener) {
        Request request = new Request.Builder()
                .url(url)
                .build();

        // enqueue runs the call in the background, so the onFailure and onResponse callbacks
        // arrive later on another thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response){
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    // A non-2xx status becomes an IOException, so it reaches onError through the
                    // same catch as I/O failures.
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected response code " + response.code());
                    }
                    File dir = new File(path);
                    // The result of mkdirs is not checked; if the folder cannot be made, opening
                    // the FileOutputStream throws and onError is called.
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(dir, fileName);
                    is = response.body().byteStream();
                    // contentLength is -1 when the server gives no length.
                    long total = response.body().contentLength();
                    fos = new FileOutputStream(file);
                    long sum = 0;
                     while ((len = is.read(buf)) != -1) {
                        fos.write(buf, 0, len);
                        sum += len;
                        // Example: 4096 of 8192 bytes gives 50. When total is -1 the quotient is
                        // negative, so reported progress goes below zero.
                        int progress = (int) ((1.0f * sum / total) * 100);
                        listener.onProgress(progress);
                    }
                    fos.flush();
                    // Called after flush but before the streams are closed in finally.
                    listener.onSuccess(file);
                } catch (Exception e) {
                    // Exceptions thrown by the listener's own onProgress or onSuccess also land
                    // here, so onError can follow an onSuccess that threw.
                    listener.onError(e);
                } finally {
                    // Each stream is closed in its own try, so a failure closing one does not skip
                    // the other.
                    try {
                        if (is != null) {
                            is.close();
                        }
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * Callbacks run on OkHttp's background thread, so implementations that update views must
     * switch to the main thread themselves.
     */
    public interface DownloadListener {
        void onProgress(int progress);
        void onSuccess(File file);
        void onError(Exception e);
    }
}
