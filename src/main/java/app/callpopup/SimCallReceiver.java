/*
 * Handles phone-state broadcasts and skips outgoing-call broadcasts. When the state is idle and
 * the broadcast carries an incoming number, it runs onIdleTask 600 ms later. The handler, when it
 * receives a message, opens SimCallSyncActivity in a new task, using the context kept by the
 * latest onReceive.
 */
package app.callpopup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.jalnevio.se.SimCallSyncActivity;

import app.util2.DelayRunner;

public class SimCallReceiver extends BroadcastReceiver
{
    /**
     * Kept from the latest broadcast so that the handler has a context for starting the activity.
     */
    private Context context;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        this.context = context;
        // Outgoing-call broadcasts skip all state handling.
        if (!action.equals(Intent.ACTION_NEW_OUTGOING_CALL))
        {
            String phoneState = intent.getStringExtra("state");
            String incomingNumber = intent.getExtras().getString("incoming_number");
            if (phoneState == null)
                return;
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE))
            {
                // Idle broadcasts without an incoming number schedule nothing.
                if (incomingNumber == null)
                    return;
                DelayRunner.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        onIdleTask();
                    }
                }, 600);
            }
            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))
            {
            }
            else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING))
            {
            }
        }
    }

    // 处理挂机任务
    private void onIdleTask()
    {
    }

    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            try
            {
                // 打开 SIM 通话同步界面
                Intent secondIntent = new Intent(context, SimCallSyncActivity.class);
                // FLAG_ACTIVITY_NEW_TASK is needed because the context passed to a receiver is not
                // an activity.
                secondIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(secondIntent);
            }
            catch (Exception e)
            {
            }
        }
    };
}
