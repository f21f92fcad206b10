/*
 * Runs an Android service that fronts an audio download cache: a CacheManager map keyed by URL
 * answers every query, while slow work goes to other services by intent, with FileDownloader
 * fetching files, AudioCacheSaver writing the map to a named file and AudioCacheLoader reading one
 * back. Their replies arrive as broadcasts caught by three inner receivers registered in onCreate,
 * which update the map and rebroadcast under AudioCache actions for the rest of the app. Switching
 * cache files is sequenced: the current map is saved first, and the queued file is loaded only
 * after the saver reports back. onDestroy unregisters the receivers, starts a save of the loaded
 * file and drops the map.
 */
package com.dalmeno.ringtonesmoba;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import com.dalmeno.ringtonesmoba.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheManager {
	
	/**
	 * The map that every CacheManager method delegates to. It is replaced wholesale by the map a
	 * LOADED reply carries and set to null in onDestroy, which is why each delegate checks it for
	 * null first.
	 */
	private CacheManager cache = new AudioCacheMap();
	/**
	 * Outside listener. It is called by the listener installed on the map, after STATUS_CHANGE is
	 * broadcast, so it keeps working when the map is replaced.
	 */
	private CacheManager.StatusListener listener;
	
	private final Handler handler = new Handler();
	
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	
	/**
	 * Name of the file whose contents are in the map; empty until a load succeeds. switchCache
	 * compares against it and onDestroy saves back to it.
	 */
	private String loadedFile = "";
	/**
	 * Name of the save in flight. A second save request for the same name is dropped, and saver
	 * replies for other names are ignored; it is reset to "" when a reply for it arrives.
	 */
	private String pendingSaveFile;
	/**
	 * Name of the load in flight, with the same matching and reset rules as pendingSaveFile but
	 * for loader replies.
	 */
	private String pendingLoadFile;
	/**
	 * File to load once the current save finishes, set by switchCache; "" means nothing is queued.
	 */
	private String queuedLoadFile = "";
	
	private boolean saving;
	private boolean loading;
	
	public AudioCacheService() {
		super();
	}
	
	/**
	 * Starts AudioCacheSaver with the whole map as a parcelable extra, cast to AudioCacheMap, and
	 * the target name. It does nothing for a null or empty name, a null map, or a name already
	 * being saved, so repeated requests for one file start one save.
	 */
	private void saveCache(String fileName) {
		if (fileName != null && fileName.length() > 0
				&& cache != null && !fileName.equals(pendingSaveFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			
			intent.putExtra("com.dalmeno.ringtonesmoba.extra.AUDIO_CACHE", (AudioCacheMap) cache);
			intent.putExtra("com.dalmeno.ringtonesmoba.extra.FILENAME", fileName);
			
			// Recorded before startService so that AudioCacheSaverReceiver can match the reply to
			// this request.
			saving = true;
			pendingSaveFile = fileName;
			startService(intent);
			
		}
	}
	
	/**
	 * Handles the saver's replies. Each of SAVED, CANCELLED and ERROR clears the pending save and
	 * then starts any load queued by switchCache, so a file switch still goes ahead when the save
	 * fails or is cancelled.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.dalmeno.ringtonesmoba.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FILENAME");
				// Only the reply for the save in flight counts: with "a.dat" pending, a reply
				// naming "b.dat" is ignored and the pending state stays.
				if (filename != null && filename.equals(pendingSaveFile)) {
					Intent msgIntent = new Intent();
					msgIntent.setAction("com.dalmeno.ringtonesmoba.AudioCache.broadcast.SAVED");
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra("com.dalmeno.ringtonesmoba.extra.FILENAME", filename);
					// Rebroadcast under the AudioCache action, so clients need only listen to this
					// service and not to the saver.
					sendBroadcast(msgIntent);
					saving = false;
					pendingSaveFile = "";
					
					// The queued load starts only here, after pendingSaveFile is cleared;
					// loadCache also clears queuedLoadFile itself when the names match.
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			} else if ("com.dalmeno.ringtonesmoba.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					sendCancelled(filename);
					saving = false;
					pendingSaveFile = "";
					
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
				
			} else if ("com.dalmeno.ringtonesmoba.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FILENAME");
				if (filename != null && filename.equals(pendingSaveFile)) {
					// The error broadcast from sendError carries no file name, so listeners cannot
					// tell which save failed.
					sendError();
					saving = false;
					pendingSaveFile = "";
					
					if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
						loadCache(queuedLoadFile);
						queuedLoadFile = "";
					}
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#getItem(java.lang.String)
	 */
	@Override
	public final CacheItem getItem(String url) {
		// While there is no map, the read delegates fall back to CacheItem.empty(), "", false or
		// Status.NONE, and the setters do nothing.
		return cache != null ? cache.getItem(url) : CacheItem.empty();
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#getCacheDirectory()
	 */
	@Override
	public final String getCacheDirectory() {
		return cache != null ? cache.getCacheDirectory() : "";
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#setProgress(java.lang.String, int)
	 * Updates the progress for a cached item
	 */
	@Override
	public final void setProgress(String url, int progress) {
		if (cache != null) cache.setProgress(url, progress);
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#setProgressAndStatus(java.lang.String, int, com.dalmeno.ringtonesmoba.CacheItem.Status)
	 * Updates the progress and status for a cached item
	 */
	@Override
	public final void setProgressAndStatus(String url, int progress, Status status) {
		if (cache != null) cache.setProgressAndStatus(url, progress, status);
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#setStatus(java.lang.String, com.dalmeno.ringtonesmoba.CacheItem.Status)
	 * Updates the status for a cached item
	 */
	@Override
	public final void setStatus(String url, Status status) {
		if (cache != null) cache.setStatus(url, status);
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#setFilePath(java.lang.String, java.lang.String)
	 * Updates the filepath for a cached item
	 */
	@Override
	public final void setFilePath(String url, String path) {
		if (cache != null) cache.setFilePath(url, path);
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#setDownloaded(java.lang.String, boolean)
	 * Updates the downloaded flag for a cached item
	 */
	@Override
	public final void setDownloaded(String url, boolean flag) {
		if (cache != null) cache.setDownloaded(url, flag);
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#setListener(com.dalmeno.ringtonesmoba.CacheManager.StatusListener)
	 * Sets the listener that is told of every status change
	 */
	@Override
	public final void setListener(StatusListener listener) {
		// Kept in this service rather than on the map, because the map's own listener forwards to
		// it and the map may be replaced.
		this.listener = listener;
	}

	/*
	 * Downloads an item if it's not cached already
	 */
	public final boolean download(String url, boolean allowOverwrite, boolean autoplay) {
		
		if (cache == null) {
			return false;
		}
		
		if (url == null || url.length() <= 0) {
			return false;
		}
		
		boolean alreadyDownloaded = false;
		
		// The cached file is reused only when overwriting is not allowed, the map reports the URL
		// cached and the file still exists on disk; an entry whose file is gone falls through to a
		// fresh download.
		if (!allowOverwrite && cache.isCached(url)) {
			
			String fileName = cache.getFilePath(url);
			if (new File(fileName).exists()) {
				alreadyDownloaded = true;
				// Setting READY goes through the map's listener, so a STATUS_CHANGE broadcast goes
				// out before ALREADY_IN_CACHE.
				cache.setStatus(url, CacheItem.Status.READY);
				
				Intent intent = new Intent();
		        intent.setAction("com.dalmeno.ringtonesmoba.AudioCache.broadcast.ALREADY_IN_CACHE");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
		        intent.putExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI", url);
		        intent.putExtra("com.dalmeno.ringtonesmoba.extra.TO_PATH", fileName);
		        intent.putExtra("com.dalmeno.ringtonesmoba.extra.AUTOPLAY", autoplay);
		        sendBroadcast(intent);
			}
			
		}
		
		if (!alreadyDownloaded) {
			if (NetworkUtils.isStorageAvailable()) {
				
				// tell the cache to ready itself for an item
				
				cache.setStatus(url, CacheItem.Status.QUEUED);

				File cacheDir = new File(cache.getCacheDirectory());
				// The result of mkdirs is not checked; an existing directory is left as it is.
				cacheDir.mkdirs();
				
				// The map derives the target path from the URL and stores it; TO_PATH is then read
				// back from the map, so both always agree.
				String fileName = cache.createFilePath(url);
				cache.setFilePath(url, fileName);
				
				// pass the request to the downloader service
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI", url);
				intent.putExtra("com.dalmeno.ringtonesmoba.extra.TO_PATH", cache.getFilePath(url));
				intent.putExtra("com.dalmeno.ringtonesmoba.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.dalmeno.ringtonesmoba.extra.AUTOPLAY", autoplay);
				intent.putExtra("com.dalmeno.ringtonesmoba.extra.OVERWRITE", allowOverwrite);
				
				ArrayList<String> unacceptedMIMETypes = new ArrayList<String>();
				unacceptedMIMETypes.add("text/html");
				
				intent.putStringArrayListExtra("com.dalmeno.ringtonesmoba.extra.UNACCEPTABLE_MIME_TYPES", unacceptedMIMETypes);
				startService(intent);
			} else {
				return false;
			}
		} 
		
		return true;
	}

	/**
	 * Generic AudioCache ERROR broadcast with an empty FILE extra and no message. Saver errors,
	 * loader errors and downloader errors without a message all use it.
	 */
	final void sendError() {
		Intent intent = new Intent();
		
        intent.setAction("com.dalmeno.ringtonesmoba.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalmeno.ringtonesmoba.extra.FILE", "");
        
        sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum name(), e.g. "DOWNLOADING", with the URL under FILE, so a
	 * receiver can rebuild it with Status.valueOf.
	 */
	final void sendStatusChange(String url, Status status) {
		Intent intent = new Intent();
		
        intent.setAction("com.dalmeno.ringtonesmoba.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalmeno.ringtonesmoba.extra.STATUS", status.name());
        intent.putExtra("com.dalmeno.ringtonesmoba.extra.FILE", url);
        
        sendBroadcast(intent);
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#contains(java.lang.String)
	 */
	@Override
	public final boolean contains(String url) {
		return cache != null ? cache.contains(url) : false;
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#isCached(java.lang.String)
	 */
	@Override
	public final boolean isCached(String url) {
		return cache != null ? cache.isCached(url) : false;
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#getStatus(java.lang.String)
	 */
	@Override
	public final Status getStatus(String url) {
		return cache != null ? cache.getStatus(url) : CacheItem.Status.NONE;
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#getFilePath(java.lang.String)
	 */
	@Override
	public final String getFilePath(String url) {
		return cache != null ? cache.getFilePath(url) : "";
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#getFileName(java.lang.String)
	 */
	@Override
	public final String getFileName(String filePath) {
		return cache != null ? cache.getFileName(filePath) : "";
	}

	/* (non-Javadoc)
	 * @see com.dalmeno.ringtonesmoba.CacheManager#createFilePath(java.lang.String)
	 */
	@Override
	public final String createFilePath(String fileName) {
		return cache != null ? cache.createFilePath(fileName) : "";
	}
	
	/**
	 * Starts AudioCacheLoader for the named file. It does nothing for a null or empty name, a null
	 * map (after onDestroy) or a name already loading. The map is not replaced here but only when
	 * the LOADED reply arrives.
	 */
	final void loadCache(String fileName) {
		if (fileName != null && fileName.length() > 0 
				&& cache != null && !fileName.equals(pendingLoadFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			
			intent.putExtra("com.dalmeno.ringtonesmoba.extra.FILENAME", fileName);
			
			loading = true;
			pendingLoadFile = fileName;
			startService(intent);
			
			// Clearing the queue when it names this file keeps AudioCacheSaverReceiver from
			// starting the same load a second time.
			if (fileName.equals(queuedLoadFile)) {
				queuedLoadFile = "";
			}
		}
	}
	
	
	
	/**
	 * Handles the loader's replies. LOADED replaces the whole map and sets loadedFile. CANCELLED
	 * and ERROR only clear the pending load, leaving the current map and loadedFile as they were.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.dalmeno.ringtonesmoba.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadFile)) {
					loadedFile = filename;
					// The old map and its listener are dropped here; any download reply for a URL
					// missing from the new map is then ignored by FileDownloaderReceiver.
					cache = (AudioCacheMap) intent.getParcelableExtra("com.dalmeno.ringtonesmoba.extra.AUDIO_CACHE");
					
					if (filename.equals(queuedLoadFile)) {
						queuedLoadFile = "";
					}
					
					// A map rebuilt from a parcel arrives without a listener, so the same
					// forwarding as in onCreate is attached again; without it, status changes
					// after a switch would reach no one.
					cache.setListener(new CacheManager.StatusListener() {
						@Override
						public void onStatusChanged(String url, Status status) {
							sendStatusChange(url, status);
							if (listener != null) {
								listener.onStatusChanged(url, status);
							}
						}
					});
					Intent msgIntent = new Intent();
					msgIntent.setAction("com.dalmeno.ringtonesmoba.AudioCache.broadcast.LOADED");
					msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
					msgIntent.putExtra("com.dalmeno.ringtonesmoba.extra.FILENAME", filename);
					sendBroadcast(msgIntent);
					loading = false;
					pendingLoadFile = "";
				}
			} else if ("com.dalmeno.ringtonesmoba.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadFile)) {
					sendCancelled(filename);
					loading = false;
					pendingLoadFile = "";
				}
				
			} else if ("com.dalmeno.ringtonesmoba.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FILENAME");
				if (filename != null && filename.equals(pendingLoadFile)) {
					sendError();
					loading = false;
					pendingLoadFile = "";
				}
			}
			
		}
		
	}
	
	/**
	 * With nothing loaded, the file is loaded at once. With another file loaded, the new name is
	 * queued and the current map is saved first. For example, loaded "a.dat" and
	 * switchCache("b.dat") saves "a.dat" and loads "b.dat" once the saver replies. Asking for the
	 * loaded file just clears the queue. An empty name is ignored, and filename must not be null.
	 */
	public final void switchCache(String filename) {
		if (filename.length() > 0) {
			if (loadedFile == null || loadedFile.length() == 0) {
				loadCache(filename);
			} else if (!filename.equals(loadedFile)) {
				queuedLoadFile = filename;
				saveCache(loadedFile);
			} else {
				queuedLoadFile = "";
			}		
		}
	}
	
	/**
	 * Only a DOWNLOADING item gets a CANCEL request, keyed by URL, sent to FileDownloader; QUEUED
	 * items and all other statuses are left as they are. The resulting CANCELLED broadcast sets
	 * the item's status through FileDownloaderReceiver.
	 */
	public final void cancelDownload(String url) {
		if (cache != null && url != null && url.length() > 0) {
			Status status = cache.getStatus(url);
			if (status == Status.QUEUED) {
				// queued items are not cancelled
			} else if (status == Status.DOWNLOADING) {
				Intent intent = new Intent("com.dalmeno.ringtonesmoba.FileDownloader.action.CANCEL",
						null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI", url);
				startService(intent);
			}
		}
	}

	/**
	 * Returns false with no map, an empty URL, no storage or an uncached URL, and true otherwise,
	 * even while the delete is still running. An existing file is deleted in DeleteFileTask, and
	 * its callback resets the entry and broadcasts DELETED or ERROR. A missing file is reset at
	 * once with no DELETED broadcast. An empty path changes nothing but still returns true.
	 */
	public final boolean deleteItem(final String url) {
		
		if (cache == null)
			return false;
		
		if (url == null || url.length() <= 0) {
			return false;
		}
		
		if (!NetworkUtils.isStorageAvailable()) {
			return false;
		}
		
		if (!cache.isCached(url)) {
			return false;
		}
		
		final String path = cache.getFilePath(url);
		if (path != null && path.length() > 0) {					
			File file = new File(path);
			if (file.exists()) {
				DeleteFileTask dft = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
					
					@Override
					public void onResult(boolean deleted) {
						if (deleted) {
							setDownloaded(url, false);
							// The entry is kept with READY status and the downloaded flag cleared,
							// not removed from the map.
							setStatus(url, CacheItem.Status.READY);
							
							Intent intent = new Intent();
							intent.setAction("com.dalmeno.ringtonesmoba.AudioCache.broadcast.DELETED");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI", url);
							intent.putExtra("com.dalmeno.ringtonesmoba.extra.TO_PATH", path);
							sendBroadcast(intent);
						} else {
							
							// The message is formatted from a string resource with the path, and
							// sent with the URL under FILE.
							String error = getString(R.string.unable_to_delete_file, path);
							
							Intent intent = new Intent();
							intent.setAction("com.dalmeno.ringtonesmoba.AudioCache.broadcast.ERROR");
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.putExtra("com.dalmeno.ringtonesmoba.extra.ERROR_MESSAGE", error);
							intent.putExtra("com.dalmeno.ringtonesmoba.extra.FILE", url);
							sendBroadcast(intent);
						}
						
					}
					
				});
				// The delete runs in DeleteFileTask and the callback updates the cache afterwards, if the
				// service still has one.
				dft.execute(path);
			} else {
				cache.setDownloaded(url, false);
				cache.setStatus(url, CacheItem.Status.READY);
			}	
		}
		
		return true;
		
	}

	/**
	 * Broadcasts AudioCache CANCELLED with the file name, for both cancelled saves and cancelled
	 * loads.
	 */
	final void sendCancelled(String fileName) {
		Intent intent = new Intent();
		
        intent.setAction("com.dalmeno.ringtonesmoba.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalmeno.ringtonesmoba.extra.FILENAME", fileName);
        
        sendBroadcast(intent);
	}
	
	/**
	 * Maps downloader broadcasts onto the map's status for the URL. DOWNLOADED and DOWNLOADING are
	 * rebroadcast under AudioCache actions; CANCELLED and ERROR only set the status, which still
	 * produces a STATUS_CHANGE through the map's listener. URLs the map does not contain are
	 * ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			
			if ("com.dalmeno.ringtonesmoba.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String url = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (cache.contains(url)) {
						String path = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.TO_PATH");						
						// The downloaded flag is set before the status, so a listener reacting to
						// DOWNLOADED already sees the flag.
						cache.setDownloaded(url, true);
						cache.setStatus(url, CacheItem.Status.DOWNLOADED);
						
						// AUTOPLAY is passed through from the original request so clients can
						// decide whether to play the file on arrival.
						boolean autoplay = intent.getBooleanExtra("com.dalmeno.ringtonesmoba.extra.AUTOPLAY", false);
						
						Intent msgIntent = new Intent();
						msgIntent.setAction("com.dalmeno.ringtonesmoba.AudioCache.broadcast.DOWNLOADED");
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI", url);
						msgIntent.putExtra("com.dalmeno.ringtonesmoba.extra.TO_PATH", path);
						msgIntent.putExtra("com.dalmeno.ringtonesmoba.extra.AUTOPLAY", autoplay);
						sendBroadcast(msgIntent);
					}
				}
			} else if ("com.dalmeno.ringtonesmoba.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String url = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (cache.contains(url)) {
						String path = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.TO_PATH");
						cache.setStatus(url, CacheItem.Status.DOWNLOADING);
						
						Intent msgIntent = new Intent();
						msgIntent.setAction("com.dalmeno.ringtonesmoba.AudioCache.broadcast.DOWNLOADING");
						msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
						msgIntent.putExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI", url);
						msgIntent.putExtra("com.dalmeno.ringtonesmoba.extra.TO_PATH", path);
						sendBroadcast(msgIntent);
					}
				}
			} else if ("com.dalmeno.ringtonesmoba.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String url = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (cache.contains(url)) {
						cache.setStatus(url, CacheItem.Status.CANCELLED);
					}
				}
			} else if ("com.dalmeno.ringtonesmoba.FileDownloader.broadcast.ERROR".equals(action)) {
				String url = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (cache.contains(url)) {
						cache.setStatus(url, CacheItem.Status.ERROR);
						String message = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.ERROR_MESSAGE");
						// If the downloader supplies a message it is forwarded under ERROR_MESSAGE,
						// with the item's URL under FILE. Otherwise the generic error with an empty
						// FILE extra is sent.
						if (message != null && message.length() > 0) {
							Intent msgIntent = new Intent();
							msgIntent.setAction("com.dalmeno.ringtonesmoba.AudioCache.broadcast.ERROR");
							msgIntent.addCategory(Intent.CATEGORY_DEFAULT);
							msgIntent.putExtra("com.dalmeno.ringtonesmoba.extra.ERROR_MESSAGE", message);
							msgIntent.putExtra("com.dalmeno.ringtonesmoba.extra.FILE", url);
							sendBroadcast(msgIntent);
						} else {
							sendError();
						}
					}
				}
			}
		}
		
	}

	
	@Override
	public IBinder onBind(Intent intent) {
		// Bound clients get this service instance through LocalBinder and can call its methods
		// directly.
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		// The field initializer has already created a map; it is replaced here only if it is null
		// or the EMPTY_CACHE instance.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		
		cache.setListener(new CacheManager.StatusListener() {
			@Override
			public void onStatusChanged(String url, Status status) {
				sendStatusChange(url, status);
				if (listener != null) {
					listener.onStatusChanged(url, status);
				}
			}
		});
		
		// Each receiver is registered only once, guarded by its field, and its pending state is
		// reset at the same time.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalmeno.ringtonesmoba.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.dalmeno.ringtonesmoba.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.dalmeno.ringtonesmoba.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.dalmeno.ringtonesmoba.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
				
			downloaderReceiver = new FileDownloaderReceiver();
			registerReceiver(downloaderReceiver, filter);
		}
		
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalmeno.ringtonesmoba.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.dalmeno.ringtonesmoba.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.dalmeno.ringtonesmoba.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
				
			saverReceiver = new AudioCacheSaverReceiver();
			registerReceiver(saverReceiver, filter);
			saving = false;
			pendingSaveFile = "";
		}
		
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.dalmeno.ringtonesmoba.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.dalmeno.ringtonesmoba.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.dalmeno.ringtonesmoba.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
				
			loaderReceiver = new AudioCacheLoaderReceiver();
			registerReceiver(loaderReceiver, filter);
			loading = false;
			pendingLoadFile = "";
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			pendingSaveFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			pendingLoadFile = "";
		}
		
		// Runs after the receivers are unregistered, so the SAVED reply is not handled here.
		// pendingSaveFile was just reset, so a save in flight for the same name does not block
		// this one. With nothing loaded, loadedFile is empty and nothing is saved.
		saveCache(loadedFile);
		
		if (cache != null) {
			// The listener is detached so the dropped map no longer reaches this service or the
			// outside listener.
			cache.setListener(null);
		}
		
		cache = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		
		// START and SET_ITEM do nothing beyond creating the service if it is not already running.
		if (action.equals("com.dalmeno.ringtonesmoba.AudioCache.action.START")) {
			// nothing to do
			
		} else if (action.equals("com.dalmeno.ringtonesmoba.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FILENAME");
			// A missing or empty FILENAME falls back to the default cache file name, and
			// LOAD_CACHE below does the same.
			if (filename == null || filename.length() == 0) 
				filename = "com.dalmeno.ringtonesmoba_cache.dat";
			
			saveCache(filename);
		} else if (action.equals("com.dalmeno.ringtonesmoba.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FILENAME");
			if (filename == null || filename.length() == 0) 
				filename = "com.dalmeno.ringtonesmoba_cache.dat";
			
			loadCache(filename);
		} else if (action.equals("com.dalmeno.ringtonesmoba.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.dalmeno.ringtonesmoba.AudioCache.action.DOWNLOAD")) {
			String url = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI");
			boolean allowOverwrite = intent.getBooleanExtra("com.dalmeno.ringtonesmoba.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.dalmeno.ringtonesmoba.extra.AUTOPLAY", false);
			
			download(url, allowOverwrite, autoplay);
			
		} else if (action.equals("com.dalmeno.ringtonesmoba.AudioCache.action.DELETE")) {
			final String url = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI");
			deleteItem(url);
		}
		
		// START_NOT_STICKY: the system does not recreate the service after killing it unless a new
		// start request arrives.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again after all have
		// unbound.
		return true;
	}
}
