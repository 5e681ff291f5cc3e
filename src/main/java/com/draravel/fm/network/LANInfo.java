/*
 * Holds one saved SMB network share entry. It maps the share's address and credentials to and from
 * the stored row, and builds an smb path with the credentials embedded in it.
 */
package com.draravel.fm.network;

import android.content.ContentValues;
import android.database.Cursor;

import com.draravel.fm.R;

public class LANInfo extends NetInfo {
	
	public static final String PREFIX = "smb://";
	
	public String address;
	
	public String username;
	public String password;
	public String domain;
	
	public void initializeFrom(Cursor cursor) {
		super.initializeFrom(cursor);
		
		address = cursor.getString(cursor.getColumnIndex("address"));
		
		// The extra, extra2 and extra3 columns hold the username, password and domain; saveTo
		// writes the same columns.
		username = cursor.getString(cursor.getColumnIndex("extra"));
		password = cursor.getString(cursor.getColumnIndex("extra2"));
		domain = cursor.getString(cursor.getColumnIndex("extra3"));
	}
	
	public void saveTo(ContentValues values) {
		super.saveTo(values);
		
		values.put("address", address);
		
		values.put("extra", username);
		values.put("extra2", password);
		values.put("extra3", domain);
		
		// Each save also hands this entry to the LANAuthenticator singleton, so saving has that
		// side effect beyond filling values.
		LANAuthenticator.getInstance().registerAuth(this);
	}

	@Override
	public int getType() {
		return NetType.LAN.value();
	}

	@Override
	public int getIconRes() {
		return R.drawable.l_lan;
	}

	@Override
	public int getLabelRes() {
		return R.string.lan_connection;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}
	
	@Override
	public String toPath() {
		StringBuilder path = new StringBuilder();
		path.append(PREFIX);
		
		if(username != null && username.length() > 0 && !"GUEST".equals(username)) {
			if(domain != null && domain.length() > 0 && !"?".equals(domain)) {
				path.append(domain).append(';');
			}
			
			// The encoded colon is added even without a password, which gives bob%3A%40host.
			path.append(username).append("%3A");
			
			if(password != null && password.length() > 0) {
				path.append(password);
			}
			
			path.append("%40");
		}
		
		path.append(address);
		
		return path.toString();
	}
	
}
