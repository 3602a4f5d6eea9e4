/*
 * Shows the paired device's id and current firmware version from shared preferences, asks the
 * shared Cling actor for the latest version, and lets the user upgrade or remove the device. For
 * an upgrade, onCreate requests firmware info, onFirmwareInfoReceived compares versions into
 * isavailable, a tap on upgrade calls upgradeFirmWare, and the progress, success and failure
 * callbacks drive the progress bar and one shared progress dialog. For removal, a confirm dialog
 * calls deregisterDevice, and onDeregisterDeviceFinished runs removeDeviceData, which clears the
 * paired flag and tables, stops the background scan service and routes to SelectDeviceActivity.
 * The actor's context is pointed at this activity in onCreate and handed back to HomeActivity in
 * onDestroy.
 */
package com.evlelor.main;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evlelor.bgservice.ScanBgService;
import com.evlelor.common.ClingEventListener;
import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FirmwareUpgrade extends AppBaseActivity implements View.OnClickListener,
		ClingEventListener {
	/**
	 * Stays false until the latest version has been received and compared, and goes back to false
	 * after a successful upgrade, so a second upgrade tap is refused.
	 */
	public boolean isavailable = false;
	private ImageView imgBack;
	private TextView txtDeviceId, txtFirmwareVersion, txtLatestVersion;
	private ImageView imgRemove, imgUpgrade;

	private ProgressBar progressbarforPulse;
	private SharedPreferences mprefs;

	/**
	 * One dialog reference is shared by the upgrade and removal flows; every callback dismisses it
	 * only when it is non-null and still showing.
	 */
	private ProgressDialog progressdialog = null;
	private DBHelper dbhelper;
	private EvlelorApplication appStorage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.firmwareupgrade);
		getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Paired with unRegisterBaseActivityReceiver in onDestroy.
		this.registerBaseActivityReceiver();
		initialization();
		setListener();
		// The actor's context is switched to this activity before the firmware info request, and
		// onDestroy switches it back.
		if (Utils.getClingactor() != null
				&& Utils.getClingactor().mbDeviceConnected) {
			Utils.getClingactor().setContext(this);
			Utils.getClingactor().requestFirmwareUpgradeInfo();
		} else {
			// With no connected device the alert's OK button finishes the activity, because
			// showAlertDialog always does.
			showAlertDialog(getString(R.string.app_name),
					"Please connect cling device to upgrade the firmware", this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
		if(Utils.getClingactor()!=null){
			// Hands the actor back to HomeActivity's static context when this screen goes away.
			Utils.getClingactor().setContext(HomeActivity.mcontext);
		}
	}

	private void initialization() {
		txtDeviceId = findViewById(R.id.firmwareupgrade_txt_deviceId);
		txtFirmwareVersion = findViewById(R.id.firmwareupgrade_txt_firmwareversion);
		txtLatestVersion = findViewById(R.id.firmwareupgrade_txt_latestversion);
		imgBack = findViewById(R.id.firmwareupgrade_img_back);
		imgRemove = findViewById(R.id.firmwareupgrade_img_remove);
		imgUpgrade = findViewById(R.id.firmwareupgrade_img_upgrade);
		mprefs = getSharedPreferences(getString(R.string.app_name),
				Context.MODE_PRIVATE);
		// Both values fall back to an empty string when not stored; the same version text is later
		// used for the comparison and passed to upgradeFirmWare.
		txtFirmwareVersion.setText(mprefs.getString(
				getString(R.string.strFirmwareVersion), ""));
		txtDeviceId.setText(mprefs.getString(getString(R.string.strClingId), ""));

		progressbarforPulse = findViewById(R.id.firmwareupgrade_Progress_pulse);
		appStorage = (EvlelorApplication) getApplicationContext();
		this.dbhelper = appStorage.getDbhelper();
	}

	private void setListener() {
		imgBack.setOnClickListener(this);
		imgUpgrade.setOnClickListener(this);
		imgRemove.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The three checks are separate ifs rather than else-if, but a clicked view can equal at
		// most one of the fields.
		if (v == imgBack) {
			finish();
		}
		if (v == imgUpgrade) {
			// A tap before onFirmwareInfoReceived has run, or after a finished upgrade, lands in
			// the else branch, whose alert also closes the screen.
			if (isavailable) {
				if (Utils.getClingactor() != null) {
					progressbarforPulse.setVisibility(View.VISIBLE);
					// Any earlier dialog is dismissed first; the new non-cancelable one stays up
					// until a firmware failure or success callback dismisses it.
					if (progressdialog != null && progressdialog.isShowing())
						progressdialog.dismiss();
					progressdialog = ProgressDialog.show(FirmwareUpgrade.this,
							"", "Please wait Upgrading firmware", true);
					progressdialog.setCancelable(false);
					Utils.getClingactor().upgradeFirmWare(
							txtFirmwareVersion.getText().toString().trim());
				}

			} else {
				showAlertDialog(getString(R.string.app_name),
						"Firmware upgrade is not available", this);
			}
		}
		if (v == imgRemove) {
			showResetProgressDialog(getString(R.string.app_name),
					"Are you sure you want to remove device?", this);
		}
	}

	@Override
	public void scanUpdatedData(ArrayList<BluetoothDeviceInfo> scanResults) {

	}

	@Override
	public void onClingSdkReady() {
	}

	@Override
	public void onDeregisterDeviceFailed(String errorMessage) {
		// Removal failure closes the wait dialog and shows an error but keeps this screen open, so
		// the user can try again.
		if (progressdialog != null && progressdialog.isShowing())
			progressdialog.dismiss();
		Utils.alertDialog(FirmwareUpgrade.this,
				"Unable to remove device. Please try again.");
	}

	@Override
	public void onDeregisterDeviceFinished() {
		if (progressdialog != null && progressdialog.isShowing())
			progressdialog.dismiss();
		// Successful deregistration continues into the local cleanup and the success dialog.
		removeDeviceData();
	}

	@Override
	public void onDeviceConnected() {
	}

	@Override
	public void onDeviceDisconnected() {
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

	@Override
	public void onRegisterDeviceFailed(String errorMessage) {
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

	@Override
	public void onDataSyncedFromDevice() {
	}

	@Override
	public void onDataSyncingProgress(float progress) {
	}

	@Override
	public void onDataSyncingMinuteData(MinuteData minuteData) {
	}

	@Override
	public void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT deviceContext) {
	}

	@Override
	public void onFirmwareDownloadFailed(String errorMessage) {
		// Firmware callbacks post their work with runOnUiThread so view and dialog changes run on
		// the UI thread whichever thread delivers the callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressdialog != null && progressdialog.isShowing())
					progressdialog.dismiss();
				showAlertDialog(getString(R.string.app_name),
						"Failed to download the firmware.", FirmwareUpgrade.this);
			}
		});
	}

	@Override
	public void onFirmwareDownloadProgress(long downloadedBytes) {
	}

	@Override
	public void onFirmwareDownloadSucceeded() {
	}

	@Override
	public void onFirmwareInfoFailed(String errorMessage) {
	}

	@Override
	public void onFirmwareInfoReceived(final String latestVersion) {
		// A null or empty version clears the label and shows an alert whose OK closes the screen;
		// isavailable keeps whatever value it had.
		if (latestVersion == null || latestVersion.equalsIgnoreCase("")) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtLatestVersion.setText("");
					showAlertDialog(getString(R.string.app_name),
							"Firmware version not available",
							FirmwareUpgrade.this);
				}
			});
		} else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					txtLatestVersion.setText(latestVersion);
					// Both versions are read back from the labels, trimmed, and compared by the
					// actor; the result is what the upgrade button checks.
					isavailable = Utils.getClingactor()
							.isNewFirmwareAvailable(
									txtFirmwareVersion.getText().toString()
											.trim(),
									txtLatestVersion.getText().toString()
											.trim());
					Log.e("Firmware upgrade", "isAvailable = " + isavailable);
				}
			});
		}
	}

	@Override
	public void onFirmwareSpaceNotEnough() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressdialog != null && progressdialog.isShowing())
					progressdialog.dismiss();
				showAlertDialog(getString(R.string.app_name),
						"No enough space available to download the new firmware",
						FirmwareUpgrade.this);
			}
		});
	}

	@Override
	public void onFirmwareUpgradeFailed(int errorCode) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressdialog != null && progressdialog.isShowing())
					progressdialog.dismiss();
				showAlertDialog(getString(R.string.app_name),
						"Failed to upgrade the firmware", FirmwareUpgrade.this);
			}
		});
	}

	@Override
	public void onFirmwareUpgradeProgress(final double progress) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Progress is scaled as a fraction and truncated: 0.42 gives 42, and 0.999 gives
				// 99 rather than 100.
				progressbarforPulse.setProgress((int) (progress * 100));
			}
		});
	}

	@Override
	public void onFirmwareUpgradeSucceeded() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressbarforPulse.setVisibility(View.INVISIBLE);
				if (progressdialog != null && progressdialog.isShowing())
					progressdialog.dismiss();
				showToast("Firmware updated successfully");
				// After success the displayed current version becomes the latest one, which is
				// what a later comparison or upgrade would read.
				txtFirmwareVersion.setText(txtLatestVersion.getText().toString()
						.trim());
				isavailable = false;
			}
		});
	}

	/**
	 * Whatever the message, pressing OK dismisses the alert and finishes this activity; the
	 * context argument is used only to build the dialog.
	 */
	public void showAlertDialog(String Title, String Message, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				});
		builder.setTitle(Title);
		builder.setMessage(Message);
		builder.show();
	}

	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * OK shows a non-cancelable wait dialog and asks the actor to deregister; the outcome arrives
	 * in onDeregisterDeviceFinished or onDeregisterDeviceFailed, which dismiss that dialog.
	 */
	public void showResetProgressDialog(String Title, String Message,
			Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						progressdialog = ProgressDialog.show(
								FirmwareUpgrade.this, "", "Please wait...",
								true);
						progressdialog.setCancelable(false);
						if (Utils.getClingactor() != null) {
							Utils.getClingactor().deregisterDevice();
						}
						dialog.dismiss();
					}
				});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		builder.setTitle(Title);
		builder.setMessage(Message);
		builder.show();
	}

	/**
	 * When the service is running and its actor is connected, the device is disconnected before
	 * the service is stopped; otherwise the service is stopped only when its static intent is
	 * non-null.
	 */
	private void checkAndStopService() {
		if(isMyServiceRunning()) {
			if(ScanBgService.serviceClingActor!=null&&ScanBgService.serviceClingActor.mbDeviceConnected) {
				ScanBgService.serviceClingActor.disconnectDevice(false);
				stopService(ScanBgService.intentService);
			} else
			if(ScanBgService.intentService!=null)
					stopService(ScanBgService.intentService);
		}
	}

	/**
	 * Looks for the scan service by its fully qualified class name, compared case-insensitively;
	 * any exception while querying yields false.
	 */
	public boolean isMyServiceRunning() {
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// Integer.MAX_VALUE places no practical limit on how many running services are
			// returned.
			List<ActivityManager.RunningServiceInfo> runningservices = manager.getRunningServices(Integer.MAX_VALUE);
			Iterator<ActivityManager.RunningServiceInfo> iterator = runningservices.iterator();
			while (iterator.hasNext()) {
				ActivityManager.RunningServiceInfo runningServiceInfo = iterator.next();
				if("com.evlelor.bgservice.ScanBgService".equalsIgnoreCase(runningServiceInfo.service.getClassName())) {
					Log.e(ScanBgService.class.getName(), "");
					return true;
				}
			}
		} catch (NullPointerException e) {
			return false;
		} catch(Exception ex) {
			return false;
		}
		return false;
	}

	/**
	 * Sign-out and device stop happen only while a device is connected, but the ready and
	 * connected flags are cleared in every case where the actor exists.
	 */
	public void removeDeviceData() {
		if(Utils.getClingactor()!=null) {
			if (Utils.getClingactor().mbDeviceConnected) {
				Utils.getClingactor().signOutSDK();
				Utils.getClingactor().pauseAndStopClingDevices();
			}
			Utils.getClingactor().mbClingSdkReady = false;
			Utils.getClingactor().mbDeviceConnected = false;
		}

		//Clearing Devices Data
		SharedPreferences.Editor spEditor = mprefs.edit();
		spEditor.putBoolean("isPaired",false);
		// commit writes the cleared paired flag synchronously before the tables are reset and the
		// service is stopped.
		spEditor.commit();

		dbhelper.resetTableData();
		checkAndStopService();
		DeviceRemoveSuccessDialog(getString(R.string.app_name), "Cling device remove successfully.", FirmwareUpgrade.this);
	}

	/**
	 * OK reads the stored user email, clears the saved device type, closes all activities and
	 * starts SelectDeviceActivity with the email and a drinkglass extra of 8.
	 */
	public void DeviceRemoveSuccessDialog(String Title, String Message,
										  Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String useremail = dbhelper.getuseremail();
						SharedPreferences.Editor spEditor = mprefs.edit();
						spEditor.putString(getString(R.string.deviceType), "");
						spEditor.commit();
						closeAllActivities();
						Intent i = new Intent(FirmwareUpgrade.this, SelectDeviceActivity.class);
						i.putExtra("drinkglass", 8);
						i.putExtra("email", useremail);
						startActivity(i);
						dialog.dismiss();
					}
				});

		builder.setTitle(Title);
		builder.setMessage(Message);
		builder.show();
	}
}
