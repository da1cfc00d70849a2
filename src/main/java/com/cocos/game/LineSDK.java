/*
 * Signs the user in through the LINE SDK and reports the result to the game script as "lineLogin"
 * JSON events, with a status of success, cancel or fail. login first tries the stored access token
 * and its profile and, if both are usable, reports success at once. Otherwise it opens the
 * interactive login activity under the request code given to init. The host activity must pass its
 * activity results to onActivityResult, which reads the login outcome and sends the event. init
 * must run before login or logout, and the channel ID picked by the type argument is kept in a
 * field that login and logout share.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;
import com.linecorp.linesdk.api.LineApiClientBuilder;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.Arrays;

import com.igs.starparty.aos.R;

import org.json.JSONException;
import org.json.JSONObject;

public class LineSDK {
    // Line
    private String CHANNEL_ID;
    /**
     * Used both to launch the login activity and to recognise its result in onActivityResult; set
     * by init.
     */
    private int REQUEST_CODE;
    private Context context;
    private Activity activity;
    private String m_logTag = "class_LineSDK";
    private String m_toGameEventTag = "lineLogin";

    void init(Activity a, Context c, int requestCode){
        activity = a;
        context = c;
        REQUEST_CODE = requestCode;
    }

    /**
     * Types 0, 1 and 2 pick one of three channel ID string resources. Any other value leaves
     * CHANNEL_ID as the previous login or logout call set it, or null if there was none.
     */
    void login(int _type) throws JSONException, android.content.pm.PackageManager.NameNotFoundException {
        if (_type == 0){
            CHANNEL_ID = context.getString(R.string.lineChannelIdType0);
        }else if (_type == 2){
            CHANNEL_ID = context.getString(R.string.lineChannelIdType2);
        }else if (_type == 1){
            CHANNEL_ID = context.getString(R.string.lineChannelIdType1);
        }

        Log.d(m_logTag, "login");
        // A new API client is built on every call for the chosen channel ID.
        LineApiClient apiClient = new LineApiClientBuilder(activity.getApplicationContext(),
                CHANNEL_ID).build();
        // Reuse a stored, unexpired access token if there is one
        if(apiClient.getCurrentAccessToken().getResponseCode() == LineApiResponseCode.SUCCESS){
            // A successful lookup that has no token data returns with no event and no login
            // screen.
            if(apiClient.getCurrentAccessToken().getResponseData() == null) return;
            String token = apiClient.getCurrentAccessToken().getResponseData().getTokenString();
            long estimateExpireTime = apiClient.getCurrentAccessToken().getResponseData().getEstimatedExpirationTimeMillis();
            long currentTime = System.currentTimeMillis();
            Log.d(m_logTag,"estimateExpireTime : " + estimateExpireTime);
            Log.d(m_logTag,"currentTime : " + currentTime);

            // The expiry is compared with System.currentTimeMillis(), so it is read as epoch
            // milliseconds. An empty or expired token, or one whose user profile cannot be read,
            // falls through to interactive login. The profile is asked for once, and only for a
            // usable token.
            LineApiResponse<LineProfile> profile = null;
            if(!token.isEmpty() && currentTime < estimateExpireTime && (profile = apiClient.getProfile()).getResponseCode() == LineApiResponseCode.SUCCESS){
                JSONObject rootJsonObject = new  JSONObject();//總的json Object
                rootJsonObject.put("type", m_toGameEventTag);
                Log.d(m_logTag, "login onActivityResult, LINE Login onSuccess");
                rootJsonObject.put("status", "success");
                rootJsonObject.put("token", token);
                rootJsonObject.put("id", profile.getResponseData().getUserId());//line的user id

                // Same fields as a successful interactive login in onActivityResult: status, token
                // and the LINE user ID.
                AppActivity.sendEventToJsGame(rootJsonObject);
                return;
            }
        }

        // Only the PROFILE scope is requested. The outcome reaches the activity's onActivityResult
        // under REQUEST_CODE and must be forwarded to this class's onActivityResult.
        Intent loginIntent = com.linecorp.linesdk.auth.LineLoginApi.getLoginIntent(activity.getBaseContext(),
                CHANNEL_ID, new LineAuthenticationParams.Builder().scopes(Arrays.asList(Scope.PROFILE)).build());
        Log.d(m_logTag, "login REQUEST_CODE: " + REQUEST_CODE);
        activity.startActivityForResult(loginIntent, REQUEST_CODE);

    }
    /**
     * Picks the channel ID the same way as login and logs out through a fresh client. The logout
     * result is ignored, and no event is sent to the script.
     */
    void logout(int _type){
        Log.d(m_logTag, "line logout");
        if (_type == 0){
            CHANNEL_ID = context.getString(R.string.lineChannelIdType0);
        }else if (_type == 2){
            CHANNEL_ID = context.getString(R.string.lineChannelIdType2);
        }else if (_type == 1){
            CHANNEL_ID = context.getString(R.string.lineChannelIdType1);
        }

        LineApiClient apiClient = new LineApiClientBuilder(activity.getApplicationContext(),
                CHANNEL_ID).build();
        apiClient.logout();
    }
    /**
     * Results with any other request code are ignored, so the host can forward every activity
     * result here. SUCCESS with a non-empty token and user ID maps to success, and CANCEL and
     * AUTHENTICATION_AGENT_ERROR both map to cancel. Everything else maps to fail, and each case
     * sends exactly one event.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data) throws JSONException {
        Log.d(m_logTag, "onActivityResult");
        // Line 登入
        if (requestCode == REQUEST_CODE) {
            LineLoginResult loginResult = com.linecorp.linesdk.auth.LineLoginApi.getLoginResultFromIntent(data);
            Log.d(m_logTag, "onActivityResult, LINE Login ResponseCode:" + loginResult.getResponseCode().toString());

            JSONObject rootJsonObject = new JSONObject();//總的json Object
            rootJsonObject.put("type", m_toGameEventTag);

            switch (loginResult.getResponseCode()){
                case SUCCESS:
                    String token = loginResult.getLineCredential().getAccessToken().getTokenString();//登入的人的Token
                    String userId = loginResult.getLineProfile().getUserId();
                    // A SUCCESS response is still reported as fail when the token or the user ID
                    // string is empty.
                    if (token.isEmpty() ) {
                        Log.e(m_logTag, "onActivityResult, LINE Login FAILED! token is empty.");
                        rootJsonObject.put("status", "fail");
                    }else if (userId.isEmpty()) {
                        Log.e(m_logTag, "onActivityResult, LINE Login FAILED! id is empty.");
                        rootJsonObject.put("status", "fail");
                    }
                    else {
                        Log.d(m_logTag, "onActivityResult, LINE Login onSuccess");
                        rootJsonObject.put("status", "success");//回傳登入結果狀態
                        rootJsonObject.put("token", token);//app的token
                        rootJsonObject.put("id", userId);//line的user id
                    }
                    AppActivity.sendEventToJsGame(rootJsonObject);
                    break;
                case CANCEL:{
                    //cancel login.
                    Log.e(m_logTag, "[CANCEL] onActivityResult, LINE Login Canceled by user.");
                    rootJsonObject.put("status", "cancel");
                    AppActivity.sendEventToJsGame(rootJsonObject);
                    break;
                }
                case AUTHENTICATION_AGENT_ERROR:
                {
                    Log.e(m_logTag, "[AUTHENTICATION_AGENT_ERROR] onActivityResult, LINE Login Canceled by user.");
                    rootJsonObject.put("status", "cancel");
                    AppActivity.sendEventToJsGame(rootJsonObject);
                    break;
                }
                default:{
                    //login fail. log the error.
                    Log.e(m_logTag, "onActivityResult, LINE Login FAILED!" + loginResult.getErrorData().toString());
                    rootJsonObject.put("status", "fail");
                    AppActivity.sendEventToJsGame(rootJsonObject);
                    break;
                }
            }
        }

    }
}
