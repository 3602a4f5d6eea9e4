/*
 * Exercises the account flows in Robolectric against a local back-end server, which setUp starts
 * and tearDown stops around every test. Screens come from the Screens helpers: launch opens the
 * launcher activity, next and nextIntent read what the app started, and waitFor polls until the
 * app's background work lands. The tests read the application's own DBHelper and shared
 * preferences directly to check what each flow stored. register posts a sign-up straight to the
 * server, so the log-in tests have accounts without driving the sign-up screen.
 */
package com.evlelor.main;

import static com.evlelor.main.Screens.alertMessage;
import static com.evlelor.main.Screens.awaitNext;
import static com.evlelor.main.Screens.launch;
import static com.evlelor.main.Screens.nextIntent;
import static com.evlelor.main.Screens.tap;
import static com.evlelor.main.Screens.type;
import static com.evlelor.main.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.GuardianModel;
import com.evlelor.model.UserGoalModel;
import com.evlelor.model.UserProfileModel;
import com.evlelor.model.WebRequestModel;
import com.evlelor.webservice.WebServiceRequest;
import com.evlelor.stubs.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

/** Start and route, log in, sign up, forgot password, against the back-end stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private EvlelorApplication app;
	private DBHelper db;
	private BackendServer backend;

	@Before
	public void setUp() throws Exception {
		app = (EvlelorApplication) RuntimeEnvironment.getApplication();
		// This is the application's own helper, so the test reads the same rows the screens write.
		db = app.getDbhelper();
		backend = BackendServer.forApp(app);
		backend.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void firstStartShowsSplashThenLogin() {
		launch();
		assertTrue(Screens.next() instanceof SplashActivity);
		assertTrue(awaitNext("the login screen") instanceof LoginActivity);
	}

	@Test
	public void leavingTheSplashOpensNoLogin() {
		launch();
		Screens.next().onBackPressed();
		long left = System.currentTimeMillis();
		// The wait runs past 4 s, so a route still pending after the splash would have started by
		// now; a null intent shows that leaving cancelled it.
		waitFor("the splash's delay to pass", () -> System.currentTimeMillis() - left > 4000);
		assertNull(nextIntent());
	}

	@Test
	public void startRoutesByTheStoredUser() {
		storeUser("Ann", "ann@example.com", "secret1");
		// Routing runs in steps: login flag 0 goes to Login; flag 1 with no isPaired preference
		// goes to Home; isPaired false with no goal goes to the goal screen; once a goal exists it
		// goes to device choice, carrying the email.
		db.updateIsloginFlag("Ann", "secret1", 0);
		assertEquals(LoginActivity.class.getName(), routeOfStart());

		db.updateIsloginFlag("Ann", "secret1", 1);
		assertEquals(HomeActivity.class.getName(), routeOfStart());

		prefs().edit().putBoolean("isPaired", false).commit();
		assertEquals(NewGoalActivity.class.getName(), routeOfStart());

		// The 6000-step goal is stored under the same email as the stored user.
		db.insertGoalProfile(goal(6000), "ann@example.com");
		Intent route = routeIntentOfStart();
		assertEquals(SelectDeviceActivity.class.getName(), route.getComponent().getClassName());
		assertEquals("ann@example.com", route.getStringExtra("email"));
	}

	@Test
	public void signUpThenLogIn() {
		Activity login = Screens.open(new Intent(app, LoginActivity.class));
		tap(login, R.id.newloginscreen_txt_signup);
		Activity signup = Screens.next();
		// The full name is split at the space into first and last name, as the later asserts show,
		// and the Korean surname checks that non-ASCII text survives the round trip.
		type(signup, R.id.signupscreen_edt_fullname, "Bea 김");
		type(signup, R.id.signupscreen_edt_email, "bea@example.com");
		type(signup, R.id.signupscreen_edt_password, "pass123");
		tap(signup, R.id.signupscreen_lnr_age);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 4 is May, and the stored DOB reads
		// 1990-05-12.
		picker.updateDate(1990, 4, 12);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tap(signup, R.id.signupscreen_txt_female);
		tap(signup, R.id.signupscreen_img_submit);
		waitFor("the sign-up", signup::isFinishing);
		assertEquals("Registration successful, please log in", ShadowToast.getTextOfLatestToast());

		logIn(login, "bea@example.com", "pass123");
		// A fresh account goes to device choice with the default 8 glasses, and the profile, a
		// 6000-step goal and isPaired false are stored locally.
		Intent next = awaitIntent();
		assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(8, next.getIntExtra("drinkglass", 0));
		UserProfileModel stored = db.getUserProfile();
		assertEquals("Bea", stored.getFirstName());
		assertEquals("김", stored.getLastName());
		assertEquals("1990-05-12", stored.getDOB());
		assertEquals(6000, db.getUserGoal().getSteps());
		assertTrue(db.isUserLogin());
		assertFalse(prefs().getBoolean("isPaired", true));
	}

	@Test
	public void logInBranches() throws Exception {
		register("cid@example.com", "pw-cid", "Cid");
		register("dot@example.com", "pw-dot", "Dot");
		LoginActivity login = (LoginActivity) Screens.open(new Intent(app, LoginActivity.class));

		tap(login, R.id.newloginscreen_txt_login);
		// Empty fields raise an alert and start no screen.
		assertEquals("Please provide valid email address", alertMessage());
		assertNull(nextIntent());

		logIn(login, "cid@example.com", "wrong");
		waitFor("the server's answer", () -> "Incorrect password".equals(alertMessage()));
		// A wrong password leaves no user stored locally.
		assertFalse(db.checkisUserExist());

		logIn(login, "cid@example.com", "pw-cid");
		assertEquals(SelectDeviceActivity.class.getName(), awaitIntent().getComponent().getClassName());
		// The same account logging in a second time is routed to Home instead of device choice.
		logIn(login, "cid@example.com", "pw-cid");
		assertEquals(HomeActivity.class.getName(), awaitIntent().getComponent().getClassName());

		// the old user's guardian and water alarm are gone when another user logs in
		GuardianModel guardian = new GuardianModel();
		guardian.setEmail("cid@example.com");
		guardian.setName("Mum");
		guardian.setPhone("5550100");
		db.insertGuardian(guardian);
		// insertAlarmInDB returns the row id, which becomes the broadcast's request code, so only
		// an intent built with that same id matches this alarm.
		int alarmId = db.insertAlarmInDB(1, "cid@example.com", "", "08:00");
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, PendingIntent.getBroadcast(app,
				alarmId, new Intent(app, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
		logIn(login, "dot@example.com", "pw-dot");
		assertEquals(SelectDeviceActivity.class.getName(), awaitIntent().getComponent().getClassName());
		// Logging in as a different user removes the scheduled alarm and the old user's guardian
		// and alarm rows, and it replaces the stored email.
		assertNull(shadowOf(alarms).getNextScheduledAlarm());
		assertTrue(db.getGuardianList("cid@example.com").isEmpty());
		assertTrue(db.getAllAlarmIds().isEmpty());
		assertEquals("dot@example.com", db.getuseremail());
	}

	@Test
	public void forgotPassword() throws Exception {
		register("eve@example.com", "pw-eve", "Eve");
		Activity screen = Screens.open(new Intent(app, ForgotPassword.class));
		type(screen, R.id.forgotpassword_edt_password, "eve.example.com");
		tap(screen, R.id.forgotpassword_txt_forgetpassword);
		// An address with no @ is rejected before any request: the test expects a toast and no
		// dialog.
		assertEquals("Provide valid email address", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog());

		type(screen, R.id.forgotpassword_edt_password, "nobody@example.com");
		tap(screen, R.id.forgotpassword_txt_forgetpassword);
		waitFor("the server's answer", () -> "No account is registered with this email address".equals(alertMessage()));

		type(screen, R.id.forgotpassword_edt_password, "eve@example.com");
		tap(screen, R.id.forgotpassword_txt_forgetpassword);
		waitFor("the server's answer", screen::isFinishing);
		assertEquals("Password sent on your email address", ShadowToast.getTextOfLatestToast());

		// With the server stopped, the connection fails and the screen shows a timeout alert.
		backend.stop();
		screen = Screens.open(new Intent(app, ForgotPassword.class));
		type(screen, R.id.forgotpassword_edt_password, "eve@example.com");
		tap(screen, R.id.forgotpassword_txt_forgetpassword);
		waitFor("the failure", () -> "Connection Time out".equals(alertMessage()));
	}

	private void logIn(Activity login, String email, String password) {
		type(login, R.id.newloginscreen_edt_email, email);
		type(login, R.id.newloginscreen_edt_password, password);
		tap(login, R.id.newloginscreen_txt_login);
	}

	/** Registers a user with the back end as SignupActivity does (request type 2). */
	private void register(String email, String password, String firstName) throws Exception {
		UserProfileModel profile = new UserProfileModel();
		profile.setFirstName(firstName);
		profile.setLastName("Test");
		profile.setEmail(email);
		profile.setPassword(password);
		profile.setGender("Female");
		profile.setDOB("1985-01-01");
		profile.setHeight("165");
		profile.setHeightUnit("cm");
		profile.setWeight("60");
		profile.setWeightUnit("kg");
		WebRequestModel request = new WebRequestModel();
		request.setWebRequestType(2);
		request.setUserprofilemodel(profile);
		// The JSON comes from the app's own request builder, so the server receives the same shape
		// as a real sign-up.
		String json = new WebServiceRequest().getWebServiceJsonRequest(request);
		HttpURLConnection post = (HttpURLConnection) new URL(
				app.getString(R.string.webservice_baseURL) + app.getString(R.string.webservice_userRegistration)).openConnection();
		// setDoOutput turns the connection into a POST, and the request is only sent when
		// getResponseCode is called.
		post.setDoOutput(true);
		post.getOutputStream().write(json.getBytes("UTF-8"));
		// Any status other than 200 fails the test here, before the screen under test is opened.
		assertEquals(200, post.getResponseCode());
	}

	private void storeUser(String firstName, String email, String password) {
		UserProfileModel profile = new UserProfileModel();
		profile.setFirstName(firstName);
		profile.setEmail(email);
		profile.setPassword(password);
		// Only name, email and password are set; updateIsloginFlag later matches this row on first
		// name and password.
		db.insertUserProfile(profile);
	}

	private static UserGoalModel goal(int steps) {
		UserGoalModel goal = new UserGoalModel();
		goal.setSteps(steps);
		// The fixed goal values are 8 glasses, 7 hours of sleep and 1500 kcal, with the step count
		// given by the caller.
		goal.setDrinkGlasses(8);
		goal.setSleepHours(7);
		goal.setCalories(1500.0);
		return goal;
	}

	private String routeOfStart() {
		return routeIntentOfStart().getComponent().getClassName();
	}

	private Intent routeIntentOfStart() {
		// The launcher activity routes and finishes at once, so the intent it started is the
		// route.
		Activity blank = launch();
		assertTrue(blank.isFinishing());
		return nextIntent();
	}

	private Intent awaitIntent() {
		Intent[] next = new Intent[1];
		// A one-slot array carries the intent out of the lambda. getNextStartedActivity also
		// removes the intent from the queue, so it is read only once.
		waitFor("the next screen", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	private SharedPreferences prefs() {
		// This is the preferences file named after the app_name string, whose isPaired value the
		// routing asserts depend on.
		return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
	}
}
