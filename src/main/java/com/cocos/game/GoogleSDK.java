package com.cocos.game;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import com.igs.starparty.aos.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google sign-in bridge. Both a cached and a fresh sign-in report to the JS game through one
 * "googleLogin" event carrying status and result.
 */
public class GoogleSDK {
    private static final String TAG = "GoogleSDK";
    private static final GoogleSDK instance = new GoogleSDK();
    /**
     * Must differ from every other request code used by the same activity, since onActivityResult
     * dispatches on it.
     */
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 1;
    private GoogleSignInClient signInClient;
    private static final String GameEventGoogleLogin = "googleLogin";
    private GoogleSDK() {
    }

    public static GoogleSDK getInstance() {
        return instance;
    }

    /**
     * A JSON failure is only printed, so the JS side then receives no event.
     */
    private void sendEventToJsGame(String status, String result) {
        Log.d(TAG, String.format("sendEventToJsGame, status %s", status));
        JSONObject params = new JSONObject();
        try {
            params.put("type", GameEventGoogleLogin);
            params.put("status", status);
            params.put("result", result);
            AppActivity.sendEventToJsGame(params);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before signIn, which uses signInClient.
     */
    public void init(Activity activity) {
        // Configure sign-in to request an ID token and the user's email address.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        signInClient = GoogleSignIn.getClient(activity, gso);
    }

    /**
     * The host activity must forward its results here. Other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Task returned from this call is always completed, no need to attach
        // a listener.
        if (requestCode == REQUEST_CODE_GOOGLE_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {

                GoogleSignInAccount account = task.getResult(ApiException.class);

                Log.d(TAG, "signInResult: success");
                // On success the result field holds the ID token; on failure it holds the
                // exception message.
                sendEventToJsGame("success", account.getIdToken());
            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
                sendEventToJsGame("error", e.getMessage());
            }
        }
    }

    /**
     * Clears the cached account, so the next signIn shows the sign-in screen again.
     */
    public void signOut() {
        signInClient.signOut();
    }

    public void signIn(Activity activity) {
        Log.d(TAG, "signIn");
        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        // A cached, unexpired account is reported at once without showing any sign-in UI.
        if (account != null && !account.isExpired()) {
            sendEventToJsGame("success", account.getIdToken());
            return;
        }

        Intent signInIntent = signInClient.getSignInIntent();
        activity.startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE_SIGN_IN);
    }
}
