// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): the outcome
// code of a LINE call, under the name the app's build gave it.
package p0;

public enum d_2 {
    SUCCESS,
    CANCEL,
    AUTHENTICATION_AGENT_ERROR,
    INTERNAL_ERROR
}
