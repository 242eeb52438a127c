package cc.telnovio.lorvoza;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Places the expansion file the app wants: a zip of exactly App.expansionFile.mFileSize bytes in
 * the OBB folder, with a stored entry per given path (its content is its own path, padded to
 * ENTRY_SIZE bytes) and a stored padding entry that makes up the size.
 */
public class ExpansionZip {
	public static final int ENTRY_SIZE = 64;

	public static File file(Context context) {
		return new File(context.getObbDir(), Helpers.getExpansionAPKFileName(context, true, App.expansionFile.mFileVersion));
	}

	public static File place(Context context, String... entryPaths) throws IOException {
		File file = file(context);
		ByteArrayOutputStream sizing = new ByteArrayOutputStream();
		write(sizing, 0, entryPaths);
		long padding = App.expansionFile.mFileSize - sizing.size();
		try (OutputStream out = new FileOutputStream(file)) {
			write(out, padding, entryPaths);
		}
		return file;
	}

	/** Reads what a placed entry holds at the given offset of the file: the entry's path. */
	public static String entryAt(java.io.FileDescriptor fd, long offset) {
		try {
			java.nio.ByteBuffer bytes = java.nio.ByteBuffer.allocate(ENTRY_SIZE);
			new java.io.FileInputStream(fd).getChannel().read(bytes, offset);
			return new String(bytes.array(), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void write(OutputStream out, long padding, String... entryPaths) throws IOException {
		ZipOutputStream zip = new ZipOutputStream(out);
		for (String path : entryPaths) {
			byte[] content = String.format("%-" + ENTRY_SIZE + "s", path).getBytes(StandardCharsets.UTF_8);
			stored(zip, path, content.length, crc(content));
			zip.write(content);
		}
		byte[] zeros = new byte[1 << 20];
		stored(zip, "padding", padding, crcOfZeros(padding, zeros));
		for (long left = padding; left > 0; left -= zeros.length) zip.write(zeros, 0, (int) Math.min(left, zeros.length));
		zip.finish();
	}

	private static void stored(ZipOutputStream zip, String name, long size, long crc) throws IOException {
		ZipEntry entry = new ZipEntry(name);
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(size);
		entry.setCompressedSize(size);
		entry.setCrc(crc);
		zip.putNextEntry(entry);
	}

	private static long crc(byte[] content) {
		CRC32 crc = new CRC32();
		crc.update(content);
		return crc.getValue();
	}

	private static long crcOfZeros(long length, byte[] zeros) {
		CRC32 crc = new CRC32();
		for (long left = length; left > 0; left -= zeros.length) crc.update(zeros, 0, (int) Math.min(left, zeros.length));
		return crc.getValue();
	}
}
