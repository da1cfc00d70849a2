/*
 * Tests the login, attribution, deep-link and share paths of AppActivity against the real
 * third-party SDKs under Robolectric. Login screens are caught as activities started for a result,
 * and their results are delivered back through receiveResult. The outcome is then read as the last
 * game event. AppsFlyer's listeners are taken from the SDK singleton by reflection and called
 * directly, and its calls are checked through its log lines. Several tests check that a cached
 * login is reused without a screen and that logout forces the screen again.
 */
package com.cocos.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginClient;
import com.facebook.login.LoginFragment;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.linecorp.linesdk.auth.LineLoginApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends HostedTest {

    private static List<String> appsFlyerLog(String prefix) {
        List<String> found = new ArrayList<>();
        // Only messages under the AppsFlyerLib tag that start with the prefix are kept, in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyerLib")) if (item.msg.startsWith(prefix)) found.add(item.msg);
        return found;
    }

    @Test
    public void appsFlyerStartsOnceAndReportsEvents() throws Exception {
        // The SDK must have been started exactly once during activity startup.
        assertEquals(List.of("start YOUR_APPSFLYER_DEV_KEY"), appsFlyerLog("start"));
        send("appsFlyerLogEvent", "{\"eventName\":\"buy\",\"eventValues\":{\"af_currency\":\"USD\",\"af_revenue\":30},\"apiAid\":\"null\"}");
        send("appsFlyerLogEvent", "{\"eventName\":\"buy\",\"eventValues\":{},\"apiAid\":\"aid-7\"}");
        // Without eventValues this event is expected not to be logged, so only two logEvent lines
        // remain.
        send("appsFlyerLogEvent", "{\"eventName\":\"buy\",\"apiAid\":\"aid-8\"}");
        List<String> logged = appsFlyerLog("logEvent");
        assertEquals(2, logged.size());
        // The currency sent as USD is expected to be logged as TWD, while the revenue passes
        // through. An apiAid of "null" must not become a customer user ID.
        assertTrue(logged.get(0).contains("af_currency=TWD") && logged.get(0).contains("af_revenue=30"));
        assertFalse(logged.get(0).contains("customerUserId=aid"));
        // Empty eventValues still get af_currency=TWD, and a real apiAid is logged as the customer
        // user ID.
        assertTrue(logged.get(1).endsWith("{af_currency=TWD} customerUserId=aid-7"));
        List<String> replies = dispatched("appsFlyerLogEvent");
        // Three sends are expected to give five replies. The first and fifth are the
        // not-initialised error, and the second names the event with error code 40.
        assertEquals(5, replies.size());
        assertEquals("{\"eventName\":\"\",\"errorCode\":\"-1\",\"description\":\"isAppsFlyerInit is false\"}", replies.get(0));
        JSONObject answer = new JSONObject(replies.get(1));
        assertEquals("buy", answer.getString("eventName"));
        assertEquals(40, answer.getInt("errorCode"));
        assertEquals(replies.get(0), replies.get(4));

        // The conversion listener is read from the SDK singleton's field so that each of its four
        // callbacks can be fired directly. Data maps reach the script as JSON objects, and
        // failures as {"error": message}.
        AppsFlyerConversionListener conversion = ReflectionHelpers.getField(AppsFlyerLib.getInstance(), "conversionListener");
        conversion.onConversionDataSuccess(Map.of("af_status", "Organic"));
        conversion.onConversionDataFail("timeout");
        conversion.onAppOpenAttribution(Map.of("link", "x"));
        conversion.onAttributionFailure("bad");
        assertEquals(List.of("{\"af_status\":\"Organic\"}", "{\"error\":\"timeout\"}", "{\"link\":\"x\"}", "{\"error\":\"bad\"}"),
                dispatched("conversionData"));
    }

    @Test
    public void deepLinkCachedAndReadOnce() throws Exception {
        DeepLinkListener listener = ReflectionHelpers.getField(AppsFlyerLib.getInstance(), "deepLinkListener");
        // Present values are joined with "&" in order and an empty one is kept: room, 5, the empty
        // sub3 and z give "room&5&&z". The absent sub2 adds nothing.
        listener.onDeepLinking(new DeepLinkResult(new DeepLink(new JSONObject(
                "{\"deep_link_value\":\"room\",\"deep_link_sub1\":\"5\",\"deep_link_sub3\":\"\",\"deep_link_sub10\":\"z\"}")), null));
        // A result with no link and one with an error must leave the cached link untouched.
        listener.onDeepLinking(new DeepLinkResult(null, null));
        listener.onDeepLinking(new DeepLinkResult(null, DeepLinkResult.Error.NETWORK));
        assertEquals("room&5&&z", AppActivity.getShareData());
        // Reading the link consumes it, so a second read is empty.
        assertEquals("", AppActivity.getShareData());
        listener.onDeepLinking(new DeepLinkResult(new DeepLink(new JSONObject("{\"deep_link_value\":\"shop\"}")), null));
        // cleanDeepLink discards a link that was never read.
        AppActivity.cleanDeepLink();
        assertEquals("", AppActivity.getShareData());
    }

    /**
     * Returns the last game event after checking that it is of the given login type.
     */
    private JSONObject login(String type) throws Exception {
        JSONObject event = lastGame();
        assertEquals(type, event.getString("type"));
        return event;
    }

    @Test
    public void googleLoginCachedOrScreenAndLogout() throws Exception {
        // With no signed-in account a sign-in screen opens with request code 1, and cancelling it
        // reports status "error".
        AppActivity.googleLogin();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, screen.requestCode);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("error", login("googleLogin").getString("status"));

        // An account whose ID token expires an hour from now, so it counts as still valid when
        // cached.
        GoogleSignInAccount account = GoogleSignInAccount.zaa("id-1", "id-token-1", "a@b.c", "A", "A", "B", null,
                System.currentTimeMillis() / 1000 + 3600, "obfuscated", new HashSet<>());
        AppActivity.googleLogin();
        screen = shadowOf(activity).getNextStartedActivityForResult();
        zbn.zbc(activity).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account); // the sign-in screen keeps the account
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // A successful sign-in reports the ID token as its result.
        assertEquals("{\"type\":\"googleLogin\",\"status\":\"success\",\"result\":\"id-token-1\"}", lastGame().toString());

        int events = game().size();
        AppActivity.googleLogin();
        // With the account cached, no screen opens and exactly one more event reports the same
        // token.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(events + 1, game().size());
        assertEquals("id-token-1", login("googleLogin").getString("result"));

        assertTrue(AppActivity.googleLogout());
        AppActivity.googleLogin();
        // After logout the cached account is gone, so the sign-in screen opens again.
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    /**
     * Expects a LINE login screen with request code 105 and the given channel ID, and returns it
     * so that a result can be delivered to it.
     */
    private ShadowActivity.IntentForResult lineScreen(String channel) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(105, screen.requestCode);
        assertEquals(LineLoginApi.ACTION_LOGIN, screen.intent.getAction());
        assertEquals(channel, screen.intent.getStringExtra(LineLoginApi.EXTRA_CHANNEL_ID));
        return screen;
    }

    @Test
    public void lineLoginStoredTokenOrScreenAndLogout() throws Exception {
        assertTrue(AppActivity.lineLogin(0));
        // Login index 0 opens the screen with its own channel ID. Indexes 1 and 2 below each use a
        // different one.
        ShadowActivity.IntentForResult screen = lineScreen("1000000000");
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", login("lineLogin").getString("status"));
        AppActivity.lineLogin(1);
        shadowOf(activity).receiveResult(lineScreen("1000000001").intent, Activity.RESULT_OK,
                new Intent().putExtra(LineLoginApi.EXTRA_TOKEN, "tok"));
        assertEquals("fail", login("lineLogin").getString("status"));

        AppActivity.lineLogin(2);
        shadowOf(activity).receiveResult(lineScreen("1000000002").intent, Activity.RESULT_OK, new Intent()
                .putExtra(LineLoginApi.EXTRA_TOKEN, "line-token").putExtra(LineLoginApi.EXTRA_USER_ID, "U42")
                .putExtra(LineLoginApi.EXTRA_EXPIRES_AT, System.currentTimeMillis() + 3_600_000));
        // A success event carries the token and user ID. The expiry is an hour ahead, so the token
        // can be reused below.
        assertEquals("{\"type\":\"lineLogin\",\"status\":\"success\",\"token\":\"line-token\",\"id\":\"U42\"}", lastGame().toString());

        int events = game().size();
        AppActivity.lineLogin(2);
        // The stored token for index 2 is reused: no screen and one more identical event.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(events + 1, game().size());
        assertEquals("{\"type\":\"lineLogin\",\"status\":\"success\",\"token\":\"line-token\",\"id\":\"U42\"}", lastGame().toString());
        AppActivity.lineLogout(2);
        AppActivity.lineLogin(2);
        // lineLogout(2) drops the stored token, so login index 2 shows the screen again.
        lineScreen("1000000002");

        // Index 0's old screen receives a token that expired 1 ms ago, so the next index 0 login
        // must still open the screen rather than reuse it.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, new Intent()
                .putExtra(LineLoginApi.EXTRA_TOKEN, "old").putExtra(LineLoginApi.EXTRA_USER_ID, "U1")
                .putExtra(LineLoginApi.EXTRA_EXPIRES_AT, System.currentTimeMillis() - 1));
        AppActivity.lineLogin(0);
        lineScreen("1000000000");
    }

    @Test
    public void facebookLoginWithPermissionsAndLogout() throws Exception {
        // Permissions that are not a JSON array make the call return false without opening any
        // screen.
        assertFalse(AppActivity.facebookLogin("not json"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(AppActivity.facebookLogin("[\"public_profile\",\"email\"]"));
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), screen.intent.getComponent().getClassName());
        Bundle sent = screen.intent.getBundleExtra(LoginFragment.REQUEST_KEY);
        LoginClient.Request request = sent.getParcelable(LoginFragment.EXTRA_REQUEST);
        // The JSON array's names must all reach the SDK's login request.
        assertTrue(request.getPermissions().containsAll(Set.of("public_profile", "email")));
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        assertEquals("cancel", login("facebookLogin").getString("status"));

        AppActivity.facebookLogin("[\"public_profile\"]");
        screen = shadowOf(activity).getNextStartedActivityForResult();
        request = screen.intent.getBundleExtra(LoginFragment.REQUEST_KEY).getParcelable(LoginFragment.EXTRA_REQUEST);
        // The token uses the request's application ID so that the SDK accepts it as the answer to
        // that request.
        AccessToken token = new AccessToken("fb-token", request.getApplicationId(), "fb-user", List.of("public_profile"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, new Date(System.currentTimeMillis() + 3_600_000), null, null);
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.Companion.createTokenResult(request, token)));
        // FBSDK's callback reports success with the token and user ID, in the key order type,
        // status, token, id.
        assertEquals("{\"type\":\"facebookLogin\",\"status\":\"success\",\"token\":\"fb-token\",\"id\":\"fb-user\"}", lastGame().toString());
        assertEquals("fb-token", AccessToken.getCurrentAccessToken().getToken());
        assertTrue(AppActivity.facebookLogout());
        // Logout must also clear the SDK's current access token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    /**
     * Searches a bundle and any nested bundles for a value whose string form contains the text.
     * The share dialog places the link in nested extras, not at a known key.
     */
    private static boolean carries(Bundle bundle, String text) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof Bundle ? carries((Bundle) value, text) : String.valueOf(value).contains(text)) return true;
        }
        return false;
    }

    @Test
    public void facebookShareDialogsOpenWithUrl() {
        assertTrue(AppActivity.shareUrlToFacebook("https://party.example/room/7"));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), share.getComponent().getClassName());
        // The Facebook share dialog opens the SDK's activity with the URL somewhere in its extras.
        assertTrue(carries(share.getExtras(), "https://party.example/room/7"));
        assertTrue(AppActivity.shareUrlToMessenger("https://party.example/room/8"));
        Intent message = shadowOf(activity).getNextStartedActivity();
        // Without a Messenger app the SDK's message dialog can only report that it cannot show the link.
        assertEquals(FacebookActivity.class.getName(), message.getComponent().getClassName());
    }
}
