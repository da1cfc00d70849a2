/*
 * Tests AppActivity as a running host through script events and static calls. Covered areas are
 * device identity, battery temperature, clipboard, vibration, orientation, keyboard height,
 * permissions and microphone streaming. Each test gets an activity started by HostedTest and feeds
 * it script events with send. It reads the replies through dispatched and lastGame, which parse
 * what reached the script log. Some tests change process-wide state such as Build fields, the
 * default Locale and AppActivity.instance. The permission tests rely on the request codes that
 * AppActivity uses for each kind of request.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ViewGroup;

import com.cocos.service.SDKWrapper;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest extends HostedTest {

    @Test
    public void lifecycleReachesSdkWrapperAndDestroyRemovesEverything() throws Exception {
        // The activity from @Before is destroyed first, so that the next start happens while
        // SDKWrapper.shared is mocked. The @After stop later skips the destroy because the
        // activity is already destroyed.
        stop();
        // Closing the static mock at the end of the try block restores the real SDKWrapper.shared
        // for the restart further down.
        try (MockedStatic<SDKWrapper> shared = mockStatic(SDKWrapper.class)) {
            SDKWrapper wrapper = mock(SDKWrapper.class);
            shared.when(SDKWrapper::shared).thenReturn(wrapper);
            start();
            verify(wrapper).init(activity);
            verify(wrapper).onStart();
            verify(wrapper).onResume();
            // The activity is destroyed inside the mock's scope so that onPause and onStop reach
            // the mocked wrapper and can be verified.
            controller.pause().stop().destroy();
            verify(wrapper).onPause();
            verify(wrapper).onStop();
        }
        send("uuid", "");
        // After destroy the microphone start must not ask for anything. The last request stays
        // 101, the storage request that Host.start answers, rather than the 47802 request seen in
        // micStreamsBase64UntilStop.
        send("MICROPHONE_HELPER_START_RECORDING", "");
        assertTrue(dispatched("uuid").isEmpty());
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        // No receiver for battery broadcasts may remain registered once the activity is destroyed.
        for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            assertFalse(receiver.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED));

        // A second start in the same test: each event must still get exactly one reply. A count of
        // 2 would mean the destroyed activity's listener was still answering.
        start();
        send("uuid", "");
        send("osVersion", "");
        assertEquals(1, dispatched("uuid").size());
        assertEquals(1, dispatched("osVersion").size());
    }

    @Test
    public void uuidIsNewEachTime() {
        send("uuid", "");
        send("uuid", "");
        List<String> uuids = dispatched("uuid");
        assertEquals(2, uuids.size());
        assertNotEquals(uuids.get(0), uuids.get(1));
        // The pattern checks only length and character set: 36 characters, that is 32 hex digits
        // plus 4 hyphens.
        assertTrue(AppActivity.makeUUID().matches("[0-9a-f-]{36}"));
        assertNotEquals(AppActivity.makeUUID(), AppActivity.makeUUID());
    }

    @Test
    public void androidIdUnderEachEventName() {
        send("androidid", "");
        // No ANDROID_ID is set yet, so the reply is an empty string rather than a missing reply.
        assertEquals(List.of(""), dispatched("androidid"));
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        send("androidid", "");
        send("identification", "");
        // Index 1 is the reply sent after the ID was stored. Index 0 is the empty reply from the
        // first send.
        assertEquals("a1b2c3", dispatched("androidid").get(1));
        assertEquals(List.of("a1b2c3"), dispatched("identification"));
    }

    @Test
    public void deviceModelAndOsVersion() {
        send("deviceModel", "");
        send("osVersion", "");
        assertEquals(List.of(Build.MODEL), dispatched("deviceModel"));
        // The OS version is expected as the decimal SDK level that Robolectric runs this test
        // under, both for the event and for the direct call.
        assertEquals(List.of("35"), dispatched("osVersion"));
        assertEquals(Build.MODEL, AppActivity.getDeviceModel());
        assertEquals("35", AppActivity.getOSVersion());
    }

    @Test
    public void macAddressFromWifiManagerForEventAndCall() {
        // WifiInfo has no public constructor, so Shadow.newInstanceOf creates one and its shadow
        // is given the address. The WifiManager taken from the application context then returns it
        // as the connection info.
        WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
        ((ShadowWifiInfo) Shadow.extract(info)).setMacAddress("02:11:22:33:44:55");
        shadowOf((WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        send("macAddress", "");
        assertEquals(List.of("02:11:22:33:44:55"), dispatched("macAddress"));
        assertEquals("02:11:22:33:44:55", AppActivity.getMacAddress());
    }

    @Test
    public void imeiIsAlwaysEmpty() {
        send("imei_meid", "");
        // No permission or telephony state is set up, and the expected reply is still exactly one
        // empty string.
        assertEquals(List.of(""), dispatched("imei_meid"));
    }

    @Test
    public void emulatorOnlyWhenAnAbiNamesX86() {
        // CPU_ABI is a static field of Build, overwritten through reflection. arm64-v8a must not
        // count as an emulator and x86_64 must.
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "arm64-v8a");
        assertFalse(AppActivity.isEmulator());
        ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86_64");
        assertTrue(AppActivity.isEmulator());
        // An unknown system property reads back as an empty string, not null.
        assertEquals("", AppActivity.getSystemProperty("no.such.property"));
    }

    @Test
    public void temperatureFromBatteryBroadcast() {
        // Before any battery broadcast the value is -1.0, meaning no reading yet.
        assertEquals(-1.0f, AppActivity.getDeviceTemperature(), 0);
        // EXTRA_TEMPERATURE is in tenths of a degree, so 315 must read back as 31.5.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 315));
        // The broadcast reaches the receiver only when the main looper runs its queued work.
        ShadowLooper.idleMainLooper();
        assertEquals(31.5f, AppActivity.getDeviceTemperature(), 0);
        // A broadcast without the temperature extra must keep the previous 31.5 rather than
        // overwrite it with a default.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        ShadowLooper.idleMainLooper();
        assertEquals(31.5f, AppActivity.getDeviceTemperature(), 0);
    }

    @Test
    public void clipboardCopyReachesScriptAndReadsBack() throws Exception {
        assertTrue(AppActivity.copyToClipboard("room 42"));
        // The script event about the copy is posted, so the looper is idled before the clipboard
        // and the event are read.
        ShadowLooper.idleMainLooper();
        assertEquals("room 42", AppActivity.getClipboardText());
        // The whole string is compared, so key order type, status, result and an empty result are
        // all part of the expected reply.
        assertEquals("{\"type\":\"copyToClipboard\",\"status\":\"success\",\"result\":\"\"}", lastGame().toString());
    }

    @Test
    public void vibrationRunsForGivenMilliseconds() {
        AppActivity.playVibration(250);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The shadow vibrator records the duration, so 250 ms must be passed through unchanged.
        assertEquals(250, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void orientationChangesAndIsNotSetAgainWhenEqual() {
        AppActivity.setRequestedOrientationPortrait();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        AppActivity.setRequestedOrientationSensorLandscape();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        AppActivity.setRequestedOrientationFullSensor();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, activity.getRequestedOrientation());

        // The spy reports portrait as the current orientation, while AppActivity.instance is
        // pointed at it so that the static setters act on the spy.
        AppActivity spy = spy(activity);
        AppActivity.instance = spy;
        doReturn(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT).when(spy).getRequestedOrientation();
        AppActivity.setRequestedOrientationPortrait();
        AppActivity.setRequestedOrientationSensorLandscape();
        // Asking for portrait while already portrait must make no call. Asking for sensor
        // landscape makes one, so exactly one setRequestedOrientation is expected.
        verify(spy, times(1)).setRequestedOrientation(anyInt());
        AppActivity.instance = activity;
    }

    @Test
    public void keyboardHeightWithDotDecimals() {
        Locale locale = Locale.getDefault();
        // In the German locale the decimal separator is a comma, so a locale-dependent format
        // would fail the dot in the pattern below.
        Locale.setDefault(Locale.GERMANY);
        try {
            ViewGroup content = activity.findViewById(android.R.id.content);
            // Dispatching a global layout on the content view's first child triggers the keyboard
            // height measurement and its script call.
            content.getChildAt(0).getViewTreeObserver().dispatchOnGlobalLayout();
            List<String> script = Host.script();
            // The third argument must use a dot and exactly six decimals, for example 0.000000.
            // The second argument may be negative.
            assertTrue(script.get(script.size() - 1).matches(".*VirtualKeyboardAdjustPan\\.onKeyboardHeight\\(\\d+, -?\\d+, \\d+\\.\\d{6}\\);}"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void checkPermissionMapsNames() {
        assertEquals("DENIED", AppActivity.checkPermission("microphone"));
        assertEquals("DENIED", AppActivity.checkPermission("camera"));
        // externalStorage is expected to be GRANTED although nothing granted it and Host.start
        // answered the storage request with a denial. microphone and camera, by contrast, follow
        // the grants made below.
        assertEquals("GRANTED", AppActivity.checkPermission("externalStorage"));
        // An unknown name maps to DENIED and stays so even after other permissions are granted.
        assertEquals("DENIED", AppActivity.checkPermission("contacts"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        assertEquals("GRANTED", AppActivity.checkPermission("microphone"));
        assertEquals("GRANTED", AppActivity.checkPermission("camera"));
        assertEquals("DENIED", AppActivity.checkPermission("contacts"));
    }

    /**
     * Checks that the last request used the given code, delivers the system's answer through
     * Host.answer, and returns the script event that follows. That event must be of type
     * onPermissionsChanged.
     */
    private JSONObject answer(int code, String permission, int result) throws Exception {
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        Host.answer(activity, code, permission, result);
        JSONObject event = lastGame();
        assertEquals("onPermissionsChanged", event.getString("type"));
        return event;
    }

    @Test
    public void permissionRequestsReachScript() throws Exception {
        AppActivity.requestCameraPermission();
        // The request is posted, so the looper runs it before the request code can be checked.
        ShadowLooper.idleMainLooper();
        // A camera request uses code 1011. When granted, it reports permission.Camera with GRANTED
        // and shows a toast.
        JSONObject event = answer(1011, Manifest.permission.CAMERA, PackageManager.PERMISSION_GRANTED);
        assertEquals("permission.Camera", event.getString("permission"));
        assertEquals("GRANTED", event.getString("result"));
        assertEquals("可以開心拍照上傳自己的頭像啦！", ShadowToast.getTextOfLatestToast());

        AppActivity.requestMicPermission();
        ShadowLooper.idleMainLooper();
        // The rationale flag is set before the denial is delivered, so the microphone path is
        // tested with rationale available. It must still report DENIED.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        event = answer(1010, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_DENIED);
        assertEquals("permission.RECORD_AUDIO", event.getString("permission"));
        assertEquals("DENIED", event.getString("result"));

        AppActivity.requestStoragePermission();
        ShadowLooper.idleMainLooper();
        assertEquals("DENIED", answer(1012, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED).getString("result"));

        // With camera already granted, no new request is made. The reply is GRANTED straight away,
        // so lastGame is read instead of calling answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppActivity.requestCameraPermission();
        ShadowLooper.idleMainLooper();
        assertEquals("GRANTED", lastGame().getString("result"));
    }

    @Test
    public void rationaleDialogAndRefusedAsk() throws Exception {
        // With a rationale to show, the camera request first opens a dialog instead of asking the
        // system.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        AppActivity.requestCameraPermission();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("DENIED", lastGame().getString("result"));
        // Pressing the negative button reports DENIED without any request: the last request code
        // is still Host.start's 101.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);

        AppActivity.requestCameraPermission();
        ShadowLooper.idleMainLooper();
        // The positive button goes on to the system request with code 1011.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Clearing the rationale flag before the denial makes it look like a permanent refusal. A
        // second dialog then offers the app settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        answer(1011, Manifest.permission.CAMERA, PackageManager.PERMISSION_DENIED);
        assertEquals("DENIED", lastGame().getString("result"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button of that dialog opens the app's details screen for a result,
        // addressed by a package: URI.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.igs.starparty.aos", settings.getData().toString());
    }

    @Test
    public void micAvailabilityNeedsPermission() {
        // Without RECORD_AUDIO the microphone counts as unavailable. Granting it is the only
        // change made before it counts as available.
        assertFalse(AppActivity.validateMicAvailability());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(AppActivity.validateMicAvailability());
    }

    /**
     * Recording runs on another thread, so this polls for at most 100 × 50 ms = 5 s until the
     * first audio notification appears. It returns whatever has arrived by then, possibly nothing.
     */
    private List<String> chunks() throws InterruptedException {
        for (int i = 0; i < 100 && dispatched("MICROPHONE_HELPER_AUDIO_DATA_NOTIFY").isEmpty(); i++) Thread.sleep(50);
        return dispatched("MICROPHONE_HELPER_AUDIO_DATA_NOTIFY");
    }

    @Test
    public void micStreamsBase64UntilStop() throws Exception {
        // The microphone fills each read at its own pace.
        java.util.Set<Thread> readers = java.util.concurrent.ConcurrentHashMap.newKeySet();
        // Each read sleeps 20 ms and fills the buffer with 7s. It records the calling thread, so
        // the test can count how many reader threads ever ran.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                readers.add(Thread.currentThread());
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                java.util.Arrays.fill(data, offset, offset + size, (byte) 7);
                return size;
            }
        });
        send("MICROPHONE_HELPER_START_RECORDING", "");
        // Starting without RECORD_AUDIO only asks for it, with code 47802. No audio is sent before
        // the answer.
        assertEquals(47802, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(dispatched("MICROPHONE_HELPER_AUDIO_DATA_NOTIFY").isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host.answer(activity, 47802, Manifest.permission.RECORD_AUDIO, PackageManager.PERMISSION_GRANTED);
        List<String> chunks = chunks();
        assertFalse(chunks.isEmpty());
        // Each chunk carries audioData as Base64 text, checked only by its character set.
        assertTrue(new JSONObject(chunks.get(0)).getString("audioData").matches("[A-Za-z0-9+/=]+"));
        // A second start while recording must not start another reader: exactly one thread may
        // appear in readers.
        send("MICROPHONE_HELPER_START_RECORDING", "");
        Thread.sleep(200);
        assertEquals(1, readers.size());
        send("MICROPHONE_HELPER_STOP_RECORDING", "");
        // A second stop must be harmless.
        send("MICROPHONE_HELPER_STOP_RECORDING", "");
        Thread.sleep(300);
        // After letting the reader finish, the chunk count must not grow over another 200 ms,
        // which shows reading has stopped.
        int count = chunks().size();
        Thread.sleep(200);
        assertEquals(count, chunks().size());
    }
}
