package com.evlelor.main;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the app's screens under Robolectric as Android joins them: each started screen is opened in turn. */
public final class Screens {
	private Screens() {
	}

	/** Opens the manifest's launcher activity, as Android does on a tap of the app's icon. */
	public static Activity launch() {
		Application app = RuntimeEnvironment.getApplication();
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Opens a screen with the given intent: created, started, resumed and visible. */
	public static Activity open(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next screen the app started, opened; fails when none was started. */
	public static Activity next() {
		Intent intent = nextIntent();
		if (intent == null) {
			fail("no screen was started");
		}
		return open(intent);
	}

	/** The next activity the app started, or null. */
	public static Intent nextIntent() {
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Waits, running the main looper, until the app starts a screen, and opens it. */
	public static Activity awaitNext(String what) {
		Intent[] started = new Intent[1];
		waitFor(what, () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return open(started[0]);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper (its clock too) and lets the app's threads and timers work until the condition holds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Taps a view of the screen. */
	public static void tap(Activity screen, int id) {
		View view = screen.findViewById(id);
		if (view == null) {
			fail("no view " + screen.getResources().getResourceEntryName(id));
		}
		view.performClick();
		idle();
	}

	public static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** The message of the alert dialog showing last, or null. */
	public static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog == null || !dialog.isShowing()) {
			return null;
		}
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The texts of the visible text views below a view, one a line. */
	public static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
