package com.evlelor.common;

import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfile;

import java.util.ArrayList;

/**
 * Implemented by every Context passed to ClingActor. Each method is called from ClingActor's SDK
 * listener, which may run on whatever thread the SDK calls back on.
 */
public interface ClingEventListener {


    /**
     * Receives the list the SDK passes to onBleScanUpdated.
     */
    public void scanUpdatedData(ArrayList<BluetoothDeviceInfo> devices);

    public void onDeregisterDeviceFailed(String strReason);

    public void onDeregisterDeviceFinished();

    /**
     * ClingActor.mbDeviceConnected is already true here, so guarded device writes work from this
     * callback.
     */
    public void onDeviceConnected();

    /**
     * ClingActor.mbDeviceConnected is already false here, so guarded device writes are skipped.
     */
    public void onDeviceDisconnected();

    public void onLoginFailed(String strReason);

    public void onLoginSucceeded();

    public void onLogoutFailed(String strReason);

    public void onLogoutSucceeded();

    public void onRegisterDeviceFailed(String strReason);

    public void onRequestMinuteDataFailed(String strReason);

    /**
     * This can receive null, because ClingActor forwards null lists unchanged.
     */
    public void onRequestMinuteDataReady(ArrayList<MinuteData> arrData);
    
    /** 
     * Get user profile result.
     */
    public void onGetUserProfileFailed(String strReason);

    public void onGetUserProfileSucceeded(UserProfile profile);
    /** 
     * Notifies when syncing data from the Cling device has finished.
     */
    public void onDataSyncedFromDevice();

    /** 
     * Notifies the data syncing progress percentage
     */
    public void onDataSyncingProgress(float processRate);
    /**
     * Receives single MinuteData records forwarded during syncing.
     */
    public void onDataSyncingMinuteData(MinuteData data);

    /** 
     * Set user profile result.
     */
    public void onSetUserProfileFailed(String strReason);

    public void onSetUserProfileSucceeded();

    /** 
     * Notifies when the Cling SDK is ready.
     */
    public void onClingSdkReady();

    /** 
     * Notifies when an SOS message is received from the device.
     */
    public void onGotSosMessage();

    /** 
     * Device info callback, carrying the device information such as the software version.
     */
    public void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT devInfo);

    /** 
     * Firmware upgrade info callback.
     */
    public void onFirmwareInfoReceived(String strInfo);

    /** 
     * Firmware upgrade info request failed.
     */
    public void onFirmwareInfoFailed(String strReason);

    /** 
     * Firmware upgrade progress callback.
     */
    public void onFirmwareUpgradeProgress(double progress);

    /**
     * Downloading progress callback.
     */
    public void onFirmwareDownloadProgress(long processedBytes);

    /**
     * Firmware upgrade callback. Invoked when the firmware upgrade finished successfully.
     */
    public void onFirmwareUpgradeSucceeded();

    /** 
     *  Upgrade firmware callback. When firmware upgrade failed, invoke this call back method.
    */
    public void onFirmwareUpgradeFailed(int code);

    /**
    * The download firmware space is not enough,hence the latest firmware can not be downloaded
     */
    public void onFirmwareSpaceNotEnough();


    /**
     * firmware download failed
     */
    public void onFirmwareDownloadFailed(String strReason);
    /**
     * Called with no argument once a firmware download succeeds.
     */
    public void onFirmwareDownloadSucceeded();
}
