/*
 * Shows a bottom popup of up to six wheel pickers, year through second, that lets the user pick a
 * date and time and returns it as text. The caller runs create() once to inflate the layout and
 * wire the wheels, then show() to load a Calendar and display the popup. The mode set at
 * construction hides wheels from the right: mode 0 keeps only the year, 1 the year and month, 2
 * year to day, and 3 everything but seconds. Each wheel change goes through applyDateTime, which
 * writes the shared Calendar, rebuilds all six option lists and re-selects the current values.
 * confirm() joins the six stored strings and hands them to the listener.
 */
package app.loading;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalnevio.datepicker.wheel.WheelPicker;
import com.jalnevio.se.R;

import java.util.Calendar;
import java.util.List;

import app.util.CalendarOptions;
import app.util.DensityUtils;
import app.util2.PhoneUtils;

public class DatePickerPopup2 extends PopupWindow {

    private Activity activity;
    private Window window;
    private View contentView;
    private int popupHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
    /**
     * Title and confirm text are read only by initView, so setTitle and setConfirmText take effect
     * only when called before create().
     */
    private String title = "请选择";
    private String confirmText = "确定";
    private WheelPicker yearWheel, monthWheel, dayWheel, hourWheel, minuteWheel, secondWheel;
    private LinearLayout monthLayout, dayLayout, hourLayout, minuteLayout, secondLayout;
    private Calendar calendar;
    /**
     * Used as both the focusable flag and the outside-touchable flag, so while true a touch
     * outside the popup dismisses it; nothing in the class changes it.
     */
    private boolean touchDismissable = true;
    private OnDateSelectedListener listener;
    /**
     * Current selection as strings: the year unpadded and the rest zero-padded to two digits;
     * confirm() joins them as they stand.
     */
    private String year, month, day, hour, minute, second;
    /**
     * Positions of the current values in each wheel's option list, applied to the wheels by
     * scrollToSelection or scrollAfterYear.
     */
    private int yearIndex, monthIndex, dayIndex, hourIndex, minuteIndex, secondIndex;
    /**
     * Values 0 to 3 choose which wheels are hidden; any other value leaves every wheel visible and
     * sets no defaults.
     */
    private int mode; // 模式选择
    /**
     * Set in initRangeAndListeners to two years before and after the moment create() runs; they
     * bound every option list and show() does not refresh them.
     */
    private Calendar minDate, maxDate;
    public interface OnDateSelectedListener {
        void onDateSelected(String dateTime);
    }

    public DatePickerPopup2(Activity activity, Calendar calendar, int mode){
        this.activity = activity;
        this.calendar = calendar;
        this.mode = mode;
        // Gives zero-padded defaults to the fields whose wheels this mode hides.
        switch (mode){
            case 0:
                month = day = "01";
                hour =  minute = second = "00";
                break;
            case 1:
                day = "01";
                hour = minute = second = "00";
                break;
            case 2:
                hour = minute = second = "00";
                break;
            case 3:
                second = "00";
                break;
        }
    }

    // 创建 设置弹出框
    public void create() {
        // Must run before show() or dismissAndRestore(), which use the window field that initView
        // sets.
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Keeps the activity window so show() and dismissAndRestore() can dim it and restore its
        // alpha.
        window = activity.getWindow();
        contentView = inflater.inflate(R.layout.dialog_date, null);
        setContentView(contentView);
        setHeight(popupHeight);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setFocusable(touchDismissable);
        setOutsideTouchable(touchDismissable);
        // 设置弹出框动画
        setAnimationStyle(R.style.PopupStyle);
        ((TextView)contentView.findViewById(R.id.tvDateTitle)).setText(title);
        ((TextView)contentView.findViewById(R.id.tvDateConfirm)).setText(confirmText);
        // 初始化
        yearWheel = contentView.findViewById(R.id.year_wheel);
        monthLayout = contentView.findViewById(R.id.month_ll);
        monthWheel = contentView.findViewById(R.id.month_wheel);
        dayLayout = contentView.findViewById(R.id.day_ll);
        dayWheel = contentView.findViewById(R.id.day_wheel);
        hourLayout = contentView.findViewById(R.id.hour_ll);
        hourWheel = contentView.findViewById(R.id.hour_wheel);
        minuteLayout = contentView.findViewById(R.id.minute_ll);
        minuteWheel = contentView.findViewById(R.id.minute_wheel);
        secondLayout = contentView.findViewById(R.id.second_ll);
        secondWheel = contentView.findViewById(R.id.second_wheel);
        setWheelH();
        // Must come before fillWheels, which passes minDate and maxDate to every CalendarOptions
        // builder.
        initRangeAndListeners();
        fillWheels();
        contentView.findViewById(R.id.tvDateConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(PhoneUtils.isNotFastClick()) confirm();
            }
        });
        contentView.findViewById(R.id.ivDateClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAndRestore();
            }
        });
    }

    /**
     * Hides the layouts of the wheels the mode leaves out; in modes 1 and 2 it also gives the
     * visible month and day columns a 30 dp left margin.
     */
    private void setWheelH(){
        switch (mode){
            case 0:
                monthLayout.setVisibility(View.GONE);
                dayLayout.setVisibility(View.GONE);
                hourLayout.setVisibility(View.GONE);
                minuteLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.GONE);
                break;
            case 1:
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) monthLayout.getLayoutParams();
                layoutParams.leftMargin = DensityUtils.dpToPx(30);
                dayLayout.setVisibility(View.GONE);
                hourLayout.setVisibility(View.GONE);
                minuteLayout.setVisibility(View.GONE);
                secondLayout.setVisibility(View.GONE);
                break;
            case 2:
                int abc = DensityUtils.dpToPx(30);
                LinearLayout.LayoutParams l4 = (LinearLayout.LayoutParams) monthLayout.getLayoutParams();
                LinearLayout.LayoutParams l5 = (LinearLayout.LayoutParams) dayLayout.getLayoutParams();
                l4.leftMargin = abc;
                l5.leftMargin = abc;
                secondLayout.setVisibility(View.GONE);
                hourLayout.setVisibility(View.GONE);
                minuteLayout.setVisibility(View.GONE);
                break;
            case 3:
                secondLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void initRangeAndListeners() {
        yearWheel.setOnItemSelectedListener(wheelSelectListener);
        monthWheel.setOnItemSelectedListener(wheelSelectListener);
        dayWheel.setOnItemSelectedListener(wheelSelectListener);
        hourWheel.setOnItemSelectedListener(wheelSelectListener);
        minuteWheel.setOnItemSelectedListener(wheelSelectListener);
        secondWheel.setOnItemSelectedListener(wheelSelectListener);
        // The range is relative to the current clock, not to the calendar passed in.
        minDate = Calendar.getInstance();
        minDate.add(Calendar.YEAR, -2);
        maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, +2);
    }

    /**
     * Loads the wheels from the calendar without changing it: it splits the calendar into six
     * values, pads all but the year, looks each one up in its rebuilt option list and queues the
     * wheel positioning. Calendar.MONTH counts from 0, hence the +1, so March gives 3 and the
     * string "03".
     */
    private void fillWheels() {
        int yi = calendar.get(Calendar.YEAR);
        int mi = calendar.get(Calendar.MONTH) + 1;
        int di = calendar.get(Calendar.DAY_OF_MONTH);
        int hi = calendar.get(Calendar.HOUR_OF_DAY);
        int mii = calendar.get(Calendar.MINUTE);
        int si = calendar.get(Calendar.SECOND);
        List<String> years   = CalendarOptions.yearOptions(minDate, maxDate);
        List<String> months  = CalendarOptions.monthOptions(minDate, maxDate, calendar);
        List<String> days    = CalendarOptions.dayOptions(minDate, maxDate, calendar);
        List<String> hours   = CalendarOptions.hourOptions(minDate, maxDate, calendar);
        List<String> minutes = CalendarOptions.minuteOptions(minDate, maxDate, calendar);
        List<String> seconds = CalendarOptions.secondOptions(minDate, maxDate, calendar);
        year = String.valueOf(yi);
        month = CalendarOptions.twoDigits(mi);
        day = CalendarOptions.twoDigits(di);
        hour = CalendarOptions.twoDigits(hi);
        minute = CalendarOptions.twoDigits(mii);
        second = CalendarOptions.twoDigits(si);
        // indexOf gives -1 when a value is absent from its options; only applyDateTime replaces -1
        // with the last entry.
        yearIndex   = years.indexOf(year);
        monthIndex  = months.indexOf(month);
        dayIndex    = days.indexOf(day);
        hourIndex   = hours.indexOf(hour);
        minuteIndex = minutes.indexOf(minute);
        secondIndex = seconds.indexOf(second);
        yearWheel.setData(years);
        monthWheel.setData(months);
        dayWheel.setData(days);
        hourWheel.setData(hours);
        minuteWheel.setData(minutes);
        secondWheel.setData(seconds);
        // Posted to the year wheel's queue so the positioning runs after every wheel has its new
        // data and the current call has returned.
        yearWheel.post(this::scrollToSelection);
    }

    /**
     * One listener is shared by all six wheels. It tells them apart by view id and replaces only
     * the changed field before passing all six fields to applyDateTime. As an initialized field it
     * already exists when initRangeAndListeners registers it.
     */
    private WheelPicker.OnItemSelectedListener wheelSelectListener = new WheelPicker.OnItemSelectedListener() {
        @Override
        public void onItemSelected(WheelPicker picker, Object data, int position) {
            // Wheel data are the String lists set by fillWheels and applyDateTime, so the cast
            // holds.
            String newValue = (String) data;
            if(picker.getId() == R.id.year_wheel){
                applyDateTime(newValue, month, day, hour, minute, second);
            } else if(picker.getId() == R.id.month_wheel){
                applyDateTime(year, newValue, day, hour, minute, second);
            } else if(picker.getId() == R.id.day_wheel){
                applyDateTime(year, month, newValue, hour, minute, second);
            } else if(picker.getId() == R.id.hour_wheel){
                applyDateTime(year, month, day, newValue, minute, second);
            } else if(picker.getId() == R.id.minute_wheel){
                applyDateTime(year, month, day, hour, newValue, second);
            } else if(picker.getId() == R.id.second_wheel){
                applyDateTime(year, month, day, hour, minute, newValue);
            }
        }
    };

    /**
     * Positions all six wheels without animation; used after fillWheels.
     */
    private void scrollToSelection(){
        yearWheel.setSelectedItemPosition(yearIndex, false);
        monthWheel.setSelectedItemPosition(monthIndex, false);
        dayWheel.setSelectedItemPosition(dayIndex, false);
        hourWheel.setSelectedItemPosition(hourIndex, false);
        minuteWheel.setSelectedItemPosition(minuteIndex, false);
        secondWheel.setSelectedItemPosition(secondIndex, false);
    }
    /**
     * Like scrollToSelection, but leaves the year wheel where it is; applyDateTime queues it after
     * a change on any wheel.
     */
    private void scrollAfterYear() {
        monthWheel.setSelectedItemPosition(monthIndex, false);
        dayWheel.setSelectedItemPosition(dayIndex, false);
        hourWheel.setSelectedItemPosition(hourIndex, false);
        minuteWheel.setSelectedItemPosition(minuteIndex, false);
        secondWheel.setSelectedItemPosition(secondIndex, false);
    }

    /**
     * Applies one changed value. It stores the six strings, writes them into the calendar and
     * rebuilds every option list from the new calendar. It then moves any value no longer offered
     * to the last entry of its list. Every argument goes through Integer.parseInt, so each must be
     * a plain decimal string.
     */
    private void applyDateTime(String y, String m, String d, String h, String n, String s) {

        month = m;
        this.day = d;
        this.year = y;
        this.hour = h;
        this.minute = n;
        this.second = s;
        // The day is set to 1 before the year and month so a lenient Calendar cannot roll over. On
        // the 31st of January, setting month 2 directly would land on the 3rd of March, or the 2nd
        // in a leap year. The day is then capped to the month's length, so month 02 with day 31 in
        // a leap year gives day 29.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.YEAR, Integer.parseInt(y));
        calendar.set(Calendar.MONTH, Integer.parseInt(m) - 1);
        calendar.set(Calendar.DAY_OF_MONTH, Math.min(Integer.parseInt(d), calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(h));
        calendar.set(Calendar.MINUTE, Integer.parseInt(n));
        calendar.set(Calendar.SECOND, Integer.parseInt(s));
        List<String> years   = CalendarOptions.yearOptions(minDate, maxDate);
        List<String> months  = CalendarOptions.monthOptions(minDate, maxDate, calendar);
        List<String> days    = CalendarOptions.dayOptions(minDate, maxDate, calendar);
        List<String> hours   = CalendarOptions.hourOptions(minDate, maxDate, calendar);
        List<String> minutes = CalendarOptions.minuteOptions(minDate, maxDate, calendar);
        List<String> seconds = CalendarOptions.secondOptions(minDate, maxDate, calendar);
        yearWheel.setData(years);
        monthWheel.setData(months);
        dayWheel.setData(days);
        hourWheel.setData(hours);
        minuteWheel.setData(minutes);
        secondWheel.setData(seconds);
        // Lookups use the stored strings, which still hold the requested values rather than the
        // capped calendar day.
        yearIndex = years.indexOf(year);
        monthIndex = months.indexOf(month);
        dayIndex  =  days.indexOf(day);
        hourIndex = hours.indexOf(hour);
        minuteIndex = minutes.indexOf(minute);
        secondIndex = seconds.indexOf(second);
        // A missing value falls back to the last option: if the day list has 30 entries and lacks
        // "31", dayIndex becomes 29.
        if (yearIndex == -1)   yearIndex   = years.size()   - 1;
        if (monthIndex == -1)  monthIndex  = months.size()  - 1;
        if (dayIndex == -1)    dayIndex    = days.size()    - 1;
        if (hourIndex == -1)   hourIndex   = hours.size()   - 1;
        if (minuteIndex == -1) minuteIndex = minutes.size() - 1;
        if (secondIndex == -1) secondIndex = seconds.size() - 1;
        // The strings are re-read from the lists so that confirm() reports what the wheels will
        // show.
        year   = years.get(yearIndex);
        month  = months.get(monthIndex);
        day    = days.get(dayIndex);
        hour   = hours.get(hourIndex);
        minute = minutes.get(minuteIndex);
        second = seconds.get(secondIndex);
        yearWheel.post(this::scrollAfterYear);
    }

    private void confirm(){
        // Joins the six strings with dashes, a space and colons into year-month-day
        // hour:minute:second; hidden wheels still add their stored values.
        String dateTime = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + second;
        // A null listener is allowed; the popup still closes.
        if (listener != null) {
            listener.onDateSelected(dateTime);
        }
        dismissAndRestore();
    }

    /**
     * Sets the activity window's alpha back to 1 before dismissing; if show() has run, its dismiss
     * listener sets it to 1 again.
     */
    public DatePickerPopup2 dismissAndRestore(){
        WindowManager.LayoutParams windowlp = window.getAttributes();
        windowlp.alpha = 1f;
        window.setAttributes(windowlp);
        dismiss();
        return this;
    }

    /**
     * Requires create() first. It replaces the calendar and reloads every wheel from it, and
     * applyDateTime then changes the passed Calendar object as the user scrolls. It dims the
     * activity to half opacity and anchors the popup at the bottom centre of the window that holds
     * view.
     */
    public DatePickerPopup2 show(View view, Calendar calendar){
        this.calendar = calendar;
        fillWheels();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.alpha = 0.5f;
        window.setAttributes(layoutParams);
        showAtLocation(view, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Restores full opacity however the popup closes, including an outside touch, not only
        // through dismissAndRestore.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams layoutParams = window.getAttributes();
                layoutParams.alpha = 1f;
                window.setAttributes(layoutParams);
            }
        });
        return this;
    }

    public DatePickerPopup2 setTitle(String title) {
        this.title = title;
        return this;
    }
    public DatePickerPopup2 setConfirmText(String confirmText) {
        this.confirmText = confirmText;
        return this;
    }

    /**
     * Unlike the setters above it does not chain; it may be called before or after create(), since
     * confirm() reads the listener at tap time.
     */
    public void setListener(OnDateSelectedListener listener) {
        this.listener = listener;
    }
}
