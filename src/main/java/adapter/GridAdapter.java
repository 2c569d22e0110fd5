/*
 * Shows grid cells from a list of maps, each holding two int resource ids: "ItemName" for a string
 * and "ItemImage" for a drawable. getView inflates item_home_grid once per cell and reuses
 * convertView when one is given, then fills the name and icon from the map at that position.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnevio.se.R;

import java.util.List;
import java.util.Map;

/**
 * 自定义Adapter
 */
public class GridAdapter extends BaseAdapter {
    private final String logTag = getClass().toString();
    private LayoutInflater inflater;
    private Context context;
    private List<Map<String, Object>> items;

    public GridAdapter(Context context, List<Map<String, Object>> data) {
        this.context = context;
        this.items = data;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (inflater == null) {
            // The inflater is fetched lazily on the first getView call and then kept.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_home_grid, null);
        }
        // A missing key or non-integer value throws on unboxing. It is swallowed here, so the cell
        // keeps whatever text and icon it already had.
        try {
            TextView tvName = convertView.findViewById(R.id.tvName);
            tvName.setText((int) items.get(position).get("ItemName"));
            ImageView ivIcon = convertView.findViewById(R.id.ivIcon);
            ivIcon.setImageResource((int) items.get(position).get("ItemImage"));

        } catch (Exception ex) {
        }
        return convertView;
    }
}
