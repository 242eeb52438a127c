package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the APK-expansion zip library's ZipResourceFile, written for this project: reads
 * the expansion zip's directory once (with commons-compress) and gives a descriptor on a stored
 * entry's data.
 */
public class ZipResourceFile {
	private final File file;
	/** Data offset and length of each stored entry, by path. */
	private final Map<String, long[]> storedEntries = new HashMap<>();

	public ZipResourceFile(String zipFileName) throws IOException {
		file = new File(zipFileName);
		try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
			for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
				if (entry.getMethod() == ZipArchiveEntry.STORED) {
					storedEntries.put(entry.getName(), new long[]{entry.getDataOffset(), entry.getSize()});
				}
			}
		}
	}

	/** The file with the entry's data offset and length; null when there is no such stored entry. */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
		long[] entry = storedEntries.get(assetPath);
		if (entry == null) return null;
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		return new AssetFileDescriptor(pfd, entry[0], entry[1]);
	}
}
