/*
 * Runs one round of file operations against each kind of saved network place and checks it through
 * IFileWrapper. FTP, FTPS and SFTP servers are started here on free ports, each serving a fresh
 * temporary folder; the others must already be listening, which assertListening checks first.
 * exercise(NetInfo) stores the place and passes its path to exercise(String), which does the work.
 */
package com.draravel.fm.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.draravel.fm.core.FileHelper;
import com.draravel.fm.db.FileDBHelper;
import com.draravel.fm.db.NetworkDAO;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.SFTPWrapper;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * Each saved place, against a real server on loopback: FTP, FTPS and SFTP run in this JVM; apache2
 * (WebDAV, and the Yandex root over https) and samba are started by .ci/run with the configurations
 * beside this class's resources.
 */
@RunWith(NetworkTestRunner.class)
public class NetworkPlacesTest {
	/**
	 * One account for every server, including those started outside this class, whose
	 * configurations must accept the same user and password.
	 */
	private static final String USER = "fmtest";
	private static final String PASSWORD = "fmtest-pw";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * A plain TCP connect; a refusal becomes an AssertionError naming the server instead of a
	 * failure deeper in the protocol code.
	 */
	private static void assertListening(int port, String server) {
		try {
			new Socket("127.0.0.1", port).close();
		} catch (IOException e) {
			throw new AssertionError(server + " is not listening on 127.0.0.1:" + port + "; .ci/run starts it", e);
		}
	}

	/**
	 * Folders get a trailing slash so a file and a folder of the same name differ; the list keeps
	 * listing order, which the before and after comparison in exercise relies on.
	 */
	private static List<String> names(IFileWrapper[] files) {
		List<String> names = new ArrayList<String>();
		for (IFileWrapper file : files) {
			names.add(file.getName() + (file.isDirectory() ? "/" : ""));
		}
		return names;
	}

	/**
	 * Runs the job on another thread; one that hangs fails the test instead of stopping the run.
	 * The cloud tests use it too.
	 */
	public static <T> T ends(Callable<T> job) throws Exception {
		// The thread is a daemon, so one still hung after the 20-second wait cannot keep the JVM
		// alive; a timeout throws TimeoutException, and an exception from the job comes back
		// wrapped in ExecutionException.
		FutureTask<T> task = new FutureTask<T>(job);
		Thread thread = new Thread(task);
		thread.setDaemon(true);
		thread.start();
		return task.get(20, TimeUnit.SECONDS);
	}

	/** The file's text, also read by the cloud tests. */
	public static String read(IFileWrapper file) throws IOException {
		InputStream in = file.openInputStream();
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	/**
	 * Saves the place, then uses its path as the network screen would.
	 */
	private void exercise(NetInfo info) throws IOException {
		// The place is stored in the database first; everything after goes only through its path.
		FileDBHelper helper = new FileDBHelper(context);
		new NetworkDAO(helper).insert(info);
		helper.close();
		exercise(info.toPath());
	}

	/**
	 * Lists the folder, writes a file and reads it back through its own path, renames it, makes a
	 * folder, and deletes both.
	 */
	private void exercise(String path) throws IOException {
		IFileWrapper root = FileHelper.toFile(context, path);
		// The message names the wrapper class, so a failure shows what kind of wrapper the path
		// resolved to.
		assertTrue(root.getClass().getSimpleName(), root.isDirectory());
		List<String> before = names(root.listFiles());

		byte[] data = "some bytes over the network".getBytes(StandardCharsets.UTF_8);
		root.getFile(context, "a.txt").saveFile(new ByteArrayInputStream(data), data.length, 4, null);
		IFileWrapper file = null;
		// The new file is taken from the server's listing, so its length and path are what the
		// listing reports.
		for (IFileWrapper child : root.listFiles()) {
			if ("a.txt".equals(child.getName()))
				file = child;
		}
		assertEquals(data.length, file.length());
		// Reading through a wrapper made from the file's own path checks that getPath gives an
		// address that resolves back to it.
		assertEquals(new String(data, StandardCharsets.UTF_8), read(FileHelper.toFile(context, file.getPath())));

		assertTrue(file.renameTo(file.getParentFile().getFile(context, "b.txt")));
		assertTrue(root.getFile(context, "d").mkdir());
		// The listing after the changes comes from a new wrapper built from the path, not from
		// root.
		List<String> after = names(FileHelper.toFile(context, path).listFiles());
		assertTrue(after.toString(), after.contains("b.txt") && after.contains("d/") && !after.contains("a.txt"));

		List<String> deleted = new ArrayList<String>();
		assertTrue(FileHelper.delete(root.getFile(context, "b.txt"), deleted));
		assertTrue(FileHelper.delete(root.getFile(context, "d"), deleted));
		// With both deleted, the same names come back in the same order as at the start, so the
		// place is left as it was found.
		assertEquals(before, names(root.listFiles()));
	}

	private void ftp(FTPInfo info, SslConfigurationFactory ssl) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// Port 0 lets the system choose a free port; the port actually bound is read back from the
		// listener once the server has started.
		listener.setPort(0);
		if (ssl != null) {
			listener.setSslConfiguration(ssl.createSslConfiguration());
			// With a configuration, the listener uses TLS from the first byte (implicit mode)
			// instead of switching over later.
			listener.setImplicitSsl(true);
		}
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName(USER);
		user.setPassword(PASSWORD);
		// Each server gets a fresh home folder, and WritePermission lets the user store, rename
		// and delete there.
		user.setHomeDirectory(tmp.newFolder().getPath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			info.server = "127.0.0.1";
			info.port = factory.getListener("default").getPort();
			info.username = USER;
			info.password = PASSWORD;
			exercise(info);
			// an upload whose source fails midway fails at once, not waiting on the server's reply
			IFileWrapper file = FileHelper.toFile(context, info.toPath()).getFile(context, "c.bin");
			// 50000 zero bytes are read, then the next read throws, while saveFile is told to
			// expect 60000; ends caps the wait at 20 seconds, and the IOException comes back as
			// the cause of the ExecutionException.
			InputStream broken = new SequenceInputStream(new ByteArrayInputStream(new byte[50000]), new InputStream() {
				public int read() throws IOException {
					throw new IOException("source gone");
				}
			});
			try {
				ends(() -> {
					file.saveFile(broken, 60000, 4, null);
					return null;
				});
				fail();
			} catch (ExecutionException e) {
				assertEquals("source gone", e.getCause().getMessage());
			}
		} finally {
			server.stop();
		}
	}

	@Test
	public void ftp() throws Exception {
		ftp(new FTPInfo(), null);
	}

	@Test
	public void ftps() throws Exception {
		// a self-signed key for the server, made now
		File keystore = new File(tmp.getRoot(), "ftps.p12");
		// keytool from the running JDK makes a self-signed RSA key pair in a PKCS12 keystore; its
		// output is discarded and exit code 0 is required.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
				"ftps", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				keystore.getPath(), "-storepass", "secret123").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, keytool.waitFor());
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore);
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword("secret123");
		ftp(new FTPSInfo(), ssl);
	}

	@Test
	public void sftp() throws Exception {
		SshServer sshd = startSshd(0);
		try {
			SFTPInfo info = new SFTPInfo();
			info.server = "127.0.0.1";
			info.port = sshd.getPort();
			info.username = USER;
			info.password = PASSWORD;
			exercise(info);
			// a refused login leaves no root to open
			info.username = "stranger";
			assertFalse(new SFTPWrapper(info, "/").exists());
			// the same place answered with another host key is refused
			info.username = USER;
			// The server comes back on the same port with a freshly generated key, so only the
			// host key differs from the first connection.
			sshd.stop(true);
			sshd = startSshd(info.port);
			assertFalse(FileHelper.toFile(context, info.toPath()).exists());
		} finally {
			// sshd refers to the server running now, so the restarted one is stopped here; the
			// first was stopped above.
			sshd.stop(true);
		}
	}

	/** An SFTP server with a new host key each time. */
	private SshServer startSshd(int port) throws IOException {
		// SimpleGeneratorHostKeyProvider without a file makes a new key pair in memory; passwords
		// are checked against USER and PASSWORD only, and the SFTP root is a new temporary folder.
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshd.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(tmp.newFolder().toPath()));
		sshd.start();
		return sshd;
	}

	@Test
	public void lan() throws Exception {
		assertListening(445, "samba");
		LANInfo info = new LANInfo();
		info.address = "127.0.0.1/share/";
		info.username = USER;
		info.password = PASSWORD;
		exercise(info);
	}

	@Test
	public void webdav() throws Exception {
		assertListening(8081, "apache2 (WebDAV)");
		DavInfo info = new DavInfo();
		info.address = "127.0.0.1:8081/place";
		info.username = USER;
		info.password = PASSWORD;
		exercise(info);
		// going up stops at the saved folder, not at the server's root
		assertFalse(FileHelper.toFile(context, info.toPath()).hasParent());
		// a folder named without its trailing slash lists its children at their own addresses
		IFileWrapper place = FileHelper.toFile(context, info.toPath().replaceAll("/$", ""));
		IFileWrapper file = place.getFile(context, "c.txt");
		file.saveFile(new ByteArrayInputStream(new byte[] { 1 }), 1, 4, null);
		assertTrue(place.listFiles()[0].exists());
		assertTrue(file.delete());
	}

	@Test
	public void yandex() throws Exception {
		// webdav.yandex.ru is this machine through the hosts file and trust store of the test run (pom.xml)
		assertListening(443, "apache2 (https://webdav.yandex.ru)");
		// User and password come before the host, joined by a percent-encoded colon and at sign.
		exercise("yandex://" + USER + "%3A" + PASSWORD + "%40webdav.yandex.ru/");
	}
}
