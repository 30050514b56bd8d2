/*
 * Checks, with no connected network, the rows TMAnalytics writes to the events table for a page
 * session: one page row with resId 0 and one row per resource. Later events for a resource update
 * its open row, and an event inserts a row of its own when no open row fits. TestSupport.rows
 * drains the single worker thread first, so every submitted event has been applied before the
 * assertions read.
 */
package com.vellano.tm.analytics;

import static com.vellano.tm.analytics.TestSupport.network;
import static com.vellano.tm.analytics.TestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.felink.sdk.common.ThreadUtil;
import com.vellano.tm.analytics.helper.DBUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The rows that a page session and its resource events leave in the events table, with no network. */
@RunWith(RobolectricTestRunner.class)
public class EventRowsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * With no connected network the rows stay in the table after page end, so the assertions below
	 * can read them.
	 */
	@Before
	public void noNetwork() {
		network(app, null);
	}

	@Test
	public void eventsOfOneResourceUpdateItsRowThroughTheSession() throws Exception {
		int page = 101;
		TMAnalytics.submitPageStartEvent(app, page);
		// The same 1, 7 and 3 recur in each later call for this resource, so each call finds and
		// updates this row rather than adding one.
		TMAnalytics.submitRequestEvent(app, page, 1, 7, 3);
		List<ContentValues> rows = rows(app, "events", "pageId", page);
		assertEquals(2, rows.size());
		ContentValues pageRow = rows.get(0);
		assertEquals(0, (int) pageRow.getAsInteger("resId"));
		assertEquals(5, (int) pageRow.getAsInteger("netMode"));
		// The page row's sessionId is the time its session started, so later show times are
		// compared against it.
		assertEquals(pageRow.getAsLong("sessionId"), pageRow.getAsLong("startShowTime"));
		assertEquals(DBUtil.TYPE_REQUEST, (int) rows.get(1).getAsInteger("type"));
		assertEquals(pageRow.getAsLong("sessionId"), rows.get(1).getAsLong("sessionId"));

		TMAnalytics.submitDataFillEvent(app, page, 1, 7, 3, 4);
		ContentValues resource = rows(app, "events", "pageId", page).get(1);
		assertEquals(DBUtil.TYPE_DATA_FILL, (int) resource.getAsInteger("type"));
		assertEquals(4, (int) resource.getAsInteger("sourceId"));

		TMAnalytics.submitShowEvent(app, page, 1, 7, 3);
		resource = rows(app, "events", "pageId", page).get(1);
		assertEquals(DBUtil.TYPE_SHOW, (int) resource.getAsInteger("type"));
		long shown = resource.getAsLong("startShowTime");
		assertTrue(shown >= pageRow.getAsLong("sessionId"));

		// The click keeps the show's start time, and page end then stamps endShowTime on both the
		// resource row and the page row while the count stays at two.
		TMAnalytics.submitClickEvent(app, page, 1, 7, 3);
		TMAnalytics.submitPageEndEvent(app, page);
		rows = rows(app, "events", "pageId", page);
		assertEquals(2, rows.size());
		assertEquals(DBUtil.TYPE_CLICK, (int) rows.get(1).getAsInteger("type"));
		assertEquals(shown, (long) rows.get(1).getAsLong("startShowTime"));
		assertTrue(rows.get(1).getAsLong("endShowTime") >= shown);
		assertTrue(rows.get(0).getAsLong("endShowTime") >= rows.get(0).getAsLong("startShowTime"));
	}

	@Test
	public void eventsWithNoOpenRowInsertTheirOwnAndPageEndKeepsClosedTimes() throws Exception {
		int page = 102;
		TMAnalytics.submitPageStartEvent(app, page);
		// With no request before it, the data fill inserts its own row; the click on resource 9
		// also inserts one, whose start time is the session start since no show came first.
		TMAnalytics.submitDataFillEvent(app, page, 1, 8, 3);
		TMAnalytics.submitClickEvent(app, page, 2, 9, 3);
		TMAnalytics.submitShowEvent(app, page, 3, 10, 3);
		// A second click on the same resource adds a fifth row rather than updating the first
		// click's row, whose end time is already set.
		TMAnalytics.submitClickEvent(app, page, 2, 9, 3);
		List<ContentValues> rows = rows(app, "events", "pageId", page);
		assertEquals(5, rows.size());
		long session = rows.get(0).getAsLong("sessionId");
		assertEquals(DBUtil.TYPE_DATA_FILL, (int) rows.get(1).getAsInteger("type"));
		ContentValues click = rows.get(2);
		assertEquals(DBUtil.TYPE_CLICK, (int) click.getAsInteger("type"));
		assertEquals(9, (int) click.getAsInteger("resId"));
		assertEquals(session, (long) click.getAsLong("startShowTime"));
		assertEquals(DBUtil.TYPE_SHOW, (int) rows.get(3).getAsInteger("type"));
		assertEquals(DBUtil.TYPE_CLICK, (int) rows.get(4).getAsInteger("type"));

		// The pause puts page end's time strictly after the click rows' end times, which the
		// assertion below needs.
		Thread.sleep(5);
		TMAnalytics.submitPageEndEvent(app, page);
		rows = rows(app, "events", "pageId", page);
		// Page end leaves the click row's earlier end time as it was, but gives the open data fill
		// and show rows the page row's end time.
		assertEquals(click.getAsLong("endShowTime"), rows.get(2).getAsLong("endShowTime"));
		long end = rows.get(0).getAsLong("endShowTime");
		assertTrue(end > click.getAsLong("endShowTime"));
		assertEquals(end, (long) rows.get(1).getAsLong("endShowTime"));
		assertEquals(end, (long) rows.get(3).getAsLong("endShowTime"));
	}

	@Test
	public void pageEndClosesTheEndedSessionWhenThePageStartsAgainBeforeItRuns() throws Exception {
		int page = 103;
		// The latch keeps the single worker busy, so the start, end and second start all queue
		// behind it and run only after countDown.
		CountDownLatch hold = new CountDownLatch(1);
		ThreadUtil.executeOnSingleThreadPool(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		TMAnalytics.submitPageStartEvent(app, page);
		TMAnalytics.submitPageEndEvent(app, page);
		Thread.sleep(5);
		TMAnalytics.submitPageStartEvent(app, page);
		hold.countDown();
		List<ContentValues> rows = rows(app, "events", "pageId", page);
		assertEquals(2, rows.size());
		// The ended session's row is closed while the new one still holds -1, so page end closed
		// the session it was submitted in, not the page's latest one.
		assertTrue(rows.get(0).getAsLong("endShowTime") > 0);
		assertEquals(-1, (long) rows.get(1).getAsLong("endShowTime"));
	}
}
