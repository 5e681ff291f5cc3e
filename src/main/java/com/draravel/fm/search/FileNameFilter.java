/*
 * Accepts a file wrapper when its name contains the keyword, ignoring case by lowercasing both
 * sides.
 */
package com.draravel.fm.search;

import com.draravel.fm.model.IFileWrapper;

public class FileNameFilter implements IFilter {
	private String keyword;

	public FileNameFilter(String keyword) {
		this.keyword = keyword.toLowerCase();
	}

	@Override
	public boolean filter(IFileWrapper wrapper) {
		return wrapper.getName().toLowerCase().contains(keyword);
	}
}
