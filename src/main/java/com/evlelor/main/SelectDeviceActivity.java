/*
 * Lets the user pick one of two devices. The Ultimo choice opens its pairing screen at once. The
 * Pulse choice needs Bluetooth on, starts the Cling SDK through a ClingActor, and signs in or
 * signs up before opening the Pulse pairing screen. The flow is asynchronous: onClick creates the
 * actor, the SDK calls onClingSdkReady, that runs checkSignup, and the login callbacks finish the
 * job. A Cling email saved in shared preferences makes it sign in rather than sign up. The
 * drinkglass and email values from the launching intent go on to whichever pairing screen opens.
 */
package com.evlelor.main;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evlelor.common.ClingActor;
import com.evlelor.common.ClingEventListener;
import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfile;

import java.util.ArrayList;

public class SelectDeviceActivity extends AppBaseActivity implements OnClickListener, ClingEventListener {

	private LinearLayout linUltimo, linPulse;

	/**
	 * Set once the SDK reports ready; checkSignup refuses to sign in or up until it is true.
	 */
	private boolean mbClingSdkReady = false;
	/**
	 * True after the Pulse choice was tapped; only then do back and destroy stop the SDK.
	 */
	private boolean isClingSelected = false;

	private ClingActor clingActor;
	private String clingEmail;
	/**
	 * Set by onBackPressed, so onDestroy skips stopping the SDK a second time.
	 */
	private boolean isUnregisterClingReciever = false;

	private int drinkglass;
	private String email;

	private ProgressDialog progressDialog;
	private DBHelper dbhelper;

	private EvlelorApplication appStorage;

	private SharedPreferences preferences;

	private BluetoothAdapter btAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_selectdevicescreen);

		initScreen();
		setListener();

		registerBaseActivityReceiver();

		// Both values are read only when the intent carries a drinkglass extra; otherwise
		// drinkglass stays 0 and email stays null when they are passed on.
		if (getIntent() != null && getIntent().hasExtra("drinkglass")) {
			drinkglass = getIntent().getIntExtra("drinkglass", 8);
			email = getIntent().getStringExtra("email");
		}

		// Location setup is requested only on API level 23 (Marshmallow) and above.
		if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.M) {
			Utils.initLocation(SelectDeviceActivity.this);
		}
	}

	private void initScreen() {
		linUltimo = findViewById(R.id.new_selectdevices_lin_ultimomain);
		linPulse = findViewById(R.id.new_selectdevices_lin_pulsemain);

		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();

		// The preferences file is named after the app name string and holds the saved Cling email.
		preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
	}

	private void setListener() {
		linUltimo.setOnClickListener(this);
		linPulse.setOnClickListener(this);
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_selectdevices_lin_ultimomain:
			// Clears the Pulse flag, so leaving this screen after choosing Ultimo does not stop
			// the SDK.
			isClingSelected = false;
			Intent intent = new Intent(SelectDeviceActivity.this, UltimoPairDevicesActivity.class);
			intent.putExtra("drinkglass", drinkglass);
			intent.putExtra("email", email);
			startActivity(intent);
			break;
		case R.id.new_selectdevices_lin_pulsemain:
			isClingSelected = true;

			btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter.isEnabled()) {
				// Closes any dialog left from an earlier tap so only one spinner shows; the new
				// one is closed by checkSignup failures or the login callbacks.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(SelectDeviceActivity.this, "", "Please wait...", true);
				progressDialog.setCancelable(true);

				// An empty result means no Cling account is stored yet, so checkSignup will sign
				// up instead of signing in.
				clingEmail = preferences.getString(getResources().getString(R.string.clingEmail), "");

				// sign-in or sign-up continues once the SDK reports ready
				if (clingActor == null) {
					// The first tap creates the actor and starts the SDK, and onClingSdkReady then
					// calls checkSignup; a tap while the SDK is still starting only shows the
					// dialog.
					clingActor = new ClingActor(this);
					clingActor.intializatioClingSDK();
				} else if (mbClingSdkReady) {
					// The SDK is ready already and says so only once, so a later tap signs in here.
					checkSignup();
				}
			} else {
				// With Bluetooth off the SDK is not touched and the user is asked to turn it on.
				Utils.showBluetoothDialog("Alert", "Turn on Bluetooth to connect with Evlelor Pulse device.", this);
			}
			break;
		}
	}

	/**
	 * Signs up when no Cling email is stored and signs in otherwise, both with the password from
	 * the local user profile; the result arrives in onLoginSucceeded or onLoginFailed. If the SDK
	 * is not ready it closes the dialog and shows a toast instead.
	 */
	public void checkSignup() {
		/* sign up to cling server */
		if (clingEmail == null || clingEmail.equalsIgnoreCase("")) {

			if (mbClingSdkReady){
				String[] emailarray=email.split("@");
				// Builds the Cling account name by inserting a suffix before the at sign, e.g.
				// name@domain becomes name_evleLorPulse@domain; only the first two parts of the
				// split are used.
				clingEmail=emailarray[0]+"_evleLorPulse@"+emailarray[1];
				
				ClingSdk.signUp(clingEmail, dbhelper.getUserProfile().getPassword());
			}
			else {
				// dismiss the progressbar if showing
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				showToast("Cling sdk not ready, please try again");
			}
		} else {
			if (mbClingSdkReady) {
				ClingSdk.signIn(clingEmail, dbhelper.getUserProfile().getPassword());
			} else {
				// dismiss the progressbar if showing
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

				showToast("Cling sdk not ready, please try again");
			}
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 1001 Bluetooth is checked again after the user returns, and the prompt is
		// shown again if the adapter is missing or still off.
		switch (requestCode) {
		case 1001:
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			if (btAdapter != null) {
				if (!btAdapter.isEnabled()) {
					Utils.showBluetoothDialog("Alert", "Turn on Bluetooth to connect with Evlelor Pulse device.", SelectDeviceActivity.this);
				}
			} else {
				Utils.showBluetoothDialog("Alert", "Turn on Bluetooth to connect with Evlelor Pulse device.", SelectDeviceActivity.this);
			}
			break;
		// For request 1002, if GPS is now on, location setup runs and the shared Utils dialog is
		// closed; otherwise that dialog is replaced by a new prompt to enable location.
		case 1002:
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (gps_enabled) {
				Utils.initLocation(SelectDeviceActivity.this);
				if (Utils.adialog != null && Utils.adialog.isShowing()) {
					Utils.adialog.dismiss();
				}
			} else {
				if (Utils.adialog != null && Utils.adialog.isShowing()) {
					Utils.adialog.dismiss();
				}
				Utils.showDialogTostartLocation(SelectDeviceActivity.this);
			}
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterBaseActivityReceiver();
		// Stops the SDK only if the Pulse flow was chosen and onBackPressed has not stopped it
		// already; failures are printed and ignored.
		if (!isUnregisterClingReciever && isClingSelected) {
			try {
				ClingSdk.onPause(this);
				ClingSdk.stop(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Set even when Pulse was not chosen, so onDestroy never stops the SDK after a back press.
		isUnregisterClingReciever = true;
		if (isClingSelected) {
			try {
				ClingSdk.onPause(this);
				ClingSdk.stop(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onClingSdkReady() {
		// The flag must be set before checkSignup, which checks it.
		mbClingSdkReady = true;
		checkSignup();
	}

	/**
	 * This callback and the other empty listener callbacks below are not used on this screen and
	 * do nothing.
	 */
	@Override
	public void onDeregisterDeviceFailed(String arg0) {
	}

	@Override
	public void onDeregisterDeviceFinished() {
	}

	@Override
	public void onDeviceConnected() {
	}

	@Override
	public void onDeviceDisconnected() {
	}

	@Override
	public void onLoginFailed(String msg) {
		// If sign-up finds the account already exists, it signs in with the same email and
		// password instead; any other failure closes the dialog and shows the message.
		if (msg != null && msg.contains("Username Already Exists")) {
			ClingSdk.signIn(clingEmail, dbhelper.getUserProfile().getPassword());
		} else {
			// dismiss the progressbar if showing
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();

			if (msg != null)
				showToast(msg);
		}
	}

	@Override
	public void onLoginSucceeded() {
		// dismiss the progressbar if showing
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		// Makes the actor available through Utils to later screens; if the account is already
		// bound to a device, that device is deregistered before a new one is paired.
		Utils.setClingactor(clingActor);
		if (Utils.getClingactor().checkIsAccountBondWithCling()) {
			Utils.getClingactor().deregisterDevice();
		}

		// Saving the email makes later taps sign in rather than sign up; commit writes it at once,
		// before the next screen starts.
		Editor editor = preferences.edit();
		editor.putString(getResources().getString(R.string.clingEmail), clingEmail);
		editor.commit();

		Intent i = new Intent(this, PulsePairDeviceFirstActivity.class);
		i.putExtra("drinkglass", drinkglass);
		i.putExtra("email", email);
		startActivity(i);
	}

	@Override
	public void onLogoutFailed(String arg0) {
	}

	@Override
	public void onLogoutSucceeded() {
	}

	@Override
	public void onRegisterDeviceFailed(String arg0) {
	}

	@Override
	public void onRequestMinuteDataFailed(String arg0) {
	}

	@Override
	public void onRequestMinuteDataReady(ArrayList<MinuteData> arg0) {
	}

	@Override
	public void scanUpdatedData(ArrayList<BluetoothDeviceInfo> arg0) {
	}

	@Override
	public void onGetUserProfileFailed(String arg0) {
	}

	@Override
	public void onGetUserProfileSucceeded(UserProfile arg0) {
	}

	@Override
	public void onSetUserProfileFailed(String arg0) {
	}

	@Override
	public void onSetUserProfileSucceeded() {
	}

	@Override
	public void onGotSosMessage() {
	}

	/**
	 * Posts the toast to the UI thread, so SDK callbacks can call this from any thread.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(SelectDeviceActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onDataSyncedFromDevice() {
	}

	@Override
	public void onDataSyncingMinuteData(MinuteData arg0) {
	}

	@Override
	public void onDataSyncingProgress(float arg0) {
	}

	@Override
	public void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT arg0) {
	}

	@Override
	public void onFirmwareDownloadFailed(String arg0) {
	}

	@Override
	public void onFirmwareDownloadProgress(long arg0) {
	}

	@Override
	public void onFirmwareDownloadSucceeded() {
	}

	@Override
	public void onFirmwareInfoFailed(String arg0) {
	}

	@Override
	public void onFirmwareInfoReceived(String arg0) {
	}

	@Override
	public void onFirmwareSpaceNotEnough() {
	}

	@Override
	public void onFirmwareUpgradeFailed(int arg0) {
	}

	@Override
	public void onFirmwareUpgradeProgress(double arg0) {
	}

	@Override
	public void onFirmwareUpgradeSucceeded() {
	}
}
