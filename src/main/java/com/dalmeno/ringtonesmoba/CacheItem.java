package com.dalmeno.ringtonesmoba;

/**
 * One entry of the audio cache: the URL it was downloaded from, its file, status and progress.
 */
public class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
	}

	private final String url;
	String filePath = "";
	Status status = Status.NONE;
	int progress;
	boolean downloaded;

	CacheItem(String url) {
		this.url = url;
	}

	/**
	 * The item that stands for a URL the cache doesn't hold.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}

	public String getUrl() {
		return url;
	}

	public String getFilePath() {
		return filePath;
	}

	public Status getStatus() {
		return status;
	}

	public int getProgress() {
		return progress;
	}

	public boolean isDownloaded() {
		return downloaded;
	}
}
