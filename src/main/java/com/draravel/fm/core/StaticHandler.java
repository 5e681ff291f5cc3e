/*
 * Delivers messages on the main thread to the owner it was given, holding that owner only weakly.
 */
package com.draravel.fm.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that holds its owner weakly, so that a pending message does not keep a
 * finished screen alive.
 */
public class StaticHandler extends Handler {

	public interface MessageHandler {
		void handleMessage(Message msg);
	}

	private final WeakReference<MessageHandler> owner;

	public StaticHandler(MessageHandler owner) {
		super(Looper.getMainLooper());
		this.owner = new WeakReference<MessageHandler>(owner);
	}

	@Override
	public void handleMessage(Message msg) {
		MessageHandler handler = owner.get();
		// Once the owner has been collected, messages are dropped without notice.
		if (handler != null) {
			handler.handleMessage(msg);
		}
	}
}
