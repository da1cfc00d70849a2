/*
 * Lets the game log in to Facebook and share links through the Facebook SDK for one host activity.
 * init stores the activity and registers a single login callback on a new CallbackManager. login
 * opens the SDK's login screen. The callback fires only after the host passes its activity results
 * into onActivityResult. It then builds a JSON event with event and hands it to
 * AppActivity.sendEventToJsGame. The two share methods open a dialog and report nothing back to
 * the script.
 */
package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook login and share. Login results go to the script as "facebookLogin" events whose status
 * is "success", "cancel" or "fail".
 */
public class FBSDK {
    private static final String TAG = "FBSDK";
    private static final String GameEventFacebookLogin = "facebookLogin";
    private Activity activity;
    private CallbackManager callbackManager;

    /**
     * Must run before the other methods, which all use activity or callbackManager.
     */
    public void init(Activity a) {
        activity = a;
        callbackManager = CallbackManager.Factory.create();
        // The callback is registered on the LoginManager singleton but tied to this
        // callbackManager, so only results routed through this object's onActivityResult reach it.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(TAG, "login onSuccess");
                JSONObject params = event("success");
                try {
                    // Only a successful login adds token and id. If put fails, the stack trace is
                    // printed and the event is still sent, carrying type and status only.
                    params.put("token", loginResult.getAccessToken().getToken());
                    params.put("id", loginResult.getAccessToken().getUserId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                AppActivity.sendEventToJsGame(params);
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "login onCancel");
                AppActivity.sendEventToJsGame(event("cancel"));
            }

            @Override
            public void onError(FacebookException error) {
                Log.e(TAG, "login onError " + error);
                AppActivity.sendEventToJsGame(event("fail"));
            }
        });
    }

    /**
     * The JSON gets type first and status second, so a serialised event reads like
     * {"type":"facebookLogin","status":"cancel"}. The tests compare whole strings in that order.
     */
    private JSONObject event(String status) {
        JSONObject params = new JSONObject();
        try {
            params.put("type", GameEventFacebookLogin);
            params.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    public void login(ArrayList<String> permissions) {
        // The permission names are passed as read permissions. The login callback registered in
        // init reports the outcome, not this call.
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }

    public void logout() {
        LoginManager.getInstance().logOut();
    }

    public void shareUrlToFacebook(String url) {
        ShareDialog.show(activity, new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build());
    }

    public void shareUrlToMessenger(String url) {
        MessageDialog.show(activity, new ShareLinkContent.Builder().setContentUrl(Uri.parse(url)).build());
    }

    /**
     * The host activity must forward its results here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host must forward every activity result here. Without this call the login screen's
        // result never reaches the registered callback, and the script gets no facebookLogin
        // event.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
