/*
 * Routes the app launch to the right screen without showing a layout, then finishes so it leaves
 * no entry on the back stack. With no stored user it opens SplashActivity, and a user who is not
 * logged in goes to LoginActivity. A logged-in, paired user goes to HomeActivity. An unpaired user
 * goes to NewGoalActivity when no goal exists, or to SelectDeviceActivity otherwise.
 */
package com.evlelor.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.UserGoalModel;
import com.evlelor.model.UserProfileModel;

public class BlankActivity extends Activity {

    private static DBHelper dbhelper;

    private EvlelorApplication appStorage;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        appStorage = (EvlelorApplication) getApplicationContext();
        dbhelper = appStorage.getDbhelper();

        preferences = getSharedPreferences(
                getString(R.string.app_name), Context.MODE_PRIVATE);
        // isPaired defaults to true, so a missing preference sends a logged-in user straight home.
        boolean ispaired = preferences.getBoolean("isPaired", true);
        if (dbhelper.checkisUserExist()) {
            boolean islogin = dbhelper.isUserLogin();
            if (islogin) {
                if (ispaired) {
                    Intent intent = new Intent(this, HomeActivity.class);
                    startActivity(intent);
                } else {
                    UserGoalModel usergoalmodel = dbhelper.getUserGoal();
                    UserProfileModel userProfileModel = dbhelper.getUserProfile();
                    if (usergoalmodel == null) {

                        Intent i = new Intent(BlankActivity.this,
                                NewGoalActivity.class);

                        i.putExtra("userprofile", userProfileModel);
                        startActivity(i);

                    } else {
                        Intent i;
                        String email = dbhelper.getuseremail();

                        i = new Intent(BlankActivity.this,
                                SelectDeviceActivity.class);
                        // The glass count is fixed at 8 here, not read from the stored goal.
                        i.putExtra("drinkglass", 8);
                        i.putExtra("email", email);
                        startActivity(i);
                    }
                }
            } else {
                Intent intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
            }
        } else {
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }

        // Runs on every path, after the next screen has been started.
        BlankActivity.this.finish();
    }

}
