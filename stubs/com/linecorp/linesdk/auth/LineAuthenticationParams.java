// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): the scopes a
// login asks for.
package com.linecorp.linesdk.auth;

import java.util.ArrayList;
import java.util.List;

import com.linecorp.linesdk.Scope;

public class LineAuthenticationParams {
    final List<Scope> scopes;

    LineAuthenticationParams(List<Scope> scopes) {
        this.scopes = scopes;
    }

    public static class Builder {
        private List<Scope> scopes = new ArrayList<>();

        public Builder scopes(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        public LineAuthenticationParams build() {
            return new LineAuthenticationParams(scopes);
        }
    }
}
