/*
 * Asks whether the user drank a glass of water. On Yes it adds one to that day's stored glass
 * count for the user's email and closes; on No it just closes. The date comes from the launching
 * intent. showDialog builds the same choice as an AlertDialog with the same counting logic.
 */
package com.evlelor.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;

import com.evlelor.dbhelper.DBHelper;

public class WaterDialogActivity extends Activity {

	private DBHelper dbhelper;
	private EvlelorApplication appStorage;
	String email;
	private TextView txtYes, txtNo;
	/**
	 * Stays empty when the intent has no extras, and that value is then used as the day key for
	 * lookups and writes.
	 */
	String date="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wateralertdialog);

		txtYes = findViewById(R.id.btnYes);
		txtNo = findViewById(R.id.btnNo);

		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		email = dbhelper.getuseremail();
		
		
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			date = extras.getString("date");
		}
		
		
		txtYes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				int glass ;
				// The count is read and written back plus one, so 3 glasses becomes 4. A day with
				// no row starts at 1.
				if(dbhelper.isdataPerDayDataExist(date, email)){
					glass = dbhelper.getUserPerDayWaterGoalByDate(date, email)+1;
				}else{
					glass = 1;
				}
				
				dbhelper.insertPerDayWaterGoal(glass, email,date);
				finish();
			}
		});

		txtNo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * The builder uses the given context, but the handlers use this activity's dbhelper, email and
	 * date, and they finish this activity.
	 */
	public void showDialog(String title, String msg, Context context) {

		AlertDialog.Builder dialogBuilder;
		dialogBuilder = new AlertDialog.Builder(context);

		dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			 public void onClick(DialogInterface dialog, int which) {
				
				int glass ;
				if(dbhelper.isdataPerDayDataExist(date, email)){
					glass = dbhelper.getUserPerDayWaterGoalByDate(date, email)+1;
				}else{
					glass = 1;
				}
				
				dbhelper.insertPerDayWaterGoal(glass, email,date);
				
			    dialog.dismiss();
			    finish();
			 }
		});

		dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			@Override
			 public void onClick(DialogInterface dialog, int which) {
				
			    dialog.dismiss();
			    finish();
			    
			 }
			});
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);

		// The back key and outside touches won't close it, so only Yes or No dismiss it, and both
		// finish the activity.
		dialogBuilder.setCancelable(false);

		dialogBuilder.show();
	}
}
