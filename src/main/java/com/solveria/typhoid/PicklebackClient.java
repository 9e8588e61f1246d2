/*
 * Sends Pickleback RPCs through AQuery and keeps the session cookie and a test-variant id across
 * restarts in the "prefs" SharedPreferences. initWithActivity must run before any call, since it
 * creates the AQuery instance, installs the proto transformer and loads the stored cookie and test
 * id. doCall attaches both as cookies to each request and captures new ones from checkSession and
 * config responses. On a 403 from a refreshable call while a user is active, it hands the request
 * to refreshSession, which re-authenticates through sessionRequest and replays it. A 401 fires
 * sessionExpired instead of reaching the caller.
 */
package com.solveria.typhoid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.loopj.android.http.SerializableCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.cookie.Cookie;
import org.json.JSONObject;

public class PicklebackClient extends Pickleback.Server {
	/**
	 * Shared instance used by activities and by sessionRequest; it is assigned outside this class
	 * and needs initWithActivity before use.
	 */
	public static PicklebackClient INSTANCE = null;
	private static final String TAG = Util.getLogTag(PicklebackClient.class);
	private static final String TEST_ID_KEY = "okhTestId";
	
	private AQuery mAq;
	private Context mAct;

    public void initWithActivity(Context act) {
        mAq = new AQuery(act);
		mAct = act;
		AjaxCallback.setTransformer(new Rpc.ProtoTransformer());
		SharedPreferences prefs = mAct.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		String pb_val = prefs.getString("pb_cookie", null);
		if (pb_val != null) {
			// The stored value is Base64 of a Java-serialized SerializableCookie written by
			// setSessionCookie; any read or cast failure is logged and leaves the session cookie
			// unset.
			ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(pb_val, Base64.DEFAULT));
			SerializableCookie scookie = null;
			try {
				ObjectInputStream ois = new ObjectInputStream(bis);
				scookie = (SerializableCookie)ois.readObject();
			} catch (IOException e) {
				Util.logException(TAG, e);
			} catch (ClassNotFoundException e) {
				Util.logException(TAG, e);
			} catch (ClassCastException e) {
				Util.logException(TAG, e);
			}
			if (scookie != null) {
				mSessionCookie = scookie.getCookie();
				OKLog.w(TAG, "loaded cookie " + mSessionCookie.getName());
			}
		}
		mTestId = prefs.getString(TEST_ID_KEY, null);
    }

	public Cookie getSessionCookie() {
		return mSessionCookie;
	}

	/**
	 * Removes both the in-memory cookie and its persisted copy, so the next start also loads none.
	 */
	public void clearSessionCookie() {
		mSessionCookie = null;
		mAct.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().remove("pb_cookie").commit();
	}

	public void setSessionCookie(Cookie mSessionCookie) {
		this.mSessionCookie = mSessionCookie;
		SharedPreferences prefs = mAct.getSharedPreferences("prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();

		// The cookie is wrapped in SerializableCookie so it can pass through ObjectOutputStream;
		// if serialization fails, the in-memory cookie is still set but the commit leaves the
		// stored value unchanged.
		SerializableCookie sc = new SerializableCookie(mSessionCookie);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			ObjectOutputStream os = new ObjectOutputStream(baos);
			os.writeObject(sc);
			edit.putString("pb_cookie", Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
		} catch (IOException e) {
			Util.logException(TAG, e);
		}
		edit.commit();
	}

	private Cookie mSessionCookie;
	private String mTestId;

	/**
	 * Null or empty ids are ignored, so a blank cookie never overwrites a stored variant.
	 */
	private void setTestId(String id) {
		if (id != null && id.length() > 0) {
			mTestId = id;
			SharedPreferences prefs = mAct.getSharedPreferences("prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(TEST_ID_KEY, id);
			edit.commit();
		}
	}

	@Override
	public <T> void doCall(final String path, final int httpMethod, final JSONObject jsonObj, final boolean canRefreshSession, final Class<T> responseType, final Rpc.Callback<T> callback) {
		AjaxCallback<T> cb = new AjaxCallback<T>() {
			@Override
			public void callback(String url, T response, AjaxStatus astatus) {
				Status status = new Status(astatus);
				// The 403 path does not call the callback now; it runs once the replayed request
				// finishes. Without an active user there are no credentials to refresh with, so
				// the 403 goes to the callback.
				if (astatus.getCode() == 403 && canRefreshSession && AppState.INSTANCE.getActiveUser() != null) {
					OKLog.w(TAG, "trying to refresh session");
					ResumableRequest rr = new ResumableRequest(path, httpMethod, jsonObj, canRefreshSession, responseType, callback);
					refreshSession(rr);
				} else if (astatus.getCode() == 401) {
					OKLog.w(TAG, "Pickleback returned 401 reply. Logging user out");
					NotificationCenter.fire("sessionExpired");
				} else {
					if (!status.ok()) {
						OKLog.i(TAG, "pb call " + path + " failed: " + status);
					} else {
						// Cookies are harvested only on success and only for paths containing
						// checkSession or config, matched by substring.
						if (path.contains("checkSession")) {
							for (Cookie c : status.ajaxStatus.getCookies()) {
								if (c.getName().equals("pb.sid")) {
									OKLog.w(TAG, "found cookie pb.sid");
									setSessionCookie(c);
								}
							}
						} else if (path.contains("config")) {
							for (Cookie c : status.ajaxStatus.getCookies()) {
								if (c.getName().equals(TEST_ID_KEY)) {
									OKLog.w(TAG, "found test variant cookie, " + c.toString());
									setTestId(c.getValue());
								}
							}
						}
					}
					if (callback != null) {
						callback.done(status, response);
					}
				}
			}
		};

		// prepareQuery completes the URL and sets up cb from the JSON body and method; a failure
		// is reported straight to the callback with no network call.
		StringBuilder url = new StringBuilder(mAct.getString(R.string.pb_host) + path);
		Status status = Rpc.prepareQuery(jsonObj, httpMethod, url, cb);
		if (!status.ok()) {
			callback.done(status, null);
		} else {
			if (mSessionCookie != null) {
				cb.cookie(mSessionCookie.getName(), mSessionCookie.getValue());
			}
			if (mTestId != null && mTestId.length() > 0) {
				cb.cookie(TEST_ID_KEY, mTestId);
			}
			cb.header("User-Agent", AppState.INSTANCE.userAgent);
			// setGZip is a static AjaxCallback setting, so this turns compression off for all
			// requests, not just this one.
			AjaxCallback.setGZip(false);
			cb.header("X-PB-ApiVersion", Integer.toString(2));
			// The response type lets the ProtoTransformer installed in initWithActivity parse the
			// body into T.
			cb.type(responseType);
			mAq.ajax(cb);
		}
	}

	/**
	 * Keeps the original doCall arguments so the request can be sent again after the session is
	 * refreshed; raw types let it hold any response type.
	 */
	private class ResumableRequest {
		private final String mPath;
		private final int mMethod;
		private final JSONObject mJsonObj;
		private final boolean mCanRefreshSession;
		private final Class mResponseType;
		private final Rpc.Callback mCb;

		public ResumableRequest(String path, int httpMethod, JSONObject jsonObj, boolean canRefreshSession,
				Class responseType, Rpc.Callback cb) {
			this.mPath = path;
			this.mMethod = httpMethod;
			this.mJsonObj = jsonObj;
			this.mCanRefreshSession = canRefreshSession;
			this.mResponseType = responseType;
			this.mCb = cb;
		}
	}

	/**
	 * Fetches the server date, sends the SHA-256 hex of "date|authKey" with the user id, and on
	 * success stores the new pb.sid cookie and replays the request. On failure, sessionExpired
	 * fires. The replay may not refresh again, so another 403 reaches the callback.
	 */
	private void refreshSession(final ResumableRequest rr) {
		final PicklebackClient client = this;
		sessionRequest(new Rpc.Callback<Pickleback.RefreshSessionRequest>() {
			@Override
			public void done(Status status, Pickleback.RefreshSessionRequest req) {
				client.RefreshSession(req, new Rpc.Callback<Pickleback.EmptyResponse>() {
					@Override
					public void done(Status status, Pickleback.EmptyResponse response) {
						if (!status.ok()) {
							NotificationCenter.fire("sessionExpired");
						} else {
							for (Cookie c : status.ajaxStatus.getCookies()) {
								if (c.getName().equals("pb.sid")) {
									setSessionCookie(c);
								}
							}
							NotificationCenter.fire("sessionRefreshed");
							OKLog.w(TAG, "resuming request " + rr.mPath);
							doCall(rr.mPath, rr.mMethod, rr.mJsonObj, false, rr.mResponseType, rr.mCb);
						}
					}
				});
			}
		});
	}

	/**
	 * Fetches the server date and gives cb the active user's RefreshSessionRequest: the user id and
	 * the SHA-256 hex of "date|authKey". refreshSession and AppState's checkSession send it.
	 */
	void sessionRequest(final Rpc.Callback<Pickleback.RefreshSessionRequest> cb) {
		Pickleback.GetDateRequest req = Pickleback.GetDateRequest.newBuilder().build();
		INSTANCE.GetDate(req, new Rpc.Callback<Pickleback.GetDateResponse>() {
			@Override
			public void done(Status status, Pickleback.GetDateResponse response) {
				// If GetDate fails, the date stays empty and the failed status is passed on to cb
				// together with the request.
				String date = "";
				if (!status.ok()) {
					OKLog.w(TAG, "getDate was not ok");
				} else {
					date = response.getD();
				}
				// getActiveUser must be non-null here; doCall only starts a refresh when an active
				// user exists.
				String userId = AppState.INSTANCE.getActiveUser().getId();
				String authKey = AppState.INSTANCE.getActiveUser().getAuthKey();
				String hts = null;
				try {
					MessageDigest digest = MessageDigest.getInstance("SHA-256");
					hts = encodeHex(digest.digest((date + "|" + authKey).getBytes()));
				} catch (NoSuchAlgorithmException e) {
					Util.logException(TAG, e);
				}
				// hts stays null only if SHA-256 is unavailable.
				if (hts == null) {
					OKLog.w(TAG, "unable to generate hts");
				}
				Pickleback.RefreshSessionRequest req = Pickleback.RefreshSessionRequest.newBuilder()
					.setTs(date)
					.setHts(hts)
					.setUserId(userId)
					.build();
				cb.done(status, req);
			}
		});
	}

	/*
	 * Lowercase hex encoding of the given bytes
	 */
	private static String encodeHex(byte[] bytes) {
		final StringBuilder result = new StringBuilder();
		for (final byte byt : bytes) {
			// Adding 0x100 forces three hex digits, so dropping the first keeps a leading zero:
			// 0x0a becomes 10a, then 0a.
			result.append(Integer.toString((byt & 0xff) + 0x100, 16).substring(1));
		}
		return result.toString();
	}

}
