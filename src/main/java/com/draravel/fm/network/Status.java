package com.draravel.fm.network;

import java.io.IOException;

/**
 * The outcome of an asynchronous call: status 0 while it runs, 1 when it succeeded, 2 when it failed.
 */
public class Status {
	public int status;

	public IOException exception;
}
