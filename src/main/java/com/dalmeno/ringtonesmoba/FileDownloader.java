package com.dalmeno.ringtonesmoba;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads one file at a time over HTTP and broadcasts DOWNLOADING, DOWNLOADED, CANCELLED or
 * ERROR for it. A cancel request is taken as soon as it arrives, not queued behind the download.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.dalmeno.ringtonesmoba.FileDownloader.action.CANCEL";

	private volatile String currentUrl;
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			String url = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI");
			if (url != null && url.equals(currentUrl)) {
				// The transfer stops at its next read.
				cancelled = true;
			}
		}
		// The cancel goes on to the queue as well, where it is passed over, so that the service
		// stops once the queue is empty.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String url = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI");
		String path = intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.dalmeno.ringtonesmoba.extra.AUTOPLAY", false);
		File file = new File(path);

		if (!intent.getBooleanExtra("com.dalmeno.ringtonesmoba.extra.OVERWRITE", false) && file.exists()) {
			sendDownloaded(url, path, autoplay);
			return;
		}

		cancelled = false;
		currentUrl = url;
		Intent downloading = broadcast("com.dalmeno.ringtonesmoba.FileDownloader.broadcast.DOWNLOADING", url);
		downloading.putExtra("com.dalmeno.ringtonesmoba.extra.TO_PATH", path);
		sendBroadcast(downloading);

		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.dalmeno.ringtonesmoba.extra.ACCEPT_HEADER"));

			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.dalmeno.ringtonesmoba.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("unacceptable content type " + type);
			}

			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while (!cancelled && (read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				throw new IOException("cancelled");
			}
			sendDownloaded(url, path, autoplay);
		} catch (IOException e) {
			file.delete();
			if (cancelled) {
				sendBroadcast(broadcast("com.dalmeno.ringtonesmoba.FileDownloader.broadcast.CANCELLED", url));
			} else {
				Intent error = broadcast("com.dalmeno.ringtonesmoba.FileDownloader.broadcast.ERROR", url);
				error.putExtra("com.dalmeno.ringtonesmoba.extra.ERROR_MESSAGE",
						getString(R.string.unable_to_download, url, e.getMessage()));
				sendBroadcast(error);
			}
		} finally {
			currentUrl = null;
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private Intent broadcast(String action, String url) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.dalmeno.ringtonesmoba.extra.FROM_URI", url);
		return intent;
	}

	private void sendDownloaded(String url, String path, boolean autoplay) {
		Intent intent = broadcast("com.dalmeno.ringtonesmoba.FileDownloader.broadcast.DOWNLOADED", url);
		intent.putExtra("com.dalmeno.ringtonesmoba.extra.TO_PATH", path);
		intent.putExtra("com.dalmeno.ringtonesmoba.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
}
