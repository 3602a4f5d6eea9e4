/*
 * Robolectric tests that drive the Cling SDK through ClingActor the way the app's screens do,
 * against ClingCloudServer and PulseBand. setUp enables Bluetooth, saves a profile with a
 * password, starts the cloud, builds ClingActor on a Screen that is both its context and its
 * listener, then waits for the SDK to report ready. Screen records every callback by name with its
 * argument as text, and it keeps sync progress, minutes and found devices aside for the checks.
 * Tests clear the recording between steps so that an earlier event cannot satisfy a later wait.
 * tearDown stops the devices and runs what is queued on the main looper before it stops the cloud.
 */
package com.tortavia.clingsdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.evlelor.common.ClingActor;
import com.evlelor.common.ClingEventListener;
import com.evlelor.main.EvlelorApplication;
import com.evlelor.model.UserProfileModel;
import com.tortavia.clingsdk.bleservice.BluetoothDeviceInfo;
import com.tortavia.clingsdk.devicemodel.PERIPHERAL_DEVICE_INFO_CONTEXT;
import com.tortavia.clingsdk.model.MinuteData;
import com.tortavia.clingsdk.model.UserProfile;
import com.tortavia.clingsdk.stubs.ClingCloudServer;
import com.tortavia.clingsdk.stubs.PulseBand;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static com.evlelor.main.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's jobs driven through ClingActor as the app's screens call it, against the Cling cloud
 * and the Pulse band stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ClingActorTest {
    private Application app;
    private ClingCloudServer cloud;
    private Screen screen;
    private ClingActor actor;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The adapter is enabled so the SDK's scans can run.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        UserProfileModel user = new UserProfileModel();
        user.setEmail("finn@example.com");
        user.setPassword("secret1");
        ((EvlelorApplication) app).getDbhelper().insertUserProfile(user);	// the account's password is the user's
        // Started before the SDK is initialised.
        cloud = ClingCloudServer.forApp(app);
        cloud.start();
        screen = new Screen(app);
        actor = new ClingActor(screen);
        // The method name is used as declared; readiness is then polled through the actor's
        // mbClingSdkReady flag.
        actor.intializatioClingSDK();
        waitFor("sdk ready", () -> actor.mbClingSdkReady);
    }

    @After
    public void tearDown() {
        try {
            actor.pauseAndStopClingDevices();
            // Runs the callbacks posted by the shutdown while the Screen can still record them.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // In finally, so the cloud stops even when the device shutdown throws.
            cloud.stop();
        }
    }

    @Test
    public void aWrongPasswordFails() {
        String email = "cleo_evleLorPulse@example.com";
        // The account is made straight through ClingSdk with a password other than the stored
        // profile's, while the actor's sign-in takes only the email.
        ClingSdk.signUp(email, "another password");
        waitFor("sign-up", () -> screen.has("onLoginSucceeded"));
        // Drops the sign-up's onLoginSucceeded, which would otherwise satisfy the sign-in wait at
        // once.
        screen.clear();
        actor.signInSDK(email);
        // Waits for either outcome, so a wrong success fails the assert below and does not end in
        // a timeout.
        waitFor("sign-in", () -> screen.has("onLoginFailed") || screen.has("onLoginSucceeded"));
        // Throws IndexOutOfBoundsException if onLoginFailed was never recorded, because
        // lastIndexOf gives -1.
        assertEquals("Incorrect Password", screen.last("onLoginFailed"));
    }

    @Test
    public void syncDeliversTheBandsMinutes() {
        String email = "finn_evleLorPulse@example.com";
        signUpAndPair(email);
        // The sync that follows pairing must reach progress 1.0 before minutes are added.
        waitFor("first sync", () -> screen.progress.contains(1.0f));
        // The start of the minute 20 minutes ago, in seconds: at 1,000,000,000,123 ms this gives
        // 1,000,000,000 s, 16,666,666 min, minus 20 is 16,666,646, times 60 is 999,998,760.
        long start = (System.currentTimeMillis() / 1000 / 60 - 20) * 60;
        for (int i = 0; i < 3; i++) {
            // Three minutes, at start, start + 60 and start + 120 seconds.
            PulseBand.addMinutes(new MinuteData(start + i * 60, 50, 10, 40, 0, 0, 4, 34.0, 80, 1, 1, 0, 0));
        }
        // Clears the first sync's progress and events so that only the second sync is counted.
        screen.clear();
        // as HomeActivity syncs a connected band: let it go, sign in again, scan
        actor.disconnectDevice(true);
        actor.signInSDK(email);
        waitFor("sign-in", () -> screen.has("onLoginSucceeded"));
        actor.startScanClingDevices();
        waitFor("sync", () -> screen.progress.contains(1.0f));
        // Exactly the three added minutes arrive, the last at start + 120.
        assertEquals(3, screen.minutes.size());
        assertEquals(start + 120, screen.minutes.get(2).getMinuteTimeStamp());
        assertEquals(1.0f, screen.progress.get(screen.progress.size() - 1), 0f);
        // The band holds no minutes once they have been synced.
        assertEquals(0, PulseBand.getStoredMinuteCount());
    }

    /**
     * Signs up, scans until the band is found, stops the scan, clears any registration, then
     * registers the first found device and waits until it is connected and the account is bonded.
     */
    private void signUpAndPair(String email) {
        actor.signupSDK(email);
        waitFor("sign-up", () -> screen.has("onLoginSucceeded"));
        PulseBand.bringIntoRange();
        actor.startScanClingDevices();
        // found is set only by scanUpdatedData, so it stays null until the first scan result.
        waitFor("scan", () -> screen.found != null && !screen.found.isEmpty());
        actor.stopScanClingDevices();
        actor.deregisterDevice();
        actor.registerClingDevices(screen.found.get(0).getmBleDevice());
        waitFor("connected", () -> screen.has("onDeviceConnected"));
        // The bond check is polled as the wait's condition.
        waitFor("bonded", actor::checkIsAccountBondWithCling);
    }

    /** A screen as ClingActor wants its context: it records each event, all on the main thread. */
    static class Screen extends ContextWrapper implements ClingEventListener {
        /**
         * names and args are parallel: entry i of args is the text of the argument that came with
         * entry i of names.
         */
        final List<String> names = new ArrayList<>();
        final List<String> args = new ArrayList<>();
        final List<MinuteData> minutes = new ArrayList<>();
        final List<Float> progress = new ArrayList<>();
        /**
         * Holds the SDK's own list as passed to scanUpdatedData; it is not copied.
         */
        List<BluetoothDeviceInfo> found;

        Screen(Context base) {
            super(base);
        }

        void record(String name, Object arg) {
            // Throws in the thread that made the callback, so an off-main-thread event fails
            // there.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new AssertionError(name + " not on the main thread");
            }
            names.add(name);
            // String.valueOf turns a null argument into the text "null".
            args.add(String.valueOf(arg));
        }

        boolean has(String name) {
            return names.contains(name);
        }

        String last(String name) {
            // The argument of the latest event with that name.
            return args.get(names.lastIndexOf(name));
        }

        void clear() {
            names.clear();
            args.clear();
            minutes.clear();
            progress.clear();
        }

        /**
         * Keeps the device list for signUpAndPair and records only its size.
         */
        public void scanUpdatedData(ArrayList<BluetoothDeviceInfo> devices) { found = devices; record("scanUpdatedData", devices.size()); }
        public void onDeregisterDeviceFailed(String s) { record("onDeregisterDeviceFailed", s); }
        public void onDeregisterDeviceFinished() { record("onDeregisterDeviceFinished", null); }
        public void onDeviceConnected() { record("onDeviceConnected", null); }
        public void onDeviceDisconnected() { record("onDeviceDisconnected", null); }
        public void onLoginFailed(String s) { record("onLoginFailed", s); }
        public void onLoginSucceeded() { record("onLoginSucceeded", null); }
        public void onLogoutFailed(String s) { record("onLogoutFailed", s); }
        public void onLogoutSucceeded() { record("onLogoutSucceeded", null); }
        public void onRegisterDeviceFailed(String s) { record("onRegisterDeviceFailed", s); }
        public void onRequestMinuteDataFailed(String s) { record("onRequestMinuteDataFailed", s); }
        public void onRequestMinuteDataReady(ArrayList<MinuteData> list) { record("onRequestMinuteDataReady", list); }
        public void onGetUserProfileFailed(String s) { record("onGetUserProfileFailed", s); }
        /**
         * Records only the profile's member id.
         */
        public void onGetUserProfileSucceeded(UserProfile p) { record("onGetUserProfileSucceeded", p.mMemberId); }
        public void onDataSyncedFromDevice() { record("onDataSyncedFromDevice", null); }
        /**
         * Progress values are also kept as floats, so tests can look for 1.0 and read the last
         * one.
         */
        public void onDataSyncingProgress(float p) { progress.add(p); record("onDataSyncingProgress", p); }
        public void onDataSyncingMinuteData(MinuteData m) { minutes.add(m); record("onDataSyncingMinuteData", m); }
        public void onSetUserProfileFailed(String s) { record("onSetUserProfileFailed", s); }
        public void onSetUserProfileSucceeded() { record("onSetUserProfileSucceeded", null); }
        public void onClingSdkReady() { record("onClingSdkReady", null); }
        public void onGotSosMessage() { record("onGotSosMessage", null); }
        public void onDeviceInfoReceived(PERIPHERAL_DEVICE_INFO_CONTEXT i) { record("onDeviceInfoReceived", i); }
        public void onFirmwareInfoReceived(String s) { record("onFirmwareInfoReceived", s); }
        public void onFirmwareInfoFailed(String s) { record("onFirmwareInfoFailed", s); }
        public void onFirmwareUpgradeProgress(double p) { record("onFirmwareUpgradeProgress", p); }
        public void onFirmwareDownloadProgress(long n) { record("onFirmwareDownloadProgress", n); }
        public void onFirmwareUpgradeSucceeded() { record("onFirmwareUpgradeSucceeded", null); }
        public void onFirmwareUpgradeFailed(int code) { record("onFirmwareUpgradeFailed", code); }
        public void onFirmwareSpaceNotEnough() { record("onFirmwareSpaceNotEnough", null); }
        public void onFirmwareDownloadFailed(String s) { record("onFirmwareDownloadFailed", s); }
        public void onFirmwareDownloadSucceeded() { record("onFirmwareDownloadSucceeded", null); }
    }
}
