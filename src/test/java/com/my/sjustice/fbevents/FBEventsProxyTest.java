/*
 * Checks FBEventsProxy against the AppEventsLogger stub by reading Robolectric's captured log.
 * With no logger, each call writes only its own error under the FBEventsProxy tag. After Init,
 * each call reaches the stub, which writes one "event=" line per call under AppEvents.
 */
package com.my.sjustice.fbevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FBEventsProxyTest {

	private static List<String> messages(String tag) {
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			out.add(item.msg);
		}
		return out;
	}

	@Test
	public void beforeInitEveryLogWritesItsErrorAndSendsNothing() {
		// Clears the static logger so this test doesn't depend on whether another test ran Init
		// first.
		ReflectionHelpers.setStaticField(FBEventsProxy.class, "mLogger", null);
		FBEventsProxy.LogEvent("a", null);
		FBEventsProxy.LogEventWithValue("b", null, 1);
		FBEventsProxy.LogPurchase(1, "USD");
		FBEventsProxy.LogPurchaseWithParameters(1, "USD", null);
		assertEquals(List.of("No AppEventsLogger in LogEvent", "No AppEventsLogger in LogEventWithValue",
				"No AppEventsLogger in LogPurchase", "No AppEventsLogger in LogPurchaseWithParameters"), messages("FBEventsProxy"));
		assertEquals(List.of(), messages("AppEvents"));
	}

	@Test
	public void afterInitEventsReachTheLoggerWithValuesAndParameters() {
		FBEventsProxy.Init(RuntimeEnvironment.getApplication());
		Bundle parameters = FBEventsProxy.GetBundle();
		parameters.putString("level", "7");
		FBEventsProxy.LogEvent("start", null);
		FBEventsProxy.LogEvent("win", parameters);
		FBEventsProxy.LogEventWithValue("score", null, 42.5);
		// The int 3 widens to a double, hence "value=3.0" below.
		FBEventsProxy.LogEventWithValue("score", parameters, 3);
		FBEventsProxy.LogPurchase(9.99, "USD");
		FBEventsProxy.LogPurchaseWithParameters(0.1, "EUR", parameters);
		// The stub writes these lines only while FacebookSdk debug is on and logs nothing
		// otherwise.
		assertEquals(List.of("event=start", "event=win level=7", "event=score value=42.5", "event=score value=3.0 level=7",
				"event=fb_mobile_purchase amount=9.99 currency=USD",
				"event=fb_mobile_purchase amount=0.1 currency=EUR level=7"), messages("AppEvents"));
		// An unknown currency code is expected to throw IllegalArgumentException rather than be
		// logged.
		assertThrows(IllegalArgumentException.class, () -> FBEventsProxy.LogPurchase(1, "dollars"));
	}
}
