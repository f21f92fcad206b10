package com.dalmeno.ringtonesmoba;

import android.os.Environment;

public final class NetworkUtils {

	private NetworkUtils() {
	}

	/**
	 * True when external storage, where the cache folder lies, is mounted.
	 */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
