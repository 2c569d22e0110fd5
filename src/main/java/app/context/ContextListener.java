/*
 * Lets code run once a non-null context can be had, instead of when it is first created.
 */
package app.context;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Told by ContextHolder when a context becomes available.
 */
public interface ContextListener {
    void onContextAvailable(@NonNull Context context);
}
