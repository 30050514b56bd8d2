/*
 * Drives the SDK as an app would, against a local CollectorServer that checks each request's Sign
 * with DBUtil.REQUEST_KEY. The run makes one init call, then one page session with two resources,
 * each requested, filled and shown, a click on the second, page end and a CPC click, and finally
 * prints what the collector registered and received.
 */
package com.vellano.tm.analytics;

import android.app.Application;
import android.net.ConnectivityManager;

import com.vellano.tm.analytics.helper.DBUtil;

import collector.CollectorServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK as an app uses it, against the collector stand-in: run with `mvn -q test -Dtest=Example`.
 * Prints the items the collector received.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		CollectorServer collector = new CollectorServer(DBUtil.REQUEST_KEY);
		// Routes the SDK's HTTP through a proxy at the collector's port, so its requests reach the
		// local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(collector.getPort()));
		Application app = RuntimeEnvironment.getApplication();
		TestSupport.network(app, ConnectivityManager.TYPE_WIFI);

		TMAnalytics.init(app, 1001, "demo");
		int pageId = 1;
		TMAnalytics.submitPageStartEvent(app, pageId);
		for (int resId = 10; resId <= 11; resId++) {
			TMAnalytics.submitRequestEvent(app, pageId, resId - 9, resId, 1);
			TMAnalytics.submitDataFillEvent(app, pageId, resId - 9, resId, 1);
			TMAnalytics.submitShowEvent(app, pageId, resId - 9, resId, 1);
		}
		TMAnalytics.submitClickEvent(app, pageId, 2, 11, 1);
		TMAnalytics.submitPageEndEvent(app, pageId);
		TMAnalytics.submitCpcClickEvent(app, 3, 20, 1, 0);

		// Waits for the worker thread to finish the uploads before the collector's lists are read.
		TestSupport.drain();
		System.out.println("registrations: " + collector.getRegistrations());
		for (JSONObject item : collector.getItems()) {
			System.out.println("item: " + item);
		}
		collector.stop();
	}
}
