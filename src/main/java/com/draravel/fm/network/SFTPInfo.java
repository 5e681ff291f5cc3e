/*
 * Holds one saved SFTP server entry. Host and port are stored together in the address column, and
 * the credentials and encoding go in the extra columns. The entry can be rendered as a path with
 * embedded credentials, or as a display string that leaves out the password.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.R;

public class SFTPInfo extends NetInfo {
	
	public static final String PREFIX = "sftp://";
	
	public String encoding = "UTF-8";
	public String server;
	public int port = 22;
	public String username;
	public String password;
	
	@Override
	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);
		
		server = cursor.getString(cursor.getColumnIndex("address"));
		// Example: host:2222 gives server host and port 2222. Without exactly one colon (no port,
		// or several colons) the whole value stays the server and port stays 22. A non-numeric
		// port throws NumberFormatException out of this method.
		String[] adds = server.split(":");
		if(adds.length == 2) {
			server = adds[0].trim();
			port = Integer.parseInt(adds[1]);
		} 
		
		username = cursor.getString(cursor.getColumnIndex("extra"));
		password = cursor.getString(cursor.getColumnIndex("extra2"));
		// The stored encoding replaces the UTF-8 default set on the field.
		encoding = cursor.getString(cursor.getColumnIndex("extra3"));
	}
	
	@Override
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		
		// Written as server:port so that initializeFrom can split it back.
		values.put("address", server + ":" + port);
		values.put("extra", username);
		values.put("extra2", password);
		values.put("extra3", encoding);
	}

	@Override
	public int getType() {
		return NetType.SFTP.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_ftp;
	}

	@Override
	public int getLabelRes() {
		return R.string.sftp;
	}
	
	@Override
	public String getPrefix() {
		return PREFIX;
	}
	
	@Override
	public String toPath() {
		StringBuilder path = new StringBuilder();
		path.append(getPrefix());
		
		if(username != null && username.trim().length() > 0) {
			path.append(username);
			
			if(password != null && password.length() > 0) {
				path.append("%3A");
				path.append(password);
			}
			
			path.append("%40");
		}
		
		path.append(server).append(":").append(port);
		
		return path.toString();
	}
	
	@Override
	public String toString() {
		// Shows the username with a literal @ and never includes the password.
		if(username != null && username.trim().length() > 0)
			return getPrefix() + username + "@" + server + ":" + port;
		
		return getPrefix() + server + ":" + port;
	}

}
