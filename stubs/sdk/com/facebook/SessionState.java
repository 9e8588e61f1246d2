// Stand-in for the Facebook Android SDK 3.x SessionState (com.facebook.SessionState): the states the
// stand-in Session passes through.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENING,
    OPENED,
    CLOSED_LOGIN_FAILED,
    CLOSED
}
