/*
 * Callback interface that the SDK's client implements to hear back from login, logout, BLE
 * scanning, device binding and connection, user profile, minute-data syncing, firmware download
 * and upgrade, and SOS events. Each failure callback carries a reason string, except
 * onFirmwareUpgradeFailed, which carries an int error code. Success callbacks that carry a result
 * pass it directly, such as the profile, the device info or the list of minute data.
 */
package com.tortavia.clingsdk;

import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfile;

import java.util.ArrayList;

public interface OnClingSdkListener {
    // status for login process
    void onClingSdkReady();
    void onLoginFailed(String strReason);
    void onLoginSucceeded();

    // status for logout process
    void onLogoutFailed(String strReason);
    void onLogoutSucceeded();

    // BLE status updates
    void onBleScanUpdated(ArrayList<BluetoothDeviceInfo> devices);


    // Status for device bonding
    void onRegisterDeviceFailed(String strReason);
    void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT deviceInfo);
    void onDeregisterDeviceFailed(String strReason);
    void onDeregisterDeviceFinished();
    void onDeviceConnected();
    void onDeviceDisconnected();

    // User profile
    void onGetUserProfileFailed(String strReason);
    void onGetUserProfileSucceeded(UserProfile profile);
    void onSetUserProfileSucceeded();
    void onSetUserProfileFailed(String strReason);

    // Cling data(from peripheral)
    void onDataSyncingProgress(float processRate);
    void onDataSyncingMinuteData(MinuteData data);
    void onRequestMinuteDataFailed(String strReason);
    void onDataSyncedFromDevice();
    void onRequestMinuteDataReady(ArrayList<MinuteData> arrData);

    // Firmware update
    void onFirmwareInfoFailed(String strReason);
    /**
     * Download progress arrives as a byte count, while the sync and upgrade progress callbacks
     * take float and double rates.
     */
    void onFirmwareDownloadProgress(long processedBytes);
    void onFirmwareDownloadFailed(String strReason);
    void onFirmwareDownloadSucceeded();
    void onFirmwareInfoReceived(String strInfo);
    void onFirmwareSpaceNotEnough();
    void onFirmwareUpgradeFailed(int errorCode);
    void onFirmwareUpgradeProgress(double progress);
    void onFirmwareUpgradeSucceeded();

    // SOS
    void onGotSosMessage();
}
