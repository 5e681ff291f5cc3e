/*
 * Lets callers read content starting at a byte offset.
 */
package com.draravel.fm.model;

import java.io.IOException;
import java.io.InputStream;

/**
 * A file whose content can be read from an offset.
 */
public interface InputStreamSkipper {
	InputStream openInputStream(long offset) throws IOException;
}
