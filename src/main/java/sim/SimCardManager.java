package sim;

import android.app.Activity;
import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.List;

/**
 * The SIM cards in use, read from the system's subscription service. Reading needs the
 * phone-state permission; without it loadSimCards throws a SecurityException.
 */
public class SimCardManager {
    private static SimCardManager instance;
    private Context context;
    private int simCount;

    public static synchronized SimCardManager getInstance() {
        if (instance == null) {
            instance = new SimCardManager();
        }
        return instance;
    }

    public SimCardManager attach(Activity activity) {
        context = activity.getApplicationContext();
        return this;
    }

    public SimCardManager loadSimCards(Activity activity) {
        SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> cards = manager.getActiveSubscriptionInfoList();
        simCount = cards == null ? 0 : cards.size();
        return this;
    }

    public boolean isDualSim() {
        return simCount > 1;
    }
}
