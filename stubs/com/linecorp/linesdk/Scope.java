// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): a login scope.
package com.linecorp.linesdk;

public class Scope {
    /** The user's profile. */
    public static final Scope PROFILE = new Scope("profile");

    final String code;

    Scope(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return code;
    }
}
