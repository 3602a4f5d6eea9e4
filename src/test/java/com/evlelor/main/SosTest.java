/*
 * Runs the SOS flow: a press of the band's SOS button opens the SOS screen, and the location
 * service texts each guardian the phone's position until SOS is stopped. The service is built with
 * Robolectric from the intent the app started it with, a GPS fix is passed in through the
 * LocationManager shadow, and texts are read back from the SmsManager shadow. The service's
 * periodic texting task is taken by reflection from its executor and run at once, so the test need
 * not wait two minutes. tearDown destroys whichever service a test built.
 */
package com.evlelor.main;

import static com.evlelor.main.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.telephony.SmsManager;

import com.evlelor.model.GuardianModel;
import com.evlelor.stubs.UltimoBand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** The band's SOS button texts the guardians the phone's location until SOS is stopped. */
@RunWith(RobolectricTestRunner.class)
public class SosTest {
	/**
	 * Held so tearDown can destroy the service, with its executor and wake lock, after each test.
	 */
	private ServiceController<SOSLocationProviderService> sos;

	@Before
	public void setUp() {
		// Resets Bluetooth, location, notification access and the static band handles before each
		// test.
		UltimoBandTest.phoneReady();
	}

	@After
	public void tearDown() {
		if (sos != null) {
			sos.destroy();
		}
	}

	@Test
	public void sosButtonTextsTheGuardiansWhereThePhoneIsUntilStopped() throws Exception {
		EvlelorApplication app = (EvlelorApplication) RuntimeEnvironment.getApplication();
		UltimoBandTest.pairedUserOpensHome();
		// Stored directly in the database, bypassing the Settings dialog.
		addGuardian("Bo", "+15550100");

		UltimoBand.pressSos();
		// The SOS screen is started after the band event arrives, so the test waits for it instead
		// of reading the next intent at once.
		Activity sosScreen = Screens.awaitNext("the SOS screen");
		assertTrue(sosScreen instanceof SosViewActivity);
		// Flags 0 and start id 1 make this the service's first start, using the intent the app
		// sent.
		sos = Robolectric.buildService(SOSLocationProviderService.class,
				UltimoBandTest.startedService(SOSLocationProviderService.class)).create().startCommand(0, 1);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.3702);
		fix.setLongitude(4.8952);
		fix.setAccuracy(12);
		fix.setTime(System.currentTimeMillis());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		// idle delivers the simulated fix to the service's listeners before the texting task runs.
		Screens.idle();
		twoMinutesPass(sos.get());
		assertEquals("+15550100", lastText().getDestinationAddress());
		// The text carries the fix's latitude, longitude and accuracy, the accuracy printed as a
		// float.
		assertEquals("Ana is in an emergency and needs help. Location http://maps.google.com/maps?q=52.3702,4.8952"
				+ " Accuracy: 12.0m.", lastText().getText());

		tap(sosScreen, R.id.sosactivity_img);
		// The stop leads to AllSosStopped, a stop of the location service, and a last text that
		// cancels the alert.
		assertTrue(Screens.next() instanceof AllSosStopped);
		assertEquals(SOSLocationProviderService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("Ana has cancelled the SOS and is no longer in an emergency", lastText().getText());
	}

	@Test
	public void aSecondStartAndAGuardianWithNoNumberStopNoText() throws Exception {
		// A user with no paired band or Home screen. The service is started directly below.
		UltimoBandTest.signedIn();
		// A guardian with an empty number, stored before the one who has a number.
		addGuardian("Cy", "");
		addGuardian("Bo", "+15550100");
		sos = Robolectric.buildService(SOSLocationProviderService.class).create().startCommand(0, 1);
		PowerManager.WakeLock firstLock = ShadowPowerManager.getLatestWakeLock();
		ScheduledThreadPoolExecutor firstTexting = texting(sos.get());
		// A second start, id 2, must release the first wake lock and shut down the first executor,
		// and not run both.
		sos.startCommand(0, 2);
		assertFalse(firstLock.isHeld());
		assertTrue(firstTexting.isShutdown());
		// The new task is periodic, so running it once does not complete it.
		assertFalse(twoMinutesPass(sos.get()).isDone());	// it repeats
		assertEquals("+15550100", lastText().getDestinationAddress());
	}

	private static void addGuardian(String name, String phone) {
		GuardianModel guardian = new GuardianModel();
		// The same address signedIn gives the user, so these guardians belong to the signed-in
		// user.
		guardian.setEmail("ana@example.com");
		guardian.setName(name);
		guardian.setPhone(phone);
		((EvlelorApplication) RuntimeEnvironment.getApplication()).getDbhelper().insertGuardian(guardian);
	}

	private static org.robolectric.shadows.ShadowSmsManager.TextSmsParams lastText() {
		// The last text the SmsManager shadow saw sent; earlier texts are not checked.
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/**
	 * The service's two-minute texting task runs now instead of in two minutes (its executor keeps
	 * real time): it must be due within two minutes and repeat.
	 */
	private static RunnableScheduledFuture<?> twoMinutesPass(SOSLocationProviderService service) throws ReflectiveOperationException {
		// peek returns the head of the executor's delay queue, the task due next, and does not
		// remove it.
		RunnableScheduledFuture<?> texting = (RunnableScheduledFuture<?>) texting(service).getQueue().peek();
		// Checks that the task repeats and is due within 120 seconds before running it on the test
		// thread.
		assertTrue(texting.isPeriodic() && texting.getDelay(TimeUnit.SECONDS) <= 120);
		texting.run();
		return texting;
	}

	private static ScheduledThreadPoolExecutor texting(SOSLocationProviderService service) throws ReflectiveOperationException {
		// The executor is private to the service, so it is read by its field name.
		Field field = SOSLocationProviderService.class.getDeclaredField("scheduleTaskExecutor");
		field.setAccessible(true);
		return (ScheduledThreadPoolExecutor) field.get(service);
	}
}
