/*
 * Builds a one-entry RAR archive byte by byte, opens it through FileHelper.toFile and checks the
 * listing, an inner entry's path, length and content, and that one flipped data byte makes reading
 * throw IOException. storedRar lays out the blocks in order, and block writes each header with its
 * check value.
 */
package com.draravel.fm.model;

import static com.draravel.fm.model.FileWrapperTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.draravel.fm.core.FileHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class RarFileWrapperTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void storedRarIsListedAndRead() throws Exception {
		File rar = new File(tmp.getRoot(), "a.rar");
		FileOutputStream out = new FileOutputStream(rar);
		out.write(storedRar("dir\\b.txt", "stored text".getBytes("UTF-8")));
		out.close();

		IFileWrapper root = FileHelper.toFile(RuntimeEnvironment.getApplication(), rar.getPath());
		assertTrue(root instanceof RarFileWrapper);
		IFileWrapper[] children = root.listFiles();
		assertEquals(1, children.length);
		assertEquals("dir", children[0].getName());
		assertTrue(children[0].isDirectory());

		// An archive path followed by a slash-separated inner path reaches the entry even though
		// the stored name uses a backslash; "stored text" is 11 bytes.
		IFileWrapper entry = FileHelper.toFile(RuntimeEnvironment.getApplication(), rar.getPath() + "/dir/b.txt");
		assertEquals(rar.getPath() + "/dir/b.txt", entry.getPath());
		assertEquals(11, entry.length());
		assertEquals("stored text", read(entry));

		// data that fails its check reads as an error, not as a complete entry
		byte[] corrupt = storedRar("dir\\b.txt", "stored text".getBytes("UTF-8"));
		// The end block takes the last 7 bytes (2-byte check and 5 header bytes, empty rest), so
		// length - 8 is the last data byte; flipping its low bit breaks the data's CRC32 but
		// leaves every header valid.
		corrupt[corrupt.length - 8] ^= 1;
		out = new FileOutputStream(rar);
		out.write(corrupt);
		out.close();
		try {
			read(FileHelper.toFile(RuntimeEnvironment.getApplication(), rar.getPath() + "/dir/b.txt"));
			fail();
		} catch (IOException expected) {
		}
	}

	/**
	 * A RAR 2.9 archive holding one file in "store" mode: marker, archive header, file header, data,
	 * end block; each header starts with the low 16 bits of the CRC32 of the rest of it.
	 */
	private static byte[] storedRar(String name, byte[] data) {
		// Sized with room to spare: the content needs 7 + 13 + (32 + name) + data + 7 bytes, and
		// copyOf trims the array to the position reached.
		ByteBuffer rar = ByteBuffer.allocate(100 + name.length() + data.length).order(ByteOrder.LITTLE_ENDIAN);
		rar.put(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00 });
		block(rar, 0x73, 0, new byte[6]);

		CRC32 crc = new CRC32();
		crc.update(data);
		// The fixed fields take 4+4+1+4+4+1+1+2+4 = 25 bytes before the name; the first two both
		// hold the data length.
		ByteBuffer file = ByteBuffer.allocate(25 + name.length()).order(ByteOrder.LITTLE_ENDIAN);
		file.putInt(data.length).putInt(data.length).put((byte) 0).putInt((int) crc.getValue());
		file.putInt(0x50210000).put((byte) 29).put((byte) 0x30).putShort((short) name.length()).putInt(0x20);
		file.put(name.getBytes());
		block(rar, 0x74, 0x8000, file.array());
		rar.put(data);

		block(rar, 0x7b, 0x4000, new byte[0]);
		return Arrays.copyOf(rar.array(), rar.position());
	}

	private static void block(ByteBuffer rar, int type, int flags, byte[] rest) {
		ByteBuffer header = ByteBuffer.allocate(5 + rest.length).order(ByteOrder.LITTLE_ENDIAN);
		// The size field counts the whole header, 2 check bytes, 1 type byte, 2 flag bytes, 2 size
		// bytes and the rest, so 7 + rest.length.
		header.put((byte) type).putShort((short) flags).putShort((short) (7 + rest.length)).put(rest);
		CRC32 crc = new CRC32();
		crc.update(header.array());
		rar.putShort((short) crc.getValue()).put(header.array());
	}
}
