/*
 * Sends the first ContentValues passed to execute as a form-encoded POST on a background thread.
 * It then hands true or false to the callback on the main thread. Success means only that the
 * server answered HTTP 200; any IOException, including a timeout, counts as failure.
 */
package com.rallevex.esh.medibilgi;

import android.content.ContentValues;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts the registration values, form-encoded, to the registration server.
 */
public class RegistrationTask extends AsyncTask<ContentValues, Void, Boolean> {
	/** The server's address; null for the registration_url resource. */
	static String serverUrl;

	private final RegistrationCallback callback;
	private final String url;

	public RegistrationTask(RegistrationCallback callback) {
		this.callback = callback;
		// The address is fixed at construction, so setting serverUrl later does not affect tasks
		// that already exist.
		url = serverUrl != null ? serverUrl : AppResources
				.getString(R.string.registration_url);
	}

	@Override
	protected Boolean doInBackground(ContentValues... params) {
		StringBuilder body = new StringBuilder();
		try {
			// Each key and each value is URL-encoded on its own, so a pair with key name and value
			// A B becomes "name=A+B". A null value is sent as the text "null".
			for(Map.Entry<String, Object> entry : params[0].valueSet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
			byte[] bytes = body.toString().getBytes("UTF-8");

			HttpURLConnection connection = (HttpURLConnection)new URL(url)
					.openConnection();
			try {
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				// Fixed-length streaming sends the body without buffering it and sets
				// Content-Length to its byte count, which is why the bytes are encoded before
				// connecting.
				connection.setFixedLengthStreamingMode(bytes.length);
				OutputStream output = connection.getOutputStream();
				try {
					output.write(bytes);
				}
				finally {
					output.close();
				}
				// The response code has to be read after the body is written and closed, because
				// only then is the request complete.
				return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
			}
			finally {
				connection.disconnect();
			}
		}
		catch(IOException e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean succeeded) {
		callback.onRegistrationFinished(succeeded.booleanValue());
	}
}
