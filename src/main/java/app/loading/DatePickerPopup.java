/*
 * Lets the user pick a reminder date and time on six wheels, type reminder content, and submit
 * both through OnSubmitListener. After construction, initialize must run before showAt or
 * dismissRestored, because it inflates the views and fetches the activity window. Each wheel
 * change goes through setDate, which rebuilds every wheel's options from CalendarOptions between
 * now and two years ahead, snaps each field to a valid option and updates the weekday label.
 * submit checks that the content is non-empty and that the time is at least five minutes from now
 * before calling the listener and closing.
 */
package app.loading;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnevio.datepicker.wheel.WheelPicker;
import com.jalnevio.se.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.util.CalendarOptions;

import app.util2.PhoneUtils;
import app.util2.ToastUtils;

public class DatePickerPopup extends PopupWindow {
  private Activity activity;
  private Window window;
  private View contentView;
  private EditText contentEdit;
  private WheelPicker yearWheel;
  private WheelPicker monthWheel;
  private WheelPicker dayWheel;
  private WheelPicker hourWheel;
  private WheelPicker minuteWheel;
  private WheelPicker secondWheel;
  private TextView weekText;
  private OnSubmitListener callback;
  private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
  private boolean focusable = true;
  /**
   * These hold the currently selected values as the option strings shown on the wheels; submit
   * joins them into the date string.
   */
  private String year, month, day, hour, minute, second;
  /**
   * Wheel positions matching those strings, applied when a posted scroll runs.
   */
  private int yearIndex, monthIndex, dayIndex, hourIndex, minuteIndex, secondIndex;
  /**
   * Fixed bounds taken when the wheels are built: now, and now plus two years.
   */
  private Calendar minCalendar;
  private Calendar maxCalendar;
  /**
   * The date being edited; setDate writes every field into it, and the option lists and weekday
   * label are derived from it.
   */
  private Calendar currentCalendar;

  /**
   * Identifies the wheel by its view id and calls setDate with that one field replaced, keeping
   * the other five current strings.
   */
  private WheelPicker.OnItemSelectedListener wheelListener = new WheelPicker.OnItemSelectedListener() {
    @Override
    public void onItemSelected(WheelPicker picker, Object data, int position) {
      String value = (String) data;
      if (picker.getId() == R.id.year_wheel) {
        setDate(value, month, day, hour, minute, second);
      } else if (picker.getId() == R.id.month_wheel) {
        setDate(year, value, day, hour, minute, second);
      } else if (picker.getId() == R.id.day_wheel) {
        setDate(year, month, value, hour, minute, second);
      } else if (picker.getId() == R.id.hour_wheel) {
        setDate(year, month, day, value, minute, second);
      } else if (picker.getId() == R.id.minute_wheel) {
        setDate(year, month, day, hour, value, second);
      } else if (picker.getId() == R.id.second_wheel) {
        setDate(year, month, day, hour, minute, value);
      }
    }
  };

  /**
   * time has the form yyyy-MM-dd HH:mm:ss, and content has its spaces removed.
   */
  public interface OnSubmitListener {
    void onSubmit(String time, String content);
  }

  /**
   * Only stores the activity; no view or window exists until initialize is called.
   */
  public DatePickerPopup(Activity activity) {
    this.activity = activity;
  }

  /**
   * 判断时间是否五分钟以内
   *
   * @param date date值
   */
  private boolean isWithinFiveMinutes(String date) {
    // Counts both past and future times: with now at 10:00:00, 10:04:59 gives 299000 ms and true,
    // 10:05:00 gives 300000 ms and false, and 09:56:00 gives true.
    boolean isWithinFiveMinutes = false;

    try {
      Date nowDate = new Date();
      // Parses in the default time zone, using the same pattern submit uses to build the string.
      SimpleDateFormat spd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date newDate = spd.parse(date);
      long time = newDate.getTime() - System.currentTimeMillis();

      if (Math.abs(time) < (60 * 1000 * 5)) {
        isWithinFiveMinutes = true;
      }
    } catch (Exception e) {
      // 解析失败时返回false
    }

    // A parse failure leaves the result false, so submit then proceeds.
    return isWithinFiveMinutes;
  }

  public void initialize() {
    initView();
  }

  private void initWheels() {
    yearWheel.setOnItemSelectedListener(wheelListener);
    monthWheel.setOnItemSelectedListener(wheelListener);
    dayWheel.setOnItemSelectedListener(wheelListener);
    hourWheel.setOnItemSelectedListener(wheelListener);
    minuteWheel.setOnItemSelectedListener(wheelListener);
    secondWheel.setOnItemSelectedListener(wheelListener);

    minCalendar = Calendar.getInstance();
    maxCalendar = Calendar.getInstance();
    // 设置预约的最大年份为两年后
    maxCalendar.add(Calendar.YEAR, 2);
    // currentCalendar starts at now, so the wheels open on the current date and time.
    currentCalendar = Calendar.getInstance();

    int initYear = currentCalendar.get(Calendar.YEAR);
    // Calendar.MONTH is zero-based, so March yields 2 and the +1 gives 3.
    int initMonth = currentCalendar.get(Calendar.MONTH) + 1;
    int initDay = currentCalendar.get(Calendar.DATE);
    int initHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
    int initMinute = currentCalendar.get(Calendar.MINUTE);
    int initSecond = currentCalendar.get(Calendar.SECOND);

    List<String> yearOptions = CalendarOptions.yearOptions(minCalendar, maxCalendar);
    List<String> monthOptions = CalendarOptions.monthOptions(minCalendar, maxCalendar, currentCalendar);
    List<String> dayOptions = CalendarOptions.dayOptions(minCalendar, maxCalendar, currentCalendar);
    List<String> hourOptions = CalendarOptions.hourOptions(minCalendar, maxCalendar, currentCalendar);
    List<String> minuteOptions = CalendarOptions.minuteOptions(minCalendar, maxCalendar, currentCalendar);
    List<String> secondOptions = CalendarOptions.secondOptions(minCalendar, maxCalendar,currentCalendar);

    // Indexes come from indexOf, so each string must exactly match the text in its option list.
    year = String.valueOf(initYear);
    yearIndex = yearOptions.indexOf(year);
    month = CalendarOptions.twoDigits(initMonth);
    monthIndex = monthOptions.indexOf(month);
    day = CalendarOptions.twoDigits(initDay);
    dayIndex = dayOptions.indexOf(day);
    hour = CalendarOptions.twoDigits(initHour);
    hourIndex = hourOptions.indexOf(hour);
    minute = CalendarOptions.twoDigits(initMinute);
    minuteIndex = minuteOptions.indexOf(minute);
    second = CalendarOptions.twoDigits(initSecond);
    secondIndex = secondOptions.indexOf(second);

    yearWheel.setData(yearOptions);
    monthWheel.setData(monthOptions);
    dayWheel.setData(dayOptions);
    hourWheel.setData(hourOptions);
    minuteWheel.setData(minuteOptions);
    secondWheel.setData(secondOptions);

    // Scrolling is posted to the year wheel's message queue, so it runs on a later pass of the UI
    // thread after the data set above.
    yearWheel.post(new Runnable() {
      @Override
      public void run() {
        scrollToSelected();
      }
    });
    // The weekday label is set right away from currentCalendar, not from the posted scroll.
    updateWeekText();
  }

  private void initView() {
    LayoutInflater inflater = LayoutInflater.from(activity);
    // This is the activity's window, which showAt and dismissRestored dim and restore.
    window = activity.getWindow();
    contentView = inflater.inflate(R.layout.popup_appointment, null);
    // 设置弹出窗体的View
    this.setContentView(contentView);
    // 设置弹出窗体的高
    this.setHeight(height);
    // 设置弹出窗体的宽
    this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
    // 设置弹出窗体可点击
    this.setFocusable(focusable);
    this.setOutsideTouchable(focusable);
    // 设置弹出窗体动画效果
    this.setAnimationStyle(R.style.PopupStyle);

    // Views are looked up before initWheels, which needs every wheel and the weekday label.
    contentEdit = (EditText) contentView.findViewById(R.id.etContent);
    yearWheel = (WheelPicker) contentView.findViewById(R.id.year_wheel);
    monthWheel = (WheelPicker) contentView.findViewById(R.id.month_wheel);
    dayWheel = (WheelPicker) contentView.findViewById(R.id.day_wheel);
    hourWheel = (WheelPicker) contentView.findViewById(R.id.hour_wheel);
    minuteWheel = (WheelPicker) contentView.findViewById(R.id.minute_wheel);
    secondWheel = (WheelPicker) contentView.findViewById(R.id.second_wheel);
    weekText = (TextView) contentView.findViewById(R.id.tvWeek);

    initWheels();

    contentView.findViewById(R.id.tvDateConfirm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Confirm runs submit only when PhoneUtils.isNotFastClick returns true.
        if (PhoneUtils.isNotFastClick()){ submit(); }
      }
    });
    contentView.findViewById(R.id.ivDateClose).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismissRestored();
      }
    });
  }

  private void scrollToSelected() {
    yearWheel.setSelectedItemPosition(yearIndex, false);
    monthWheel.setSelectedItemPosition(monthIndex, false);
    dayWheel.setSelectedItemPosition(dayIndex, false);
    hourWheel.setSelectedItemPosition(hourIndex, false);
    minuteWheel.setSelectedItemPosition(minuteIndex, false);
    secondWheel.setSelectedItemPosition(secondIndex, false);
  }

  /**
   * Used after setDate; the year wheel is left where it is, while its index is still recomputed.
   */
  private void scrollToSelectedExceptYear() {
    monthWheel.setSelectedItemPosition(monthIndex, false);
    dayWheel.setSelectedItemPosition(dayIndex, false);
    hourWheel.setSelectedItemPosition(hourIndex, false);
    minuteWheel.setSelectedItemPosition(minuteIndex, false);
    secondWheel.setSelectedItemPosition(secondIndex, false);
  }

  private void setDate(String yearString, String monthString, String dayString, String hourString, String minuteString, String secondString) {
    year = yearString;
    month = monthString;
    day = dayString;
    hour = hourString;
    minute = minuteString;
    second = secondString;
    // Calendar is lenient by default, so the day is set to 1 before the month changes and is then
    // capped at the month's last day.
    currentCalendar.set(Calendar.DATE, 1);
    currentCalendar.set(Calendar.YEAR, Integer.parseInt(year));
    currentCalendar.set(Calendar.MONTH, Integer.parseInt(month) - 1);
    // Example: editing January 31 and then choosing month 02 in a non-leap year gives min(31, 28),
    // so the calendar holds February 28.
    currentCalendar.set(Calendar.DATE, Math.min(Integer.parseInt(day), currentCalendar.getActualMaximum(Calendar.DATE)));
    currentCalendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));
    currentCalendar.set(Calendar.MINUTE, Integer.parseInt(minute));
    currentCalendar.set(Calendar.SECOND, Integer.parseInt(second));

    // Options are rebuilt from the updated calendar, so the month, day, hour, minute and second
    // lists can change with the chosen year and month.
    List<String> yearOptions = CalendarOptions.yearOptions(minCalendar, maxCalendar);
    List<String> monthOptions = CalendarOptions.monthOptions(minCalendar, maxCalendar, currentCalendar);
    List<String> dayOptions = CalendarOptions.dayOptions(minCalendar, maxCalendar, currentCalendar);
    List<String> hourOptions = CalendarOptions.hourOptions(minCalendar, maxCalendar, currentCalendar);
    List<String> minuteOptions = CalendarOptions.minuteOptions(minCalendar, maxCalendar, currentCalendar);
    List<String> secondOptions = CalendarOptions.secondOptions(minCalendar, maxCalendar,currentCalendar);

    yearWheel.setData(yearOptions);
    monthWheel.setData(monthOptions);
    dayWheel.setData(dayOptions);
    hourWheel.setData(hourOptions);
    minuteWheel.setData(minuteOptions);
    secondWheel.setData(secondOptions);

    // A value missing from its new list falls back to the last option, so day "31" in a list
    // ending at "30" becomes "30".
    yearIndex = yearOptions.indexOf(year);
    if (yearIndex == -1) { yearIndex = yearOptions.size() - 1; }
    monthIndex = monthOptions.indexOf(month);
    if (monthIndex == -1) { monthIndex = monthOptions.size() - 1; }
    dayIndex = dayOptions.indexOf(day);
    if (dayIndex == -1) { dayIndex = dayOptions.size() - 1; }
    hourIndex = hourOptions.indexOf(hour);
    if (hourIndex == -1) { hourIndex = hourOptions.size() - 1; }
    minuteIndex = minuteOptions.indexOf(minute);
    if (minuteIndex == -1) { minuteIndex = minuteOptions.size() - 1; }
    secondIndex = secondOptions.indexOf(second);
    if (secondIndex == -1) { secondIndex = secondOptions.size() - 1; }

    // The strings are re-read from the lists so the fields match what the wheels show and what
    // submit will join.
    year = yearOptions.get(yearIndex);
    month = monthOptions.get(monthIndex);
    day = dayOptions.get(dayIndex);
    hour = hourOptions.get(hourIndex);
    minute = minuteOptions.get(minuteIndex);
    second = secondOptions.get(secondIndex);

    yearWheel.post(new Runnable() {
      @Override
      public void run() {
        scrollToSelectedExceptYear();
      }
    });
    updateWeekText();
  }

  private void updateWeekText() {
    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday; for example, 4 gives 星期三 and 1 gives
    // 星期天.
    String weekText = String.valueOf(currentCalendar.get(Calendar.DAY_OF_WEEK));
    switch (weekText) {
      case "1":
        weekText = "天";
        break;
      case "2":
        weekText = "一";
        break;
      case "3":
        weekText = "二";
        break;
      case "4":
        weekText = "三";
        break;
      case "5":
        weekText = "四";
        break;
      case "6":
        weekText = "五";
        break;
      case"7":
        weekText = "六";
        break;
    }
    this.weekText.setText("星期" + weekText);
  }

  private void submit() {
    // Only the space character is removed, anywhere in the text, so " a b " becomes "ab"; the
    // stripped text is what gets submitted.
    String content = contentEdit.getText().toString().replaceAll(" ", "");

    // A failed check shows a warning toast and returns, leaving the popup open.
    if (content.isEmpty()) {
      ToastUtils.createWarningToast(contentView.getContext(), "请输入回访提醒内容！", Toast.LENGTH_SHORT, true).show();
      return;
    }

    // Joins the selected strings as year-month-day hour:minute:second, the form that
    // isWithinFiveMinutes parses and the listener receives.
    String date = this.year + "-" + this.month + "-" + this.day + " " + this.hour + ":" + this.minute + ":" + this.second;
    if (isWithinFiveMinutes(date)) {
      ToastUtils.createWarningToast(contentView.getContext(), "5分钟以内，无需设置回访提醒！", Toast.LENGTH_SHORT, true).show();
      return;
    }

    // Without a callback, the content is kept and nothing is delivered, but the popup still
    // closes.
    if (callback != null) {
      contentEdit.setText("");
      callback.onSubmit(date, content);
    }
    dismissRestored();
  }

  public DatePickerPopup dismissRestored() {
    // Puts the activity window alpha back to 1 before dismissing; the dismiss listener registered
    // in showAt does the same.
    WindowManager.LayoutParams attributes = window.getAttributes();
    attributes.alpha = 1.f;
    window.setAttributes(attributes);
    dismiss();
    return this;
  }

  public DatePickerPopup showAt(View anchor) {
    // Halves the activity window alpha while the popup is shown at the bottom, centred
    // horizontally, with zero offsets.
    WindowManager.LayoutParams attributes = window.getAttributes();
    attributes.alpha = 0.5f;
    window.setAttributes(attributes);
    showAtLocation(anchor, (Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM), 0, 0);
    // Registered on every showAt, replacing the previous one, so a dismissal by outside touch also
    // restores full alpha.
    setOnDismissListener(new OnDismissListener() {
      @Override
      public void onDismiss() {
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.alpha = 1.f;
        window.setAttributes(attributes);
      }
    });
    return this;
  }

  /**
   * Replaces any earlier listener; if null is passed, submit delivers nothing.
   */
  public void setCallback(OnSubmitListener listener) {
    callback = listener;
  }
}
