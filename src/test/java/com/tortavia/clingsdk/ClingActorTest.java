package com.tortavia.clingsdk;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import com.evlelor.common.ClingActor;
import com.evlelor.common.ClingEventListener;
import com.evlelor.main.R;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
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
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        cloud = ClingCloudServer.forApp(app);
        cloud.start();
        screen = new Screen(app);
        actor = new ClingActor(screen);
        actor.intializatioClingSDK();
        waitFor("sdk ready", () -> actor.mbClingSdkReady);
    }

    @After
    public void tearDown() {
        try {
            actor.pauseAndStopClingDevices();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            cloud.stop();
        }
    }

    @Test
    public void signUpThenSignIn() {
        String email = "anna_evleLorPulse@example.com";
        actor.signupSDK(email);
        waitFor("sign-up", () -> screen.has("onLoginSucceeded"));
        assertTrue(cloud.isSignedIn(email));
        screen.clear();
        actor.signInSDK(email);
        waitFor("sign-in", () -> screen.has("onLoginSucceeded"));
    }

    @Test
    public void aSecondSignUpIsToldUsernameAlreadyExists() {
        String email = "bert_evleLorPulse@example.com";
        actor.signupSDK(email);
        waitFor("sign-up", () -> screen.has("onLoginSucceeded"));
        actor.signupSDK(email);
        waitFor("second sign-up", () -> screen.has("onLoginFailed"));
        assertTrue(screen.last("onLoginFailed").contains("Username Already Exists"));
    }

    @Test
    public void aWrongPasswordFails() {
        String email = "cleo_evleLorPulse@example.com";
        ClingSdk.signUp(email, "another password");
        waitFor("sign-up", () -> screen.has("onLoginSucceeded"));
        screen.clear();
        actor.signInSDK(email);
        waitFor("sign-in", () -> screen.has("onLoginFailed") || screen.has("onLoginSucceeded"));
        assertEquals("Incorrect Password", screen.last("onLoginFailed"));
    }

    @Test
    public void scanRegisterAndBond() {
        signUpAndPair("dana_evleLorPulse@example.com");
        assertTrue(actor.mbDeviceConnected);
        assertTrue(actor.checkIsAccountBondWithCling());
        assertEquals(cloud.getUserId("dana_evleLorPulse@example.com"), PulseBand.getBondUserId());
        waitFor("device info", () -> screen.has("onDeviceInfoReceived"));
        assertEquals(PulseBand.getClingId(), prefs().getString(app.getString(R.string.strClingId), ""));
    }

    @Test
    public void aBandBoundToAnotherAccountFailsToRegister() {
        actor.signupSDK("emma_evleLorPulse@example.com");
        waitFor("sign-up", () -> screen.has("onLoginSucceeded"));
        PulseBand.bindTo(77, "C0DE");
        PulseBand.bringIntoRange();
        actor.startScanClingDevices();
        waitFor("scan", () -> screen.found != null && !screen.found.isEmpty());
        actor.stopScanClingDevices();
        actor.deregisterDevice();
        actor.registerClingDevices(screen.found.get(0).getmBleDevice());
        waitFor("register", () -> screen.has("onRegisterDeviceFailed"));
        assertFalse(actor.checkIsAccountBondWithCling());
        assertEquals(77, PulseBand.getBondUserId());
    }

    @Test
    public void syncDeliversTheBandsMinutes() {
        String email = "finn_evleLorPulse@example.com";
        signUpAndPair(email);
        waitFor("first sync", () -> screen.progress.contains(1.0f));
        long start = (System.currentTimeMillis() / 1000 / 60 - 20) * 60;
        for (int i = 0; i < 3; i++) {
            PulseBand.addMinutes(new MinuteData(start + i * 60, 50, 10, 40, 0, 0, 4, 34.0, 80, 1, 1, 0, 0));
        }
        screen.clear();
        // as HomeActivity syncs a connected band: let it go, sign in again, scan
        actor.disconnectDevice(true);
        actor.signInSDK(email);
        waitFor("sign-in", () -> screen.has("onLoginSucceeded"));
        actor.startScanClingDevices();
        waitFor("sync", () -> screen.progress.contains(1.0f));
        assertEquals(3, screen.minutes.size());
        assertEquals(start + 120, screen.minutes.get(2).getMinuteTimeStamp());
        assertEquals(1.0f, screen.progress.get(screen.progress.size() - 1), 0f);
        assertEquals(0, PulseBand.getStoredMinuteCount());
    }

    @Test
    public void firmwareVersionCheckAndUpgrade() {
        signUpAndPair("gabi_evleLorPulse@example.com");
        waitFor("device info", () -> screen.has("onDeviceInfoReceived"));
        String installed = prefs().getString(app.getString(R.string.strFirmwareVersion), "");
        assertEquals("1.0.0", installed);
        actor.requestFirmwareUpgradeInfo();
        waitFor("latest version", () -> screen.has("onFirmwareInfoReceived"));
        assertTrue(actor.isNewFirmwareAvailable(installed, screen.last("onFirmwareInfoReceived")));
        actor.upgradeFirmWare(installed);
        waitFor("upgrade", () -> screen.has("onFirmwareUpgradeSucceeded") || screen.has("onFirmwareUpgradeFailed"));
        assertTrue(screen.has("onFirmwareUpgradeSucceeded"));
        assertEquals("1.1.0", PulseBand.getSoftwareVersion());
    }

    @Test
    public void noNewerFirmware() {
        PulseBand.setSoftwareVersion("1.1.0");
        signUpAndPair("hans_evleLorPulse@example.com");
        waitFor("device info", () -> screen.has("onDeviceInfoReceived"));
        actor.requestFirmwareUpgradeInfo();
        waitFor("latest version", () -> screen.has("onFirmwareInfoReceived"));
        String installed = prefs().getString(app.getString(R.string.strFirmwareVersion), "");
        assertFalse(actor.isNewFirmwareAvailable(installed, screen.last("onFirmwareInfoReceived")));
    }

    private void signUpAndPair(String email) {
        actor.signupSDK(email);
        waitFor("sign-up", () -> screen.has("onLoginSucceeded"));
        PulseBand.bringIntoRange();
        actor.startScanClingDevices();
        waitFor("scan", () -> screen.found != null && !screen.found.isEmpty());
        actor.stopScanClingDevices();
        actor.deregisterDevice();
        actor.registerClingDevices(screen.found.get(0).getmBleDevice());
        waitFor("connected", () -> screen.has("onDeviceConnected"));
        waitFor("bonded", actor::checkIsAccountBondWithCling);
    }

    private android.content.SharedPreferences prefs() {
        return app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A screen as ClingActor wants its context: it records each event, all on the main thread. */
    static class Screen extends ContextWrapper implements ClingEventListener {
        final List<String> names = new ArrayList<>();
        final List<String> args = new ArrayList<>();
        final List<MinuteData> minutes = new ArrayList<>();
        final List<Float> progress = new ArrayList<>();
        List<BluetoothDeviceInfo> found;

        Screen(Context base) {
            super(base);
        }

        void record(String name, Object arg) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new AssertionError(name + " not on the main thread");
            }
            names.add(name);
            args.add(String.valueOf(arg));
        }

        boolean has(String name) {
            return names.contains(name);
        }

        String last(String name) {
            return args.get(names.lastIndexOf(name));
        }

        void clear() {
            names.clear();
            args.clear();
            minutes.clear();
            progress.clear();
        }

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
        public void onGetUserProfileSucceeded(UserProfile p) { record("onGetUserProfileSucceeded", p.mMemberId); }
        public void onDataSyncedFromDevice() { record("onDataSyncedFromDevice", null); }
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
