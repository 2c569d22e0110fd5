// Stand-in for TelephonyManagerPlus: the mobile network code of the card in each SIM slot, read from Android's SubscriptionManager.
package ir.siaray.telephonymanagerplus;

import android.content.Context;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

public class TelephonyManagerPlus {

    private final Context context;

    private TelephonyManagerPlus(Context context) {
        this.context = context;
    }

    public static TelephonyManagerPlus getInstance(Context context) {
        return new TelephonyManagerPlus(context);
    }

    /** MNC of the card in the first slot, -1 when there is none. */
    public int getMnc1() {
        return mnc(0);
    }

    public int getMnc2() {
        return mnc(1);
    }

    private int mnc(int slot) {
        SubscriptionInfo card = context.getSystemService(SubscriptionManager.class).getActiveSubscriptionInfoForSimSlotIndex(slot);
        return card == null ? -1 : card.getMnc();
    }
}
