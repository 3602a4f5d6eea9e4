/*
 * Keeps a wearable connected in the background. Each onStartCommand reads the saved device type,
 * email and notification setting and schedules a TimerTask that, while Bluetooth is on, creates or
 * reconnects either a BluetoothDeviceActor or a ClingActor, depending on the type. The actors live
 * in static fields and are copied into Utils.BDA and Utils.clingactor, so other code reaches the
 * same instances. As a ClingEventListener it signs in once the SDK is ready, scans after login
 * when no device is connected, and collects minute data during a sync. When the sync completes, it
 * stores each minute and rolls up each affected day.
 */
package com.evlelor.bgservice;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.evlelor.common.BluetoothDeviceActor;
import com.evlelor.common.ClingActor;
import com.evlelor.common.ClingEventListener;
import com.evlelor.common.Utils;
import com.evlelor.dbhelper.DBHelper;
import com.evlelor.main.EvlelorApplication;
import com.evlelor.main.R;
import com.evlelor.model.UserProfileModel;
import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class ScanBgService extends Service implements ClingEventListener {
    private BluetoothAdapter btAdapter;
    /**
     * Set in onStartCommand; while it is null the timer task creates no actor.
     */
    static Context context;
    private Timer timer;
    private ScheduleTask scheduleTask;
    /**
     * Static, so the actor outlives this service instance and a later start reuses it.
     */
    public static BluetoothDeviceActor serviceBDA;
    public static ClingActor serviceClingActor;
    private SharedPreferences preferences;
    private String deviceType;
    private String clingEmail;
    private boolean isNotificationEnable = true;
    public static Intent intentService = null;
    public DBHelper dbhelper;
    public EvlelorApplication appStorage;
    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
    /**
     * Filled by onDataSyncingMinuteData and emptied by processMinuteData once a sync completes.
     */
    private ArrayList<MinuteData> minutedatalist;
    /**
     * Read at start; its email keys every minute row inserted.
     */
    UserProfileModel userprofile = null;

    /*
     * (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Assigned first because the timer task reads context to decide whether it may create
        // actors.
        context = this;
        appStorage = (EvlelorApplication) context.getApplicationContext();
        dbhelper = appStorage.getDbhelper();
        // Each start command replaces the Timer, cancelling the one before. Its task first runs
        // after 15 s and then every 18 s.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        scheduleTask = new ScheduleTask();
        preferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        // Falls back to the Ultimo type when nothing is saved. The type is read only here, so a
        // changed preference takes effect on the next start command.
        deviceType = preferences.getString(getString(R.string.deviceType), getString(R.string.deviceTypeUltimo));
        // periodically reconnect the configured device type
        timer.schedule(scheduleTask, 15000, 18000);

        // Falls back to an empty email when none is saved.
        clingEmail = preferences.getString(context.getResources().getString(R.string.clingEmail), "");
        isNotificationEnable = preferences.getBoolean(getString(R.string.pulseNotificationEnable), true);
        minutedatalist = new ArrayList<MinuteData>();
        userprofile = dbhelper.getUserProfile();
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    /**
     * @return the serviceBDA
     */
    public static BluetoothDeviceActor getServiceBDA() {
        return serviceBDA;
    }

    /**
     * @param serviceBDA the serviceBDA to set
     */
    public static void setServiceBDA(BluetoothDeviceActor serviceBDA) {
        ScanBgService.serviceBDA = serviceBDA;
    }

    /**
     * @return the serviceClingActor
     */
    public static ClingActor getServiceClingActor() {
        return serviceClingActor;
    }

    /**
     * @param serviceClingactor the serviceClingactor to set
     */
    public static void setClingActor(ClingActor serviceClingactor) {
        ScanBgService.serviceClingActor = serviceClingactor;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Stops the periodic task, but the static actors stay set and are reused by a later start.
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
        if (scheduleTask != null) {
            scheduleTask.cancel();
        }
    }

    class ScheduleTask extends TimerTask {
        @Override
        public void run() {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                if (btAdapter.isEnabled()) {
                    // With a 15 s first delay and an 18 s period, a device that stays disconnected
                    // is retried at about 15 s, 33 s, 51 s, and so on.
                    if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypeUltimo))) {
                        if (serviceBDA == null || !serviceBDA.isConnected()) {
                            // The first tick creates the actor with device id 1 and starts
                            // communication; later ticks only retry communication while it reports
                            // not connected.
                            if (serviceBDA == null) {
                                if (context != null) {
                                    serviceBDA = new BluetoothDeviceActor();
                                    serviceBDA.initialization(context);
                                    serviceBDA.setDeviceId(1);
                                    serviceBDA.setContext(context);
                                    Utils.BDA = serviceBDA;
                                    serviceBDA.deviceIsReadyForCommunication("ClockAndUserSettings", 0, false, null);
                                }
                            } else if (!serviceBDA.isConnected()) {
                                Utils.BDA = serviceBDA;
                                serviceBDA.deviceIsReadyForCommunication("ClockAndUserSettings", 0, false, null);
                            }
                        }

                    } else if (deviceType.equalsIgnoreCase(getString(R.string.deviceTypePulse))) {
                        if (serviceClingActor == null || !serviceClingActor.mbDeviceConnected) {
                            // The first tick only creates the actor and initializes the SDK, and
                            // sign-in then follows through onClingSdkReady. Later ticks call
                            // signInSDK while the device is disconnected.
                            if (serviceClingActor == null) {
                                if (context != null) {
                                    serviceClingActor = new ClingActor(context);
                                    serviceClingActor.intializatioClingSDK();
                                    Utils.clingactor = serviceClingActor;
                                }

                            } else if (!serviceClingActor.mbDeviceConnected) {
                                Utils.clingactor = serviceClingActor;
                                serviceClingActor.signInSDK(clingEmail);
                            }
                        }
                    }
                }
            }
        }
    }

    
    public void scanUpdatedData(ArrayList<BluetoothDeviceInfo> dataList) {
        // Not Used

    }

    
    /**
     * The SDK calls this once it is initialized. It signs in with the stored email and the
     * stored user's password.
     */
    public void onClingSdkReady() {

        // Re-reads the profile from the database for the password instead of using the cached
        // userprofile field.
        if (serviceClingActor.mbClingSdkReady)
            ClingSdk.signIn(clingEmail, dbhelper.getUserProfile().getPassword());
    }

    
    public void onDeregisterDeviceFailed(String errorMessage) {


    }

    
    public void onDeregisterDeviceFinished() {


    }

    
    public void onDeviceConnected() {

    }

    
    public void onDeviceDisconnected() {

    }

   
    public void onLoginFailed(String errorMessage) {


    }

    
    public void onLoginSucceeded() {
        // Scans only when no device is connected, so a login made while already connected starts
        // no scan.
        if (!serviceClingActor.mbDeviceConnected) {
            serviceClingActor.startScanClingDevices();
        }

    }

    
    public void onLogoutFailed(String errorMessage) {


    }

    
    public void onLogoutSucceeded() {


    }

    
    public void onRegisterDeviceFailed(String errorMessage) {

    }

    
    public void onRequestMinuteDataFailed(String errorMessage) {


    }

    
    public void onRequestMinuteDataReady(ArrayList<MinuteData> minuteDataList) {


    }

    
    public void onGetUserProfileFailed(String errorMessage) {


    }

    
    public void onGetUserProfileSucceeded(UserProfile userProfile) {


    }

    
    public void onSetUserProfileFailed(String errorMessage) {


    }

    
    public void onSetUserProfileSucceeded() {


    }

    
    public void onGotSosMessage() {


    }

    
    public void onDataSyncedFromDevice() {

    }

    
    public void onDataSyncingProgress(float dataSyncingProgress) {
        // Acts only when progress equals exactly 1, for example 0.99 does nothing. The
        // notification setting is applied before the collected minutes are stored.
        if (dataSyncingProgress == 1) {
            serviceClingActor.updateNotification(isNotificationEnable);
            processMinuteData();
        }
    }

    
    public void onDataSyncingMinuteData(MinuteData minuteData) {
        // Accumulates until the sync reports completion.
        minutedatalist.add(minuteData);
    }

    
    public void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {


    }

    
    public void onFirmwareDownloadFailed(String errorMessage) {
    }

    
    public void onFirmwareDownloadProgress(long processedBytes) {

    }

    
    public void onFirmwareDownloadSucceeded() {

    }

    
    public void onFirmwareInfoFailed(String errorMessage) {


    }

    
    public void onFirmwareInfoReceived(String latestFirmwareVersion) {


    }

    
    public void onFirmwareSpaceNotEnough() {


    }

    
    public void onFirmwareUpgradeFailed(int result) {


    }

    
    public void onFirmwareUpgradeProgress(double progress) {


    }

    
    public void onFirmwareUpgradeSucceeded() {


    }

    /**
     * Stores the minutes gathered during one sync, then rolls each distinct day up once and
     * empties both lists.
     */
    private void processMinuteData() {
        ArrayList<String> datelist = new ArrayList<String>();
        for (int i = 0; i < minutedatalist.size(); i++) {
            MinuteData model = minutedatalist.get(i);
            // The timestamp is in seconds. The L suffix makes the multiplication long, since
            // 1,000,000,000 s gives 1,000,000,000,000 ms, beyond the int range.
            Date date = new Date(model.getMinuteTimeStamp() * 1000L);
            String day = Utils.dateViewFormatter.format(date);
            String time = timeFormat.format(date);
            if (datelist != null) {
                // Records each day once, so a batch of 1,440 minutes from one day triggers one
                // roll-up.
                if (!datelist.contains(day)) {
                    datelist.add(day);
                }
            }

            dbhelper.insertMinuteData(model, day, time, userprofile.getEmail());
        }

        if (datelist != null && datelist.size() > 0) {
            // Runs after every insert, so each roll-up sees all of the batch's minutes for its
            // day.
            for (int i = 0; i < datelist.size(); i++) {
                dbhelper.rollUpMinuteDataByDate(datelist.get(i), userprofile.getEmail());
            }
        }
        if (datelist != null && datelist.size() > 0) {
            datelist.clear();
        }
        // Clearing stops the next completed sync from inserting these minutes again.
        if (minutedatalist != null && minutedatalist.size() > 0) {
            minutedatalist.clear();
        }
    }
}
