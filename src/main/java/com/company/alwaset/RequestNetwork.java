/*
 * Runs one HTTP request per call on a new background thread. It opens the URL with the given
 * method, gathers the response headers and reads the whole body as UTF-8. It then posts either
 * onResponse or onErrorResponse, with the caller's tag, to the activity's UI thread. The activity
 * is kept for the object's life and is used only to reach that thread.
 */
package com.company.alwaset;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes an HTTP request off the UI thread and hands the answer's body and headers, or a failure's
 * message, to a RequestListener on the activity's UI thread.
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
					final HashMap<String, Object> headers = new HashMap<>();
					for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
						// The status line comes back under a null key, so skipping that key keeps
						// only named headers; each header's values are joined with commas, e.g.
						// two values a and b become "a, b".
						if (header.getKey() != null) {
							headers.put(header.getKey(), String.join(", ", header.getValue()));
						}
					}
					// For an error status such as 404 this throws, so such answers reach
					// onErrorResponse rather than onResponse.
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						body.write(buffer, 0, n);
					}
					final String response = body.toString("UTF-8");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							_listener.onResponse(_tag, response, headers);
						}
					});
				} catch (final Exception e) {
					// Any failure ends here, whether a malformed URL, a refused connection or a
					// bad status. The message passed on may be null.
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
