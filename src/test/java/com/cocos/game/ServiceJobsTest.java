/*
 * Checks the service jobs behind script events, where send() posts an event and dispatched()
 * returns its replies, plus the static calls made directly. Notification checks use the alarm and
 * notification-manager shadows, running AutoReceiver by hand or by firing the scheduled alarm.
 * Billing answers are injected through the private purchases listener or a mocked BillingClient.
 * Links arrive through controller.newIntent. Some checks poll with sleeps because their answers
 * come later, from other work or the main looper.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends HostedTest {

    private NotificationManager notifications() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * The when value is an absolute wall-clock time in milliseconds; it becomes the alarm's
     * trigger time below.
     */
    private static String push(int id, long when) {
        return "{\"notificationID\":" + id + ",\"contentTitle\":\"Party\",\"contentText\":\"Come back\",\"when\":" + when + "}";
    }

    @Test
    public void notificationChannelIsCreated() {
        send("createNotificationChannel", "");
        assertNotNull(notifications().getNotificationChannel("PartyGO_Channel"));
        // A successful creation replies with an empty errorCode and description.
        assertEquals(List.of("{\"errorCode\":\"\",\"description\":\"\"}"), dispatched("createNotificationChannel"));
    }

    @Test
    public void pushAndDeleteScheduleAndCancelTheAlarm() throws Exception {
        send("pushNotification", push(7, 1_900_000_000_000L));
        send("pushNotification", push(8, 1_900_000_500_000L));
        // Each push schedules its own alarm. The next to fire is the earlier one, id 7, as an
        // RTC_WAKEUP alarm whose PendingIntent targets AutoReceiver.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(1_900_000_000_000L, alarm.triggerAtTime);
        assertEquals(AutoReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(7, new JSONObject(dispatched("pushNotification").get(0)).getInt("notificationID"));

        // Deleting id 7 cancels only its alarm, leaving id 8's later one.
        send("delNotification", "{\"notificationID\":7}");
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(1_900_000_500_000L, alarms().peekNextScheduledAlarm().triggerAtTime);
        assertEquals(7, new JSONObject(dispatched("delNotification").get(0)).getInt("notificationID"));

        // A payload with only an id, and a delete that is not JSON, both get no reply and leave
        // the alarms unchanged.
        send("pushNotification", "{\"notificationID\":9}");
        send("delNotification", "not json");
        assertEquals(2, dispatched("pushNotification").size());
        assertEquals(1, dispatched("delNotification").size());
        assertEquals(1, alarms().getScheduledAlarms().size());
    }

    /**
     * Replaces the process list with one entry for this package, so importance checks see
     * foreground or cached as chosen.
     */
    private void foreground(boolean onScreen) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        process.importance = onScreen ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    @Test
    public void alarmPostsNotificationOnlyInBackground() {
        send("createNotificationChannel", "");
        send("pushNotification", push(7, 1_900_000_000_000L));
        Intent alarm = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        foreground(true);
        new AutoReceiver().onReceive(activity, alarm);
        // In the foreground the alarm intent posts nothing.
        assertNull(shadowOf(notifications()).getNotification(7));

        foreground(false);
        // In the background an intent without the myAction extra is also ignored. The untouched
        // alarm intent, sent by firing the alarm and idling the main looper, posts notification 7
        // with the payload's title and text.
        Intent other = new Intent(alarm);
        other.removeExtra("myAction");
        new AutoReceiver().onReceive(activity, other);
        assertNull(shadowOf(notifications()).getNotification(7));
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Notification notification = shadowOf(notifications()).getNotification(7);
        assertEquals("Party", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("PartyGO_Channel", notification.getChannelId());
    }

    @Test
    public void notificationSettings() {
        // Notifications start enabled, so checkNotification replies "true" and
        // checkNotificationopen starts nothing. Once disabled, it replies "false" and opens the
        // app-details settings page, read from the application's shadow because the start goes
        // through the application.
        send("checkNotification", "");
        send("checkNotificationopen", "");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        shadowOf(notifications()).setNotificationsEnabled(false);
        send("checkNotification", "");
        send("checkNotificationopen", "");
        assertEquals(List.of("true", "false"), dispatched("checkNotification"));
        assertEquals(List.of("", ""), dispatched("checkNotificationopen"));
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:com.igs.starparty.aos"), settings.getData());
    }

    @Test
    public void firebaseAnalyticsLogsEvent() {
        send("initFireBase", "");
        // A reply carrying only the event name comes back when eventValues is present, and numeric
        // values work as well as strings. An event without eventValues gets no reply.
        send("fireBaseLogEvent", "{\"eventName\":\"level_up\",\"eventValues\":{\"level\":\"3\"}}");
        send("fireBaseLogEvent", "{\"eventName\":\"no_values\"}");
        send("fireBaseLogEvent", "{\"eventName\":\"score\",\"eventValues\":{\"points\":10}}");
        assertEquals(List.of("success"), dispatched("initFireBase"));
        assertEquals(List.of("{\"eventName\":\"level_up\"}", "{\"eventName\":\"score\"}"), dispatched("fireBaseLogEvent"));
    }

    @Test
    public void crashlyticsCallsAndEmptyMessageRefused() {
        AppActivity.firebaseCrashlyticsLog("entered lobby");
        AppActivity.firebaseCrashlyticsSetCustomKey("room", "42");
        AppActivity.firebaseCrashlyticsSetUserId("user-1");
        AppActivity.firebaseCrashlyticsLog("");
        List<String> logged = new ArrayList<>();
        // Log types 3 and 5 are Log.DEBUG and Log.WARN, so an empty message is refused with a
        // warning.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) logged.add(item.type + " " + item.msg);
        assertTrue(logged.contains(3 + " Firebase Crashlytics log added: entered lobby"));
        assertTrue(logged.contains(3 + " Firebase Crashlytics custom key set successfully: room - 42"));
        assertTrue(logged.contains(5 + " Empty log message passed to Crashlytics"));
    }

    @Test
    public void startSubscribesNewsAndIgnoresFailedToken() throws Exception {
        // Stopping first lets start() run again while getInstance() returns the mock.
        stop();
        try (MockedStatic<FirebaseMessaging> messaging = mockStatic(FirebaseMessaging.class)) {
            FirebaseMessaging instance = mock(FirebaseMessaging.class);
            messaging.when(FirebaseMessaging::getInstance).thenReturn(instance);
            when(instance.getToken()).thenReturn(Tasks.forException(new IOException("MISSING_INSTANCEID_SERVICE")));
            start();
            verify(instance).subscribeToTopic("news");
            verify(instance).getToken();
        }
        // Tasks.forException gives an already-failed token task, and its callbacks run once the
        // main looper idles. No log line may begin with onComplete.
        ShadowLooper.idleMainLooper();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) assertFalse(item.msg.startsWith("onComplete"));
    }

    @Test
    public void linksArriveAsClickLink() throws Exception {
        // Only two of these six intents give a clickLink event. The query link combines
        // deep_link_value and deep_link_sub2 into "room&42", and the path with values after
        // shareAction and shareValue gives "invite&7". A missing value, another segment name, an
        // empty deep_link_value or no data all give nothing.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("starparty://open?deep_link_value=room&deep_link_sub1=&deep_link_sub2=42")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://party.example/shareAction/invite/shareValue/7")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://party.example/shareAction/invite/shareValue")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://party.example/share/invite/shareValue/7")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("starparty://open?deep_link_value=&deep_link_sub1=5")));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        List<JSONObject> events = game();
        assertEquals(2, events.size());
        assertEquals("{\"type\":\"clickLink\",\"result\":\"room&42\"}", events.get(0).toString());
        assertEquals("{\"type\":\"clickLink\",\"result\":\"invite&7\"}", events.get(1).toString());
    }

    private static Purchase purchase(String orderId, String account) throws Exception {
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"productId\":\"gem_100\",\"purchaseToken\":\"token-" + orderId
                + "\",\"purchaseState\":1" + (account == null ? "" : ",\"obfuscatedAccountId\":\"" + account
                + "\",\"obfuscatedProfileId\":\"profile\"") + "}", "signature");
    }

    private static JSONObject updated(int code, List<Purchase> purchases) throws Exception {
        // Reads the singleton's private listener by reflection, feeds it a result, and returns the
        // result object of the newest event.
        PurchasesUpdatedListener listener = ReflectionHelpers.getField(InAppBilling.getInstance(), "purchasesUpdatedListener");
        listener.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(code).build(), purchases);
        return lastGame().getJSONObject("result");
    }

    @Test
    public void purchaseReachesBillingAndAnswersBecomeEvents() throws Exception {
        AppActivity.inAppPurchase("gem_100", "account", "profile");
        // Starting a purchase sets sensor landscape; with the client never connected, the purchase
        // only logs that it is not ready.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("billingClient not ready!", ShadowLog.getLogsForTag("InAppBilling").get(ShadowLog.getLogsForTag("InAppBilling").size() - 1).msg);
        AppActivity.queryIncompletePurchases("account");
        // The answer arrives later, so this waits up to 100 x 50 ms = 5 s. A disconnected client
        // gives Code 1, with the billing code copied to IapResponseCode.
        for (int i = 0; i < 100 && lastGame() == null; i++) Thread.sleep(50);
        JSONObject incomplete = lastGame();
        assertEquals("incompletePurchases", incomplete.getString("type"));
        assertEquals(1, incomplete.getJSONObject("result").getInt("Code"));
        assertEquals(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, incomplete.getJSONObject("result").getInt("IapResponseCode"));

        JSONObject paid = updated(BillingClient.BillingResponseCode.OK, List.of(purchase("GPA.1", "account")));
        assertEquals("onPurchase", lastGame().getString("type"));
        assertEquals(0, paid.getInt("Code"));
        assertEquals("GPA.1", paid.getString("OrderId"));
        assertEquals("gem_100", paid.getString("ProductId"));
        assertEquals("account", paid.getString("AccountId"));
        // A mocked purchase returning only an order id gives 10000, and an empty list gives 10001.
        // USER_CANCELED gives 1, and ITEM_UNAVAILABLE gives 10002 with its code echoed.
        Purchase anonymous = mock(Purchase.class);
        when(anonymous.getOrderId()).thenReturn("GPA.2");
        assertEquals(10000, updated(BillingClient.BillingResponseCode.OK, List.of(anonymous)).getInt("Code"));
        assertEquals(10001, updated(BillingClient.BillingResponseCode.OK, List.of()).getInt("Code"));
        assertEquals(1, updated(BillingClient.BillingResponseCode.USER_CANCELED, null).getInt("Code"));
        JSONObject other = updated(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, null);
        assertEquals(10002, other.getInt("Code"));
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, other.getInt("IapResponseCode"));
    }

    @Test
    public void incompletePurchasesAndConsumeOnlyKnownOrders() throws Exception {
        BillingClient client = mock(BillingClient.class);
        // The real client is restored in finally so the mock does not stay in the singleton after
        // this test.
        Object real = ReflectionHelpers.getField(InAppBilling.getInstance(), "billingClient");
        ReflectionHelpers.setField(InAppBilling.getInstance(), "billingClient", client);
        try {
            // The mock answers at once on the calling thread with purchases for the queried
            // account, another account and no account.
            doAnswer(call -> {
                ((PurchasesResponseListener) call.getArgument(1)).onQueryPurchasesResponse(
                        BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build(),
                        List.of(purchase("GPA.3", "account"), purchase("GPA.4", "someone else"), purchase("GPA.5", null)));
                return null;
            }).when(client).queryPurchasesAsync(any(com.android.billingclient.api.QueryPurchasesParams.class), any(PurchasesResponseListener.class));
            AppActivity.queryIncompletePurchases("account");
            JSONObject result = lastGame().getJSONObject("result");
            assertEquals(0, result.getInt("Code"));
            assertEquals(1, result.getJSONArray("Receipts").length());
            assertEquals("GPA.3", result.getJSONArray("Receipts").getJSONObject(0).getString("OrderId"));

            // An order outside the receipts is not consumed, and a repeated completion consumes
            // once, so consumeAsync runs exactly one time.
            AppActivity.completePurchase("GPA.4");
            AppActivity.completePurchase("GPA.3");
            AppActivity.completePurchase("GPA.3");
            verify(client, times(1)).consumeAsync(any(ConsumeParams.class), any());
        } finally {
            ReflectionHelpers.setField(InAppBilling.getInstance(), "billingClient", real);
        }
    }

    private Intent shared() {
        // The shared content is read from the EXTRA_INTENT carried by the started intent, as a
        // chooser wraps its target.
        return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void shareSheets() throws Exception {
        // The link comes first and the message follows directly, so the message's leading space is
        // the only separator.
        AppActivity.shareLink(" join me", "https://party.example/7");
        assertEquals("https://party.example/7 join me", shared().getStringExtra(Intent.EXTRA_TEXT));

        File shot = new File(activity.getFilesDir(), "shot.png");
        // Private, so called by reflection. The text is the link followed by the message, and the
        // file goes out as a FileProvider content Uri under the files path.
        ReflectionHelpers.callStaticMethod(AppActivity.class, "shareScreenShot", ClassParameter.from(String.class, shot.getPath()),
                ClassParameter.from(String.class, "!"), ClassParameter.from(String.class, "https://party.example"));
        Intent image = shared();
        assertEquals("https://party.example!", image.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://com.igs.starparty.aos.fileprovider/files/shot.png", image.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());

        // Paths arrive as a JSON array string, and each becomes one stream Uri. The clipboard text
        // is set only after the main looper runs.
        String paths = "[\"" + shot.getPath() + "\",\"" + new File(activity.getCacheDir(), "b.png").getPath() + "\"]";
        ReflectionHelpers.callStaticMethod(AppActivity.class, "shareScreenshotMultiple", ClassParameter.from(String.class, paths),
                ClassParameter.from(String.class, "index 3"));
        Intent multiple = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.getAction());
        assertEquals(2, multiple.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
        ShadowLooper.idleMainLooper();
        assertEquals("index 3", AppActivity.getClipboardText());
    }

    @Test
    public void deviceStorageRoundTrip() {
        AppActivity.saveToDeviceStorage("save.json", "{\"coins\":12}");
        assertEquals("{\"coins\":12}", AppActivity.loadFromDeviceStorage("save.json"));
        // A missing file loads as an empty string.
        assertEquals("", AppActivity.loadFromDeviceStorage("missing.json"));
    }

    @Test
    public void loginCodeStorage() {
        AppActivity.saveLoginCodeToAppStorage("loginCode", "abc123");
        assertEquals("{\"loginCode\":\"abc123\"}", AppActivity.loadLoginCodeToAppStorage("loginCode"));
        // A never-saved key still comes back as a one-key object with an empty value.
        assertEquals("{\"other\":\"\"}", AppActivity.loadLoginCodeToAppStorage("other"));
    }

    @Test
    public void reviewIsAskedAndOutcomeLogged() throws Exception {
        // The review request fails here with a throwable naming the missing store. The loop idles
        // the looper and waits up to about 5 s for the tagged log line.
        AppActivity.requestAppReview();
        ShadowLog.LogItem error = null;
        for (int i = 0; i < 100 && error == null; i++) {
            ShadowLooper.idleMainLooper();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppActivity")) if (item.msg.startsWith("[requestAppReview]")) error = item;
            Thread.sleep(50);
        }
        assertEquals("[requestAppReview] something error: ", error.msg);
        assertTrue(error.throwable.getMessage().contains("PLAY_STORE_NOT_FOUND"));
    }

    @Test
    public void uuidManagerPaths() {
        assertEquals(activity.getFilesDir().getAbsolutePath() + File.separator, UUIDManager.GetInstance().GetAppPath());
        // A fresh instance with unmounted storage leaves the device path empty. Remounting and
        // calling Init again sets it to a hidden folder under external storage and creates that
        // folder.
        UUIDManager.DestoryInstance();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        UUIDManager.GetInstance().Init(activity);
        assertEquals("", UUIDManager.GetInstance().GetDevicePath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UUIDManager.GetInstance().Init(activity);
        File device = new File(Environment.getExternalStorageDirectory(), ".igs.vigor");
        assertEquals(device.getAbsolutePath() + File.separator, UUIDManager.GetInstance().GetDevicePath());
        assertTrue(device.isDirectory());
    }
}
