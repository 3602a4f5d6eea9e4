/*
 * Runs the device-pairing screen. On creation it resets the step and sleep sync dates, stops a
 * running ScanBgService, stores a water reminder computed from the glass count and registers a
 * receiver for GATT broadcasts. Tapping the scan image opens a dialog that ScanDevices fills
 * through onScanDevices, and selectDevice starts a connection through a new BluetoothDeviceActor.
 * When the USERSETTINGS broadcast arrives, the reminder is handed to the actor, alarms are
 * scheduled, pairing is recorded and the background service is started. Two seconds later the
 * receiver is unregistered and a dialog leads to HomeActivity. The actor and the service intent
 * are shared with ScanBgService through its static fields.
 */
package com.evlelor.main;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evlelor.adapter.DeviceListAdapter;
import com.evlelor.bgservice.ScanBgService;
import com.evlelor.common.BluetoothDeviceActor;
import com.evlelor.common.ScanDevices;
import com.evlelor.common.ScanEventListener;
import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.ExtendedBluetoothDevice;
import com.evlelor.model.ReminderModel;
import com.evlelor.model.ScanDataModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class UltimoPairDevicesActivity extends AppBaseActivity implements View.OnClickListener, ScanEventListener {

	private ImageView imgScan;
	private Dialog scandialog;
	private DBHelper dbhelper;
	private SharedPreferences preferences;
	private EvlelorApplication appStorage;
	private BluetoothDeviceActor BDA;
	private BluetoothAdapter btAdapter;
	private ProgressDialog progressDialog;
	private int drinkglass;
	private String email;
	/**
	 * timeFormat stores and reads zero-padded 24-hour times. curFormater parses the unpadded
	 * "hours:minutes" string built from the reminder interval.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm",Locale.US);
	SimpleDateFormat curFormater = new SimpleDateFormat("H:m",Locale.US);
	private ReminderModel model = null;
	private ScanDevices scan;
	private DeviceListAdapter mAdapter;
	/**
	 * Static so that the static startBGService and isMyServiceRunning can reach a Context. It is
	 * only set in initScreen.
	 */
	private static Context context;
	/**
	 * Both the delayed runnable and onDestroy unregister mBluetoothGattReceiver. Android throws
	 * IllegalArgumentException when a receiver is unregistered twice, so this flag lets only the
	 * first of them do it.
	 */
	private boolean isReceiverUnregistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_ultimopairdevices);
		// Must come first, because it assigns preferences and dbhelper, which clearPreferenceData
		// and the receiver use.
		initScreen();
		setListener();
		registerBaseActivityReceiver();
		clearPreferenceData();
		// Disconnects and stops any ScanBgService left running, before this screen starts its own
		// connection.
		checkAndStopService();
		registerReceiver(mBluetoothGattReceiver, Utils.makeIntentFilter());
		// From API 23 Android requires location access for BLE scan results, so location setup
		// runs only there. onActivityResult handles the return with request code 1002.
		if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.M) {
			Utils.initLocation(this);
		}
	}

	/**
	 * Blanks both sync dates. Each commit writes synchronously before the next key is set.
	 */
	private void clearPreferenceData() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("StepSyncLastDate", "");
		editor.commit();
		editor.putString("SleepSyncLastDate", "");
		editor.commit();
	}

	private void initScreen() {
		context = this;
		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		imgScan = findViewById(R.id.ultimo_pairdevice_next2);
		drinkglass = getIntent().getIntExtra("drinkglass", 8);
		email = getIntent().getStringExtra("email");
		preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
		calculateWaterReminderAndInsertIntoDB();
	}

	private void setListener() {
		imgScan.setOnClickListener(this);
	}

	/**
	 * Spreads drinkglass reminders over 08:00–20:00. With the default 8 glasses: 480 to 1200
	 * minutes gives 720, 720/8 = 90, so "1:30" is parsed and stored as "01:30". Integer division
	 * drops remainders: 7 glasses gives 102 minutes, "01:42". A glass count of zero throws
	 * ArithmeticException, which the ParseException handlers do not catch.
	 */
	private void calculateWaterReminderAndInsertIntoDB() {
		String neweverytime = "";
		try {
			Date startDateTime = timeFormat.parse("08:00");
			int startMinTotal = (startDateTime.getHours() * 60) + startDateTime.getMinutes();
			Date stopDateTime = timeFormat.parse("20:00");
			int stopMinTotal = (stopDateTime.getHours() * 60) + stopDateTime.getMinutes();
			int mindiff = stopMinTotal - startMinTotal;
			int everymin = mindiff / drinkglass;
			int everyhours = everymin / 60;
			int everyminutes = everymin % 60;
			String dateStr = everyhours + ":" + everyminutes;
			Date dateObj = null;
			try {
				dateObj = curFormater.parse(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			neweverytime = timeFormat.format(dateObj);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// If parsing failed, the reminder is stored with an empty interval. A row is inserted on
		// each onCreate.
		model = new ReminderModel();
		model.setEmail(email);
		model.setReminderType("water");
		model.setEvery(neweverytime);
		model.setStartTime("08:00");
		model.setEndTime("20:00");
		model.setReminderSet(true);
		dbhelper.insertReminder(model);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ultimo_pairdevice_next2:
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			// Without Bluetooth enabled no scan starts, and the user is only shown a dialog.
			if (btAdapter.isEnabled()) {
				scanForDevices();
			} else {
				Utils.showBluetoothDialog("Alert","Turn on Bluetooth to connect with Evlelor device.",UltimoPairDevicesActivity.this);
			}
			break;
		default:
			break;
		}
	}

	private void scanForDevices() {
		openDialogForScanDevices();
	}

	/**
	 * Builds the scan dialog. Its list adapter receives devices via onScanDevices. Any stored
	 * device row is deleted first, so the device saved afterwards comes from this scan.
	 */
	private void openDialogForScanDevices() {
		scandialog = new Dialog(UltimoPairDevicesActivity.this);
		scandialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		scandialog.setContentView(R.layout.scanscreen);

		// Touching outside does not close the dialog, so scanning is normally ended by Cancel or
		// selectDevice, both of which call stopScanning.
		scandialog.setCanceledOnTouchOutside(false);
		ProgressBar bar = scandialog.findViewById(R.id.progressbar);
		ListView lv = scandialog.findViewById(R.id.lstscanning);
		TextView txtCancel = scandialog.findViewById(R.id.scanscreen_txt_cancel);
		mAdapter = new DeviceListAdapter(UltimoPairDevicesActivity.this, lv);
		lv.setAdapter(mAdapter);
		if(dbhelper.isDeviceExist()){
			dbhelper.deleteDevice();
		}
		scan = new ScanDevices(UltimoPairDevicesActivity.this, dbhelper);
		txtCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				scan.stopScanning();
				scandialog.dismiss();
			}
		});
		scandialog.show();
	}

	/**
	 * If the service's actor reports connected but has no GATT object, the service is left
	 * running. Otherwise the GATT link is disconnected first where there is one, then the service
	 * is stopped.
	 */
	private void checkAndStopService() {
		if (isMyServiceRunning()) {
			if (ScanBgService.serviceBDA != null && ScanBgService.serviceBDA.isConnected()) {
				if (ScanBgService.serviceBDA.getmBluetoothGatt() != null) {
					ScanBgService.serviceBDA.getmBluetoothGatt().disconnect();
					context.stopService(ScanBgService.intentService);
				}
			} else {
				context.stopService(ScanBgService.intentService);
			}
		}
	}

	/**
	 * Actions are matched case-insensitively. Each failure action closes the progress dialog
	 * opened in selectDevice.
	 */
	private BroadcastReceiver mBluetoothGattReceiver = new BroadcastReceiver() {
		@Override
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_GATT_CONNECTED")) {
				// Nothing to do on connect
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_DEVICE_NOT_FOUND")) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				if (scandialog != null && scandialog.isShowing()) {
					scandialog.dismiss();
				}
				Utils.showOKAlertMsg("Error", "Device Not Found", UltimoPairDevicesActivity.this);
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_GATT_DISCONNECTED")) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_CONNECT_FAIL")) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Utils.showOKAlertMsg("Error", "Device Connection Fail", UltimoPairDevicesActivity.this);
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_GATT_ERROR")) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Utils.showOKAlertMsg("Error",
						"Bluetooth Gatt error.This is an open issue of Android OS.Please reset your smart phone bluetooth and try again.",
						UltimoPairDevicesActivity.this);
			} else if (action.equalsIgnoreCase("COM.EVLELOR.COMMON.ACTION_USERSETTINGS")) {
				// Alarms are scheduled only when a water reminder is stored and a connection was
				// started here. Pairing state, device type and the service start happen
				// regardless.
				String email = dbhelper.getuseremail();
				ReminderModel model = dbhelper.getreminders(email, "water");
				if (model != null) {
					if (BDA != null) {
						BDA.deviceIsReadyForCommunication("ReminderSettings", 0, false, model);
						setalarm(model);
					}
				}
				updatePreference();
				updateDeviceTypeInPreference();
				startBGService();
				// Hands the actor to ScanBgService before checking the flag, so every run updates
				// serviceBDA, even one after onDestroy.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						ScanBgService.serviceBDA = BDA;
						// A second run, or one after onDestroy, finds the receiver gone and stops here.
						if (isReceiverUnregistered) {
							return;
						}
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						if (mBluetoothGattReceiver != null) {
							unregisterReceiver(mBluetoothGattReceiver);
						}
						isReceiverUnregistered = true;
						alertDialog(UltimoPairDevicesActivity.this,"Your Evlelor is successfully paired. Click on proceed to go to app page.");
					}
				}, 2000);
			}
		}
	};

	/**
	 * Keeps the Intent in ScanBgService.intentService so checkAndStopService can later stop the
	 * same service.
	 */
	public static void startBGService() {
		if (!isMyServiceRunning()) {
			Log.e("service started first time", "");
			ScanBgService.intentService = new Intent(context, ScanBgService.class);
			context.startService(ScanBgService.intentService);

		} else {
			Log.e(" service is already running ", "");
		}
	}

	/**
	 * Matches running services by class name. Any exception, or a null context, yields false.
	 */
	static boolean isMyServiceRunning() {
		try {
			if (context != null) {
				ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					if ("com.evlelor.bgservice.ScanBgService".equalsIgnoreCase(service.service.getClassName())) {
						Log.e("com.evlelor.bgservice.ScanBgService", "");
						return true;
					}
				}
			}
		} catch (NullPointerException e) {
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * The dialog can't be dismissed without Proceed, which opens HomeActivity without finishing
	 * this activity.
	 */
	public void alertDialog(Context context, String msg) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setCancelable(false);
		alertBuilder.setTitle(context.getString(R.string.app_name));
		alertBuilder.setMessage(msg);
		alertBuilder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent homeintent = new Intent(UltimoPairDevicesActivity.this, HomeActivity.class);
				startActivity(homeintent);
				dialog.dismiss();
			}
		});
		alertBuilder.create().show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
		// Skipped when the delayed runnable already unregistered the receiver.
		if (!isReceiverUnregistered) {
			if (mBluetoothGattReceiver != null) {
				unregisterReceiver(mBluetoothGattReceiver);
			}
			isReceiverUnregistered = true;
		}
	}

	/**
	 * Turns the stored "HH:mm" interval into minutes: "01:30" gives 90.
	 */
	protected void setalarm(ReminderModel model) {
		try {
			Date startDateTime = timeFormat.parse(model.getStartTime());
			Date everyDateTime = timeFormat.parse(model.getEvery());
			int everyMinTotal = (everyDateTime.getHours() * 60) + everyDateTime.getMinutes();
			addAlarmaToSystem(startDateTime.getHours(), startDateTime.getMinutes(), everyMinTotal, model);
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Schedules drinkglass one-shot exact alarms, spaced everyMinTotal apart from the start time.
	 * For 8 glasses from 08:00 every 90 minutes: 08:00, 09:30 … 18:30 (08:00 plus 7×90 = 630
	 * minutes).
	 */
	private void addAlarmaToSystem(int starthours, int startmin, int everyMinTotal, ReminderModel rModel) {
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, starthours);
		calendar.set(Calendar.MINUTE, startmin);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);

		String devicemac = dbhelper.getDeviceMac();

		for (int i = 0; i < drinkglass; i++) {
			String time = timeFormat.format(calendar.getTime());
			// Each alarm gets a database row. Its id becomes both the receiver's "Id" extra and
			// the PendingIntent request code, so every alarm keeps its own PendingIntent instead
			// of replacing another.
			int id = dbhelper.insertAlarmInDB(rModel.getId(), email, devicemac, time);
			Intent intent = new Intent(UltimoPairDevicesActivity.this, AlarmReceiver.class);
			intent.putExtra("Id", id);

			PendingIntent alarmIntent = PendingIntent.getBroadcast(UltimoPairDevicesActivity.this, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Calendar currentCal = Calendar.getInstance();
			// A time already past today fires at the same time tomorrow. At 12:00, the 08:00,
			// 09:30 and 11:00 alarms move to the next day.
			if (calendar.getTimeInMillis() < currentCal.getTimeInMillis()) {
				currentCal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
				currentCal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
				currentCal.set(Calendar.SECOND, 0);
				currentCal.set(Calendar.MILLISECOND, 0);
				currentCal.add(Calendar.HOUR, 24);
				currentCal.add(Calendar.MINUTE, 0);
				currentCal.add(Calendar.SECOND, 0);
				currentCal.add(Calendar.MILLISECOND, 0);
				alarmMgr.setExact(AlarmManager.RTC_WAKEUP, currentCal.getTimeInMillis(), alarmIntent);
			} else {
				alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
			}
			calendar.add(Calendar.MINUTE, everyMinTotal);
			calendar.add(Calendar.SECOND, 0);
			calendar.add(Calendar.MILLISECOND, 0);

		}
	}

	@Override
	public void onScanDevices(final ScanDataModel model, final BluetoothDevice device) {
		// The callback may arrive off the main thread, and the adapter updates the ListView, so
		// the update is posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdapter.addOrUpdateDevice(new ExtendedBluetoothDevice(model, device));
			}
		});
	}

	/**
	 * Ends the scan and shows a non-cancelable progress dialog. Broadcasts to
	 * mBluetoothGattReceiver close it on success or failure. The new actor is also published
	 * through Utils.setBDA before connecting.
	 */
	public void selectDevice(BluetoothDevice device) {
		scan.stopScanning();
		scandialog.dismiss();
		progressDialog = ProgressDialog.show(UltimoPairDevicesActivity.this, "", "Connecting Evlelor device", true);
		progressDialog.setCancelable(false);
		BDA = new BluetoothDeviceActor();
		BDA.initialization(this);
		BDA.setDeviceId(1);
		Utils.setBDA(BDA);
		BDA.goToConnect(device, "EnableAllNotifications");
	}

	private void updatePreference() {
		SharedPreferences.Editor editor = preferences.edit();
		// Marks the app as paired. Written only after the USERSETTINGS broadcast.
		editor.putBoolean("isPaired", true);
		editor.commit();
	}

	// System call back method
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request 1002 is the return from location settings. Any open location dialog is closed,
		// then GPS is checked again: if it is on, location setup runs; if not, the user is
		// prompted again.
		case 1002:
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// We are checking GPS status here

			boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (gps_enabled) {
				Utils.initLocation(UltimoPairDevicesActivity.this);
				if (Utils.adialog != null && Utils.adialog.isShowing()) {
					Utils.adialog.dismiss();
				}
			} else {
				if (Utils.adialog != null && Utils.adialog.isShowing()) {
					Utils.adialog.dismiss();
				}
				Utils.showDialogTostartLocation(UltimoPairDevicesActivity.this);
			}
			break;
		}

		return;
	}

	private void updateDeviceTypeInPreference() {
		SharedPreferences.Editor editor = preferences.edit();
		// Records the paired device type under the key from resources, with the same commit
		// pattern as updatePreference.
		editor.putString(getString(R.string.deviceType), getString(R.string.deviceTypeUltimo));
		editor.commit();
	}
}
