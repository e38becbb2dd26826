package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for Facebook's App Events logger (an ad-measurement service, not rebuilt here). It sends
 * nothing anywhere: with debug on, each event is written to logcat under the tag "AppEvents" as
 * the service would take it, with its name, value or amount and currency, and every parameter.
 */
public class AppEventsLogger {
	private static final String TAG = "AppEvents";

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		log(eventName, "", null);
	}

	public void logEvent(String eventName, Bundle parameters) {
		log(eventName, "", parameters);
	}

	public void logEvent(String eventName, double valueToSum) {
		log(eventName, " value=" + valueToSum, null);
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		log(eventName, " value=" + valueToSum, parameters);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
		logPurchase(purchaseAmount, currency, null);
	}

	public void logPurchase(BigDecimal purchaseAmount, Currency currency, Bundle parameters) {
		log("fb_mobile_purchase", " amount=" + purchaseAmount.toPlainString() + " currency=" + currency.getCurrencyCode(), parameters);
	}

	private void log(String eventName, String value, Bundle parameters) {
		if(!FacebookSdk.isDebugEnabled()) {
			return;
		}
		StringBuilder line = new StringBuilder("event=").append(eventName).append(value);
		if(parameters != null) {
			for(String key : parameters.keySet()) {
				line.append(' ').append(key).append('=').append(parameters.get(key));
			}
		}
		Log.d(TAG, line.toString());
	}
}
