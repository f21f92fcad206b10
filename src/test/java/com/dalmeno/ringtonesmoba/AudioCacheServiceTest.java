package com.dalmeno.ringtonesmoba;

import static com.dalmeno.ringtonesmoba.AndroidHost.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.dalmeno.ringtonesmoba.CacheItem.Status;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String URL = "http://127.0.0.1/tones/bell.mp3";
	private static final String OTHER = "http://127.0.0.1/tones/horn.mp3";

	private final AndroidHost host = new AndroidHost();

	private static Intent action(String name, String filename) {
		Intent intent = new Intent("com.dalmeno.ringtonesmoba.AudioCache.action." + name);
		return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
	}

	/** Caches URL as downloaded, with a file of its own in the cache folder. */
	private static File cacheDownloaded(AudioCacheService service) throws Exception {
		File file = new File(service.createFilePath(URL));
		file.getParentFile().mkdirs();
		new FileOutputStream(file).close();
		service.setFilePath(URL, file.getPath());
		service.setDownloaded(URL, true);
		service.setStatus(URL, Status.DOWNLOADED);
		return file;
	}

	@Test
	public void boundClientAnswersFromLiveCacheAndTellsListener() {
		AudioCacheService service = host.bind();
		List<String> heard = new ArrayList<>();
		service.setListener((url, status) -> heard.add(url + " " + status));

		service.setFilePath(URL, "/tmp/bell.mp3");
		service.setDownloaded(URL, true);
		service.setStatus(URL, Status.DOWNLOADED);
		service.setStatus(OTHER, Status.QUEUED);

		assertEquals("/tmp/bell.mp3", service.getItem(URL).getFilePath());
		assertEquals(Status.DOWNLOADED, service.getStatus(URL));
		assertTrue(service.isCached(URL));
		assertTrue(service.contains(OTHER));
		assertFalse(service.isCached(OTHER));
		assertEquals(Status.NONE, service.getStatus("http://127.0.0.1/none.mp3"));
		assertEquals("", service.getFilePath("http://127.0.0.1/none.mp3"));
		assertEquals(new File(service.getCacheDirectory(), "bell.mp3").getPath(), service.createFilePath(URL));
		assertEquals(List.of(URL + " DOWNLOADED", OTHER + " QUEUED"), heard);

		Intent change = host.await("STATUS_CHANGE");
		assertEquals("DOWNLOADED", change.getStringExtra(EXTRA + "STATUS"));
		assertEquals(URL, change.getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void deleteRemovesFileAndBroadcastsDeleted() throws Exception {
		File file = cacheDownloaded(host.bind());
		host.start(action("DELETE", null).putExtra(EXTRA + "FROM_URI", URL));

		Intent deleted = host.await("DELETED");
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		AudioCacheService service = host.bind();
		assertFalse(service.isCached(URL));
		assertEquals(Status.READY, service.getStatus(URL));

		// A delete that ends after the service is destroyed is still reported.
		file = cacheDownloaded(service);
		assertTrue(service.deleteItem(URL));
		host.stop();
		assertEquals(file.getPath(), host.await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
	}

	@Test
	public void deleteErrorPaths() throws Exception {
		AudioCacheService service = host.bind();
		assertFalse("not cached", service.deleteItem(URL));

		// A folder that is not empty can't be deleted.
		File folder = cacheDownloaded(service);
		folder.delete();
		new File(folder, "inside").mkdirs();
		assertTrue(service.deleteItem(URL));
		Intent error = host.await("ERROR");
		assertEquals("Unable to delete file " + folder.getPath(), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(URL, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(service.isCached(URL));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse("no storage", service.deleteItem(URL));
	}

	@Test
	public void saveWritesCacheToDefaultFile() {
		AudioCacheService service = host.bind();
		service.setStatus(URL, Status.DOWNLOADED);
		service.setStatus(OTHER, Status.ERROR);
		host.start(action("SAVE_CACHE", null));

		Intent saved = host.await("SAVED");
		assertEquals("com.dalmeno.ringtonesmoba_cache.dat", saved.getStringExtra(EXTRA + "FILENAME"));
		assertTrue(host.app.getFileStreamPath("com.dalmeno.ringtonesmoba_cache.dat").length() > 0);
	}

	@Test
	public void loadReplacesCacheWithSavedItems() throws Exception {
		AudioCacheService service = host.bind();
		File file = cacheDownloaded(service);
		service.setStatus(OTHER, Status.ERROR);
		host.start(action("SAVE_CACHE", "a.dat"));
		host.await("SAVED");
		host.stop();

		service = host.bind();
		service.setStatus("http://127.0.0.1/unsaved.mp3", Status.QUEUED);
		List<Status> heard = new ArrayList<>();
		service.setListener((url, status) -> heard.add(status));
		host.start(action("LOAD_CACHE", "a.dat"));
		assertEquals("a.dat", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));

		assertFalse(service.contains("http://127.0.0.1/unsaved.mp3"));
		assertEquals(file.getPath(), service.getFilePath(URL));
		assertTrue(service.isCached(URL));
		assertEquals(Status.DOWNLOADED, service.getStatus(URL));
		assertFalse(service.isCached(OTHER));
		assertEquals(Status.ERROR, service.getStatus(OTHER));

		host.broadcasts.clear();
		service.setStatus(OTHER, Status.QUEUED);
		assertEquals(List.of(Status.QUEUED), heard);
		assertEquals("QUEUED", host.await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void saveAndLoadErrorPaths() throws Exception {
		AudioCacheService service = host.bind();
		service.setStatus(URL, Status.READY);

		host.start(action("SAVE_CACHE", "not/a/name"));
		assertEquals("", host.await("ERROR").getStringExtra(EXTRA + "FILE"));

		try (FileOutputStream out = host.app.openFileOutput("garbage.dat", 0)) {
			out.write("not a saved cache".getBytes("UTF-8"));
		}
		host.start(action("LOAD_CACHE", "garbage.dat"));
		host.await("ERROR");
		assertTrue("the cache stays", service.contains(URL));

		host.start(action("LOAD_CACHE", "never-saved.dat"));
		host.await("LOADED");
		assertFalse("a file never saved is an empty cache", service.contains(URL));
	}

	@Test
	public void switchSavesLoadedFileThenLoadsNamedOne() {
		AudioCacheService service = host.bind();
		service.switchCache("a.dat");
		host.await("LOADED");
		service.setStatus(URL, Status.READY);

		service.switchCache("b.dat");
		assertEquals("a.dat", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertEquals("b.dat", host.await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertFalse(service.contains(URL));

		service.switchCache("a.dat");
		assertEquals("b.dat", host.await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		host.await("LOADED");
		assertEquals(Status.READY, service.getStatus(URL));
	}

	@Test
	public void stopSavesCacheToLoadedFile() {
		host.start(action("LOAD_CACHE", "a.dat"));
		host.await("LOADED");
		host.bind().setStatus(URL, Status.READY);

		host.stop();
		host.await("com.dalmeno.ringtonesmoba.AudioCacheSaver.broadcast.SAVED");

		AudioCacheService service = host.bind();
		host.start(action("LOAD_CACHE", "a.dat"));
		host.await("LOADED");
		assertEquals(Status.READY, service.getStatus(URL));
	}
}
