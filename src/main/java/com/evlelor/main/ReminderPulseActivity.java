/*
 * Lists the user's pulse reminders from the database and lets the user add one through a dialog,
 * which opens only while Utils.getClingactor() reports a connected device. Saving flows from the
 * dialog through a time normalisation step into a database insert, then into the shared
 * reminderList and its adapter, then into addAlarmaToSystem. That method records an alarm row,
 * pushes the reminder to the device and schedules an exact AlarmManager broadcast. The
 * water-reminder row shows a start-to-end range that is refreshed on each resume, and tapping it
 * opens ReminderUltimoActivity.
 */
package com.evlelor.main;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.evlelor.adapter.ReminderAdapter;
import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.PulseReminderModel;
import com.evlelor.model.ReminderModel;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReminderPulseActivity extends Activity implements View.OnClickListener{
	
	private ReminderAdapter adapter;
	private ReminderModel remindermodel;
	private ArrayList<PulseReminderModel> reminderList;
	private ImageView imgback,imgWaterReminder,imgaddreminder;
	private TextView txtWaterReminderTime;
	private ListView lstreminder;
	private EvlelorApplication appStorage;
	private DBHelper dbhelper;
	private String email,devicemac;
	/**
	 * Set by checkReminder on every resume from whether a water reminder row exists; the toggle
	 * case in onClick flips it only in memory and writes nothing to the database.
	 */
	private boolean isWaterReminderSet = false;
	private RelativeLayout relWaterReminder; 
	/**
	 * timeFormat pads hours and minutes to two digits, while curFormater accepts the unpadded text
	 * built from the picker, so hour 9 and minute 5 give "9:5", which is parsed and reformatted as
	 * "09:05".
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	SimpleDateFormat curFormater = new SimpleDateFormat("H:m", Locale.US);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.new_reminder_pulse);
		// initScreen must run before setListener, because the listeners are attached to views that
		// initScreen looks up.
		initScreen();
		setListener();
	}
	
	private void initScreen(){
		
		imgback = findViewById(R.id.pulsereminder_img_back);
		imgWaterReminder = findViewById(R.id.pulsereminder_img_waterreminder);
		imgaddreminder = findViewById(R.id.pulsereminder_img_addreminder);
		lstreminder = findViewById(R.id.pulsereminder_lst_reminder);
        txtWaterReminderTime = findViewById(R.id.pulsereminder_txt_time);
		
		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		email = dbhelper.getuseremail();
		// The same list instance is handed to the adapter, so the save handler can append to it
		// and call notifyDataSetChanged instead of reloading from the database.
		reminderList = dbhelper.getreminderForPulse(email);
	    devicemac = dbhelper.getDeviceMac();
	    
	    relWaterReminder = findViewById(R.id.pulsereminder_rel_waterreminder);
	    adapter = new ReminderAdapter(ReminderPulseActivity.this, reminderList,dbhelper,email,devicemac);
	    lstreminder.setAdapter(adapter);
	}
	
	private void setListener(){
		imgback.setOnClickListener(this);
		imgaddreminder.setOnClickListener(this);
		relWaterReminder.setOnClickListener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Re-read on every resume so the range reflects edits made in ReminderUltimoActivity once
		// the user returns.
		checkReminder();
	}
	
	private void checkReminder(){
		remindermodel = dbhelper.getreminders(email,"water");
		// A null model means no water reminder is saved, and the label falls back to a zero range.
		if(remindermodel!=null){
			txtWaterReminderTime.setText(remindermodel.getStartTime()+" To "+remindermodel.getEndTime());
			isWaterReminderSet = true;
		}else{
			txtWaterReminderTime.setText("00:00 To 00:00");
			isWaterReminderSet = false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pulsereminder_img_back:
			finish();
			break;
		case R.id.pulsereminder_img_addreminder:
			// Adding needs a live connection because addAlarmaToSystem also pushes the new
			// reminder to the device through addReminderinfo.
			if(Utils.getClingactor()!=null && Utils.getClingactor().mbDeviceConnected){
				openDialogForAddReminder();
			}
			else {
				showToast("Please connect cling device to add reminder");
			}
			break;
			case R.id.pulsereminder_rel_waterreminder:
			startActivity(new Intent(ReminderPulseActivity.this,ReminderUltimoActivity.class));
			break;
			case R.id.pulsereminder_img_waterreminder:
			if(isWaterReminderSet){
				imgWaterReminder.setImageResource(R.drawable.toggle_off);
				isWaterReminderSet = false;
			}else{
				imgWaterReminder.setImageResource(R.drawable.toggle_on);
				isWaterReminderSet = true;
			}
			break;
		default:
			break;
		}
	}

	private void openDialogForAddReminder(){
		final Dialog dialog = new Dialog(ReminderPulseActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_reminder_pulse);
		final EditText edtName = dialog.findViewById(R.id.dialog_reminderpulse_edtreminder);
		TextView txtSave = dialog.findViewById(R.id.dialog_reminderpulse_txt_done);
		TextView txtCancel = dialog.findViewById(R.id.dialog_reminderpulse_txt_cancel);
		final TimePicker picker = dialog.findViewById(R.id.dialog_reminderpulse_timepicker);
		txtCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		txtSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// trim() never returns null, so the real test is that the name is not blank;
				// whitespace-only input is rejected with a toast.
				String name = edtName.getText().toString().trim();
				if(name!=null && !name.equalsIgnoreCase("")){
					
					int hour = picker.getCurrentHour();
					int minutes = picker.getCurrentMinute();
					// Picker values are joined without zero padding, so 7 and 3 become "7:3"; the
					// curFormater parse and timeFormat format round trip turns that into "07:03"
					// for storage.
					String dateStr = String.valueOf(hour) + ":" + String.valueOf(minutes);
					Date dateObj = null;
					try {
						dateObj = curFormater.parse(dateStr);
					} catch (ParseException e1) {
						e1.printStackTrace();
					}
					String newDateStr = timeFormat.format(dateObj);
					
					PulseReminderModel model = new PulseReminderModel();
					model.setEmail(email);
					model.setReminderName(name);
					model.setReminderTime(newDateStr);
					
					// Whether any pulse reminder already exists is passed to insertPulseReminder;
					// the returned row id becomes the model id and is handed to addAlarmaToSystem
					// as the reminder id.
					boolean isReminderAvailable = dbhelper.checkPulseisReminderExist();
					int id = (int) dbhelper.insertPulseReminder(model, isReminderAvailable);
					model.setId(id);
					reminderList.add(model);
					adapter.notifyDataSetChanged();
					
					Date startDateTime = null;
					try {
						// The stored HH:mm string is parsed back only to recover hour and minute;
						// the pattern holds no date fields, so only getHours and getMinutes carry
						// meaning.
						startDateTime = timeFormat.parse(newDateStr);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					addAlarmaToSystem(startDateTime.getHours(), startDateTime.getMinutes(), id,name);
					showToast("Reminder added successfully");
					dialog.dismiss();
				}else{
					showToast("Please provide reminder name");
				}
			}
		});
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.show();
	}
	
	public void showToast(String msg){
		Toast.makeText(ReminderPulseActivity.this, msg, Toast.LENGTH_SHORT).show();
	}
	
	@SuppressWarnings("static-access")
	private void addAlarmaToSystem(int starthours, int startmin, int reminderId,String name) {
		AlarmManager alarmMgr = (AlarmManager) getSystemService(this.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, starthours);
		calendar.set(Calendar.MINUTE, startmin);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		String time = timeFormat.format(calendar.getTime());
		int id = dbhelper.insertAlarmInDB(reminderId, email, devicemac, time);
		Log.e("ID", "Alarm inserted reminderId = " + reminderId);
		Log.e("ID", "Alarm inserted id = " + id);

		Intent intent = new Intent(ReminderPulseActivity.this,
				AlarmReceiver.class);
		intent.putExtra("Id", id);
		PendingIntent alarmIntent = PendingIntent.getBroadcast(
				ReminderPulseActivity.this, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Taken before the comparison below; a reminder time exactly equal to this instant counts
		// as not yet passed and fires today.
		Calendar currentCal = Calendar.getInstance();
		// Also push the reminder to the cling device
		PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
		reminder.hour = calendar.get(Calendar.HOUR_OF_DAY);
		reminder.minute = calendar.get(Calendar.MINUTE);
		reminder.name = name;

		if (Utils.getClingactor() != null)
			Utils.getClingactor().addReminderinfo(reminder);

		// At 14:30, a 09:00 reminder is in the past, so currentCal is set to 09:00 today and then
		// moved forward 24 hours to 09:00 tomorrow; a 15:00 reminder keeps today's calendar.
		if (calendar.getTimeInMillis() < currentCal.getTimeInMillis()) {
			// Time already passed today: schedule it for the same time tomorrow
			currentCal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
			currentCal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
			currentCal.set(Calendar.SECOND, 0);
			currentCal.set(Calendar.MILLISECOND, 0);

			currentCal.add(Calendar.HOUR, 24);
			currentCal.add(Calendar.MINUTE, 0);
			currentCal.add(Calendar.SECOND, 0);
			currentCal.add(Calendar.MILLISECOND, 0);

			// setExact schedules a single RTC_WAKEUP delivery, and nothing in this method makes it
			// repeat.
			alarmMgr.setExact(AlarmManager.RTC_WAKEUP, currentCal.getTimeInMillis(), alarmIntent);
		} else {
			alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), alarmIntent);
		}
	}
}
