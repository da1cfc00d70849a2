// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here). b() gives the
// Intent of LINE's login screen, which this host does not have; the screen returns the extras
// EXTRA_TOKEN, EXTRA_EXPIRES_AT and EXTRA_USER_ID, or nothing when the user cancels.
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;

import java.util.ArrayList;

import p0.d_2;
import p0.m_2;
import q0.a_2;

public class LineLoginApi {
    public static final String ACTION_LOGIN = "com.linecorp.linesdk.auth.LOGIN";
    public static final String EXTRA_CHANNEL_ID = "channelId";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_TOKEN = "accessToken";
    public static final String EXTRA_EXPIRES_AT = "expiresAt";
    public static final String EXTRA_USER_ID = "userId";

    private static Context loginContext;
    private static String loginChannelId;

    public static Intent b(Context context, String channelId, LineAuthenticationParams params) {
        loginContext = context.getApplicationContext();
        loginChannelId = channelId;
        ArrayList<String> scopes = new ArrayList<>();
        for (m_2 scope : params.scopes) scopes.add(scope.toString());
        return new Intent(ACTION_LOGIN).putExtra(EXTRA_CHANNEL_ID, channelId).putStringArrayListExtra(EXTRA_SCOPES, scopes);
    }

    public static LineLoginResult getLoginResultFromIntent(Intent data) {
        if (data == null || data.getExtras() == null) return new LineLoginResult(d_2.CANCEL, null, null, "cancelled");
        String token = data.getStringExtra(EXTRA_TOKEN);
        String userId = data.getStringExtra(EXTRA_USER_ID);
        if (token == null || userId == null) return new LineLoginResult(d_2.INTERNAL_ERROR, null, null, "no token or user id in " + data.getExtras());
        LineAccessToken accessToken = new LineAccessToken(token, data.getLongExtra(EXTRA_EXPIRES_AT, 0));
        new a_2(loginContext, loginChannelId).keep(accessToken, userId);
        return new LineLoginResult(d_2.SUCCESS, accessToken, userId, null);
    }
}
