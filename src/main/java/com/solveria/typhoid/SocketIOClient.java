/*
 * Opens a socket.io session in two stages. connect POSTs a handshake to host/socket.io/1 through
 * AQuery. On HTTP 200 the body is split into session id, heartbeat timeout, close timeout and
 * transport list, and the inner WebSocketClientImpl then opens a websocket for that session with
 * AndroidAsync. The inner client keeps a heartbeat going on a Handler, turns type 5 frames into
 * onMessage calls, and reports open, close and handshake errors through the caller's
 * SocketIOClientCallback. disconnect closes the socket and detaches the callback; the outer and
 * inner class share mHost and mHandler.
 */
package com.solveria.typhoid;

import android.content.Context;
import android.os.Handler;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.Constants;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocketIOClient {
    private static final String TAG = Util.getLogTag(SocketIOClient.class);

    /**
     * onError gets the handshake's HTTP status or AjaxStatus.NETWORK_ERROR, and onMessage gets an
     * event name with its args array. The code below calls onClose with 0.
     */
    public interface SocketIOClientCallback {
        void onOpen();
        void onClose(int reconnectDelaySec);
        void onError(int statusCode);
        void onMessage(String message, JSONArray args);
    }

    /**
     * Null until a handshake succeeds and again after disconnect; each successful handshake
     * replaces it with a new instance.
     */
    private WebSocketClientImpl mWebSocketClient;
    private Context mContext;
    private String mHost;
    /**
     * Created in the WebSocketClientImpl constructor, so it is bound to the Looper of the thread
     * that handles the handshake response. The heartbeat runnable is posted on it.
     */
    private Handler mHandler;

    public SocketIOClient(Context context) {
        mContext = context;
    }

    /**
     * Expects a body of four or more colon-separated parts. For example,
     * "abc:60:60:websocket,xhr-polling" gives sid "abc", heartbeat 60, close timeout 60 and the
     * transport list. With fewer parts, or without "websocket" in the list, it logs and returns,
     * and the caller gets neither onOpen nor onError.
     */
    private void parseBodyAndConnect(String body, SocketIOClientCallback callback) {
        String[] socketIoParts = body.split(":");
        if (socketIoParts.length < 4) {
            OKLog.w(TAG, "Too few parts in socket io response body len=" + socketIoParts.length);
            return;
        } else {
            String sid = socketIoParts[0];
            int heartbeatTimeout = Integer.parseInt(socketIoParts[1]);
            int connectionCloseTimeout = Integer.parseInt(socketIoParts[2]);
            String availableProtocolList = socketIoParts[3];

            if (availableProtocolList.indexOf("websocket") == -1) {
                OKLog.w(TAG, "Websockets was not an available transport. aborting. Available=" + availableProtocolList);
                return;
            } else {
                connectToSocketIO(sid, heartbeatTimeout, connectionCloseTimeout, callback);
            }
        }
    }

    private void connectToSocketIO(String sid, int heartbeatTimeout, int connectionCloseTimeout, SocketIOClientCallback callback) {
        try {
            URI socketURI = new URI(mHost.replaceFirst("http", "ws").replaceFirst(":443", "") + "/socket.io/1/websocket/" + sid);
            OKLog.w(TAG, "socketio handshake success.  connecting to websocket " + socketURI.toString());
            mWebSocketClient = new WebSocketClientImpl(mHost + "/socket.io/1/websocket/" + sid, heartbeatTimeout, connectionCloseTimeout, callback);
        } catch (URISyntaxException e) {
            Util.logException(TAG, e);
        }
    }

    /**
     * The cookie must be non-null, since its name and value are read directly, and it is sent with
     * the POST. mHost is stored first because the websocket URL is later built from it. On HTTP
     * 200 the body goes to parseBodyAndConnect and onError is skipped; any other status is logged
     * by kind and passed to onError when a callback was given.
     */
    public void connect(String host, Cookie cookie, final SocketIOClientCallback callback) {
        String url = host + "/socket.io/1";
        mHost = host;
        AjaxCallback<String> cb = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String body, AjaxStatus status) {
                int statusCode = status.getCode();
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    parseBodyAndConnect(body, callback);
                    return;
                } else {
                    if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        OKLog.w(TAG, "Socket IO handshake unauthorized (401)");
                    } else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                        OKLog.w(TAG, "Socket IO service unavailable (503)");
                    } else if (statusCode == AjaxStatus.NETWORK_ERROR) {
                        OKLog.w(TAG, "Network Error connecting to socket io.");
                    } else {
                        OKLog.w(TAG, "Socket IO unknown error (" + status.getCode() + ")");
                    }
                }
                if (callback != null) {
                    callback.onError(statusCode);
                }
            }
        };
        cb.cookie(cookie.getName(), cookie.getValue());
        cb.url(url).type(String.class);
        cb.method(Constants.METHOD_POST);

        // AQuery calls the overridden callback itself (a reflective handler on this anonymous class
        // is refused off Android).
        new AQuery(mContext).ajax(cb);
    }

    /**
     * clearCallback runs right after close, so a close event delivered after disconnect returns no
     * longer reaches the caller's onClose.
     */
    public void disconnect() {
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
            mWebSocketClient.clearCallback();
            mWebSocketClient = null;
        }
    }

    /**
     * One instance per session; it receives both the text frames and the close event of its
     * socket.
     */
    private class WebSocketClientImpl implements WebSocket.StringCallback, CompletedCallback {
        private WebSocket mWebSocket;
        private int mHeartbeatTimeout;
        private SocketIOClientCallback mClientImplCallback;
        /**
         * Sends the heartbeat frame "2::" and reschedules itself five seconds before the server's
         * heartbeat timeout, so a timeout of 60 repeats every 55000 ms. Once close or onCompleted
         * clears mWebSocket, the next run neither sends nor reschedules, which ends the loop.
         */
        private Runnable mHeartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                if (mWebSocket != null) {
                    mWebSocket.send("2::");
                    mHandler.postDelayed(mHeartbeatRunnable, (mHeartbeatTimeout - 5) * 1000);
                }
            }
        };

        public WebSocketClientImpl(String serverURI, int heartbeatTimeout, int connectionCloseTimeout, SocketIOClientCallback callback) {
            mHeartbeatTimeout = heartbeatTimeout;
            mClientImplCallback = callback;
            mHandler = new Handler();
            // Inside the anonymous connect callback, this would name that callback object. The
            // outer instance is captured here so it can be registered as the socket's string and
            // close handler.
            final WebSocketClientImpl impl = WebSocketClientImpl.this;
            AsyncHttpClient.getDefaultInstance().websocket(serverURI, serverURI.startsWith("https") ? "https" : "http", new AsyncHttpClient.WebSocketConnectCallback() {
                @Override
                public void onCompleted(Exception ex, WebSocket webSocket) {
                    // A failed connect is only logged; the caller's callback gets no onOpen,
                    // onClose or onError for it.
                    if (ex != null) {
                        Util.logException(TAG, ex);
                        return;
                    }

                    webSocket.setStringCallback(impl);
                    webSocket.setClosedCallback(impl);
                    // mWebSocket is set before startHeartbeating and onOpen, so the first
                    // heartbeat run and any caller reacting to onOpen see the live socket.
                    mWebSocket = webSocket;
                    OKLog.w(TAG, "Channel Connected.");
                    startHeartbeating();
                    if (mClientImplCallback != null) {
                        mClientImplCallback.onOpen();
                    }
                }
            });
        }

        private void startHeartbeating() {
            mHandler.postDelayed(mHeartbeatRunnable, (mHeartbeatTimeout - 5) * 1000);
        }

        // Format:
        //  <type>::<id>:<address>:<data>
        @Override
        public void onStringAvailable(String message) {
            // A limit of 4 keeps colons inside the data part. For example,
            // 5:::{"name":"chat","args":[1]} splits into "5", "", "" and the whole JSON text.
            String[] socketPayloadParts = message.split(":", 4);
            int type = Integer.parseInt(socketPayloadParts[0]);
            switch (type) {
                case 1:
                case 2:
                    // connect and heartbeat... ignore.
                    break;
                // Type 5 is an event whose JSON data must hold a string name and an args array.
                // Otherwise the JSONException drops the frame with a log line.
                case 5:
                    try {
                        JSONObject body = JSONObjectInstrumentation.init(socketPayloadParts[3]);
                        String name = body.getString("name");
                        JSONArray args = body.getJSONArray("args");
                        if (mClientImplCallback != null) {
                            mClientImplCallback.onMessage(name, args);
                        }
                    } catch (JSONException e) {
                        OKLog.i(TAG, "Dropping SocketIO message " + message);
                    }
                    break;
                default:
                    OKLog.i(TAG, "can't parse this type yet: " + type);
                    break;
            }
        }

        /**
         * Clearing mWebSocket stops the heartbeat at its next run. Clearing the callback after
         * onClose means the caller is told at most once.
         */
        @Override
        public void onCompleted(Exception ex) {
            OKLog.w(TAG, "socketio closed");
            if (ex != null) {
                OKLog.e(TAG, "socketio onComplete exception", ex);
            }
            mWebSocket = null;
            if (mClientImplCallback != null) {
                int seconds = 0;
                mClientImplCallback.onClose(seconds);
                clearCallback();
            }
        }

        /**
         * Does nothing when no socket is open. Nulling mWebSocket also ends the heartbeat loop.
         */
        public void close() {
            if (mWebSocket != null) {
                mWebSocket.close();
                mWebSocket = null;
            }
        }

        public void clearCallback() {
            mClientImplCallback = null;
        }

    }

}
