// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): the API client
// of one channel, under the name the app's build gave it. It keeps the token of that channel's
// last successful login, with its user's id, in app-private storage.
package q0;

import android.content.Context;
import android.content.SharedPreferences;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineProfile;

import p0.d_2;

public class a_2 {
    private final SharedPreferences store;
    private final String channelId;

    public a_2(Context context, String channelId) {
        this.store = context.getSharedPreferences("linesdk", Context.MODE_PRIVATE);
        this.channelId = channelId;
    }

    /** Logs out: the channel's token is forgotten. */
    public Response a() {
        store.edit().remove(channelId + ".token").remove(channelId + ".expiresAt").remove(channelId + ".userId").apply();
        return new Response(d_2.SUCCESS, null);
    }

    /** The current access token, or a non-success code when there is none. */
    public Response c() {
        String token = store.getString(channelId + ".token", null);
        if (token == null) return new Response(d_2.INTERNAL_ERROR, null);
        return new Response(d_2.SUCCESS, new LineAccessToken(token, store.getLong(channelId + ".expiresAt", 0)));
    }

    /** The profile of the token's user, or a non-success code when there is none. */
    public Response b() {
        String userId = store.getString(channelId + ".userId", null);
        if (userId == null) return new Response(d_2.INTERNAL_ERROR, null);
        return new Response(d_2.SUCCESS, new LineProfile(userId));
    }

    public void keep(LineAccessToken token, String userId) {
        store.edit().putString(channelId + ".token", token.d()).putLong(channelId + ".expiresAt", token.a())
                .putString(channelId + ".userId", userId).apply();
    }

    public static class Response {
        private final d_2 code;
        private final Object data;

        Response(d_2 code, Object data) {
            this.code = code;
            this.data = data;
        }

        public d_2 d() {
            return code;
        }

        public Object e() {
            return data;
        }
    }
}
