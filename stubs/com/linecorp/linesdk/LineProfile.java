// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): the profile of
// a logged-in user.
package com.linecorp.linesdk;

public class LineProfile {
    private final String userId;

    public LineProfile(String userId) {
        this.userId = userId;
    }

    /** The user id. */
    public String getUserId() {
        return userId;
    }
}
