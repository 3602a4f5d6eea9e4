/*
 * Process-wide store of SDK session state: BLE and network readiness, the connected device, user
 * profiles, goals, daily totals, firmware and call or SMS data. Callers reach the single object
 * through getInstance(), which returns whatever ClingDataManagerHolder currently holds, and read
 * or write the public fields directly. The getters for device info, profiles, totals and
 * timestamps create a default object on first use, so they never return null, while
 * getCallSmsModel() can.
 */
package com.tortavia.clingsdk.base;

import android.util.DisplayMetrics;

import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;
import com.tortavia.clingsdk.model.ClingCallSmsModel;
import com.tortavia.clingsdk.model.DailyGoalModel;
import com.tortavia.clingsdk.model.DayTotalDataModel;
import com.tortavia.clingsdk.model.FirmwareUpgradeModel;
import com.tortavia.clingsdk.model.UserProfileModel;

import java.util.ArrayList;

public class ClingDataManager {
	private static String logTag = ClingDataManager.class.getSimpleName();
	private UserProfileModel userProfile;
	private UserProfileModel otherUserProfile;

	public DailyGoalModel currentDailyGoal;
	/**
	 * Built eagerly, unlike currentDailyGoal, which stays null until something assigns it.
	 */
	public DailyGoalModel defaultDailyGoal = new DailyGoalModel();
    public boolean bleReady = false;
    public boolean networkReady = false;

    public int goalIndex;


    public boolean ready;

    public boolean gattConnected;

    public boolean cancelled = false;
    public String connectedAddress = null;

	public PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfoContext;

	public DayTotalDataModel dayTotalData;
    public DayTotalDataModel todayTotalData;

    public ArrayList<PERIPHERAL_WEATHER_DATA> weatherDataList = null;
    public int syncState;
    public boolean firmwareChecked = false;

    public FirmwareUpgradeModel firmwareUpgrade = null;

    public ClingCallSmsModel callSmsModel = null;
    private ArrayList<Long> timestamps = null;
    public boolean autoSync = false;
    public boolean debugMode = false;
    public boolean vibrationEnabled = true;
    
    public String deviceId;
    public String deviceToken;
    
    public DisplayMetrics displayMetrics;
    
    public String connectedDeviceName;
    public String deviceAddress;

    public boolean dirty = false;
    public boolean loggedIn;

	/**
	 * Package-private so only classes in this package, such as ClingDataManagerHolder, can
	 * construct it; each construction enables this class's log tag and marks the manager ready.
	 */
	ClingDataManager () { // must ensure be singleton
		ClingLog.enableTag(logTag);
		ready = true;
	}

	public void setCallSmsModel(ClingCallSmsModel model){
		callSmsModel = model;
    }

    public void setDayTotalData(DayTotalDataModel model) {
        dayTotalData = model;
    }

	// yes, a simple singleton pattern
    public static ClingDataManager getInstance() {
        // Reads the holder's field on each call, so after resetInstance() this returns the new
        // manager.
        return ClingDataManagerHolder.instance;
    }
    
    public void setUserProfile(UserProfileModel model) {
    	userProfile = model;
    }

	public void resetInstance () {
		// Swaps in a brand new manager with default state, but references that callers already
		// hold still point to this old object.
		ClingDataManagerHolder.resetInstance();
	}
    
    public void setOtherUserProfile(UserProfileModel model) {
    	otherUserProfile = model;
    }

    public PERIPHERAL_DEVICE_INFO_CONTEXT getDeviceInfoContext() {
    	if(deviceInfoContext == null)
    		deviceInfoContext = new PERIPHERAL_DEVICE_INFO_CONTEXT();
    	return deviceInfoContext;
    }
    
    public UserProfileModel getUserProfile() {
    	if(userProfile == null)
    		userProfile = new UserProfileModel();
    	return userProfile;
    }

    public UserProfileModel getOtherUserProfile() {
    	if(otherUserProfile == null)
    		otherUserProfile = new UserProfileModel();
    	return otherUserProfile;
    }

    public DayTotalDataModel getTodayTotalData() {
        // Rolls over at midnight: a model whose mDayBeginTime falls before today's 00:00, such as
        // one begun yesterday, is replaced by a new DayTotalDataModel.
        if(todayTotalData == null ||
           todayTotalData.mDayBeginTime < DateUtils.getTodayStartSeconds()) {
            todayTotalData = new DayTotalDataModel();
        }
        return todayTotalData;
    }

    /**
     * Returns the model setDayTotalData() stored, whatever its day, or a new one when none is.
     */
    public DayTotalDataModel getDayTotalData() {
        if(dayTotalData == null) {
            dayTotalData = new DayTotalDataModel();
        }
        return dayTotalData;
    }

    public ClingCallSmsModel getCallSmsModel(){
		return callSmsModel;
	}

    public ArrayList<Long> getTimestamps() {
        // Created on the first call; every caller then gets and modifies this same list.
        if(timestamps == null)
            timestamps = new ArrayList<Long>();
        return timestamps;
    }

}
