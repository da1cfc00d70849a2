// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): what LINE's
// login screen returned.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineProfile;

import p0.d_2;

public class LineLoginResult {
    private final d_2 code;
    private final LineAccessToken token;
    private final String userId;
    private final String error;

    LineLoginResult(d_2 code, LineAccessToken token, String userId, String error) {
        this.code = code;
        this.token = token;
        this.userId = userId;
        this.error = error;
    }

    public d_2 k() {
        return code;
    }

    public Credential g() {
        return new Credential();
    }

    public LineProfile i() {
        return new LineProfile(userId);
    }

    public String e() {
        return error;
    }

    public class Credential {
        public LineAccessToken a() {
            return token;
        }
    }
}
