/*
 * Java front for the native ClingSDK library: every cws method is implemented in native code, and
 * this class only loads that library and hands out one shared instance. Callers reach it through
 * getInstance, which returns the object held by ClingBleControlHolder. That holder class is
 * initialized, and the constructor run, only on first access, and JVM class initialization makes
 * the creation happen once even under concurrent calls. The int results and the objects passed in
 * are handled on the native side.
 */
package com.tortavia.clingsdk.bleservice;

import com.tortavia.clingsdk.base.ClingLog;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_STREAMING_DATA;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_WEATHER_DATA;

public final class ClingBleControl {
    private final String TAG = ClingBleControl.class.getSimpleName();

    static {
        // Runs when the class is initialized, before any instance exists, so every native method
        // is bound through JNI by the time it can be called. A missing library fails here with
        // UnsatisfiedLinkError.
        System.loadLibrary("ClingSDK");
    }

    /**
     * Package-private, so code outside this package gets the instance only through getInstance.
     */
    ClingBleControl() {
        ClingLog.enableTag(TAG);
        ClingLog.logDebugInfo(TAG, "ClingBleControl() entered");
    }

    public static ClingBleControl getInstance() {
        // this is an implementation of lazy singleton pattern
        return ClingBleControlHolder.instance;
    }

    public native void cwsEnableLog(int nLevel);
    public native void cwsInit();
    public native void cwsDeinit();
    public native void cwsSetupDevice();
    public native long cwsGetBondAccountUserID();

    public native void cwsPeripheralConnect();
    public native void cwsPeripheralDisconnect();

    public native void cwsLoadDeviceInfo();

    public native void cwsClearUserReminders();
    public native void cwsSendWeather();
    public native void cwsSendUserReminder();
    public native int cwsStartBinding(PERIPHERAL_STREAMING_DATA sd);
    public native int cwsFinishBinding(String strBinding);


    public native void cwsQueuePacket(byte pacBytes[], int pacLen);
    public native void cwsSendEmptyCmd(int typeIndex, boolean withSync);
    public native void cwsSendSimulation(int type);
    public native void cwsGetDeviceInfo(PERIPHERAL_DEVICE_INFO_CONTEXT output);
    public native void cwsGetDailyActivityInfo(PERIPHERAL_DAILY_ACTIVITY_INFO_CONTEXT output);


    public native void cwsFormatDisk();
    public native int cwsGgetRegisterationState();
    public native int cwsGetBindingState();


    public native void cwsSetLanguageTypeDirectly();
    public native void cwsSetUserProfileDirectly();

    public native void cwsSetFirmwareUpgradeState(int nState);
    public native int cwsGetFirmwareUpgradeState();




    public native void cwsConfigureDevice(PERIPHERAL_DEVICE_CONFIG_CONTEXT device);

    public native void cwsEnableStreamingMode(boolean bEnable);

    public native void cwsSetDstOffset(int nDstOffset);
    public native void cwsUpdateWeatherForecast(PERIPHERAL_WEATHER_DATA wd, int nIndex);
    public native void cwsSetSmartNotificationMode(boolean bEnable);
    public native void cwsTrySmartNotification(boolean bEnable, int nCmd, int nValue1, int nValue2);
    public native void cwsTrySmartNotificationWithContent(boolean bEnable, int nCmd, int nValue1, int nValue2, String strPhone, String strMsg);
    public native void cwsUpdatePhoneCallerInfo(String strPhone, String strName);
    public native void cwsUpdateSmsInfo(String strPhone, String strMsg);
    public native void cwsSetUserReminder(PERIPHERAL_USER_REMINDER_CONTEXT ur, int nIndex, boolean bEnable);
    public native void cwsSetANCSCapability(boolean bEnable, short dwTagVal);
    public native void cwsSetLanguageType(int nLangType);
    public native void cwsUpdateUserProfile(int nAge, int nWeight, int nSleepGoal);
    public native int cwsSetFirmwareParams(byte []pFwName, int nFwVersion);
    public native int cwsUnbindPeripheral();
    public native int cwsUpdatePeripheralFirmware(byte []pFileIndexs, int nLen);

}
