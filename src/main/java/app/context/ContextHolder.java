/*
 * Keeps the latest Context in a volatile field, along with a set of ContextListener callbacks.
 * setContext stores the context and notifies every registered listener, and a listener added after
 * a context is set is called at once.
 */
package app.context;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 上下文持有者
 * 上下文不可用时可以将回调放入队列，并在上下文可用时通知。
 */
public final class ContextHolder {
  private final Set<ContextListener> listeners = new CopyOnWriteArraySet<>();
  private volatile Context context;

  /**
   * 添加上下文侦听器
   * 如果上下文已可用，则立即调用该侦听器的onContextAvailable（），
   * 然后将此侦听器加入队列。
   *
   * @param contextListener 上下文侦听器
   */
  public void addListener(@NonNull ContextListener contextListener) {
    // A listener added while a context is present is called here and again on each later
    // setContext; adding the same listener twice keeps only one entry.
    if (context != null) {
      contextListener.onContextAvailable(context);
    }
    listeners.add(contextListener);
  }

  /**
   * 清除上下文
   */
  public void clearContext() {
    context = null;
  }

  /**
   * 设置可用上下文并通知所有接收到的监听器
   *
   * @param context 可用的上下文
   */
  public void setContext(@NonNull Context context) {
    this.context = context;
    for (ContextListener contextListener : listeners) {
      contextListener.onContextAvailable(context);
    }
  }

  /**
   * 返回当前上下文或null（如果不可用）
   *
   * @return Context
   */
  @Nullable
  public Context getContext() {
    return context;
  }

  /**
   * 移除上下文监听器
   *
   * @param contextListener 上下文侦听器
   */
  public void removeListener(@NonNull ContextListener contextListener) {
    listeners.remove(contextListener);
  }
}
