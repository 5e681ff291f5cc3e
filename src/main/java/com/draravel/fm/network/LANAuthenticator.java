/*
 * Keeps one NTLM login per LAN server in a process-wide singleton map. The key is the lower-case
 * server name that parseServer takes out of any smb path, so registering with a saved place and
 * looking up with any path below it meet at the same key.
 */
package com.draravel.fm.network;

import com.draravel.fm.core.FileParser;

import java.util.HashMap;
import java.util.Map;

import jcifs.smb.NtlmPasswordAuthentication;

/**
 * Remembers the login of each LAN server, so that paths without a user name (the folders below a
 * saved place) reach the server with the login that opened it.
 */
public class LANAuthenticator {

	public static class AuthNotFoundException extends Exception {
		public AuthNotFoundException(String server) {
			super("No authentication for LAN server: " + server);
		}
	}

	private static final LANAuthenticator INSTANCE = new LANAuthenticator();

	private Map<String, NtlmPasswordAuthentication> auths = new HashMap<String, NtlmPasswordAuthentication>();

	private LANAuthenticator() {
	}

	public static LANAuthenticator getInstance() {
		return INSTANCE;
	}

	/**
	 * "smb://[domain;user%3Apass%40]server/share/..." gives "server".
	 */
	public static String parseServer(String smbPath) {
		String server = smbPath;
		int index = server.indexOf("://");
		// The scheme is optional; without one, the string is read from its start.
		if (index >= 0)
			server = server.substring(index + "://".length());
		while (server.startsWith("/"))
			server = server.substring(1);
		if ((index = server.indexOf('/')) >= 0)
			server = server.substring(0, index);
		if ((index = server.lastIndexOf(FileParser.AT)) >= 0)
			server = server.substring(index + FileParser.AT.length());
		return server.toLowerCase();
	}

	public synchronized NtlmPasswordAuthentication getAuth(String smbPath) throws AuthNotFoundException {
		String server = parseServer(smbPath);
		NtlmPasswordAuthentication auth = auths.get(server);
		// A server that was never registered throws AuthNotFoundException instead of returning
		// null.
		if (auth == null)
			throw new AuthNotFoundException(server);
		return auth;
	}

	public synchronized NtlmPasswordAuthentication registerAuth(String server, String domain, String user, String password) {
		NtlmPasswordAuthentication auth = new NtlmPasswordAuthentication(domain, user, password);
		// A later login for the same server replaces the earlier one.
		auths.put(server.toLowerCase(), auth);
		return auth;
	}

	public NtlmPasswordAuthentication registerAuth(LANInfo info) {
		// The address gets LANInfo.PREFIX so that parseServer reads it like any smb path and gives
		// the same key.
		return registerAuth(parseServer(LANInfo.PREFIX + info.address), info.domain, info.username, info.password);
	}
}
