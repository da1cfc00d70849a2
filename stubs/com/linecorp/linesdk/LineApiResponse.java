// Part of the LINE SDK stand-in (LINE login is a sign-in service, not served here): the outcome of
// an API call with its data.
package com.linecorp.linesdk;

public class LineApiResponse<R> {
    private final LineApiResponseCode code;
    private final R data;

    public LineApiResponse(LineApiResponseCode code, R data) {
        this.code = code;
        this.data = data;
    }

    public LineApiResponseCode getResponseCode() {
        return code;
    }

    public R getResponseData() {
        return data;
    }
}
