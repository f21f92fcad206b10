package com.dalmeno.ringtonesmoba;

import com.dalmeno.ringtonesmoba.CacheItem.Status;

/**
 * The audio cache as its clients see it: items by URL, their files, statuses and progress.
 */
public interface CacheManager {

	/**
	 * Told of every change of an item's status.
	 */
	interface StatusListener {
		void onStatusChanged(String url, Status status);
	}

	CacheItem getItem(String url);

	String getCacheDirectory();

	void setProgress(String url, int progress);

	void setProgressAndStatus(String url, int progress, Status status);

	void setStatus(String url, Status status);

	void setFilePath(String url, String path);

	void setDownloaded(String url, boolean flag);

	boolean contains(String url);

	boolean isCached(String url);

	Status getStatus(String url);

	String getFilePath(String url);

	String getFileName(String filePath);

	String createFilePath(String fileName);

	void setListener(StatusListener listener);
}
