/*
 * One condition that a search applies to each file.
 */
package com.draravel.fm.search;

import com.draravel.fm.model.IFileWrapper;

/**
 * A search condition: true when the file matches.
 */
public interface IFilter {
	boolean filter(IFileWrapper file);
}
