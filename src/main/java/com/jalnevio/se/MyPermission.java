/*
 * Shows whether a fixed set of runtime permissions is granted, shows one stored preference flag,
 * and sends the user to system settings to change them. onCreate takes a permission JSON snapshot
 * into deviceInfo and wires the views and clicks. Each onResume calls refreshPermissionStatus,
 * which relabels every row, writes "True" into SettingsStore for granted items, and on a
 * background thread compares a fresh snapshot with deviceInfo, uploading through ServerApi when it
 * differs. Coming back from a settings screen fires onResume again, so the labels pick up changes
 * made there. On the first resume only, a non-empty "Message" extra is shown in a dialog;
 * otherwise a one-time device prompt may appear.
 */
package com.jalnevio.se;

import app.loading.MessageDialog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;

import app.net.ServerApi;
import app.util2.LoginPrefs;
import app.util2.PhoneUtils;
import app.util2.SettingsStore;
import app.util2.ToastUtils;

/**
 * 权限管理页面
 */

public class MyPermission extends AppCompatActivity
{
	private View layCall;
	private TextView tvCallValue;
	private View layRecord;
	private TextView tvRecordValue;
	private View layPhone;
	private TextView tvPhoneValue;
	private View layAnswerCall;
	private TextView tvAnswerCallValue;
	private View layStorage;
	private TextView tvStorageValue;
	private View layCamera;
	private TextView tvCameraValue;
	private View layCalendar;
	private TextView tvCalendarValue;
	private View layFloat;
	private TextView tvFloatValue;
	private View laySMS;
	private TextView tvSMSValue;
	private View layAddWechat;
	private TextView tvAddWechatValue;

	/**
	 * Last permission JSON built by PhoneUtils.buildPermissionJson. It is set in onCreate before
	 * the first onResume, so the first refresh uploads nothing unless the permissions changed in
	 * between. The refresh thread replaces it whenever a new snapshot differs, so an upload
	 * happens only on change.
	 */
	private String deviceInfo;

	//网络通信接口
	private Handler handler = new Handler()
	{
		// Acts on msg.what only. A value of 997 shows an error toast and opens LoginActivity. The
		// values 115, 999 and 998 are accepted and do nothing, and any other value also falls
		// through without action.
		public void handleMessage (Message msg)
		{

			switch (msg.what)
			{
				case 997:
					try{
						// The try block keeps an exception from the toast or from starting
						// LoginActivity from escaping handleMessage.
						ToastUtils.createErrorToast(MyPermission.this, "请重新登录！", Toast.LENGTH_LONG, true).show();
						Intent intent = new Intent();
						intent.setClass( MyPermission.this, LoginActivity.class );
						startActivity(intent);
					}catch (Exception e){}
					break;
				case 115:
				case 999:
				case 998:
					break;
			}
		}
	};

	/**
	 * Called from each onResume. Granted rows turn colorPrimary and the others redPrimary.
	 * SettingsStore only ever receives "True" here and never a negative value, so a key written
	 * earlier stays set after the permission is revoked.
	 */
	private void refreshPermissionStatus()
	{
		String booleanTrue = "True";

		// The "Call" key needs CALL_PHONE, READ_PHONE_STATE and READ_CALL_LOG all granted
		// together, unlike the single-permission keys below. For example, calling and phone state
		// granted without the call log leaves "Call" unwritten.
		if (XXPermissions.isGranted(this, Permission.CALL_PHONE, Permission.READ_PHONE_STATE,
				Permission.READ_CALL_LOG))
			SettingsStore.putString(MyPermission.this, "Call", booleanTrue);

		//有关电话的贮存获取的权限状态
		if (XXPermissions.isGranted(this, Permission.CALL_PHONE))
		{
			// This label follows CALL_PHONE alone, so it can read granted while the combined
			// "Call" key above was not written.
			tvCallValue.setText("已授权");
			tvCallValue.setTextColor(getResources().getColor(R.color.colorPrimary));
		}
		else
		{
			tvCallValue.setText("未授权");
			tvCallValue.setTextColor(getResources().getColor(R.color.redPrimary));
		}

		if (XXPermissions.isGranted(this, Permission.READ_CALL_LOG))
		{
			tvRecordValue.setText("已授权");
			tvRecordValue.setTextColor(getResources().getColor(R.color.colorPrimary));
			SettingsStore.putString(MyPermission.this, "Record", booleanTrue);
		}
		else
		{
			tvRecordValue.setText("未授权");
			tvRecordValue.setTextColor(getResources().getColor(R.color.redPrimary));
		}

		if (XXPermissions.isGranted(this, Permission.READ_PHONE_STATE))
		{
			tvPhoneValue.setText("已授权");
			tvPhoneValue.setTextColor(getResources().getColor(R.color.colorPrimary));
			SettingsStore.putString(MyPermission.this, "Phone", booleanTrue);
		}
		else
		{
			tvPhoneValue.setText("未授权");
			tvPhoneValue.setTextColor(getResources().getColor(R.color.redPrimary));
		}

		if (XXPermissions.isGranted(this, Permission.ANSWER_PHONE_CALLS))
		{
			tvAnswerCallValue.setText("已授权");
			tvAnswerCallValue.setTextColor(getResources().getColor(R.color.colorPrimary));
			SettingsStore.putString(MyPermission.this, "AnswerCalls", booleanTrue);
		}
		else
		{
			tvAnswerCallValue.setText("未授权");
			tvAnswerCallValue.setTextColor(getResources().getColor(R.color.redPrimary));
		}

		// Storage status checks MANAGE_EXTERNAL_STORAGE, the all-files access permission, not the
		// older read/write storage pair.
		if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE))
		{
			tvStorageValue.setText("已授权");
			tvStorageValue.setTextColor(getResources().getColor(R.color.colorPrimary));
			SettingsStore.putString(MyPermission.this, "Storage", booleanTrue);
		}
		else
		{
			tvStorageValue.setText("未授权");
			tvStorageValue.setTextColor(getResources().getColor(R.color.redPrimary));
		}

		if (XXPermissions.isGranted(this, Permission.CAMERA))
		{
			tvCameraValue.setText("已授权");
			tvCameraValue.setTextColor(getResources().getColor(R.color.colorPrimary));
			SettingsStore.putString(MyPermission.this, "Camera", booleanTrue);
		}
		else
		{
			tvCameraValue.setText("未授权");
			tvCameraValue.setTextColor(getResources().getColor(R.color.redPrimary));
		}

		if (XXPermissions.isGranted(this, Permission.WRITE_CALENDAR))
		{
			tvCalendarValue.setText("已授权");
			tvCalendarValue.setTextColor(getResources().getColor(R.color.colorPrimary));
			SettingsStore.putString(MyPermission.this, "Calendar", booleanTrue);
		}
		else
		{
			tvCalendarValue.setText("未授权");
			tvCalendarValue.setTextColor(getResources().getColor(R.color.redPrimary));
		}

		// The overlay row uses 已开启/未开启 wording and, like the call label, writes nothing to
		// SettingsStore.
		if (XXPermissions.isGranted(this, Permission.SYSTEM_ALERT_WINDOW))
		{
			tvFloatValue.setText("已开启");
			tvFloatValue.setTextColor(getResources().getColor(R.color.colorPrimary));
		}
		else
		{
			tvFloatValue.setText("未开启");
			tvFloatValue.setTextColor(getResources().getColor(R.color.redPrimary));
		}

		// This row mirrors a LoginPrefs flag rather than a permission. A true flag shows 需要确认 in
		// red and a false flag shows 无需确认 in colorPrimary, matching the toggle in
		// bindClickListeners.
		if (LoginPrefs.getShowAddWechatDialog(this) == true)
		{
			tvAddWechatValue.setText("需要确认");
			tvAddWechatValue.setTextColor(getResources().getColor(R.color.redPrimary));
		}
		else
		{
			tvAddWechatValue.setText("无需确认");
			tvAddWechatValue.setTextColor(getResources().getColor(R.color.colorPrimary));
		}

		//收集上传设备信息
		new Thread()
		{
			public void run()
			{
				// The snapshot is rebuilt and compared with deviceInfo; when they are equal
				// nothing is sent. On a change, it is rebuilt once more for deviceInfo and once
				// for the payload. The payload is wrapped as {"device_info": <that JSON text>}, so
				// the JSON travels as a string inside a JSON object.
				if( !deviceInfo.equals( PhoneUtils.buildPermissionJson( MyPermission.this ) ) )
				{
					//有权限变更，保存最新的权限情况
					deviceInfo = PhoneUtils.buildPermissionJson( MyPermission.this );
					//上传权限情况
					String sDevInfo = PhoneUtils.buildPermissionJson( MyPermission.this );
					JSONObject jsonObj = new JSONObject();
					jsonObj.put( "device_info", sDevInfo );
					String sJson = jsonObj.toJSONString();
					// handler is passed along with the payload; its handleMessage above is where
					// what-code 997 leads back to login.
					ServerApi.getInstance().bindMobileDevice(sJson, handler, MyPermission.this);
				}

			}
		}.start();

		// This runs on the UI thread right after the upload thread is started, without waiting for
		// that thread.
		PhoneUtils.checkCallPermissions( this );
	}

	//点击单个权限项目触发
	private static void openAppSettings(Context context)
	{
		// The package name is a fixed literal, so it has to equal the application id for
		// ACTION_APPLICATION_DETAILS_SETTINGS to open this app's own details page.
		Uri packageUri = Uri.parse("package:com.jalnevio.se");
		//直接跳转到应用的详情页面
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri);

		// The method is static and may get a non-activity Context, and starting an activity from
		// such a context needs FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Xiaomi: 尝试直接跳转到MIUI权限编辑器（如果存在），否则回退到系统应用详情.
	 */
	private static void openMiuiPermissionEditor(Context context)
	{
		// Tries an explicit vendor permission-editor component first. If startActivity throws, for
		// example because the component is absent, a second component with an action is tried. If
		// that throws too, the standard app details page opens.
		try
		{
			Intent intent = new Intent();
			intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
			intent.putExtra("extra_pkgname", "com.jalnevio.se");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
		catch (Exception e1)
		{
			try
			{
				Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
				intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
				intent.putExtra("extra_pkgname", "com.jalnevio.se");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			catch (Exception e2)
			{
				// 回退到系统应用详情
				openAppSettings(context);
			}
		}
	}

	/**
	 * 按制造商打开权限设置页面.
	 * Xiaomi/Redmi -> openMiuiPermissionEditor, 其他 -> openAppSettings.
	 */
	public static void openPermissionSettings(Context context)
	{
		if (PhoneUtils.isNotFastClick())
		{
			// Build.MANUFACTURER is lowercased so the case labels match whatever capitalization
			// the device reports. Every other value takes the default branch to the standard
			// details page.
			String manufacturer = Build.MANUFACTURER.toLowerCase();
			switch (manufacturer)
			{
				case "xiaomi":
				case "redmi":
					openMiuiPermissionEditor(context);
					break;
				default:
					openAppSettings(context);
					break;
			}
		}
	}

	/**
	 * Text from the "Message" extra. onCreate guarantees it is never null, and onResume shows it
	 * once when it is non-empty.
	 */
	private String message;
	/**
	 * True from onCreate until the first onResume. This keeps the message dialog or device prompt
	 * to once per activity instance, not on every return from settings.
	 */
	private boolean FirstResume;

	private void bindClickListeners()
	{
		findViewById(R.id.layLeft).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				finish();
			}
		});

		// Most permission rows first open the settings page and then call
		// XXPermissions.startPermissionActivity for their own permission, launching two screens
		// back to back. The answer-call row only opens the settings page, and the overlay row only
		// opens the XXPermissions screen.
		findViewById(R.id.layCall).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				openPermissionSettings(MyPermission.this);
				XXPermissions.startPermissionActivity(MyPermission.this, Permission.CALL_PHONE);
			}
		});

		findViewById(R.id.layRecord).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				openPermissionSettings(MyPermission.this);
				XXPermissions.startPermissionActivity(MyPermission.this, Permission.READ_CALL_LOG);
			}
		});

		findViewById(R.id.layPhone).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				openPermissionSettings(MyPermission.this);
				XXPermissions.startPermissionActivity(MyPermission.this, Permission.READ_PHONE_STATE);
			}
		});

		findViewById(R.id.layAnswerCall).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				openPermissionSettings(MyPermission.this);
			}
		});

		findViewById(R.id.layStorage).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				openPermissionSettings(MyPermission.this);
				XXPermissions.startPermissionActivity(MyPermission.this, Permission.MANAGE_EXTERNAL_STORAGE);
			}
		});

		findViewById(R.id.layCamera).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				openPermissionSettings(MyPermission.this);
				XXPermissions.startPermissionActivity(MyPermission.this, Permission.CAMERA);
			}
		});

		findViewById(R.id.layCalendar).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				openPermissionSettings(MyPermission.this);
				XXPermissions.startPermissionActivity(MyPermission.this, Permission.WRITE_CALENDAR);
			}
		});

		findViewById(R.id.layFloat).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				XXPermissions.startPermissionActivity(MyPermission.this, Permission.SYSTEM_ALERT_WINDOW);
			}
		});

		// Flips the stored getShowAddWechatDialog flag and sets the label directly, using the same
		// text and colors refreshPermissionStatus uses, so the row is correct without waiting for
		// a refresh.
		findViewById(R.id.layAddWechat).setOnClickListener(v -> {
			if (PhoneUtils.isNotFastClick())
			{
				if (LoginPrefs.getShowAddWechatDialog(MyPermission.this) == true)
				{
					LoginPrefs.setShowAddWechatDialog(MyPermission.this, false);
					tvAddWechatValue.setText("无需确认");
					tvAddWechatValue.setTextColor(getResources().getColor(R.color.colorPrimary));
				}
				else
				{
					LoginPrefs.setShowAddWechatDialog(MyPermission.this, true);
					tvAddWechatValue.setText("需要确认");
					tvAddWechatValue.setTextColor(getResources().getColor(R.color.redPrimary));
				}
			}

		});
	}

	private void showMessageDialog(){
		MessageDialog.Builder builder = new MessageDialog.Builder( this );
		builder.setMessage(message);
		// Not cancelable, so only the 关闭 button dismisses the dialog.
		builder.setCancelable(false);

		builder.setPositiveButton("关闭", (dialog, which) -> {
			dialog.dismiss();
		});

		builder.create().show();
	}

	/**
	 * Must run after setContentView and before refreshPermissionStatus, which dereferences the
	 * tv*Value fields. onCreate calls it before the first onResume, which meets that order.
	 */
	private void bindViews()
	{
		((TextView) findViewById(R.id.tvTitle)).setText("权限管理");

		layCall = findViewById(R.id.layCall);
		tvCallValue = (TextView) findViewById(R.id.tvCallValue);
		layRecord = findViewById(R.id.layRecord);
		tvRecordValue = (TextView) findViewById(R.id.tvRecordValue);
		layPhone = findViewById(R.id.layPhone);
		tvPhoneValue = (TextView) findViewById(R.id.tvPhoneValue);
		layAnswerCall = findViewById(R.id.layAnswerCall);
		tvAnswerCallValue = (TextView) findViewById(R.id.tvAnswerCallValue);
		layStorage = findViewById(R.id.layStorage);
		tvStorageValue = (TextView) findViewById(R.id.tvStorageValue);
		layCamera = findViewById(R.id.layCamera);
		tvCameraValue = (TextView) findViewById(R.id.tvCameraValue);
		layCalendar = findViewById(R.id.layCalendar);
		tvCalendarValue = (TextView) findViewById(R.id.tvCalendarValue);
		layFloat = findViewById(R.id.layFloat);
		tvFloatValue = (TextView) findViewById(R.id.tvFloatValue);
		laySMS = findViewById(R.id.laySMS);
		tvSMSValue = (TextView) findViewById(R.id.tvSMSValue);
		layAddWechat = findViewById(R.id.layAddWechat);
		tvAddWechatValue = (TextView) findViewById(R.id.tvAddWechatValue);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_my_permission);

		FirstResume = true;

		// getStringExtra returns null when the extra is absent. That null is replaced by the empty
		// string so onResume can call isEmpty without a null check.
		message = "";
		message = getIntent().getStringExtra("Message");
		if(message == null)
		{
			message = "";
		}

		//收集设备信息，与上次的对比，每次资源恢复的时候都要判断是否有权限状态的变更
		deviceInfo = PhoneUtils.buildPermissionJson(MyPermission.this);

		// Views are bound before listeners, because bindClickListeners' handlers write to
		// tvAddWechatValue.
		bindViews();
		bindClickListeners();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		//刷新界面的权限状态情况
		refreshPermissionStatus();

		// Only the first onResume after onCreate gets here. A non-empty message takes precedence
		// over the device prompt.
		if (FirstResume)
		{
			FirstResume = false;
			if (!message.isEmpty())
			{
				showMessageDialog();
			}
			else
			{
				//第一次进入
				SharedPreferences preferences =getSharedPreferences( "SysConfig", Context.MODE_PRIVATE );
				//第一次进入权限管理页面，判断如果是华为系统需要提示用户开通录音权限
				if(!preferences.getBoolean( "soundOpen", false ))
				{
					// The prompt appears only while SysConfig's "soundOpen" is false,
					// Build.DISPLAY starts with "System" and the lowercased brand matches. Nothing
					// in this class writes soundOpen, so the prompt can return on a later first
					// resume until something else sets it.
					if (Build.DISPLAY.startsWith("System")&& Build.BRAND.toLowerCase().equals("huawei"))
					{
						MessageDialog.Builder builder = new MessageDialog.Builder( this );
						builder.setMessage("您的手机是纯血鸿蒙系统，系统不允许APP读取手机通话记录。\n请开启通话录音功能，这样APP就可以读取录音的通话时长。");

						builder.setPositiveButton( "立刻开启", (dialog, which) -> {
							Intent intent = new Intent();
							intent.setClass( MyPermission.this, SoundConfigActivity.class );
							// The result for request code 806 is not handled in this class; the
							// next onResume refreshes the labels instead.
							startActivityForResult( intent, 806 );
						} );

						builder.setNegativeButton( "暂不开启", (dialog, which) -> {
							dialog.dismiss();
						} );

						builder.create().show();

					}
				}
			}
		}

	}
}
