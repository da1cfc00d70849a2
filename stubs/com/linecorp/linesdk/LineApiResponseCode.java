// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): the outcome
// code of a LINE call.
package com.linecorp.linesdk;

public enum LineApiResponseCode {
    SUCCESS,
    CANCEL,
    AUTHENTICATION_AGENT_ERROR,
    INTERNAL_ERROR
}
