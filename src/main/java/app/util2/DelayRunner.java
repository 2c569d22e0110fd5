package app.util2;

import com.jalnevio.se.BaseApp;

public class DelayRunner {
    /**
     * 延迟执行
     * @param myRunnable 要执行的任务
     * @param ms 延迟毫秒数
     */
    public static void postDelayed(Runnable myRunnable,int ms)
    {
        // Queued on BaseApp.handler; the call returns without waiting for the task.
        BaseApp.handler.postDelayed(myRunnable,ms);
    }
}
