// Stand-in for XXPermissions: asks Android and reports its answer.
package com.hjq.permissions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class XXPermissions {

    private static final int REQUEST_CODE = 0x5850;

    /** The request waiting for Android's answer; the AppCompatActivity stand-in hands that answer to onResult. */
    private static XXPermissions pending;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();
    private final Set<String> asked = new HashSet<>();
    private OnPermissionCallback callback;

    private XXPermissions(Activity activity) {
        this.activity = activity;
    }

    public static XXPermissions with(Activity activity) {
        return new XXPermissions(activity);
    }

    public XXPermissions permission(String... names) {
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    /** Asks for each missing permission once (special ones on their settings screen), then reports. */
    public void request(OnPermissionCallback callback) {
        // Nothing checks the manifest here, so a permission that is not declared is just reported
        // denied; the real library throws for it in debug builds.
        this.callback = callback;
        askNext();
    }

    /** Called by the AppCompatActivity stand-in when a permission dialog or settings screen returns. */
    public static void onResult(Activity activity, int requestCode) {
        XXPermissions request = pending;
        if (requestCode == REQUEST_CODE && request != null && request.activity == activity) {
            request.askNext();
        }
    }

    public static boolean isGranted(Context context, String... names) {
        for (String name : names) {
            if (!isGranted(context, name)) {
                return false;
            }
        }
        return true;
    }

    public static void startPermissionActivity(Activity activity, String permission) {
        Intent intent = settingsIntent(activity, permission);
        if (intent == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(activity));
        }
        activity.startActivity(intent);
    }

    private void askNext() {
        pending = null;
        List<String> missing = new ArrayList<>();
        for (String name : permissions) {
            if (!asked.contains(name) && !isGranted(activity, name)) {
                missing.add(name);
            }
        }
        if (missing.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            report();
            return;
        }
        pending = this;
        for (String name : missing) {
            Intent intent = settingsIntent(activity, name);
            if (intent != null) {
                asked.add(name);
                activity.startActivityForResult(intent, REQUEST_CODE);
                return;
            }
        }
        asked.addAll(missing);
        activity.requestPermissions(runtimeNames(missing).toArray(new String[0]), REQUEST_CODE);
    }

    private void report() {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (String name : permissions) {
            (isGranted(activity, name) ? granted : denied).add(name);
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.onDenied(denied, neverAskAgain(denied));
        }
    }

    /** True when Android will no longer show its dialog for one of these runtime permissions. */
    private boolean neverAskAgain(List<String> denied) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        for (String name : denied) {
            if (settingsIntent(activity, name) != null) {
                continue;
            }
            for (String runtime : runtimeNames(List.of(name))) {
                if (!isGranted(activity, runtime) && !activity.shouldShowRequestPermissionRationale(runtime)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean isGranted(Context context, String name) {
        if (name.equals(Permission.MANAGE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
        }
        if (name.equals(Permission.SYSTEM_ALERT_WINDOW)) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
        }
        for (String runtime : runtimeNames(List.of(name))) {
            if (ContextCompat.checkSelfPermission(context, runtime) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Before Android 11, all-files access means the two storage permissions. */
    private static List<String> runtimeNames(List<String> names) {
        List<String> runtime = new ArrayList<>();
        for (String name : names) {
            if (name.equals(Permission.MANAGE_EXTERNAL_STORAGE)) {
                runtime.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                runtime.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                runtime.add(name);
            }
        }
        return runtime;
    }

    /** The settings screen that grants a special permission, or null for a permission asked by dialog. */
    private static Intent settingsIntent(Context context, String name) {
        if (name.equals(Permission.MANAGE_EXTERNAL_STORAGE) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, packageUri(context));
        }
        if (name.equals(Permission.SYSTEM_ALERT_WINDOW) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, packageUri(context));
        }
        return null;
    }

    private static Uri packageUri(Context context) {
        return Uri.parse("package:" + context.getPackageName());
    }

    /** A fragment asks through its activity, which receives Android's answer. */
    public static XXPermissions with(Fragment fragment) {
        return new XXPermissions(fragment.getActivity());
    }

    /** Opens the app's own settings page, where its permissions are switched on. */
    public static void startPermissionActivity(Activity activity) {
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(activity)));
    }

    /** Opens the settings screen of the first of the permissions. */
    public static void startPermissionActivity(Activity activity, String[] permissions) {
        // Only permissions[0] picks the screen and the other names are ignored; the real library
        // chooses the page from the whole list.
        startPermissionActivity(activity, permissions[0]);
    }

    /** Opens the app's own settings page from any context. */
    public static void startPermissionActivity(Context context) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context)));
    }
}
