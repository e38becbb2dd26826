/*
 * Wraps a JSONArray of game objects, read on demand through JSONObject's opt getters, next to
 * three bitmap caches and a completeLoaded array, all sized to it at construction. Each load call
 * takes a URL from one field of the game, decodes and scales it on a shared cached thread pool,
 * then posts to the main thread both the cache write and the listener call. Readers get an
 * Optional that stays empty until that post has run. completeLoaded is only ever changed by
 * callers.
 */
package ru.pelraro.mrgservice.gc.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The game center's list of games, one JSON object a game (title, description, rating, avatar,
 * image, bonus_icon, registered, registered_time, last_login_time, bonus_available, bonus_title,
 * bonus_icon_start, bonus_icon_end). Bitmaps are fetched from their http or file URLs off the main
 * thread and cached; the listener then hears, on the main thread, that the position changed.
 */
public class GCDataModel {
	private static final String TAG = "GCDataModel";
	/**
	 * Shared by every model; a cached pool adds threads as needed, so several loads at once each
	 * get their own thread.
	 */
	private static final Executor loader = Executors.newCachedThreadPool();

	public interface OnPositionChangedListener {
		void onPositionChanged(int position);
	}

	private final JSONArray games;
	private final Bitmap[] avatars;
	private final Bitmap[] images;
	private final Bitmap[] bonusIcons;
	private final boolean[] completeLoaded;
	/**
	 * Bound to the main looper whatever thread builds the model, so cache writes and listener
	 * calls always run there.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private OnPositionChangedListener listener;

	/**
	 * The array sizes are fixed at games.length() here.
	 */
	public GCDataModel(JSONArray games) {
		this.games = games;
		avatars = new Bitmap[games.length()];
		images = new Bitmap[games.length()];
		bonusIcons = new Bitmap[games.length()];
		completeLoaded = new boolean[games.length()];
	}

	public void setOnPositionChangedListener(OnPositionChangedListener listener) {
		this.listener = listener;
	}

	public int getItemsCount() {
		return games.length();
	}

	/**
	 * optJSONObject gives null for an index out of range or an entry that is not an object, so
	 * every getter below throws NullPointerException there.
	 */
	private JSONObject game(int position) {
		return games.optJSONObject(position);
	}

	public String getTitle(int position) {
		// A missing field reads as "".
		return game(position).optString("title");
	}

	public String getDescription(int position) {
		return game(position).optString("description");
	}

	public float getRating(int position) {
		// A missing or non-numeric rating reads as 0.
		return (float) game(position).optDouble("rating", 0);
	}

	public boolean isRegistered(int position) {
		return game(position).optBoolean("registered");
	}

	public long getRegisteredTime(int position) {
		return game(position).optLong("registered_time");
	}

	public long getLastLoginTime(int position) {
		return game(position).optLong("last_login_time");
	}

	public boolean isBonusAvailable(int position) {
		return game(position).optBoolean("bonus_available");
	}

	public String getBonusTitle(int position) {
		return game(position).optString("bonus_title");
	}

	public boolean hasBonusIcon(int position) {
		// A missing or empty bonus_icon counts as no icon.
		return !game(position).optString("bonus_icon").isEmpty();
	}

	public int getBonusIconStartPos(int position) {
		return game(position).optInt("bonus_icon_start");
	}

	public int getBonusIconEndPos(int position) {
		return game(position).optInt("bonus_icon_end");
	}

	public Optional<Bitmap> getAvatarAtPosition(int position) {
		return Optional.ofNullable(avatars[position]);
	}

	public Optional<Bitmap> getImageAtPosition(int position) {
		return Optional.ofNullable(images[position]);
	}

	public Optional<Bitmap> getBonusIconAtPosition(int position) {
		return Optional.ofNullable(bonusIcons[position]);
	}

	public void setCompleteLoaded(int position, boolean loaded) {
		completeLoaded[position] = loaded;
	}

	public boolean isCompleteLoaded(int position) {
		return completeLoaded[position];
	}

	public void loadAvatar(int position) {
		load(avatars, position, "avatar", 1f);
	}

	public void loadImage(int position) {
		load(images, position, "image", 1f);
	}

	public void loadBonusIconAtPosition(int position, float scale) {
		load(bonusIcons, position, "bonus_icon", scale);
	}

	private void load(final Bitmap[] cache, final int position, String key, final float scale) {
		// A missing key gives "", and new URL("") throws MalformedURLException, an IOException, so
		// that case is only logged.
		final String url = game(position).optString(key);
		loader.execute(new Runnable() { public void run() {
			try (InputStream in = new URL(url).openStream()) {
				// decodeStream gives null for data it can't decode; that becomes an IOException so
				// it takes the logging path too.
				Bitmap bitmap = BitmapFactory.decodeStream(in);
				if (bitmap == null) {
					throw new IOException("not an image");
				}
				// Each side is rounded and kept at least 1, since createScaledBitmap rejects a
				// zero size: an 8x8 icon at scale 0.05 gives round(0.4) = 0, raised to 1, so 1x1.
				final Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
						Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
				mainHandler.post(new Runnable() { public void run() {
					// Written on the main thread, so readers there see null or the finished
					// bitmap; a repeated load just replaces it.
					cache[position] = scaled;
					// A load that ends before any listener is set fills the cache without
					// notifying anyone.
					if (listener != null) {
						listener.onPositionChanged(position);
					}
				}});
			} catch (IOException e) {
				// A failed load leaves its slot null and never calls the listener.
				Log.e(TAG, "Can't load " + url + ": " + e);
			}
		}});
	}
}
