package com.dalmeno.ringtonesmoba;

import static com.dalmeno.ringtonesmoba.AndroidHost.EXTRA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.dalmeno.ringtonesmoba.CacheItem.Status;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

	private final AndroidHost host = new AndroidHost();
	private final AtomicInteger fetches = new AtomicInteger();
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/bell.mp3", exchange -> {
			fetches.incrementAndGet();
			answer(exchange, 200, "audio/mpeg", AUDIO);
		});
		server.createContext("/page.mp3", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
		server.createContext("/held.mp3", exchange -> {
			// Keeps the transfer open, a byte at a time, until the test ends or the client leaves.
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(200, 100000);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 500 && !release.await(20, TimeUnit.MILLISECONDS); i++) {
					out.write(AUDIO[0]);
					out.flush();
				}
			} catch (IOException | InterruptedException e) {
				// the client has gone
			}
		});
		server.start();
	}

	@After
	public void stopServer() {
		release.countDown();
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private void download(String url, boolean overwrite) {
		host.start(new Intent("com.dalmeno.ringtonesmoba.AudioCache.action.DOWNLOAD")
				.putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", overwrite));
	}

	@Test
	public void downloadFetchesIntoCacheOnceUnlessOverwritten() throws Exception {
		String url = url("/bell.mp3");
		download(url, false);
		host.await("DOWNLOADING");
		String path = host.await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");

		AudioCacheService service = host.bind();
		assertEquals(service.createFilePath(url), path);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isCached(url));
		assertEquals(Status.DOWNLOADED, service.getStatus(url));

		download(url, false);
		assertEquals(path, host.await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(1, fetches.get());

		download(url, true);
		host.await("DOWNLOADED");
		assertEquals(2, fetches.get());

		// A cache that lost the item, but not its file, takes the file as it is.
		host.stop();
		download(url, false);
		host.await("DOWNLOADED");
		assertEquals(2, fetches.get());
		assertTrue(host.bind().isCached(url));
	}

	@Test
	public void cancelStopsTransferAndRemovesPartialFile() {
		String url = url("/held.mp3");
		download(url, false);
		String path = host.await("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH");

		AudioCacheService service = host.bind();
		service.cancelDownload(url);
		host.runUntil(() -> service.getStatus(url) == Status.CANCELLED);
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
	}

	@Test
	public void downloadErrorPaths() {
		AudioCacheService service = host.bind();
		for (String name : new String[] {"/page.mp3", "/missing.mp3"}) {
			String url = url(name);
			download(url, false);
			Intent error = host.await("ERROR");
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").startsWith("Unable to download " + url));
			assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
			assertEquals(Status.ERROR, service.getStatus(url));
			assertFalse(new File(service.getFilePath(url)).exists());
		}

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(service.download(url("/bell.mp3"), false, false));
	}
}
