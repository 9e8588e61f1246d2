/*
 * Tests three room-chat behaviours against the stub servers, and each test starts through open,
 * which makes a fresh Bob and room. Ann's id is kept in a static field and added only while still
 * null, while the room counter gives each Bob a distinct login and each room a distinct title.
 * open posts Bob's lines before Ann logs in, binds the message sender, enters the room and waits
 * for Ann's channel connection, so later server-side changes reach the screen. The shown and
 * loaded helpers walk the view tree to find visible views by text or content description, and
 * check that image views hold a bitmap.
 */
package com.solveria.typhoid;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solveria.typhoid.fragment.RoomFragment;
import com.solveria.typhoid.views.MessageStickerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/**
 * In a room with Bob: the top of the history brings older lines, lines are marked seen both ways,
 * and stickers go out from the tray and come in. Ann is logged in again for each.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomChatExtrasTest {
    /**
     * Ann's user id, static so it is added to the stub server only when still null; later open
     * calls reuse it.
     */
    private static String ann;
    /**
     * Counts open calls; each one increments it and appends it to Bob's login and the room title,
     * e.g. the second open call makes bobray2 and Book club 2.
     */
    private static int rooms;
    /**
     * Set by open for the current test: Bob's user id, his session on the API stub and the new
     * room's id.
     */
    private String bob, bobSession, roomId;
    private MainActivity main;

    /** A new room of Ann's with a new Bob, who says the given lines before Ann opens it. */
    private RoomFragment open(String... lines) throws Exception {
        StubServers.start();
        if (ann == null) {
            ann = StubServers.pickleback.addUser("annlee", "secret1", "Ann", "Lee", null);
        }
        rooms++;
        bob = StubServers.pickleback.addUser("bobray" + rooms, "secret2", "Bob", "Ray", null);
        roomId = StubServers.pickleback.addRoom(ann, "Book club " + rooms, "", false, bob);
        // Bob's session lets the test post as him straight to the API, without going through the
        // app.
        bobSession = RoomScreen.session("bobray" + rooms, "secret2");
        for (String line : lines) {
            RoomScreen.say(bobSession, roomId, line);
        }
        // Bound before login so the room screen's sends have the MessageSenderService to go
        // through.
        RoomScreen.serveMessageSender();
        main = Screens.logIn("annlee", "secret1");
        RoomFragment room = RoomScreen.enter(main, roomId);
        // Waiting for Ann's channel means that what Bob posts later arrives while the screen is
        // listening.
        Screens.await("the channel", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return StubServers.channel.isConnected(ann);
            }
        });
        return room;
    }

    @Test
    public void theTopOfTheHistoryBringsOlderLines() throws Exception {
        String[] lines = new String[60];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "line " + i;
        }
        RoomFragment room = open(lines);
        awaitHistory(50, "line 10");
        ((ListView) room.getView().findViewById(R.id.history)).setSelection(0);
        awaitHistory(60, "line 0");
    }

    @Test
    public void linesAreMarkedSeenBothWays() throws Exception {
        RoomFragment room = open("Seen this?");
        // Opening the room should make Ann's app send a receipt for Bob's only line, stored under
        // her id in readReceipts.
        Screens.await("Ann's receipt on Bob's line", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                JSONObject receipts = StubServers.pickleback.messages(roomId).get(0).optJSONObject("readReceipts");
                return receipts != null && receipts.has(ann);
            }
        });
        ((EditText) room.getView().findViewById(R.id.editText)).setText("Yes");
        room.getView().findViewById(R.id.sendButton).performClick();
        // Ann's line is the second stored message; its server id is needed for Bob's receipt.
        Screens.await("Ann's line on the server", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return StubServers.pickleback.messages(roomId).size() == 2;
            }
        });
        String mine = StubServers.pickleback.messages(roomId).get(1).getString("id");
        // Bob marks Ann's line read through the API; getResponseCode completes the request before
        // the wait starts.
        RoomScreen.post("/room/" + roomId + "/readReceipts", bobSession,
                new JSONObject().put("messageIds", new JSONArray().put(mine))).getResponseCode();
        Screens.await("\"Seen by Bob\" on Ann's line", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !shown(list(), TextView.class, "Seen by Bob").isEmpty();
            }
        });
    }

    @Test
    public void stickersGoOutFromTheTrayAndComeIn() throws Exception {
        final RoomFragment room = open();
        // The sticker button opens the tray, whose entries are found by the text or content
        // description "sticker 1" and must be image views for loaded.
        room.getView().findViewById(R.id.stickerButton).performClick();
        Screens.await("the tray's stickers", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return loaded(shown(room.getView().findViewById(R.id.stickerTray), View.class, "sticker 1"));
            }
        });
        // Ann sends the tray's first sticker, which the checks below expect to carry stickerId 1.
        shown(room.getView().findViewById(R.id.stickerTray), View.class, "sticker 1").get(0).performClick();
        // Bob posts sticker 2 with the same message type the checks expect on both messages.
        RoomScreen.post("/room/" + roomId + "/messages", bobSession, new JSONObject().put("type", 7).put("stickerId", 2)).getResponseCode();
        Screens.await("both stickers in the history", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Collects the image of each visible MessageStickerView; both must hold a bitmap
                // and the server must hold both messages before the checks run.
                List<View> images = new ArrayList<View>();
                for (MessageStickerView v : shown(list(), MessageStickerView.class, null)) {
                    images.add(v.getImage());
                }
                return images.size() == 2 && loaded(images) && StubServers.pickleback.messages(roomId).size() == 2;
            }
        });
        // Each stored message is matched to its sender: Ann's must be sticker 1 and Bob's sticker
        // 2.
        for (JSONObject m : StubServers.pickleback.messages(roomId)) {
            assertEquals(m.getString("fromId").equals(ann) ? 1 : 2, m.getInt("stickerId"));
            assertEquals(7, m.getInt("type"));
        }
    }

    private void awaitHistory(final int size, final String first) throws InterruptedException {
        Screens.await(size + " lines from " + first, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomScreen.history(main).size() == size && RoomScreen.history(main).get(0).getBody().equals(first);
            }
        });
    }

    /**
     * The history of whatever fragment is on top, looked up on each call rather than kept.
     */
    private ListView list() {
        return (ListView) RoomTests.top(main).getView().findViewById(R.id.history);
    }

    /** The shown views of that type under v with that text or description (any, for null). */
    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> shown(View v, Class<T> type, String text) {
        // Checks v itself, then recurses into every child of a ViewGroup, so matches come back in
        // tree order.
        List<T> found = new ArrayList<T>();
        // TextViews match on their text, all other views on their content description.
        CharSequence label = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        // A null text matches any visible view of the type; views that are not shown are left out.
        if (type.isInstance(v) && v.isShown() && (text == null || label != null && text.equals(label.toString()))) {
            found.add((T) v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            found.addAll(shown(((ViewGroup) v).getChildAt(i), type, text));
        }
        return found;
    }

    /** Whether each of these image views shows a picture fetched for it. */
    private static boolean loaded(List<? extends View> images) {
        for (View v : images) {
            Drawable d = ((ImageView) v).getDrawable();
            // Anything but a BitmapDrawable that holds a bitmap, including no drawable at all,
            // fails the whole list.
            if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
                return false;
            }
        }
        // An empty list counts as not loaded, so a wait can't pass before any image view exists.
        return !images.isEmpty();
    }
}
