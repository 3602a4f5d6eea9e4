/*
 * Receives every notification posted on the phone, logs its package and ticker text, and, while
 * ScanBgService.serviceBDA exists and is connected, sends a NotificationAlertSettings command with
 * a number chosen by the posting package. Packages that match no branch send nothing, and the
 * dialer package is matched but sends nothing either.
 */
package com.evlelor.main;

import android.content.Context;
import android.os.CountDownTimer;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.evlelor.bgservice.ScanBgService;

public class NotificationService extends NotificationListenerService {
	Context context;
	private boolean isphone = false;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	// Called as soon as new notification is posted
	// Forwards an alert to the connected device depending on the package
	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {

		String pack = sbn.getPackageName();
		String ticker = "";
		// tickerText may be null, in which case the empty string is logged.
		if (sbn.getNotification().tickerText != null) {
			ticker = sbn.getNotification().tickerText.toString();
		}
		Log.e("Package", pack);
		Log.e("Ticker", ticker);

		// Check if the device is connected
		if ((ScanBgService.serviceBDA != null)
				&& ScanBgService.serviceBDA.isConnected()) {
			// The first matching branch wins. The numbers sent are 1, 3, 4, 5, 6, 7, 8 and 9, one
			// per branch, and 2 is not used here.
			if (pack.equalsIgnoreCase("com.google.android.talk")) {
				ScanBgService.serviceBDA.deviceIsReadyForCommunication(
						"NotificationAlertSettings", 1, false, null);
			} else if (pack.equalsIgnoreCase("com.google.android.dialer")) {
				// this is for incoming calls; no alert is sent
			} else if (pack.equalsIgnoreCase("com.google.android.gm")) {
				// this is for gmail
				ScanBgService.serviceBDA.deviceIsReadyForCommunication(
						"NotificationAlertSettings", 3, false, null);

			} else if (pack.equalsIgnoreCase("com.android.server.telecom")) {
				ScanBgService.serviceBDA.deviceIsReadyForCommunication(
						"NotificationAlertSettings", 4, false, null);
			}
			// facebook notifications
			else if (pack.equalsIgnoreCase("com.facebook.orca")
					|| pack.contains("com.facebook")) {

				ScanBgService.serviceBDA.deviceIsReadyForCommunication(
						"NotificationAlertSettings", 5, false, null);

			}
			// twitter
			else if (pack.equalsIgnoreCase("com.twitter.android")) {
				ScanBgService.serviceBDA.deviceIsReadyForCommunication(
						"NotificationAlertSettings", 6, false, null);
			}
			// whatsapp
			else if (pack.equalsIgnoreCase("com.whatsapp")) {
				ScanBgService.serviceBDA.deviceIsReadyForCommunication(
						"NotificationAlertSettings", 7, false, null);
			}
			// line
			else if (pack.equalsIgnoreCase("jp.naver.line.android")) {
				ScanBgService.serviceBDA.deviceIsReadyForCommunication(
						"NotificationAlertSettings", 8, false, null);
			}
			// wechat
			else if (pack.equalsIgnoreCase("com.tencent.mm")) {
				ScanBgService.serviceBDA.deviceIsReadyForCommunication(
						"NotificationAlertSettings", 9, false, null);
			}

		}
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn) {
	}

	/**
	 * A countdown of 2000 ms that ticks every 1000 ms.
	 */
	MyCount counter = new MyCount(2000, 1000);

	public class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// isphone is set back to false only here, when the countdown ends.
			isphone = false;
			counter.cancel();
		}

		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

}
