/*
 * Runs the whole app inside one Robolectric test and reports what ends up on screen. Both local
 * servers start before the first activity, and they are stopped in finally even if opening a
 * screen throws. The loop advances the main looper in 100 ms steps for about six seconds and opens
 * each activity the app starts, so the one reported is the last one opened. print then walks that
 * activity's view tree.
 */
package com.evlelor.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evlelor.stubs.BackendServer;
import com.tortavia.clingsdk.stubs.ClingCloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Starts the app in its host, Robolectric: the stand-ins of stubs/ on 127.0.0.1, then the
 * manifest's launcher activity as Android would, and each screen it opens, while the main looper
 * runs; then prints the screen that is showing. Run: mvn -B -ntp -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BackendServer backend = BackendServer.forApp(app);
		ClingCloudServer cloud = ClingCloudServer.forApp(app);
		backend.start();
		cloud.start();
		// The shadow default adapter reports Bluetooth as enabled to any code that checks it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		try {
			Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
			long end = System.currentTimeMillis() + 6000;
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(10);
				// Robolectric only records the activities the app starts, and this loop creates
				// them itself, one per pass, so a chain of screens moves on at most one step per
				// turn.
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null) {
					screen = open(next);
				}
			}
			System.out.println("Showing: " + screen.getClass().getName());
			print(screen.getWindow().getDecorView());
		} finally {
			cloud.stop();
			backend.stop();
		}
	}

	private static Activity open(Intent intent) throws ClassNotFoundException {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		// setup() runs create, start and resume, and the intent is attached so the activity can
		// read its extras.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static void print(View view) {
		// A hidden or gone view skips its whole subtree, so text inside a hidden container is
		// never printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
