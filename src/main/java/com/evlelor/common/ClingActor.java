/*
 * Wraps the static ClingSdk calls behind one object and relays each SDK callback to a
 * ClingEventListener, which must be the Context passed in. Callers first run intializatioClingSDK
 * to register mClingListener and start the SDK. The SDK then reports readiness and connection
 * through that listener, which sets mbClingSdkReady and mbDeviceConnected. Most device commands
 * check those two flags and do nothing when either is false. Device info from the SDK is saved to
 * the app's SharedPreferences before the listener hears of it.
 */
package com.evlelor.common;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evlelor.bgservice.ScanBgService;
import com.evlelor.main.EvlelorApplication;
import com.evlelor.main.R;
import com.tortavia.clingsdk.ClingSdk;
import com.tortavia.clingsdk.OnClingSdkListener;
import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.DeviceConfiguration;
import com.tortavia.clingsdk.model.DeviceNotification;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfile;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ClingActor
{
	private static final String TAG = "ClingActor";
	/**
	 * Only onClingSdkReady sets this to true, and nothing in this class sets it back to false, so
	 * it stays true after stopClingSDK.
	 */
	public boolean mbClingSdkReady = false;
	/**
	 * Follows the link state reported by onDeviceConnected and onDeviceDisconnected; the
	 * notification, configuration and reminder commands below are skipped while it is false.
	 */
	public boolean mbDeviceConnected = false;
	private SharedPreferences preferences;
	/**
	 * Used for resource strings and the Application lookup; setContext can replace it.
	 */
	private Context   mcontext;
	/**
	 * Fixed at construction and used for every start, stop, resume and pause call, so setContext
	 * never moves the SDK lifecycle to another context.
	 */
	private Context mcontextForStart;
	/**
	 * Every callback in mClingListener is forwarded here.
	 */
	public ClingEventListener clingInterface;

	
	public ClingActor(Context mContext)
	{
		mcontext=mContext;
		mcontextForStart=mContext;
		// The cast throws ClassCastException unless the context implements ClingEventListener.
		clingInterface=(ClingEventListener) mContext;
		// The preferences file is named after the app_name string and is private to the app;
		// onDeviceInfoReceived writes the firmware version and device id into it.
		preferences = mcontext.getSharedPreferences(mcontext.getString(R.string.app_name), Context.MODE_PRIVATE);

	}
	
	/**
	 * Redirects later callbacks and lookups to the new context, while mcontextForStart keeps the
	 * SDK lifecycle on the original one.
	 */
	public void setContext(Context mContext)
	{
		mcontext=mContext;
		clingInterface=(ClingEventListener) mcontext;
	}

	public void intializatioClingSDK()
	{
		   // The listener is registered before start so that callbacks raised during startup,
		   // including onClingSdkReady, reach mClingListener.
		   ClingSdk.setListener(mClingListener);
		   ClingSdk.start(mcontextForStart);
		   ClingSdk.onResume(mcontextForStart);

	}
	

	public void stopClingSDK()
	{
		   ClingSdk.stop(mcontextForStart);
	}

	public boolean checkIsAccountBondWithCling(){
		return ClingSdk.isAccountBondWithCling();

	}

	public void deregisterDevice(){
		ClingSdk.deregisterDevice();
	}

	public void startScanClingDevices(){
		// The device type is set on every call, even when the SDK is not ready and nothing else
		// happens.
		ClingSdk.setClingDeviceType(1);
		if (this.mbClingSdkReady)
		{
			// Any running scan is stopped first so a new one starts fresh; when a device is
			// already connected no new scan starts, which leaves scanning stopped.
			ClingSdk.stopScan();
			if(!this.mbDeviceConnected){
				// Scan results come back through onBleScanUpdated and are passed on as
				// scanUpdatedData.
				ClingSdk.startScan(600000);
			}
		}
		else
		{
			Log.d(TAG, "Cling sdk not ready, please try again");
			return;
		}
	}

	public void stopScanClingDevices(){
		if (this.mbClingSdkReady){
			ClingSdk.stopScan();

		}
	}

	public void pauseAndStopClingDevices(){

		if (this.mbClingSdkReady){
			// Pause then stop, and only once the SDK has reported ready; pauseClingDevices below
			// makes no such check.
			ClingSdk.onPause(mcontextForStart);
			ClingSdk.stop(mcontextForStart);
		}

	}
	public void pauseClingDevices(){
		ClingSdk.onPause(mcontextForStart);

	}


	public void registerClingDevices(BluetoothDevice device){
		   if(this.mbClingSdkReady)
		   {
		      // Without the ready flag the request is dropped with no callback; a failure after
		      // sending comes back through onRegisterDeviceFailed.
		      ClingSdk.registerDevice(device);
		   }

	}
	
	/**
	 * Each account takes the password of the app's stored user, so no two users share one.
	 */
	public void signupSDK(String strUserName){
		// The password comes from the user profile held by the app's database helper; the cast
		// requires the application context to be EvlelorApplication.
		ClingSdk.signUp(strUserName, ((EvlelorApplication) mcontext.getApplicationContext()).getDbhelper().getUserProfile().getPassword());		
	}

	public void signInSDK(String strUserName){
		// Uses the same stored-profile password as signupSDK, so both calls send the same
		// credentials for a given user name.
		ClingSdk.signIn(strUserName, ((EvlelorApplication) mcontext.getApplicationContext()).getDbhelper().getUserProfile().getPassword());
	}
	
	public void signOutSDK()
	{

		ClingSdk.signOut();
		
	}
	
	public void disconnectDevice(boolean isAutoconnect){

		ClingSdk.disconnectDevice(isAutoconnect);
	}

	public void loadDeviceInfo(){
		ClingSdk.loadDeviceInfo();
	}


	public void requestFirmwareUpgradeInfo()
	{
		ClingSdk.requestFirmwareUpgradeInfo();
	}

	public boolean isNewFirmwareAvailable(String strDeviceVersion,String strFirmwareVersion){

		  return ClingSdk.isNewFirmwareAvailable(strDeviceVersion,strFirmwareVersion);

	}

	public void upgradeFirmWare(String strDeviceVersion){
		ClingSdk.upgradeFirmware(strDeviceVersion);

	}


	//note:only notitication enable/disable
	public void updateNotification(boolean isenable)
	{
		if (this.mbClingSdkReady)
		{
			if (this.mbDeviceConnected)
			{
				DeviceNotification devNotification = new DeviceNotification();
				// One flag value, 1 or 0, goes to the incoming call, missed call and social alerts
				// together; other DeviceNotification fields keep their constructed values.
				if(isenable)
				{
					devNotification.incomingcall = 1;
					devNotification.missedcall = 1;
					devNotification.social = 1;
				}
				else
				{
					
					devNotification.incomingcall = 0;
					devNotification.missedcall = 0;
					devNotification.social = 0;
					
				}
				ClingSdk.setPeripheralNotification(devNotification);
			}
		}



	}



	public void requestMinutData(){
		// Converts the clock to whole seconds, the unit both bounds are passed in.
		long endTime = System.currentTimeMillis()/1000;
		// The window is 10 × 3600 = 36000 seconds, so an end of 1,000,000 gives a start of
		// 964,000, the last ten hours.
		long startTime = endTime - (10)*3600;
		// The answer arrives later through onRequestMinuteDataReady or onRequestMinuteDataFailed.
		ClingSdk.requestMinuteData(startTime,endTime);
		

	}
	
	
	
	private void updateMinuteDataView(ArrayList<MinuteData> arrlistData)
	{
		if (arrlistData!=null)
		{

			for (MinuteData minData: arrlistData)
			{
				Map<String, Object> map = new HashMap<String, Object>();

				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US);
				// The seconds timestamp is multiplied by 1000L, making the product a long in
				// milliseconds; 1,000,000 seconds becomes 1,000,000,000 ms.
				String strDate = sdf.format(new Date(minData.minuteTimeStamp*1000L));
				map.put("DATE", strDate);
				map.put("VALUE", minData.toString());
					
			}

		}

	}

	
	/**
	 * The configuration is sent only when the SDK is ready and a device is connected; otherwise it
	 * is dropped with no callback.
	 */
	public void setPerpheralConfiguration(DeviceConfiguration devCfg){

		if (this.mbClingSdkReady)
		{
			if (this.mbDeviceConnected)
			{

				ClingSdk.setPerpheralConfiguration(devCfg);

			}
		}

	}
	/**
	 * Like removeAllReminder and addReminderinfo, this does nothing unless the SDK is ready and a
	 * device is connected.
	 */
	public void removeReminderinfo(PERIPHERAL_USER_REMINDER_CONTEXT rem){
		if (this.mbClingSdkReady)
		{
			if (this.mbDeviceConnected)
			{
				ClingSdk.removePeripheralReminderInfo(rem);

			}
		}
	}
	public void removeAllReminder(){
		if (this.mbClingSdkReady)
		{
			if (this.mbDeviceConnected)
			{
				ClingSdk.clearPeripheralReminderInfo();

			}
		}
	}
	public void addReminderinfo(PERIPHERAL_USER_REMINDER_CONTEXT rem){
		if (this.mbClingSdkReady){

			if (this.mbDeviceConnected){
				Log.e(TAG, "device reminder added");
				ClingSdk.addPerpheralReminderInfo(rem);

			}
		}
	}

	/**
	 * As an inner object it reads the current clingInterface field on each callback, so a call to
	 * setContext changes where later events go.
	 */
	private OnClingSdkListener mClingListener= new OnClingSdkListener()
	{

		@Override
		public void onBleScanUpdated(ArrayList<BluetoothDeviceInfo> devices)
		{
			Log.e(TAG, "onBleScanUpdated()");
			clingInterface.scanUpdatedData(devices);

		}

		@Override
		public void onClingSdkReady()
		{
			Log.e(TAG, "onClingSdkReady()");
			// The flag is set before the listener runs, so the listener can call gated methods
			// such as startScanClingDevices at once.
			mbClingSdkReady = true;
			clingInterface.onClingSdkReady();
		

		}

		@Override
		public void onDeregisterDeviceFailed(String strReason)
		{
			Log.e(TAG, "onDeregisterDeviceFailed()");
			clingInterface.onDeregisterDeviceFailed(strReason);
		

		}

		@Override
		public void onDeregisterDeviceFinished()
		{
			Log.e(TAG, "onDeregisterDeviceFinished()");
			clingInterface.onDeregisterDeviceFinished();
		
		}

		@Override
		public void onDeviceConnected()
		{
			Log.e(TAG, "onDeviceConnected()");
			// Set before notifying, so commands gated on the connection work from inside the
			// listener's onDeviceConnected.
			mbDeviceConnected = true;

			// The background service's actor is replaced with this one only when it already holds
			// one; when it holds none it is left alone.
			if(ScanBgService.getServiceClingActor() !=null){
				ScanBgService.setClingActor(ClingActor.this);

			}

			clingInterface.onDeviceConnected();
		

		}

		@Override
		public void onDeviceDisconnected()
		{
			Log.e(TAG, "onDeviceDisconnected()");
			// Clearing the flag lets the next startScanClingDevices start a scan again.
			mbDeviceConnected = false;
			clingInterface.onDeviceDisconnected();
	

		}

		@Override
		public void onLoginFailed(String strReason)
		{
			Log.e(TAG, "onLoginFailed(): " + strReason);
			clingInterface.onLoginFailed(strReason);

		}

		@Override
		public void onLoginSucceeded()
		{
			Log.e(TAG, "onLoginSucceeded()");
			clingInterface.onLoginSucceeded();
		

		}

		@Override
		public void onLogoutFailed(String strReason)
		{
			Log.e(TAG, "onLogoutFailed()");
			clingInterface.onLogoutFailed(strReason);

		}

		@Override
		public void onLogoutSucceeded()
		{
			Log.e(TAG, "onLogoutSucceeded()");
			clingInterface.onLogoutSucceeded();
		

		}

		@Override
		public void onRegisterDeviceFailed(String strReason)
		{
			Log.e(TAG, "onRegisterDeviceFailed()");
			clingInterface.onRegisterDeviceFailed(strReason);
		

		}

		@Override
		public void onRequestMinuteDataFailed(String strReason)
		{
			Log.e(TAG, "onRequestMinuteDataFailed()");
			clingInterface.onRequestMinuteDataFailed(strReason);

		}

		@Override
		public void onRequestMinuteDataReady(ArrayList<MinuteData> arrData)
		{
			// A null list skips the logging and formatting, but the listener is still called with
			// null.
			if (arrData != null)
			{
				for (MinuteData minuteData: arrData)
				{
					Log.e(TAG, minuteData.toString());
				}

				updateMinuteDataView(arrData);

			}
			clingInterface.onRequestMinuteDataReady(arrData);
			
		}

		@Override
		public void onGetUserProfileFailed(String strReason) 
		{
			Log.e(TAG, "onGetUserProfileFailed()");
			clingInterface.onGetUserProfileFailed(strReason);
		}

		@Override
		public void onGetUserProfileSucceeded(UserProfile profile)
		{
			Log.e(TAG, "onGetUserProfileSucceeded()");
			clingInterface.onGetUserProfileSucceeded(profile);
		}

		@Override
		public void onSetUserProfileFailed(String strReason)
		{
			Log.e(TAG, "onSetUserProfileFailed()");
			clingInterface.onSetUserProfileFailed(strReason);
		}

		@Override
		public void onSetUserProfileSucceeded() {

			Log.e(TAG, "onSetUserProfileSucceeded()");
			clingInterface.onSetUserProfileSucceeded();
		}

		@Override
		public void onGotSosMessage() {
			Log.e(TAG, "onGotSosMessage()");
			clingInterface.onGotSosMessage();

			
		}

		@Override
		public void onDataSyncedFromDevice() 
		{
			Log.e(TAG, "onDataSyncedFromDevice()");
			clingInterface.onDataSyncedFromDevice();
		}

		@Override
		public void onDataSyncingProgress(float processRate)
		{
			clingInterface.onDataSyncingProgress(processRate);
		}

		@Override
		public void onDataSyncingMinuteData(MinuteData data) {

			clingInterface.onDataSyncingMinuteData(data);
		}

		@Override
		public void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo) {
			Log.e(TAG, "onDeviceInfoReceived()"+deviceInfo);

			SharedPreferences.Editor editor = preferences.edit();

			// A missing device info or an empty software version counts as no device data.
			if(deviceInfo!=null&&!deviceInfo.softwareVersion.equalsIgnoreCase("")){
				editor.putString(mcontext.getString(R.string.strFirmwareVersion), deviceInfo.softwareVersion);
				editor.putString(mcontext.getString(R.string.strClingId), deviceInfo.clingId);


			}else{
				// Empty strings overwrite the stored values, so a version and id from an earlier
				// device are not kept.
				editor.putString(mcontext.getString(R.string.strFirmwareVersion), "");
				editor.putString(mcontext.getString(R.string.strClingId), "");

			}
			// commit writes at once, before the listener runs, so a listener that reads these
			// preferences sees the new values.
			editor.commit();
			clingInterface.onDeviceInfoReceived(deviceInfo);

		}

		@Override
		public void onFirmwareDownloadFailed(String strReason) {
			Log.e(TAG, "onFirmwareDownloadFailed()"+strReason);
			clingInterface.onFirmwareDownloadFailed(strReason);

		}

		@Override
		public void onFirmwareDownloadProgress(long processedBytes) {
			Log.e(TAG, "onFirmwareDownloadProgress()"+processedBytes);
			clingInterface.onFirmwareDownloadProgress(processedBytes);

		}

		@Override
		public void onFirmwareDownloadSucceeded() {
			Log.e(TAG, "onFirmwareDownloadSucceeded()");
			clingInterface.onFirmwareDownloadSucceeded();

		}

		@Override
		public void onFirmwareInfoFailed(String strReason) {
			Log.e(TAG, "onFirmwareInfoFailed()"+strReason);
			clingInterface.onFirmwareInfoFailed(strReason);

		}

		@Override
		public void onFirmwareInfoReceived(String strInfo) {
			Log.e(TAG, "onFirmwareInfoReceived()"+strInfo);
			clingInterface.onFirmwareInfoReceived(strInfo);

		}

		@Override
		public void onFirmwareSpaceNotEnough() {
			Log.e(TAG, "onFirmwareSpaceNotEnough()");
			clingInterface.onFirmwareSpaceNotEnough();

		}

		@Override
		public void onFirmwareUpgradeFailed(int errorCode) {
			Log.e(TAG, "onFirmwareUpgradeFailed()"+errorCode);

			clingInterface.onFirmwareUpgradeFailed(errorCode);

		}

		@Override
		public void onFirmwareUpgradeProgress(double progress) {
			Log.e(TAG, "onFirmwareUpgradeProgress()"+progress);
			clingInterface.onFirmwareUpgradeProgress(progress);

		}

		@Override
		public void onFirmwareUpgradeSucceeded() {
			Log.e(TAG, "onFirmwareUpgradeSucceeded()");
			clingInterface.onFirmwareUpgradeSucceeded();

		}

		
	};

}
