/*
 * Keeps the SDK's state in static fields and routes every event to the app through one main-thread
 * proxy. init must run first because the proxy posts through the handler it creates. start then
 * registers a broadcast receiver, starts the services and binds them. The binding callbacks set
 * the two ready flags and create the API client, and the second of them to arrive fires
 * onClingSdkReady. Each cloud request passes through SdkApiClient.addRequest, which wraps its
 * callback and dispatches the result by request name to requestSucceeded or requestFailed. The
 * receiver tracks the band's link and forwards calls and SMS to it.
 */
package com.tortavia.clingsdk;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.tortavia.clingsdk.base.AndroidUtils;
import com.tortavia.clingsdk.base.ClingBaseService;
import com.tortavia.clingsdk.base.ClingDataManager;
import com.tortavia.clingsdk.base.ClingSharedPreferenceUtil;
import com.tortavia.clingsdk.bleservice.BaseBleService;
import com.tortavia.clingsdk.bleservice.ClingBleControl;
import com.tortavia.clingsdk.bleservice.ClingCommunicatorService;
import com.tortavia.clingsdk.database.ClingDatabase;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_CONFIG_CONTEXT;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_USER_REMINDER_CONTEXT;
import com.tortavia.clingsdk.model.ClingCallSmsModel;
import com.tortavia.clingsdk.model.DeviceConfiguration;
import com.tortavia.clingsdk.model.DeviceNotification;
import com.tortavia.clingsdk.model.FirmwareUpgradeModel;
import com.tortavia.clingsdk.model.UserProfileModel;
import com.tortavia.clingsdk.network.ApiClient;
import com.tortavia.clingsdk.network.ClingNetWorkService;
import com.tortavia.clingsdk.network.DownloadProgressListener;
import com.tortavia.clingsdk.network.Request;
import com.tortavia.clingsdk.network.ResponseCallback;
import com.tortavia.clingsdk.network.UrlDownloader;
import com.tortavia.clingsdk.systembroadcast.SystemBroadcastService;

import org.apache.http.HttpResponse;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Entry point of the Cling SDK. Every call is static; events come back through the listener set
 * with setListener, always on the main thread.
 *
 * start() binds the SDK's network and BLE services through ClingBaseService's connections and
 * onClingSdkReady follows once both are up. The account lives in the Cling cloud (ApiClient over
 * ClingNetWorkService); the band is reached through ClingCommunicatorService and libClingSDK
 * (ClingBleControl), which also read its device info and sync its minute data once it connects.
 */
public final class ClingSdk {
    /**
     * Firmware upgrade error: the cloud has nothing newer than the band's version.
     */
    private static final int FIRMWARE_NOT_NEWER = -1;

    public static boolean mbEnableDebugMode = false;

    /**
     * Created by init on the main looper. The proxy posts through it, so no listener event can be
     * sent before init.
     */
    private static Handler mainHandler = null;
    /**
     * Read when each posted event runs, not when it is queued. A listener set in between gets the
     * event; while it is null the event is dropped.
     */
    private static OnClingSdkListener listener = null;
    /**
     * The last resumed screen, kept so that a BLE service that binds after onResume still gets a
     * context.
     */
    private static Context foregroundContext = null;
    /**
     * Non-null from start until stop, and used as the started flag; init and stop clear it.
     */
    private static SdkConnections connections = null;
    /**
     * Null until the network service binds, and cleared by init and stop. The sign-in, sign-up,
     * sign-out and firmware-info calls need it, so they must wait for onClingSdkReady.
     */
    private static SdkApiClient apiClient = null;
    /**
     * Set when the GATT characteristic is ready and cleared on disconnect. It keeps repeated
     * disconnect broadcasts down to one event and gates call and SMS forwarding to the band.
     */
    private static boolean deviceConnected = false;

    /**
     * Forwards each call to the app's listener on the main thread.
     */
    private static final OnClingSdkListener mainThreadListener = (OnClingSdkListener) Proxy.newProxyInstance(
            OnClingSdkListener.class.getClassLoader(), new Class<?>[]{OnClingSdkListener.class},
            new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                    // Methods declared by Object, such as hashCode or toString, run at once on the
                    // handler, so the proxy can be printed or compared; only listener methods are
                    // posted.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    // Every listener call is queued, even one made on the main thread. The caller
                    // therefore returns before the app sees the event, and events arrive in the
                    // order they were posted.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                try {
                                    method.invoke(listener, args);
                                } catch (IllegalAccessException e) {
                                    throw new IllegalStateException(e);
                                } catch (InvocationTargetException e) {
                                    // A RuntimeException from the app's listener is rethrown
                                    // unwrapped on the main thread, while a checked cause is
                                    // wrapped in IllegalStateException.
                                    if (e.getCause() instanceof RuntimeException) {
                                        throw (RuntimeException) e.getCause();
                                    }
                                    throw new IllegalStateException(e.getCause());
                                }
                            }
                        }
                    });
                    // The proxy returns null to its caller at once, so listener methods must
                    // return void; a primitive return type would make the proxy throw
                    // NullPointerException.
                    return null;
                }
            });

    private ClingSdk() {
    }

    /**
     * Called once when the app starts.
     */
    public static void init(Context context, String appId, String appSecret) {
        mainHandler = new Handler(Looper.getMainLooper());
        // Only the application context is stored, so the SDK holds no reference to a screen.
        AndroidUtils.setContext(context.getApplicationContext());
        ClingNetWorkService.setAppKey(appId, appSecret);
        // Resets the shared data manager and this class's state, so the next start binds afresh
        // and waits for both services again.
        ClingDataManager.getInstance().resetInstance();
        connections = null;
        apiClient = null;
        deviceConnected = false;
    }

    public static void setListener(OnClingSdkListener sdkListener) {
        listener = sdkListener;
    }

    /**
     * Starts and binds the SDK's services; onClingSdkReady follows, at once when they are up
     * already, and then a band connected already is handed to the listener as if it connected now.
     */
    public static void start(Context context) {
        // A second start while already started binds nothing new. If both services are up it
        // announces ready again and, when resumeSession finds a live band, reports it as
        // connected; otherwise the pending binding callbacks will announce ready.
        if (connections != null) {
            if (isReady()) {
                mainThreadListener.onClingSdkReady();
                if (ble().resumeSession()) {
                    mainThreadListener.onDeviceConnected();
                }
            }
            return;
        }
        // The application context is used so the receiver and bindings outlive the calling screen.
        // stop also uses the application context, so any context of the app can undo them.
        Context app = context.getApplicationContext();
        connections = new SdkConnections();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BaseBleService.ACTION_GATT_CHARACTERISTIC_READY);
        filter.addAction(BaseBleService.ACTION_GATT_DISCONNECTED);
        filter.addAction(ClingNetWorkService.ACTION_LOGOUT);
        filter.addAction(SystemBroadcastService.ACTION_INCOMING_CALL);
        filter.addAction(SystemBroadcastService.ACTION_MISSED_CALL);
        filter.addAction(SystemBroadcastService.ACTION_SMS);
        app.registerReceiver(receiver, filter);
        // Starting the services as well as binding them keeps them running after unbind, until
        // stop calls stopService.
        app.startService(new Intent(app, ClingCommunicatorService.class));
        app.startService(new Intent(app, SystemBroadcastService.class));
        // Binding comes last, after the receiver is registered, so GATT broadcasts that follow the
        // binding are caught.
        connections.bind(app);
    }

    public static void stop(Context context) {
        if (connections == null) {
            return;
        }
        Context app = context.getApplicationContext();
        app.unregisterReceiver(receiver);
        connections.unbind(app);
        app.stopService(new Intent(app, ClingCommunicatorService.class));
        app.stopService(new Intent(app, SystemBroadcastService.class));
        // The flags are cleared here because unbinding does not call onServiceDisconnected, so
        // onBleDisconnected and onNetworkDisconnected would never reset them.
        connections = null;
        apiClient = null;
        deviceConnected = false;
        ClingDataManager.getInstance().bleReady = false;
        ClingDataManager.getInstance().networkReady = false;
    }

    /**
     * The band is connected through the resumed screen's context.
     */
    public static void onResume(Context context) {
        // Also stored for onBleConnected, which hands this context to the service if it binds
        // later.
        foregroundContext = context;
        if (ble() != null) {
            ble().setContext(context);
        }
    }

    public static void onPause(Context context) {
        // Cleared so that neither this class nor the service keeps a paused screen.
        foregroundContext = null;
        if (ble() != null) {
            ble().setContext(null);
        }
    }

    public static void signUp(String userName, String password) {
        // A false return means ApiClient turned the input down before sending anything. Later
        // failures of the sign-up chain come through requestFailed, which also ends in
        // onLoginFailed.
        if (!apiClient.signUp(userName, password)) {
            mainThreadListener.onLoginFailed("Invalid email address");
        }
    }

    public static void signIn(String userName, String password) {
        // Success arrives when the chain's getUserProfile request ends, as
        // onGetUserProfileSucceeded followed by onLoginSucceeded.
        apiClient.signIn(userName, password);
    }

    public static void signOut() {
        // No extra callback is given; the outcome is reported through requestSucceeded or
        // requestFailed under the name signOutRequest.
        apiClient.signOut(null);
    }

    public static void setClingDeviceType(int deviceType) {
        AndroidUtils.setDeviceType(deviceType);
    }

    public static void startScan(long scanDurationMs) {
        // ble() is null until the BLE service binds, so the scan and device calls need
        // onClingSdkReady first.
        ble().scanLeDevice(scanDurationMs);
    }

    public static void stopScan() {
        ble().stopDeviceLeScan();
    }

    public static void registerDevice(BluetoothDevice device) {
        ble().registerDevice(device);
    }

    public static void deregisterDevice() {
        ble().deregisterDevice();
    }

    /**
     * True when the band last connected is bound to the signed-in account.
     */
    public static boolean isAccountBondWithCling() {
        // mMemberId comes from the profile that getUserProfile fills. A value of 0 or less means
        // no profile is loaded, so the answer is false even when the band also reports 0.
        int memberId = ClingDataManager.getInstance().getUserProfile().mMemberId;
        return memberId > 0 && ClingBleControl.getInstance().cwsGetBondAccountUserID() == memberId;
    }

    /**
     * With isAutoconnect the SDK connects the band again by itself.
     */
    public static void disconnectDevice(boolean isAutoconnect) {
        ble().disconnectDevice(isAutoconnect);
    }

    public static void loadDeviceInfo() {
        ClingBleControl.getInstance().cwsLoadDeviceInfo();
    }

    /**
     * Asks the cloud for the latest firmware of the band; onFirmwareInfoReceived gives its version.
     */
    public static void requestFirmwareUpgradeInfo() {
        // The reply is stored in firmwareUpgrade, which upgradeFirmware reads, so this call must
        // succeed before an upgrade can start.
        apiClient.getLatestVersion(null);
    }

    /**
     * True when strFirmwareVersion is a later version than strDeviceVersion, comparing the dotted
     * numbers one by one ("1.10" is later than "1.9").
     */
    public static boolean isNewFirmwareAvailable(String strDeviceVersion, String strFirmwareVersion) {
        // With no cloud version there is nothing to offer. With no device version, any cloud
        // version counts as newer.
        if (strFirmwareVersion == null || strFirmwareVersion.length() == 0) {
            return false;
        }
        if (strDeviceVersion == null || strDeviceVersion.length() == 0) {
            return true;
        }
        int[] device = versionParts(strDeviceVersion);
        int[] firmware = versionParts(strFirmwareVersion);
        // Missing trailing parts count as 0. For example, "1.2" against "1.2.0" gives false, while
        // "1.9" against "1.10" compares 9 with 10 at index 1 and gives true.
        for (int i = 0; i < Math.max(device.length, firmware.length); i++) {
            int d = (i < device.length) ? device[i] : 0;
            int f = (i < firmware.length) ? firmware[i] : 0;
            if (f != d) {
                return f > d;
            }
        }
        return false;
    }

    /**
     * Downloads the firmware the cloud named last and sends it to the band; the band's progress
     * and result come through onFirmwareUpgradeProgress, onFirmwareUpgradeSucceeded or
     * onFirmwareUpgradeFailed.
     */
    public static void upgradeFirmware(String strDeviceVersion) {
        final FirmwareUpgradeModel firmware = ClingDataManager.getInstance().firmwareUpgrade;
        // Having no stored firmware info and having no newer version both report the same error
        // code.
        if (firmware == null || !isNewFirmwareAvailable(strDeviceVersion, firmware.strVer)) {
            mainThreadListener.onFirmwareUpgradeFailed(FIRMWARE_NOT_NEWER);
            return;
        }
        // The download runs on its own thread, since Android does not allow network I/O on the
        // main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                UrlDownloader downloader = new UrlDownloader();
                downloader.setProgressListener(new DownloadProgressListener() {
                    @Override
                    public void onProgress(long alreadyDownloadedLength) {
                        // Progress is passed on only at byte counts that are whole multiples of
                        // 1024; for example, 4096 is reported but 4000 is not.
                        if (alreadyDownloadedLength % 1024 == 0) {
                            mainThreadListener.onFirmwareDownloadProgress(alreadyDownloadedLength);
                        }
                    }

                    @Override
                    public void onFinished() {
                        mainThreadListener.onFirmwareDownloadSucceeded();
                    }
                });
                final byte[] image;
                try {
                    // The whole image is read into memory before anything is sent to the band.
                    image = downloader.readBytes(downloader.openStream(firmware.strUrl));
                } catch (IOException e) {
                    // A failed download ends with onFirmwareDownloadFailed only; no upgrade
                    // callback follows.
                    mainThreadListener.onFirmwareDownloadFailed(e.getMessage());
                    return;
                }
                // The band is driven from the main thread, like every other call into
                // ClingBleControl here.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        sendFirmware(firmware.strVer, image);
                    }
                });
            }
        }).start();
    }

    private static void sendFirmware(String version, byte[] image) {
        ClingBleControl ble = ClingBleControl.getInstance();
        // Each dotted part is worth 100 times the next. For example, "1.2.3" becomes
        // ((1)*100+2)*100+3 = 10203. A part of 100 or more spills into the part before it, and
        // more than five parts can overflow int.
        int versionNumber = 0;
        for (int part : versionParts(version)) {
            versionNumber = versionNumber * 100 + part;
        }
        int result = ble.cwsSetFirmwareParams(version.getBytes(StandardCharsets.UTF_8), versionNumber);
        // A nonzero result from the band stops the upgrade, and that code goes to the listener.
        if (result != 0) {
            mainThreadListener.onFirmwareUpgradeFailed(result);
            return;
        }
        // The size check comes after the parameters are set; an image larger than the band's free
        // memory is never sent.
        if (image.length > ClingDataManager.getInstance().getDeviceInfoContext().memoryAvailable) {
            mainThreadListener.onFirmwareSpaceNotEnough();
            return;
        }
        result = ble.cwsUpdatePeripheralFirmware(image, image.length);
        if (result != 0) {
            mainThreadListener.onFirmwareUpgradeFailed(result);
        }
    }

    /**
     * Turns the band's smart notifications on when any of the three kinds is on.
     */
    public static void setPeripheralNotification(DeviceNotification notification) {
        // Stored in the profile so that showOnBand can later check each kind on its own.
        ClingDataManager.getInstance().getUserProfile().mTagDevicePush = notification;
        ClingBleControl.getInstance().cwsSetSmartNotificationMode(
                notification.incomingcall != 0 || notification.missedcall != 0 || notification.social != 0);
    }

    /**
     * Intervals come in minutes, screen times in seconds; the hold interval is 1 or 3 seconds.
     */
    public static void setPerpheralConfiguration(DeviceConfiguration configuration) {
        ClingDataManager.getInstance().getUserProfile().mTagDeviceCFG = configuration;
        PERIPHERAL_DEVICE_CONFIG_CONTEXT device = new PERIPHERAL_DEVICE_CONFIG_CONTEXT();
        // Minutes become milliseconds; for example, 15 becomes 900000. Values above about 35791
        // minutes overflow int.
        device.PPGDayIntervalMilliSec = configuration.hrDayInterval * 60000;
        device.PPGNightIntervalMilliSec = configuration.hrNightInterval * 60000;
        device.SkinTempDayIntervalMilliSec = configuration.tempDayInterval * 60000;
        device.SkinTempNightIntervalMilliSec = configuration.tempNightInterval * 60000;
        device.bUIScreenActivateWristFlip = configuration.bActFlipWristEn != 0;
        // Any hold interval other than 1 or 3 leaves both hold flags off, even when hold
        // activation is enabled.
        device.bUIScreenActivatePressHold1s = configuration.bActHoldEn != 0 && configuration.nActHoldInterval == 1;
        device.bUIScreenActivatePressHold3s = configuration.bActHoldEn != 0 && configuration.nActHoldInterval == 3;
        device.bUIScreenTapping = configuration.bActTapEn != 0;
        device.bUINavigationTapping = configuration.bNavTapEn != 0;
        device.bUINavigationWristShaking = configuration.bNavShakeWrist != 0;
        device.bReminderOffWeekends = configuration.bWeekendAlarmDisabled != 0;
        // With idle alerts disabled, the band gets 0 minutes.
        device.idleAlertTimeInMinutes = (configuration.bIdleAlertEn != 0) ? configuration.idleAlertInterval : 0;
        device.idleAlertTimeStart = configuration.idleAlertHourStart;
        device.idleAlertTimeEnd = configuration.idleAlertHourEnd;
        device.screenOnTimeGeneral = configuration.nScreenOffNormal;
        device.screenOnTimeHeartRate = configuration.nScreenOffHR;
        device.sleepSensitivity = configuration.nSleepSensitivity;
        ClingBleControl.getInstance().cwsConfigureDevice(device);
    }

    public static void addPerpheralReminderInfo(PERIPHERAL_USER_REMINDER_CONTEXT reminder) {
        // The change is stored first; sendReminders then rebuilds the band's whole list from the
        // store.
        ClingSharedPreferenceUtil.getInstance().addReminder(reminder);
        sendReminders();
    }

    public static void removePeripheralReminderInfo(PERIPHERAL_USER_REMINDER_CONTEXT reminder) {
        ClingSharedPreferenceUtil.getInstance().deleteReminder(reminder);
        sendReminders();
    }

    public static void clearPeripheralReminderInfo() {
        ClingSharedPreferenceUtil.getInstance().clearReminders();
        sendReminders();
    }

    /**
     * The band keeps the account's stored reminders: all of them are sent each time.
     */
    private static void sendReminders() {
        ClingBleControl ble = ClingBleControl.getInstance();
        // The band's list is cleared, refilled and sent as one batch.
        ble.cwsClearUserReminders();
        Set<PERIPHERAL_USER_REMINDER_CONTEXT> reminders = ClingSharedPreferenceUtil.getInstance().getReminders(true);
        if (reminders != null) {
            int index = 0;
            for (PERIPHERAL_USER_REMINDER_CONTEXT reminder : reminders) {
                // Indexes run from 0 in the set's iteration order, so a reminder's slot on the
                // band can change between sends.
                ble.cwsSetUserReminder(reminder, index++, true);
            }
        }
        ble.cwsSendUserReminder();
    }

    /**
     * The synced minutes stored for the account between the two times (epoch seconds), gaps
     * filled with empty minutes.
     */
    public static void requestMinuteData(long startTime, long endTime) {
        // A member id of 0 or less means no profile has loaded since sign-in.
        if (ClingDataManager.getInstance().getUserProfile().mMemberId <= 0) {
            mainThreadListener.onRequestMinuteDataFailed("Not signed in");
            return;
        }
        // The query runs on the caller's thread, but the result reaches the listener later,
        // through the main-thread post.
        mainThreadListener.onRequestMinuteDataReady(ClingDatabase.getInstance().queryMinutesFilled(startTime, endTime));
    }

    private static boolean isReady() {
        ClingDataManager dataManager = ClingDataManager.getInstance();
        return dataManager.bleReady && dataManager.networkReady;
    }

    private static ClingCommunicatorService ble() {
        // Null before start, and also after start until the BLE service has bound.
        return (connections != null) ? connections.ble() : null;
    }

    private static int[] versionParts(String version) {
        String[] texts = version.split("\\.");
        int[] parts = new int[texts.length];
        for (int i = 0; i < texts.length; i++) {
            // Non-digits are dropped from each part and an empty part counts as 0; for example,
            // "v2.0b" becomes [2, 0]. A run of digits too long for int makes parseInt throw
            // NumberFormatException.
            String digits = texts[i].replaceAll("[^0-9]", "");
            parts[i] = (digits.length() > 0) ? Integer.parseInt(digits) : 0;
        }
        return parts;
    }

    /**
     * The band's link (from BaseBleService), the logout and the calls and SMS caught by
     * SystemBroadcastService.
     */
    private static final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BaseBleService.ACTION_GATT_CHARACTERISTIC_READY.equals(action)) {
                // The listener hears of the band only once its characteristics are ready, not when
                // the link first opens.
                deviceConnected = true;
                mainThreadListener.onDeviceConnected();
            } else if (BaseBleService.ACTION_GATT_DISCONNECTED.equals(action)) {
                // Only the first disconnect after a connect is reported.
                if (deviceConnected) {
                    deviceConnected = false;
                    mainThreadListener.onDeviceDisconnected();
                }
            } else if (ClingNetWorkService.ACTION_LOGOUT.equals(action)) {
                // Logout clears the stored login state and tokens; the app gets no event for it
                // here.
                ClingSharedPreferenceUtil.getInstance().setLoggedIn(false);
                ClingSharedPreferenceUtil.getInstance().setAccessToken(null);
                ClingDataManager.getInstance().deviceToken = null;
            } else {
                // Only the incoming-call, missed-call and SMS actions remain in the filter, so
                // they reach this branch.
                showOnBand(action);
            }
        }
    };

    /**
     * Shows the latest call or SMS on the connected band when the user has that kind of
     * notification on.
     */
    private static void showOnBand(String action) {
        ClingCallSmsModel model = ClingDataManager.getInstance().getCallSmsModel();
        DeviceNotification push = ClingDataManager.getInstance().getUserProfile().mTagDevicePush;
        boolean wanted = (SystemBroadcastService.ACTION_SMS.equals(action) && push.social != 0)
                || (SystemBroadcastService.ACTION_INCOMING_CALL.equals(action) && push.incomingcall != 0)
                || (SystemBroadcastService.ACTION_MISSED_CALL.equals(action) && push.missedcall != 0);
        // Nothing is sent unless a band is connected, the user enabled that kind, and a call or
        // SMS record exists.
        if (deviceConnected && wanted && model != null) {
            ClingBleControl.getInstance().cwsTrySmartNotificationWithContent(true, model.mnType, 0, 0,
                    model.mstrNameOrPhoneNo, model.mstrText);
        }
    }

    private static void readyIfBoth() {
        // Each binding callback calls this, so whichever service connects second fires
        // onClingSdkReady; a service that rebinds later fires it again.
        if (isReady()) {
            mainThreadListener.onClingSdkReady();
        }
    }

    /**
     * Holds ClingBaseService's two service connections for the SDK.
     */
    private static final class SdkConnections extends ClingBaseService {

        void bind(Context context) {
            // BIND_AUTO_CREATE creates each service if needed; ClingBaseService's connections then
            // call the four callbacks below.
            context.bindService(new Intent(context, ClingCommunicatorService.class), bleServiceConnection, Context.BIND_AUTO_CREATE);
            context.bindService(new Intent(context, ClingNetWorkService.class), networkServiceConnection, Context.BIND_AUTO_CREATE);
        }

        void unbind(Context context) {
            context.unbindService(bleServiceConnection);
            context.unbindService(networkServiceConnection);
        }

        ClingCommunicatorService ble() {
            return communicatorService;
        }

        @Override
        protected void onBleConnected() {
            // The service gets the proxy rather than the app's listener, so its events are posted
            // to the main thread too and reach whichever listener is current.
            communicatorService.setSdkListener(mainThreadListener);
            // This may be null if no screen has been resumed yet; onResume supplies it later.
            communicatorService.setContext(foregroundContext);
            ClingDataManager.getInstance().bleReady = true;
            readyIfBoth();
        }

        @Override
        protected void onBleDisconnected() {
            // The app gets no event for this; isReady turns false until the service binds again.
            ClingDataManager.getInstance().bleReady = false;
        }

        @Override
        protected void onNetworkConnected() {
            // A fresh client is created on each network connection, replacing the previous one.
            apiClient = new SdkApiClient(networkService);
            ClingDataManager.getInstance().networkReady = true;
            readyIfBoth();
        }

        @Override
        protected void onNetworkDisconnected() {
            ClingDataManager.getInstance().networkReady = false;
        }
    }

    /**
     * Runs sign-up and sign-in through ApiClient's own chain (request token, access token,
     * profile) and tells the app how each request ended.
     */
    private static final class SdkApiClient extends ApiClient {

        SdkApiClient(ClingNetWorkService service) {
            super(service);
        }

        boolean signUp(String userName, String password) {
            return signUp(userName, password, null, defaultCallback);
        }

        void signIn(String userName, String password) {
            signIn(userName, password, defaultCallback);
        }

        @Override
        protected void addRequest(final Request request) {
            // Every request ApiClient queues passes through here, including the intermediate token
            // steps of the sign-in chain.
            final ResponseCallback callback = request.callback;
            request.setCallback(new ResponseCallback() {
                @Override
                @Deprecated
                public void onMessage(String msg1, String msg2) {
                }

                @Override
                public boolean onJsonResponse(String url, HashMap<String, Object> response) {
                    if (callback != null) {
                        // The original callback runs first, so ApiClient's own chain can carry on
                        // before the app is told.
                        callback.onJsonResponse(url, response);
                    }
                    // Every successful request is dispatched, but requestSucceeded acts only on
                    // three names; the response's "data" entry is taken as its map.
                    requestSucceeded(request.name, (Map<String, Object>) response.get("data"));
                    return true;
                }

                @Override
                public boolean onRawResponse(String url, HttpResponse response) {
                    // With no original callback, the raw response counts as unhandled.
                    return callback != null && callback.onRawResponse(url, response);
                }

                @Override
                public void onSuccess(Request request, Object status) {
                    if (callback != null) {
                        callback.onSuccess(request, status);
                    }
                }

                @Override
                public void onFailure(Request failed, Object error) {
                    if (callback != null) {
                        callback.onFailure(failed, error);
                    }
                    // A null error reaches the listener as the text "null".
                    requestFailed(failed.name, String.valueOf(error));
                }
            });
            super.addRequest(request);
        }
    }

    private static void requestSucceeded(String name, Map<String, Object> data) {
        ClingDataManager dataManager = ClingDataManager.getInstance();
        if ("getUserProfile".equals(name)) {
            UserProfileModel profile = dataManager.getUserProfile();
            profile.setProfileWithMap(data);
            // The database reset is posted before the two events below, and the same handler runs
            // posts in order, so the tables are fresh before the app sees the login.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // the minute tables are the member's own; the band's minutes are stored on this thread
                    ClingDatabase.getInstance().close();
                    // The instance is fetched again after the reset rather than reusing the closed
                    // one.
                    ClingDatabase.getInstance().resetDatabase();
                    ClingDatabase database = ClingDatabase.getInstance();
                    database.createTables(database.getWritableDatabase());
                }
            });
            mainThreadListener.onGetUserProfileSucceeded(profile);
            mainThreadListener.onLoginSucceeded();
        } else if ("signOutRequest".equals(name)) {
            mainThreadListener.onLogoutSucceeded();
        } else if ("getLatestVersion".equals(name)) {
            // firmwareChecked records that the cloud answered, whatever version it named.
            dataManager.firmwareUpgrade = new FirmwareUpgradeModel(data);
            dataManager.firmwareChecked = true;
            mainThreadListener.onFirmwareInfoReceived(dataManager.firmwareUpgrade.strVer);
        }
    }

    private static void requestFailed(String name, String message) {
        if ("signOutRequest".equals(name)) {
            mainThreadListener.onLogoutFailed(message);
        } else if ("getLatestVersion".equals(name)) {
            mainThreadListener.onFirmwareInfoFailed(message);
        } else {
            mainThreadListener.onLoginFailed(message);
        }
    }
}
