package com.evlelor.main;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.luttu.AppPrefes;

/**
 * Opened by BluetoothDeviceActor when the Ultimo band's SOS button is pressed. It marks SOS active,
 * starts SOSLocationProviderService, which texts the guardians every two minutes, and counts down
 * to the next text. The SOS image, or the SOS notification, opens AllSosStopped, which ends it.
 */
public class SosViewActivity extends Activity implements View.OnClickListener {
	/** SOSLocationProviderService texts the guardians every 120 s. */
	private static final long MESSAGE_INTERVAL = 120000;
	private AppPrefes appPrefes;
	private TextView txtcount;
	private CountDownTimer countDownTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.sosactivity);
		txtcount = findViewById(R.id.sosactivity_txtcount);
		((TextView) findViewById(R.id.sosactivity_txtcount_every2min))
				.setText("Your location is texted to your guardians every 2 minutes. Tap SOS to stop.");
		findViewById(R.id.sosactivity_img).setOnClickListener(this);
		appPrefes = new AppPrefes(getApplicationContext(), "sns");
		// Another press while SOS runs only shows this screen again: a second start of the service
		// would schedule a second round of texts.
		if (!appPrefes.getData("sos").equals("active")) {
			appPrefes.SaveData("sos", "active");
			startService(new Intent(this, SOSLocationProviderService.class));
			showNotification();
		}
		countDownTimer = new CountDownTimer(MESSAGE_INTERVAL, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				long seconds = millisUntilFinished / 1000;
				txtcount.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
			}

			@Override
			public void onFinish() {
				start();
			}
		};
		countDownTimer.start();
	}

	/**
	 * Notification 5, which AllSosStopped cancels through SOSLocationProviderService's manager.
	 */
	private void showNotification() {
		Intent intent = new Intent(this, AllSosStopped.class);
		PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Notification n = new Notification.Builder(this)
				.setContentTitle(getString(R.string.app_name))
				.setContentText("SOS is active. Tap to stop it.")
				.setSmallIcon(R.drawable.notification_icon)
				.setContentIntent(pIntent).setOngoing(true).build();
		SOSLocationProviderService.sosNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		SOSLocationProviderService.sosNotificationManager.notify(
				SOSLocationProviderService.NOTIFICATION_IDD, n);
	}

	@Override
	public void onClick(View v) {
		startActivity(new Intent(this, AllSosStopped.class));
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		countDownTimer.cancel();
	}
}
