/*
 * Lists pulse reminders by name and time and lets the user delete one through a confirmation
 * dialog. The delete icon works only while Utils.getClingactor() reports a connected device;
 * otherwise a toast asks the user to connect. Confirming deletes the reminder row, removes the
 * reminder from the device, cancels each AlarmManager alarm whose request code the database holds
 * for it, deletes those alarm rows, then drops the item from the list and redraws.
 */
package com.evlelor.adapter;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.main.AlarmReceiver;
import com.evlelor.main.R;
import com.evlelor.model.PulseReminderModel;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReminderAdapter extends BaseAdapter {

	/**
	 * Holds the caller's list by reference, so a deletion here also removes the item from the
	 * caller's list.
	 */
	ArrayList<PulseReminderModel> list;
	LayoutInflater inflater;
	Context mcontext;
	DBHelper dbhelper;
	String email;
	String devicemac;
	/**
	 * Parses stored reminder times such as "07:30", which gives getHours 7 and getMinutes 30.
	 */
	SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

	public ReminderAdapter(Context pulseReminderActivity,
			ArrayList<PulseReminderModel> ReminderList, DBHelper dbhelper,
			String email, String devicemac) {
		this.list = ReminderList;
		this.mcontext = pulseReminderActivity;
		inflater = LayoutInflater.from(this.mcontext);
		this.dbhelper = dbhelper;
		this.email = email;
		this.devicemac = devicemac;

	}

	
	public int getCount() {
		return list.size();
	}

	
	/**
	 * Returns null for every position; getView reads rows straight from list.
	 */
	public Object getItem(int position) {
		return null;
	}

	
	public long getItemId(int position) {
		return 0;
	}

	
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		if (view == null) {
			view = inflater.inflate(R.layout.reminder_list, parent, false);
			holder = new ViewHolder();
			holder.name = view
					.findViewById(R.id.reminder_list_txtName);
			holder.time = view
					.findViewById(R.id.reminder_list_txtTime);
			holder.imgDelete = view
					.findViewById(R.id.reminder_img_delete);
			view.setTag(holder);

		} else {

			holder = (ViewHolder) view.getTag();
		}

		if (list != null && list.size() > 0) {

			holder.name.setText(list.get(position).getReminderName());
			holder.time.setText(list.get(position).getReminderTime());

		}
		// Captures the position of this bind, which is refreshed after a deletion because
		// notifyDataSetChanged rebinds every row.
		holder.imgDelete.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (Utils.getClingactor() != null
						&& Utils.getClingactor().mbDeviceConnected) {
					showAlertDialog(mcontext.getResources().getString(
							R.string.app_name),
							"Are you sure you want to remove reminder ?",
							mcontext, position);
				} else {
					showToast("Please connect cling device to remove reminder");
				}
			}
		});
		return view;
	}

	private class ViewHolder {
		private TextView name;
		private TextView time;
		private ImageView imgDelete;

	}

	/**
	 * Sets hour and minute on today's Calendar and reads them back, so in-range values pass
	 * through unchanged: 7 and 30 give a reminder at 7:30 with the given name.
	 */
	private void removeAlarmafromCling(int starthours, int startmin,
			String name, int reminderId) {

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, starthours);
		cal.set(Calendar.MINUTE, startmin);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
        
        PERIPHERAL_USER_REMINDER_CONTEXT reminder = new PERIPHERAL_USER_REMINDER_CONTEXT();
		reminder.hour = cal.get(Calendar.HOUR_OF_DAY);
		reminder.minute = cal.get(Calendar.MINUTE);
		reminder.name = name;
		if(Utils.getClingactor()!=null)
		{
			Utils.getClingactor().removeReminderinfo(reminder);
		}
		
		// cancel alarms
		ArrayList<Integer> alarmcodelist = dbhelper.getAlarmIds(reminderId,
				email, devicemac);
		if (alarmcodelist != null && alarmcodelist.size() > 0) {

			// One Intent is shared by every cancel. getBroadcast with the same request code and an
			// equivalent intent (same component, action and data) returns the PendingIntent of the
			// alarm scheduled earlier, which is what lets cancel find it.
			Intent alarmIntent = new Intent(mcontext, AlarmReceiver.class);
			for (int i = 0; i < alarmcodelist.size(); i++) {

				int alarmid = alarmcodelist.get(i);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						mcontext, alarmid, alarmIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmManager alarmManager = (AlarmManager) mcontext
						.getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
			}
		}
		// Runs even when no alarm ids were found, so the reminder's alarm rows are always cleared.
		dbhelper.deleteAllAlarm(reminderId, email, devicemac);

	}

	
	public void showToast(String text) {
		Toast.makeText(mcontext, text, Toast.LENGTH_SHORT).show();
	}

	public void showAlertDialog(String title, String message, Context context,
			final int position) {
		AlertDialog.Builder alertdialogbuilder = new AlertDialog.Builder(
				context);
		alertdialogbuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// The database row is deleted before the time is parsed, so it is gone
						// regardless of what follows.
						dbhelper.deletePulseReminder(email, list
								.get(position).getId());
						Date startDateTime = null;
						try {
							startDateTime = timeFormat.parse(list
									.get(position).getReminderTime());
						} catch (ParseException e) {

							e.printStackTrace();
						}
						removeAlarmafromCling(startDateTime.getHours(),
								startDateTime.getMinutes(), list
										.get(position).getReminderName(),
								list.get(position).getId());
						list.remove(position);
						notifyDataSetChanged();
						dialog.dismiss();
					}
				});
		alertdialogbuilder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		alertdialogbuilder.setTitle(title);
		alertdialogbuilder.setMessage(message);
		alertdialogbuilder.show();

	}

}
