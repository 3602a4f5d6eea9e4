/*
 * Checks the goal screen in both of its modes, using users stored by HomeTest. From onboarding
 * (not paired, no goal) the screen shows the profile and the default goals, saves the adjusted
 * goal and hands on to device choice. Opened from Home, it hides Next, saves through Update and
 * sends the new step goal to the band, and Home's progress tiles then use that goal. The last test
 * checks that the Ultimo tile's pairing intent carries the goal and the email.
 */
package com.evlelor.main;

import static com.evlelor.main.HomeTest.EMAIL;
import static com.evlelor.main.HomeTest.text;
import static com.evlelor.main.Screens.launch;
import static com.evlelor.main.Screens.nextIntent;
import static com.evlelor.main.Screens.tap;
import static com.evlelor.main.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.UserGoalModel;
import com.evlelor.stubs.UltimoBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Goals, from onboarding and from Home; the Ultimo tile of the band choice. */
@RunWith(RobolectricTestRunner.class)
public class GoalsTest {

	private static void notPaired() {
		Context app = RuntimeEnvironment.getApplication();
		// isPaired false makes the start route to the goal screen or the device choice instead of
		// Home.
		app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
				.putBoolean("isPaired", false).commit();
	}

	@Test
	public void onboardingSavesTheGoalAndGoesToTheBandChoice() {
		DBHelper db = HomeTest.storeUser(false);
		notPaired();
		launch();
		Activity goals = Screens.next();
		assertEquals("Ana Lee, 36, 60 kg, 170 cm: 6000 steps, 8 glasses, 7 h", text(goals, R.id.newgoalscreen_txt_profilename)
				+ ", " + text(goals, R.id.newgoalscreen_txt_agevalue) + ", " + text(goals, R.id.newgoalscreen_txt_weightvalue)
				+ ", " + text(goals, R.id.newgoalscreen_txt_heightvalue) + ": " + text(goals, R.id.newgoalscreen_txt_stepval)
				+ " steps, " + text(goals, R.id.newgoalscreen_txt_waterval) + " glasses, "
				+ text(goals, R.id.newgoalscreen_txt_sleepsval) + " h");
		// One tap each gives steps +500, glasses +1 and sleep -1, so 6000/8/7 becomes 6500/9/6.
		tap(goals, R.id.newgoalscreen_img_stepup);
		tap(goals, R.id.newgoalscreen_img_waterup);
		tap(goals, R.id.newgoalscreen_img_sleepdown);
		tap(goals, R.id.newgoalscreen_img_next);

		UserGoalModel goal = db.getUserGoal();
		assertEquals("6500 9 6", goal.getSteps() + " " + goal.getDrinkGlasses() + " " + goal.getSleepHours());
		Intent next = nextIntent();
		assertEquals(SelectDeviceActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(9, next.getIntExtra("drinkglass", 0));
		assertEquals(EMAIL, next.getStringExtra("email"));
		assertTrue(goals.isFinishing());
	}

	@Test
	public void goalFromHomeIsWhatHomeMeasuresAgainst() {
		DBHelper db = HomeTest.storeUser(true);
		Activity home = HomeTest.openHomeWithBand(db, 3000);
		// 3000 steps of the 6000-step goal is 50%.
		assertEquals("50%", text(home, R.id.homeactivity_txt_Progress_value));
		tap(home, R.id.homeactivity_img_Profile);
		Activity goals = Screens.next();
		assertEquals(View.GONE, goals.findViewById(R.id.newgoalscreen_img_next).getVisibility());
		tap(goals, R.id.newgoalscreen_img_stepdown);
		tap(goals, R.id.newgoalscreen_img_stepdown);
		// Two step-downs take 6000 to 5000.
		tap(goals, R.id.newgoalscreen_img_update);
		assertTrue(goals.isFinishing());
		assertEquals(5000, db.getUserGoal().getSteps());
		waitFor("the goal on the band", () -> UltimoBand.getStepGoal() == 5000);

		HomeTest.backTo(home);
		// Against the 5000-step goal, 3000 steps is 60% with 2000 steps left.
		assertEquals("60% 2000", text(home, R.id.homeactivity_txt_Progress_value) + " "
				+ text(home, R.id.homeactivity_txt_StepUntilGoal_value));
	}

	@Test
	public void ultimoTileOpensItsPairing() {
		HomeTest.storeUser(true);
		notPaired();
		launch();
		Activity choice = Screens.next();
		tap(choice, R.id.new_selectdevices_lin_ultimomain);
		Intent pairing = nextIntent();
		assertEquals(UltimoPairDevicesActivity.class.getName(), pairing.getComponent().getClassName());
		// The default 8 glasses travel to pairing as the drinkglass extra.
		assertEquals(8, pairing.getIntExtra("drinkglass", 0));
		assertEquals(EMAIL, pairing.getStringExtra("email"));
	}
}
