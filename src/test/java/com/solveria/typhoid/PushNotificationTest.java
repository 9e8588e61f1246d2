/*
 * Logs Ann in and sends the same room-message push twice. While MainActivity is resumed it must
 * post nothing; after a pause it must post a notification with the expected sound. Tapping that
 * notification opens MainActivity on the room screen. An invite push for a room Ann is only
 * invited to must open that room's card. deliver routes each push through the real broadcast
 * receiver and GCMIntentService and waits for the service to stop itself. notifications gives the
 * shadow of the system NotificationManager.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.solveria.typhoid.fragment.RoomCardFragment;
import com.solveria.typhoid.fragment.RoomFragment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.StubServers;

/**
 * A push for a room message, with the app in the background, posts a notification with the new
 * message sound that opens MainActivity in that room; while a screen is in front it posts none.
 * An invite push for a room I'm only invited to opens that room's card.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    @Test
    public void roomMessagePushOpensTheRoomAndNoneIsPostedWhileInFront() throws Exception {
        StubServers.start();
        String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("bobray", "secret2", "Bob", "Ray", null);
        final String roomId = StubServers.pickleback.addRoom(bob, "Book club", "", false, ann);
        RoomScreen.serveMessageSender();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((TextView) login.findViewById(R.id.loginInput)).setText("annlee");
        ((TextView) login.findViewById(R.id.passwordInput)).setText("secret1");
        login.findViewById(R.id.loginButton).performClick();
        // Robolectric only records the start made by the login, so MainActivity is built from the
        // captured intent and kept as a controller so it can be paused later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, Screens.awaitStarted(MainActivity.class)).setup();
        Screens.await("the room", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return AppState.INSTANCE.getRoom(roomId) != null;
            }
        });
        // One intent is reused for both deliveries, so the only difference between them is whether
        // a screen is in front.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "4")
                .putExtra("roomId", roomId).putExtra("userId", bob).putExtra("title", "Bob Ray").putExtra("text", "hello");

        deliver(push);
        // MainActivity is resumed, so nothing is posted under id 0.
        assertNull(notifications().getNotification(0));

        main.pause();
        // Idles the main looper for one second so work queued by the pause runs before
        // getAppActive is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(AppState.INSTANCE.getAppActive());
        deliver(push);

        Notification n = notifications().getNotification(0);
        assertNotNull(n);
        // The sound is compared as a full android.resource URI with a numeric resource id, so this
        // breaks if that id changes.
        assertEquals(Uri.parse("android.resource://com.solveria.typhoid/2131099650"), n.sound);
        // Sending the content intent records a MainActivity start, which is then built from the
        // captured intent.
        n.contentIntent.send();
        Intent tap = Screens.awaitStarted(MainActivity.class);
        ActivityController<MainActivity> openedScreen = Robolectric.buildActivity(MainActivity.class, tap).setup();
        final MainActivity opened = openedScreen.get();
        Screens.await("the room screen", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(opened) instanceof RoomFragment;
            }
        });
        // The room screen must carry the pushed room's id under Constants.ROOM_ID.
        assertEquals(roomId, RoomTests.top(opened).getArguments().getString(Constants.ROOM_ID));

        // Chess club is created without Ann, and the pending invite makes her only invited.
        String invited = StubServers.pickleback.addRoom(bob, "Chess club", "", false);
        StubServers.pickleback.addPendingInvite(invited, bob, ann);
        // The opened screen is paused and idled like the first one, so the invite push is also
        // handled with the app in the background and gets posted.
        openedScreen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "3").putExtra("p", "1")
                .putExtra("roomId", invited).putExtra("userId", bob).putExtra("title", "Bob Ray invited you to Chess club"));
        // The invite's notification is expected under id 0 again.
        notifications().getNotification(0).contentIntent.send();
        final MainActivity card = Robolectric.buildActivity(MainActivity.class, Screens.awaitStarted(MainActivity.class)).setup().get();
        Screens.await("the invited room's card", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(card) instanceof RoomCardFragment;
            }
        });
        assertEquals("Chess club", ((TextView) RoomTests.top(card).getView().findViewById(R.id.room_title)).getText().toString());
    }

    /** A push as GCM hands it over: a RECEIVE broadcast, which GCMReceiver passes to GCMIntentService. */
    private static void deliver(final Intent push) throws InterruptedException {
        // Builds the broadcast the way GCM sends it: a copy of the push limited to the app's
        // package and carrying the package name as its category.
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(push).setPackage(app.getPackageName()).addCategory(app.getPackageName()));
        // Running the main looper lets the receiver handle the broadcast and start the service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        // Skips recorded service starts until one targets GCMIntentService with the push's action.
        // If none does, the loop ends on null and the assertion below fails.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !(GCMIntentService.class.getName().equals(started.getComponent().getClassName())
                && push.getAction().equals(started.getAction())));
        assertNotNull("GCMReceiver started no GCMIntentService", started);
        // Robolectric does not run started services, so the service is built from the found intent
        // and given one start command with flags 0 and start id 1.
        final GCMIntentService service = Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1).get();
        Screens.await("the push handled", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Handling is done once the service has stopped itself.
                return shadowOf(service).isStoppedBySelf();
            }
        });
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
