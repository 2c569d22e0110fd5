/*
 * Keeps the entry in a HashMap so the whole object can be serialized.
 */
package app.database;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A call-log entry (name, number, id, date, duration, callStatus, sim...) handed back from the
 * recent-calls list.
 */
public class RecentCallItem implements Serializable {
    private HashMap<String, String> data = new HashMap<>();

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        // Copies the given map, so later changes the caller makes don't reach the item and any map
        // type is stored as a HashMap; getData, in contrast, hands out the live map.
        this.data = new HashMap<>(data);
    }
}
