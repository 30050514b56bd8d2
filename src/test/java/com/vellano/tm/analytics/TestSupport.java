package com.vellano.tm.analytics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.felink.sdk.common.ThreadUtil;
import com.vellano.tm.analytics.data.DataBase;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Helpers shared by the tests: the device's network, the worker thread and the stored rows. */
final class TestSupport {

	/** Gives the device a connected network of this type (ConnectivityManager.TYPE_*), or none for null. */
	static void network(Context context, Integer type) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network leaves the device offline.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Waits until the worker thread has run every task submitted before this call. */
	static void drain() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// With one worker running tasks in order, this runs only after every earlier task; the
		// timeout fails the test rather than hanging it.
		ThreadUtil.executeOnSingleThreadPool(done::countDown);
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	/** The rows of table whose column equals value, in insertion order. */
	static List<ContentValues> rows(Context context, String table, String column, long value) throws InterruptedException {
		// Drains first so queued writes are in the table.
		drain();
		List<ContentValues> rows = new ArrayList<ContentValues>();
		Cursor cursor = DataBase.getInstance(context).query("select * from " + table + " order by _id");
		while (cursor.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(cursor, row);
			// A row with null in column throws here when the Long is unboxed.
			if (row.getAsLong(column) == value) {
				rows.add(row);
			}
		}
		cursor.close();
		return rows;
	}
}
