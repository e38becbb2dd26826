/*
 * Runs Downloader against a local HttpServer while the DownloadManager shadow does the transfers.
 * The test thread pumps the main looper, because the completion broadcast and Downloader's update
 * ticks are posted there. The server holds back the second half of its body until release counts
 * down. That lets each test catch a download mid-flight, read GetInfos, or finish it while no
 * activity is attached. Each test builds its own activity and calls Downloader.OnCreate before
 * Download or BindCallback.
 */
package com.my.sjustice.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	/**
	 * All zero bytes but one, so a copy that loses or misplaces data fails the array comparison.
	 */
	private static final byte[] BODY = new byte[100000];
	/**
	 * Counted down by a test or by tearDown; until then the handler blocks halfway through the
	 * body.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpServer server;
	private String url;
	private File target;

	static class Recorder implements Downloader.IDownloadCallback {
		final List<String> results = new ArrayList<>();
		/**
		 * The last total reported; tests wait for it to equal BODY.length, which shows the size is
		 * known mid-download.
		 */
		long total;

		public void OnProgress(long downloaded, long total) {
			this.total = total;
		}

		public void OnComplete(boolean success, String error) {
			// Recorded as "<success> <error>", so a success with an empty error reads "true ".
			results.add(success + " " + error);
		}
	}

	@Before
	public void setUp() throws Exception {
		BODY[7] = 42;
		// Sends half of the file, then the rest once the test releases it.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only paths under /file are served; others get the server's 404, which the missing-file
		// case relies on.
		server.createContext("/file", exchange -> {
			// Declares the full length up front, so the client knows the total while only half has
			// arrived.
			exchange.sendResponseHeaders(200, BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(BODY, 0, BODY.length / 2);
				out.flush();
				// Blocks this server thread, not the test, until release is counted down.
				release.await();
				out.write(BODY, BODY.length / 2, BODY.length / 2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		// The server was bound to port 0, so the system picked a free port, read back here.
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/file";
		target = File.createTempFile("target", ".bin");
	}

	@After
	public void tearDown() {
		// Frees any handler still blocked so no server thread stays waiting after the test.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Alternates looper pumping with 20 ms sleeps for at most 500 rounds, about 10 s, and fails if
	 * done never held.
	 */
	private static void runUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void servedFileEndsCopiedWithProgressAgainstItsSize() throws Exception {
		Downloader.OnCreate(Robolectric.buildActivity(Activity.class).setup().get());
		Recorder recorder = new Recorder();
		Downloader.Download(recorder, url, target.getPath(), true);
		// Half the body is out and the server is blocked, so the download is still running here.
		runUntil(() -> recorder.total == BODY.length);
		// While running, the GetInfos JSON includes the entry's URL.
		assertTrue(Downloader.GetInfos().contains("/file"));
		release.countDown();
		runUntil(() -> !recorder.results.isEmpty());
		// Exactly one completion with an empty error; a repeated report would add a second entry.
		assertEquals(List.of("true "), recorder.results);
		assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
		// A finished and reported download leaves GetInfos empty.
		assertEquals("[]", Downloader.GetInfos());
		assertUpdateTimerStopped();
	}

	@Test
	public void missingFileAndUnwritableTargetFail() throws Exception {
		Downloader.OnCreate(Robolectric.buildActivity(Activity.class).setup().get());
		// Released up front so the valid URL is served whole at once.
		release.countDown();
		Recorder missing = new Recorder();
		Recorder unwritable = new Recorder();
		Downloader.Download(missing, url.replace("/file", "/missing"), target.getPath(), false);
		// A path under a regular file, where no directory can exist, so the transfer succeeds but
		// the move to the target fails.
		Downloader.Download(unwritable, url, target.getPath() + "/no/such/dir", true);
		runUntil(() -> missing.results.size() + unwritable.results.size() == 2);
		assertEquals(List.of("false Download failed"), missing.results);
		assertEquals(List.of("false Can't move file"), unwritable.results);
	}

	@Test
	public void downloadFinishedWhileAwayIsCopiedOnRestartAndReplayedOnce() throws Exception {
		Activity first = Robolectric.buildActivity(Activity.class).setup().get();
		Downloader.OnCreate(first);
		Recorder gone = new Recorder();
		Downloader.Download(gone, url, target.getPath(), true);
		runUntil(() -> gone.total == BODY.length);
		// The DownloadManager id of the entry, read from the Id field of GetInfos.
		long id = new JSONArray(Downloader.GetInfos()).getJSONObject(0).getLong("Id");

		// The activity goes; the download ends while the main looper is not running.
		Activity second = Robolectric.buildActivity(Activity.class).setup().get();
		release.countDown();
		// Polls the manager without pumping the looper, so the completion broadcast stays queued
		// and Downloader has not yet heard of it.
		runUntilSuccessful((DownloadManager) first.getSystemService(Context.DOWNLOAD_SERVICE), id);
		// Attaching the new activity copies the finished download to target at once, before the
		// looper runs, as the next line checks.
		Downloader.OnCreate(second);
		assertArrayEquals(BODY, Files.readAllBytes(target.toPath()));
		shadowOf(Looper.getMainLooper()).idle();
		// The entry stays listed, marked Completed, until a callback is bound to it.
		assertTrue(new JSONArray(Downloader.GetInfos()).getJSONObject(0).getBoolean("Completed"));

		Recorder bound = new Recorder();
		// Bound twice to show the result is replayed only once; the unknown id gets nothing.
		Downloader.BindCallback(id, bound);
		Downloader.BindCallback(id, bound);
		Downloader.BindCallback(id + 1000, bound);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("true "), bound.results);
		// The callback given by the gone activity's Download call never hears the result.
		assertEquals(List.of(), gone.results);
		assertEquals("[]", Downloader.GetInfos());
		assertUpdateTimerStopped();
	}

	// The update timer posts a tick every 500 ms while it runs.
	private static void assertUpdateTimerStopped() throws InterruptedException {
		// Each sleep is longer than one 500 ms tick, so a running timer would have queued a tick
		// before the isIdle check.
		Thread.sleep(600);
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(600);
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	/**
	 * Returns quietly after 500 tries of 20 ms; the callers' later assertions catch a download
	 * that never succeeded.
	 */
	private static void runUntilSuccessful(DownloadManager manager, long id) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			try (Cursor c = manager.query(new DownloadManager.Query().setFilterById(id))) {
				c.moveToFirst();
				if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
					return;
				}
			}
			Thread.sleep(20);
		}
	}
}
