/*
 * Handles a water-reminder alarm. It loads the alarm row named by the intent's Id extra, re-arms
 * it for the same clock time 24 hours later and posts a notification. The row id serves as the
 * PendingIntent request code, so each stored alarm keeps one pending broadcast that repeats daily.
 * generateNotification and getNotificationIcon rely on deviceType, model, id and mcontext set
 * earlier in onReceive, so they must run after them. The notification's text and tap action depend
 * on the stored device type and, for the Pulse type, on whether the reminder id is available in
 * the database.
 */
package com.evlelor.main;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.AlarmModel;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Parses the alarm's stored time; only its hours and minutes are read.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    SimpleDateFormat DatetimeFormat = new SimpleDateFormat("dd MM yyyy HH:mm", Locale.US);
    /**
     * Formats today's date for the date extra given to WaterDialogActivity.
     */
    public SimpleDateFormat dateViewFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private Context mcontext;
    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;
    private EvlelorApplication appStorage;
    private DBHelper dbhelper;
    private SharedPreferences preferences;
    AlarmModel model;
    /**
     * Alarm row id from the intent; stays 0 when the intent has no extras or no Id extra.
     */
    int id = 0;
    boolean isLollipop = false;
    private String deviceType;
    @Override
    public void onReceive(Context context, Intent in) {
        mcontext = context;
        appStorage = (EvlelorApplication) context.getApplicationContext();
        dbhelper = appStorage.getDbhelper();
        preferences = context.getSharedPreferences(
                context.getString(R.string.app_name), Context.MODE_PRIVATE);
        deviceType =preferences.getString(context.getString(R.string.deviceType),
                context.getString(R.string.deviceTypeUltimo));
        if (in != null && in.getExtras() != null) {
            id = in.getIntExtra("Id", 0);
        }

        // A missing row leaves model null, and then nothing is rescheduled or shown.
        model = dbhelper.getAlarmDataByID(id);
        isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

        if (model != null) {
            Date alarmtime = null;
            try {
                alarmtime = timeFormat.parse(model.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Sets today at the alarm's hour and minute with seconds cleared, then moves it 24
            // hours ahead. An alarm for "08:30" received today is set for 08:30 tomorrow.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, alarmtime.getHours());
            calendar.set(Calendar.MINUTE, alarmtime.getMinutes());
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            calendar.add(Calendar.HOUR, 24);
            calendar.add(Calendar.MINUTE, 0);
            calendar.add(Calendar.SECOND, 0);
            calendar.add(Calendar.MILLISECOND, 0);

            String datetime = DatetimeFormat.format(calendar.getTime());
            Log.e("datetime", datetime);

            alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(context, AlarmReceiver.class);
            intent.putExtra("Id", model.getId());
            // Same request code and target as the alarm that just fired, plus FLAG_UPDATE_CURRENT,
            // so this updates the existing PendingIntent rather than adding a second one.
            alarmIntent = PendingIntent.getBroadcast(context, model.getId(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // RTC_WAKEUP with setExact wakes the device at that wall-clock time.
            alarmMgr.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                    alarmIntent);
            generateNotification(context);
        }

    }

    @SuppressLint("NewApi")
    private void generateNotification(Context context) {

        Intent intent;
        PendingIntent pIntent;
        Notification notification;
        Calendar cal = Calendar.getInstance();
        String date = dateViewFormatter.format(cal.getTime());

        // For the Pulse device type the reminder decides the content; every other type gets the
        // water notification.
        if (deviceType.equalsIgnoreCase(context
                .getString(R.string.deviceTypePulse))) {
            Log.e("Alarm received", "Alarm reminderId = " + model.getReminderId());
            Log.e("Alarm received", "Alarm id = " + id);
            boolean IdAvailable = dbhelper.isRemiderIdAvailable(model.getReminderId());

            // When the reminder id is not available, the notification shows the reminder's name
            // and has no tap action.
            if (!IdAvailable) {
                String reminderName = dbhelper.getreminderNameForPulse(model
                        .getReminderId());
                Log.e("Alarm received", "reminderName = " + reminderName);


                // setColor needs Lollipop, so the older branch builds the same notification
                // without it.
                if (isLollipop) {
                    notification = new Notification.Builder(context)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(reminderName)
                            .setSmallIcon(getNotificationIcon())
                            .setColor(Color.RED)
                            .setAutoCancel(true).build();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(reminderName)
                            .setSmallIcon(getNotificationIcon())
                            .setAutoCancel(true).build();
                }
            } else {

                 intent = new Intent(context, WaterDialogActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("date", date);
                // Request code 0 is shared by every water notification, so with
                // FLAG_UPDATE_CURRENT they all open the activity with the latest date extra.
                pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


                if (isLollipop) {
                    notification = new Notification.Builder(context)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText("Its time for your water")
                            .setSmallIcon(getNotificationIcon())
                            .setColor(Color.RED)
                            .setContentIntent(pIntent).setAutoCancel(true).build();
                } else {
                    notification = new Notification.Builder(context)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText("Its time for your water")
                            .setSmallIcon(getNotificationIcon())
                            .setContentIntent(pIntent).setAutoCancel(true).build();
                }
            }

        } else {
             intent = new Intent(context, WaterDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("date", date);
            pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            if (isLollipop) {
                notification = new Notification.Builder(context)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText("Its time for your water")
                        .setSmallIcon(getNotificationIcon())
                        .setColor(Color.RED)
                        .setContentIntent(pIntent).setAutoCancel(true).build();
            } else {
                notification = new Notification.Builder(context)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText("Its time for your water")
                        .setSmallIcon(getNotificationIcon())
                        .setContentIntent(pIntent).setAutoCancel(true).build();
            }
        }

        // Adds the default sound and vibration on top of what the builder set.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // A random id gives each notification its own entry instead of replacing the previous one,
        // barring a chance repeat.
        Random r = new Random();
        int notificationId = Math.abs(r.nextInt());

        notificationManager.notify(notificationId, notification);
    }

    /**
     * On Lollipop and later, looks up a raw resource by name in the app's package; getIdentifier
     * returns 0 when none exists. Earlier versions use the drawable directly. Reads mcontext,
     * which onReceive sets.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        int resourceId;
        if (useWhiteIcon) {
            final Resources r = mcontext.getResources();
            resourceId = r.getIdentifier("notificationicon1","raw", mcontext.getPackageName());
        } else {
            resourceId = R.drawable.notification_icon;
        }

        return resourceId;
    }
}
