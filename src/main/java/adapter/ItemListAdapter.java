/*
 * Shows selectable list rows from maps keyed "ListItemImage", "ListItemTitle" and "ListItemCheck".
 * getView inflates list_view_select_item only when no recycled view is given and caches the three
 * child views in a ViewHolder stored as the view's tag. It then chooses between a solid rounded
 * colour and a Glide image load for the picture, sets the title and shows the check mark for rows
 * that carry any "ListItemCheck" value.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util2.PhoneUtils;

import com.bumptech.glide.Glide;
import com.jalnevio.se.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Map;

public class ItemListAdapter extends BaseAdapter {

    private android.content.Context context;
    private List<Map<String, Object>> items;
    private LayoutInflater inflater;

    public ItemListAdapter(Context context, List<Map<String, Object>> data) {
        this.inflater = LayoutInflater.from(context);
        this.items = data;
        this.context = context;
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
        // The holder comes from the new view or from the tag of the recycled one, so findViewById
        // runs only once per row view.
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.list_view_select_item, null);
            holder.image = (CircleImageView) convertView.findViewById(R.id.ListItemImage);
            holder.title = (TextView) convertView.findViewById(R.id.ListItemTitle);
            holder.check = (ImageView) convertView.findViewById(R.id.ListItemCheck);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Object imgUrl = items.get(position).get("ListItemImage");
        // A seven-character string containing '#', such as "#1A2B3C", is treated as a colour and
        // parsed by Color.parseColor. Anything else is passed to Glide as an image source.
        if (imgUrl.toString().contains("#") && imgUrl.toString().length() == 7) {
            GradientDrawable drawable = new GradientDrawable();//创建drawable
            drawable.setColor(Color.parseColor(imgUrl.toString()));//设置颜色
            // The colour fill gets 16 dp rounded corners, converted to pixels for this context.
            drawable.setCornerRadius(PhoneUtils.dpToPxFromContext(context, 16));//设置圆角大小

            // Clearing the image keeps a picture from an earlier use of this recycled row from
            // covering the colour background.
            holder.image.setImageDrawable(null);
            holder.image.setBackground(drawable);

        } else {
            try {
                // Clearing the background keeps a colour from an earlier use of this row from
                // showing behind the loaded image.
                holder.image.setBackground(null);
                Glide.with(context).load(imgUrl).into(holder.image);
            } catch (Exception e) {
            }
        }

        try {
            // A null title leaves the text view as it is.
            if (items.get(position).get("ListItemTitle") != null) {
                holder.title.setText((String) items.get(position).get("ListItemTitle"));
            }
            // Only the presence of a value counts; any non-null "ListItemCheck" shows the check
            // mark, whatever its content.
            if (items.get(position).get("ListItemCheck") != null) {
                holder.check.setVisibility(View.VISIBLE);
            } else {
                holder.check.setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
        return convertView;
    }

    /**
     * Per-row cache of child views, kept in the row view's tag.
     */
    public final class ViewHolder {
        public CircleImageView image;
        public TextView title;
        public ImageView check;
    }
}
