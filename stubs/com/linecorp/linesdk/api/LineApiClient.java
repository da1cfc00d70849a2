// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): the API client
// of one channel. It keeps the token of that channel's last successful login, with its user's id,
// in app-private storage.
package com.linecorp.linesdk.api;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponse;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

public class LineApiClient {
    private final SharedPreferences store;
    private final String channelId;

    public LineApiClient(Context context, String channelId) {
        this.store = context.getSharedPreferences("linesdk", Context.MODE_PRIVATE);
        this.channelId = channelId;
    }

    /** The channel's token is forgotten. */
    public LineApiResponse<Object> logout() {
        store.edit().remove(channelId + ".token").remove(channelId + ".expiresAt").remove(channelId + ".userId").apply();
        return new LineApiResponse<>(LineApiResponseCode.SUCCESS, null);
    }

    /** The current access token, or a non-success code when there is none. */
    public LineApiResponse<LineAccessToken> getCurrentAccessToken() {
        String token = store.getString(channelId + ".token", null);
        if (token == null) return new LineApiResponse<>(LineApiResponseCode.INTERNAL_ERROR, null);
        return new LineApiResponse<>(LineApiResponseCode.SUCCESS, new LineAccessToken(token, store.getLong(channelId + ".expiresAt", 0)));
    }

    /** The profile of the token's user, or a non-success code when there is none. */
    public LineApiResponse<LineProfile> getProfile() {
        String userId = store.getString(channelId + ".userId", null);
        if (userId == null) return new LineApiResponse<>(LineApiResponseCode.INTERNAL_ERROR, null);
        return new LineApiResponse<>(LineApiResponseCode.SUCCESS, new LineProfile(userId));
    }

    public void keep(LineAccessToken token, String userId) {
        store.edit().putString(channelId + ".token", token.getTokenString()).putLong(channelId + ".expiresAt", token.getEstimatedExpirationTimeMillis())
                .putString(channelId + ".userId", userId).apply();
    }
}
