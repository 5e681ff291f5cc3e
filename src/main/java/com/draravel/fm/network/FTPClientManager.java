/*
 * Maps ftp, ftps and sftp paths to saved connection records and keeps one live connection per
 * record for reuse. toFile parses a path, looks up the record in the database and wraps it.
 * connect hands back a cached FTPClient or JSch Session, or opens a new one through newFTPClient
 * or newSSHSession. Both maps are keyed by the record's toString and are shared through the single
 * INSTANCE.
 */
package com.draravel.fm.network;

import android.content.Context;
import android.util.Log;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.model.FTPWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.SFTPWrapper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

public class FTPClientManager {
	
	public static FTPClientManager INSTANCE = new FTPClientManager();
	
	/**
	 * Ten seconds, used both as the FTP connect timeout and as the SSH session timeout.
	 */
	private static final int TIMEOUT = 10 * 1000;
	
	private Map<String, FTPClient> ftpClients = new HashMap<>();
	
	private Map<String, Session> sftpSessions = new HashMap<>();
	
	// the host keys of the SFTP servers met so far, in the app's files folder
	private File knownHosts;
	
	private FTPClientManager() {
		
	}
	
	public boolean supported(String path) {
		return path != null && (path.toLowerCase().startsWith(FTPInfo.PREFIX) 
				|| path.toLowerCase().startsWith(FTPSInfo.PREFIX) 
				|| path.toLowerCase().startsWith(SFTPInfo.PREFIX));
	}
	
	public IFileWrapper toFile(Context ctx, String name, String password, String path) {
		IFileWrapper file = null;
		
		name = name != null ? name : "";
		String remoteRemPath;
		int protocol;
		
		if(path.toLowerCase().startsWith(FTPInfo.PREFIX)) {
			protocol = NetType.FTP.value();
			remoteRemPath = path.substring(FTPInfo.PREFIX.length());
		} else if(path.toLowerCase().startsWith(FTPSInfo.PREFIX)) {
			protocol = NetType.FTPS.value();
			remoteRemPath = path.substring(FTPSInfo.PREFIX.length());
		} else if(path.toLowerCase().startsWith(SFTPInfo.PREFIX)) {
			protocol = NetType.SFTP.value();
			remoteRemPath = path.substring(SFTPInfo.PREFIX.length());
		} else {
			return file;
		}
		
		// strip leading slashes
		while(remoteRemPath.startsWith("/")) {
			remoteRemPath = remoteRemPath.substring(1);
		}
		
		String server = remoteRemPath;
		int pos = remoteRemPath.indexOf("/");
		String remoteFile = "/";
		if(pos > 0) {
			server = remoteRemPath.substring(0, pos);
			remoteFile = remoteRemPath.substring(pos);
		}
		
		// The record must match the address, the protocol type and the extra column, which holds
		// the user name passed in. If no record matches, the result stays null.
		FileDBHelper helper = new FileDBHelper(ctx);
		NetworkDAO helperDao = new NetworkDAO(helper);
		// quotes are doubled so the values cannot break out of the quoted literals
		NetInfo info = helperDao.queryNetworkInfo("address=\"" + server.replace("\"", "\"\"") + "\""
				 + " and type=" + protocol + " and extra=\"" + name.replace("\"", "\"\"") + "\"");
		helper.close();
		
		if(info instanceof FTPInfo) {
			file = new FTPWrapper((FTPInfo) info, remoteFile);
		} else if(info instanceof SFTPInfo) {
			// knownHosts is set only here, so SSH sessions made before any SFTP path reaches
			// toFile load no known-hosts file.
			knownHosts = new File(ctx.getFilesDir(), "known_hosts");
			file = new SFTPWrapper((SFTPInfo) info, remoteFile);
		}
		
		return file;
		
	}
	
	/**
	 * Reuses the cached client only when it is connected and answers a pwd. Otherwise the client
	 * is disconnected and replaced, and a failed reconnect returns null.
	 */
	public FTPClient connect(FTPInfo info) {
		
		String id = info.toString();
		
		FTPClient ftpClient = ftpClients.get(id);

		if(ftpClient != null) {
			
			if(ftpClient.isConnected()) {
				try {
					ftpClient.pwd(); // 使用pwd命令来测试连接是否真的可用
					
					// 确保字符集正确
					if(!info.encoding.equalsIgnoreCase(ftpClient.getControlEncoding())) {
						ftpClient.setControlEncoding(info.encoding);
					}
					
					return ftpClient;
				} catch(IOException e) {
					Log.e("com.draravel.fm", "Error when test ftp client using pwd command: " + id, e);
				}
			}

			try {
				ftpClient.disconnect();
			} catch(IOException e) {
				Log.e("com.draravel.fm", "Error when disconnect ftp client: " + id, e);
			}
		}
		
		ftpClient = newFTPClient(info, true);
		if(ftpClient != null) {
			ftpClients.put(id, ftpClient);
		}
		
		return ftpClient;
	}
	
	/**
	 * Unlike the FTP version, a session that still reports connected is returned without any
	 * probe.
	 */
	public Session connect(SFTPInfo info) {
		String id = info.toString();
		
		Session session = sftpSessions.get(id);
		
		if(session == null || !session.isConnected()) {
			session = newSSHSession(info, true);
			if(session != null) {
				sftpSessions.put(id, session);
			}
		}
		
		return session;
	}
	
	/**
	 * Opens a client with logging off and does not put it in the map, so connect and dispose never
	 * see it.
	 */
	public FTPClient newFTPClient(FTPInfo info) {
		return newFTPClient(info, false);
	}
	
	private FTPClient newFTPClient(FTPInfo info, boolean log) {
		FTPClient ftpClient = null;
		
		try {
			if(info instanceof FTPSInfo) {
				ftpClient = new FTPSClient(((FTPSInfo) info).isImplicit);
			} else {
				ftpClient = new FTPClient();
			}
			
			ftpClient.setConnectTimeout(TIMEOUT);
			ftpClient.connect(info.server, info.port);
			
			int reply = ftpClient.getReplyCode();
			
			// Any reply outside the 2xx range after connecting counts as a refusal.
			if(!FTPReply.isPositiveCompletion(reply)) {
				ftpClient.disconnect();
				if(log)
					Log.e("com.draravel.fm", "FTP server refused connection: " + info.toString());
				ftpClient = null;
			} else {
				boolean loggedin = false;
				// A missing or blank user name logs in as anonymous with an empty password.
				if(info.username == null || info.username.trim().length() == 0) {
					loggedin = ftpClient.login("anonymous", "");
				} else {
					loggedin = ftpClient.login(info.username, info.password);
				}
				
				if(!loggedin) {
					ftpClient.logout();
					ftpClient.disconnect();
					if(log) 
						Log.e("com.draravel.fm", "FTP server refused login: " + info.toString());
					ftpClient = null;
				} else {
					if(info.dataConnectionMode == FTPInfo.MODE_PASSIVE) {
						ftpClient.enterLocalPassiveMode();
					} else {
						ftpClient.enterLocalActiveMode();
					}
					
					// Binary type keeps file bytes unchanged in transfer. The control encoding
					// decides how file names are read and sent.
					ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
					ftpClient.setBufferSize(16 * 1024);
					
					ftpClient.setControlEncoding(info.encoding);
					
					// PBSZ 0 followed by PROT P asks the server to protect the data channel as
					// well, not only the control channel.
					if(ftpClient instanceof FTPSClient) {
						((FTPSClient)ftpClient).execPBSZ(0);
						((FTPSClient)ftpClient).execPROT("P");
					}
				}
			}
		} catch (Exception e) {
			// Any exception along the way disconnects whatever was opened and yields null.
			if(log) 
				Log.e("com.draravel.fm", "Error when connect ftp client: " + info.toString(), e);
			try {
				if(ftpClient != null && ftpClient.isConnected())
					ftpClient.disconnect();
			} catch(IOException e2) {}
			ftpClient = null;
		}
		
		return ftpClient;
	}
	
	public Session newSSHSession(SFTPInfo info) {
		return newSSHSession(info, false);
	}
	
	private Session newSSHSession(SFTPInfo info, boolean log) {
		
		Session session = null;
		String hostKeyChecking;
		try {
			JSch jsch = new JSch();
			if(knownHosts != null && (knownHosts.exists() || knownHosts.createNewFile()))
				jsch.setKnownHosts(knownHosts.getPath());
			session = jsch.getSession(info.username, info.server, info.port);
			// a server met for the first time is trusted and its key kept; a known one must show the same key
			String host = info.port == 22 ? info.server : "[" + info.server + "]:" + info.port;
			// The lookup key follows known-hosts naming: port 22 uses the bare server name, and
			// any other port is written [server]:port, for example [host]:2222.
			hostKeyChecking = jsch.getHostKeyRepository().getHostKey(host, null).length == 0 ? "no" : "yes";
		} catch (JSchException | IOException e) {
			if(log) 
				Log.e("com.draravel.fm", "Error when establish sftp session: ", e);
			return session;
		}
		
		session.setPassword(info.password);
		
		Properties config = new Properties();
		config.put("StrictHostKeyChecking", hostKeyChecking);
		session.setConfig(config);
		
		try {
			session.setTimeout(TIMEOUT);
			session.connect();
		} catch (JSchException e) {
			session = null;
			if(log) 
				Log.e("com.draravel.fm", "Error when connect sftp session: ", e);
		}
		
		return session;
	}
	
	/**
	 * The session must already be connected. If the saved encoding is rejected, the channel falls
	 * back to UTF-8. Failure to open the channel gives null.
	 */
	public ChannelSftp newSFTPChannel(Session session, SFTPInfo info) {
		ChannelSftp sftp = null;
		try {
			sftp = (ChannelSftp) session.openChannel("sftp");
			sftp.connect();
			try {
				sftp.setFilenameEncoding(info.encoding);
			} catch(SftpException e) {
				Log.e("com.draravel.fm", "Error when change encoding for SFTP server to " + info.encoding + ": " + e.getMessage());
				try {
					sftp.setFilenameEncoding("UTF-8");
				} catch(SftpException e2) {}
			}
		} catch (JSchException e) {
			Log.e("com.draravel.fm", "Error when connect sftp channel: ", e);
			sftp = null;
		}
		
		return sftp;
	}

	/**
	 * Entries stay in both maps after disconnecting, so connect later finds them not connected and
	 * opens new ones.
	 */
	public void dispose() {
		for(String id: ftpClients.keySet()) {
			FTPClient ftpClient = ftpClients.get(id);
			if(ftpClient != null) {
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
					Log.e("com.draravel.fm", "Error when disconnect ftp client: " + id, e);
				}
			}
		}
		
		for(Session session: sftpSessions.values()) {
			if(session != null)
				session.disconnect();
		}
	}
	
}
