/*
 * Logs in, has the stub expire the user's sessions, then makes one GetFollowers call and waits for
 * its callback. The callback must report ok, the user must stay active, and the cookie must differ
 * from the login's. Together these show the call succeeded on a new session.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServers;

/** A call answered 403 (session timed out) refreshes the session and is replayed. */
@RunWith(RobolectricTestRunner.class)
public class SessionRefreshTest {
    @Test
    public void forbiddenCallIsReplayedWithNewSession() throws Exception {
        StubServers.start();
        String userId = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        Screens.logIn("annlee", "secret1");
        // The cookie value is captured before the expiry so it can be compared at the end.
        String oldSession = PicklebackClient.INSTANCE.getSessionCookie().getValue();

        StubServers.pickleback.expireSessions(userId);
        // A one-element array lets the anonymous callback hand back its status. null means the
        // callback has not run yet.
        final Status[] result = new Status[1];
        PicklebackClient.INSTANCE.GetFollowers(Pickleback.GetFollowersRequest.getDefaultInstance(),
                new Rpc.Callback<Pickleback.GetFollowersResponse>() {
                    @Override
                    public void done(Status status, Pickleback.GetFollowersResponse response) {
                        result[0] = status;
                    }
                });
        // await idles the main looper on each pass, which lets the callback be delivered.
        Screens.await("the replayed call", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return result[0] != null;
            }
        });

        assertTrue(result[0].ok());
        assertNotNull(AppState.INSTANCE.getActiveUser());
        assertNotEquals(oldSession, PicklebackClient.INSTANCE.getSessionCookie().getValue());
    }
}
