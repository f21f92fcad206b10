package com.dalmeno.ringtonesmoba;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.dalmeno.ringtonesmoba.CacheItem.Status;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache itself: items by URL. Its parcel holds every item, so that AudioCacheSaver can
 * write it to a file and AudioCacheLoader read it back; the listener stays out of it.
 */
public class AudioCacheMap implements CacheManager, Parcelable {

	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = new CacheItem(in.readString());
				item.filePath = in.readString();
				item.status = Status.valueOf(in.readString());
				item.progress = in.readInt();
				item.downloaded = in.readInt() != 0;
				map.items.put(item.getUrl(), item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};

	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	private CacheItem obtain(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem(url);
			items.put(url, item);
		}
		return item;
	}

	@Override
	public CacheItem getItem(String url) {
		CacheItem item = items.get(url);
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getCacheDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "com.dalmeno.ringtonesmoba").getPath();
	}

	@Override
	public void setProgress(String url, int progress) {
		obtain(url).progress = progress;
	}

	@Override
	public void setProgressAndStatus(String url, int progress, Status status) {
		setProgress(url, progress);
		setStatus(url, status);
	}

	@Override
	public void setStatus(String url, Status status) {
		obtain(url).status = status;
		if (listener != null) {
			listener.onStatusChanged(url, status);
		}
	}

	@Override
	public void setFilePath(String url, String path) {
		obtain(url).filePath = path;
	}

	@Override
	public void setDownloaded(String url, boolean flag) {
		obtain(url).downloaded = flag;
	}

	@Override
	public boolean contains(String url) {
		return items.containsKey(url);
	}

	@Override
	public boolean isCached(String url) {
		return getItem(url).downloaded;
	}

	@Override
	public Status getStatus(String url) {
		return getItem(url).status;
	}

	@Override
	public String getFilePath(String url) {
		return getItem(url).filePath;
	}

	@Override
	public String getFileName(String filePath) {
		return filePath.substring(filePath.lastIndexOf('/') + 1);
	}

	@Override
	public String createFilePath(String fileName) {
		return new File(getCacheDirectory(), getFileName(fileName)).getPath();
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(items.size());
		for (CacheItem item : items.values()) {
			out.writeString(item.getUrl());
			out.writeString(item.filePath);
			out.writeString(item.status.name());
			out.writeInt(item.progress);
			out.writeInt(item.downloaded ? 1 : 0);
		}
	}
}
