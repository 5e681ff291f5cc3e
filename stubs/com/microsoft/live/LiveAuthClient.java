// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper, SkyDriveWrapper and NetworkViewer.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain sign-in stand-in over Live's OAuth 2 endpoints (login.live.com): the sign-in page is not
 * shown, its redirect to the desktop page is followed for the code, which the token endpoint
 * exchanges for the tokens. initialize signs in with the refresh token that getStoredToken() gives.
 */
public class LiveAuthClient {

	private static final String OAUTH_URL = "https://login.live.com/";
	private static final String REDIRECT_URI = OAUTH_URL + "oauth20_desktop.srf";

	protected final Context context;
	protected final String clientId;

	public LiveAuthClient(Context context, String clientId) {
		this.context = context;
		this.clientId = clientId;
	}

	/**
	 * Hands the listener a session (CONNECTED) for the stored refresh token, or NOT_CONNECTED when
	 * there is none or it is refused. Without a stored token there is nothing to ask, and the
	 * listener is called at once on the calling thread; else on another thread once the token
	 * endpoint has answered.
	 */
	public void initialize(final LiveAuthListener listener, String... scopes) {
		final String token = getStoredToken();
		if (token == null) {
			listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				LiveConnectSession session = null;
				try {
					session = requestToken("grant_type=refresh_token&refresh_token=" + Uri.encode(token));
				} catch (IOException | JSONException e) {
				}
				listener.onAuthComplete(session == null ? LiveStatus.NOT_CONNECTED : LiveStatus.CONNECTED, session, null);
			}
		}.start();
	}

	/**
	 * Signs in for the scopes; the listener is called on the activity's UI thread.
	 */
	public void login(final Activity activity, final Iterable<String> scopes, final LiveAuthListener listener) {
		new Thread() {
			@Override
			public void run() {
				LiveConnectSession session = null;
				Exception error = null;
				try {
					HttpURLConnection page = (HttpURLConnection) new URL(OAUTH_URL + "oauth20_authorize.srf?client_id="
							+ Uri.encode(clientId) + "&scope=" + Uri.encode(TextUtils.join(" ", scopes))
							+ "&response_type=code&redirect_uri=" + Uri.encode(REDIRECT_URI)).openConnection();
					// With redirects off, the code is read from the first redirect without the
					// sign-in page ever being shown to the user, unlike the SDK's sign-in dialog.
					page.setInstanceFollowRedirects(false);
					String location = page.getHeaderField("Location");
					page.disconnect();
					String code = location == null ? null : Uri.parse(location).getQueryParameter("code");
					if (code != null) {
						session = requestToken("grant_type=authorization_code&code=" + Uri.encode(code));
					}
				} catch (IOException | JSONException e) {
					error = e;
				}
				final LiveConnectSession result = session;
				final LiveAuthException failure = session == null ? new LiveAuthException("Sign-in failed: " + error) : null;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (failure == null) {
							listener.onAuthComplete(LiveStatus.CONNECTED, result, null);
						} else {
							listener.onAuthError(failure, null);
						}
					}
				});
			}
		}.start();
	}

	/**
	 * The session of the token endpoint's answer to the form, or null when it refuses.
	 */
	private LiveConnectSession requestToken(String form) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection) new URL(OAUTH_URL + "oauth20_token.srf").openConnection();
		try {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(("client_id=" + Uri.encode(clientId) + "&redirect_uri=" + Uri.encode(REDIRECT_URI) + "&" + form)
						.getBytes(StandardCharsets.UTF_8));
			}
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = connection.getInputStream()) {
				JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
				return new LiveConnectSession(json.getString("access_token"), json.optString("refresh_token", null));
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The refresh token kept from an earlier sign-in, or null; subclasses that store one return it.
	 */
	protected String getStoredToken() {
		// Always null here, so initialize reports NOT_CONNECTED at once; the SDK instead keeps a
		// sign-in's refresh token and reuses it.
		return null;
	}
}
