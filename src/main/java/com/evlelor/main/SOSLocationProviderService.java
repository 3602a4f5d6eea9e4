/*
 * Runs as a started service that texts the latest saved location to every guardian of the stored
 * user profile. onCreate loads the profile and guardian list and registers network and GPS
 * listeners, and each location fix is saved to the "sns" AppPrefes store and to SharedPreferences.
 * onStartCommand holds a partial wake lock and schedules a task that reads lat, lng and accuracy
 * back from the "sns" store and sends one SMS per guardian. onDestroy stops the task, removes both
 * listeners and releases the lock.
 */
package com.evlelor.main;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.util.Log;

import com.evlelor.dbhelper.DBHelper;
import com.evlelor.model.GuardianModel;
import com.evlelor.model.UserProfileModel;
import com.luttu.AppPrefes;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SOSLocationProviderService extends Service {
	
	private LocationManager mLocationManager = null;
	private static final String TAG = "SOSLocationProviderService";
	/**
	 * Passed for both providers as the minimum time in milliseconds and the minimum distance in
	 * metres between updates.
	 */
	private static final int LOCATION_INTERVAL = 3000;
	private static final float LOCATION_DISTANCE = 10f;
	/**
	 * Index 0 is the GPS listener and index 1 the network listener; onCreate and onDestroy rely on
	 * this order.
	 */
	LocationListener[] mLocationListeners = new LocationListener[] {new LocationListener(LocationManager.GPS_PROVIDER), new LocationListener(LocationManager.NETWORK_PROVIDER) };
	PowerManager.WakeLock mWakeLock;
	private ScheduledExecutorService scheduleTaskExecutor;
	public static NotificationManager sosNotificationManager;
	public static final int NOTIFICATION_IDD = 5;
	/**
	 * Shared by the location listeners, which write the last fix, and the scheduled task, which
	 * reads it back from the same "sns" store.
	 */
	private AppPrefes appPrefes ;
	private EvlelorApplication appStorage;
	private DBHelper dbhelper;
	private ArrayList<GuardianModel> guardianList;
	private UserProfileModel model;
	
	/**
	 * Uses the default SmsManager with no sent or delivery intents, so the outcome of each send is
	 * not reported back.
	 */
	private void sendSMS(String phoneNumber, String message) 
	{
	    SmsManager sms = SmsManager.getDefault();
	    // A text that can't be sent to one guardian stops neither the others nor the next run.
	    try {
	        sms.sendTextMessage(phoneNumber, null, message, null, null);
	    } catch (Exception e) {
	        Log.e(TAG, "SMS not sent", e);
	    }

	}
	

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null because the service is only ever started, never bound.
		return null;
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		Log.e("SOSLocationProviderService", "onStartCommand");
		super.onStartCommand(intent, flags, startId);
		PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running so the SMS task still fires with the screen
        // off. onDestroy releases it, and a new start releases the one before.
        if (mWakeLock != null && mWakeLock.isHeld())
            mWakeLock.release();
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        mWakeLock.acquire();
        
        // Send the last known location to all guardians every 2 minutes, from this start only
        if (scheduleTaskExecutor != null)
            scheduleTaskExecutor.shutdownNow();
        scheduleTaskExecutor = Executors.newScheduledThreadPool(3);
        scheduleTaskExecutor.scheduleAtFixedRate(new Runnable() {
         public void run() {
          Log.e("SOSLocationProviderService", "task executer started every 2 min");
            appPrefes = new AppPrefes(getApplicationContext(), "sns");
            String lat = appPrefes.getData("lat");
            String lng = appPrefes.getData("lng");
            String accuracyString = appPrefes.getData("accuracy");
            // The coordinates are the decimal strings that onLocationChanged saved, so the link
            // carries the full double precision of the last fix.
            final String linktomaps = "http://maps.google.com/maps?q="+lat+","+lng;
            
            // guardianList and model are loaded once in onCreate, so a guardian added while the
            // service runs is not texted until it is recreated.
            for(int i=0;i<guardianList.size();i++){
        		
        		sendSMS(guardianList.get(i).getPhone(), model.getFirstName()+" is in an emergency and needs help. Location "+linktomaps+" Accuracy: "+accuracyString+"m.");
            
            }
                          
         }
        }, 119, 120, TimeUnit.SECONDS);

		// With START_NOT_STICKY the system does not restart the service after killing it, so the
		// texts stop until something starts it again.
		return START_NOT_STICKY;
	}
	

	@Override
	public void onCreate() {
		Log.e("SOSLocationProviderService", "onCreate");
		// Must run before the requests below, since it creates mLocationManager and also loads the
		// profile and guardians that the task needs.
		initializeLocationManager();
		try {
			// Each provider is requested in its own try block, so a missing permission or an
			// absent provider for one still lets the other register.
			mLocationManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL,LOCATION_DISTANCE,mLocationListeners[1]);
		} catch (java.lang.SecurityException ex) {
			Log.i(TAG, "fail to request location update, ignore", ex);
		} catch (IllegalArgumentException ex) {
			Log.d(TAG, "network provider does not exist, " + ex.getMessage());
		}
		try {
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL,LOCATION_DISTANCE,mLocationListeners[0]);
		} catch (java.lang.SecurityException ex) {
			Log.i(TAG, "fail to request location update, ignore", ex);
		} catch (IllegalArgumentException ex) {
			Log.d(TAG, "gps provider does not exist " + ex.getMessage());
		}
	}

	@Override
	public void onDestroy() {
		// Stops further sends before the listeners are removed.
		if (scheduleTaskExecutor != null)
			scheduleTaskExecutor.shutdownNow();
	   Log.e("SOSLocationProviderService", "onDestroy");
		super.onDestroy();
		if (mLocationManager != null) {
			// Each listener is removed in its own try block, so a failure on one does not leave
			// the other registered.
			for (int i = 0; i < mLocationListeners.length; i++) {
				try {
					mLocationManager.removeUpdates(mLocationListeners[i]);
				} catch (Exception ex) {
					Log.i(TAG, "fail to remove location listners, ignore", ex);
				}
			}
		}
		if (mWakeLock.isHeld())
			mWakeLock.release();
	}

	private void initializeLocationManager() {
		Log.e("SOSLocationProviderService", "initializeLocationManager");
		if (mLocationManager == null) {
			mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
		}
		appPrefes = new AppPrefes(getApplicationContext(), "sns");
		appStorage = (EvlelorApplication) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		model = new UserProfileModel();
		guardianList = new ArrayList<GuardianModel>();
		
		model = dbhelper.getUserProfile();
		// Guardians are looked up by the profile's email address and stay fixed for the life of
		// this service instance.
		guardianList = dbhelper.getGuardianList(model.getEmail());
	}

	private class LocationListener implements android.location.LocationListener {
		Location mLastLocation;

		public LocationListener(String provider) {
			Log.e("SOSLocationProviderService", "LocationListener " + provider);
			// mLastLocation starts empty for the provider and is overwritten on each fix; the SMS
			// task reads the saved preferences, not this field.
			mLastLocation = new Location(provider);
		}

		@Override
		public void onLocationChanged(Location location) {
			Log.v("SOSLocationProviderService", "onLocationChanged: " + location);
			mLastLocation.set(location);
			// Each fix is written twice: as floats in the private "MyPref" preferences, committed
			// at the end, and as strings in the "sns" store that the SMS task reads.
			SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putFloat("lat", (float) location.getLatitude());
			editor.putFloat("lng", (float) location.getLongitude());
			editor.putFloat("accuracy", location.getAccuracy());
			appPrefes.SaveData("accuracy", ""+location.getAccuracy());
			appPrefes.SaveData("lat", ""+location.getLatitude());
			appPrefes.SaveData("lng", ""+location.getLongitude());
			System.out.println("serviiiiiiiiiiiiiceeee" + appPrefes.getData("accuracy")); 
			Log.v("SOSLocationProviderService", "onLocationChanged: " + location.getAccuracy());

			// Commit the edits!
		    editor.commit(); 
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.e("SOSLocationProviderService", "onProviderDisabled: " + provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.e("SOSLocationProviderService", "onProviderEnabled: " + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.e("SOSLocationProviderService", "onStatusChanged: " + provider);
		}
	}
}
