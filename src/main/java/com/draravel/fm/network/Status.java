/*
 * exception is written before the volatile status, so a thread that reads status 2 also sees the
 * exception.
 */
package com.draravel.fm.network;

import java.io.IOException;

/**
 * The outcome of an asynchronous call: status 0 while it runs, 1 when it succeeded, 2 when it failed.
 * The call sets status last, and a waiting thread may read it before being woken.
 */
public class Status {
	public volatile int status;

	public IOException exception;
}
