/*
 * Android screen for setting or disabling a timed reminder of one kind ("move", "water" or
 * "pill"), stored in the local database and sent to a connected wearable. The device type read
 * from shared preferences decides which kinds are offered and which connection the SET button
 * needs. Choosing a kind calls checkReminder, which loads that kind's stored reminder into the
 * every, start and stop fields and the circular progress. The time pickers edit those fields only
 * while nothing is stored. Water reminders also schedule one exact system alarm per glass of the
 * daily drink goal, and record each in the database so that disabling can cancel them. The fields
 * remindermodel and reminderSelectedfor are state shared by loading and click handling.
 */
package com.evlelor.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.ReminderModel;
import com.evlelor.model.UserGoalModel;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This screen is used for manage the reminder like add,edit and disable 
 * reminder.
 */
@SuppressLint("NewApi")
public class ReminderUltimoActivity extends Activity implements
		View.OnClickListener {

	private ImageView imgSave;
	private TextView txtEverytime;
	private TextView txtStarttime;
	private TextView txtStoptime;
	private TextView txtSet;
	private ImageView imgBack;
	private ImageView imgMoveAlert;
	private ImageView imgWaterAlert;
	private ImageView imgPillAlert;
	private RelativeLayout relmoveAlert;
	private RelativeLayout relpillAlert;
	private LinearLayout linEvery;
	private LinearLayout linStart;
	private LinearLayout linStop;
	private EvlelorApplication appStorage;
	private DBHelper dbhelper;
	private CircleRoadProgressForReminder progress;
	private ReminderModel remindermodel;
	private UserGoalModel goalmodel;
	/**
	 * Tells the time picker callbacks which field to fill: "start", "stop" or "every". It is set
	 * by the row click just before a picker opens.
	 */
	private String selectedtime = "start";
	/**
	 * Kind currently shown, one of "move", "water" or "pill". It is the database lookup key and is
	 * changed by the alert icons. initScreen forces "water" for the Pulse device type.
	 */
	private String reminderSelectedfor = "move";
	private String email;
	private String devicemac;
	private SharedPreferences preferences;
	private String deviceType;
	/**
	 * Minutes in a day, used as the divisor that turns a time of day into a percentage of the
	 * progress circle.
	 */
	private int min24 = 1440;
	private int min12 = 720;
	private AlarmManager alarmMgr;
	/**
	 * Pending intent most recently built in addAlarmaToSystem; each loop pass replaces it.
	 */
	private PendingIntent alarmIntent;
	/**
	 * Zero-padded 24-hour form used for every text field and stored reminder value.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	/**
	 * Parses the unpadded "H:m" string built from picker integers so it can be reformatted through
	 * timeFormat. For example, 7 and 5 give "7:5", which becomes "07:05".
	 */
	SimpleDateFormat curFormater = new SimpleDateFormat("H:m", Locale.US);
	SimpleDateFormat DatetimeFormat = new SimpleDateFormat("dd MM yyyy HH:mm",
			Locale.US);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_reminder_ultimo);
		// initScreen must run before anything that touches dbhelper or deviceType, because it
		// assigns both.
		initScreen();
		setListener();
		// Email and device MAC are the keys for reminder and alarm records, so they are read
		// before checkReminder queries by email.
		this.email = dbhelper.getuseremail();
		this.devicemac = dbhelper.getDeviceMac();
		checkReminder(reminderSelectedfor);
	}

	/**
	 * Method is used for initialize the controls.
	 */
	private void initScreen() {
		imgBack = findViewById(R.id.ultimoreminder_img_back);
		imgMoveAlert = findViewById(R.id.ultimoreminder_img_movealert);
		imgWaterAlert = findViewById(R.id.ultimoreminder_img_wateralert);
		imgPillAlert = findViewById(R.id.ultimoreminder_img_pillalert);
		linEvery = findViewById(R.id.ultimoreminder_lnr_every);
		linStart = findViewById(R.id.ultimoreminder_lnr_start);
		linStop = findViewById(R.id.ultimoreminder_lnr_end);
		txtEverytime = findViewById(R.id.ultimoreminder_txt_everyvalue);
		txtStarttime = findViewById(R.id.ultimoreminder_txt_startvalue);
		txtStoptime = findViewById(R.id.ultimoreminder_txt_endvalue);
		txtSet = findViewById(R.id.ultimoreminder_txt_set);
		progress = findViewById(R.id.reminderscreen_circleProgress_steps);
		// The application object owns the shared DBHelper used throughout this screen.
		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		relmoveAlert =  findViewById(R.id.ultimoreminder_rel_movealert);
		relpillAlert = findViewById(R.id.ultimoreminder_rel_pillalert);
		// Goal is read once here. Its drink-glass count sets how many water alarms are created and
		// divides the water interval.
		goalmodel = dbhelper.getUserGoal();
		preferences = this.getSharedPreferences(getString(R.string.app_name),
				Context.MODE_PRIVATE);
		// Falls back to the Ultimo type when no device type has been stored.
		deviceType = preferences.getString(getString(R.string.deviceType),
				getString(R.string.deviceTypeUltimo));
		// On the Pulse type only water reminders are offered. The move and pill rows are hidden
		// and the water icon is shown as already selected.
		if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
			relmoveAlert.setVisibility(View.INVISIBLE);
			relpillAlert.setVisibility(View.INVISIBLE);
			reminderSelectedfor = "water";
			imgWaterAlert.setImageResource(R.drawable.water_alert_hover);
		}

	}

	/**
	 * Method is used for set listener to the controls.
	 */
	private void setListener() {
		// Move and pill icons get listeners only on the Ultimo type, so on any other type they
		// stay inert.
		if(deviceType.equalsIgnoreCase(getString(R.string.deviceTypeUltimo))){
		imgMoveAlert.setOnClickListener(this);
		imgPillAlert.setOnClickListener(this);
		}
		imgBack.setOnClickListener(this);
		imgWaterAlert.setOnClickListener(this);
		linEvery.setOnClickListener(this);
		linStart.setOnClickListener(this);
		linStop.setOnClickListener(this);
		txtSet.setOnClickListener(this);

	}

	/**
	 * This method is used for check whether reminder is set for move and water
	 * or not and set the controls value on basic of it.
	 * 
	 * @param reminderSelectedfor
	 */
	private void checkReminder(String reminderSelectedfor) {
		// A null result means no reminder exists for this kind, and that also unlocks the time
		// rows in onClick.
		remindermodel = dbhelper.getreminders(email, reminderSelectedfor);
		if (remindermodel != null) {
			txtEverytime.setText(remindermodel.getEvery());
			txtStarttime.setText(remindermodel.getStartTime());
			txtStoptime.setText(remindermodel.getEndTime());
			txtSet.setText("Disable Reminder");
			Date everyDateTime = null;
			try {
				everyDateTime = timeFormat.parse(remindermodel.getEvery());
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// Converts the stored interval to minutes. For example, "01:30" gives 90 minutes, and
			// 90*100/1440 gives 6 percent after integer division.
			int totalmin = (everyDateTime.getHours() * 60)
					+ everyDateTime.getMinutes();
			int dayPercentage = (totalmin * 100) / min24;
			// Caps the progress at a full circle.
			if (dayPercentage > 100)
				dayPercentage = 100;
			progress.changePercentage(dayPercentage,
					remindermodel.getEvery());

		} else {
			// With no reminder the fields reset to 00:00 and the label becomes "SET". onClick
			// reads that label to choose between set and disable.
			txtEverytime.setText("00:00");
			txtStarttime.setText("00:00");
			txtStoptime.setText("00:00");
			txtSet.setText("SET");
			progress.changePercentage(0, "00:00");

		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.ultimoreminder_img_back:
			finish();
			break;

		// Toggles on the button label: "set" (any case) creates a reminder and any other label
		// disables the current one. Ultimo needs Utils.BDA connected; every other device type
		// needs the Cling actor connected.
		case R.id.ultimoreminder_txt_set:
			if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypeUltimo))) {
				if (Utils.BDA != null && Utils.BDA.isConnected()) {
					if (txtSet.getText().toString().equalsIgnoreCase("set")) {
						try {
							// All three fields are converted to minutes since midnight so they can
							// be compared.
							Date startDateTime = timeFormat.parse(txtStarttime
									.getText().toString().trim());
							int startMinTotal = (startDateTime.getHours() * 60)
									+ startDateTime.getMinutes();
							Date stopDateTime = timeFormat.parse(txtStoptime
									.getText().toString().trim());
							int stopMinTotal = (stopDateTime.getHours() * 60)
									+ stopDateTime.getMinutes();
							Date everyDateTime = timeFormat.parse(txtEverytime
									.getText().toString().trim());
							int everyMinTotal = (everyDateTime.getHours() * 60)
									+ everyDateTime.getMinutes();
							int mindiff = stopMinTotal - startMinTotal;
							// For example, start 08:00 (480) and stop 20:00 (1200) give mindiff
							// 720. Every 02:00 (120) passes, but 00:00 or 12:00 fails. A stop
							// earlier than start makes mindiff negative, so every interval is
							// rejected.
							if (everyMinTotal != 0 && everyMinTotal < mindiff) {

								ReminderModel model = new ReminderModel();
								model.setEmail(email);
								model.setReminderType(reminderSelectedfor);
								model.setEvery(txtEverytime.getText().toString()
										.trim());
								model.setStartTime(txtStarttime.getText()
										.toString().trim());
								model.setEndTime(txtStoptime.getText()
										.toString().trim());
								model.setReminderSet(true);
								// The new model goes to the device first and is then saved
								// locally.
								Utils.BDA
										.deviceIsReadyForCommunication(
												"ReminderSettings",
												0,
												false,
												model);
								dbhelper.insertReminder(model);
								Toast.makeText(this,
										"Remider set successfully",
										Toast.LENGTH_SHORT).show();
								txtSet.setText("Disable Reminder");
								// Re-reading after the insert gives remindermodel its database id.
								// addAlarmaToSystem uses that id as the owner of each alarm row,
								// so this must come before the alarm call.
								remindermodel = dbhelper.getreminders(email,
										reminderSelectedfor);
								// Only water reminders get phone alarms.
								if(reminderSelectedfor.equalsIgnoreCase("water")){
									addAlarmaToSystem(startDateTime.getHours(),startDateTime.getMinutes(),everyMinTotal);
								}
							} else {
								Toast
										.makeText(
												this,
												"Every time should not be 0 and Every time shoud be between Start and Stop time",
												Toast.LENGTH_LONG).show();
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} else {
						// The stored model is resent with its set flag false, so the device
						// receives the reminder it should turn off.
						remindermodel.setReminderSet(false);
						Utils.BDA
								.deviceIsReadyForCommunication(
										"ReminderSettings",
										0,
										false,
										remindermodel);
						// The id is captured before deletion because remindermodel is replaced by
						// the re-read lookup further down.
						int reminderId = remindermodel.getId();
						dbhelper.deleteReminder(email, reminderSelectedfor);
						Toast.makeText(this,
								"Remider disabled successfully",
								Toast.LENGTH_SHORT).show();
						txtEverytime.setText("00:00");
						txtStarttime.setText("00:00");
						txtStoptime.setText("00:00");
						txtSet.setText("SET");
						progress.changePercentage(0, "00:00");
						remindermodel = dbhelper.getreminders(email,
								reminderSelectedfor);
						if(reminderSelectedfor.equalsIgnoreCase("water")){
						    // Each alarm id recorded at set time was used as the PendingIntent
						    // request code. Rebuilding an intent for the same receiver with that
						    // code matches the scheduled alarm (extras are not part of the match),
						    // so cancel removes it.
						    ArrayList<Integer> ids=dbhelper.getAlarmIds(reminderId, email, devicemac);
						    if(ids!=null&&ids.size()>0){
						    	Intent intent = new Intent(getBaseContext(),
										AlarmReceiver.class);
						    	for(int i=0;i<ids.size();i++){
							    	PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(),
						                    ids.get(i),  intent, PendingIntent.FLAG_UPDATE_CURRENT);
							    	AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
						    		alarmManager.cancel(pendingIntent);
						    	}
						    	
						    }
						   // Database rows are dropped only after every matching alarm has been
						   // cancelled.
						   dbhelper.deleteAllAlarm(reminderId, email, devicemac);
						}
					}
				} else {
					Toast.makeText(this,
							"Please connect Evlelor device to change the reminder settings",
							Toast.LENGTH_LONG).show();
				}
			} else {

				// On this path nothing is sent through BDA when setting. For water,
				// addAlarmaToSystem pushes each slot to the Cling actor, but only when the type is
				// Pulse.
				if (Utils.getClingactor() != null &&Utils.getClingactor().mbDeviceConnected) {
					if (txtSet.getText().toString().equalsIgnoreCase("set")) {
						try {
							Date startDateTime = timeFormat.parse(txtStarttime
									.getText().toString().trim());
							int startMinTotal = (startDateTime.getHours() * 60)
									+ startDateTime.getMinutes();
							Date stopDateTime = timeFormat.parse(txtStoptime
									.getText().toString().trim());
							int stopMinTotal = (stopDateTime.getHours() * 60)
									+ stopDateTime.getMinutes();
							Date everyDateTime = timeFormat.parse(txtEverytime
									.getText().toString().trim());
							int everyMinTotal = (everyDateTime.getHours() * 60)
									+ everyDateTime.getMinutes();
							int mindiff = stopMinTotal - startMinTotal;
							if (everyMinTotal != 0 && everyMinTotal < mindiff) {

								ReminderModel model = new ReminderModel();
								model.setEmail(email);
								model.setReminderType(reminderSelectedfor);
								model.setEvery(txtEverytime.getText().toString()
										.trim());
								model.setStartTime(txtStarttime.getText()
										.toString().trim());
								model.setEndTime(txtStoptime.getText()
										.toString().trim());
								model.setReminderSet(true);
								dbhelper.insertReminder(model);
								Toast.makeText(this,
										"Remider set successfully",
										Toast.LENGTH_SHORT).show();
								txtSet.setText("Disable Reminder");
								remindermodel = dbhelper.getreminders(email,
										reminderSelectedfor);
							if(reminderSelectedfor.equalsIgnoreCase("water")){
								addAlarmaToSystem(startDateTime.getHours(),startDateTime.getMinutes(),everyMinTotal);
							}
							} else {
								Toast
										.makeText(
												this,
												"Every time should not be 0 and Every time shoud be between Start and Stop time",
												Toast.LENGTH_LONG).show();
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					} else {
						// The id is kept before deletion. The start and interval are read back
						// from the fields, which still show the stored reminder, so the same slots
						// can be rebuilt for removal.
						int reminderId = remindermodel.getId();
						try {
							
							Date startDateTime;
							
								startDateTime = timeFormat.parse(txtStarttime
										.getText().toString().trim());
							
							Date everyDateTime = timeFormat.parse(txtEverytime
									.getText().toString().trim());
							int everyMinTotal = (everyDateTime.getHours() * 60)
									+ everyDateTime.getMinutes();
							// Any exception while parsing or removing is caught, so the local
							// deletion below still runs.
							removeAlarmafromCling(startDateTime.getHours(),startDateTime.getMinutes(),everyMinTotal);
							
						} catch (Exception e) {
						}
						dbhelper.deleteReminder(email, reminderSelectedfor);
						Toast.makeText(this,
								"Reminder disabled successfully",
								Toast.LENGTH_SHORT).show();
						txtEverytime.setText("00:00");
						txtStarttime.setText("00:00");
						txtStoptime.setText("00:00");
						txtSet.setText("SET");
						progress.changePercentage(0, "00:00");
						remindermodel = dbhelper.getreminders(email,
								reminderSelectedfor);
					    if(reminderSelectedfor.equalsIgnoreCase("water")){
					    	ArrayList<Integer> ids=dbhelper.getAlarmIds(reminderId, email, devicemac);
							if(ids!=null&&ids.size()>0){
						    	Intent intent = new Intent(getBaseContext(),
										AlarmReceiver.class);
						    	for(int i=0;i<ids.size();i++){
							    	PendingIntent pendingIntent = PendingIntent.getBroadcast(getBaseContext(),
						                    ids.get(i),  intent, PendingIntent.FLAG_UPDATE_CURRENT);
							    	AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
						    		alarmManager.cancel(pendingIntent);
						    	}
						    	
						    }
							  dbhelper.deleteAllAlarm(reminderId, email, devicemac);
						}
					}
				} else {

					Toast.makeText(this,
							"Please connect Cling device to change the reminder settings",
							Toast.LENGTH_LONG).show();
				}
			}
			break;

		// Each alert icon highlights itself, clears the other two icons, switches the kind and
		// reloads its stored reminder.
		case R.id.ultimoreminder_img_movealert:
			imgMoveAlert.setImageResource(R.drawable.move_alert_hover);
			imgWaterAlert.setImageResource(R.drawable.water_alert);
			imgPillAlert.setImageResource(R.drawable.pill_alert);
			reminderSelectedfor = "move";
			checkReminder(reminderSelectedfor);
			break;

		case R.id.ultimoreminder_img_wateralert:
			imgMoveAlert.setImageResource(R.drawable.move_alert);
			imgWaterAlert.setImageResource(R.drawable.water_alert_hover);
			imgPillAlert.setImageResource(R.drawable.pill_alert);
			reminderSelectedfor = "water";
			checkReminder(reminderSelectedfor);
			break;

		case R.id.ultimoreminder_img_pillalert:
			imgMoveAlert.setImageResource(R.drawable.move_alert);
			imgWaterAlert.setImageResource(R.drawable.water_alert);
			imgPillAlert.setImageResource(R.drawable.pill_alert_hover);
			reminderSelectedfor = "pill";
			checkReminder(reminderSelectedfor);
			break;

		// The interval row is editable only for non-water kinds. For water, calculateEveryTime
		// derives the interval from start, stop and the drink goal.
		case R.id.ultimoreminder_lnr_every:
			// Rows are locked while a reminder is stored, so it must be disabled before its times
			// can change.
			if (remindermodel == null) {
				if (!reminderSelectedfor.equalsIgnoreCase("water")) {
					linEvery.setBackgroundColor(getResources().getColor(
							R.color.lightgraycolor));
					linStart.setBackgroundColor(getResources().getColor(
							R.color.white));
					linStop.setBackgroundColor(getResources().getColor(
							R.color.white));
					selectedtime = "every";
					openTimerpickerForEvery();
				}
			} else {
				Toast
						.makeText(
								this,
								"Please disable existing reminder to update the reminder settings",
								Toast.LENGTH_SHORT).show();
			}
			break;

		// Start and stop share openTimerpicker; selectedtime tells the callback which field to
		// fill.
		case R.id.ultimoreminder_lnr_start:
			if (remindermodel == null) {
				linEvery.setBackgroundColor(getResources().getColor(
						R.color.white));
				linStart.setBackgroundColor(getResources().getColor(
						R.color.lightgraycolor));
				linStop.setBackgroundColor(getResources().getColor(
						R.color.white));
				selectedtime = "start";
				openTimerpicker();
			} else {
				Toast
						.makeText(
								this,
								"Please disable existing reminder to update the reminder settings",
								Toast.LENGTH_SHORT).show();
			}

			break;

		case R.id.ultimoreminder_lnr_end:
			if (remindermodel == null) {
				linEvery.setBackgroundColor(getResources().getColor(
						R.color.white));
				linStart.setBackgroundColor(getResources().getColor(
						R.color.white));
				linStop.setBackgroundColor(getResources().getColor(
						R.color.lightgraycolor));
				selectedtime = "stop";
				openTimerpicker();
			} else {
				Toast
						.makeText(
								this,
								"Please disable existing reminder to update the reminder settings",
								Toast.LENGTH_SHORT).show();
			}

			break;

		}

	}

	/**
	 * This method is used for open time picker 
	 */
	private void openTimerpicker() {
		TimePickerDialog mTimePicker;
		// The picker opens at 00:00 in 24-hour mode.
		mTimePicker = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker,
							int selectedHour, int selectedMinute) {

						String dateStr = String.valueOf(selectedHour) + ":"
								+ String.valueOf(selectedMinute);
						Date dateObj = null;
						try {
							dateObj = curFormater.parse(dateStr);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						dateStr = timeFormat.format(dateObj);

						// Percentage of the day for the chosen time. For example, 18:00 is 1080
						// minutes, and 1080*100/1440 gives 75.
						int totalmin = (selectedHour * 60) + selectedMinute;
						int dayPercentage = (totalmin * 100) / min24;
						if (dayPercentage > 100)
							dayPercentage = 100;
						if (selectedtime.equalsIgnoreCase("start")) {
							txtStarttime.setText(dateStr);
						} else if (selectedtime.equalsIgnoreCase("stop")) {
							txtStoptime.setText(dateStr);
						}
						// For water, the interval is recomputed after every start or stop change.
						if(reminderSelectedfor.equalsIgnoreCase("water")){
							calculateEveryTime();
						}
						// The circle shows the time just picked, not the interval.
						progress.changePercentage(dayPercentage, dateStr);
					}
				}, 00, 00, true);
		mTimePicker.setTitle("Select Time");// Title
		mTimePicker.show();

	}

	/**
	 * This method is used for calculate every time as per start and end time 
	 */
	protected void calculateEveryTime() {
		try {
			Date startDateTime = timeFormat.parse(txtStarttime.getText().toString().trim());
			int startMinTotal = (startDateTime.getHours() * 60)+ startDateTime.getMinutes();
			Date stopDateTime = timeFormat.parse(txtStoptime.getText().toString().trim());
			int stopMinTotal = (stopDateTime.getHours() * 60)+ stopDateTime.getMinutes();
			// The window between start and stop is in minutes. It is zero or negative when stop is
			// not after start.
			int mindiff = stopMinTotal - startMinTotal;
		int waterglass=goalmodel.getDrinkGlasses();
		if(mindiff>0){
		// For example, 08:00 to 20:00 gives 720 minutes. With 8 glasses that is 90 minutes, or 1
		// hour 30, which becomes "1:30" and then "01:30". Requiring mindiff >= glasses keeps the
		// interval at least one minute.
		if(mindiff>=waterglass){
				int everymin=mindiff/waterglass;
				int everyhours=everymin/60;
				int everyminutes=everymin%60;
				String dateStr = String.valueOf(everyhours) + ":" + String.valueOf(everyminutes);
				Date dateObj = null;
				try {
					dateObj = curFormater.parse(dateStr);
				} catch (ParseException e) {
					e.printStackTrace();
				}
				dateStr = timeFormat.format(dateObj);
				txtEverytime.setText(dateStr);
			}else{
				Toast
						.makeText(
								this,
								"This time interval can not be fit as per your water goal. So please choose different stop time.",
								Toast.LENGTH_LONG).show();
			}
		}else{
			// The warning appears only when both times are nonzero, so picking the first time
			// while the other is still 00:00 stays silent.
			if(stopMinTotal!=0&&startMinTotal!=0){
				Toast
						.makeText(
								this,
								"Provide valid time",
								Toast.LENGTH_SHORT).show();
			}
		}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * This method is used for open timer picker for every time
	 */
	private void openTimerpickerForEvery() {
		TimePickerDialog mTimePicker;
		mTimePicker = new TimePickerDialog(this,
				new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker,
							int selectedHour, int selectedMinute) {

						String dateStr = String.valueOf(selectedHour) + ":"
								+ String.valueOf(selectedMinute);
						Date dateObj = null;
						try {
							dateObj = curFormater.parse(dateStr);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						dateStr = timeFormat.format(dateObj);

						// selectedtime is always "every" here, because the interval row sets it
						// just before opening this picker.
						if (selectedtime.equalsIgnoreCase("every")) {
							txtEverytime.setText(dateStr);
						}
						// Same day-percentage formula as the start and stop picker, applied to the
						// interval.
						int totalmin = (selectedHour * 60) + selectedMinute;
						int dayPercentage = (totalmin * 100) / min24;
						if (dayPercentage > 100)
							dayPercentage = 100;
						progress.changePercentage(dayPercentage, dateStr);
					}
				}, 00, 00, true);
		mTimePicker.setTitle("Select Time");// Title
		mTimePicker.show();

	}
	
	/**
	 * This method is used for set alarm in system and add
	 * for cling device to show notification.
	 * @param starthours
	 * @param startmin
	 * @param everyMinTotal
	 */
	@SuppressLint("NewApi")
	private void addAlarmaToSystem(int starthours, int startmin,
			int everyMinTotal) {
		alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		// The first slot is today at the start time, with seconds and milliseconds cleared so
		// alarms fire on the minute.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, starthours);
		calendar.set(Calendar.MINUTE, startmin);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if(goalmodel!=null){
			
		
	     // One alarm per glass, each at start plus i times the interval. For example, start 08:00,
	     // interval 90 and 8 glasses give 08:00, 09:30 and so on up to 18:30.
	     for(int i=0;i<goalmodel.getDrinkGlasses();i++){
	    	 String time=timeFormat.format(calendar.getTime());
	    	// The returned id is both the request code and the "Id" extra. onClick later rebuilds
	    	// the PendingIntent from this code to cancel it.
	    	int id=dbhelper.insertAlarmInDB(remindermodel.getId(), email, devicemac, time);
	       
	        // Create an Intent and set the class that will execute when Alarm
	        // triggers. Here we have
	        // specified AlarmReceiver in the Intent. The onRecieve() method of this
	        // class will execute when
	        // we recieve the Intent
	        Intent intent = new Intent(this, AlarmReceiver.class);
	        intent.putExtra("Id", id);
	         alarmIntent = PendingIntent.getBroadcast(this, id,
	                intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    
		    Calendar currentCal = Calendar.getInstance();
		    // On the Pulse type each slot is also sent to the Cling actor as a water reminder at
		    // that hour and minute.
		    if(deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))){
		    PERIPHERAL_USER_REMINDER_CONTEXT reminder =new PERIPHERAL_USER_REMINDER_CONTEXT();
		 	    reminder.hour=calendar.get(Calendar.HOUR_OF_DAY);
				reminder.minute=calendar.get(Calendar.MINUTE);
				reminder.name="water";
				Log.e("Reminder hours", "Hours = " + reminder.hour);
				Log.e("Reminder Min", "Min = " + reminder.minute);
				if(Utils.getClingactor()!=null)
		          Utils.getClingactor().addReminderinfo(reminder);
		    }
	    	// A slot already past today is scheduled for the same clock time tomorrow. For
	    	// example, at 10:00 a 09:30 slot fires tomorrow at 09:30. Only currentCal is shifted,
	    	// so later slots still follow today's sequence.
	    	if(calendar.getTimeInMillis()<currentCal.getTimeInMillis()){
	    		   
	    		currentCal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
	    		currentCal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
	    		currentCal.set(Calendar.SECOND, 0);
	    		currentCal.set(Calendar.MILLISECOND, 0);
	    		currentCal.add(Calendar.HOUR, 24);
	    		currentCal.add(Calendar.MINUTE, 0);
	    		currentCal.add(Calendar.SECOND, 0);
	    		currentCal.add(Calendar.MILLISECOND, 0);
	    		   
	    		alarmMgr.setExact(AlarmManager.RTC_WAKEUP, currentCal.getTimeInMillis(), alarmIntent);
	    	}else{
	    		alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
	    	}
			
			// Advances to the next slot. Passing midnight rolls the calendar into the next day, so
			// those slots stay in the future.
			calendar.add(Calendar.MINUTE, everyMinTotal);
			calendar.add(Calendar.SECOND, 0);
			calendar.add(Calendar.MILLISECOND, 0);
	   }
		}
	}
	
	/**
	 * This method is used for remove alarm from the cling device 
	 * to show notification.
	 * @param starthours
	 * @param startmin
	 * @param everyMinTotal
	 */
	private void removeAlarmafromCling(int starthours, int startmin,
			int everyMinTotal) {
		
		// Walks the same start-plus-interval sequence as addAlarmaToSystem so each removal names
		// an added slot by hour and minute. It matches only while the drink-glass count, start and
		// interval equal the values used when the reminder was set.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, starthours);
		calendar.set(Calendar.MINUTE, startmin);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if(goalmodel!=null){
			
		
	     for(int i=0;i<goalmodel.getDrinkGlasses();i++){
	    	 PERIPHERAL_USER_REMINDER_CONTEXT reminder =new PERIPHERAL_USER_REMINDER_CONTEXT();
		 	    reminder.hour=calendar.get(Calendar.HOUR_OF_DAY);
				reminder.minute=calendar.get(Calendar.MINUTE);
				reminder.name="water";
				Log.e("Reminder hours", "Remove Hours = " + reminder.hour);
				Log.e("Reminder Min", "Remove Min = " + reminder.minute);
				// When no Cling actor exists, the removal for that slot is skipped, but the loop
				// still advances.
				if(Utils.getClingactor()!=null)
		          Utils.getClingactor().removeReminderinfo(reminder);
		    
			calendar.add(Calendar.MINUTE, everyMinTotal);
			calendar.add(Calendar.SECOND, 0);
			calendar.add(Calendar.MILLISECOND, 0);
	   }
		}
	}
	
}
