// Stand-in for de.aflx.sardine.DavResource, the Android fork of sardine, which no registry serves.
// Written from the project's calls (model/DavWrapper); it reads a com.github.sardine.DavResource.
package de.aflx.sardine;

import java.util.Date;

public class DavResource {
	private final com.github.sardine.DavResource res;

	public DavResource(com.github.sardine.DavResource res) {
		this.res = res;
	}

	public String getName() {
		return res.getName();
	}

	public boolean isDirectory() {
		return res.isDirectory();
	}

	public Date getModified() {
		return res.getModified();
	}

	public Long getContentLength() {
		return res.getContentLength();
	}
}
