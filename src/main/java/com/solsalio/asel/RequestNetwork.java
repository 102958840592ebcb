/*
 * Runs each request on its own new thread and reads the whole body as UTF-8 along with the
 * headers. It then posts the result to the listener on the activity's UI thread, passing back the
 * caller's tag so one listener can tell requests apart. A reply with status 400 or above still
 * counts as a response, not an error.
 */
package com.solsalio.asel;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Makes an HTTP request off the main thread and hands the reply to the listener on the
 * activity's UI thread: the body with the response headers, or the failure's message.
 */
public class RequestNetwork {
	
	private final Activity activity;
	
	public RequestNetwork(Activity _activity) {
		activity = _activity;
	}
	
	public void startRequestNetwork(final String _method, final String _url, final String _tag, final RequestListener _listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(_url).openConnection();
					connection.setRequestMethod(_method);
					// Error statuses have no input stream, so their body comes from the error
					// stream; that can be null, and the loop below then leaves the body empty.
					InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; in != null && (n = in.read(buffer)) != -1; ) {
						body.write(buffer, 0, n);
					}
					final String _response = body.toString("UTF-8");
					final HashMap<String, Object> _headers = new HashMap<>();
					for (String key : connection.getHeaderFields().keySet()) {
						// HttpURLConnection lists its status line under a null key, which is
						// skipped here.
						if (key != null) {
							_headers.put(key, connection.getHeaderField(key));
						}
					}
					connection.disconnect();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_listener.onResponse(_tag, _response, _headers);
						}
					});
				} catch (final Exception e) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_listener.onErrorResponse(_tag, e.getMessage());
						}
					});
				}
			}
		}).start();
	}
	
	public interface RequestListener {
		void onResponse(String _tag, String _response, HashMap<String, Object> _responseHeaders);
		
		void onErrorResponse(String _tag, String _message);
	}
}
