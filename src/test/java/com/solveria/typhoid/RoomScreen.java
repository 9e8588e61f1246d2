/*
 * Helpers shared by the room tests. Some drive the app: binding the message sender, entering a
 * room, reading the history and choosing media. Others act as another member by talking to the API
 * stub over HTTP. session logs in and returns the session cookie's value, and say and post send it
 * back as the pb.sid cookie, so a test can post messages, receipts or presence as that member. The
 * reading helpers go through whatever fragment RoomTests.top reports, and the waiting helpers poll
 * with Screens.await, so both suit asynchronous updates.
 */
package com.solveria.typhoid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import com.solveria.typhoid.fragment.RoomFragment;
import com.solveria.typhoid.model.HistoryItem;
import com.solveria.typhoid.model.Room;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/** Steps shared by the room screen tests. */
final class RoomScreen {
    private RoomScreen() {
    }

    /**
     * The app's MessageSenderService, handed to whoever binds it (Robolectric binds a service only
     * to the binder it is given).
     */
    static void serveMessageSender() {
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its creation; its binder is then registered
        // for bindService calls to that component.
        MessageSenderService sender = Robolectric.setupService(MessageSenderService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MessageSenderService.class),
                sender.onBind(null));
    }

    /** Enters the room from MainActivity once the user's rooms hold it, and returns its screen. */
    static RoomFragment enter(final MainActivity main, final String roomId) throws InterruptedException {
        Screens.await("the room " + roomId, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // The room must be in AppState first, because enterRoom takes the Room object
                // itself.
                return AppState.INSTANCE.getRoom(roomId) != null;
            }
        });
        main.enterRoom(AppState.INSTANCE.getRoom(roomId), 0);
        // Entering is asynchronous, so the screen is returned only once a RoomFragment is on top.
        Screens.await("the room screen", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return RoomTests.top(main) instanceof RoomFragment;
            }
        });
        return (RoomFragment) RoomTests.top(main);
    }

    /** The messages the room screen's history shows, oldest first. */
    static List<Room.Message> history(MainActivity main) {
        ListView list = (ListView) RoomTests.top(main).getView().findViewById(R.id.history);
        List<Room.Message> shown = new ArrayList<Room.Message>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            HistoryItem item = (HistoryItem) list.getAdapter().getItem(i);
            // Items with no message are left out, so the result holds messages only.
            if (item.message != null) {
                shown.add(item.message);
            }
        }
        return shown;
    }

    /**
     * Waits until the room screen's history shows a sent (no longer pending) message of this type
     * and, unless null, this body; returns it.
     */
    static Room.Message awaitShown(final MainActivity main, String what, final int type, final String body)
            throws InterruptedException {
        // A one-element array lets the anonymous supplier hand the match back out.
        final Room.Message[] shown = new Room.Message[1];
        Screens.await(what, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // False until the room screen is on top, since history reads the history list of
                // the top fragment.
                if (!(RoomTests.top(main) instanceof RoomFragment)) {
                    return false;
                }
                for (Room.Message m : history(main)) {
                    // Pending and placeholder messages are skipped; a null body matches any body
                    // of the type, for instance a sticker.
                    if (!m.isPending() && !m.isPlaceholder() && m.getType() == type && (body == null || body.equals(m.getBody()))) {
                        shown[0] = m;
                        return true;
                    }
                }
                return false;
            }
        });
        return shown[0];
    }

    /** Opens the room's add-media sheet and picks the entry with this label. */
    static void addMedia(RoomFragment room, String label) {
        room.getView().findViewById(R.id.addContentButton).performClick();
        // Idling the main looper runs the posted work, so the chooser fragment exists before it is
        // looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) room.getChildFragmentManager().findFragmentByTag("mediaChooser").getView()
                .findViewById(R.id.mediaTypeGridView);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Adapter items are compared with the label, so the grid's items are taken to be the
            // label strings.
            if (label.equals(grid.getAdapter().getItem(i))) {
                shadowOf(grid).performItemClick(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // A missing label fails the test here rather than at a later wait.
        throw new AssertionError("no media type " + label);
    }

    /** Another member's session on the API stub (its pb.sid). */
    static String session(String login, String password) throws Exception {
        HttpURLConnection c = post("/login", null, new JSONObject().put("login", login).put("password", password));
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            // Only Set-Cookie headers are scanned, case-insensitively; the status line's null key
            // just fails equalsIgnoreCase.
            for (String cookie : "Set-Cookie".equalsIgnoreCase(h.getKey()) ? h.getValue() : List.<String>of()) {
                if (cookie.startsWith("pb.sid=")) {
                    // 7 is the length of "pb.sid=", and the value runs to the first semicolon,
                    // e.g. "pb.sid=abc; Path=/" gives abc.
                    return cookie.substring(7, cookie.indexOf(';'));
                }
            }
        }
        throw new AssertionError("no session for " + login);
    }

    /** A text message from that member, sent through the API. */
    static void say(String sid, String roomId, String text) throws Exception {
        // getResponseCode waits for the stub's answer, so the message is stored before this
        // returns.
        post("/room/" + roomId + "/messages", sid, new JSONObject().put("type", 0).put("body", text)).getResponseCode();
    }

    static HttpURLConnection post(String path, String sid, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + StubServers.HOST + ":" + StubServers.PICKLEBACK_PORT + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // With a null sid no cookie is sent, as for the login request itself.
        if (sid != null) {
            c.setRequestProperty("Cookie", "pb.sid=" + sid);
        }
        // Writing the body sends it; callers still read the response, e.g. with getResponseCode,
        // to finish the exchange.
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }
}
