/*
 * Builds the 42 date cells of a month calendar and draws one cell view per date. The constructor
 * stores the month calendar, rewinds it to the grid start and steps it forward a day at a time to
 * fill days. It also records the shown month in currentMonth. getView then reads a date from days
 * and colours its cell from the weekday, today, the selected date and whether the date's formatted
 * string appears in the appointments list. setSelectedDate only swaps the calendar that getView
 * compares against, so callers need notifyDataSetChanged for the grid to redraw.
 */
package adapter;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util2.PhoneUtils;

import com.jalnevio.se.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CalendarAdapter extends BaseAdapter {

    private android.content.res.Resources resources;
    /**
     * The 42 consecutive dates of the grid, in display order; position n in the grid is
     * days.get(n).
     */
    ArrayList<Date> days;
    /**
     * Holds the caller's Calendar by reference, not a copy, and buildDays mutates it; after
     * construction it sits one day past the last grid cell.
     */
    private Calendar displayMonth = Calendar.getInstance();
    private Calendar selectedDate = Calendar.getInstance();
    private Calendar today = Calendar.getInstance();
    /**
     * Month index of the month being shown, captured before the rewind, so getView can tell
     * in-month cells from the spill-over days of neighbouring months.
     */
    private int currentMonth = 0;
    private List<String> appointments;
    private android.app.Activity activity;

    public CalendarAdapter(android.app.Activity activity, java.util.Calendar monthCalendar, List<String> dates) {
        this.displayMonth = monthCalendar;
        this.activity = activity;
        resources = activity.getResources();
        // buildDays reads displayMonth and sets currentMonth, so it must run after displayMonth is
        // assigned above.
        days = buildDays();
        appointments = dates;
    }

    /**
     * Compares year, month and day of month through the Date getters, which use the default time
     * zone, so differing times on the same day still match.
     */
    private Boolean isSameDay(Date date,Date date1) {
        if (date.getYear() != date1.getYear()) {
            return false;
        }
        if(date.getMonth()!=date1.getMonth()){
            return false;
        }
        if(date.getDate()!=date1.getDate()){
            return false;
        }
        return true;

    }

    // Moves the calendar back to the first cell of the 6-week grid for its month
    private void moveToGridStart() {
        // Jumping to the 1st first makes DAY_OF_WEEK below describe the month's first day.
        displayMonth.set(java.util.Calendar.DAY_OF_MONTH, 1);
        currentMonth = displayMonth.get(java.util.Calendar.MONTH);
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this counts days back to the Monday
        // on or before the 1st, with Sunday (−1) mapped to 6.
        int week = displayMonth.get(java.util.Calendar.DAY_OF_WEEK) - 2;
        if (week < 0) {
            week = 6;
        }
        displayMonth.add(java.util.Calendar.DAY_OF_WEEK, -week);
        // The extra day puts the first cell on the Sunday before that Monday. Example: a month
        // starting Wednesday (4) gives week = 2, back to Monday, then back to Sunday. A month
        // starting Sunday goes back 6 then 1, so its whole first row belongs to the previous
        // month.
        displayMonth.add(java.util.Calendar.DAY_OF_MONTH, -1);
    }

    private ArrayList<Date> buildDays() {
        moveToGridStart();
        ArrayList<Date> days = new ArrayList<Date>();
        // 42 cells, six rows of seven, enough for any month whatever weekday it starts on.
        for (int i = 1; i <= 42; i++) {
            // Calendar.getTime returns a new Date each call, so each list entry stays fixed while
            // displayMonth keeps advancing.
            days.add(displayMonth.getTime());
            displayMonth.add(java.util.Calendar.DAY_OF_MONTH, 1);
        }
        return days;
    }

    public void setSelectedDate(java.util.Calendar selectedDate) {
        this.selectedDate = selectedDate;
    }

    public int getCount() {
        return days.size();
    }

    public Object getItem(int position) {
        return days.get(position);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh cell is built on every call and convertView is ignored, so no state leaks
        // between recycled cells.
        LinearLayout layout = new LinearLayout(activity);
        // Cell ids are position + 5000 and date text ids are position + 500, so both can be found
        // by grid position.
        layout.setId(position + 5000);
        LinearLayout ll_date = new LinearLayout(activity);
        ll_date.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(resources.getColor(R.color.white));
        Date date = (Date) getItem(position);

        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(date);
        int displayMonth = calendar.get(java.util.Calendar.MONTH);
        int dayOfWeek = calendar.get(java.util.Calendar.DAY_OF_WEEK);
        layout.setBackgroundColor(resources.getColor(R.color.white));
        // Later setBackgroundColor calls win. The final order of priority is: selected date, then
        // appointment day, then today, then Saturday (7) or Sunday (1), then white.
        if (dayOfWeek == 7)
            layout.setBackgroundColor(resources.getColor(R.color.text_6));
        if (dayOfWeek == 1)
            layout.setBackgroundColor(resources.getColor(R.color.text_7));

        TextView textView = new TextView(activity);

        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextSize(9);
        if (isSameDay(today.getTime(),date)) {
            layout.setBackgroundColor(resources.getColor(R.color.event_center));
            // Only today's cell gets the small "今日" label; every other cell has an empty second
            // line.
            textView.setText("今日");
        }

        if (isSameDay(selectedDate.getTime(),date)) {
            layout.setBackgroundColor(resources.getColor(R.color.selection));
        } else if (isSameDay(today.getTime(),date)) {
            // Today's earlier event_center colour is always replaced here, either by selection or
            // by calendar_zhe_day.
            layout.setBackgroundColor(resources.getColor(R.color.calendar_zhe_day));
        }


        TextView tv_date = new TextView(activity);
        tv_date.setGravity(Gravity.CENTER_HORIZONTAL);

        // Only the month index is compared, which is enough because the grid spans at most three
        // adjacent months.
        if (displayMonth == currentMonth) {
            textView.setTextColor(resources.getColor(R.color.ToDayText));
            tv_date.setTextColor(resources.getColor(R.color.Text));

        } else {
            tv_date.setTextColor(resources.getColor(R.color.noMonth));
            textView.setTextColor(resources.getColor(R.color.noMonth));

        }
        tv_date.setText(String.valueOf(date.getDate()));
        tv_date.setId(position + 500);
        // The cell's Date is kept as its tag so click handlers can read which day was tapped.
        layout.setTag(date);
        // The flag view is added to every cell, empty when the date has no appointment.
        ImageView flg = new ImageView(activity);
        // Appointments match by the string from PhoneUtils.formatDateValue, so list entries
        // must use that exact format.
        if (appointments != null && appointments.contains(PhoneUtils.formatDateValue(date))) {
            // An appointment day shows the flag, and its colour overrides today's colour unless
            // the day is also selected.
            flg.setImageResource(R.mipmap.ic_appointmen_flag);
            if (isSameDay(selectedDate.getTime(),date)) {
                layout.setBackgroundColor(resources.getColor(R.color.selection));
            } else {
                layout.setBackgroundColor(resources.getColor(R.color.has_data));
            }

        }
        layout.addView(tv_date, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        layout.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Drawable ic_appointmen_flag = activity.getResources().getDrawable(R.mipmap.ic_appointmen_flag);
        // The flag row is always sized to the flag drawable's intrinsic height, so cells with and
        // without appointments keep the same height.
        layout.addView(flg, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ic_appointmen_flag.getIntrinsicHeight()));

        return layout;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
