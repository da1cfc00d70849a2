// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): the scopes a
// login asks for.
package com.linecorp.linesdk.auth;

import java.util.ArrayList;
import java.util.List;

import p0.m_2;

public class LineAuthenticationParams {
    final List<m_2> scopes;

    LineAuthenticationParams(List<m_2> scopes) {
        this.scopes = scopes;
    }

    public static class Builder {
        private List<m_2> scopes = new ArrayList<>();

        public Builder f(List<m_2> scopes) {
            this.scopes = scopes;
            return this;
        }

        public LineAuthenticationParams e() {
            return new LineAuthenticationParams(scopes);
        }
    }
}
