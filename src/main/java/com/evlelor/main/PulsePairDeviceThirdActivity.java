/*
 * Runs a pairing screen for a wearable driven through ClingSdk. On creation it blanks the step and
 * sleep sync dates, drops any existing account bond, starts a Bluetooth scan and stores a default
 * water reminder spread between 08:00 and 20:00. Scan results arrive through scanUpdatedData and
 * are listed once per device, and selectDevice then stops the scan and registers the chosen
 * device. After the SDK reports a connection, a Timer polls the account bond every two seconds
 * until it holds, then on the UI thread schedules the water alarms, records the pairing and device
 * type in preferences and opens HomeActivity. The isDeviceDisconnected flag, set on disconnect and
 * destroy, halts both the poll and that hand-off.
 */
package com.evlelor.main;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.evlelor.adapter.PulseDeviceListAdapter;
import com.evlelor.common.ClingEventListener;
import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.ExtendedBluetoothDevice;
import com.evlelor.model.ReminderModel;
import com.evlelor.model.ScanDataModel;
import com.evlelor.model.UserGoalModel;
import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class PulsePairDeviceThirdActivity extends AppBaseActivity implements
		OnClickListener, ClingEventListener {
	private ImageView imgnext;
	private ListView listview;
	/**
	 * Devices already shown in the list; BluetoothDevice equality is by hardware address, so a
	 * device that is reported again is not added twice.
	 */
	private ArrayList<BluetoothDevice> scanDeviceList = new ArrayList<BluetoothDevice>();
	private PulseDeviceListAdapter mAdapter;
	private BluetoothAdapter btAdapter;
	private ProgressDialog progressDialog;
	/**
	 * Canonical two-digit format used to store and read reminder times.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	/**
	 * Unpadded pattern that parses strings built from bare ints, such as "1:30".
	 */
	SimpleDateFormat curFormater = new SimpleDateFormat("H:m", Locale.US);
	private UserGoalModel goalModel;
	private DBHelper dbhelper;
	private String email;
	/**
	 * Water reminder built on creation and written to the database; the alarm path later reloads
	 * it by email and type rather than using this object.
	 */
	private ReminderModel model = null;
	/**
	 * Current bond-poll task and its timer; both are replaced together each time polling restarts.
	 */
	private CheckBondedTask bondedTask;
	private Timer bondedTimer;
	private SharedPreferences preferences;
	/**
	 * Set on disconnect and destroy and cleared on connect or device selection; the bond poll and
	 * its UI hand-off check it before acting.
	 */
	private boolean isDeviceDisconnected = false;
	private EvlelorApplication appStorage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_pulsepairdevice_third);
		// Must run first: it assigns dbhelper and preferences, which the following calls use.
		initScreen();
		setListener();
		registerBaseActivityReceiver();
		email = dbhelper.getuseremail();
		// email and goalModel must be loaded before calculateWaterReminderAndInsertIntoDB, which
		// reads both.
		goalModel = dbhelper.getUserGoal();
		clearPreferenceData();
		if (Utils.getClingactor() != null) {
			// Hands this activity to the shared Cling actor.
			Utils.getClingactor().setContext(this);
		}
		checkClingDeviceIsBonded();
		calculateWaterReminderAndInsertIntoDB();

	}

	/**
	 * clear preference data
	 */
	private void clearPreferenceData() {
		// Blanks both last-sync dates, committing after each put.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("StepSyncLastDate", "");
		editor.commit();
		editor.putString("SleepSyncLastDate", "");
		editor.commit();
	}

	/**
	 * check cling device is bonded
	 */
	private void checkClingDeviceIsBonded() {
		if (Utils.getClingactor() != null) {
			if (Utils.getClingactor().mbClingSdkReady) {
				// If the account is already bonded, that bond is deregistered first, so scanning
				// always starts from an unbonded state.
				if (!Utils.getClingactor().checkIsAccountBondWithCling()) {
					startScanForClingDevices();
				} else {
					Utils.getClingactor().deregisterDevice();
					startScanForClingDevices();
				}
			} else {
				// Nothing is scanned in this case; the user has to reopen the screen to retry.
				showToast("Cling sdk not ready, please try again");
			}
		}
	}

	private void startScanForClingDevices() {
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		// The scan runs only with Bluetooth on; otherwise a dialog asks the user to enable it.
		if (btAdapter.isEnabled()) {

			if (Utils.getClingactor() != null) {
				Utils.getClingactor().startScanClingDevices();
			}
		} else {
			Utils.showBluetoothDialog("Alert",
					"Turn on Bluetooth to connect with Evlelor Pulse device.",
					this);

		}

	}

	private void initScreen() {
		imgnext = findViewById(R.id.pulse_pairdevice_next2);
		listview = findViewById(R.id.pulse_pairdevice_list);
		mAdapter = new PulseDeviceListAdapter(this, listview);
		listview.setAdapter(mAdapter);
		preferences = getSharedPreferences(getString(R.string.app_name),
				Context.MODE_PRIVATE);
		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
	}

	private void setListener() {
		imgnext.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}

	}

	@Override
	/**
	 * on destroy
	 */
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
		// The bond poll ends with the screen, and a poll still running pairs nothing.
		isDeviceDisconnected = true;
		if (bondedTimer != null) {
			bondedTimer.cancel();
		}
		if (Utils.getClingactor() != null) {
			Utils.getClingactor().stopScanClingDevices();
		}
	}

	/**
	 * show toast
	 */
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void scanUpdatedData(ArrayList<BluetoothDeviceInfo> arrlistDevices) {
		updateScanResultView(arrlistDevices);
	}

	@Override
	public void onClingSdkReady() {

	}

	@Override
	public void onDeregisterDeviceFailed(String errorMessage) {

	}

	@Override
	public void onDeregisterDeviceFinished() {

	}

	@Override
	public void onDeviceConnected() {
		boolean isbonded = ClingSdk.isAccountBondWithCling();
		Log.e("isbonded", "isbonded first = " + isbonded);
		// Starts the bond poll; its first run comes two seconds later, after the flag below has
		// been cleared.
		checkIsDevicebondAndConnected();
		isDeviceDisconnected = false;

	}

	@Override
	public void onDeviceDisconnected() {
		// Stops the bond poll and the connecting dialog, so no pairing completion happens after
		// the link drops.
		if (bondedTask != null) {
			bondedTask.cancel();
		}
		if (bondedTimer != null) {
			bondedTimer.cancel();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		isDeviceDisconnected = true;
		showToast("Cling device disconnected");
	}

	@Override
	public void onLoginFailed(String errorMessage) {
		
	}



	@Override
	public void onLoginSucceeded() {

	}

	@Override
	public void onLogoutFailed(String errorMessage) {

	}

	@Override
	public void onLogoutSucceeded() {

	}

	/**
	 * register device error message
	 */
	@Override
	public void onRegisterDeviceFailed(String errorMessage) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		showToast(errorMessage);
		// A failed registration closes this screen.
		finish();
	}

	@Override
	public void onRequestMinuteDataFailed(String errorMessage) {

	}

	@Override
	public void onRequestMinuteDataReady(ArrayList<MinuteData> minuteDataList) {

	}

	@Override
	public void onGetUserProfileFailed(String errorMessage) {

	}

	@Override
	public void onGetUserProfileSucceeded(UserProfile userProfile) {

	}

	@Override
	public void onSetUserProfileFailed(String errorMessage) {

	}

	@Override
	public void onSetUserProfileSucceeded() {

	}

	@Override
	public void onGotSosMessage() {

	}

	/**
	 * Runs on the Timer thread every two seconds. Once the bond holds, it cancels its own timer
	 * and moves all UI, database, alarm and navigation work onto the UI thread. Otherwise it calls
	 * checkIsDevicebondAndConnected, which replaces this timer with a new one, so polling
	 * continues until the device bonds or disconnects.
	 */
	class CheckBondedTask extends TimerTask {
		public void run() {
			boolean isbonded = ClingSdk.isAccountBondWithCling();
			Log.e("isbonded", "isbonded after 10sec = " + isbonded);
			if (isbonded) {
				if (bondedTask != null) {
					bondedTask.cancel();
				}
				if (bondedTimer != null) {
					bondedTimer.cancel();
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showToast("device bonded");
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
						// The flag is read again on the UI thread because a disconnect can arrive
						// between the poll and this runnable; once it is set, nothing is stored
						// and HomeActivity is not opened.
						if (!isDeviceDisconnected) {
							// Reloads the water reminder from the database, so setalarm receives
							// the stored row and its id.
							ReminderModel model = dbhelper.getreminders(email, "water");
							if (model != null && !isDeviceDisconnected) {
								setalarm(model);
							}
							updatePreference();
							updateDeviceTypeInPreference();
							Intent homeintent = new Intent(
									PulsePairDeviceThirdActivity.this,
									HomeActivity.class);
							startActivity(homeintent);
						}
					}
				});
			} else {
				if (!isDeviceDisconnected) {
					checkIsDevicebondAndConnected();
				}
			}
		}
	}

	/**
	 * check is device bond and connected or not
	 */
	private void checkIsDevicebondAndConnected() {
		// Cancels any running poll before scheduling, so at most one timer polls at a time. The
		// first check comes after 2000 ms and then repeats every 2000 ms.
		if (bondedTask != null) {
			bondedTask.cancel();
		}
		if (bondedTimer != null) {
			bondedTimer.cancel();
		}
		bondedTimer = new Timer();
		bondedTask = new CheckBondedTask();
		bondedTimer.schedule(bondedTask, 2000, 2000);
	}

	/**
	 * update scan result view
	 */
	private void updateScanResultView(
			final ArrayList<BluetoothDeviceInfo> arrlistDevices) {
		// Runs on the UI thread, so scanDeviceList and the adapter are only changed from that
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (arrlistDevices != null && arrlistDevices.size() > 0) {
					for (BluetoothDeviceInfo bleinfo : arrlistDevices) {
						if (scanDeviceList == null
								|| !scanDeviceList
										.contains(bleinfo.getmBleDevice())) {
							ScanDataModel model = new ScanDataModel();
							model.setDeviceMacaddress(bleinfo
									.getmBleDevice().getAddress());
							model.setDeviceName(bleinfo.getmBleDevice()
									.getName());
							model.setDeviceRssi(bleinfo.getmRssi());
							scanDeviceList.add(bleinfo.getmBleDevice());
							mAdapter.addOrUpdateDevice(new ExtendedBluetoothDevice(
									model, bleinfo.getmBleDevice()));
						}
					}
				}
			}
		});

	}

	@Override
	public void onFirmwareInfoReceived(String firmwareInfo) {
	}

	@Override
	public void onFirmwareDownloadSucceeded() {
	}

	@Override
	public void onFirmwareDownloadFailed(String error) {
	}

	@Override
	public void onFirmwareDownloadProgress(long progress) {
	}

	@Override
	public void onFirmwareInfoFailed(String error) {
	}

	@Override
	public void onFirmwareUpgradeSucceeded() {
	}

	@Override
	public void onFirmwareSpaceNotEnough() {
	}

	@Override
	public void onFirmwareUpgradeFailed(int errorCode) {
	}

	@Override
	public void onFirmwareUpgradeProgress(double progress) {
	}

	@Override
	public void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT context) {
		
	}

	@Override
	public void onDataSyncingProgress(float progress) {
		
	}

	@Override
	public void onDataSyncingMinuteData(MinuteData minuteData) {
		
	}

	/**
	 * Stops scanning, drops any existing registration and registers the picked device. The dialog
	 * stays up until onDeviceConnected's bond poll succeeds, the device disconnects or
	 * registration fails.
	 */
	public void selectDevice(BluetoothDevice bluetoothDevice) {
		progressDialog = ProgressDialog.show(PulsePairDeviceThirdActivity.this,
				"", "Connecting Evlelor device", true);
		progressDialog.setCancelable(true);
		isDeviceDisconnected = false;
		if (Utils.getClingactor() != null) {
			Utils.getClingactor().stopScanClingDevices();
			Utils.getClingactor().deregisterDevice();
			Utils.getClingactor().registerClingDevices(bluetoothDevice);

		}

	}

	@Override
	public void onDataSyncedFromDevice() {
		
	}

	/**
	 * calculate water reminder interval between 08:00 and 20:00 and insert
	 * into db
	 */
	private void calculateWaterReminderAndInsertIntoDB() {

		Date startDateTime = null;
		Date stopDateTime = null;
		int startMinTotal = 0, stopMinTotal = 0;
		int mindiff = 0;
		int everymin = 0;
		String neweverytime = "";
		try {
			startDateTime = timeFormat.parse("08:00");
			startMinTotal = startDateTime.getHours() * 60
					+ startDateTime.getMinutes();
			stopDateTime = timeFormat.parse("20:00");
			stopMinTotal = stopDateTime.getHours() * 60
					+ stopDateTime.getMinutes();
			// 20:00 minus 08:00 gives 1200 - 480 = 720 minutes, which is split evenly across the
			// daily glass goal.
			mindiff = stopMinTotal - startMinTotal;
			// Integer division: with 8 glasses everymin is 90; with 7 it is 102 and the remaining
			// 6 minutes are dropped.
			everymin = mindiff / goalModel.getDrinkGlasses();
			int everyhours = everymin / 60;
			int everyminutes = everymin % 60;
			// For 90 minutes this builds "1:30", which curFormater parses and timeFormat stores as
			// "01:30".
			String dateStr = everyhours + ":" + everyminutes;
			Date dateObj = null;
			try {
				dateObj = curFormater.parse(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			neweverytime = timeFormat.format(dateObj);
		} catch (ParseException e1) {
			e1.printStackTrace();
		}

		// The reminder is inserted even if parsing failed, in which case "every" stays an empty
		// string.
		model = new ReminderModel();
		model.setEmail(email);
		model.setReminderType("water");
		model.setEvery(neweverytime);
		model.setStartTime("08:00");
		model.setEndTime("20:00");
		model.setReminderSet(true);
		dbhelper.insertReminder(model);

	}

	/**
	 * update preference after pairing
	 */
	private void updatePreference() {
		SharedPreferences.Editor editor = preferences.edit();
		// Marks the app as paired; called only after a confirmed bond.
		editor.putBoolean("isPaired", true);
		editor.commit();
	}

	/**
	 * update device type in preference
	 */
	private void updateDeviceTypeInPreference() {
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(getString(R.string.deviceType),
				getString(R.string.deviceTypePulse));
		editor.commit();

	}

	/**
	 * set reminder add to device
	 */
	protected void setalarm(ReminderModel model) {
		// Converts the stored start time and interval into an hour, a minute and a total in
		// minutes; "01:30" becomes 90.
		Date startDateTime = null;
		Date everyDateTime = null;
		int everyMinTotal = 0;
		try {
			startDateTime = timeFormat.parse(model.getStartTime());
			everyDateTime = timeFormat.parse(model.getEvery());
			everyMinTotal = everyDateTime.getHours() * 60
					+ everyDateTime.getMinutes();
			addAlarmaToSystem(startDateTime.getHours(),
					startDateTime.getMinutes(), everyMinTotal, model);
		} catch (ParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * method to add reminder into system alarms and add it as reminder info
	 * to the cling device
	 */
	@SuppressLint("NewApi")
	private void addAlarmaToSystem(int starthours, int startmin,
			int everyMinTotal, ReminderModel rModel) {
		// Builds a calendar at today's start time with seconds and milliseconds cleared, then
		// makes one slot per glass from it.
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, starthours);
		calendar.set(Calendar.MINUTE, startmin);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		String devicemac = dbhelper.getDeviceMac();
		// Each slot gets a database row, a system alarm and a device reminder; for 8 glasses every
		// 90 minutes the slots run from 08:00 through 18:30.
		for (int i = 0; i < goalModel.getDrinkGlasses(); i++) {

			String time = timeFormat.format(calendar.getTime());
			// The returned row id is both the broadcast's extra and its request code, so each slot
			// gets its own PendingIntent instead of replacing another.
			int id = dbhelper.insertAlarmInDB(rModel.getId(), email, devicemac,
					time);
			Intent intent = new Intent(PulsePairDeviceThirdActivity.this,
					AlarmReceiver.class);
			intent.putExtra("Id", id);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(
					PulsePairDeviceThirdActivity.this, id, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Calendar currentCal = Calendar.getInstance();

			PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
			reminder.hour = calendar.get(Calendar.HOUR_OF_DAY);
			reminder.minute = calendar.get(Calendar.MINUTE);
			reminder.name = "water";

			// The same slot time is sent to the device as a reminder named "water".
			ClingSdk.addPerpheralReminderInfo(reminder);

			
			// A slot already past today is set for the same time 24 hours later, so no alarm fires
			// for a time already gone.
			if (calendar.getTimeInMillis() < currentCal.getTimeInMillis()) {
				currentCal.set(Calendar.HOUR_OF_DAY,
						calendar.get(Calendar.HOUR_OF_DAY));
				currentCal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
				currentCal.set(Calendar.SECOND, 0);
				currentCal.set(Calendar.MILLISECOND, 0);
				currentCal.add(Calendar.HOUR, 24);
				currentCal.add(Calendar.MINUTE, 0);
				currentCal.add(Calendar.SECOND, 0);
				currentCal.add(Calendar.MILLISECOND, 0);
				alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
						currentCal.getTimeInMillis(), alarmIntent);
			} else {
				alarmMgr.setExact(AlarmManager.RTC_WAKEUP,
						calendar.getTimeInMillis(), alarmIntent);
			}
			// Moves to the next slot; the zero-second and zero-millisecond adds leave the time
			// unchanged.
			calendar.add(Calendar.MINUTE, everyMinTotal);
			calendar.add(Calendar.SECOND, 0);
			calendar.add(Calendar.MILLISECOND, 0);
		}
	}

}
