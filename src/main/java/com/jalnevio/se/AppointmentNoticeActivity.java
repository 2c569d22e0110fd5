/*
 * Shows one appointment reminder, found by the appointmentId intent extra, and marks it read.
 * onCreate reads the id, creates both DAOs and binds the views and buttons before loading the
 * detail, which writes into those views. If the appointment has no phone id the screen closes;
 * otherwise name, number, notice time, content and an optional colored tag are filled in. The save
 * button opens a detail screen for that phone, chosen by the customer flag on its phone record.
 */
package com.jalnevio.se;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.dao.AppointmentDao;
import app.dao.TrackPhoneDao;
import app.util2.PhoneUtils;

import model.Appointment;
import app.model.CustomerInfo;

public class AppointmentNoticeActivity extends AppCompatActivity {

	private String appointmentId;
	private TextView nameView;
	private TextView phoneView;
	private TextView noticeTimeView;
	private TextView contentView;
	private TextView recordFlagView;
	private View noticeIcon;
	
	private Appointment appointmentInfo;
	/**
	 * Starts as an empty CustomerInfo and is replaced by the findPhone result in
	 * loadAppointmentDetail.
	 */
	private CustomerInfo recordStatus = new CustomerInfo();
	
	private AppointmentDao appointmentStore;
	private TrackPhoneDao recordRepository;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_appointment_notice);
		appointmentId = this.getIntent().getStringExtra("appointmentId");
		appointmentStore = new AppointmentDao(this);
		recordRepository = new TrackPhoneDao(this);
		bindViews();
		bindButtons();
		loadAppointmentDetail();
	}
	
	private void bindViews() {
		nameView = (TextView) this.findViewById(R.id.tvName);
		phoneView = (TextView) this.findViewById(R.id.tvPhoneNumber);
		noticeTimeView = (TextView) this.findViewById(R.id.tvNoticeTime);
		contentView = (TextView) this.findViewById(R.id.tvNoticeContent);
		recordFlagView = (TextView) this.findViewById(R.id.tvRecordFlag);
		noticeIcon = this.findViewById(R.id.ivNotice);
		//旋转动画
		Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
		noticeIcon.startAnimation(operatingAnim);
	}

	private void bindButtons() {
		this.findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both buttons act only when PhoneUtils.isNotFastClick() returns true.
				if (PhoneUtils.isNotFastClick()){
					AppointmentNoticeActivity.this.finish();
				}
			}
		});
		
		this.findViewById(R.id.btnSave).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (PhoneUtils.isNotFastClick()){
					Intent intent;
					// A customer flag of exactly "Y" opens the willing detail screen; any other
					// value opens the record detail screen. Both get the same PhoneId and SINGLE
					// mode.
					if (recordStatus.getIsCustomer().equals("Y")) {
						intent = new Intent(AppointmentNoticeActivity.this, WillingDetailActivity.class);
						intent.putExtra("RecordMode", "SINGLE");
						intent.putExtra("PhoneId", appointmentInfo.getPhoneId());
					}else {
						intent = new Intent(AppointmentNoticeActivity.this, RecordDetailActivity.class);
						intent.putExtra("PhoneId", appointmentInfo.getPhoneId());
						intent.putExtra("RecordMode", "SINGLE");
					}
					startActivity(intent);
					// This screen finishes right after it launches the detail screen.
					finish();
				}
			}
		});
	}
	
	private void loadAppointmentDetail() {
		appointmentInfo = appointmentStore
				.findDetailById(appointmentId);
		// The phone record is looked up by the same phone id before that id is checked for null.
		recordStatus = recordRepository.findPhone(appointmentInfo.getPhoneId());
		if (appointmentInfo.getPhoneId() == null) {
			finish();
		}else {
			nameView.setText(appointmentInfo.getCName());
			phoneView.setText(appointmentInfo.getPhoneNumber());
			noticeTimeView.setText(PhoneUtils.formatMonthDayTimeStr(appointmentInfo.getNoticeTime()));
			contentView.setText(appointmentInfo.getContent());
			
			// An empty tag name hides the badge; a non-empty tag color is parsed as a color string
			// and drawn as a rounded background with radius 20.
			if (appointmentInfo.getTagsName().isEmpty()) {
				recordFlagView.setVisibility(View.GONE);
			}else {
				if (!appointmentInfo.getTagsColor().isEmpty()) {
					GradientDrawable bg = new GradientDrawable(); 
					bg.setColor(Color.parseColor(appointmentInfo.getTagsColor()));
					bg.setCornerRadius(20);
					recordFlagView.setBackground(bg);
				}
				
				recordFlagView.setText(appointmentInfo.getTagsName());
				recordFlagView.setVisibility(View.VISIBLE);
			}
			// The reminder is marked read only after its details are shown, never when the screen
			// closes for a missing phone id.
			appointmentStore.markAsRead(appointmentId);
		}
	}
	
}
