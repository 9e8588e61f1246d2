// Stand-in for the Pickleback API server the app reaches at R.string.pb_host: HTTP JSON calls in
// the envelope Rpc.ProtoTransformer reads ({"success","code","error","data"}, HTTP 200 with a
// PBError code on failure, 401 for a dead session, 403 for one to refresh), sessions in the pb.sid
// cookie, users, the social graph, rooms and their messages, upload tokens, tecate lookups, and the
// Twitter/Instagram sign-in redirects (plain stand-ins for those services). Everything lives in
// memory. Each call's effect on other users is pushed to them over ChannelServer, under the
// event names of Pickleback.Channel (the message names). Routes are listed in the constructor.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class PicklebackServer {
    // PBError.ErrorCode numbers
    static final int BAD_REQUEST = 2, NOT_FOUND = 3, BLOCKED = 4, NOT_MEMBER_OF_ROOM = 5, NOT_ALLOWED = 7,
            PERMISSION_DENIED = 9, ALREADY_EXISTS = 16;
    static final long SESSION_TTL_MS = 24 * 3600 * 1000L;
    static final int PAGE_SIZE = 20;

    private final HttpServer http;
    private final ChannelServer channel;
    private final UploadServer uploads;
    private final SecureRandom random = new SecureRandom();
    private final List<Route> routes = new ArrayList<>();
    private int counter;
    private long lastStamp;

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, String> phoneCodes = new HashMap<>();   // phone -> code sent by "SMS"
    private final Map<String, String> emailCodes = new HashMap<>();   // email -> code sent by "mail"
    private final Map<String, String[]> oauth = new HashMap<>();      // token -> {service, secret, account id}
    private final Map<String, Set<String>> accounts = new HashMap<>(); // service -> stand-in accounts
    private final Map<String, String[]> inviteLinks = new HashMap<>();   // link token -> {room id, inviter id}
    private JSONObject updatePrompt;  // the config's update_prompt, set with POST /config/updatePrompt

    /** Called for the stage RPCs (shared space, video play/pause/seek) with the room, user, rpc and request. */
    public interface StageListener {
        void onStage(String roomId, String userId, String rpc, JSONObject req) throws Exception;
    }

    public volatile StageListener stage;

    static class User {
        String id, authKey, password, first = "", last = "", username, email, phone, bio, fbId, mixpanelId, googleEmail, gcmToken;
        final Set<String> verifiedEmails = new LinkedHashSet<>(), unverifiedEmails = new LinkedHashSet<>();
        final Set<String> verifiedPhones = new LinkedHashSet<>(), unverifiedPhones = new LinkedHashSet<>();
        final Set<String> friends = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        final Map<String, String> social = new HashMap<>();              // service -> own social id
        final Map<String, Set<String>> socialFriends = new HashMap<>();  // service -> their social ids
        final Set<String> contacts = new HashSet<>();                    // uploaded phones and emails
        final Set<String> dismissedRooms = new HashSet<>();              // recommendations turned down
        JSONObject tracking;
        boolean privateProfile, shareOnlineStatus = true;

        String name() {
            return (first + " " + last).trim();
        }
    }

    static class Session {
        final String userId;
        long expires;

        Session(String userId, long expires) {
            this.userId = userId;
            this.expires = expires;
        }
    }

    static class Room {
        final String id;
        final JSONObject attrs = new JSONObject();  // the Room fields kept as sent
        final Set<String> members = new LinkedHashSet<>(), admins = new LinkedHashSet<>();
        final Map<String, String> invitedBy = new LinkedHashMap<>();
        final Map<String, JSONObject> pending = new LinkedHashMap<>();  // pending id -> {id, userId, inviterId}
        final List<JSONObject> messages = new ArrayList<>();
        final Map<String, JSONObject> presence = new HashMap<>();
        final List<JSONObject> flags = new ArrayList<>(), reports = new ArrayList<>();
        final Map<String, JSONObject> stage = new HashMap<>();  // last stage request per rpc/stream

        Room(String id) {
            this.id = id;
        }
    }

    interface Handler {
        Object handle(Call c) throws Exception;
    }

    static class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean auth;
        final Handler handler;

        Route(String method, String path, boolean auth, Handler handler) {
            this.method = method;
            this.path = Pattern.compile(path.replace("{roomId}", "([^/]+)").replace("{id}", "([^/]+)"));
            this.auth = auth;
            this.handler = handler;
        }
    }

    /** One request: the signed-in user, the path's id, the JSON request and the reply's cookies. */
    class Call {
        final HttpExchange x;
        final Map<String, String> cookies;
        final List<String> setCookies = new ArrayList<>();
        JSONObject req;
        String id;
        User me;

        Call(HttpExchange x) {
            this.x = x;
            cookies = StubServers.cookies(x.getRequestHeaders().getFirst("Cookie"));
        }

        Room room() throws Fail {
            return room(id);
        }

        Room room(String id) throws Fail {
            Room r = rooms.get(id);
            if (r == null) throw new Fail(NOT_FOUND, "No such room");
            return r;
        }

        Room memberRoom() throws Fail {
            Room r = room();
            if (!r.members.contains(me.id)) throw new Fail(NOT_MEMBER_OF_ROOM, "You are not a member of this room");
            return r;
        }

        User user(String key) throws Fail {
            User u = users.get(req.optString(key));
            if (u == null) throw new Fail(NOT_FOUND, "No such user");
            return u;
        }

        String need(String key) throws Fail {
            String v = req.optString(key).trim();
            if (v.isEmpty()) throw new Fail(BAD_REQUEST, "Missing " + key);
            return v;
        }

        void startSession(User u) {
            String sid = token();
            sessions.put(sid, new Session(u.id, System.currentTimeMillis() + SESSION_TTL_MS));
            setCookies.add("pb.sid=" + sid + "; Path=/");
            me = u;
        }
    }

    PicklebackServer(int port, ChannelServer channel, UploadServer uploads) throws Exception {
        this.channel = channel;
        this.uploads = uploads;
        channel.sessions = new ChannelServer.Sessions() {
            @Override
            public String userFor(String sid, int[] code) {
                synchronized (PicklebackServer.this) {
                    Session s = sid == null ? null : sessions.get(sid);
                    if (s == null) return null;
                    if (s.expires < System.currentTimeMillis()) {
                        code[0] = 403;
                        return null;
                    }
                    return s.userId;
                }
            }
        };
        channel.onOpen = new Consumer<String>() {
            @Override
            public void accept(String userId) {
                contactOnline(userId);
            }
        };
        // session, sign-up and login
        route("GET", "/date", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return o("d", Instant.now().toString());
            }
        });
        route("POST", "/refreshSession", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return refreshSession(c);
            }
        });
        route("POST", "/signup", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return signup(c);
            }
        });
        route("POST", "/login", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return login(c);
            }
        });
        route("GET", "/checkSession", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return checkSession(c);
            }
        });
        route("POST", "/googleSignIn", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return googleSignIn(c);
            }
        });
        route("GET", "/checkUsername", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                checkUsername(c.req.optString("username"));
                return null;
            }
        });
        route("POST", "/resetPassword", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return resetPassword(c);
            }
        });
        route("POST", "/phone/reserve", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return reservePhone(c);
            }
        });
        route("POST", "/phone/verify", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return verifyPhone(c);
            }
        });
        route("POST", "/phone/resendVerification", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return resendPhone(c);
            }
        });
        route("POST", "/email/resendVerification", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return resendEmail(c);
            }
        });
        route("GET", "/email/verify", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return verifyEmail(c);
            }
        });
        route("GET", "/config", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return config(c);
            }
        });
        // not the app's: sets the config's update prompt (UpdatePrompt's fields, e.g. minVersionCode, text)
        route("POST", "/config/updatePrompt", false, new Handler() {
            @Override
            public Object handle(Call c) {
                updatePrompt = c.req;
                return null;
            }
        });
        route("POST", "/trackingProperties", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                c.me.mixpanelId = c.need("mixpanelId");
                c.me.tracking = new JSONObject(c.req.optString("mixpanelJson", "{}"));
                return null;
            }
        });
        // users and the social graph
        route("GET", "/user/avatar/{id}", false, null);  // bytes, see handle()
        route("GET", "/user/search", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return userSearch(c);
            }
        });
        route("GET", "/user/followers", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return page(c, followers(c.me), false);
            }
        });
        route("GET", "/user/friends", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                JSONArray l = new JSONArray();
                for (User u : friends(c.me)) l.put(contact(u, c.me));
                return o("friends", l);
            }
        });
        route("GET", "/user/suggestedFriends", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return page(c, suggested(c.me), true);
            }
        });
        route("POST", "/user/friends", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return addFriend(c);
            }
        });
        route("POST", "/user/block", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                User u = c.user("userId");
                c.me.blocked.add(u.id);
                c.me.friends.remove(u.id);
                return null;
            }
        });
        route("POST", "/user/unblock", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                c.me.blocked.remove(c.user("userId").id);
                return null;
            }
        });
        route("POST", "/user/profile", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return updateProfile(c);
            }
        });
        route("POST", "/user/device", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                c.me.gcmToken = c.need("gcmToken");
                return null;
            }
        });
        route("POST", "/user/contacts", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return uploadContacts(c);
            }
        });
        route("POST", "/user/social", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return userSocial(c);
            }
        });
        route("GET", "/user/avatarUploadToken", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return uploads.token("bubonic", "avatars/" + c.me.id, "image/", 5 << 20);
            }
        });
        route("GET", "/user/{id}", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return profile(c);
            }
        });
        route("GET", "/facebook/connectState", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                String fb = c.need("fbId");
                for (User u : users.values()) if (fb.equals(u.fbId)) return o("exists", true, "userId", u.id);
                return o("exists", false);
            }
        });
        route("GET", "/twitterOauthRedirect", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return oauthRedirect(c, "twitter");
            }
        });
        route("GET", "/instagramOauthRedirect", false, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return oauthRedirect(c, "instagram");
            }
        });
        route("POST", "/twitter/accountData", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return accountData(c, "twitter", c.need("oauthAccessToken"), c.need("oauthAccessTokenSecret"));
            }
        });
        route("POST", "/instagram/accountData", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return accountData(c, "instagram", c.need("accessToken"), null);
            }
        });
        // rooms
        route("POST", "/room", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return createRoom(c);
            }
        });
        route("GET", "/rooms", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return rooms(c);
            }
        });
        route("GET", "/search/rooms", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return searchRooms(c);
            }
        });
        route("GET", "/search/people", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                JSONObject r = userSearch(c);
                return r.put("page", c.req.optInt("page", 1)).put("pageSize", PAGE_SIZE);
            }
        });
        route("GET", "/recommendedRooms", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return recommendedRooms(c);
            }
        });
        route("POST", "/recommendedRooms/{roomId}/dismiss", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                c.me.dismissedRooms.add(c.room().id);
                return null;
            }
        });
        route("GET", "/room/{roomId}", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return o("room", roomJson(c.memberRoom(), c.me));
            }
        });
        route("GET", "/room/{roomId}/fetch", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                Room r = c.room();
                if (!r.members.contains(c.me.id) && !r.attrs.optBoolean("isPublic") && !isPending(r, c.me.id)) {
                    throw new Fail(NOT_ALLOWED, "This room is private");
                }
                return o("room", roomJson(r, c.me));
            }
        });
        route("POST", "/room/{roomId}", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return updateRoom(c);
            }
        });
        route("GET", "/room/{roomId}/history", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return history(c);
            }
        });
        route("POST", "/room/{roomId}/messages", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return upsertMessage(c);
            }
        });
        route("POST", "/room/{roomId}/flags", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                Room r = c.memberRoom();
                message(r, c.need("messageId"));
                r.flags.add(o("messageId", c.req.optString("messageId"), "reason", c.req.optString("reason"), "by", c.me.id));
                return null;
            }
        });
        route("POST", "/room/{roomId}/readReceipts", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return readReceipts(c);
            }
        });
        route("POST", "/room/{roomId}/join", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return joinRoom(c);
            }
        });
        route("POST", "/room/{roomId}/leave", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return leaveRoom(c);
            }
        });
        route("POST", "/room/{roomId}/invites", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return invite(c);
            }
        });
        route("DELETE", "/room/{roomId}/invites", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return removePendingInvite(c);
            }
        });
        route("POST", "/room/{roomId}/inviteLinks", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return createInvites(c);
            }
        });
        route("GET", "/invite/{id}", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return openInvite(c);
            }
        });
        route("POST", "/room/{roomId}/admins", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return setAdmin(c);
            }
        });
        route("DELETE", "/room/{roomId}/users", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return removeUser(c);
            }
        });
        route("POST", "/room/{roomId}/reports", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                Room r = c.memberRoom();
                r.reports.add(o("userId", c.user("userId").id, "reason", c.req.optString("reason"), "by", c.me.id));
                return null;
            }
        });
        route("POST", "/room/{roomId}/presence", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return presence(c);
            }
        });
        route("POST", "/room/{roomId}/buzz", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return buzz(c);
            }
        });
        route("POST", "/room/{roomId}/fullScreen", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                Room r = c.memberRoom();
                push(others(r, c.me), "CMContentFullScreen", o("roomId", r.id, "userId", c.me.id, "type", c.req.opt("type")));
                return null;
            }
        });
        route("POST", "/room/{roomId}/sharedSpace", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return stage(c, "UpdateSharedSpace");
            }
        });
        route("POST", "/room/{roomId}/video/play", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return stage(c, "PlayRoomVideo");
            }
        });
        route("POST", "/room/{roomId}/video/pause", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return stage(c, "PauseRoomVideo");
            }
        });
        route("POST", "/room/{roomId}/video/seek", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return stage(c, "SeekRoomVideo");
            }
        });
        // media
        route("GET", "/tecate/publisher", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return tecate(c, c.need("tag"), null);
            }
        });
        route("GET", "/tecate/subscriber", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return tecate(c, null, c.need("stream"));
            }
        });
        route("GET", "/uploadTokens", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return uploadTokens(c);
            }
        });
        route("GET", "/superAvatars", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return superAvatars();
            }
        });
        route("GET", "/stickers", true, new Handler() {
            @Override
            public Object handle(Call c) throws Exception {
                return o("stickers", new JSONArray(stickers), "stickerImagesBaseUrl", uploads.bucketUrl("stickers"));
            }
        });
        // Start data: two stickers of one frame each, plain squares.
        addSticker(1, 120, 120, 100, List.of(square(0xffe5396b)));
        addSticker(2, 120, 120, 100, List.of(square(0xff3f8fe5)));
        http = StubServers.http(port, new StubServers.Handler() {
            @Override
            public void handle(HttpExchange x) throws Exception {
                PicklebackServer.this.handle(x);
            }
        });
    }

    void stop() {
        http.stop(0);
    }

    private void route(String method, String path, boolean auth, Handler h) {
        routes.add(new Route(method, path, auth, h));
    }

    // ---- hooks for tests and runs ----

    /** The code last "sent by SMS" to a phone number (the stand-in for the SMS gateway). */
    public synchronized String smsCode(String phone) {
        return phoneCodes.get(phone);
    }

    /** Creates a user as sign-up would, with a verified phone if one is given; returns the user id. */
    public synchronized String addUser(String username, String password, String first, String last, String phone) {
        User u = newUser(username, password, first, last);
        if (phone != null) {
            u.phone = phone;
            u.verifiedPhones.add(phone);
        }
        return u.id;
    }

    /** Marks every session of the user as timed out: its next call is answered 403. */
    public synchronized void expireSessions(String userId) {
        for (Session s : sessions.values()) if (s.userId.equals(userId)) s.expires = 0;
    }

    /** The room's messages as the server holds them. */
    public synchronized List<JSONObject> messages(String roomId) {
        return new ArrayList<>(rooms.get(roomId).messages);
    }

    /** The room's reports of members as the server holds them. */
    public synchronized List<JSONObject> reports(String roomId) {
        return new ArrayList<>(rooms.get(roomId).reports);
    }

    /** The user's last presence in the room as the server holds it, or null. */
    public synchronized JSONObject presence(String roomId, String userId) {
        return rooms.get(roomId).presence.get(userId);
    }

    /** Adds a verified email address to the user, as its mailed link would. */
    public synchronized void addVerifiedEmail(String userId, String email) {
        users.get(userId).verifiedEmails.add(email);
    }

    private final List<JSONObject> superAvatars = new ArrayList<>();

    /** Adds a super avatar whose frames are the given images (stored on the upload server). */
    public synchronized void addSuperAvatar(String id, List<byte[]> pngs) throws Exception {
        JSONArray images = new JSONArray();
        for (int i = 0; i < pngs.size(); i++) {
            // a plain file name: the app keeps each image as the file "superAvatar_" + name
            uploads.put("superavatars", id + "_" + i + ".png", "image/png", pngs.get(i));
            images.put(id + "_" + i + ".png");
        }
        superAvatars.add(o("id", id, "images", images));
    }

    private final List<JSONObject> stickers = new ArrayList<>();

    /** Adds a sticker whose frames are the given images, each shown delayMs (stored on the upload server). */
    public synchronized void addSticker(int id, int width, int height, int delayMs, List<byte[]> pngs) throws Exception {
        JSONArray frames = new JSONArray();
        for (int i = 0; i < pngs.size(); i++) {
            uploads.put("stickers", id + "/" + i + ".png", "image/png", pngs.get(i));
            frames.put(o("framePath", id + "/" + i + ".png", "delayInMs", delayMs));
        }
        stickers.add(o("sId", id, "sSize", o("w", width, "h", height), "sFrames", frames));
    }

    /** A 120x120 PNG of one colour. */
    private static byte[] square(int argb) throws IOException {
        BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
        int[] pixels = new int[120 * 120];
        Arrays.fill(pixels, argb);
        image.setRGB(0, 0, 120, 120, pixels, 0, 120);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The user as the API's User form (LoginResponse.user). */
    public synchronized JSONObject user(String userId) throws Exception {
        return userJson(users.get(userId));
    }

    /** The first user adds the second as a friend (one way: the second gets a follower). */
    public synchronized void addFriend(String userId, String friendId) {
        users.get(userId).friends.add(friendId);
    }

    /** Two users add each other. */
    public synchronized void befriend(String a, String b) {
        addFriend(a, b);
        addFriend(b, a);
    }

    /** A group room made by creatorId with the other users in it; returns its id. */
    public synchronized String addRoom(String creatorId, String title, String description, boolean isPublic,
            String... memberIds) throws Exception {
        List<User> add = new ArrayList<>();
        for (String id : memberIds) add.add(users.get(id));
        return newRoom(users.get(creatorId), o("title", title, "description", description, "isGroup", true, "isPublic", isPublic), add).id;
    }

    /** A private group room made by creatorId with the other users in it; returns its id. */
    public synchronized String createRoom(String creatorId, String title, String... memberIds) throws Exception {
        return addRoom(creatorId, title, null, false, memberIds);
    }

    /** Whether the user was invited to the room: added by a member's invite, or waiting for an admin. */
    public synchronized boolean hasPendingInvite(String roomId, String userId) {
        Room r = rooms.get(roomId);
        return r.invitedBy.containsKey(userId) || pendingOf(r, userId) != null;
    }

    /** A request of userId to join the room, waiting for an admin (as JoinRoom makes one, and pushes). */
    public synchronized void addJoinRequest(String roomId, String userId) throws Exception {
        Room r = rooms.get(roomId);
        String pid = "p" + (++counter);
        r.pending.put(pid, o("id", pid, "userId", userId));
        push(r.admins, "CMJoinRequest", o("roomId", r.id, "userId", userId, "name", users.get(userId).name()));
        roomUpdated(r);
    }

    /** A pending invite of inviteeId to the room by inviterId (as an invite needing an admin's approval). */
    public synchronized void addPendingInvite(String roomId, String inviterId, String inviteeId) {
        String pid = "p" + (++counter);
        rooms.get(roomId).pending.put(pid, o("id", pid, "userId", inviteeId, "inviterId", inviterId));
    }

    // ---- dispatch ----

    private void handle(HttpExchange x) throws Exception {
        String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        for (Route r : routes) {
            Matcher m = r.path.matcher(path);
            if (!r.method.equals(method) || !m.matches()) continue;
            if (r.handler == null) {
                avatar(x, m.group(1));
                return;
            }
            Call c = new Call(x);
            if (m.groupCount() > 0) c.id = m.group(1);
            String body = method.equals("POST") ? new String(StubServers.readAll(x.getRequestBody()), StandardCharsets.UTF_8) : "";
            JSONObject reply;
            synchronized (this) {
                try {
                    if (r.auth) c.me = sessionUser(c);
                    c.req = body.isBlank() ? new JSONObject() : new JSONObject(body);
                    StubServers.query(x.getRequestURI().getRawQuery()).forEach(new BiConsumer<String, String>() {
                        @Override
                        public void accept(String k, String v) {
                            safePut(c.req, k, v);
                        }
                    });
                    Object data = r.handler.handle(c);
                    if (data instanceof Redirect) {
                        x.getResponseHeaders().set("Location", ((Redirect) data).url);
                        StubServers.send(x, 302, null, new byte[0]);
                        return;
                    }
                    reply = o("success", true, "code", 0, "data", data);
                } catch (Fail f) {
                    if (f.code >= 400) {  // an HTTP status: 401 dead session, 403 one to refresh
                        StubServers.send(x, f.code, "text/plain", f.getMessage().getBytes());
                        return;
                    }
                    reply = o("success", false, "code", f.code, "error", f.getMessage());
                } catch (org.json.JSONException | NumberFormatException e) {
                    reply = o("success", false, "code", BAD_REQUEST, "error", "Bad request: " + e.getMessage());
                }
            }
            for (String sc : c.setCookies) x.getResponseHeaders().add("Set-Cookie", sc);
            StubServers.send(x, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        StubServers.send(x, 404, "text/plain", ("no route " + method + " " + path).getBytes());
    }

    private static void safePut(JSONObject o, String k, String v) {
        try {
            o.put(k, v);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static class Redirect {
        final String url;

        Redirect(String url) {
            this.url = url;
        }
    }

    private void avatar(HttpExchange x, String userId) throws Exception {
        UploadServer.Stored s = uploads.get("bubonic", "avatars/" + userId);
        if (s == null) StubServers.send(x, 404, "text/plain", "no avatar".getBytes());
        else StubServers.send(x, 200, s.contentType, s.bytes);
    }

    // ---- session, sign-up, login ----

    /** With userId, ts and hts (as RefreshSession) opens a session; else answers for the pb.sid cookie's. */
    private Object checkSession(Call c) throws Exception {
        if (c.req.has("userId")) {
            refreshSession(c);
            return o("user", userJson(c.me));
        }
        User u = sessionUser(c);
        c.setCookies.add("pb.sid=" + c.cookies.get("pb.sid") + "; Path=/");
        return o("user", userJson(u));
    }

    /** The user of the call's pb.sid session; fails with HTTP 401 if there is none, 403 if it timed out. */
    private User sessionUser(Call c) throws Fail {
        Session s = sessions.get(String.valueOf(c.cookies.get("pb.sid")));
        if (s == null) throw new Fail(401, "no session");
        if (s.expires < System.currentTimeMillis()) throw new Fail(403, "session timed out");
        return users.get(s.userId);
    }

    private Object refreshSession(Call c) throws Exception {
        User u = c.user("userId");
        String ts = c.need("ts");
        Instant t;
        try {
            t = Instant.parse(ts);
        } catch (RuntimeException e) {
            throw new Fail(PERMISSION_DENIED, "Bad date");
        }
        if (Math.abs(t.toEpochMilli() - System.currentTimeMillis()) > 10 * 60 * 1000L) throw new Fail(PERMISSION_DENIED, "Date too old");
        if (!sha256(ts + "|" + u.authKey).equals(c.req.optString("hts"))) throw new Fail(PERMISSION_DENIED, "Bad session key");
        sessions.values().removeIf(new Predicate<Session>() {
            @Override
            public boolean test(Session s) {
                return s.userId.equals(u.id) && s.expires < System.currentTimeMillis();
            }
        });
        c.startSession(u);
        return null;
    }

    private Object signup(Call c) throws Exception {
        JSONObject q = c.req;
        boolean facebook = !q.optString("fbId").isEmpty();
        if (facebook && q.optString("accessToken").isEmpty()) throw new Fail(BAD_REQUEST, "Missing Facebook access token");
        if (facebook && findBy(new Predicate<User>() {
            @Override
            public boolean test(User u) {
                return q.optString("fbId").equals(u.fbId);
            }
        }) != null) {
            throw new Fail(ALREADY_EXISTS, "That Facebook account already has an account here");
        }
        checkUsername(q.optString("username"));
        if (!facebook && q.optString("password").length() < 4) throw new Fail(BAD_REQUEST, "Passwords need at least 4 characters");
        String email = q.optString("email").trim().toLowerCase(Locale.ROOT);
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail(BAD_REQUEST, "That email address is not valid");
        if (!email.isEmpty() && findByLogin(email) != null) throw new Fail(ALREADY_EXISTS, "That email address is already taken");
        String phone = q.optString("phoneNumber").trim();
        if (!phone.isEmpty()) {
            if (findByLogin(phone) != null) throw new Fail(BAD_REQUEST, "That phone number is already taken");
            if (!q.optString("verificationCode").equals(phoneCodes.get(phone))) {
                throw new Fail(BAD_REQUEST, "Please enter the correct verification code");
            }
            phoneCodes.remove(phone);
        } else if (!facebook) {
            throw new Fail(BAD_REQUEST, "A phone number is needed");
        }
        User u = newUser(q.optString("username"), facebook && q.optString("password").isEmpty() ? null : q.optString("password"),
                q.optString("firstName"), q.optString("lastName"));
        if (facebook) u.fbId = q.optString("fbId");
        u.mixpanelId = q.optString("mixpanelId", null);
        if (!phone.isEmpty()) {
            u.phone = phone;
            u.verifiedPhones.add(phone);
        }
        if (!email.isEmpty()) {
            u.email = email;
            u.unverifiedEmails.add(email);
            sendEmailCode(email);
        }
        // tell those who had this person in their uploaded address book
        for (User o : users.values()) {
            if (o != u && (o.contacts.contains(phone) || o.contacts.contains(email))) {
                push(List.of(o.id), "CMContactSignedUp", o("contact", contact(u, o)));
            }
        }
        return null;
    }

    private Object login(Call c) throws Exception {
        User u;
        if (!c.req.optString("fbId").isEmpty()) {
            // A non-empty Facebook access token is enough here: it is never checked against
            // Facebook, so any fbId with any token signs in to the account linked to it.
            if (c.req.optString("accessToken").isEmpty()) throw new Fail(PERMISSION_DENIED, "Missing Facebook access token");
            u = findBy(new Predicate<User>() {
                @Override
                public boolean test(User x) {
                    return c.req.optString("fbId").equals(x.fbId);
                }
            });
            if (u == null) throw new Fail(NOT_FOUND, "No account is linked to that Facebook account");
        } else {
            u = findByLogin(c.need("login"));
            if (u == null || u.password == null || !u.password.equals(sha256(u.id + ":" + c.req.optString("password")))) {
                throw new Fail(PERMISSION_DENIED, "Incorrect login or password");
            }
        }
        c.startSession(u);
        return o("user", userJson(u));
    }

    private Object googleSignIn(Call c) throws Exception {
        String email = c.need("email").toLowerCase(Locale.ROOT);
        // Only the presence of idToken is checked here, and the account is looked up by the
        // separate email field. A Google ID token is a signed token that itself names the Google
        // account, and the token is never read.
        c.need("idToken");
        User u = findBy(new Predicate<User>() {
            @Override
            public boolean test(User x) {
                return email.equals(x.googleEmail) || x.verifiedEmails.contains(email);
            }
        });
        if (u == null) throw new Fail(NOT_FOUND, "No account uses that Google address");
        u.googleEmail = email;
        c.startSession(u);
        return o("user", userJson(u));
    }

    private void checkUsername(String name) throws Fail {
        if (!name.matches("[A-Za-z0-9_.]{4,30}")) throw new Fail(BAD_REQUEST, "Usernames are 4 to 30 letters, digits, '.' or '_'");
        if (findBy(new Predicate<User>() {
            @Override
            public boolean test(User u) {
                return name.equalsIgnoreCase(u.username);
            }
        }) != null) throw new Fail(BAD_REQUEST, "That username is already taken");
    }

    private Object resetPassword(Call c) throws Exception {
        User u = findByLogin(c.need("login"));
        if (u == null) throw new Fail(NOT_FOUND, "No account was found for that login");
        log("password reset link for " + u.id + ": /resetPassword?code=" + token());
        return null;
    }

    private Object reservePhone(Call c) throws Exception {
        String phone = c.need("phoneNumber");
        if (!phone.matches("([A-Z]{2}:[0-9]{1,4}:)?\\+?[0-9]{6,15}")) throw new Fail(BAD_REQUEST, "That phone number is not valid");
        User owner = findBy(new Predicate<User>() {
            @Override
            public boolean test(User u) {
                return u.verifiedPhones.contains(phone);
            }
        });
        if (owner != null) throw new Fail(BAD_REQUEST, "That phone number is already taken");
        Session s = sessions.get(String.valueOf(c.cookies.get("pb.sid")));
        if (s != null) users.get(s.userId).unverifiedPhones.add(phone);
        if (c.req.optBoolean("sendSMS")) sendSms(phone);
        return null;
    }

    private Object verifyPhone(Call c) throws Exception {
        String phone = c.need("phoneNumber");
        if (!c.req.optString("userId", c.me.id).equals(c.me.id)) throw new Fail(PERMISSION_DENIED, "Not your account");
        if (!c.req.optString("verificationCode").equals(phoneCodes.get(phone))) {
            throw new Fail(BAD_REQUEST, "Please enter the correct verification code");
        }
        phoneCodes.remove(phone);
        c.me.unverifiedPhones.remove(phone);
        c.me.verifiedPhones.add(phone);
        if (c.me.phone == null) c.me.phone = phone;
        return null;
    }

    private Object resendPhone(Call c) throws Exception {
        String phone = c.need("phoneNumber");
        if (!c.me.unverifiedPhones.contains(phone)) throw new Fail(BAD_REQUEST, "That phone number is not waiting for verification");
        sendSms(phone);
        return null;
    }

    private Object resendEmail(Call c) throws Exception {
        String email = c.need("email").toLowerCase(Locale.ROOT);
        if (!c.me.unverifiedEmails.contains(email)) throw new Fail(BAD_REQUEST, "That address is not waiting for verification");
        sendEmailCode(email);
        return null;
    }

    /** The link a verification mail carries. */
    private Object verifyEmail(Call c) throws Exception {
        String email = c.need("email").toLowerCase(Locale.ROOT);
        if (!c.need("code").equals(emailCodes.get(email))) throw new Fail(BAD_REQUEST, "That link is not valid");
        emailCodes.remove(email);
        for (User u : users.values()) {
            if (u.unverifiedEmails.remove(email)) u.verifiedEmails.add(email);
        }
        return null;
    }

    private void sendSms(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        phoneCodes.put(phone, code);
        // The code is only printed to standard output and kept in phoneCodes for smsCode(); no
        // text message is sent to the number.
        log("SMS to " + phone + ": your verification code is " + code);
    }

    private void sendEmailCode(String email) {
        String code = token();
        emailCodes.put(email, code);
        log("mail to " + email + ": verify at " + StubServers.url(StubServers.PICKLEBACK_PORT)
                + "/email/verify?email=" + email + "&code=" + code);
    }

    private Object config(Call c) throws Exception {
        if (!c.cookies.containsKey("okhTestId")) {
            c.setCookies.add("okhTestId=" + ((counter++ % 2 == 0) ? "a" : "b") + "; Path=/");
        }
        return o("socketIOHosts", new JSONArray().put(o("hostName", StubServers.HOST, "port", StubServers.CHANNEL_PORT, "secure", false)),
                "roomPresenceTimerInterval", 10, "maxMemberCountForReadReceipts", 20,
                "tileBackgrounds", new JSONArray(List.of(0xff5a9bd4, 0xff7ac36a, 0xfff15a60, 0xfffaa75b, 0xff9e67ab)),
                "signupFacebookPermissions", new JSONArray(List.of("public_profile", "email", "user_friends")),
                "shouldTryUdpSend", false, "fecIsAllowed", false, "onDemandKeyframesEnabled", true,
                "videoEncodingSettings", o("vpxKeyFrameMinDist", 30, "vpxKeyFrameOnDemandMinDist", 5),
                "audioEncodingSettings", o("codec", 0, "audioSampleRate", 16000), "updatePrompt", updatePrompt);
    }

    // ---- users and the social graph ----

    private Object updateProfile(Call c) throws Exception {
        User u = c.me;
        if (c.req.has("username") && !c.req.optString("username").equalsIgnoreCase(u.username)) {
            checkUsername(c.req.optString("username"));
            u.username = c.req.optString("username");
        }
        if (c.req.has("firstName")) u.first = c.req.optString("firstName").trim();
        if (c.req.has("lastName")) u.last = c.req.optString("lastName").trim();
        if (c.req.has("bio")) u.bio = c.req.optString("bio");
        if (c.req.has("privateProfile")) u.privateProfile = c.req.optBoolean("privateProfile");
        if (c.req.has("shareOnlineStatus")) u.shareOnlineStatus = c.req.optBoolean("shareOnlineStatus");
        if (u.name().isEmpty()) throw new Fail(BAD_REQUEST, "A name is needed");
        return o("user", userJson(u));
    }

    private JSONObject userSearch(Call c) throws Exception {
        String q = c.req.optString("query").trim().toLowerCase(Locale.ROOT);
        int limit = c.req.optInt("limit", 0) > 0 ? c.req.optInt("limit") : PAGE_SIZE;
        int skip = c.req.has("page") ? (c.req.optInt("page", 1) - 1) * PAGE_SIZE : c.req.optInt("skip", 0);
        JSONArray results = new JSONArray();
        int seen = 0;
        for (User u : users.values()) {
            if (u == c.me || q.isEmpty() || u.blocked.contains(c.me.id) || c.me.blocked.contains(u.id)) continue;
            if (!(u.name() + " " + u.username).toLowerCase(Locale.ROOT).contains(q)) continue;
            if (seen++ >= skip && results.length() < limit) results.put(contact(u, c.me));
        }
        return o("results", results);
    }

    private List<User> friends(User me) {
        List<User> l = new ArrayList<>();
        for (String id : me.friends) l.add(users.get(id));
        return l;
    }

    private List<User> followers(User me) {
        List<User> l = new ArrayList<>();
        for (User u : users.values()) if (u.friends.contains(me.id) && !me.blocked.contains(u.id)) l.add(u);
        return l;
    }

    private List<User> suggested(User me) {
        List<User> l = new ArrayList<>();
        for (User u : users.values()) {
            if (u == me || me.friends.contains(u.id) || me.blocked.contains(u.id) || u.blocked.contains(me.id)) continue;
            if (relationship(me, u) != null || !mutualFriends(me, u).isEmpty()) l.add(u);
        }
        l.sort(Comparator.comparingInt(new ToIntFunction<User>() {
            @Override
            public int applyAsInt(User u) {
                return relationship(me, u) == null ? 1000 : relationship(me, u);
            }
        }).thenComparing(new Function<User, Integer>() {
            @Override
            public Integer apply(User u) {
                return -mutualFriends(me, u).size();
            }
        }));
        return l;
    }

    /** A page of contacts: pages count from 1 when oneBased (suggested friends), else from 0. */
    private JSONObject page(Call c, List<User> all, boolean oneBased) throws Exception {
        int page = c.req.optInt("page", oneBased ? 1 : 0), from = (page - (oneBased ? 1 : 0)) * PAGE_SIZE;
        JSONArray results = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(all.size(), from + PAGE_SIZE); i++) {
            JSONObject ct = contact(all.get(i), c.me);
            if (oneBased) ct.put("suggestionReason", reason(c.me, all.get(i)));
            results.put(ct);
        }
        return o("results", results, "page", page, "pageSize", PAGE_SIZE, "total", all.size());
    }

    private Object addFriend(Call c) throws Exception {
        User u = c.user("userId");
        if (u == c.me) throw new Fail(BAD_REQUEST, "That is you");
        if (u.blocked.contains(c.me.id)) throw new Fail(BLOCKED, "You can't add this person");
        if (c.me.friends.add(u.id) && u.friends.contains(c.me.id)) {
            push(List.of(u.id), "CMInviteAccepted", o("invitee", contact(c.me, u)));
        }
        return o("contact", contact(u, c.me));
    }

    private Object uploadContacts(Call c) throws Exception {
        JSONArray list = c.req.optJSONArray("contacts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject ct = list.getJSONObject(i);
            for (String k : new String[] {"phoneNumbers", "emails"}) {
                JSONArray a = ct.optJSONArray(k);
                for (int j = 0; a != null && j < a.length(); j++) {
                    String v = a.getString(j).trim();
                    c.me.contacts.add(k.equals("emails") ? v.toLowerCase(Locale.ROOT) : v.replaceAll("[^+0-9]", ""));
                }
            }
        }
        JSONArray results = new JSONArray();
        for (User u : users.values()) {
            if (u != c.me && Integer.valueOf(100).equals(relationship(c.me, u))) {
                JSONArray phones = new JSONArray(), emails = new JSONArray();
                for (String p : u.verifiedPhones) phones.put(infoHash(p.replaceAll("[^0-9]", "")));
                for (String e : u.verifiedEmails) emails.put(infoHash(e));
                results.put(contact(u, c.me).put("phoneNumbersH", phones).put("emailAddressesH", emails));
            }
        }
        return o("results", results);
    }

    private Object userSocial(Call c) throws Exception {
        String service = c.need("service");
        c.me.social.put(service, c.need("selfSocialId"));
        if (service.equals("facebook")) c.me.fbId = c.need("selfSocialId");  // Facebook log-in finds the account by it
        Set<String> friends = strings(c.req.optJSONArray("friends")), followers = strings(c.req.optJSONArray("followers"));
        Set<String> all = new HashSet<>(friends);
        all.addAll(followers);
        c.me.socialFriends.put(service, all);
        JSONArray f = new JSONArray(), fl = new JSONArray();
        for (User u : users.values()) {
            String sid = u.social.get(service);
            if (u == c.me || sid == null) continue;
            if (friends.contains(sid)) f.put(contact(u, c.me));
            if (followers.contains(sid)) fl.put(contact(u, c.me));
        }
        return o("friends", f, "followers", fl);
    }

    /** The sign-in page of the stand-in Twitter/Instagram: makes an account and redirects back with its token. */
    private Object oauthRedirect(Call c, String service) throws Exception {
        String callback = c.need("callback");
        String account = String.valueOf(1000 + accounts.computeIfAbsent(service, new Function<String, Set<String>>() {
            @Override
            public Set<String> apply(String k) {
                return new LinkedHashSet<>();
            }
        }).size());
        accounts.get(service).add(account);
        String tok = token(), secret = token();
        oauth.put(tok, new String[] {service, secret, account});
        return new Redirect(callback + (callback.contains("?") ? "&" : "?") + (service.equals("twitter")
                ? "oauthAccessToken=" + tok + "&oauthAccessTokenSecret=" + secret : "accessToken=" + tok));
    }

    /** The stand-in network's account and graph: every other account there follows and is followed. */
    private Object accountData(Call c, String service, String tok, String secret) throws Exception {
        String[] a = oauth.get(tok);
        if (a == null || !a[0].equals(service) || (secret != null && !secret.equals(a[1]))) {
            throw new Fail(PERMISSION_DENIED, "That " + service + " token is not valid");
        }
        JSONArray others = new JSONArray();
        for (String id : accounts.get(service)) {
            if (!id.equals(a[2])) others.put(service.equals("twitter") ? (Object) Long.parseLong(id) : id);
        }
        return o("userId", service.equals("twitter") ? (Object) Long.parseLong(a[2]) : a[2], "friends", others, "followers", others);
    }

    private void contactOnline(String userId) {
        synchronized (this) {
            User me = users.get(userId);
            if (me == null || !me.shareOnlineStatus) return;
            for (User u : followers(me)) {
                if (channel.isConnected(u.id)) {
                    try {
                        push(List.of(u.id), "CMContactOnline", o("contact", contact(me, u)));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    // ---- rooms ----

    private Object createRoom(Call c) throws Exception {
        String publicId = c.req.optString("publicId").trim();
        if (!publicId.isEmpty()) {
            for (Room r : rooms.values()) if (publicId.equalsIgnoreCase(r.attrs.optString("publicId"))) throw new Fail(ALREADY_EXISTS, "That room name is taken");
        }
        List<User> add = new ArrayList<>();
        for (String id : strings(c.req.optJSONArray("userIds"))) {
            User u = users.get(id);
            if (u == null) throw new Fail(NOT_FOUND, "No such user " + id);
            if (!u.blocked.contains(c.me.id)) add.add(u);
        }
        return o("roomId", newRoom(c.me, c.req, add).id);
    }

    /** A room made by creator with the given members, its settings taken from req (CreateRoomRequest's keys). */
    private Room newRoom(User creator, JSONObject req, List<User> add) throws Exception {
        Room r = new Room("r" + String.format("%05x", ++counter));
        for (String k : new String[] {"title", "description", "publicId"}) {
            if (!req.optString(k).trim().isEmpty()) r.attrs.put(k, req.optString(k).trim());
        }
        for (String k : new String[] {"isGroup", "isPublic", "isAdminLocked"}) r.attrs.put(k, req.optBoolean(k));
        r.attrs.put("createdAt", System.currentTimeMillis()).put("creatorId", creator.id);
        r.members.add(creator.id);
        r.admins.add(creator.id);
        for (User u : add) {
            r.members.add(u.id);
            r.invitedBy.put(u.id, creator.id);
        }
        rooms.put(r.id, r);
        for (String id : others(r, creator)) {
            push(List.of(id), "CMRoomCreated", o("roomId", r.id, "room", roomJson(r, users.get(id)), "creatorId", creator.id, "inviterId", creator.id));
        }
        return r;
    }

    private Object updateRoom(Call c) throws Exception {
        Room r = c.memberRoom();
        if (r.attrs.optBoolean("isAdminLocked") && !r.admins.contains(c.me.id)) throw new Fail(PERMISSION_DENIED, "Only admins can change this room");
        for (String k : new String[] {"isPublic", "isAdminLocked", "isAdminOnlyInvite", "isAdminOnlyApproval"}) {
            if (c.req.has(k)) {
                if (!r.admins.contains(c.me.id)) throw new Fail(PERMISSION_DENIED, "Only admins can change this setting");
                r.attrs.put(k, c.req.optBoolean(k));
            }
        }
        if (c.req.has("description")) r.attrs.put("description", c.req.optString("description"));
        if (c.req.has("stageSnapshotUrl")) r.attrs.put("stageSnapshotUrl", c.req.optString("stageSnapshotUrl"));
        if (c.req.has("title") && !c.req.optString("title").equals(r.attrs.optString("title"))) {
            r.attrs.put("title", c.req.optString("title").trim());
            addMessage(r, c.me, o("type", 9, "newTitle", r.attrs.optString("title"), "body", c.me.name() + " renamed the room"));
        }
        if (c.req.has("imageUrl") && !c.req.optString("imageUrl").equals(r.attrs.optString("imageUrl"))) {
            r.attrs.put("imageUrl", c.req.optString("imageUrl"));
            addMessage(r, c.me, o("type", 8, "imageUrl", r.attrs.optString("imageUrl"), "body", c.me.name() + " changed the room image"));
        }
        roomUpdated(r);
        return o("room", roomJson(r, c.me));
    }

    /** The user's rooms, with the count of others' messages not yet read by the user in each. */
    private Object rooms(Call c) throws Exception {
        JSONArray list = new JSONArray(), unseen = new JSONArray();
        for (Room r : rooms.values()) {
            if (!r.members.contains(c.me.id)) continue;
            list.put(roomJson(r, c.me));
            int n = 0;
            for (JSONObject m : r.messages) {
                JSONObject rr = m.optJSONObject("readReceipts");
                if (!m.optString("fromId").equals(c.me.id) && (rr == null || !rr.has(c.me.id))) n++;
            }
            unseen.put(o("roomId", r.id, "count", n));
        }
        return o("rooms", list, "unseenCounts", unseen);
    }

    private Object searchRooms(Call c) throws Exception {
        String q = c.req.optString("query").trim().toLowerCase(Locale.ROOT);
        List<Room> found = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (q.isEmpty() || !(r.members.contains(c.me.id) || r.attrs.optBoolean("isPublic"))) continue;
            String text = r.attrs.optString("title") + " " + r.attrs.optString("description") + " " + r.attrs.optString("publicId");
            if (text.toLowerCase(Locale.ROOT).contains(q)) found.add(r);
        }
        return roomPage(c, found);
    }

    private Object recommendedRooms(Call c) throws Exception {
        List<Room> found = new ArrayList<>();
        for (Room r : rooms.values()) {
            if (r.attrs.optBoolean("isPublic") && !r.members.contains(c.me.id) && !c.me.dismissedRooms.contains(r.id)) found.add(r);
        }
        found.sort(Comparator.comparingInt(new ToIntFunction<Room>() {
            @Override
            public int applyAsInt(Room r) {
                return -mutual(c.me, r.members).size();
            }
        }).thenComparingInt(new ToIntFunction<Room>() {
            @Override
            public int applyAsInt(Room r) {
                return -r.members.size();
            }
        }));
        return roomPage(c, found);
    }

    private JSONObject roomPage(Call c, List<Room> all) throws Exception {
        int page = c.req.optInt("page", 1), from = (page - 1) * PAGE_SIZE;
        JSONArray results = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(all.size(), from + PAGE_SIZE); i++) results.put(roomJson(all.get(i), c.me));
        return o("results", results, "page", page, "pageSize", PAGE_SIZE, "total", all.size());
    }

    private Object joinRoom(Call c) throws Exception {
        Room r = c.room();
        if (r.members.contains(c.me.id)) return o("room", roomJson(r, c.me));
        if (pendingOf(r, c.me.id) != null) return o("isAdminOnlyApproval", true);  // still waiting for an admin
        if (!r.attrs.optBoolean("isPublic")) throw new Fail(NOT_ALLOWED, "This room is private");
        if (r.attrs.optBoolean("isAdminOnlyApproval")) {
            String pid = "p" + (++counter);
            r.pending.put(pid, o("id", pid, "userId", c.me.id));
            push(r.admins, "CMJoinRequest", o("roomId", r.id, "userId", c.me.id, "name", c.me.name()));
            roomUpdated(r);
            return o("isAdminOnlyApproval", true);
        }
        addMembers(r, null, List.of(c.me));
        return o("room", roomJson(r, c.me));
    }

    private Object leaveRoom(Call c) throws Exception {
        Room r = c.memberRoom();
        r.members.remove(c.me.id);
        r.admins.remove(c.me.id);
        r.presence.remove(c.me.id);
        if (r.admins.isEmpty() && !r.members.isEmpty()) r.admins.add(r.members.iterator().next());
        addMessage(r, c.me, o("type", 11, "body", c.me.name() + " left the room"));
        roomUpdated(r);
        return null;
    }

    private Object invite(Call c) throws Exception {
        Room r = c.memberRoom();
        boolean admin = r.admins.contains(c.me.id);
        List<User> add = new ArrayList<>();
        for (String id : strings(c.req.optJSONArray("userIds"))) {
            User u = users.get(id);
            if (u == null) throw new Fail(NOT_FOUND, "No such user " + id);
            if (u.blocked.contains(c.me.id)) throw new Fail(BLOCKED, "You can't invite this person");
            if (!r.members.contains(id)) add.add(u);
        }
        if (add.isEmpty()) throw new Fail(BAD_REQUEST, "Nobody to invite");
        if (admin || !(r.attrs.optBoolean("isAdminOnlyInvite") || r.attrs.optBoolean("isAdminOnlyApproval"))) {
            List<User> requested = new ArrayList<>();
            for (User u : add) if (pendingOf(r, u.id) != null && !pendingOf(r, u.id).has("inviterId")) requested.add(u);
            addMembers(r, c.me, add);
            for (User u : requested) {
                push(List.of(u.id), "CMRoomCreated", o("roomId", r.id, "room", roomJson(r, u), "creatorId", r.attrs.optString("creatorId"), "requestApproved", true));
            }
        } else {
            for (User u : add) {
                if (pendingOf(r, u.id) != null) continue;
                String pid = "p" + (++counter);
                r.pending.put(pid, o("id", pid, "userId", u.id, "inviterId", c.me.id));
            }
            push(r.admins, "CMJoinRequest", o("roomId", r.id, "inviterId", c.me.id, "inviteCount", add.size()));
            roomUpdated(r);
        }
        return null;
    }

    /** One invite link per address-book contact; its code is the contact's hash, so the inviter knows whose it is. */
    private Object createInvites(Call c) throws Exception {
        Room r = c.memberRoom();
        JSONArray invites = new JSONArray();
        for (String hash : strings(c.req.optJSONArray("contactInfoHashes"))) {
            String tok = token();
            inviteLinks.put(tok, new String[] {r.id, c.me.id});
            invites.put(o("inviteCode", hash, "inviteLink", StubServers.url(StubServers.PICKLEBACK_PORT) + "/invite/" + tok));
        }
        return o("invites", invites);
    }

    /** An invite link opened by the signed-in invitee: they join the room, invited by its maker. Each link works once. */
    private Object openInvite(Call c) throws Exception {
        String[] link = inviteLinks.remove(c.id);
        if (link == null) throw new Fail(NOT_FOUND, "That invite link is not valid");
        Room r = c.room(link[0]);
        if (!r.members.contains(c.me.id)) addMembers(r, users.get(link[1]), List.of(c.me));
        return o("roomId", r.id);
    }

    private Object removePendingInvite(Call c) throws Exception {
        Room r = c.memberRoom();
        JSONObject p = r.pending.get(c.need("removeId"));
        if (p == null) throw new Fail(NOT_FOUND, "No such pending invite");
        if (!r.admins.contains(c.me.id) && !c.me.id.equals(p.optString("inviterId"))) throw new Fail(PERMISSION_DENIED, "Only admins can do that");
        r.pending.remove(p.getString("id"));
        roomUpdated(r);
        return o("room", roomJson(r, c.me));
    }

    private Object setAdmin(Call c) throws Exception {
        Room r = c.memberRoom();
        if (!r.admins.contains(c.me.id)) throw new Fail(PERMISSION_DENIED, "Only admins can do that");
        User u = c.user("userId");
        if (!r.members.contains(u.id)) throw new Fail(NOT_MEMBER_OF_ROOM, "Not a member of this room");
        if (c.req.optBoolean("isAdmin")) {
            r.admins.add(u.id);
        } else {
            if (r.admins.size() == 1 && r.admins.contains(u.id)) throw new Fail(NOT_ALLOWED, "A room needs an admin");
            r.admins.remove(u.id);
        }
        roomUpdated(r);
        return null;
    }

    private Object removeUser(Call c) throws Exception {
        Room r = c.memberRoom();
        User u = c.user("userId");
        JSONObject p = pendingOf(r, u.id);
        if (p != null) {  // an invite waiting for an admin
            if (!r.admins.contains(c.me.id) && !c.me.id.equals(p.optString("inviterId"))) throw new Fail(PERMISSION_DENIED, "Only admins can do that");
            r.pending.remove(p.getString("id"));
            roomUpdated(r);
            return null;
        }
        if (!r.members.contains(u.id)) throw new Fail(NOT_MEMBER_OF_ROOM, "Not a member of this room");
        if (!r.admins.contains(c.me.id) && (r.attrs.optBoolean("isAdminLocked") || !c.me.id.equals(r.invitedBy.get(u.id)))) {
            throw new Fail(PERMISSION_DENIED, "Only admins can do that");
        }
        if (r.admins.contains(u.id) && !r.admins.contains(c.me.id)) throw new Fail(PERMISSION_DENIED, "Admins can't be removed");
        r.members.remove(u.id);
        r.admins.remove(u.id);
        r.presence.remove(u.id);
        addMessage(r, c.me, o("type", 11, "body", c.me.name() + " removed " + u.name()));
        roomUpdated(r);
        return null;
    }

    private Object presence(Call c) throws Exception {
        Room r = c.memberRoom();
        JSONObject p = new JSONObject(c.req.toString()).put("userId", c.me.id).put("roomId", r.id).put("timestamp", System.currentTimeMillis());
        r.presence.put(c.me.id, p);
        push(others(r, c.me), "UserPresence", p);
        return null;
    }

    private Object buzz(Call c) throws Exception {
        Room r = c.memberRoom();
        User u = c.user("userId");
        if (!r.members.contains(u.id)) throw new Fail(NOT_MEMBER_OF_ROOM, "Not a member of this room");
        push(List.of(u.id), "CMBuzz", o("roomId", r.id, "fromId", c.me.id, "doorbell", c.req.optBoolean("doorbell"),
                "scheduled", c.req.optBoolean("scheduled")));
        return null;
    }

    private Object stage(Call c, String rpc) throws Exception {
        Room r = c.memberRoom();
        if (rpc.equals("UpdateSharedSpace")) {
            try {
                java.util.Base64.getMimeDecoder().decode(c.need("update"));
            } catch (IllegalArgumentException e) {
                throw new Fail(BAD_REQUEST, "The update is not Base64");
            }
        } else {
            c.need("streamId");
        }
        r.stage.put(rpc.equals("UpdateSharedSpace") ? rpc : "video:" + c.req.optString("streamId"),
                new JSONObject(c.req.toString()).put("rpc", rpc).put("userId", c.me.id));
        if (stage != null) stage.onStage(r.id, c.me.id, rpc, c.req);
        return null;
    }

    private void addMembers(Room r, User inviter, List<User> add) throws Exception {
        List<String> ids = new ArrayList<>();
        for (User u : add) {
            r.members.add(u.id);
            if (inviter != null) r.invitedBy.put(u.id, inviter.id);
            r.pending.values().removeIf(new Predicate<JSONObject>() {
                @Override
                public boolean test(JSONObject p) {
                    return p.optString("userId").equals(u.id);
                }
            });
            ids.add(u.id);
        }
        JSONObject event = o("roomId", r.id, "userIds", new JSONArray(ids));
        if (inviter != null) event.put("inviterId", inviter.id);
        push(r.members, "CMRoomUsersAdded", event);
        roomUpdated(r);
    }

    private void roomUpdated(Room r) throws Exception {
        for (String id : r.members) push(List.of(id), "CMRoomUpdated", o("roomId", r.id, "room", roomJson(r, users.get(id))));
    }

    private JSONObject pendingOf(Room r, String userId) {
        for (JSONObject p : r.pending.values()) if (p.optString("userId").equals(userId)) return p;
        return null;
    }

    private boolean isPending(Room r, String userId) {
        return pendingOf(r, userId) != null;
    }

    // ---- messages ----

    private Object history(Call c) throws Exception {
        Room r = c.memberRoom();
        int limit = c.req.optInt("limit", 50) > 0 ? c.req.optInt("limit", 50) : 50;
        List<JSONObject> out = new ArrayList<>();
        if (c.req.has("updatedSince")) {
            long since = c.req.getLong("updatedSince");
            List<JSONObject> l = new ArrayList<>(r.messages);
            l.sort(Comparator.comparingLong(new ToLongFunction<JSONObject>() {
                @Override
                public long applyAsLong(JSONObject m) {
                    return m.optLong("updatedAt");
                }
            }));
            for (JSONObject m : l) if (m.optLong("updatedAt") > since && out.size() < limit) out.add(m);
        } else {
            long older = c.req.optLong("olderThan", Long.MAX_VALUE);
            for (int i = r.messages.size() - 1; i >= 0 && out.size() < limit; i--) {
                if (r.messages.get(i).optLong("sent") < older) out.add(0, r.messages.get(i));
            }
        }
        return o("messages", new JSONArray(out));
    }

    private Object upsertMessage(Call c) throws Exception {
        Room r = c.memberRoom();
        JSONObject m = new JSONObject(c.req.toString());
        JSONObject old = null;
        for (JSONObject e : r.messages) {
            boolean samePlaceholder = m.has("placeholderId") && e.optLong("placeholderId") == m.optLong("placeholderId") && e.optString("fromId").equals(c.me.id);
            if (samePlaceholder || (m.has("id") && e.optString("id").equals(m.optString("id")))) old = e;
        }
        if (old != null && !old.optString("fromId").equals(c.me.id)) throw new Fail(PERMISSION_DENIED, "Not your message");
        if (old == null && m.has("id")) throw new Fail(NOT_FOUND, "No such message");
        if (old == null) return o("message", addMessage(r, c.me, m));
        m.put("id", old.getString("id")).put("fromId", c.me.id).put("fromName", c.me.name()).put("roomId", r.id)
                .put("type", m.optInt("type", old.optInt("type"))).put("sent", old.getLong("sent")).put("updatedAt", stamp());
        if (old.has("readReceipts")) m.put("readReceipts", old.get("readReceipts"));
        r.messages.set(r.messages.indexOf(old), m);
        if (!m.optBoolean("isPlaceholder")) r.attrs.put("lastMessage", m);
        push(r.members, "RoomMessage", m);
        return o("message", m);
    }

    /** Stores a new message from the user (server fields set), tells the members, returns it. */
    private JSONObject addMessage(Room r, User from, JSONObject m) throws Exception {
        long now = stamp();
        m.put("id", "m" + (++counter)).put("fromId", from.id).put("fromName", from.name()).put("roomId", r.id)
                .put("type", m.optInt("type", 0)).put("updatedAt", now);
        if (m.optLong("sent") <= 0) m.put("sent", now);
        r.messages.add(m);
        r.messages.sort(Comparator.comparingLong(new ToLongFunction<JSONObject>() {
            @Override
            public long applyAsLong(JSONObject x) {
                return x.optLong("sent");
            }
        }));
        if (!m.optBoolean("isPlaceholder")) r.attrs.put("lastMessage", m);
        push(r.members, "RoomMessage", m);
        return m;
    }

    private JSONObject message(Room r, String id) throws Fail {
        for (JSONObject m : r.messages) if (m.optString("id").equals(id)) return m;
        throw new Fail(NOT_FOUND, "No such message");
    }

    private Object readReceipts(Call c) throws Exception {
        Room r = c.memberRoom();
        long now = System.currentTimeMillis();
        List<String> ids = new ArrayList<>(strings(c.req.optJSONArray("messageIds")));
        if (ids.isEmpty()) throw new Fail(BAD_REQUEST, "Missing messageIds");
        for (String id : ids) {
            JSONObject m = message(r, id);
            if (!m.has("readReceipts")) m.put("readReceipts", new JSONObject());
            if (!m.getJSONObject("readReceipts").has(c.me.id)) m.getJSONObject("readReceipts").put(c.me.id, now);
        }
        push(r.members, "CMReadReceipt", o("roomId", r.id, "readerId", c.me.id, "messageIds", new JSONArray(ids), "timestamp", now));
        return null;
    }

    // ---- media ----

    private Object uploadTokens(Call c) throws Exception {
        int count = c.req.optInt("count", 1);
        String bucket = c.need("bucket"), type = c.need("mimeType");
        if (count < 1 || count > 10) throw new Fail(BAD_REQUEST, "Between 1 and 10 tokens");
        if (!bucket.matches("[a-z0-9.-]{3,63}")) throw new Fail(BAD_REQUEST, "Bad bucket name");
        if (!type.equals("image") && !type.equals("video")) throw new Fail(BAD_REQUEST, "mimeType is image or video");
        JSONArray tokens = new JSONArray();
        for (int i = 0; i < count; i++) {
            tokens.put(uploads.token(bucket, type + "/" + c.me.id + "/" + token() + (type.equals("image") ? ".jpg" : ".mp4"),
                    type + "/", type.equals("image") ? 10 << 20 : 100 << 20));
        }
        return o("tokens", tokens);
    }

    private Object tecate(Call c, String tag, String stream) throws Exception {
        String addr = StubServers.tecate;
        if (stream != null) {
            Matcher m = Pattern.compile("[a-z]+://([^/:]+:\\d+)(/.*)?").matcher(stream);
            if (m.matches()) addr = m.group(1);
        }
        if (addr == null) addr = c.req.optString("legacyTecate", null);
        if (addr == null || addr.isEmpty()) throw new Fail(NOT_FOUND, "No tecate server is running");
        if (tag != null && !c.room(tag).members.contains(c.me.id)) throw new Fail(NOT_MEMBER_OF_ROOM, "You are not a member of this room");
        return o("tecate", addr, "token", tecateToken(c.me.id));
    }

    /** A token naming the user, signed with the user's auth key: "userId.time.hash". */
    public synchronized String tecateToken(String userId) {
        String body = userId + "." + System.currentTimeMillis();
        return body + "." + sha256(body + "|" + users.get(userId).authKey).substring(0, 16);
    }

    /** The user id a tecate token names, or null if it is forged or older than ten minutes. */
    public synchronized String checkTecateToken(String token) {
        String[] p = token == null ? new String[0] : token.split("\\.");
        User u = p.length == 3 ? users.get(p[0]) : null;
        if (u == null || System.currentTimeMillis() - Long.parseLong(p[1]) > 600_000) return null;
        return sha256(p[0] + "." + p[1] + "|" + u.authKey).startsWith(p[2]) ? u.id : null;
    }

    private JSONObject superAvatars() throws Exception {
        JSONArray list = new JSONArray(superAvatars);
        // the app fetches base + "/" + image
        return o("superAvatarsVersion", sha256(list.toString()).substring(0, 12),
                "superAvatarImagesBaseURL", uploads.bucketUrl("superavatars"), "superAvatars", list);
    }

    // ---- JSON forms ----

    private JSONObject userJson(User u) throws Exception {
        return o("id", u.id, "authKey", u.authKey, "firstName", u.first, "lastName", u.last, "username", u.username, "bio", u.bio,
                "fbId", u.fbId, "mixpanelId", u.mixpanelId, "blockedUserIds", new JSONArray(u.blocked),
                "verifiedEmails", new JSONArray(u.verifiedEmails), "unverifiedEmails", new JSONArray(u.unverifiedEmails),
                "verifiedPhoneNumbers", new JSONArray(u.verifiedPhones), "unverifiedPhoneNumbers", new JSONArray(u.unverifiedPhones),
                "privateProfile", u.privateProfile, "shareOnlineStatus", u.shareOnlineStatus);
    }

    /** A contact card: the Contact with the person's friends, followers, rooms shared with the viewer and broadcast room. */
    private Object profile(Call c) throws Exception {
        User u = users.get(c.id);
        if (u == null || u.blocked.contains(c.me.id)) throw new Fail(NOT_FOUND, "No such user");
        JSONObject j = contact(u, c.me);
        if (u.privateProfile && u != c.me && !u.friends.contains(c.me.id)) return j;
        JSONArray friends = new JSONArray(), followers = new JSONArray(), shared = new JSONArray();
        for (User f : friends(u)) if (friends.length() < PAGE_SIZE) friends.put(contact(f, c.me));
        List<User> fl = followers(u);
        for (User f : fl) if (followers.length() < PAGE_SIZE) followers.put(contact(f, c.me));
        for (Room r : rooms.values()) if (r.members.contains(u.id) && r.members.contains(c.me.id)) shared.put(roomJson(r, c.me));
        return j.put("enhancedFriends", friends).put("enhancedFriendCount", u.friends.size())
                .put("enhancedFollowers", followers).put("enhancedFollowerCount", fl.size())
                .put("enhancedRooms", shared).put("enhancedRoomCount", shared.length())
                .put("enhancedMutualFriendIds", new JSONArray(mutualFriends(c.me, u)));
    }

    /** The Contact form of u as the viewer sees it. */
    private JSONObject contact(User u, User viewer) throws Exception {
        List<String> mutual = mutualFriends(viewer, u);
        int friendsFollow = 0, followers = 0;
        for (User f : followers(u)) {
            followers++;
            if (viewer.friends.contains(f.id)) friendsFollow++;
        }
        JSONObject j = o("userId", u.id, "firstName", u.first, "lastName", u.last, "username", u.username, "bio", u.bio,
                "verified", !u.verifiedPhones.isEmpty() || !u.verifiedEmails.isEmpty(), "relationship", relationship(viewer, u),
                "mutualFriendIds", new JSONArray(mutual), "mutualFriendTotal", mutual.size(),
                "friendsFollowCount", friendsFollow, "peopleFollowCount", followers - friendsFollow);
        // the public room the person made is where it broadcasts (Tune in lists friends who have one)
        for (Room r : rooms.values()) {
            if (r.attrs.optBoolean("isPublic") && u.id.equals(r.attrs.optString("creatorId"))) {
                return j.put("broadcastRoomId", r.id).put("broadcastRoomMemberCount", r.members.size());
            }
        }
        return j;
    }

    private JSONObject roomJson(Room r, User viewer) throws Exception {
        JSONObject j = new JSONObject(r.attrs.toString()).put("id", r.id).put("userIds", new JSONArray(r.members));
        JSONObject names = new JSONObject(), admins = new JSONObject(), invitedBy = new JSONObject();
        JSONArray pendingIds = new JSONArray(), pendingContacts = new JSONArray();
        for (String id : r.members) names.put(id, users.get(id).name());
        for (String id : r.admins) admins.put(id, "true");
        for (Map.Entry<String, String> e : r.invitedBy.entrySet()) {
            if (r.members.contains(e.getKey())) invitedBy.put(e.getKey(), e.getValue());
        }
        // An invite waiting for an admin lists the invitee in userIds and pendingUserIds (as Room.java
        // reads them); a request to join is a pending contact (its id for RoomRemovePendingInvite).
        for (JSONObject p : r.pending.values()) {
            User u = users.get(p.getString("userId"));
            if (p.has("inviterId")) {
                pendingIds.put(u.id);
                j.getJSONArray("userIds").put(u.id);
            } else {
                pendingContacts.put(contact(u, viewer).put("id", p.getString("id")));
            }
            names.put(u.id, u.name());
        }
        List<String> mutual = mutual(viewer, r.members);
        int friends = 0;
        for (String id : r.members) if (viewer.friends.contains(id)) friends++;
        j.put("pendingUserIds", pendingIds).put("pendingContacts", pendingContacts).put("userNames", names)
                .put("roomAdminIds", admins).put("invitedByIds", invitedBy).put("totalMemberCount", r.members.size())
                .put("friendsMemberCount", friends).put("peopleMemberCount", r.members.size() - friends)
                .put("mutualFriendIds", new JSONArray(mutual)).put("mutualFriendTotal", mutual.size());
        if (StubServers.tecate != null) j.put("tecate", StubServers.tecate).put("tunedTecate", StubServers.tecate);
        return j;
    }

    private Integer relationship(User viewer, User u) {
        if (viewer == null || viewer == u) return null;
        if (u.friends.contains(viewer.id) && !viewer.friends.contains(u.id)) return 10;
        int[] codes = {20, 30, 50};
        String[] services = {"instagram", "facebook", "twitter"};
        for (int i = 0; i < codes.length; i++) {
            String sid = u.social.get(services[i]);
            if (sid != null && viewer.socialFriends.getOrDefault(services[i], Set.of()).contains(sid)) return codes[i];
        }
        if (u.googleEmail != null && viewer.contacts.contains(u.googleEmail)) return 40;
        for (String p : u.verifiedPhones) if (viewer.contacts.contains(p)) return 100;
        for (String e : u.verifiedEmails) if (viewer.contacts.contains(e)) return 100;
        if (u.email != null && viewer.contacts.contains(u.email)) return 100;
        return null;
    }

    private String reason(User viewer, User u) {
        Integer rel = relationship(viewer, u);
        if (rel == null) return mutualFriends(viewer, u).size() + " mutual friends";
        switch (rel) {
            case 10: return "Added you";
            case 20: return "Your Instagram friend";
            case 30: return "Your Facebook friend";
            case 40: return "Your Google contact";
            case 50: return "Your Twitter friend";
            default: return "In your contacts";
        }
    }

    /** a's friends that b added or that added b. */
    private List<String> mutualFriends(User a, User b) {
        Set<String> linked = new LinkedHashSet<>(b.friends);
        for (User f : followers(b)) linked.add(f.id);
        return mutual(a, linked);
    }

    private List<String> mutual(User a, Collection<String> ids) {
        List<String> l = new ArrayList<>();
        if (a != null) for (String id : ids) if (a.friends.contains(id)) l.add(id);
        return l;
    }

    // ---- little helpers ----

    private User newUser(String username, String password, String first, String last) {
        User u = new User();
        u.id = "u" + (++counter);
        u.authKey = token();
        u.username = username;
        u.password = password == null ? null : sha256(u.id + ":" + password);
        u.first = first == null ? "" : first.trim();
        u.last = last == null ? "" : last.trim();
        users.put(u.id, u);
        return u;
    }

    private User findBy(java.util.function.Predicate<User> p) {
        for (User u : users.values()) if (p.test(u)) return u;
        return null;
    }

    /** A user by username, email or phone number. */
    private User findByLogin(String login) {
        String l = login.trim();
        return findBy(new Predicate<User>() {
            @Override
            public boolean test(User u) {
                return l.equalsIgnoreCase(u.username) || l.equalsIgnoreCase(u.email)
                        || u.verifiedPhones.stream().anyMatch(new Predicate<String>() {
                            @Override
                            public boolean test(String p) {
                                return samePhone(p, l);
                            }
                        });
            }
        });
    }

    /** Whether a login names a stored phone: "US:1:5551234567" is "+15551234567", "15551234567" or "5551234567". */
    private static boolean samePhone(String stored, String login) {
        String digits = login.replaceAll("[^0-9]", "");
        String[] p = stored.split(":");
        return stored.equals(login) || (!digits.isEmpty()
                && (digits.equals(stored.replaceAll("[^0-9]", "")) || (p.length == 3 && digits.equals(p[2]))));
    }

    private Collection<String> others(Room r, User me) {
        List<String> l = new ArrayList<>(r.members);
        l.remove(me.id);
        return l;
    }

    private void push(Collection<String> to, String event, JSONObject payload) {
        channel.push(to, event, payload);
    }

    /** Strictly increasing milliseconds, so updatedAt orders every change. */
    private long stamp() {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        return lastStamp;
    }

    private String token() {
        byte[] b = new byte[12];
        random.nextBytes(b);
        return java.util.HexFormat.of().formatHex(b);
    }

    /** AddressBookContact's contact-info hash: MD5, each byte in hex without padding. */
    private static String infoHash(String info) throws Exception {
        StringBuilder h = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(info.getBytes(StandardCharsets.UTF_8))) h.append(Integer.toHexString(0xFF & b));
        return h.toString();
    }

    static String sha256(String s) {
        try {
            return java.util.HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Set<String> strings(JSONArray a) throws Exception {
        Set<String> s = new LinkedHashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) s.add(a.getString(i));
        return s;
    }

    /** A JSON object from key/value pairs, leaving out null values. */
    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) j.put((String) kv[i], kv[i + 1]);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return j;
    }

    private static void log(String s) {
        System.out.println("[pickleback] " + s);
    }
}
