/*
 * Robolectric test of the in-app banner for a CMBuzz channel message. Two stub users share a room,
 * and the first logs in. A CMBuzz naming the room and the second user is pushed on the first
 * user's channel. The test then checks the notification's title, text and tap intent.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.StubServers;

/** A CMBuzz on the channel shows the in-app banner, whose tap opens MainActivity in that room. */
@RunWith(RobolectricTestRunner.class)
public class BuzzBannerTest {
    @Test
    public void buzzOnTheChannelShowsTheBanner() throws Exception {
        StubServers.start();
        final String ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        String bob = StubServers.pickleback.addUser("bobray", "secret2", "Bob", "Ray", null);
        String roomId = StubServers.pickleback.addRoom(bob, "Book club", "", false, ann);
        Screens.logIn("annlee", "secret1");
        // The push is sent only after the first user's channel connection exists on the stub.
        Screens.await("Ann's channel", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return StubServers.channel.isConnected(ann);
            }
        });

        // The payload carries the room id, the sender id and the doorbell flag.
        StubServers.channel.push(List.of(ann), "CMBuzz", new JSONObject().put("roomId", roomId).put("fromId", bob).put("doorbell", true));

        final ShadowNotificationManager nm = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        Screens.await("the banner", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The banner is expected under notification id 1.
                return nm.getNotification(1) != null;
            }
        });
        Notification n = nm.getNotification(1);
        // The title is the sender's first name, and the text names the room.
        assertEquals("Bob", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("is summoning you to Book club", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The content PendingIntent's saved intent must target MainActivity and carry the room id
        // as its "roomId" extra.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(roomId, tap.getStringExtra("roomId"));
    }
}
