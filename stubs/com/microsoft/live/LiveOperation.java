// Stands in for the Microsoft Live SDK for Android (com.microsoft.live), which no registry serves;
// written from the calls of SkyDriveHelper and SkyDriveWrapper.
package com.microsoft.live;

import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONObject;

/**
 * One request to the service and, once answered, the JSON object the server sent back.
 */
public class LiveOperation {

	final HttpUriRequest request;
	volatile JSONObject result;
	private volatile boolean cancelled;

	LiveOperation(HttpUriRequest request) {
		this.request = request;
	}

	/**
	 * The server's JSON answer; an error answer holds an "error" object. Null until answered.
	 */
	public JSONObject getResult() {
		return result;
	}

	/**
	 * Aborts the request; a cancelled asynchronous operation calls no listener.
	 */
	public void cancel() {
		cancelled = true;
		request.abort();
	}

	boolean isCancelled() {
		return cancelled;
	}
}
