// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): what LINE's
// login screen returned.
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineProfile;

/**
 * Credential and profile are never null here, even after a cancel, unlike the LINE SDK's.
 */
public class LineLoginResult {
    private final LineApiResponseCode code;
    private final LineAccessToken token;
    private final String userId;
    private final String error;

    LineLoginResult(LineApiResponseCode code, LineAccessToken token, String userId, String error) {
        this.code = code;
        this.token = token;
        this.userId = userId;
        this.error = error;
    }

    public LineApiResponseCode getResponseCode() {
        return code;
    }

    public Credential getLineCredential() {
        return new Credential();
    }

    public LineProfile getLineProfile() {
        return new LineProfile(userId);
    }

    public String getErrorData() {
        return error;
    }

    public class Credential {
        public LineAccessToken getAccessToken() {
            return token;
        }
    }
}
