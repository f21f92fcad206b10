package com.dalmeno.ringtonesmoba;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes an AudioCacheMap, in its Parcelable form, to a private file of the app, then broadcasts
 * SAVED, ERROR, or CANCELLED when the intent holds no map.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FILENAME");
		AudioCacheMap cache = intent.getParcelableExtra("com.dalmeno.ringtonesmoba.extra.AUDIO_CACHE");
		String result = "SAVED";

		if (cache == null) {
			result = "CANCELLED";
		} else {
			Parcel parcel = Parcel.obtain();
			try {
				cache.writeToParcel(parcel, 0);
				FileOutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(parcel.marshall());
				} finally {
					out.close();
				}
			} catch (IOException | RuntimeException e) {
				result = "ERROR";
			} finally {
				parcel.recycle();
			}
		}

		Intent msgIntent = new Intent("com.dalmeno.ringtonesmoba.AudioCacheSaver.broadcast." + result);
		msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
		msgIntent.putExtra("com.dalmeno.ringtonesmoba.extra.FILENAME", filename);
		sendBroadcast(msgIntent);
	}
}
