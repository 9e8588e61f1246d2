/*
 * Keeps one Socket.IO connection to a host chosen from the app config, authenticated with the
 * session cookie, and passes incoming messages to Pickleback.Channel.handleMessage.
 * initWithApplicationContext must run first: it creates the client and the Handler that all four
 * socket callbacks post to. It also registers NotificationCenter listeners that reconnect on
 * session refresh and on foregrounding and disconnect on backgrounding. mState goes from idle to
 * connecting in doConnect, to connected in onOpen, and back to idle on disconnect, close or error.
 * Failures schedule doConnect again after a delay that grows by one second per attempt.
 */
package com.solveria.typhoid;

import android.content.Context;
import android.os.Handler;

import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Random;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum Channel implements SocketIOClient.SocketIOClientCallback {
  INSTANCE;

  static final String TAG = Util.getLogTag(Channel.class);
  static final int STATE_IDLE = 0;
  static final int STATE_CONNECTING = 1;
  static final int STATE_CONNECTED = 2;

  private SocketIOClient mSocketIOClient;
  private Cookie mCookie;
  private int mState;
  private Handler mUIHandler;
  private ScheduledFuture<?> mReconnectHandle;
  private int mRetryCount;
  private Random mRandom;

  public void initWithApplicationContext(Context context) {
    mRandom = new Random();
    // new Handler() binds to the calling thread's Looper, so init must run on a thread that has
    // one; every socket callback then changes state on that thread.
    mUIHandler = new Handler();
    mSocketIOClient = new SocketIOClient(context);

    NotificationCenter.Callback callback = new NotificationCenter.Callback() {
      @Override
      public void receive(Object sender, Object data) {
        mCookie = PicklebackClient.INSTANCE.getSessionCookie();
        OKLog.w(TAG, "Reconnecting to channel with new cookie");
        connectWithCookie(mCookie);
      }
    };
    NotificationCenter.register("sessionRefreshed", this, callback);

    callback = new NotificationCenter.Callback() {
      @Override
      public void receive(Object sender, Object data) {
        mCookie = PicklebackClient.INSTANCE.getSessionCookie();
        OKLog.w(TAG, "Disconnecting from Channel due to backgrounding");
        disconnect();
      }
    };
    NotificationCenter.register("appBackground", this, callback);

    callback = new NotificationCenter.Callback() {
      @Override
      public void receive(Object sender, Object data) {
        mCookie = PicklebackClient.INSTANCE.getSessionCookie();
        if (mCookie != null) {
          OKLog.w(TAG, "Reconnecting to channel with new cookie due to foregrounding");
          doConnect();
        }
      }
    };
    NotificationCenter.register("appForeground", this, callback);
  }

  public void connectWithCookie(Cookie cookie) {
    if (cookie == null) {
      OKLog.w(TAG, "trying to connect with null cookie. bad");
      return;
    }

    // Resets the backoff and tears down any connection or pending retry, so the connect below
    // starts from idle.
    mCookie = cookie;
    mRetryCount = 0;
    disconnect();
    doConnect();
  }

  private void doConnect() {
    OKLog.i(TAG, "doConnect");

    // Prevents a second connect while one is pending or open; callers that need a new connection
    // use connectWithCookie, which disconnects first.
    if (mState != STATE_IDLE) {
      OKLog.i(TAG, "state is not idle, state=" + mState + ", not connecting");
      return;
    }
    if (mCookie == null) {
      OKLog.i(TAG, "cookie is null, not connecting");
      return;
    }

    // Also cancels any scheduled retry, so at most one attempt is outstanding.
    disconnect();
    Pickleback.Config config = AppState.INSTANCE.getConfig();
    int numHosts = config.getSocketIOHostsCount();
    if (numHosts > 0) {
      Pickleback.SocketIOHost host =
        config.getSocketIOHosts(mRandom.nextInt(numHosts));
      String url = "";
      if (host.getSecure()) {
        url += "https://";
      } else {
        url += "http://";
      }
      url += host.getHostName() + ":" + host.getPort();

      OKLog.w(TAG, "Connecting to " + url);
      mSocketIOClient.connect(url, mCookie, this);
      mState = STATE_CONNECTING;
    } else {
      OKLog.w(TAG, "No Socket IO hosts found! Trying again later");
      // State stays idle here, so the retried doConnect passes the idle guard.
      reconnect();
    }
  }

  public void disconnect() {
    OKLog.i(TAG, "disconnect");

    mState = STATE_IDLE;
    mSocketIOClient.disconnect();

    if (mReconnectHandle != null) {
      mReconnectHandle.cancel(true);
      mReconnectHandle = null;
    }
  }

  private void reconnect() {
    mRetryCount += 1;
    // The delay grows linearly: the first retry waits 1000 ms and the third waits 3000 ms, until
    // onOpen or connectWithCookie resets the count.
    final int retryInMS = mRetryCount * 1000;
    OKLog.i(TAG, "retrying channel connect in " + retryInMS + "ms");

    Runnable r = new Runnable() {
      public void run() {
        doConnect();
      }
    };
    r = AppState.INSTANCE.wrapOnMainThread(r);
    // The handle is kept so that disconnect can cancel the pending retry.
    mReconnectHandle = AppState.INSTANCE.executor.schedule(r, retryInMS, TimeUnit.MILLISECONDS);
  }

  @Override
  public void onMessage(final String name, final JSONArray args) {
    mUIHandler.post(new Runnable() {
      @Override
      public void run() {
        handleChannelMessageInternal(name, args);
      }
    });
  }

  @Override
  public void onClose(final int code) {
    mUIHandler.post(new Runnable() {
      @Override
      public void run() {
        OKLog.w(TAG, "Detected close code=" + code);

        int previousState = mState;
        mState = STATE_IDLE;
        // Only a connection that had opened is retried after a close; failures while connecting
        // are retried through onError.
        if (previousState == STATE_CONNECTED) {
          reconnect();
        }
      }
    });
  }

  @Override
  public void onError(final int code) {
    mUIHandler.post(new Runnable() {
      @Override
      public void run() {
        OKLog.w(TAG, "Detected error code=" + code);

        if (mState == STATE_CONNECTING || mState == STATE_CONNECTED) {
          mState = STATE_IDLE;
          reconnect();
        }
      }
    });
  }

  @Override
  public void onOpen() {
    mUIHandler.post(new Runnable() {
      @Override
      public void run() {
        OKLog.w(TAG, "Channel opened");

        // A successful open resets the backoff and fires "channelConnected" for listeners.
        mRetryCount = 0;
        mState = STATE_CONNECTED;
        NotificationCenter.fire("channelConnected");
      }
    });
  }

  private void handleChannelMessageInternal(final String name, final JSONArray args) {
    JSONObject obj;
    try {
      // The payload must be a JSONObject at index 0; a missing element throws JSONException, which
      // is logged and the message dropped.
      obj = (JSONObject) args.get(0);
    } catch (JSONException e) {
      Util.logException(TAG, e);
      return;
    }
    try {
      // A false return means no handler knew this message name; it is only logged.
      if (!Pickleback.Channel.handleMessage(name, obj)) {
        OKLog.w(TAG, "Channel message was not handled: " + name);
      }
    } catch (JSONException e) {
      OKLog.w(TAG, "Unable to parse json channel message: " +
          (obj instanceof JSONObject ? JSONObjectInstrumentation.toString(obj) : obj.toString()));
    }
  }
}
