// Stand-in for the Facebook Android SDK 3.x Request (com.facebook.Request): the two Graph requests the app
// makes, /me and /me/friends, answered from the device's Facebook account that the session's token belongs
// to (its AccountManager user data: "id", "first_name", "last_name", "email", and "friends" as
// comma-separated user ids). "email" is returned only when the session was opened with that permission.
// Callbacks run on the main thread, as the SDK's do.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public interface GraphUserListCallback {
        void onCompleted(List<GraphUser> users, Response response);
    }

    private final Session mSession;
    private final GraphUserCallback mMeCallback;
    private final GraphUserListCallback mFriendsCallback;

    private Request(Session session, GraphUserCallback meCallback, GraphUserListCallback friendsCallback) {
        mSession = session;
        mMeCallback = meCallback;
        mFriendsCallback = friendsCallback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback, null);
    }

    public static Request newMyFriendsRequest(Session session, GraphUserListCallback callback) {
        return new Request(session, null, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                execute();
            }
        });
    }

    private void execute() {
        AccountManager am = AccountManager.get(mSession.getContext());
        Account account = mSession.account(am);
        Response response = new Response(account == null
                ? new FacebookRequestError("Error validating access token") : null);
        if (mMeCallback != null) {
            GraphUser me = null;
            if (account != null) {
                Map<String, Object> fields = new HashMap<String, Object>();
                for (String name : new String[] {"id", "first_name", "last_name", "email"}) {
                    if (!name.equals("email") || mSession.getPermissions().contains("email")) {
                        fields.put(name, am.getUserData(account, name));
                    }
                }
                me = new GraphUser(fields);
            }
            mMeCallback.onCompleted(me, response);
        } else {
            List<GraphUser> friends = null;
            if (account != null) {
                friends = new ArrayList<GraphUser>();
                String ids = am.getUserData(account, "friends");
                for (String id : ids == null || ids.isEmpty() ? new String[0] : ids.split(",")) {
                    Map<String, Object> fields = new HashMap<String, Object>();
                    fields.put("id", id);
                    friends.add(new GraphUser(fields));
                }
            }
            mFriendsCallback.onCompleted(friends, response);
        }
    }
}
