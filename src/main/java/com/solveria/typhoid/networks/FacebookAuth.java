/*
 * Connects the app user to a Facebook session, asks the backend whether the Facebook id already
 * belongs to another account, and can send the user's Facebook friend ids on to the shared
 * social-graph update. Instances come from one of the newInstance factories, which set the open
 * request and context that later session calls rely on. openSession tries the cached session first
 * and otherwise opens a new session for read. Once a session is open, it runs a me request and
 * then a backend check, and reports each result through FacebookAuthStateUpdateListener. mSession
 * is shared state that each public session method fills from the cache while it is null.
 */
package com.solveria.typhoid.networks;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.solveria.typhoid.AppState;
import com.solveria.typhoid.NotificationCenter;
import com.solveria.typhoid.OKLog;
import com.solveria.typhoid.Pickleback;
import com.solveria.typhoid.PicklebackClient;
import com.solveria.typhoid.Rpc;
import com.solveria.typhoid.Status;
import com.solveria.typhoid.Util;
import com.solveria.typhoid.model.User;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation") 
public class FacebookAuth extends NetworkAuth {
	private static final String TAG = Util.getLogTag(FacebookAuth.class);
	
	private Context mContext;
	/**
	 * Null until it is loaded from the cache or set by the status callback once a fresh session
	 * opens; each public method retries the cache while it is null.
	 */
	private Session mSession;
	private Session.OpenRequest mOpenRequest;

	
	/**
	 * onFBConnectError may receive null when the failure did not come from a Graph response, such
	 * as a session exception or a failed backend call.
	 */
	public interface FacebookAuthStateUpdateListener {
		public void onFBConnected(GraphUser user); 	  // you're connected to FB app
		public void onFBConnectError(Response fbMeResponse); // facebook connection error occurred, check response object for hints!
		public void onFBAccountAlreadyLinked(String prevLinkedAccountId);
		public void onFBAccountLinked(String fbId);   // your account has linked your facebook id to it	
	}
	
	
	/**
	 * Login is launched from the activity, which also serves as the context for new sessions and
	 * cache lookups.
	 */
	public static FacebookAuth newInstance(Activity activityContext) {
		FacebookAuth fa = new FacebookAuth();
		fa.mOpenRequest = new Session.OpenRequest(activityContext);
		fa.mContext = activityContext;
		return fa;
	}
	
	/**
	 * Login is launched from the fragment, while ctx supplies the context for new sessions and
	 * cache lookups.
	 */
	public static FacebookAuth newInstance(Fragment fragment, Context ctx) {
		FacebookAuth fa = new FacebookAuth();
		fa.mOpenRequest = new Session.OpenRequest(fragment);
		fa.mContext = ctx;
		return fa;
	}
	
	
	public Session getSession() {
		return mSession;
	}
	  
	/* Can trigger FB auth flow if needed or just fetch profile. */
	public void openSession(final FacebookAuthStateUpdateListener callback) {
		// A cached token lets the flow skip the login UI and go straight to fetching the profile.
		if (mSession == null) {
			fetchSessionFromCache();
		}
		if (mSession != null) {
			onFBSessionLoaded(callback);
		} else {   // open FB to try for auth token
			// Permissions come from config, with email alone as the fallback; see
			// getPermissionsFromConfig.
			mOpenRequest.setPermissions(getPermissionsFromConfig());
			
			Session session = new Session(mContext);
			session.addCallback(new Session.StatusCallback() {
	            @Override
	            public void call(Session session, SessionState state, Exception exception) {		            	
	                // On error the status callback stays registered and the listener gets a null
	                // response.
	                if (exception != null) {
	                	Util.logException(exception);
	                	Util.longToast(exception.getLocalizedMessage());
	                	callback.onFBConnectError(null);
	                	return;
	                } 
	            	if (session.isOpened()) {
	            		// The callback removes itself first so that later state changes of this
	            		// session, such as a close, do not fetch the profile again.
	            		session.removeCallback(this);
	            		mSession = session;
	            		onFBSessionLoaded(callback);
	            	} 
	            }
	        });
			// Registers the new session as the SDK's active session before opening it for read.
			Session.setActiveSession(session);
			session.openForRead(mOpenRequest);
		}
	}
	
	
	public void saveAuthState(final String fbId) {
		User me = AppState.INSTANCE.getActiveUser();
		if (me != null) {
			me.updateFbId(fbId);
			AppState.INSTANCE.saveActiveUserToDisk();
		}
		// Fired whether or not there is an active user, so listeners hear of the update in both
		// cases.
		NotificationCenter.fire("facebookConnectUpdate");
	}
	
	public void fetchFacebookFriends(final String myFbId, final Fragment callingFragment) {
		if (mSession == null) {
			fetchSessionFromCache();
		}
		if (mSession == null) {
			Util.logException(new Throwable("Cannot fetch FB friends without an active session"));
			return;
		}
        // When the request yields no user list, the callback does nothing and no friends screen
        // appears; no followers are passed, hence the null.
        Request.newMyFriendsRequest(mSession, new Request.GraphUserListCallback() {

        	@Override
        	public void onCompleted(List<GraphUser> users, Response resp) {
        		if (users != null) {
	                List<String> friendIds = new ArrayList<String>();
	                for (GraphUser u : users) {
	                    friendIds.add(u.getId());
	                }
	                FacebookAuth.updateUserSocialConnection(AppState.Network.FACEBOOK, myFbId, friendIds, null, callingFragment);	                
	            }
        	}
        }).executeAsync();
	}
	
	
	public void closeSessionClearToken() {
		// Loading from the cache first lets a stored token be cleared even when this instance
		// never opened a session.
		if (mSession == null) {
			fetchSessionFromCache();
		}
		if (mSession != null) {
			mSession.closeAndClearTokenInformation();
		}		
	}
	
	
	private void fetchSessionFromCache() {
		mSession = Session.openActiveSessionFromCache(mContext);
	}
	
	
	/**
	 * Example: a config listing two permissions yields both of them in order, while a config
	 * listing none yields only email.
	 */
	private static List<String> getPermissionsFromConfig() {
		List<String> permissions = new ArrayList<String>(1);
		if (AppState.INSTANCE.getConfig().getSignupFacebookPermissionsCount() > 0) {
			for (String p : AppState.INSTANCE.getConfig().getSignupFacebookPermissionsList()) {
				permissions.add(p);
			}
		} else {
			permissions.add("email");
		} 
		return permissions;
	}
	
	
	private void onFBSessionLoaded(final FacebookAuthStateUpdateListener callback) {
		// Returns without notifying the listener, so the caller gets no callback for a loaded but
		// unopened session.
		if (!mSession.isOpened()) {
			OKLog.w(TAG, "Facebook session is not opened");
			return;
		}
		Request.newMeRequest(mSession, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				if (response.getError() != null) {
					Util.logException(new Throwable("Facebook op failed to fetch graph user " + response.getError()));
					Util.longToast("Error communicating with Facebook, try again later.");
					callback.onFBConnectError(response);
				} else {
					// The listener learns of the connection before the backend check, whose result
					// arrives later through a second callback.
					callback.onFBConnected(user);
					onFbMeLoaded(user.getId(), callback);
				}
			}
		}).executeAsync();
	}
	
	
	/**
	 * Asks the backend whether fbId is registered. Example: if it exists under user 42 while the
	 * current user id is 7, onFBAccountAlreadyLinked gets 42; if it exists under 7 or does not
	 * exist, onFBAccountLinked gets fbId.
	 */
	private static void onFbMeLoaded(final String fbId, final FacebookAuthStateUpdateListener callback) {
		final String myUserId = AppState.INSTANCE.getMyId();
		Pickleback.CheckFBConnectStateRequest req = Pickleback.CheckFBConnectStateRequest.newBuilder().setFbId(fbId).build();
		PicklebackClient.INSTANCE.CheckFBConnectState(req, new Rpc.Callback<Pickleback.CheckFBConnectStateResponse>() {
			@Override
			public void done(Status status, Pickleback.CheckFBConnectStateResponse response) {
				if (!status.ok()) {
					Util.shortToast("Sorry, unable to communicate with our server, try again later.");
					callback.onFBConnectError(null);
				} else {
					// this FB id already belongs to another account
					if (response.getExists() && !response.getUserId().equals(myUserId)) {
						callback.onFBAccountAlreadyLinked(response.getUserId());
					} else {
						callback.onFBAccountLinked(fbId);
	                }
				}		
			}
		});		
	}
}
