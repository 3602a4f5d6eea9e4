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
    public void scanUpdatedData(ArrayList<BluetoothDeviceInfo> arg0);

    public void onDeregisterDeviceFailed(String arg0);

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

    public void onLoginFailed(String arg0);

    public void onLoginSucceeded();

    public void onLogoutFailed(String arg0);

    public void onLogoutSucceeded();

    public void onRegisterDeviceFailed(String arg0);

    public void onRequestMinuteDataFailed(String arg0);

    /**
     * This can receive null, because ClingActor forwards null lists unchanged.
     */
    public void onRequestMinuteDataReady(ArrayList<MinuteData> arg0);
    
    /** 
     * Get user profile result.
     */
    public void onGetUserProfileFailed(String arg0);

    public void onGetUserProfileSucceeded(UserProfile arg0);
    /** 
     * Notifies when syncing data from the Cling device has finished.
     */
    public void onDataSyncedFromDevice();

    /** 
     * Notifies the data syncing progress percentage
     */
    public void onDataSyncingProgress(float arg0);
    /**
     * Receives single MinuteData records forwarded during syncing.
     */
    public void onDataSyncingMinuteData(MinuteData arg0);

    /** 
     * Set user profile result.
     */
    public void onSetUserProfileFailed(String arg0);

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
    public void onFirmwareInfoReceived(String arg0);

    /** 
     * Firmware upgrade info request failed.
     */
    public void onFirmwareInfoFailed(String arg0);

    /** 
     * Firmware upgrade progress callback.
     */
    public void onFirmwareUpgradeProgress(double arg0);

    /**
     * Downloading progress callback.
     */
    public void onFirmwareDownloadProgress(long arg0);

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
    public void onFirmwareDownloadFailed(String arg0);
    /**
     * Called with no argument once a firmware download succeeds.
     */
    public void onFirmwareDownloadSucceeded();
}
