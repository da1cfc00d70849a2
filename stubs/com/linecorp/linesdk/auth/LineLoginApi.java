// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here).
// getLoginIntent gives the Intent of LINE's login screen, which this host does not have; the
// screen returns the extras EXTRA_TOKEN, EXTRA_EXPIRES_AT and EXTRA_USER_ID, or nothing when the
// user cancels.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.api.LineApiClient;

import java.util.ArrayList;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channelId";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_TOKEN = "accessToken";
    public static final String EXTRA_EXPIRES_AT = "expiresAt";
    public static final String EXTRA_USER_ID = "userId";

    private static Context loginContext;
    private static String loginChannelId;

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        loginContext = context.getApplicationContext();
        loginChannelId = channelId;
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.scopes) scopes.add(scope.toString());
        return new Intent(ACTION_LOGIN).putExtra(EXTRA_CHANNEL_ID, channelId).putStringArrayListExtra(EXTRA_SCOPES, scopes);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null || data.getExtras() == null) return new LineLoginResult(LineApiResponseCode.CANCEL, null, null, "cancelled");
        String token = data.getStringExtra(EXTRA_TOKEN);
        String userId = data.getStringExtra(EXTRA_USER_ID);
        if (token == null || userId == null) return new LineLoginResult(LineApiResponseCode.INTERNAL_ERROR, null, null, "no token or user id in " + data.getExtras());
        LineAccessToken accessToken = new LineAccessToken(token, data.getLongExtra(EXTRA_EXPIRES_AT, 0));
        new LineApiClient(loginContext, loginChannelId).keep(accessToken, userId);
        return new LineLoginResult(LineApiResponseCode.SUCCESS, accessToken, userId, null);
    }
}
