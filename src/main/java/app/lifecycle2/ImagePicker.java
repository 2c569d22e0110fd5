/*
 * The constructor and startActivityForResult are package-private, so only this package can make a
 * picker or start a screen through it. The request code passed on is what the fragment's result
 * later carries back.
 */
package app.lifecycle2;

import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

/**
 * Entry of the photo picker. with(activity) gives the RequestManager kept by the activity's
 * view-less RequestManagerFragment; that fragment's ImagePicker opens the camera or the gallery,
 * so their results come back through the fragment.
 */
public class ImagePicker {
    private final RequestManagerFragment fragment;

    ImagePicker(RequestManagerFragment fragment) {
        this.fragment = fragment;
    }

    public static RequestManager with(FragmentActivity activity) {
        return RequestManagerRetriever.get().get(activity);
    }

    void startActivityForResult(Intent intent, int requestCode) {
        fragment.startActivityForResult(intent, requestCode);
    }
}
