package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the Play expansion downloader's progress record, written for this project: bytes
 * done and bytes in all.
 */
public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo(long overallTotal, long overallProgress) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
