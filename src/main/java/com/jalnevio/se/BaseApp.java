package com.jalnevio.se;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
    }
}
