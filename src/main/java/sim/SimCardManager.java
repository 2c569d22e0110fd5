/*
 * A process-wide singleton that counts and locates the active SIM subscriptions. It has two paths.
 * attach followed by loadSimCards caches a card count that isDualSim reads. checkSimCard and
 * getSimCardStatus query the subscription list afresh on each call, using the Context passed to
 * them.
 */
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
    /**
     * Created lazily in getInstance; the method is synchronized so that two threads cannot each
     * create an instance.
     */
    private static SimCardManager instance;
    /**
     * Held as the application context, so the singleton does not keep the activity itself.
     */
    private Context context;
    /**
     * Set only by loadSimCards; isDualSim reads 0 until then.
     */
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
        // Uses the context stored by attach, not the activity argument, so attach must be called
        // first.
        SubscriptionManager manager = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> cards = manager.getActiveSubscriptionInfoList();
        // A null list counts as zero cards.
        simCount = cards == null ? 0 : cards.size();
        return this;
    }

    public boolean isDualSim() {
        return simCount > 1;
    }

    /** The single-card check: an error unless exactly one card is in. */
    public SimCardCheckResult checkSimCard(Context context) {
        int[] slots = activeSlots(context);
        // One card in slot 1 gives (false, 1); zero or two cards give (true, -1).
        return new SimCardCheckResult(slots.length != 1, slots.length == 1 ? slots[0] : -1);
    }

    public SimCardStatus getSimCardStatus(Context context) {
        int[] slots = activeSlots(context);
        // Cards in slots 0 and 1 give (true, 0, 1); one card in slot 1 gives (false, 1, -1); none
        // gives (false, -1, -1). With more than two cards, only the two lowest slots are reported.
        return new SimCardStatus(slots.length > 1, slots.length > 0 ? slots[0] : -1, slots.length > 1 ? slots[1] : -1);
    }

    /** Nothing to prepare: checkSimCard and getSimCardStatus read the cards afresh. */
    public SimCardManager init(Context context) {
        return this;
    }

    /** Slot indexes of the active cards, lowest first. */
    private int[] activeSlots(Context context) {
        SubscriptionManager manager = context.getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> cards = manager.getActiveSubscriptionInfoList();
        if (cards == null) {
            return new int[0];
        }
        int[] slots = new int[cards.size()];
        for (int i = 0; i < slots.length; i++) {
            slots[i] = cards.get(i).getSimSlotIndex();
        }
        // Sorting makes the first slot the lowest one, whatever order the system lists the
        // subscriptions in.
        java.util.Arrays.sort(slots);
        return slots;
    }

    public static class SimCardCheckResult {
        private final boolean error;
        private final int simSlot;

        SimCardCheckResult(boolean error, int simSlot) {
            this.error = error;
            this.simSlot = simSlot;
        }

        public boolean hasError() {
            return error;
        }

        public int getSimSlot() {
            return simSlot;
        }
    }

    public static class SimCardStatus {
        private final boolean dualSim;
        private final int firstSlotIndex;
        private final int secondSlotIndex;

        SimCardStatus(boolean dualSim, int firstSlotIndex, int secondSlotIndex) {
            this.dualSim = dualSim;
            this.firstSlotIndex = firstSlotIndex;
            this.secondSlotIndex = secondSlotIndex;
        }

        public boolean isDualSim() {
            return dualSim;
        }

        public int getFirstSlotIndex() {
            return firstSlotIndex;
        }

        public int getSecondSlotIndex() {
            return secondSlotIndex;
        }
    }
}
