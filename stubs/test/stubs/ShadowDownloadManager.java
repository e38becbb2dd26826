/*
 * Rows live in one static map keyed by ids from a static counter, filled by one thread per
 * enqueue.
 */
package stubs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for Android's download service: a Robolectric shadow of DownloadManager, registered in
 * robolectric.properties. Like the system service, its rows are shared by every instance. enqueue
 * fetches the request's http URL on its own thread into the app's cache; query answers the columns
 * that Downloader reads; remove drops the row and its file. When a download ends, well or not,
 * ACTION_DOWNLOAD_COMPLETE goes out with its id.
 */
@Implements(DownloadManager.class)
public class ShadowDownloadManager {
	private static final AtomicLong nextId = new AtomicLong(1);
	private static final Map<Long, Row> rows = new ConcurrentHashMap<>();

	private static class Row {
		volatile int status = DownloadManager.STATUS_PENDING;
		volatile long total = -1;
		volatile long soFar;
		File file;
	}

	@Implementation
	protected long enqueue(DownloadManager.Request request) {
		long id = nextId.getAndIncrement();
		Uri uri = ReflectionHelpers.getField(request, "mUri");
		Context context = RuntimeEnvironment.getApplication();
		Row row = new Row();
		// The request's destination is ignored, so every file lands in the app cache as
		// download-<id>, whereas the real DownloadManager writes where the request names.
		row.file = new File(context.getCacheDir(), "download-" + id);
		rows.put(id, row);
		new Thread(() -> {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
				if (connection.getResponseCode() >= 400) {
					throw new IOException("HTTP " + connection.getResponseCode());
				}
				row.total = connection.getContentLengthLong();
				row.status = DownloadManager.STATUS_RUNNING;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(row.file)) {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0; row.soFar += n) {
						out.write(buffer, 0, n);
					}
				}
				row.status = DownloadManager.STATUS_SUCCESSFUL;
			} catch (IOException e) {
				row.status = DownloadManager.STATUS_FAILED;
			}
			new Handler(Looper.getMainLooper()).post(() -> context.sendBroadcast(
					new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id)));
		}).start();
		return id;
	}

	@Implementation
	protected Cursor query(DownloadManager.Query query) {
		MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
				DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
				DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
		// A query with no id filter leaves mIds null and throws here, whereas the real
		// DownloadManager lists every download.
		long[] ids = ReflectionHelpers.getField(query, "mIds");
		for (long id : ids) {
			Row row = rows.get(id);
			if (row != null) {
				cursor.addRow(new Object[] {id, row.status, Uri.fromFile(row.file).toString(), row.total, row.soFar});
			}
		}
		return cursor;
	}

	@Implementation
	protected int remove(long... ids) {
		int removed = 0;
		for (long id : ids) {
			Row row = rows.remove(id);
			if (row != null) {
				row.file.delete();
				removed++;
			}
		}
		return removed;
	}
}
