/*
 * Helpers for an HTTP RPC layer built on AndroidQuery's AjaxCallback. prepareQuery turns a JSON
 * parameter object into a query string for GET and DELETE, or into a JSON body for POST, then sets
 * the URL and method on the callback. ProtoTransformer turns a response body into the requested
 * type by reading the success, code, error and data fields. It writes a derived code into the
 * AjaxStatus and falls back to the type's default instance. MethodInvoker and CallbackRunner
 * deliver a result to a target, reflectively on a weakly held object or through Runnable.run.
 */
package com.solveria.typhoid;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.Transformer;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class Rpc {
	public interface Callback<T> {
		void done(Status status, T response);
	}

	public interface StatusCallback {
		void done(Status status);
	}

	private static final String TAG = Util.getLogTag(Rpc.class);

	/**
	 * Passed to cb.method unchanged, so these must equal AndroidQuery's GET, POST and DELETE
	 * method codes.
	 */
	public static final int HTTP_GET = 0;
	public static final int HTTP_POST = 1;
	public static final int HTTP_DELETE = 2;

	/**
	 * builder holds the base URL on entry. A null or empty params skips encoding. An error Status
	 * is returned before the URL is set on cb.
	 */
	public static Status prepareQuery(JSONObject params, int method, StringBuilder builder, AjaxCallback cb) {
		if (params != null && params.keys().hasNext()) {
			switch (method) {
			case HTTP_GET:
			case HTTP_DELETE:
				try {
					String separator = "?";
					Iterator<String> keys = params.keys();
					while (keys.hasNext()) {
						String k = keys.next();
						builder.append(separator);
						separator = "&";
						// Example: {"a":1,"b":"x y"} appends "?a=1&b=x+y". Keys are not encoded,
						// and values use the one-argument URLEncoder.encode.
						builder.append(k).append("=").append(URLEncoder.encode(params.get(k).toString()));
					}
				} catch (JSONException e) {
					return new Status(PBError.ErrorCode.JSON_ERROR, e.toString());
				}
				break;
			case HTTP_POST:
				try {
					StringEntity e = new StringEntity(
							params instanceof JSONObject ?
							JSONObjectInstrumentation.toString(params) :
								params.toString(), "UTF-8");
					cb.header("Content-Type", "application/json; charset=utf-8");
					Map<String, Object> paramsMap = new HashMap<String, Object>();
					// AndroidQuery treats a parameter under the "%entity" key as the raw request
					// body.
					paramsMap.put("%entity", e);
					cb.params(paramsMap);
				} catch (java.nio.charset.UnsupportedCharsetException e) {
					return new Status(PBError.ErrorCode.INTERNAL_ERROR, e.toString());
				}
				break;
			}
		}

		cb.url(builder.toString());
		// GET sets no method, leaving the callback's default in place.
		if (method == HTTP_POST) {
			cb.method(HTTP_POST);
		} else if (method == HTTP_DELETE) {
			cb.method(HTTP_DELETE);
		}

		return Status.OK;
	}

	public static class ProtoTransformer implements Transformer {
		@SuppressWarnings("unchecked")
		private static <T> T defaultInstance(Class<T> type) {
			T t = null;
			try {
				Method m = type.getMethod("getDefaultInstance");
				t = (T) m.invoke(null);
			} catch (NoSuchMethodException e) {
				OKLog.w(TAG, "defaultInstance: no such method");
				Util.logException(TAG, e);
			} catch (IllegalAccessException e) {
				OKLog.w(TAG, "defaultInstance: illegal access");
				Util.logException(TAG, e);
			} catch (InvocationTargetException e) {
				OKLog.w(TAG, "defaultInstance: invocation target");
				Util.logException(TAG, e);
			}
			return t;
		}

		@SuppressWarnings("unchecked")
		@Override
		public <T> T transform(String url, Class<T> type, String encoding, byte[] data, AjaxStatus status) {

			// A non-200 HTTP response returns the default instance and leaves the status code
			// untouched.
			if (status.getCode() != 200) {
				return defaultInstance(type);
			}

			T t = null;
			if (data.length == 0) {
				return defaultInstance(type);
			}
						
			String s = new String(data);
			JSONObject json;
			try {
				json = JSONObjectInstrumentation.init(s);
			} catch (JSONException e) {
				OKLog.w(TAG, "cannot create json object from response for path "+url+": response was '"+s+"'");
				status.code(10008);
				return defaultInstance(type);
			}

			// Example: {"success":true} gives status 10000. {"code":5} gives 10005 and counts as
			// failure. {"success":false} with no code becomes error 1, so 10001.
			boolean success = json.optBoolean("success",true);
			int error       = json.optInt("code", 0);
			success         &= (error == 0);
			
			if (!success && error == 0) error = 1;

			status.code(10000+error);	        
			if (!success) {					
				status.message(json.optString("error", ""));
			}

			if (success) {
				try {
					Method m = type.getMethod("parseFromJSON", JSONObject.class);

					JSONObject body;
					// Without a "data" field t stays null, so the default instance is returned
					// while the success code is kept.
					if (json.has("data")) {
						body = json.getJSONObject("data");
						t = (T) m.invoke(null, body);
					}
				} catch (JSONException e) {
					String errorMsg = "Error parsing json: "+e+", response: "+s;
					Util.logException(TAG,new Exception(errorMsg));
					status.code(10008);
				} catch (NoSuchMethodException e) {
					Util.logException(TAG, e);
					status.code(10010);
				} catch (IllegalAccessException e) {
					Util.logException(TAG, e);
					status.code(10010);
				} catch (InvocationTargetException e) {
					Util.logException(TAG, e);
					status.code(10010);
				}	           
			}

			if (t == null) t = defaultInstance(type);
			return t;
		}
	}

	/**
	 * Holds the target weakly so a pending call does not keep it alive. The named method must be
	 * public and take (Status, Object). Any exception is logged, not rethrown.
	 */
	public static class MethodInvoker implements Callback {
		WeakReference<Object> handler;
		String callbackMethod;
		MethodInvoker(Object o, String method) {
			handler = new WeakReference<Object>(o);
			callbackMethod = method;
		}

		public void done(Status status, Object response) {
			Object obj = handler.get();
			if (obj == null) {
				return; // gone
			} else if (callbackMethod != null) {
				try {
					Method method = obj.getClass().getMethod(callbackMethod, Status.class, Object.class);
					method.invoke(obj, status, response);
				} catch (InvocationTargetException e) {
					OKLog.i(TAG,"error finding or invoking rpc callback");
					// The target method's own exception is wrapped, so its cause is logged instead
					// of the wrapper.
					Throwable cause = e.getCause();
					Util.logException(TAG, cause);
				}
				catch (Exception e) {
					OKLog.i(TAG,"exception invoking rpc callback");
					Util.logException(TAG, e);
				}
			}
		}
	}

	/**
	 * Captures a finished result so the callback runs on whichever thread calls run.
	 */
	public static class CallbackRunner implements Runnable {
		Status status;
		Object response;
		Callback callback;
		CallbackRunner(Status s, Object r, Callback c) {
			status = s;
			response = r;
			callback = c;
		}

		public void run() {
			callback.done(status, response);
		}
	}
}
