// Stand-in for the Facebook Android SDK 3.x FacebookRequestError (com.facebook.FacebookRequestError):
// why a Graph request failed.
package com.facebook;

public final class FacebookRequestError {
    private final String mErrorMessage;

    FacebookRequestError(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: " + mErrorMessage + "}";
    }
}
