/*
 * Checks when TMAnalytics and DBUtil upload to a local CollectorServer. The server checks each
 * request's Sign against DBUtil.REQUEST_KEY, registers devices and keeps the items of uploads from
 * terminal IDs it issued. Each test starts online over Wi-Fi and varies the network, the stored
 * terminal ID, the realtime mode or the collector itself. It then compares what the collector
 * received with the rows left in the events and events_cpc tables, and both reads drain the worker
 * thread first.
 */
package com.vellano.tm.analytics;

import static com.vellano.tm.analytics.TestSupport.drain;
import static com.vellano.tm.analytics.TestSupport.network;
import static com.vellano.tm.analytics.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;

import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ThreadUtil;
import com.vellano.tm.analytics.helper.DBUtil;

import collector.CollectorServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Uploads, against the collector stand-in reached through the JVM's proxy settings. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A new server on a new free port for each test; the setup points the proxy at it.
	 */
	private CollectorServer collector;

	@Before
	public void startCollector() throws Exception {
		collector = new CollectorServer(DBUtil.REQUEST_KEY);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(collector.getPort()));
		network(app, ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void stopCollector() {
		collector.stop();
		// Clearing the proxy keeps later tests from sending to this stopped server's port.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** The collector's items for page pId, each as the list of its "con" entries. */
	private List<JSONArray> received(int pId) throws Exception {
		// Draining first lets every queued upload reach the collector; an item with no "con" array
		// adds null to the list.
		drain();
		List<JSONArray> found = new ArrayList<JSONArray>();
		for (JSONObject item : collector.getItems()) {
			if (item.getInt("pId") == pId) {
				found.add(item.optJSONArray("con"));
			}
		}
		return found;
	}

	/** The collector's CPC items (pId 0) for resId. */
	private int receivedCpc(int resId) throws Exception {
		int count = 0;
		for (JSONArray con : received(0)) {
			// CPC items carry pId 0, and an item counts when its first entry has this resId.
			count += con.getJSONObject(0).getInt("resId") == resId ? 1 : 0;
		}
		return count;
	}

	private void showPage(int page, int resId) {
		TMAnalytics.submitPageStartEvent(app, page);
		TMAnalytics.submitShowEvent(app, page, 1, resId, 2);
		TMAnalytics.submitPageEndEvent(app, page);
	}

	@Test
	public void initUploadsCachedEventsAndResendsCachedCpcClicks() throws Exception {
		// Offline, the page and the CPC click are stored rather than sent.
		network(app, null);
		showPage(201, 21);
		TMAnalytics.submitCpcClickEvent(app, 3, 22, 2, 0);
		assertEquals(1, rows(app, "events_cpc", "resId", 22).size());

		network(app, ConnectivityManager.TYPE_WIFI);
		// init registers the device with Pid 42 and channel ch9, uploads the stored page and
		// resends the stored CPC click, after which neither table holds these rows.
		TMAnalytics.init(app, 42, "ch9");
		List<JSONArray> page = received(201);
		assertEquals(1, page.size());
		assertEquals(21, page.get(0).getJSONObject(0).getInt("resId"));
		assertEquals(1, receivedCpc(22));
		assertEquals(42, collector.getRegistrations().get(0).getInt("Pid"));
		assertEquals("ch9", collector.getRegistrations().get(0).getString("Channel"));
		assertTrue(rows(app, "events", "pageId", 201).isEmpty());
		assertTrue(rows(app, "events_cpc", "resId", 22).isEmpty());
	}

	@Test
	public void realtimePageEndSendsThePageWithItsEntriesAndEmptiesItsRows() throws Exception {
		int page = 202;
		TMAnalytics.submitPageStartEvent(app, page);
		TMAnalytics.submitRequestEvent(app, page, 1, 31, 4);
		TMAnalytics.submitDataFillEvent(app, page, 1, 31, 4);
		TMAnalytics.submitShowEvent(app, page, 1, 31, 4);
		TMAnalytics.submitClickEvent(app, page, 2, 32, 4, 6);
		TMAnalytics.submitPageEndEvent(app, page);

		List<JSONArray> sent = received(page);
		assertEquals(1, sent.size());
		JSONArray con = sent.get(0);
		// Two entries, not five: the request and fill went into resource 31's shown row, and the
		// page row itself is not sent as an entry.
		assertEquals(2, con.length());
		assertEquals(31, con.getJSONObject(0).getInt("resId"));
		assertEquals(DBUtil.TYPE_SHOW, con.getJSONObject(0).getInt("type"));
		assertEquals(1, con.getJSONObject(0).getInt("psId"));
		assertEquals(32, con.getJSONObject(1).getInt("resId"));
		assertEquals(DBUtil.TYPE_CLICK, con.getJSONObject(1).getInt("type"));
		// Page entries use the key SourceID, while the CPC item below uses sourceId.
		assertEquals(6, con.getJSONObject(1).getInt("SourceID"));
		assertEquals(10, collector.getItems().get(0).getInt("netMode"));
		assertTrue(rows(app, "events", "pageId", page).isEmpty());
	}

	@Test
	public void cpcClickIsSentAtOnce() throws Exception {
		TMAnalytics.submitCpcClickEvent(app, 4, 41, 2, 7);
		assertEquals(1, receivedCpc(41));
		assertEquals(7, received(0).get(0).getJSONObject(0).getInt("sourceId"));
		assertTrue(rows(app, "events_cpc", "resId", 41).isEmpty());
	}

	@Test
	public void cpcClickWithNoNetworkOrRefusedIsKeptAndResentOnStart() throws Exception {
		network(app, null);
		TMAnalytics.submitCpcClickEvent(app, 4, 51, 2, 0);
		assertEquals(1, rows(app, "events_cpc", "resId", 51).size());
		network(app, ConnectivityManager.TYPE_WIFI);
		// The collector never issued this ID, so it answers 403 and the click stays in events_cpc.
		HttpCommon.setTerminalID(app, "never-given");
		TMAnalytics.submitCpcClickEvent(app, 4, 52, 2, 0);
		assertEquals(1, rows(app, "events_cpc", "resId", 52).size());
		assertTrue(collector.getItems().isEmpty());

		// A refused start keeps them too; once the device registers again they go up and the table empties.
		ThreadUtil.executeOnSingleThreadPool(() -> DBUtil.postCpcDataOnStart(app));
		// rows drains the worker, so the resend above has already run and been refused.
		assertEquals(1, rows(app, "events_cpc", "resId", 52).size());
		// An empty ID counts as none, so the next upload registers first and gets an ID the
		// collector accepts.
		HttpCommon.setTerminalID(app, "");
		ThreadUtil.executeOnSingleThreadPool(() -> DBUtil.postCpcDataOnStart(app));
		assertEquals(1, receivedCpc(51));
		assertEquals(1, receivedCpc(52));
		assertTrue(rows(app, "events_cpc", "resId", 51).isEmpty());
		assertTrue(rows(app, "events_cpc", "resId", 52).isEmpty());
	}

	@Test
	public void cacheModeKeepsThePageUntilTheStartupUpload() throws Exception {
		// Realtime mode is static state, so the finally block restores it for the other tests.
		TMAnalytics.setPostOnRealtimeMode(false);
		try {
			showPage(205, 55);
			assertTrue(received(205).isEmpty());
			assertTrue(rows(app, "events", "pageId", 205).get(0).getAsLong("endShowTime") > 0);
		} finally {
			TMAnalytics.setPostOnRealtimeMode(true);
		}
		// Runs on the worker like the SDK's own uploads, so received below waits for it.
		ThreadUtil.executeOnSingleThreadPool(() -> DBUtil.postData(app, false, -1));
		assertEquals(55, received(205).get(0).getJSONObject(0).getInt("resId"));
		assertTrue(rows(app, "events", "pageId", 205).isEmpty());
	}

	@Test
	public void firstUploadRegistersTheDeviceOnceAndLaterUploadsReuseTheId() throws Exception {
		showPage(206, 61);
		showPage(206, 62);
		assertEquals(2, received(206).size());
		// Only the first upload registers; the second reuses the stored terminal ID.
		assertEquals(1, collector.getRegistrations().size());
		assertFalse(HttpCommon.getTerminalID(app).isEmpty());
	}

	@Test
	public void withNoCollectorOrARefusalNothingIsSentAndThePageStays() throws Exception {
		HttpCommon.setTerminalID(app, "never-given");
		showPage(207, 71);
		assertTrue(received(207).isEmpty());
		// The refused upload leaves both the page row and the shown row of the session.
		assertEquals(2, rows(app, "events", "pageId", 207).size());

		HttpCommon.setTerminalID(app, "");
		// With the collector stopped, registration gets no answer, so the ID stays empty and the
		// second session's rows are added to the first's.
		collector.stop();
		showPage(207, 72);
		assertEquals(4, rows(app, "events", "pageId", 207).size());
		assertEquals("", HttpCommon.getTerminalID(app));
	}

	@Test
	public void pauseUploadOverMobileWithNoShowSendsNothing() throws Exception {
		// Over a mobile network, a session with no show uploads nothing and does not register the
		// device.
		network(app, ConnectivityManager.TYPE_MOBILE);
		TMAnalytics.submitPageStartEvent(app, 208);
		TMAnalytics.submitRequestEvent(app, 208, 1, 81, 2);
		TMAnalytics.submitPageEndEvent(app, 208);
		assertTrue(received(208).isEmpty());
		assertTrue(collector.getRegistrations().isEmpty());
		assertEquals(2, rows(app, "events", "pageId", 208).size());

		TMAnalytics.submitPageStartEvent(app, 208);
		TMAnalytics.submitShowEvent(app, 208, 1, 82, 2);
		TMAnalytics.submitPageEndEvent(app, 208);
		assertFalse(received(208).isEmpty());
		// The shown session's upload also takes the earlier, unsent session's rows out of the
		// table.
		assertTrue(rows(app, "events", "pageId", 208).isEmpty());
	}
}
