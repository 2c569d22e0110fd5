// Stand-in for AndroidX Fragment: a page with its own view, lifecycle callbacks and activity results, hosted by the FragmentActivity stand-in.
package androidx.fragment.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment implements View.OnCreateContextMenuListener {

    FragmentActivity host;
    View view;
    boolean created;

    public FragmentActivity getActivity() {
        return host;
    }

    public Context getContext() {
        return host;
    }

    public final Resources getResources() {
        return host.getResources();
    }

    public final CharSequence getText(int resId) {
        return getResources().getText(resId);
    }

    /** Only BEHAVIOR_SET_USER_VISIBLE_HINT pagers change the hint, so it keeps AndroidX's default. */
    public boolean getUserVisibleHint() {
        return true;
    }

    public void startActivity(Intent intent) {
        host.startActivity(intent);
    }

    /** The result comes back to this fragment's onActivityResult with the same request code. */
    public void startActivityForResult(Intent intent, int requestCode) {
        host.getSupportFragmentManager().startActivityForResult(this, intent, requestCode);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onResume() {
    }

    public void onDestroyView() {
    }

    public void registerForContextMenu(View view) {
        view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        host.onCreateContextMenu(menu, v, menuInfo);
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    public void onDestroy() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
