// Stand-in for AndroidX FragmentActivity: hosts fragments and view models, and hands permission and activity results to XXPermissions and to the fragments that asked.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelStoreOwner;

import com.hjq.permissions.XXPermissions;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps view models in a plain map rather than a ViewModelStore, and, unlike AndroidX, hands every
 * permission result and each activity result that no fragment claims to XXPermissions.onResult.
 */
public class FragmentActivity extends Activity implements ViewModelStoreOwner {

    private final FragmentManager fragments = new FragmentManager(this);
    private final Map<Class<?>, ViewModel> viewModels = new HashMap<>();

    public FragmentManager getSupportFragmentManager() {
        return fragments;
    }

    @Override
    public Map<Class<?>, ViewModel> getViewModelStore() {
        return viewModels;
    }

    @Override
    protected void onResume() {
        super.onResume();
        fragments.dispatchResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        fragments.dispatchPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        fragments.dispatchDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return super.onContextItemSelected(item) || fragments.dispatchContextItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        XXPermissions.onResult(this, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (!fragments.dispatchActivityResult(requestCode, resultCode, data)) {
            XXPermissions.onResult(this, requestCode);
        }
    }
}
