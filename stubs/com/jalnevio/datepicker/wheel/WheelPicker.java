// Stand-in for the WheelPicker library view (aigestudio WheelPicker, renamed): a single-choice list whose tapped item becomes the selected one.
package com.jalnevio.datepicker.wheel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends ListView {

    public interface OnItemSelectedListener {
        void onItemSelected(WheelPicker picker, Object data, int position);
    }

    private final List<Object> data = new ArrayList<>();
    private OnItemSelectedListener listener;

    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setChoiceMode(CHOICE_MODE_SINGLE);
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                listener.onItemSelected(this, data.get(position), position);
            }
        });
    }

    public void setData(List<?> items) {
        data.clear();
        data.addAll(items);
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_single_choice, data));
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * animated is ignored: the item is checked and scrolled to at once, where the real wheel can
     * animate the scroll to it.
     */
    public void setSelectedItemPosition(int position, boolean animated) {
        setItemChecked(position, true);
        setSelection(position);
    }
}
