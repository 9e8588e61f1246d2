// Stand-in for the Facebook Android SDK 3.x Response (com.facebook.Response): the outcome of a Graph
// request; getError() is null on success.
package com.facebook;

public class Response {
    private final FacebookRequestError mError;

    Response(FacebookRequestError error) {
        mError = error;
    }

    public final FacebookRequestError getError() {
        return mError;
    }
}
