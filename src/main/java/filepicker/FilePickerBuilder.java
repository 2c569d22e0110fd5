/*
 * Collects picker options into one PickerConfig through chained with* calls, then start launches
 * FilePickerActivity with that config serialized under the "param" extra. Before start the caller
 * must give either an activity (withActivity) or a fragment (withFragment). The fragment path also
 * takes its host activity to build the Intent. The result goes back to whichever one launched the
 * picker, under the same request code.
 */
package filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.jalnevio.filepicker.ui.FilePickerActivity;

import config.PickerConfig;

/**
 * Collects the picker settings and starts FilePickerActivity for a result; the picked paths come
 * back under PathConstants.PATHS.
 */
public class FilePickerBuilder {
    private Activity activity;
    /**
     * Stays 0 when withRequestCode is never called; the caller's onActivityResult must match on
     * the same value.
     */
    private int requestCode;
    /**
     * Every option setter writes into this one config object, so the last call for an option wins.
     */
    private final PickerConfig config = new PickerConfig();

    public FilePickerBuilder withActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public FilePickerBuilder withRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public FilePickerBuilder withTitle(String title) {
        config.setTitle(title);
        return this;
    }

    public FilePickerBuilder withIconStyle(int iconStyle) {
        config.setIconType(iconStyle);
        return this;
    }

    public FilePickerBuilder withMultiMode(boolean multiMode) {
        config.setMultiMode(multiMode);
        return this;
    }

    public FilePickerBuilder withStartPath(String path) {
        config.setPath(path);
        return this;
    }

    public FilePickerBuilder withIsGreater(boolean isGreater) {
        config.setGreater(isGreater);
        return this;
    }

    public FilePickerBuilder withFileSize(long fileSize) {
        config.setFileSize(fileSize);
        return this;
    }

    public FilePickerBuilder withChooseMode(boolean fileMode) {
        config.setFileMode(fileMode);
        return this;
    }

    public FilePickerBuilder withFileFilter(String[] fileTypes) {
        config.setFileTypes(fileTypes);
        return this;
    }

    public FilePickerBuilder withShowHidden(boolean showHidden) {
        config.setShowHidden(showHidden);
        return this;
    }

    public void start() {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        Bundle bundle = new Bundle();
        // The picker activity reads the config back under this exact "param" key.
        bundle.putSerializable("param", config);
        intent.putExtras(bundle);
        // A set fragment takes priority over the activity, so the result reaches the fragment's
        // onActivityResult and not the host activity's.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private Fragment fragment;

    /** The picked paths come back to this fragment's onActivityResult. */
    public FilePickerBuilder withFragment(Fragment fragment) {
        this.fragment = fragment;
        // Replaces any activity given earlier with the fragment's host, which the Intent needs as
        // its Context; getActivity is read once here, so the fragment must already be attached.
        activity = fragment.getActivity();
        return this;
    }
}
