/*
 * Main Android activity of a Cocos game that bridges the script side to device features, login and
 * share SDKs, billing, analytics, notifications and deep links. Script calls reach it in two ways:
 * static methods that act through the static instance set in onCreate, and named script events
 * that onJsbHandler registers in onCreate and offJsbHandler removes in onDestroy. Replies go back
 * either through JsbBridgeWrapper.dispatchEventToScript on the game thread, under the same event
 * name, or through sendEventToJsGame, which evaluates a call to
 * lobbyEventManager.EventListenerFromJava. Two fields are written by callbacks and read later by
 * script calls: the AppsFlyer deep-link listener writes cachedDeepLinkData and getShareData reads
 * it, and the battery receiver writes deviceTemperature. onCreate must have run before any static
 * method is used, because almost all of them dereference instance without a null check.
 */
package com.cocos.game;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import permission.ActivityDelegateManager;
import permission.PermissionRequestBuilder;
import permission.PermissionResultCallback;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.cocos.lib.CocosActivity;
import com.cocos.lib.CocosHelper;
import com.cocos.lib.CocosJavascriptJavaBridge;
import com.cocos.lib.JsbBridgeWrapper;
import com.cocos.service.SDKWrapper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import dialog.DialogStyleBuilder;
import dialog.PermissionRationale;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.igs.starparty.aos.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends CocosActivity {
    private static final String TAG = "AppActivity";
    /**
     * Set at the start of onCreate and not reset in onDestroy. Every static entry point except
     * requestAppReview dereferences it directly, so calling one before onCreate throws
     * NullPointerException.
     */
    static AppActivity instance;
    /**
     * Assigned only by the initFireBase script event, so a fireBaseLogEvent sent before
     * initFireBase reaches logEvent on a null reference.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Created and initialised in onCreate, and also given every activity result in
     * onActivityResult.
     */
    private FBSDK fbsdk = null;
    /**
     * Created in onCreate with lineLoginCode as its request code. Login and logout calls reach it
     * through the static lineLogin and lineLogout.
     */
    private LineSDK linesdk = null;
    /**
     * Passed to linesdk.init only; it is not compared anywhere else in this activity.
     */
    private final int lineLoginCode = 105;
    /**
     * Filled, together with shareValue, only from a four-segment deep link path of the form
     * /shareAction/<action>/shareValue/<value>, in both onCreate and onNewIntent.
     */
    private String shareAction;
    private String shareValue;
    /**
     * One-shot deep-link payload. The AppsFlyer deep-link callback writes it, getShareData returns
     * it and clears it, and cleanDeepLink clears it without reading. An empty string means nothing
     * is pending.
     */
    private String cachedDeepLinkData = "";
    /**
     * Used both to create the channel and as an extra on every scheduled notification intent, so
     * the receiver can post into the channel the script created.
     */
    private String NOTIFICATION_CHANNEL_ID = "PartyGO_Channel";
    /**
     * The same key is passed to AppsFlyerLib.init in onInitAppsFlyer and to AppsFlyerLib.start in
     * startAppsFlyer.
     */
    private String APPSFLYER_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
    /**
     * Created in onCreate. The camera and album launchers store their output path and URI on it,
     * and onActivityResult hands results back to it.
     */
    private PhotoHelper photoHelper = null;
    /**
     * Registers its own script listeners in onCreate through onJSB and removes them in
     * offJsbHandler. It also sees every permission result before the switch in
     * onRequestPermissionsResult.
     */
    private MicrophoneHelper micHelper;
    /**
     * Non-null exactly while the keyboard listener is attached to mSurfaceView.
     * observeKeyboardHeight uses it to avoid adding a second listener, and onDestroy uses it to
     * know what to remove.
     */
    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener;

    /**
     * Becomes true only in the success callback of startAppsFlyer. It stays false on builds whose
     * package name skips AppsFlyer and when the launch request fails, and onJsbAppsFlyerLogEvent
     * then reports errorCode "-1".
     */
    boolean isAppsFlyerInit = false;
    /**
     * Guards onJsbHandler so listeners are added once per activity instance. onDestroy resets it
     * after removing them.
     */
    private boolean jsbRegistered = false;
    // Kept so that offJsbHandler removes the same listeners that onJsbHandler added
    private final Map<String, JsbBridgeWrapper.OnScriptEventListener> jsbListeners = new HashMap<>();

    // toGameEventTag
    private static final String m_toGameEventTag_copyToClipboard = "copyToClipboard";

    /**
     * Always returns true when it returns at all. A NameNotFoundException from linesdk.login is
     * only printed, while a JSONException is rethrown unchecked and so propagates to the caller.
     */
    private boolean LINE_LOGIN(int type)
    {
        Log.d(TAG, "[JAVA] LINE_LOGIN");

        try {
            instance.linesdk.login(type);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        return true;
    }    

    /**
     * Maps the script names "microphone", "camera" and "externalStorage" to Android permissions
     * and answers "GRANTED" or "DENIED". For example, "camera" becomes Manifest.permission.CAMERA
     * and is checked with ContextCompat. Any other name is mapped to an empty permission string
     * before the check.
     */
    public static String checkPermission(String permission) {
        switch (permission) {
            case "microphone":
                permission = Manifest.permission.RECORD_AUDIO;
                break;
            case "camera":
                permission = Manifest.permission.CAMERA;
                break;
            case "externalStorage":
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                permission = "";
        }

        // On API 29 and above the storage permission is reported as "GRANTED" without asking the
        // system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                return "GRANTED";
        }

        // Checked against instance, so this static method also depends on onCreate having run.
        if (ContextCompat.checkSelfPermission(instance, permission) == PackageManager.PERMISSION_GRANTED)
            return "GRANTED";

        return "DENIED";
    }

    /**
     * Drops a pending deep-link payload without returning it, unlike getShareData, which returns
     * the payload and then clears it.
     */
    public static void cleanDeepLink() {
        Log.d(TAG, "cleanDeepLink");
        instance.cachedDeepLinkData = "";
    }

    /**
     * Thin pass-through to InAppBilling; this activity keeps no purchase state of its own.
     */
    public static void completePurchase(String purchaseToken) {
        InAppBilling.getInstance().consume(purchaseToken);
    }

    /**
     * Returns true before the copy runs on the UI thread. The success or error outcome reaches the
     * script through sendEventToJsGameByContent.
     */
    public static boolean copyToClipboard(final String data) {
        // ClipboardManager is used on the UI thread. The Runnable reports to the script
        // afterwards, so the caller gets true immediately whether or not the copy later succeeds.
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboard = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("label_copyToClipboard", data);
                    clipboard.setPrimaryClip(clip);

                    Log.d(TAG, "copyToClipboard onSuccess");
                    // The script receives
                    // {"type":"copyToClipboard","status":"success","result":""}, or the same
                    // object with status "error" when any exception is caught below.
                    instance.sendEventToJsGameByContent(m_toGameEventTag_copyToClipboard, "success", "");
                } catch (Exception e) {
                    Log.e(TAG, "copyToClipboard onError " + e);
                    instance.sendEventToJsGameByContent(m_toGameEventTag_copyToClipboard, "error", "");
                }
            }
        });
        return true;
    }

    /**
     * Expects a JSON array of permission names, for example ["email","public_profile"], which
     * becomes a two-element list for fbsdk.login. Malformed JSON, or JSON that is not an array,
     * returns false before any login starts. A true result only means the request was handed to
     * fbsdk.
     */
    static boolean facebookLogin(String permissionsStr) {
        Log.d(TAG, "facebookLogin");

        ArrayList<String> permissions = new ArrayList<>();
        try {
            JSONArray permissionsArr = new JSONArray(permissionsStr);
            for(int i = 0; i < permissionsArr.length(); i++){
                String permission = permissionsArr.getString(i);
                Log.d(TAG, String.format("Facebook login ask permission, %s", permission));
                permissions.add(permission);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        instance.fbsdk.login(permissions);

        return true;
    }

    static boolean facebookLogout() {
        Log.d(TAG, "facebookLogout");
        // Returns true unconditionally after delegating, so the result carries no logout outcome.
        instance.fbsdk.logout();
        return true;
    }

    /**
     * A null or empty message is not sent to Crashlytics; it only produces a warning in logcat.
     */
    public static void firebaseCrashlyticsLog(String message) {
        if (message != null && !message.isEmpty()) {
            FirebaseCrashlytics.getInstance().log(message);
            Log.d(TAG, "Firebase Crashlytics log added: " + message);
        }else {
            Log.w(TAG, "Empty log message passed to Crashlytics");
        }
    }

    /**
     * Any exception from Crashlytics is caught and logged, so a failure here never reaches the
     * caller.
     */
    public static void firebaseCrashlyticsSetCustomKey(String key, String value) {
        try {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
            Log.d(TAG, "Firebase Crashlytics custom key set successfully: " + key + " - " + value);
        } catch (Exception e) {
            Log.e(TAG, "firebaseCrashlyticsSetCustomKey exception: ", e);
        }
    }

    public static void firebaseCrashlyticsSetUserId(String userId) {
        Log.d(TAG, "-> firebase crashlytics set user id: " + userId);
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    /**
     * Returns the text of the first clip item. It returns "" when the clipboard is empty, has no
     * items, or holds an item with no text, such as a URI-only clip.
     */
    public static String getClipboardText() {
        String retString = "";
        ClipboardManager clipboard = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard.getPrimaryClip();
        if (null != clip && clip.getItemCount() > 0) {
            CharSequence text = clip.getItemAt(0).getText();
            if (text != null) {
                retString = text.toString();
            }
        }
        return retString;
    }
    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Degrees Celsius from the battery sensor. It stays -1.0 until the first
     * ACTION_BATTERY_CHANGED broadcast carries a temperature, and is read through the static
     * getDeviceTemperature.
     */
    private float deviceTemperature = -1.0f;

    public static float getDeviceTemperature() {
        return instance.deviceTemperature;
    }

    /**
     * Used both as a static script call and by the macAddress event. A null WifiManager, a null
     * WifiInfo or a null address from the platform all come back as "", never null.
     */
    public static String getMacAddress() {
        //TODO 這裡取得的 mac Address 可能都是 null

        String macAddress;
        WifiManager wifiMgr = (WifiManager) instance.getApplicationContext().getSystemService(WIFI_SERVICE);
        if (wifiMgr == null) {
            Log.e("onJsbMacAddress", "WifiManager is null");
            macAddress = "";
        } else {
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo == null) {
                macAddress = "";
            } else {
                macAddress = wifiInfo.getMacAddress();
            }
        }

        if (macAddress == null) macAddress = "";
        return macAddress;
    }

    /**
     * Returns the API level, not the release name; for example, a device on API 33 yields "33".
     */
    public static String getOSVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * Read-once: the first call returns the payload stored by the deep-link callback, and a second
     * call returns "" until another deep link arrives.
     */
    public static String getShareData() {
        Log.d(TAG, "getShareData : " + instance.cachedDeepLinkData);
        String data = instance.cachedDeepLinkData;
        instance.cachedDeepLinkData = "";
        return data;
    }

    /**
     * Reads a system property through reflection on the hidden
     * android.os.SystemProperties.get(String). Any reflection or invocation failure is printed and
     * yields "".
     */
    static String getSystemProperty(String key) {
        try {
            Class<?> SystemProperties = Class.forName("android.os.SystemProperties");
            Method get = SystemProperties.getMethod("get", String.class);

            return (String) get.invoke(null, key);
        }catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    static boolean googleLogin() {
        GoogleSDK.getInstance().signIn(instance);
        return true;
    }

    static boolean googleLogout() {
        GoogleSDK.getInstance().signOut();
        return true;
    }

    /**
     * Starts the billing flow first and then locks the activity to sensor landscape. The two log
     * lines record the configuration orientation before and after that request.
     */
    public static void inAppPurchase(String productID, String qr, String eventData) {
        InAppBilling.getInstance().purchase(instance, productID, qr, eventData);
        Log.d(TAG, "[test] before inAppPurchase : " + String.valueOf(instance.getResources().getConfiguration().orientation));
        instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        Log.d(TAG, "[test] after inAppPurchase : " + String.valueOf(instance.getResources().getConfiguration().orientation));
    }

    /**
     * AppsFlyer is started only when the running package name equals the one production package
     * name written here. Any other build never calls onInitAppsFlyer, so isAppsFlyerInit stays
     * false there.
     */
    private void initWithBundleId() {
        String bundleID = getApplicationContext().getPackageName();

        if ("com.igs.starparty.aos".equals(bundleID)) {
            Log.d("AppsFlyer", "Production environment detected");
            onInitAppsFlyer();
        }
    }

    /**
     * Treats any x86 ABI as an emulator, checking Build.CPU_ABI and then the ro.product.cpu.abi
     * property. Because getSystemProperty returns "" on failure, a failed lookup counts as not
     * x86.
     */
    public static boolean isEmulator() {
        try {
            if (Build.CPU_ABI.contains("x86")) return true;
            // The try block covers exceptions from Build.CPU_ABI or a null returned by the
            // reflective property lookup; either way the method falls through to false.
            if (getSystemProperty("ro.product.cpu.abi").contains("x86")) return true;
        } catch (Exception e) {
        e.printStackTrace();
        }
        return false;
    }

    public static boolean lineLogin(int type) {
        return instance.LINE_LOGIN(type);
    }

    /**
     * Unlike lineLogin, this calls linesdk directly with no result and no exception handling.
     */
    public static void lineLogout(int type) {
        Log.d(TAG, "lineLogout");
        instance.linesdk.logout(type);
    }

    /**
     * Reads from the same folder under the external storage root that saveToDeviceStorage writes.
     * A missing file or an IOException yields "".
     */
    public static String loadFromDeviceStorage(String fileName) {
        String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.igs.starparty/";
        File targetDir = new File(targetPath);
        File targetFile = new File(targetDir, fileName);

        if (!targetFile.exists())
            return "";

        try {
            FileInputStream inputStream = new FileInputStream(targetFile);
            // The buffer is sized from available() and filled with one read call. The bytes are
            // decoded with the platform default charset, the same charset saveToDeviceStorage uses
            // to encode.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Uses the same private "LoginStorage" preferences as saveLoginCodeToAppStorage. It wraps the
     * value in a one-entry JSON object: if key "token" holds "abc" the result is {"token":"abc"},
     * and a missing key gives {"token":""}.
     */
    public static String loadLoginCodeToAppStorage(String tokenKey) {
        Context context = instance.getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("LoginStorage", Context.MODE_PRIVATE);
        String tokenVal = sharedPreferences.getString(tokenKey, "");

        Log.d("loadLoginCodeFromAppStorage", "Loaded value for key: " + tokenKey);

        JSONObject result = new JSONObject();
        try {
            result.put(tokenKey, tokenVal);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Returns a fresh random UUID string on every call. Nothing is stored; UUIDManager is
     * initialised separately in onCreate.
     */
    public static String makeUUID() {
        String uuid = UUID.randomUUID().toString();
        Log.d(TAG, "uuid : " + uuid);
        return uuid;
    }

    /**
     * Installs one global layout listener that reports the soft keyboard height to the script. It
     * relies on SOFT_INPUT_ADJUST_RESIZE, set in onCreate, so that the visible display frame
     * shrinks when the keyboard opens.
     */
    private void observeKeyboardHeight()
    {
        Log.d(TAG, "-> [native] 計算鍵盤高度 ");
        // A second call while a listener is attached does nothing, which prevents duplicate
        // reports.
        if (keyboardLayoutListener != null) return;
        // Without a surface view no listener is installed, and keyboardLayoutListener stays null
        // so onDestroy has nothing to remove.
        if (mSurfaceView == null) return;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Density is captured once, when the listener is installed, and reused for every later
        // layout pass.
        float density = metrics.density;

        keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Log.d(TAG, "-> [native] calculateKeyboardHeight onGlobalLayout");

                Rect r = new Rect();
                mSurfaceView.getWindowVisibleDisplayFrame(r);
                int screenHeight = mSurfaceView.getRootView().getHeight();
                // The gap between the root view height and the bottom of the visible frame is
                // taken as the keyboard height in pixels. Example: a root of 2400 px and a visible
                // bottom of 1500 px give 900; with density 2.75 the script can convert that to
                // about 327 dp.
                int heightDiff = screenHeight - r.bottom;
                Log.d(TAG, String.format("-> [native] screenHeight %d heightDiff %d density %f", screenHeight, heightDiff, density));

                // Use CocosHelper.runOnGameThread to run on Cocos thread
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        // Locale.US keeps the decimal point in %f. In a locale that writes
                        // 2,750000 the JavaScript call would receive an extra argument instead of
                        // one number. The typeof check skips the call when the script object is
                        // not defined.
                        String jsCode = String.format(Locale.US,
                            "if (typeof VirtualKeyboardAdjustPan !== 'undefined' && VirtualKeyboardAdjustPan.onKeyboardHeight) { " +
                            "VirtualKeyboardAdjustPan.onKeyboardHeight(%d, %d, %f);}",
                            screenHeight, heightDiff,density);
                        Log.d(TAG, "-> [native] calculateKeyboardHeight jsCode: " + jsCode);
                        CocosJavascriptJavaBridge.evalString(jsCode);
                    }
                });
            }
        };
        if (mSurfaceView != null) {
            mSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        }
    }

    /**
     * Removes exactly the listener objects stored in jsbListeners, since the bridge is given these
     * same instances. Any Throwable is caught so that onDestroy continues.
     */
    private void offJsbHandler() {
        try {
            for (Map.Entry<String, JsbBridgeWrapper.OnScriptEventListener> listener : jsbListeners.entrySet())
                JsbBridgeWrapper.getInstance().removeScriptEventListener(listener.getKey(), listener.getValue());
            // The microphone helper's listeners are removed here because they were added in
            // onCreate through onJSB, outside jsbListeners.
            micHelper.offJSB();
        } catch (Throwable t) {
            Log.e(TAG, "offJsbHandler error", t);
        }
    }

    /**
     * Builds the listener passed to AppsFlyer's subscribeForDeepLink. On a FOUND result it stores
     * a payload for getShareData; any other status only logs, leaving the cache unchanged.
     */
    private DeepLinkListener onHandleDeepLinkCallback() {
        return new DeepLinkListener() {
            @Override
            public void onDeepLinking(@NonNull DeepLinkResult deepLinkResult) {
                if (deepLinkResult.getStatus() == DeepLinkResult.Status.FOUND) {
                    DeepLink deepLinkObj = deepLinkResult.getDeepLink();

                    if (deepLinkObj == null) {
                        Log.e("AppsFlyer", "[onDeepLinking] deepLinkObj is null");
                        return;
                    }
     
                    Log.d("AppsFlyer", "The DeepLink Data Is: " + deepLinkObj.toString());

                    try {
                        String mainVal = deepLinkObj.getDeepLinkValue();
                        Log.d("AppsFlyer", "mainVal = " + mainVal);
                        // The payload is the deep link value followed by "&" and each
                        // deep_link_sub1 to deep_link_sub10 present in the click event, in numeric
                        // order. Example: value "invite", sub1 "123" and sub3 "abc" give
                        // "invite&123&abc". A null deep link value is joined as the text "null",
                        // and with no sub keys the cache is set to null.
                        String combineData = mainVal;
                        JSONObject clickEvent = deepLinkObj.getClickEvent();
                        if (clickEvent != null) {
                            for (int i = 1; i <= 10; i++) {
                                String key = "deep_link_sub" + i;
                                // Presence is tested on the raw click event, but the value is read
                                // through getStringValue on the DeepLink object.
                                if (clickEvent.has(key)) {
                                    String deepLinkSub = deepLinkObj.getStringValue(key);
                                    combineData = combineData + "&" + deepLinkSub;

                                   Log.d("AppsFlyer", "Key found: " + key + ", Value: " + deepLinkSub);
                                }
                            }
                        }

                        Log.d("AppsFlyer", "final combineData = " + combineData);
                        cachedDeepLinkData = combineData;
                    } catch (Exception e) {
                        Log.d("AppsFlyer", "There's been an error: " + e.toString());
                    }
                } else {
                    DeepLinkResult.Error deepLinkError = deepLinkResult.getError();
                    String errorString = deepLinkError != null ? deepLinkError.toString() : "";
                    Log.e("AppsFlyer", "[onDeepLinking] error: " + errorString);
                }
            }
        };
    }

    /**
     * Registers the conversion listener, subscribes the deep-link listener and then starts the
     * SDK, in that order. All four conversion callbacks send their result to the script under the
     * same event name "conversionData".
     */
    private void onInitAppsFlyer() {
        // The flag is set only after a successful start, so a call made while the first start is
        // still pending runs init again.
        if (isAppsFlyerInit) {
            Log.d("AppsFlyer", "already onInitAppsFlyer success");
            return;
        }
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Success data is forwarded as the SDK's map turned into JSON. Failures below send
                // {"error":message} instead, so the script can tell them apart by the "error" key.
                final JSONObject data = new JSONObject(conversionData);
                Log.d("AppsFlyer", "onConversionDataSuccess: " + data.toString());
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper.getInstance().dispatchEventToScript("conversionData", data.toString());
                    }
                });
            }
            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.e("AppsFlyer", "Conversion data error: " + errorMessage);
                try {
                    final JSONObject data = new JSONObject();
                    data.put("error", errorMessage);
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            JsbBridgeWrapper.getInstance().dispatchEventToScript("conversionData", data.toString());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                final JSONObject data = new JSONObject(attributionData);
                Log.d("AppsFlyer", "onAppOpenAttribution: " + data.toString());
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper.getInstance().dispatchEventToScript("conversionData", data.toString());
                    }
                });
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("AppsFlyer", "Attribution failure: " + errorMessage);
                try {
                    final JSONObject data = new JSONObject();
                    data.put("error", errorMessage);
                    CocosHelper.runOnGameThread(new Runnable() {
                        @Override
                        public void run() {
                            JsbBridgeWrapper.getInstance().dispatchEventToScript("conversionData", data.toString());
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // init must come before start. The deep-link subscription is placed between them so it is
        // in place before the launch request is sent.
        AppsFlyerLib.getInstance().init(APPSFLYER_DEV_KEY, conversionListener, this);
        AppsFlyerLib.getInstance().subscribeForDeepLink(onHandleDeepLinkCallback());
        startAppsFlyer();
    }

    /**
     * Replies with Settings.Secure.ANDROID_ID, or "" when it is null. It sends the same value as
     * onJsbIdentification, only under the event name "androidid".
     */
    private void onJsbAndroidId(String data) {
        String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) androidId = "";
        final String value = androidId;
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("androidid", value);
                } catch (Throwable t) {
                    Log.e(TAG, "dispatchEventToScript androidid failed", t);
                }
            }
        });
    }

    /**
     * Expects eventData such as
     * {"eventName":"purchase","eventValues":{"af_revenue":100},"apiAid":"42"}. The "eventName",
     * "eventValues" and "apiAid" keys are all required; a missing key throws JSONException, and
     * the event is dropped with only a log.
     */
    private void onJsbAppsFlyerLogEvent(final String eventData) {
        // There is no return after this notice, so the event is still passed to logEvent, and the
        // script may receive both this errorCode "-1" reply and a later success or error reply.
        if (!isAppsFlyerInit) {
            // notify isAppsFlyerInit is false
            JSONObject data = new JSONObject();
            try {
                data.put("eventName", "");
                data.put("errorCode", "-1");
                data.put("description", "isAppsFlyerInit is false");
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper.getInstance().dispatchEventToScript("appsFlyerLogEvent", data.toString());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        try {
            JSONObject eventInfo = new JSONObject(eventData);

            String eventName = (String) eventInfo.get("eventName");
            JSONObject eventValues = (JSONObject) eventInfo.get("eventValues");
            Map<String, Object> eventValue = new HashMap<>();
            Iterator<String> keys = eventValues.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                eventValue.put(key, eventValues.get(key));
            }

            String apiAid = (String) eventInfo.get("apiAid");
            // The customer user id is set only for a non-empty value other than the literal text
            // "null".
            if (apiAid != null && !apiAid.isEmpty() && !apiAid.equals("null")) {
                AppsFlyerLib.getInstance().setCustomerUserId(apiAid);
            }

            // The currency parameter is always set to TWD and overwrites any currency the script
            // placed in eventValues.
            eventValue.put(AFInAppEventParameterName.CURRENCY, "TWD");

            AppsFlyerLib.getInstance().logEvent(this, eventName, eventValue, new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("eventName", eventName);
                        data.put("errorCode", "");
                        data.put("description", "");
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                JsbBridgeWrapper.getInstance().dispatchEventToScript("appsFlyerLogEvent", data.toString());
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onError(int errorCode, @NonNull String errorDesc) {
                    Log.d("AppActivity","AppsFlyer LogEvent failed to be sent:\n" +
                            "Error code: " + errorCode + "\n"
                            + "Error description: " + errorDesc);

                    JSONObject data = new JSONObject();
                    try {
                        data.put("eventName", eventName);
                        // Here errorCode is sent as a JSON number. The success path sends "" and
                        // the uninitialised path sends "-1", both as strings.
                        data.put("errorCode", errorCode);
                        data.put("description", errorDesc);
                        CocosHelper.runOnGameThread(new Runnable() {
                            @Override
                            public void run() {
                                JsbBridgeWrapper.getInstance().dispatchEventToScript("appsFlyerLogEvent", data.toString());
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (JSONException e) {
            Log.d("AppActivity","AppsFlyer LogEvent failed\n" +
                    "eventData: " + eventData);
            e.printStackTrace();
        }
    }

    /**
     * Replies "true" or "false" depending on whether notifications are enabled for the app.
     */
    private void onJsbCheckNotification(String data) {
        Context context = instance.getApplicationContext();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        final String notificationEnable = notificationManagerCompat.areNotificationsEnabled() ? "true" : "false";
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper.getInstance().dispatchEventToScript("checkNotification", notificationEnable);
            }
        });
    }

    /**
     * When notifications are off, opens the system app-details settings screen. The reply is
     * always "", so the script has to send checkNotification again afterwards to learn the new
     * state.
     */
    private void onJsbCheckNotificationOpen(String data) {
        Context context = instance.getApplicationContext();
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        final String notificationEnable = notificationManagerCompat.areNotificationsEnabled() ? "true" : "false";

        Log.d(TAG, "[onJsbCheckNotificationOpen] notificationEnable : " + notificationEnable);
        boolean notificationsEnabled = notificationManagerCompat.areNotificationsEnabled();
        if (!notificationsEnabled) {
            Intent intent = new Intent();
            intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            // FLAG_ACTIVITY_NEW_TASK is needed because the settings screen is started from the
            // application context rather than from the activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper.getInstance().dispatchEventToScript("checkNotificationopen", "");
            }
        });
    }

    /**
     * NotificationChannel exists only from API 26. Creating a channel whose ID already exists
     * keeps the existing channel, so repeating this event is harmless, and the reply always
     * carries empty errorCode and description.
     */
    private void onJsbCreateNotificationChannel(final String eventData) {
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,"DemoCode", NotificationManager.IMPORTANCE_DEFAULT);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);

        notificationManager.createNotificationChannel(channel);

        // 通知 JS 頻道建立成功
        JSONObject ret = new JSONObject();
        try {
            ret.put("errorCode", "");
            ret.put("description", "");
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("createNotificationChannel", ret.toString());
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the alarm scheduled by onJsbPushNotification for the given notificationID, for
     * example {"notificationID":7}. Invalid JSON or a missing ID only logs.
     */
    private void onJsbDelNotification(final String eventData) {
        try {
            JSONObject pushInfo = new JSONObject(eventData);
            int notificationID = pushInfo.getInt("notificationID");

            Log.d("AppActivity", "DelNotification notificationID:" + notificationID);


            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent myIntent = new Intent(this, AutoReceiver.class);
            myIntent.setData(Uri.parse("intent://notification/" + notificationID));
            // The flags mirror those used when scheduling: mutable with update-current on API 31
            // and above, immutable with one-shot below.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0, myIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
            alarmManager.cancel(pendingIntent);

            JSONObject retPush = new JSONObject();
            try {
                retPush.put("notificationID", notificationID);
                retPush.put("errorCode", "");
                retPush.put("description", "");
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper.getInstance().dispatchEventToScript("delNotification", retPush.toString());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            Log.d("AppActivity", "DelNotification onJsbPushNotification failed\n" + "eventData: " + eventData);
            e.printStackTrace();
        }
    }

    private void onJsbDeviceModel(String data) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("deviceModel", Build.MODEL);
                } catch (Throwable t) {
                    Log.e(TAG, "dispatchEventToScript deviceModel failed", t);
                }
            }
        });
    }

    /**
     * Expects {"eventName":"...","eventValues":{...}} and logs every value to Firebase as a
     * string: 100 becomes "100", and a nested object becomes its JSON text. The reply is
     * {"eventName":name}.
     */
    private void onJsbFireBaseLogEvent(final String eventData) {
        try {
            JSONObject eventInfo = new JSONObject(eventData);
            String eventName = (String) eventInfo.get("eventName");

            JSONObject eventValues = (JSONObject) eventInfo.get("eventValues");
            Iterator<String> keys = eventValues.keys();
            Bundle bundle = new Bundle();
            while (keys.hasNext()) {
                String key = keys.next();
                // Numbers and other values are logged as their JSON text.
                String value = eventValues.getString(key);

                bundle.putString(key, value);
            }
            mFirebaseAnalytics.logEvent(eventName, bundle);

            JSONObject data = new JSONObject();
            data.put("eventName", eventName);
            CocosHelper.runOnGameThread(new Runnable() {
                @Override
                public void run() {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("fireBaseLogEvent", data.toString());
                }
            });
        } catch (JSONException e) {
            Log.d("AppActivity","FireBase LogEvent failed\n" +
                    "eventData: " + eventData);

            e.printStackTrace();
        }
    }

    private void onJsbHandler() {
        // Each of the fifteen event names here is both the request the script sends and the name
        // of the reply the handler dispatches. Because put replaces by key, re-registering after
        // offJsbHandler still leaves one listener per name.
        jsbListeners.put("uuid", data -> onJsbUuid(data));
        jsbListeners.put("identification", data -> onJsbIdentification(data));
        jsbListeners.put("macAddress", data -> onJsbMacAddress(data));
        jsbListeners.put("deviceModel", data -> onJsbDeviceModel(data));
        jsbListeners.put("osVersion", data -> onJsbOSVersion(data));
        jsbListeners.put("appsFlyerLogEvent", data -> onJsbAppsFlyerLogEvent(data));
        jsbListeners.put("createNotificationChannel", data -> onJsbCreateNotificationChannel(data));
        jsbListeners.put("initFireBase", data -> onJsbInitFireBase(data));
        jsbListeners.put("fireBaseLogEvent", data -> onJsbFireBaseLogEvent(data));
        jsbListeners.put("pushNotification", data -> onJsbPushNotification(data));
        jsbListeners.put("delNotification", data -> onJsbDelNotification(data));
        jsbListeners.put("androidid", data -> onJsbAndroidId(data));
        jsbListeners.put("imei_meid", data -> onJsbIMEI_MEID(data));
        jsbListeners.put("checkNotification", data -> onJsbCheckNotification(data));
        jsbListeners.put("checkNotificationopen", data -> onJsbCheckNotificationOpen(data));
        // Adds the listeners to the bridge; offJsbHandler later needs these same objects from the
        // map to remove them.
        for (Map.Entry<String, JsbBridgeWrapper.OnScriptEventListener> listener : jsbListeners.entrySet())
            JsbBridgeWrapper.getInstance().addScriptEventListener(listener.getKey(), listener.getValue());
    }

    private void onJsbIMEI_MEID(String data) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Always replies with an empty string; no device identifier is read.
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("imei_meid", "");
                } catch (Throwable t) {
                    Log.e(TAG, "dispatchEventToScript imei_meid failed", t);
                }
            }
        });
    }

    private void onJsbIdentification(String data) {
        String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) androidId = "";
        final String value = androidId;
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("identification", value);
                } catch (Throwable t) {
                    Log.e(TAG, "dispatchEventToScript identification failed", t);
                }
            }
        });
    }

    /**
     * Creates the analytics instance that onJsbFireBaseLogEvent needs. The reply is always
     * "success".
     */
    private void onJsbInitFireBase(String data) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                JsbBridgeWrapper.getInstance().dispatchEventToScript("initFireBase", "success");
            }
        });
    }

    private void onJsbMacAddress(String data) {
        // getMacAddress runs on the calling thread; only the dispatch moves to the game thread.
        final String value = getMacAddress();

        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("macAddress", value);
                } catch (Throwable t) {
                    Log.e(TAG, "dispatchEventToScript macAddress failed", t);
                }
            }
        });
    }

    private void onJsbOSVersion(String data) {
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("osVersion", Integer.toString(Build.VERSION.SDK_INT));
                } catch (Throwable t) {
                    Log.e(TAG, "dispatchEventToScript osVersion failed", t);
                }
            }
        });
    }

    /**
     * Expects {"notificationID":7,"contentTitle":"...","contentText":"...","when":epochMillis} and
     * schedules a broadcast to AutoReceiver at that wall-clock time. Scheduling the same ID again
     * replaces the earlier alarm, because the intents match on their data URI.
     */
    private void onJsbPushNotification(final String eventData) {
        try {
            JSONObject pushInfo = new JSONObject(eventData);
            int notificationID = pushInfo.getInt("notificationID");
            String contentTitle = (String) pushInfo.get("contentTitle");
            String contentText = (String) pushInfo.get("contentText");
            long when = pushInfo.getLong("when");

            Log.d("AppActivity", "PushNotification notificationID:" + notificationID
                    + "contentTitle:" + contentTitle
                    + "contentText:" + contentText
                    + "when:" + when
                    + "current:" + System.currentTimeMillis());

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Intent myIntent = new Intent(this, AutoReceiver.class);
            myIntent.setData(Uri.parse("intent://notification/" + notificationID));
            myIntent.putExtra("myAction", "notify");
            myIntent.putExtra("notificationChannelID", NOTIFICATION_CHANNEL_ID);
            myIntent.putExtra("notificationID", notificationID);
            myIntent.putExtra("contentTitle", contentTitle);
            myIntent.putExtra("contentText", contentText);
            myIntent.putExtra("when", when);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this,0, myIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);
            // RTC_WAKEUP takes wall-clock milliseconds and wakes the device. A time already in the
            // past fires at once, and on API 19 and later set() may deliver late.
            alarmManager.set(AlarmManager.RTC_WAKEUP, when, pendingIntent);

            JSONObject retPush = new JSONObject();
            try {
                retPush.put("notificationID", notificationID);
                retPush.put("errorCode", "");
                retPush.put("description", "");
                CocosHelper.runOnGameThread(new Runnable() {
                    @Override
                    public void run() {
                        JsbBridgeWrapper.getInstance().dispatchEventToScript("pushNotification", retPush.toString());
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            Log.d("AppActivity", "PushNotification onJsbPushNotification failed\n" + "eventData: " + eventData);
            e.printStackTrace();
        }
    }

    /**
     * A new random UUID is generated for every request; nothing is cached.
     */
    private void onJsbUuid(String data) {
        final String uuid = UUID.randomUUID().toString();
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JsbBridgeWrapper.getInstance().dispatchEventToScript("uuid", uuid);
                } catch (Throwable t) {
                    Log.e(TAG, "dispatchEventToScript uuid failed", t);
                }
            }
        });
    }

    /**
     * Opens the image picker; the chosen image comes back through onActivityResult to photoHelper
     * under its album request code.
     */
    public static void openAlbumWithCrop() {
        Intent intent = new Intent(Intent.ACTION_PICK,null);
        intent.setDataAndType(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
        instance.startActivityForResult(intent, instance.photoHelper.REQUEST_CODE_ALBUM_WITH_CROP);
    }

    /**
     * Returns silently when no camera app can handle the capture intent. On API 29 and above the
     * helper supplies a content URI directly; below that it creates a file, which is exposed
     * through FileProvider.
     */
    public static void openCameraWithCrop() {
        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePhotoIntent.resolveActivity(instance.getPackageManager()) == null) return;

        File photoFile = null;
        Uri photoUri = null;

        // 建立相片檔案
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            photoUri = instance.photoHelper.createImageUri("starparty");
        else
            photoFile = instance.photoHelper.createImageFile("starparty");

        if (photoFile == null && photoUri == null) {
            Log.e(TAG, "[openCamera] photo file and uri is null");
            return;
        }

        // The absolute path is stored before the file is turned into a URI, because the camera
        // writes through the URI while the later crop step may need the file path.
        if (photoFile != null) {
            instance.photoHelper.setCameraImagePath(photoFile.getAbsolutePath());
            // The authority string has to match the FileProvider declared for the app, or
            // getUriForFile throws IllegalArgumentException.
            photoUri = FileProvider.getUriForFile(instance, "com.igs.starparty.aos.fileprovider", photoFile);
        }

        Log.d(TAG,"photoUri : " + photoUri);
        // Stored before launching so photoHelper can find the captured image when the result
        // arrives.
        instance.photoHelper.setCameraUri(photoUri);

        if (photoUri != null) {
            takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            // Grants the camera app write access to the URI so it can save the full-size photo
            // there.
            takePhotoIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            instance.startActivityForResult(takePhotoIntent, instance.photoHelper.REQUEST_CODE_CAMERA_WITH_CROP);
        }
    }

    /**
     * Calls the single-shot vibrate(long) with the given duration; the int is widened to long.
     */
    public static void playVibration(int milliseconds) {
        Log.d(TAG, "playVibration");
        Vibrator v = (Vibrator) instance.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(milliseconds);
    }

    public static void queryIncompletePurchases(String qr) {
        InAppBilling.getInstance().queryIncompletePurchases(qr);
    }

    /**
     * EXTRA_TEMPERATURE is reported in tenths of a degree Celsius, so 315 becomes 31.5. A missing
     * extra (-1) leaves the previous value in place.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            if (temperature != -1) {
                deviceTemperature = temperature / 10.0f;
                // Rounds to two decimals. After dividing by ten this only trims float noise, for
                // example 31.499998 back to 31.5.
                deviceTemperature = Math.round(deviceTemperature * 100.0f) / 100.0f;
            }
        }
    };

    private void registerBatteryReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
        // battery state at once and deviceTemperature is set right after onCreate.
        instance.registerReceiver(batteryReceiver, intentFilter);
    }

    /**
     * Asks the Play review API for a ReviewInfo and then launches the in-app review flow.
     * Completion is logged either way, since the API does not say whether the user left a review.
     */
    public static void requestAppReview()
    {
        if (instance == null) {
            Log.e(TAG, "[requestAppReview] activity is null");
            return;
        }

        ReviewManager reviewManager = ReviewManagerFactory.create(instance);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = reviewManager.launchReviewFlow(instance, reviewInfo);
                flow.addOnCompleteListener(flowTask -> {
                    Log.d(TAG, "[requestAppReview] called launchReviewFlow finish");
                });
            } else {
                // There was some problem, log or handle the error code.
                Log.e(TAG, "[requestAppReview] something error: ", task.getException());
            }
        });
    }

    /**
     * The camera, microphone and storage requests differ only in which PermissionSetting preset
     * fills in codes, strings and the reply tag.
     */
    public static void requestCameraPermission() {
        PermissionSetting permissionSetting = new PermissionSetting();
        permissionSetting.InitCameraSetting();
        requestPermission(permissionSetting);
    }
    public static void requestMicPermission() {
        PermissionSetting permissionSetting = new PermissionSetting();
        permissionSetting.InitRecordAudioSetting();
        requestPermission(permissionSetting);
    }

    /**
     * Builds and starts the permission request on the UI thread. Grant or denial shows a toast and
     * sends {"type":"onPermissionsChanged","permission":tag,"result":"GRANTED" or "DENIED"}
     * through sendEventToJsGame.
     */
    private static void requestPermission(PermissionSetting permissionSetting) {
        AppActivity target = instance;
        target.runOnUiThread(() -> {
            // The system result for these request codes comes back through
            // onRequestPermissionsResult, which forwards it to ActivityDelegateManager so these
            // callbacks fire.
            PermissionRequestBuilder.create()
                    .requestCode(permissionSetting.permissionRequestCode)
                    .permissions(permissionSetting.permissionString)
                    .alertEnabled(true)
                    .rationale(new PermissionRationale(permissionSetting.alertTitleString, permissionSetting.alertMsgString))
                    .result(new PermissionResultCallback() {
                        @Override
                        public boolean onRefusedAsk(int requestCode, @NonNull List<String> deniedPermissions) {
                            Log.d(TAG, "[EasyPermission]" + permissionSetting.permissionString + " : refused ask");
                            return super.onRefusedAsk(requestCode, deniedPermissions);
                        }

                        @Override
                        public void onPermissionsGranted(int requestCode) {
                            super.onPermissionsGranted(requestCode);
                            Toast.makeText(instance, permissionSetting.onPermissionsAccessStr, Toast.LENGTH_LONG).show();
                            JSONObject dataToGame = new JSONObject();
                            try {
                                dataToGame.put("type", "onPermissionsChanged");
                                dataToGame.put("permission", permissionSetting.permissionReturnTag);
                                dataToGame.put("result", "GRANTED");
                                sendEventToJsGame(dataToGame);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.d(TAG, "[EasyPermission]" + permissionSetting.permissionString + " : success");
                        }

                        @Override
                        public void onPermissionsDenied(int requestCode, @NonNull List<String> deniedPermissions) {
                            super.onPermissionsDenied(requestCode, deniedPermissions);
                            Toast.makeText(instance, permissionSetting.onPermissionsDismissStr, Toast.LENGTH_LONG).show();
                            JSONObject dataToGame = new JSONObject();
                            try {
                                dataToGame.put("type", "onPermissionsChanged");
                                dataToGame.put("permission", permissionSetting.permissionReturnTag);
                                dataToGame.put("result", "DENIED");
                                sendEventToJsGame(dataToGame);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Log.d(TAG, "[EasyPermission]" + permissionSetting.permissionString + " : denied");
                        }

                        @Override
                        public void onGoToSettings() {
                            Log.d(TAG, "[EasyPermission]" + permissionSetting.permissionString + " : go to setting");
                            super.onGoToSettings();
                        }
                    }).request();
        });
    }

    public static void requestStoragePermission() {
        PermissionSetting permissionSetting = new PermissionSetting();
        permissionSetting.InitAccessSetting();
        requestPermission(permissionSetting);
    }


    public static void saveImageToAlbum(String photoPath)
    {
        Log.d(TAG, "-> call saveImageToAlbum, path : " + photoPath);
        // Delegates directly to photoHelper with the path the script passes.
        instance.photoHelper.saveImageToAlbum(photoPath);
    }

    /**
     * Writes into the same "LoginStorage" preferences that loadLoginCodeToAppStorage reads.
     * apply() writes asynchronously, but an immediate load in the same process still sees the new
     * value. Only the key is logged, not the value.
     */
    public static void saveLoginCodeToAppStorage(String tokenKey, String tokenVal) {
        Context context = instance.getApplicationContext();
        SharedPreferences sharedPreferences = context.getSharedPreferences("LoginStorage", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(tokenKey, tokenVal);
        editor.apply();

        Log.d("saveLoginCodeToAppStorage", "tokenKey: " + tokenKey);
    }

    /**
     * Writes into the folder that loadFromDeviceStorage reads, creating it first. If the folder is
     * missing and cannot be created the method returns silently.
     */
    public static void saveToDeviceStorage(String fileName, String data) {
        String targetPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "com.igs.starparty/";
        File targetFile = new File(targetPath);

        if (!targetFile.exists() && !targetFile.mkdirs())
            return;

        targetFile = new File(targetFile, fileName);

        try {
            // FileOutputStream truncates an existing file, so each save replaces the whole
            // content.
            FileOutputStream outputStream = new FileOutputStream(targetFile);
            outputStream.write(data.getBytes());
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the event to the game thread, where script evaluation runs, and passes it to
     * lobbyEventManager.EventListenerFromJava as a JSON string.
     */
    static void sendEventToJsGame(final JSONObject event) {
        Log.d(TAG, "sendEventToJsGame");
        CocosHelper.runOnGameThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "sendEventToJsGame_runOnUiThread : " + event.toString());
                // Pass the event as an escaped JS string literal
                String callJs = "lobbyEventManager.EventListenerFromJava(" + JSONObject.quote(event.toString()) + ")";

                CocosJavascriptJavaBridge.evalString(callJs);
                Log.d(TAG, "CocosJavascriptJavaBridge Done");
            }
        });
    }

    public static void setRequestedOrientationFullSensor() {
        // Requests the new orientation only when it differs from the current request, which avoids
        // a redundant orientation request. The portrait and landscape variants below use the same
        // check.
        int currentOrientation = instance.getRequestedOrientation();
        if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR)
            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    public static void setRequestedOrientationPortrait() {
        int currentOrientation = instance.getRequestedOrientation();
        if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void setRequestedOrientationSensorLandscape() {
        int currentOrientation = instance.getRequestedOrientation();
        if (currentOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE)
            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public static void setWebviewBackButtonImageByLanguage(String language) {
        Log.e(TAG, "setWebviewBackButtonImageByLanguage unimplemented");
    }

    /**
     * The shared text is indexValue placed in front of message, for example "prefix" and "hello"
     * give "prefixhello". The chooser lets the user pick any app that accepts plain text.
     */
    public static void shareLink(String message, String indexValue) {
        Log.d(TAG, "shareLink: " + message + ", customMessage : " + indexValue);
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, indexValue + message);
        instance.startActivity(Intent.createChooser(share,"分享連結"));
    }

    /**
     * The image is shared through FileProvider, so filePath must lie inside a directory that the
     * provider configuration exposes.
     */
    private static void shareScreenShot(String filePath, String message, String siteUrl) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_TEXT, siteUrl + message);

        File imageFile = new File(filePath);
        Uri uri = FileProvider.getUriForFile(instance, "com.igs.starparty.aos.fileprovider", imageFile);

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        instance.startActivity(Intent.createChooser(shareIntent, "分享遊戲畫面"));
    }

    private static void shareScreenshotMultiple(String paths, String indexValue)
    {
        // Copies indexValue to the clipboard first, so the text can be pasted in apps that ignore
        // EXTRA_TEXT when sharing several images.
        copyToClipboard(indexValue);
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_TEXT, indexValue);
        ArrayList<Uri> imageUris = new ArrayList<>();
        try {
            // Expects a JSON array of file paths. If parsing or any getUriForFile call fails, the
            // URIs collected before the failure are still shared.
            JSONArray pathsArr = new JSONArray(paths);
            for(int i = 0; i < pathsArr.length(); i++){
                String path = pathsArr.getString(i);
                File imageFile = new File(path);
                Uri uri = FileProvider.getUriForFile(instance, "com.igs.starparty.aos.fileprovider", imageFile);
                imageUris.add(uri);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUris);
        instance.startActivity(Intent.createChooser(shareIntent, "分享遊戲畫面"));
    }

    public static boolean shareUrlToFacebook(String url) {
        Log.d(TAG, "shareUrlToFacebook 還沒實作");
        // Returns true unconditionally; the share result is not reported here.
        instance.fbsdk.shareUrlToFacebook(url);

        return true;
    }

    public static boolean shareUrlToMessenger(String url) {
        Log.d(TAG, "shareUrlToFacebook 還沒實作");
        instance.fbsdk.shareUrlToMessenger(url);
        return true;
    }

    public static boolean showAds(String style)
    {
        Log.d(TAG, "showAds 還沒實作");
        return false;
    }

    /**
     * Sends the launch request. Only a success response sets isAppsFlyerInit; on error the flag
     * stays false and only a log records the code and description.
     */
    private void startAppsFlyer() {
        AppsFlyerLib.getInstance().start(this, APPSFLYER_DEV_KEY, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                isAppsFlyerInit = true;
                Log.d("AppActivity", "AppsFlyer Launch sent successfully, got 200 response code from server");
            }
            @Override
            public void onError(int errorCode, @NonNull String errorDesc) {
                Log.d("AppActivity","AppsFlyer Launch failed to be sent:\n" +
                        "Error code: " + errorCode + "\n"
                        + "Error description: " + errorDesc);
            }
        });
    }

    /**
     * Returns false without the microphone permission. Otherwise it opens a mono AudioRecord at
     * 44.1 kHz and tries to start it: if the state reaches RECORDSTATE_RECORDING the mic is free.
     * If another app holds it, startRecording leaves the state unchanged or throws, and the result
     * is false.
     */
    public static boolean validateMicAvailability() {
        String permissionString = checkPermission("microphone");
        if (!permissionString.equals("GRANTED"))
            return false;

        int sampleRateInHz = 44100; // 設定錄音頻率為44.1kHz
        int channelConfig = AudioFormat.CHANNEL_IN_MONO; // 單聲道
        int audioFormat = AudioFormat.ENCODING_DEFAULT; // 預設編碼
        // Buffer size in bytes passed to the AudioRecord constructor; the recording is stopped and
        // released before any data is read.
        int bufferSize = 44100;

        boolean available = false;
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                sampleRateInHz, channelConfig, audioFormat, bufferSize);

        try {
            // 測試麥克風是否已開始
            Log.d(TAG, "麥克風當前狀態："+audioRecord.getRecordingState());
            audioRecord.startRecording();
            Log.d(TAG, "調用錄製後麥克風當前狀態："+audioRecord.getRecordingState());
            if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {

                available = true; // 麥克風可用
                Log.d(TAG, "麥克風開始錄製，沒有被佔用");
            } else {

                Log.d(TAG, "麥克風沒有開始錄製，已被佔用");
            }
        } catch (Exception e) {

            Log.d(TAG, "錄音失敗，麥克風可能已被其他應用程式占用");
        } finally {
            // The recorder is released on every path through the try, so this probe does not keep
            // the mic open.
            audioRecord.release();
        }

        return available;
    }

    /**
     * Forwards every result to each SDK and helper, and each one decides by request code whether
     * the result is its own. linesdk and photoHelper share a try, so a JSONException from linesdk
     * skips photoHelper for that result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.shared().onActivityResult(requestCode, resultCode, data);
        fbsdk.onActivityResult(requestCode, resultCode, data);
        GoogleSDK.getInstance().onActivityResult(requestCode, resultCode, data);
        try {
            linesdk.onActivityResult(requestCode, resultCode, data);
            photoHelper.onActivityResult(requestCode, resultCode, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ActivityDelegateManager.getInstance().onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onBackPressed() {
        SDKWrapper.shared().onBackPressed();
        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        SDKWrapper.shared().onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is set right after super.onCreate, since the initialisers and static methods
        // below read it. super.onCreate also creates mSurfaceView, which observeKeyboardHeight
        // needs.
        instance = this;

        // Keeps the screen on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // ADJUST_RESIZE makes the visible frame shrink when the keyboard opens, which is what the
        // keyboard height calculation measures.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        SDKWrapper.shared().init(this);
        InAppBilling.getInstance().init(this);
        UUIDManager.GetInstance().Init(this);

        fbsdk = new FBSDK();
        fbsdk.init(this);

        GoogleSDK.getInstance().init(this);

        linesdk = new LineSDK();
        linesdk.init(this, this, lineLoginCode);

        photoHelper = new PhotoHelper();
        photoHelper.init(instance);

        ActivityDelegateManager.getInstance().init(instance.getApplication());
        ActivityDelegateManager.getInstance().setDialogStyle(
                new DialogStyleBuilder(DialogStyleBuilder.DialogStyle.STYLE_CUSTOM)
                        .titleGravity(Gravity.CENTER)
                        .messageGravity(Gravity.CENTER)
                        .titleColor("#333333")
                        .titleSize(14)
                        .messageColor("#666666")
                        .messageSize(14)
                        .buttonColor("#0086f6")
                        .negativeText(this.getApplicationContext().getString(R.string.dialogNegative))
                        .positiveText(this.getApplicationContext().getString(R.string.dialogPositive))
        );

        // The helper adds its own script listeners here, and offJsbHandler removes them in
        // onDestroy.
        micHelper = new MicrophoneHelper(this);
        micHelper.onJSB();

        //獲取外部存儲權限
        String permission[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Asks for storage access at startup with request code 101, only when it has not been
        // granted yet.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permission, 101);
        }

        Intent deepLinkIntent = getIntent();
        Uri deepLinkData = deepLinkIntent.getData();
        if (deepLinkData != null) {
            Log.d(TAG, deepLinkData.toString());
            List<String> linkSegmentsList = deepLinkData.getPathSegments();
            // Only a four-segment path is accepted. Example: /shareAction/invite/shareValue/123
            // gives shareAction "invite" and shareValue "123". At launch the pair is only stored
            // and logged, while onNewIntent also sends it to the script.
            if (linkSegmentsList.size() == 4 && linkSegmentsList.get(0).equals("shareAction") && linkSegmentsList.get(2).equals("shareValue")) {
                shareAction = linkSegmentsList.get(1);
                shareValue = linkSegmentsList.get(3);
                Log.d(TAG, shareAction + "&" + shareValue);
            }
        }

        // The flag prevents a second registration for the same activity instance; onDestroy resets
        // it after removal.
        if (!jsbRegistered) {
            jsbRegistered = true;
            onJsbHandler();
        }
        initWithBundleId();

        // Subscribes this device to the "news" messaging topic on every launch.
        FirebaseMessaging.getInstance().subscribeToTopic("news");

            // The registration token is only logged; a failed task returns without any report.
            FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {

                            return;
                        }

                        // Get new FCM registration token
                        String token = task.getResult();

                        Log.d(TAG, "onComplete: " + token);
                    }
                });

        observeKeyboardHeight();
        // Registered last. onDestroy unregisters it and catches the exception thrown if it was
        // never registered.
        registerBatteryReceiver();
    }

    @Override
    protected void onDestroy() {
        // Removes the keyboard listener before the surface view goes away and clears the field so
        // the view is no longer referenced.
        if (keyboardLayoutListener != null && mSurfaceView != null) {
            mSurfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(keyboardLayoutListener);
            keyboardLayoutListener = null;
        }

        try {
            if (batteryReceiver != null) {
                unregisterReceiver(batteryReceiver);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to unregister battery receiver", e);
        }
        // Script listeners are removed after super.onDestroy, and jsbRegistered is reset so a new
        // activity instance registers them again.
        super.onDestroy();

        offJsbHandler();
        jsbRegistered = false;

        // SDKWrapper is torn down only when this activity is the root of its task; otherwise it is
        // left running.
        if (!isTaskRoot()) {
            return;
        }

        SDKWrapper.shared().onDestroy();
    }

    @Override
    public void onLowMemory() {
        SDKWrapper.shared().onLowMemory();
        super.onLowMemory();
    }

    /**
     * Handles deep links that arrive while the activity is already running, and sends them to the
     * script immediately as {"type":"clickLink","result":payload}. Query parameters are tried
     * first, then the four-segment path form.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SDKWrapper.shared().onNewIntent(intent);
        Uri deepLinkData = intent.getData();
        if (null != deepLinkData) {
            Log.d(TAG, String.format("onNewIntent get intent data, %s", deepLinkData.toString()));
            String mainValue = deepLinkData.getQueryParameter("deep_link_value");

            if (mainValue != null && !mainValue.isEmpty()) {
                // Builds the same joined form as the AppsFlyer callback. Example:
                // ?deep_link_value=invite&deep_link_sub1=123&deep_link_sub3=abc gives
                // "invite&123&abc". Empty sub-values are skipped.
                StringBuilder combinedData = new StringBuilder(mainValue);
                for (int i = 1; i <= 10; i++) {
                    String subValue = deepLinkData.getQueryParameter("deep_link_sub" + i);

                    if (subValue != null && !subValue.isEmpty()) {
                        combinedData.append("&").append(subValue);
                    }
                }

                String combineData = combinedData.toString();
                Log.d(TAG, "combineData in onNewIntent = " + combineData);
                if (!combineData.isEmpty()) {
                    JSONObject data = new JSONObject();
                    try {
                        data.put("type", "clickLink");
                        data.put("result", combineData);
                        sendEventToJsGame(data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Once a query payload has been sent, the path form is not checked.
                    return;
                }

            }

            // Used only when there is no deep_link_value. Example:
            // /shareAction/invite/shareValue/123 sends "invite&123".
            List<String> linkSegmentsList = deepLinkData.getPathSegments();
            if (linkSegmentsList.size() == 4 && linkSegmentsList.get(0).equals("shareAction") && linkSegmentsList.get(2).equals("shareValue")) {
                shareAction = linkSegmentsList.get(1);
                shareValue = linkSegmentsList.get(3);
                String strJsbData = shareAction + "&" + shareValue;
                Log.d(TAG, strJsbData);
                JSONObject data = new JSONObject();
                try {
                    data.put("type", "clickLink");
                    data.put("result", strJsbData);
                    sendEventToJsGame(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        SDKWrapper.shared().onPause();
    }

    /**
     * The microphone helper sees every result first. The three PermissionSetting codes are then
     * forwarded to ActivityDelegateManager so the request builder's callbacks fire, and any other
     * code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if(micHelper != null)
            micHelper.handlePermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PermissionSetting.REQUEST_RECORD_AUDIO_PERMISSIONS_CODE:
            case PermissionSetting.REQUEST_CAMERA_PERMISSIONS_CODE:
            case PermissionSetting.REQUEST_ACCESS_PERMISSIONS_CODE:
                // Only the first entry of grantResults is logged; the full arrays are what gets
                // forwarded.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) Log.d(TAG, "onRequestPermissionsResult: permission granted");
                else Log.d(TAG, "onRequestPermissionsResult: permission denied");
                ActivityDelegateManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults, this);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SDKWrapper.shared().onRestart();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // SDKWrapper restores before super and saves before super below, so it handles the bundle
        // before the framework does.
        SDKWrapper.shared().onRestoreInstanceState(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SDKWrapper.shared().onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        SDKWrapper.shared().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        // SDKWrapper is notified before super.onStart, but after super.onStop when stopping.
        SDKWrapper.shared().onStart();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        SDKWrapper.shared().onStop();
    }


    /**
     * Sends {"type": eventTag, "status": result, "result": data} to the script.
     */
    void sendEventToJsGameByContent(final String eventTag, final String result, final String data) {
        // Called on the UI thread by copyToClipboard. The JSON is built here and evaluated on the
        // game thread by sendEventToJsGame; a JSONException only prints.
        Log.d(TAG, String.format("sendEventToJsGameByContent, type %s status %s result %s", eventTag, result, data));
        JSONObject event = new JSONObject();
        try {
            event.put("type", eventTag);
            event.put("status", result);
            event.put("result", data);
            sendEventToJsGame(event);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
