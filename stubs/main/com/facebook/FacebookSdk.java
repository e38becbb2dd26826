package com.facebook;

/**
 * Stand-in for the Facebook SDK (an ad-measurement service, not rebuilt here): it only keeps the
 * debug flag that AppEventsLogger reads.
 */
public final class FacebookSdk {
	private static volatile boolean isDebugEnabled;

	public static void setIsDebugEnabled(boolean enabled) {
		isDebugEnabled = enabled;
	}

	public static boolean isDebugEnabled() {
		return isDebugEnabled;
	}
}
