package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the APK-expansion zip library's ZipResourceFile, written for this project: opens
 * the expansion zip (read by commons-compress) and gives a descriptor on a stored entry's data.
 */
public class ZipResourceFile {
	private final File file;

	public ZipResourceFile(String zipFileName) throws IOException {
		file = new File(zipFileName);
		// Fails here, like the original, when the zip cannot be read.
		ZipFile.builder().setFile(file).get().close();
	}

	/** The file with the entry's data offset and length; null when there is no such stored entry. */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
		try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
			ZipArchiveEntry entry = zip.getEntry(assetPath);
			if (entry == null || entry.getMethod() != ZipArchiveEntry.STORED) return null;
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
			return new AssetFileDescriptor(pfd, entry.getDataOffset(), entry.getSize());
		}
	}
}
