/*
 * After a normal login, the session cookie is replaced by one the stub never issued and a call is
 * made. The app must then start HomeActivity and clear the active user, both in memory and on
 * disk.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** A call answered 401 (the server has no such session) logs the user out to HomeActivity. */
@RunWith(RobolectricTestRunner.class)
public class SessionExpiredTest {
    @Test
    public void unauthorizedCallLogsOutToHome() throws Exception {
        StubServers.start();
        StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        Screens.logIn("annlee", "secret1");

        PicklebackClient.INSTANCE.setSessionCookie(new BasicClientCookie("pb.sid", "forgotten"));
        // The callback is null. The call's outcome is only observed through the logout it causes.
        PicklebackClient.INSTANCE.GetFollowers(Pickleback.GetFollowersRequest.getDefaultInstance(), null);

        // awaitStarted drains the started intents until it finds HomeActivity's.
        Screens.awaitStarted(HomeActivity.class);
        assertNull(AppState.INSTANCE.getActiveUser());
        assertFalse(AppState.hasActiveUserOnDisk(AppState.INSTANCE.context));
    }
}
