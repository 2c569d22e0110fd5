/*
 * Runs once per process before any screen. It stores the application context and a main-looper
 * handler in static fields for code without a context, and starts the update manager with this
 * application. When phone-state permission is already granted, it also registers an
 * IncomingCallFloat for call-state changes. The permission is checked only here, so if it is
 * granted later, no listener is registered until the process starts again.
 */
package com.jalnevio.se;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import app.callpopup.IncomingCallFloat;

/**
 * The Application: keeps the application context and a main-thread handler for static callers,
 * and lets the update dialog follow the screen in front.
 */
public class BaseApp extends Application {
    public static Context context;
    public static Context appContext;
    public static Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        appContext = context;
        handler = new Handler(Looper.getMainLooper());
        updater.UpdateManager.getInstance().init(this);
        // The incoming-call popup follows the phone's call state for as long as the app runs.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).listen(new IncomingCallFloat(this), PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
