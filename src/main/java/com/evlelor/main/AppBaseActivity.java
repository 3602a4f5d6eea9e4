/*
 * Any screen built on this class can close every screen that registered for one broadcast action:
 * closeAllActivities sends that action, and each registered receiver finishes its own activity.
 */
package com.evlelor.main;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * A screen that registers itself (registerBaseActivityReceiver in onCreate,
 * unRegisterBaseActivityReceiver in onDestroy) is finished by closeAllActivities from any screen.
 */
public class AppBaseActivity extends Activity {

	private static final String FINISH_ALL_ACTIVITIES_ACTION = "com.evlelor.main.FINISH_ALL_ACTIVITIES";

	private BroadcastReceiver baseActivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	protected void registerBaseActivityReceiver() {
		registerReceiver(baseActivityReceiver, new IntentFilter(FINISH_ALL_ACTIVITIES_ACTION));
	}

	protected void unRegisterBaseActivityReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so call this once and only after registerBaseActivityReceiver.
		unregisterReceiver(baseActivityReceiver);
	}

	protected void closeAllActivities() {
		sendBroadcast(new Intent(FINISH_ALL_ACTIVITIES_ACTION));
	}
}
