package com.google.android.vending.expansion.downloader.impl;

/**
 * Stand-in for the Play expansion downloader's download database, written for this project: only
 * its log tag is used.
 */
public class DownloadsDB {
	public static final String LOG_TAG = "DownloadsDB";
}
