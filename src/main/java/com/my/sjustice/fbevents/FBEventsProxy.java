/*
 * Forwards analytics events and purchases to the Facebook SDK through one shared AppEventsLogger.
 * Init must run first: it creates the logger from the given context and turns on SDK debug
 * logging. Until then every logging method only writes an error to the Android log and drops the
 * event. GetBundle gives callers an empty Bundle to fill with event parameters.
 */
package com.my.sjustice.fbevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.math.BigDecimal;
import java.util.Currency;

public class FBEventsProxy {
	private static String TAG = "FBEventsProxy";
	
	private static AppEventsLogger mLogger;
	
	public static void Init(Context appContext) {
		mLogger = AppEventsLogger.newLogger(appContext);
		FacebookSdk.setIsDebugEnabled(true);
	}
	
	public static Bundle GetBundle() {
		return new Bundle();
	}
	
	public static void LogEvent(String event, Bundle parameters) {
		if(mLogger != null) {
			Log.i(TAG, "LogEvent " + event);
			// A null Bundle selects the overload without parameters, so callers may pass null
			// instead of an empty Bundle.
			if(parameters != null)
				mLogger.logEvent(event, parameters);
			else
				mLogger.logEvent(event);
		} else {
			Log.e(TAG, "No AppEventsLogger in LogEvent");
		}
	}
	
	public static void LogEventWithValue(String event, Bundle parameters, double value) {
		if(mLogger != null) {
			Log.i(TAG, "LogEvent " + event);
			if(parameters != null)
				mLogger.logEvent(event, value, parameters);
			else
				mLogger.logEvent(event, value);
		} else {
			Log.e(TAG, "No AppEventsLogger in LogEventWithValue");
		}
	}
	
	public static void LogPurchase(double amount, String currency) {
		if(mLogger != null) {
			Log.i(TAG, "LogPurchase value = " + amount + " currencyCode = " + currency);
			// Currency.getInstance needs an ISO 4217 code such as "USD"; an unknown code throws
			// IllegalArgumentException, which is not caught here.
			mLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency));
		} else {
			Log.e(TAG, "No AppEventsLogger in LogPurchase");
		}
	}
	
	public static void LogPurchaseWithParameters(double amount, String currency, Bundle parameters) {
		if(mLogger != null) {
			Log.i(TAG, "LogPurchase value = " + amount + " currencyCode = " + currency);
			mLogger.logPurchase(BigDecimal.valueOf(amount), Currency.getInstance(currency), parameters);
		} else {
			Log.e(TAG, "No AppEventsLogger in LogPurchaseWithParameters");
		}
	}
}
