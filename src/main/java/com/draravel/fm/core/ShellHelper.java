/*
 * Runs commands through one long-lived "su" process shared by all callers through INSTANCE. run
 * writes a batch of commands followed by an end marker on both stdout and stderr. getStreamLines
 * reads each stream up to its marker, and runWaitForWithResult ties these together, judging
 * success by whether stderr held any non-blank text. Root checks, remounting, copying, saving and
 * small reads are built on it. Failed probes call dispose so the next command starts a new shell.
 */
package com.draravel.fm.core;

import android.os.Environment;
import android.util.Log;

import com.draravel.fm.model.FileWrapper;
import com.draravel.fm.model.IFileWrapper;
import com.draravel.fm.model.ShellWrapper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ShellHelper {

	public static ShellHelper INSTANCE = new ShellHelper(); // This is singleton

	/**
	 * Echoed after every batch on both streams; reading stops at it.
	 */
	private static final String EOF = "--EOF--";

	/**
	 * Started on first use by run and cleared by dispose; the writer and both readers wrap its
	 * streams.
	 */
	private Process process;

	/**
	 * Null until canSU first runs, then cached, including a false result.
	 */
	private Boolean can_su;

	/**
	 * Null before any mount call, false while an attempt runs or after it fails.
	 */
	private Boolean mounted;

	public class CommandResult {
		public final String stdout;
		public final String stderr;
		/**
		 * 0 when stderr was blank, 1 otherwise, and null when starting the shell or writing to it
		 * threw.
		 */
		public final Integer exit_value;

		CommandResult(Integer exit_value_in, String stdout_in, String stderr_in) {
			exit_value = exit_value_in;
			stdout = stdout_in;
			stderr = stderr_in;
		}

		CommandResult(Integer exit_value_in) {
			this(exit_value_in, null, null);
		}

		public boolean success() {
			return exit_value != null && exit_value.intValue() == 0;
		}
	}

	/**
	 * Runs "id" through su once and caches the outcome. A shell that could not start leaves a null
	 * exit value, which counts as false, and a failed check disposes the shell.
	 */
	public boolean canSU() {
		if (can_su == null) {
			CommandResult r = runWaitForWithResult("id");
			StringBuilder out = new StringBuilder();

			if (r.stdout != null) {
				out.append("[").append(r.stdout).append("] ; ");
			}
			if (r.stderr != null) {
				out.append("[").append(r.stderr).append("]");
			}

			Log.i("com.draravel.fm", "canSU() su[" + r.exit_value + "]: " + out);
			can_su = r.success();

			if (!can_su) {
				dispose();
			}
		}

		return can_su;
	}

	private List<MountInfo> mounts;

	/**
	 * Each /proc/mounts line is split on spaces as device, mount point and type. Only entries
	 * mounted on "/" or "/system" are kept, and reading stops once two are found. The list is
	 * cached for later calls.
	 */
	private List<MountInfo> parseMounts() throws IOException {
		if (mounts == null) {
			mounts = new ArrayList<MountInfo>();
			BufferedReader reader = null;

			try {
				reader = new BufferedReader(new FileReader("/proc/mounts"));
				while (true) {
					String line = reader.readLine();
					if (line == null)
						break;

					String[] strs = line.split(" ");
					String dir = strs[1];
					if ("/".equals(dir) || "/system".equals(dir)) {
						MountInfo info = new MountInfo();
						info.dir = dir;
						info.device = strs[0];
						info.vfstype = strs[2];
						mounts.add(info);
					}

					if (mounts.size() == 2)
						break;
				}
			} finally {
				if (reader != null)
					reader.close();
			}
		}

		return mounts;
	}

	/**
	 * Sends one remount command per kept entry as a single batch, e.g. "mount -o remount,rw
	 * <device> /system". Success means stderr stayed blank. Any exception, including one from
	 * reading /proc/mounts, leaves false and disposes the shell.
	 */
	public boolean mount(boolean write) {
		mounted = false;
		try {
			String mode = write ? "rw" : "ro";
			List<MountInfo> list = parseMounts();
			List<String> cmdList = new ArrayList<String>();
			for (MountInfo info : list) {
				cmdList.add("mount -o remount," + mode + " " + info.device + " "
						+ info.dir);
			}

			CommandResult result = runWaitForWithResult(cmdList.toArray(new String[cmdList
					.size()]));
			if (result.success()) {
				mounted = true;
			} else {
				Log.e("com.draravel.fm",
						"Error when mounting system folders: " + result.stderr);
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm", "Error when mounting system folders: ", e);
		}

		if (!mounted) {
			dispose();
		}

		return mounted;
	}

	public final Boolean getMounted() {
		return mounted;
	}

	public boolean copyFileByShell(IFileWrapper src, IFileWrapper dst) {
		boolean result = false;

		// Works only on File-backed wrappers. Both are rewrapped as ShellWrapper so permission and
		// length are read through the shell. dd copies in 512 KB blocks, and then chmod copies the
		// source mode.
		if (src.getContent() instanceof File && dst.getContent() instanceof File) {
			List<String> cmds = new ArrayList<String>();
			if (!(src instanceof ShellWrapper)) {
				src = new ShellWrapper(src.getPath());
			}
			if (!(dst instanceof ShellWrapper)) {
				dst = new ShellWrapper(dst.getPath());
			}

			String source = quote(src.getPath());
			String destination = quote(dst.getPath());

			cmds.add("dd if=" + source + " of=" + destination + " bs=512k");
			String permission = ((ShellWrapper) src).getPermission();
			// e.g. "-rwxr-x---" has 10 characters; dropping the type character leaves the 9 mode
			// characters getChangePermissionCommand expects.
			if (permission != null && permission.length() == 10) {
				permission = permission.substring(1);
				cmds.add(getChangePermissionCommand(permission, (ShellWrapper) dst));
			}

			runWaitForWithResult(cmds.toArray(new String[cmds.size()]));

			// Success ignores command output. A new wrapper re-reads the destination's length,
			// which must equal the source's.
			result = dst.exists()
					&& new ShellWrapper(dst.getPath()).length() == src.length();
		}

		return result;
	}

	/**
	 * Writes the bytes to a same-named file in the cache folder through the normal file API, then
	 * copies it into place with copyFileByShell. The temporary file is deleted in every case, and
	 * an IOException gives false.
	 */
	public boolean saveFileByShell(byte[] content, IFileWrapper destination) {
		boolean result = false;
		if (destination instanceof ShellWrapper) {
			File cacheFolder = FileHelper.getCacheFolder();
			if (!cacheFolder.exists()) {
				cacheFolder.mkdirs();
			}

			File tmp = new File(cacheFolder, destination.getName());
			try {
				IFileWrapper wrapper = new FileWrapper(tmp);
				wrapper.saveFile(new ByteArrayInputStream(content), content.length,
						Constants.INTERVAL, null);

				result = copyFileByShell(wrapper, destination);
			} catch (IOException e) {
			} finally {
				tmp.delete();
			}
		}

		return result;
	}

	public InputStream readFileByShell(IFileWrapper file) {
		// Only small files are read through the shell output
		if (file instanceof ShellWrapper && file.length() <= 51200L) {
			// The cat output is read as text lines and rejoined with "\n", so a final line break
			// is dropped. The limit is 51200 bytes, which is 50 KB.
			CommandResult result = runWaitForWithResult("cat "
					+ quote(file.getPath()));
			if (result.success()) {
				String content = result.stdout;
				// An empty file yields null stdout, so the method returns null as it does for
				// failures.
				if (content != null) {
					try {
						return new ByteArrayInputStream(content.getBytes(Constants.ENCODING));
					} catch (UnsupportedEncodingException e) {

					}
				}
			}
		}

		return null;
	}

	/**
	 * Each position i belongs to group i/3, and r, w and x add 4, 2 and 1; any other character,
	 * including s or t, adds 0. For example, "rwxr-x---" gives digits 7, 5 and 0, so the command
	 * is "chmod 750 '<path>'". More than 9 characters would index past the array.
	 */
	public static String getChangePermissionCommand(String permission,
			ShellWrapper targetFile) {
		int[] result = new int[3];

		for (int i = 0; i < permission.length(); i++) {
			char c = permission.charAt(i);
			int value = 0;

			switch (c) {
			case 'r':
				value = 4;
				break;
			case 'w':
				value = 2;
				break;
			case 'x':
				value = 1;
				break;
			}

			result[i / 3] += value;
		}

		return "chmod " + Integer.toString(result[0] * 100 + result[1] * 10 + result[2])
				+ " " + quote(targetFile.getPath());
	}

	/**
	 * Wraps the path in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), e.g. it's becomes 'it'\''s'.
	 */
	private static String quote(String path) {
		return "'" + path.replace("'", "'\\''") + "'";
	}

	/**
	 * True only for a ShellWrapper with a 10-character permission whose type is directory or
	 * regular file, and whose path lies outside external storage.
	 */
	public static boolean canChangePermission(IFileWrapper file) {
		boolean result = false;

		if (file instanceof ShellWrapper) {
			String permission = file.getPermission();
			if (permission != null && permission.length() == 10) {
				char type = permission.charAt(0);
				if (type == 'd' || type == '-') {
					String path = file.getPath();
					String sdcardPath = Environment.getExternalStorageDirectory()
							.getPath();
					if (!path.startsWith(sdcardPath)) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	private void run(String[] cmds) throws Exception {
		// The first call starts su with Constants.ENCODING on all three streams; later calls reuse
		// it until dispose.
		if (process == null) {
			process = Runtime.getRuntime().exec("su");
			writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream(),
					Constants.ENCODING));
			stdoutReader = new BufferedReader(new InputStreamReader(
					process.getInputStream(), Constants.ENCODING));
			stderrReader = new BufferedReader(new InputStreamReader(
					process.getErrorStream(), Constants.ENCODING));
		}

		for (String cmd : cmds) {
			writer.write(cmd + "\n");
		}
		// Markers on both streams tell the readers where this command's output ends
		writer.write("echo " + EOF + " 1>&2\n");
		writer.write("echo " + EOF + "\n");
		writer.flush();

	}

	private BufferedReader stdoutReader;

	private BufferedReader stderrReader;

	private BufferedWriter writer;

	/**
	 * Stops at the end marker or end of stream and joins lines with "\n", dropping the final line
	 * break. Returns null when nothing precedes the marker. An output line that is exactly
	 * "--EOF--" ends the read early; a marker after text on the same line ends it after that text.
	 */
	private String getStreamLines(BufferedReader br) {
		String out = null;
		StringBuffer buf = null;

		try {
			while (true) {
				// readLine blocks until a line arrives, so a batch whose marker echo never runs
				// keeps the caller waiting.
				String line = br.readLine();
				if (line == null) {
					break;
				}

				// Output without a final line break leaves the marker at the end of its last line
				boolean last = line.trim().endsWith(EOF) && !EOF.equals(line.trim());
				if (last) {
					line = line.substring(0, line.lastIndexOf(EOF));
				}

				if (buf == null) {
					// A marker as the first line means the command printed nothing, so the result
					// is null.
					if (EOF.equals(line.trim())) {
						break;
					}

					buf = new StringBuffer();
				} else {
					// The separator goes before every line after the first, so "a", "b", marker
					// gives "a\nb" with no trailing break.
					buf.append("\n");
				}

				if (EOF.equals(line.trim())) {
					break;
				}

				buf.append(line);
				if (last) {
					break;
				}
			}

		} catch (Exception e) {
			// On a read error, whatever was collected so far is still returned.
			Log.e("com.draravel.fm", e.getMessage());
		}

		if (buf != null) {
			out = buf.toString();
		}

		return out;
	}

	public boolean runWaitFor(String command) {
		return runWaitFor(new String[] { command });
	}

	public boolean runWaitFor(String cmds[]) {
		return runWaitForWithResult(cmds).success();
	}

	/**
	 * Synchronized because batches and their markers share one process; without it, concurrent
	 * callers could read each other's output. Stdout is read fully before stderr. Null or
	 * whitespace-only stderr counts as success, giving exit value 0.
	 */
	public synchronized CommandResult runWaitForWithResult(String cmds[]) {
		Integer exit_value = null;
		String stdout = null;
		String stderr = null;

		try {
			run(cmds);
			stdout = getStreamLines(stdoutReader);
			stderr = getStreamLines(stderrReader);

			boolean success = true;
			if (stderr != null) {
				if (stderr.replaceAll("\r", "").replaceAll("\n", "").trim().length() == 0) {
					success = true;
				} else {
					success = false;
				}
			}

			exit_value = success ? 0 : 1;

			if (exit_value.intValue() != 0) {
				Log.e("com.draravel.fm", "Error when executing commands: "
						+ Arrays.toString(cmds) + " result: " + stderr);
			}
		} catch (Exception e) {
			Log.e("com.draravel.fm", "runWaitForWithResult " + e.toString());
		}

		return new CommandResult(exit_value, stdout, stderr);
	}

	public CommandResult runWaitForWithResult(String command) {
		return runWaitForWithResult(new String[] { command });
	}

	/**
	 * Closes the streams and destroys the process, ignoring errors. Only process is nulled, and
	 * run replaces the writer and readers when it starts the next shell.
	 */
	public void dispose() {
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
			}
		}
		if (stdoutReader != null) {
			try {
				stdoutReader.close();
			} catch (IOException e) {
			}
		}
		if (stderrReader != null) {
			try {
				stderrReader.close();
			} catch (IOException e) {
			}
		}

		if (process != null) {
			try {
				process.destroy();
			} catch (Throwable t) {
			}

			process = null;
		}
	}

	/**
	 * Fields come from one /proc/mounts line, in the order device, mount point, type.
	 */
	class MountInfo {
		String device;
		String dir;
		@SuppressWarnings("unused")
		String vfstype;
	}

	private ShellHelper() {
	}

}
