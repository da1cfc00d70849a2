// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): an access
// token with its expiry.
package com.linecorp.linesdk;

public class LineAccessToken {
    private final String token;
    private final long expiresAt;

    public LineAccessToken(String token, long expiresAt) {
        this.token = token;
        this.expiresAt = expiresAt;
    }

    /** The expiry, in epoch milliseconds. */
    public long getEstimatedExpirationTimeMillis() {
        return expiresAt;
    }

    /** The token text. */
    public String getTokenString() {
        return token;
    }
}
