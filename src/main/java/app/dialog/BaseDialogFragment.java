/*
 * Abstract fragment base that inflates a subclass-chosen layout, runs one-time load hooks for each
 * view, and shows or hides a blocking loading dialog. onCreate stores the host activity as the
 * context used for both inflation and the loading dialog, so neither works before onCreate. The
 * first onResume after each view creation runs onFirstResume and then onLoaded, and onDestroyView
 * rearms that.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.loading.LoadingDialog;

public abstract class BaseDialogFragment extends Fragment {
    private Context hostContext;
    private LoadingDialog loadingDialog;
    private boolean firstLoad = true;

    /**
     * Exceptions from dismissal are swallowed, and only then is the reference cleared. After a
     * normal dismiss the old dialog object is kept until showLoading replaces it.
     */
    protected void dismissLoading() {
        try {
            Dialog dialog = loadingDialog;
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            loadingDialog = null;
        }
    }

    protected abstract int getLayoutId();

    protected void onFirstResume() {
    }

    protected void onLoaded() {
    }

    protected void onViewCreated(View view) {
    }

    /**
     * Any earlier dialog is dismissed first so only one shows at a time. The new one is not
     * cancelable, and any exception while building or showing it is swallowed, leaving no dialog
     * on screen.
     */
    protected void showLoading(String str) {
        try {
            Dialog dialog = loadingDialog;
            if (dialog != null) {
                dialog.dismiss();
                loadingDialog = null;
            }
            LoadingDialog.Builder builder = new LoadingDialog.Builder(hostContext);
            builder.setMessage(str);
            loadingDialog = builder.create();
            loadingDialog.setCancelable(false);
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        hostContext = getActivity();
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup viewGroup, @Nullable Bundle bundle) {
        // With a null parent, layout params on the layout's root element are not applied.
        View inflate = LayoutInflater.from(hostContext).inflate(getLayoutId(), null);
        onViewCreated(inflate);
        return inflate;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resetting here lets the next onResume after the view is recreated run the first-load
        // hooks again.
        firstLoad = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (firstLoad) {
            onFirstResume();
            onLoaded();
            firstLoad = false;
        }
    }
}
