/*
 * Supplies an authenticated Live Connect client for one SkyDrive account entry. getClient starts
 * authentication through LiveAuthDBClient using the entry's stored data, blocks until a listener
 * callback signals over a shared lock, and caches the resulting client for later calls.
 * createLiveConnectClient builds that client and, on API level 8, swaps in a bundled trust store.
 */
package com.draravel.fm.network;

import android.content.Context;
import android.util.Log;

import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveStatus;
import com.draravel.fm.R;
import com.draravel.fm.core.Constants;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class SkyDriveHelper {

	/**
	 * Field names used when reading JSON responses from Live Connect.
	 */
	public interface JsonKeys {
		// Basic Info
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String FIRST_NAME = "first_name";
		public static final String LAST_NAME = "last_name";
		public static final String LINK = "link";
		public static final String USER_ID = "user_id";
		public static final String MESSAGE = "message";
		public static final String TYPE = "type";
		public static final String ERROR = "error";
		public static final String CODE = "code";

		// Collections of IDs
		public static final String DATA = "data";

		// Objects
		public static final String CREATED_TIME = "created_time";
		public static final String UPDATED_TIME = "updated_time";
		public static final String FROM = "from";
		public static final String LOCATION = "location";
		public static final String PERMISSIONS = "permissions";
		public static final String DESCRIPTION = "description";
		public static final String IS_FRIEND = "is_friend";
		public static final String IS_FAVORITE = "is_favorite";
		public static final String GENDER = "gender";
		public static final String LOCALE = "locale";
		public static final String SOURCE = "source";
		public static final String IS_DEFAULT = "is_default";
		public static final String SUBSCRIPTION_LOCATION = "subscription_location";
		public static final String EMAIL_HASHES = "email_hashes";
		public static final String PARENT_ID = "parent_id";
	}

	/**
	 * Set by the first CONNECTED callback and cached after that. It stays null after a failed
	 * attempt, so a later getClient call authenticates again.
	 */
	public LiveConnectClient liveClient;
	/**
	 * The monitor that the auth callbacks notify and getClient waits on; the callbacks may run on
	 * another thread.
	 */
	private Object lock = new Object();
	private Context context;
	/**
	 * The account whose stored data is handed to LiveAuthDBClient.
	 */
	private SkyDriveInfo info;

	public SkyDriveHelper(Context context, SkyDriveInfo info) {
		this.info = info;
		this.context = context;
	}
	
	public SkyDriveInfo getSkyDriveInfo() {
		return this.info;
	}
	
	public final Context getContext() {
		return context;
	}
	
	/**
	 * Blocks the calling thread until the auth listener has called back. Returns the cached client once
	 * one exists. Returns null if authentication did not reach CONNECTED.
	 */
	public LiveConnectClient getClient() {
		if (liveClient == null) {

			// A new auth client is created on every call that finds no cached client.
			LiveAuthDBClient auth = new LiveAuthDBClient(context, SkyDriveInfo.CLIENT_ID, info);
			// status 1 once connected, 2 once refused or failed
			final Status done = new Status();

			auth.initialize(new LiveAuthListener() {

				@Override
				public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
					if (status == LiveStatus.CONNECTED) {
						liveClient = createLiveConnectClient(session, context);
					} else {
						Log.e("com.draravel.fm", "SkyDrive login did not connect. Status is " + status + ".");
					}

					// Both the success and the error callback set done and notify lock. This ends the
					// wait in getClient either way, even when they run before it.
					done.status = status == LiveStatus.CONNECTED ? 1 : 2;
					synchronized (lock) {
						lock.notifyAll();
					}
				}

				@Override
				public void onAuthError(LiveAuthException exception, Object userState) {
					Log.e("com.draravel.fm", "Error when auth with SkyDrive: ", exception);
					done.status = 2;

					synchronized (lock) {
						lock.notifyAll();
					}
				}

			}, SkyDriveInfo.SCOPES);

			synchronized (lock) {
				try {
					// The loop treats 0 as still pending, so a wakeup that comes before either
					// callback has set a result just waits again. An interrupt ends the wait early
					// and returns whatever liveClient holds, which may be null.
					while (done.status == 0) {
						lock.wait();
					}
				} catch (InterruptedException e) {
				}
			}
		}
		return liveClient;
	}
	
	public static LiveConnectClient createLiveConnectClient(LiveConnectSession session, final Context context) {
		// Every API level other than 8 gets the plain client.
		if (Constants.API_LEVEL != 8) {
			return new LiveConnectClient(session);
		}

		try { // only on API level 8
			// The override changes only how the client builds its SSL socket factory: it trusts
			// the certificates in the bundled livecacerts BKS store.
			return new LiveConnectClient(session) {
				@Override
				protected SSLSocketFactory createSSLSocketFactory() {
					try {
						// load the bundled BKS trust store
						KeyStore trusted = KeyStore.getInstance("BKS");
						InputStream in = context.getResources().openRawResource(R.raw.livecacerts);
						try {
							trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
						} finally {
							// Closing in the finally block releases the resource stream even when
							// load throws.
							in.close();
						}
						return new SSLSocketFactory(trusted);
					} catch (Exception e) {
						Log.e("com.draravel.fm", "Error when create ssl socket factory: ", e);
						// Load failures are logged and then rethrown unchecked to whatever asked
						// for the factory.
						throw new RuntimeException(e);
					}
				}
			};
		} catch (Throwable t) {
			// Catches anything thrown while constructing the anonymous subclass and returns a
			// plain client instead.
			return new LiveConnectClient(session); // if exception's thrown, fall back to regular client
		}

	}
}
