package ru.pelraro.mrgservice.gc.utils;

import android.content.res.Resources;

import ru.pelraro.mrgservice.R;

public class GCStringUtils {

	/**
	 * Formats the time since {@code time} (seconds since the epoch) in its largest whole unit,
	 * e.g. "2 days"; with {@code ago} true it reads as a past moment, e.g. "3 hours ago".
	 */
	public static String formatRegisterTime(long time, boolean ago, Resources resources) {
		long minutes = Math.max(0, System.currentTimeMillis() / 1000 - time) / 60;
		String text;
		if (minutes >= 24 * 60) {
			text = quantity(resources, R.plurals.days, minutes / (24 * 60));
		} else if (minutes >= 60) {
			text = quantity(resources, R.plurals.hours, minutes / 60);
		} else {
			text = quantity(resources, R.plurals.minutes, minutes);
		}
		return ago ? resources.getString(R.string.time_ago, text) : text;
	}

	private static String quantity(Resources resources, int id, long count) {
		return resources.getQuantityString(id, (int) count, count);
	}
}
