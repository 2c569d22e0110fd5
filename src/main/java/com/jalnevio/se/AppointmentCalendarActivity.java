/*
 * Shows a month calendar of appointment reminders and lets the user move between months with
 * buttons or horizontal swipes. onCreate builds the calendar in code: a header with today, back
 * and next controls, a weekday header grid, and a ViewFlipper holding grids for the current, next
 * and previous months. Each grid gets a CalendarAdapter built from its own copy of
 * displayCalendar. A month move starts the flipper animation, then updates the
 * currentMonth/currentYear counters and displayCalendar, and when an animation ends
 * rebuildMonthViews recreates all three grids around the new month. Notices are loaded from
 * AppointmentDao on create and on every resume, their dates feed the current month's adapter, and
 * tapping a day lists that day's notices in a popup.
 */
package com.jalnevio.se;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import app.dao.AppointmentDao;
import app.loading.AppointmentPopup;
import app.util2.PhoneUtils;

import com.jalnevio.se.widget.CalendarGridView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import adapter.CalendarAdapter;

/**
 * The activity is itself the touch listener for the month grids and passes each touch to one
 * GestureDetector, so flings and taps are handled in one place.
 */
public class AppointmentCalendarActivity extends AppCompatActivity implements
		OnTouchListener {

	private Context context = this;
	private TextView monthTitle;
	private GridView weekHeaderGrid;
	private GridView prevMonthGrid;
	private GridView currentMonthGrid;
	private GridView nextMonthGrid;
	private View rightLayout;
	private ImageView rightIcon;

	private ViewFlipper monthFlipper;

	private Animation slideLeftIn;
	private Animation slideLeftOut;
	private Animation slideRightIn;
	private Animation slideRightOut;

	private View layoutGetToday;
	private RelativeLayout calendarRoot;
	private View backButton;
	private View nextButton;
	private AppointmentDao appointmentStore;
	private AppointmentPopup dayNoteAdapter;
	
	private CalendarAdapter currentMonthAdapter;
	private CalendarAdapter prevMonthAdapter;
	private CalendarAdapter nextMonthAdapter;

	/**
	 * Calendar whose month is on screen; its day field is moved to the 1st or back to a week
	 * start, so only its year and month stay stable between steps.
	 */
	private Calendar displayCalendar = Calendar.getInstance();
	private Calendar selectedCalendar = Calendar.getInstance();
	private Calendar todayCalendar = Calendar.getInstance();

	/**
	 * Zero-based month and year counters kept beside displayCalendar; alignToWeekStart sets them,
	 * and month moves step them and write them back instead of using Calendar arithmetic.
	 */
	private int currentMonth = 0;
	private int currentYear = 0;
	/**
	 * Week start used by alignToWeekStart and set on each calendar; only MONDAY and SUNDAY are
	 * handled there, and any other value leaves the shift at zero.
	 */
	private int firstDayOfWeek = Calendar.MONDAY;

	GestureDetector gestureDetector = null;

	/**
	 * Rows from the last refreshNotices, each read through its notice_time key; noticeTimes holds
	 * the formatted date of each row at the same index.
	 */
	private List<Map<String, Object>> notices = new ArrayList<Map<String, Object>>();
	private List<String> noticeTimes = new ArrayList<String>();

	/**
	 * Feeds the seven weekday labels to the header grid; its items are string resource ids,
	 * starting with Sunday.
	 */
	public class WeekdayAdapter extends BaseAdapter {
		private Activity activity;

		public WeekdayAdapter(Activity _activity) {
			super();
			activity = _activity;
		}

		public int getCount() {
			return weekdayLabels.length;
		}

		public Object getItem(int position) {
			return weekdayLabels[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new layout and label on every call and ignores convertView; Saturday and Sunday
		 * get their own background colors and the other days stay transparent.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout layout = new LinearLayout(activity);
			TextView label = new TextView(activity);
			label.setFocusable(false);
			label.setBackgroundColor(Color.TRANSPARENT);
			layout.setOrientation(LinearLayout.VERTICAL);
			label.setGravity(Gravity.CENTER);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			int weekdayText = (Integer) this.getItem(position);
			label.setTextColor(Color.WHITE);
			Resources res = AppointmentCalendarActivity.this.getResources(); // 资源
			if (weekdayText == R.string.Sat) {
				label.setBackgroundColor(res.getColor(R.color.title_text_6));
			} else if (weekdayText == R.string.Sun) {
				label.setBackgroundColor(res.getColor(R.color.title_text_7));
			}

			label.setText((Integer) this.getItem(position));
			layout.addView(label, params);
			return layout;
		}

		int[] weekdayLabels = { R.string.Sun, R.string.Mon, R.string.Tue,
				R.string.Wed, R.string.Thu, R.string.Fri, R.string.Sat, };
	}

	/**
	 * Looks the header controls up in the activity layout (the layout argument is not used) and
	 * wires them; it must run before anything writes monthTitle.
	 */
	private void bindHeaderListeners(LinearLayout layout) {
		layoutGetToday = findViewById(R.id.layoutGetToday);
		backButton = findViewById(R.id.btnBack);
		nextButton = findViewById(R.id.btnNext);
		monthTitle = (TextView) findViewById(R.id.tvMonth);

		layoutGetToday.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Resets the selection and display to todayCalendar and rebuilds the grids, then
				// moves displayCalendar to the 1st and back to the week start, which also resets
				// the month counters and the title.
				syncSelectedDate();
				rebuildMonthViews();
				alignToWeekStart();
			}
		});

		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				monthFlipper.setInAnimation(slideRightIn);
				monthFlipper.setOutAnimation(slideRightOut);
				// The flip starts first, and moveToPreviousMonth then updates displayCalendar at
				// once, so when the animation ends the listener rebuilds around the new month.
				monthFlipper.showPrevious();
				moveToPreviousMonth();
			}
		});

		nextButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				monthFlipper.setInAnimation(slideLeftIn);
				monthFlipper.setOutAnimation(slideLeftOut);
				monthFlipper.showNext();
				moveToNextMonth();
			}
		});
	}

	/**
	 * Sets todayCalendar to now and points displayCalendar at the selected time, or at now when
	 * the selected time is exactly the epoch; it returns the displayCalendar object itself.
	 */
	private Calendar resolveDisplayDate() {
		todayCalendar.setTimeInMillis(System.currentTimeMillis());
		todayCalendar.setFirstDayOfWeek(firstDayOfWeek);

		if (selectedCalendar.getTimeInMillis() == 0) {
			displayCalendar.setTimeInMillis(System.currentTimeMillis());
			displayCalendar.setFirstDayOfWeek(firstDayOfWeek);
		} else {
			displayCalendar.setTimeInMillis(selectedCalendar.getTimeInMillis());
			displayCalendar.setFirstDayOfWeek(firstDayOfWeek);
		}

		return displayCalendar;
	}

	/**
	 * Shared by all four slide animations, so every flip ends in rebuildMonthViews; the in and the
	 * out animation both carry it, so one flip can call it twice.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		public void onAnimationEnd(Animation animation) {
			rebuildMonthViews();
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
		}
	};

	/**
	 * Uses rightLayout from initTopBar, so it must run after it; it also creates the gesture
	 * detector that onTouch relies on.
	 */
	private void setupViews() {
		findViewById(R.id.layLeft).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						AppointmentCalendarActivity.this.finish();
					}
				});
		rightLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(AppointmentCalendarActivity.this,
						WebActivity.class);
				intent.putExtra("Url", "https://m.vendor.example/h-nd-90.html");
				intent.putExtra("Title", "什么是“回访提醒”？");
				startActivityForResult(intent, 104);
			}
		});
		findViewById(R.id.btnGet).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(context, AppointmentActivity.class);
				startActivity(intent);
			}
		});

		// Each of the four slide animations gets animationListener below, and that listener
		// triggers the rebuild after a flip.
		slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		slideLeftOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_out);

		slideRightIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in);
		slideRightOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);

		slideLeftIn.setAnimationListener(animationListener);
		slideLeftOut.setAnimationListener(animationListener);
		slideRightIn.setAnimationListener(animationListener);
		slideRightOut.setAnimationListener(animationListener);

		gestureDetector = new GestureDetector(this, new SwipeGestureListener());
	}
	
	private void initTopBar(){
		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.tool_appointment);
		rightLayout = findViewById(R.id.layRight);
		rightLayout.setVisibility(View.VISIBLE);
		rightIcon = (ImageView) findViewById(R.id.ivRight);
		rightIcon.setImageResource(R.mipmap.ic_tip);
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		rightIcon.startAnimation(operatingAnim);
		findViewById(R.id.tvOther).setVisibility(View.VISIBLE);	
		dayNoteAdapter = new AppointmentPopup(this, false);
	}
	
	/**
	 * Reloads notices from the store, then clears and refills the same noticeTimes list object in
	 * place instead of assigning a new one, and notifies the current-month adapter. It needs
	 * appointmentStore and currentMonthAdapter, which onCreate creates before its first call.
	 */
	private void refreshNotices() {
		appointmentStore.loadAppointmentList(notices, "");
		noticeTimes.clear();
		for (int i = 0; i < notices.size(); i++) {
			noticeTimes.add(PhoneUtils.formatDateStr(notices.get(i).get("notice_time").toString()));
		}
		currentMonthAdapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_calendar);
		// The calendar view is built first because it sets monthTitle, monthFlipper and
		// currentMonthAdapter, which alignToWeekStart and refreshNotices use; appointmentStore is
		// created just before the first refresh.
		LinearLayout layNote = (LinearLayout) findViewById(R.id.layNote);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		layNote.addView(createCalendarView(), params);
		alignToWeekStart();
		initTopBar();
		setupViews();
		appointmentStore = new AppointmentDao(this);
		
		refreshNotices();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including right after onCreate, so notices load twice at start and
		// reload whenever the screen comes back.
		refreshNotices();
	}

	/**
	 * Copies todayCalendar as resolveDisplayDate last set it, not the current clock, into both the
	 * selected and the displayed calendar.
	 */
	private void syncSelectedDate() {
		selectedCalendar.setTimeInMillis(todayCalendar.getTimeInMillis());
		selectedCalendar.setFirstDayOfWeek(firstDayOfWeek);
		displayCalendar.setTimeInMillis(todayCalendar.getTimeInMillis());
		displayCalendar.setFirstDayOfWeek(firstDayOfWeek);
	}

	/** 创建日历视图 */
	private View createCalendarView() {
		monthFlipper = new ViewFlipper(this);
		// The flipper's id 55 is the id that the divider line's BELOW rule refers to.
		monthFlipper.setId(55);

		calendarRoot = new RelativeLayout(this);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		calendarRoot.setLayoutParams(params);
		calendarRoot.setId(88);
		calendarRoot.setGravity(Gravity.CENTER_HORIZONTAL);

		LinearLayout monthHeader = createLinearLayout(LinearLayout.HORIZONTAL);
		bindHeaderListeners(monthHeader);
		RelativeLayout.LayoutParams dateViewParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		dateViewParams.topMargin = 5;
		dateViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 20);
		monthHeader.setId(77);
		calendarRoot.addView(monthHeader, dateViewParams);

		// displayCalendar is resolved before the grids are built because rebuildMonthViews copies
		// it for each month.
		displayCalendar = resolveDisplayDate();
		initWeekHeader();
		RelativeLayout.LayoutParams weekHeaderParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		weekHeaderParams.addRule(RelativeLayout.BELOW, 77);
		calendarRoot.addView(weekHeaderGrid, weekHeaderParams);

		rebuildMonthViews();
		RelativeLayout.LayoutParams calendarParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// 66 is the weekday header id set in initWeekHeader, so the month flipper sits below that
		// header.
		calendarParams.addRule(RelativeLayout.BELOW, 66);
		calendarRoot.addView(monthFlipper, calendarParams);

		LinearLayout horizontalLine = new LinearLayout(this);
		RelativeLayout.LayoutParams hlParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, 1);
		hlParams.addRule(RelativeLayout.BELOW, 55);
		horizontalLine.setBackgroundColor(getResources().getColor(R.color.calendar_background));
		calendarRoot.addView(horizontalLine, hlParams);

		return calendarRoot;
	}

	/**
	 * Makes three fresh grids from copies of displayCalendar: one month back, the same month and
	 * one month ahead. Only the current month's adapter receives noticeTimes; the other two
	 * receive null.
	 */
	private void rebuildMonthViews() {
		Calendar monthCalendar0 = Calendar.getInstance();
		Calendar monthCalendar1 = Calendar.getInstance();
		Calendar monthCalendar2 = Calendar.getInstance();

		monthCalendar0.setTime(displayCalendar.getTime());
		monthCalendar1.setTime(displayCalendar.getTime());
		monthCalendar2.setTime(displayCalendar.getTime());

		prevMonthGrid = new CalendarGridView(context);
		// Calendar clamps the day when it adds months, so 31 March minus one month gives 28 or 29
		// February.
		monthCalendar0.add(Calendar.MONTH, -1);
		prevMonthAdapter = new CalendarAdapter(this, monthCalendar0, null);
		prevMonthGrid.setAdapter(prevMonthAdapter);
		prevMonthGrid.setId(55);

		currentMonthGrid = new CalendarGridView(context);
		currentMonthAdapter = new CalendarAdapter(this, monthCalendar1, noticeTimes);
		currentMonthGrid.setAdapter(currentMonthAdapter);
		currentMonthGrid.setId(55);

		nextMonthGrid = new CalendarGridView(context);
		monthCalendar2.add(Calendar.MONTH, 1);
		nextMonthAdapter = new CalendarAdapter(this, monthCalendar2, null);
		nextMonthGrid.setAdapter(nextMonthAdapter);
		nextMonthGrid.setId(55);

		currentMonthGrid.setOnTouchListener(this);
		prevMonthGrid.setOnTouchListener(this);
		nextMonthGrid.setOnTouchListener(this);

		if (monthFlipper.getChildCount() != 0) {
			monthFlipper.removeAllViews();
		}

		// Children are added as current, next, previous: showNext moves from index 0 to the next
		// month, and showPrevious wraps from 0 to index 2, the previous month.
		monthFlipper.addView(currentMonthGrid);
		monthFlipper.addView(nextMonthGrid);
		monthFlipper.addView(prevMonthGrid);
		// Formats the year and the 1-based month; for example, MONTH 0 appears as 1.
		String title = MessageFormat.format("{0}年{1}月", String.valueOf(displayCalendar.get(Calendar.YEAR)), displayCalendar.get(Calendar.MONTH)+1);
		monthTitle.setText(title);
	}

	/**
	 * Moves displayCalendar to the 1st of its month, stores its month and year in the counters and
	 * updates the title, then steps back to the first day of that week.
	 */
	private void alignToWeekStart() {
		displayCalendar.set(Calendar.DAY_OF_MONTH, 1);
		currentMonth = displayCalendar.get(Calendar.MONTH);
		currentYear = displayCalendar.get(Calendar.YEAR);

		monthTitle.setText(
				MessageFormat.format("{0}年{1}月"
						, String.valueOf(displayCalendar.get(Calendar.YEAR))
						, displayCalendar.get(Calendar.MONTH) + 1));

		// With a Monday start and the 1st on a Wednesday (DAY_OF_WEEK 4), distance is 4 - 2 = 2,
		// so the date moves back two days; with the 1st on a Sunday (1) the difference is -1,
		// which becomes 6, back to the previous Monday.
		int distance = 0;
		if (firstDayOfWeek == Calendar.MONDAY) {
			distance = displayCalendar.get(Calendar.DAY_OF_WEEK)
					- Calendar.MONDAY;
			distance = distance < 0 ? 6 : distance;
		}

		if (firstDayOfWeek == Calendar.SUNDAY) {
			distance = displayCalendar.get(Calendar.DAY_OF_WEEK)
					- Calendar.SUNDAY;
			distance = distance >= 0 ? distance : 6;
		}
		displayCalendar.add(Calendar.DATE, -distance);
	}

	/**
	 * Steps the counters back and wraps January (0) to December (11) of the previous year, then
	 * writes them into displayCalendar with the day fixed at the 1st, a day that every month has.
	 */
	private void moveToPreviousMonth() {
		if (--currentMonth == -1) {
			currentMonth = 11;
			currentYear--;
		}
		displayCalendar.set(Calendar.DAY_OF_MONTH, 1);
		displayCalendar.set(Calendar.MONTH, currentMonth);
		displayCalendar.set(Calendar.YEAR, currentYear);
	}

	/**
	 * Steps the counters forward and wraps December (11) to January (0) of the next year, then
	 * writes them into displayCalendar on the 1st.
	 */
	private void moveToNextMonth() {
		if (++currentMonth == 12) {
			currentMonth = 0;
			currentYear++;
		}
		displayCalendar.set(Calendar.DAY_OF_MONTH, 1);
		displayCalendar.set(Calendar.MONTH, currentMonth);
		displayCalendar.set(Calendar.YEAR, currentYear);
	}

	/**
	 * Builds a seven-column grid with 1 px spacing whose left padding is half the width left over
	 * after seven equal columns. For a width of 1080: 1080 / 7 = 154, 154 * 7 = 1078, leaving 2
	 * px, so the padding is 1.
	 */
	private GridView createGridView() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		GridView gridView = new GridView(this);
		gridView.setLayoutParams(params);
		gridView.setNumColumns(7);
		gridView.setGravity(Gravity.CENTER_VERTICAL);
		gridView.setVerticalSpacing(1);
		gridView.setHorizontalSpacing(1);
		gridView.setBackgroundColor(getResources().getColor(R.color.calendar_background));
		
		Display display = this.getWindowManager().getDefaultDisplay();
		// 计算空白区域
		int interval = (display.getWidth() / 7) * 7;
		int margs = (display.getWidth() - interval) / 2;
		gridView.setPadding(margs, 0, 0, 0);
		return gridView;
	}

	/**
	 * The weekday header takes id 66, which the flipper's BELOW rule points to, and uses no
	 * spacing so the labels touch.
	 */
	private void initWeekHeader() {
		weekHeaderGrid = createGridView();
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		weekHeaderGrid.setLayoutParams(layParams);
		weekHeaderGrid.setVerticalSpacing(0);
		weekHeaderGrid.setHorizontalSpacing(0);
		WeekdayAdapter adapter = new WeekdayAdapter(this);
		weekHeaderGrid.setAdapter(adapter);
		weekHeaderGrid.setId(66);
	}

	/** 创建LinearLayout */
	private LinearLayout createLinearLayout(int orientation) {
		LinearLayout linearLayout = new LinearLayout(this);
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layParams.topMargin = 10;
		linearLayout.setLayoutParams(layParams);
		linearLayout.setOrientation(orientation);
		linearLayout.setGravity(Gravity.LEFT);
		return linearLayout;
	}

	/**
	 * Returns the detector's result, so a handled fling consumes the event, while a tap does not
	 * because onSingleTapUp always returns false.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	class SwipeGestureListener extends SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// A fling that drifts more than 250 px vertically is not treated as a month swipe.
				if (Math.abs(e1.getY() - e2.getY()) > 250)
					return false;

				// A leftward move of more than 120 px at over 200 px/s shows the next month, and a
				// rightward move of the same size shows the previous month; any exception ends in
				// false.
				if (e1.getX() - e2.getX() > 120 && Math.abs(velocityX) > 200) {
					monthFlipper.setInAnimation(slideLeftIn);
					monthFlipper.setOutAnimation(slideLeftOut);
					monthFlipper.showNext();
					moveToNextMonth();
					return true;
				} else if (e2.getX() - e1.getX() > 120
						&& Math.abs(velocityX) > 200) {
					monthFlipper.setInAnimation(slideRightIn);
					monthFlipper.setOutAnimation(slideRightOut);
					monthFlipper.showPrevious();
					moveToPreviousMonth();
					return true;
				}
			} catch (Exception e) {
			}
			return false;
		}

		/**
		 * 单击响应事件
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			try{
				// pointToPosition maps the tap to a cell index; the cell is looked up by id
				// position + 5000 and must carry a Date tag, or the tap is ignored.
				int position = currentMonthGrid.pointToPosition((int) e.getX(),
						(int) e.getY());
				LinearLayout view = (LinearLayout) currentMonthGrid.findViewById(position + 5000);
				if (null == view || null == view.getTag()) {
					return false;
				}
				
				Date date = (Date) view.getTag();
				selectedCalendar.setTime(date);
				
				//加载当天所有的
				List<Map<String, Object>> dayList = new ArrayList<Map<String, Object>>();
				// Scans every notice and keeps those whose formatted date equals the tapped day.
				for (int i = 0; i < notices.size(); i++) {
					String time = PhoneUtils.formatDateStr(notices.get(i).get("notice_time").toString());
					// Notice times and the tapped day are matched as strings, so both sides are
					// yyyy-MM-dd.
					if (time.equals(PhoneUtils.formatIsoDate(selectedCalendar))) {
						dayList.add(notices.get(i));
					}
				}
				// The popup, anchored to the today control, opens only when the day has at least
				// one notice; the selection highlight is updated either way.
				if (dayList.size() > 0) {
					dayNoteAdapter.setItems(dayList);
					dayNoteAdapter.showDimmed(layoutGetToday);
				}
				
				// 刷新列表布局.
				currentMonthAdapter.setSelectedDate(selectedCalendar);
				currentMonthAdapter.notifyDataSetChanged();	
			}catch(Exception e2) {
			}
			return false;
		}
	}

}
