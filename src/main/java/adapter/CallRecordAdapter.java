/*
 * Turns each record map into a list row, reusing the recycled row when the list passes one.
 * getView reads the keys phone_number, c_name, call_end, call_sim, call_status and phone_id, so
 * every map in the list must carry them with non-null values. The selection mode and the chosen
 * phones are set from outside through the two setters. Neither setter redraws the list, so the
 * caller refreshes it afterwards.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.jalnevio.se.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.util2.PhoneUtils;

/**
 * Rows of the quick-dial records: number, name, last call time and status; in selection mode a
 * mark shows which rows are chosen.
 */
public class CallRecordAdapter extends BaseAdapter {
    private final Context context;
    /**
     * Held, not copied, so changes the caller makes to the list show on the next redraw.
     */
    private final List<Map<String, Object>> records;
    private boolean selectionMode;
    /**
     * Matched against each record's phone_id as a string; it starts empty, so no row is marked
     * until setSelectedPhones is called.
     */
    private List<String> selectedPhones = new ArrayList<>();

    public CallRecordAdapter(Context context, List<Map<String, Object>> records) {
        this.context = context;
        this.records = records;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setSelectedPhones(List<String> selectedPhones) {
        this.selectedPhones = selectedPhones;
    }

    @Override
    public int getCount() {
        return records.size();
    }

    @Override
    public Object getItem(int position) {
        return records.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_quick_record_list, parent, false);
        Map<String, Object> record = records.get(position);
        ((TextView) row.findViewById(R.id.tvPhone)).setText(record.get("phone_number").toString());
        ((TextView) row.findViewById(R.id.tvName)).setText(record.get("c_name").toString());
        ((TextView) row.findViewById(R.id.tvDate)).setText(record.get("call_end").toString());
        TextView status = row.findViewById(R.id.tvCallStatus);
        int sim = (int) record.get("call_sim");
        // A call_status of "1" is styled as connected and "2" as not connected. Any other value is
        // styled as not dialed, which takes no SIM.
        if (record.get("call_status").equals("1")) {
            PhoneUtils.styleConnected(context, status, sim);
        } else if (record.get("call_status").equals("2")) {
            PhoneUtils.styleNotConnected(context, status, sim);
        } else {
            PhoneUtils.styleNotDialed(context, status);
        }
        TextView check = row.findViewById(R.id.ivItemCheck);
        check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        // The mark text is set even while the mark is hidden, so a reused row never keeps another
        // record's state.
        check.setText(selectedPhones.contains(record.get("phone_id").toString()) ? "☑" : "☐");
        return row;
    }
}
