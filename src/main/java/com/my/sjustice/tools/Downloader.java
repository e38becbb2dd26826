/*
 * Runs file downloads through Android's DownloadManager and keeps one record per download in a
 * static map keyed by the DownloadManager id. The map is saved as JSON to private
 * SharedPreferences after changes, so records survive restarts. OnCreate must be called before
 * anything else: it binds the activity, restores the map, checks each entry against
 * DownloadManager and registers a receiver for completion broadcasts. Download, BindCallback and
 * each tick of a 500 ms polling timer post their work to a Handler created in OnCreate. When a
 * download succeeds, its file is copied to the requested path and the result goes to the entry's
 * callback.
 */
package com.my.sjustice.tools;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.my.sjustice.R;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Downloader {
	private static final String PrefsName = "DownloaderPrefs";
	private static final String PrefsInfosName = "Infos";

	/**
	 * OnComplete reaches a callback at most once per entry, because an entry whose result was
	 * delivered is removed from the map.
	 */
	public interface IDownloadCallback {
		void OnProgress(long downloaded, long total);
		void OnComplete(boolean success, String error);
	}
	/**
	 * A record that is Completed but has no Callback holds a result that is waiting for
	 * BindCallback.
	 */
	private static class Info {
		public long Id;
		public String Url;
		public String FileName;
		public IDownloadCallback Callback;
		public boolean Completed;
		public boolean Success;
		public String Error;
		/**
		 * Returns true only if a callback received the result; callers remove the record from the
		 * map only on true.
		 */
		public boolean ReportComplete(boolean success, String error) {
			Completed = true;
			Success = success;
			Error = error;
			
			if(Callback != null) {
				Callback.OnComplete(success, error);
				return true;
			}
			return false;
		}
		public void ReportProgress(long downloaded, long total) {
			if(Callback != null) {
				Callback.OnProgress(downloaded, total);
			}
		}
		/**
		 * JSONObject.put with a null Error drops the key, so FromJson reads it with optString and
		 * a null fallback.
		 */
		public JSONObject toJsonObj() {
			JSONObject obj =  new JSONObject();
			try {
				obj.put("Id", Id);
				obj.put("Url", Url);
				obj.put("FileName", FileName);
				obj.put("Completed", Completed);
				obj.put("Success", Success);
				obj.put("Error", Error);
			} catch (JSONException e) {
				logError("Can't serialize info: " + e.getLocalizedMessage());
			}
			return obj;
		}
		/**
		 * Returns null when any required key is missing or has the wrong type, and LoadInfos then
		 * skips that record.
		 */
		public static Info FromJson(JSONObject obj) {
			Info ret = new Info();
			try {
				ret.Completed = obj.getBoolean("Completed");
				ret.Success = obj.getBoolean("Success");
				ret.Error = obj.optString("Error", null);
				ret.FileName = obj.getString("FileName");
				ret.Url = obj.getString("Url");
				ret.Id = obj.getLong("Id");
			} catch (JSONException e) {
				logError("Can't parse json obj to info: " + e.getLocalizedMessage());
				ret = null;
			}
			return ret;
		}
	}

	private static final String TAG = "downloader";
	
	private static Activity mActivity = null;
	private static DownloadManager mDownloadManager;
	/**
	 * Holds both running downloads and finished ones whose result has not yet reached a callback.
	 */
	private static Map<Long, Info> mInfos;
	/**
	 * Non-null only while polling is active; StartUpdateTimer and TryStopUpdateTimer use it as the
	 * running flag.
	 */
	private static Timer mUpdateTimer;
	/**
	 * Created only on the first OnCreate call and reused by later calls.
	 */
	private static Handler mHandler;
	
	public static void OnCreate(Activity activity) {
		mActivity = activity;
		// Each call starts with a fresh map, so its contents come only from what LoadInfos
		// restores.
		mInfos = new HashMap<Long, Info>();
		if(mHandler == null) {
			mHandler = new Handler();
		}
		if(mDownloadManager == null) {
			mDownloadManager = (DownloadManager) mActivity.getSystemService(Context.DOWNLOAD_SERVICE);
		}
		LoadInfos();
		// Downloads that finished while the app was not running are copied and reported here; no
		// callbacks are bound yet, so their results stay saved.
		CheckInfos();
		// Polling starts only when entries remain after that check.
		if(!mInfos.isEmpty()) {
			StartUpdateTimer();
		}
		mActivity.registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	/**
	 * Includes finished entries as well as running ones, in HashMap order; callers take the Id
	 * values from here for BindCallback.
	 */
	public static String GetInfos()
	{
		JSONArray arr = new JSONArray();
		for(Map.Entry<Long, Info> e : mInfos.entrySet()) {
			arr.put(e.getValue().toJsonObj());	
		}
		return arr.toString();
	}
	
	/**
	 * Runs after any Download posted earlier. An unknown id does nothing. A running download keeps
	 * the callback for later progress and completion, while a finished one gets its stored result
	 * at once and is then dropped from the map.
	 */
	public static void BindCallback(final long id, final IDownloadCallback callback) {
		mHandler.post(new Runnable() { public void run() {
			if(mInfos.containsKey(id)) {
				Info i = mInfos.get(id);
				if(i != null) {
					i.Callback = callback;
					if(i.Completed) {
						i.ReportComplete(i.Success, i.Error);
						mInfos.remove(i.Id);
						SaveInfos();
						TryStopUpdateTimer();
					}
				}
			}
		}});
	}
	
	/**
	 * Returns before the download is queued; the new id becomes visible only later through
	 * GetInfos.
	 */
	public static void Download(final IDownloadCallback callback, final String url, final String fileName, final boolean allowMobile) {
		mHandler.post(new Runnable() { public void run() {
			 DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			 String appTitle = mActivity.getTitle().toString();
			 request.setTitle(mActivity.getString(R.string.downloader_download_title, appTitle));
			 
		     // allowMobile true permits mobile and Wi-Fi; false limits the download to Wi-Fi.
		     request.setAllowedNetworkTypes(allowMobile?(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI):DownloadManager.Request.NETWORK_WIFI);   // set the allowed network types
		     long id = mDownloadManager.enqueue(request);
		     
		     logDebug("Started download with id " + id);
		     
		     Info i = new Info();
		     i.Id = id;
		     i.Url = url;
		     i.FileName = fileName;
		     i.Callback = callback;
		     i.Completed = false;
		     i.Error = null;
		     i.Success = false;
		     
		     mInfos.put(id, i);
		     // Saved right away so the entry survives a restart that happens before completion.
		     SaveInfos();
		     
		     // Does nothing if the timer is already running.
		     StartUpdateTimer();
		}});
	}

	/**
	 * apply writes asynchronously; any failure is only logged, which leaves the stored copy out of
	 * date.
	 */
	private static void SaveInfos() {
		JSONArray arr = new JSONArray();
		for(Map.Entry<Long, Info> e : mInfos.entrySet()) {
			arr.put(e.getValue().toJsonObj());	
		}
		try {
			String data = arr.toString();
			SharedPreferences sharedPref = mActivity.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
	  		SharedPreferences.Editor e = sharedPref.edit();
			e.putString(PrefsInfosName, data);
			e.apply();
		} catch(Exception e) {
			logError("Can't save downloads map: " + e.getLocalizedMessage());
		}
	}
	
	/**
	 * A record that fails FromJson is skipped. A JSONException from the array itself stops the
	 * loop, but the entries already read are kept.
	 */
	private static void LoadInfos() {
		mInfos.clear();
		SharedPreferences sharedPref = mActivity.getSharedPreferences(PrefsName, Context.MODE_PRIVATE);
		String data = sharedPref.getString(PrefsInfosName, null);
		if(data != null) {
			try {
				JSONArray arr = new JSONArray(data);
				int cnt = arr.length();
				for(int i = 0; i < cnt; i++) {
					JSONObject obj = arr.getJSONObject(i);
					Info inf = Info.FromJson(obj);
					if(inf != null) {
						mInfos.put(inf.Id, inf);
					}
				}
			} catch (JSONException e) {
				logError("Can't parse stored infos: " + e.getLocalizedMessage());
			}
		}
	}
	
	private static void CheckInfos() {
		// Iterates over a copy of the keys because CheckDownloadTaskState may remove entries from
		// mInfos.
		Set<Long> keys = new HashSet<Long>(mInfos.keySet());
		for(Long id : keys) {
			CheckDownloadTaskState(id);
		}
	}
	
	private static void StartUpdateTimer() {
		if(mUpdateTimer == null) {
			mUpdateTimer = new Timer();
			// The TimerTask runs on the Timer's own thread, so each tick posts its work to the
			// Handler; the first tick comes at once, then one every 500 ms.
			mUpdateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mHandler.post(new Runnable() { public void run() {
						Set<Long> keys = new HashSet<Long>(mInfos.keySet());
						for(Long id : keys) {
							Info info = mInfos.get(id);
							if(!info.Completed) {
								CheckDownloadTaskState(id);
							}
							// This second check sees the state just set by CheckDownloadTaskState,
							// so a download that finished on this tick gets no progress report;
							// the local info stays readable even if its entry was removed.
							if(!info.Completed) {
								ReportProgressForDownload(id);
							}
						}
					}});
				}
			}, 0, 500);
		}
	}
	
	private static void TryStopUpdateTimer() {
		// Stops only when no entry is left, which includes finished entries still waiting for
		// BindCallback.
		if((mUpdateTimer != null) && (mInfos.size() < 1)) {
			mUpdateTimer.cancel();
			mUpdateTimer = null;
		}
	}
	
	/**
	 * Passes the row's downloaded and total byte counts to the callback, in that order.
	 */
	private static void ReportProgressForDownload(long Id) {
		if(mInfos.containsKey(Id)) {
			Info i = mInfos.get(Id);
			if(i != null) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(Id);
				Cursor cursor = null;
				if (mDownloadManager != null) {
					cursor = mDownloadManager.query(query);
				}
				if(cursor != null) {
					if(cursor.moveToFirst()) {
						int sizeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
						int downloadedIndex = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
		
						long size = cursor.getLong(sizeIndex);
						long downloaded = cursor.getLong(downloadedIndex);
		
						cursor.close();
						i.ReportProgress(downloaded, size);
					}
				}
			}
		}
	}

	// true if the download finished, successfully or not
	private static boolean CheckDownloadTaskState(long downloadId) {
		// Entries that are already completed return at once without querying DownloadManager.
		Info info = mInfos.get(downloadId);
		if(info.Completed) {
			return true;
		}
		boolean completed = false;
		// done records whether a callback received the result, and it alone decides whether the
		// entry is removed.
		boolean done = false;
	    DownloadManager.Query q = new DownloadManager.Query();
	    q.setFilterById(downloadId);
		Cursor c = mDownloadManager.query(q);
		if (c.moveToFirst()) {
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
			int status = c.getInt(columnIndex);
			if(DownloadManager.STATUS_SUCCESSFUL == status) {
				completed = true;
				// COLUMN_LOCAL_URI holds a URI string, which copy opens through the
				// ContentResolver and writes to the plain file path in FileName.
				String file = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				String targetFileName = info.FileName;
				if(copy(file, targetFileName)) {
					logDebug("Downloaded file: " + file + ", moved to: " + targetFileName);
					done = info.ReportComplete(true, "");
				} else {
					done = info.ReportComplete(false, "Can't move file");
				}
				// Removing a download from DownloadManager also deletes its downloaded file, so
				// the copy above must finish first.
				mDownloadManager.remove(downloadId);
			} else if(DownloadManager.STATUS_FAILED == status) {
				completed = true;
				done = info.ReportComplete(false, "Download failed");
				mDownloadManager.remove(downloadId);
			} else if((DownloadManager.STATUS_PAUSED == status) || (DownloadManager.STATUS_PENDING == status) || (DownloadManager.STATUS_RUNNING == status)) {
				// still in progress
			} else {
				logDebug("Download " + downloadId + " status is " + status + " (" + info.Url + ")");
			}
		} else {
			// No row for this id is treated as a failed download.
			done = info.ReportComplete(false, "Can't get download info");
		}
		c.close();
		// An entry whose result reached no callback stays, saved, until BindCallback replays it.
		if(done) {
			mInfos.remove(downloadId);
			TryStopUpdateTimer();
		}
		// Saving here covers both outcomes: the removed entry, or the Completed flag of an entry
		// kept in the map.
		if(info.Completed) {
			SaveInfos();
		}
		
		// True only for STATUS_SUCCESSFUL or STATUS_FAILED; a missing row marks the entry
		// Completed yet still returns false.
		return completed;
	}
	

    private static BroadcastReceiver mReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                 // -1 when the extra is absent; that id, and any id not in mInfos, is ignored.
                 long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                 logDebug("Got ACTION_DOWNLOAD_COMPLETE intent for " + downloadId);
                 if(mInfos.containsKey(downloadId)) {
                     CheckDownloadTaskState(downloadId);
                 }             
            }
        }
    };
	
    /**
     * Returns true only when the source stream opened and every byte was written without an
     * exception. The file at dst is created or truncated, and try-with-resources closes both
     * streams.
     */
    private static boolean copy(String src, String dst) {
    	boolean ret = false;
    	try (InputStream in = mActivity.getContentResolver().openInputStream(Uri.parse(src))) {
    		if(in != null) {
    			try (OutputStream out = new FileOutputStream(dst)) {
    				byte[] buf = new byte[65536];
    				int len;
    				// Copies in chunks of up to 64 KiB; read returns -1 at the end of the stream,
    				// which ends the loop.
    				while((len = in.read(buf)) > 0) {
    					out.write(buf, 0, len);
    				}
    			}
    			ret = true;
    		} else {
    			logError("Can't read downloaded file \"" + src + "\"");
    		}
    	} catch(Exception e) {
    		logError("Can't copy file " + src + " to " + dst + ": " + e.getLocalizedMessage());
    	}
    	return ret;
    }
	
	private static void logDebug(String str) {
		Log.d(TAG, str);
	}
	private static void logError(String str) {
		Log.e(TAG, str);
	}
	
}
