package com.vellano.tm.analytics;

import android.content.Context;

import com.vellano.tm.analytics.data.DataBase;
import com.vellano.tm.analytics.helper.DBUtil;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ThreadUtil;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * Description: 数据统计SDK接口，分两种上报模式，全实时和缓存模式
 * 
 */
public class TMAnalytics {

	/*
	 * 两种上报模式，全实时和缓存模式。为私有参数，缺省是全实时，可以外部通过setPostOnRealtimeMode()切换为缓存模式，
	 * 只要将该参数设为false，即为缓存模式
	 */
	private static boolean POST_ON_REALTIME_MODE = true;// true标示全实时上报模式，false表示缓存模式。

	/**
	 * Maps pageId to its current session id, the millisecond time the session began; later events
	 * on that page are stored under this id.
	 */
	private static ConcurrentHashMap<Integer, Long> pageSession = new ConcurrentHashMap<Integer, Long>();

	/**
	 * Set on the first init call, so later calls only re-run HttpCommon.init and skip the startup
	 * upload.
	 */
	private static boolean hasPostDataOnInit = false;

	/**
	 * 
	 * Description: 初始化，整个app生命周期中仅调用一次！
	 * 
	 * 
	 * @param context
	 * @param pId
	 *            产品ID
	 * @param chId
	 *            渠道ID
	 */
	public static void init(Context context, int pId, String chId) {
		// The application context is kept so the background task holds no Activity.
		final Context ctx = context.getApplicationContext();
		HttpCommon.init(ctx, pId, chId);
		/*
		 * 保证hasPostDataOnInit在整个app中，仅执行一次
		 */
		if (!hasPostDataOnInit) {
			hasPostDataOnInit = true;
			HttpCommon.resetDevideVersion(ctx);
			/*
			 * 执行耗时任务
			 */
			ThreadUtil.executeOnSingleThreadPool(new Runnable() {

				@Override
				public void run() {
					// Uploads whatever earlier runs left cached; -1 paired with false marks this
					// as an upload not tied to one page.
					DBUtil.postData(ctx, false, -1);
					DBUtil.postCpcDataOnStart(ctx);
				}
			});
		}

	}

	/**
	 * 
	 * Description: 提交页面开始事件，为该pageId开启新的会话
	 * 
	 * 
	 * @param context
	 * @param pageId
	 *            页面ID
	 */
	public static void submitPageStartEvent(final Context context, final int pageId) {
		// Starting again on the same pageId replaces its session, so events submitted after this
		// point go to the new session.
		final long sessionId = System.currentTimeMillis();
		pageSession.put(pageId, sessionId);

		final Context ctx = context.getApplicationContext();
		// Every write goes through the one single-thread pool, so this insert runs before any
		// event for the same session submitted later.
		ThreadUtil.executeOnSingleThreadPool(new Runnable() {

			@Override
			public void run() {

				DataBase.getInstance(ctx).execSQL(DBUtil.getPageStartSql(ctx, pageId, sessionId, sessionId));
			}
		});
	}

	/**
	 * 
	 * Description: 提交页面结束事件(全实时模式下，结束的pageId上的数据会立即递交)
	 * 
	 * 
	 * @param context
	 * @param pageId
	 *            页面ID
	 */
	public static void submitPageEndEvent(final Context context, final int pageId) {
		/*
		 * 耗时任务，放置到子线程中执行
		 */
		final long sessionId = getPageSessionId(pageId);
		final Context ctx = context.getApplicationContext();
		ThreadUtil.executeOnSingleThreadPool(new Runnable() {

			@Override
			public void run() {
				// Closes the page's rows first, so a realtime upload includes the end times just
				// written.
				updateDataOnPageEnd(ctx, pageId, sessionId);
				/*
				 * 根据上报模式决定是否立即上报，true上报，false写入缓存。
				 */
				if (POST_ON_REALTIME_MODE) {
					DBUtil.postData(ctx, true, pageId);
				}
			}
		});

	}

	/**
	 * 
	 * Description: 提交请求数据的事件，稍后递交至服务端
	 * 
	 * 
	 * @param context
	 * @param pageId
	 *            页面ID
	 * @param posId
	 *            位置ID
	 * @param resId
	 *            资源ID
	 * @param resType
	 *            资源类型
	 */
	public static void submitRequestEvent(final Context context, final int pageId, final int posId, final int resId,
			final int resType) {
		final Context ctx = context.getApplicationContext();
		// sourceId 0 marks a local resource.
		submitRequestEvent(ctx, pageId, posId, resId, resType, 0);
	}

	/**
	 * 
	 * Description:提交请求数据的事件，稍后递交至服务端
	 * 
	 * 
	 * @param context
	 * @param pageId
	 *            页面ID
	 * @param posId
	 *            位置ID
	 * @param resId
	 *            资源ID
	 * @param resType
	 *            资源类型
	 * @param sourceId
	 *            0为本地，其他为服务端ID
	 */
	public static void submitRequestEvent(final Context context, final int pageId, final int posId, final int resId,
			final int resType, final int sourceId) {
		// The session is taken on the calling thread, so the event belongs to whichever session
		// was current when it was submitted, even if a new start arrives before the task runs.
		final long sessionId = getPageSessionId(pageId);
		final Context ctx = context.getApplicationContext();
		ThreadUtil.executeOnSingleThreadPool(new Runnable() {

			@Override
			public void run() {

				DataBase.getInstance(ctx).execSQL(
						DBUtil.getInsertRequestEventSql(pageId, posId, resId, resType, sessionId, sourceId));
			}
		});
	}

	/**
	 * 
	 * Description: 提交数据填充完毕的事件，稍后递交至服务端
	 * 
	 * 
	 * @param context
	 * @param pageId
	 *            页面ID
	 * @param posId
	 *            位置ID
	 * @param resId
	 *            资源ID
	 * @param resType
	 *            资源类型
	 */
	public static void submitDataFillEvent(final Context context, final int pageId, final int posId, final int resId,
			final int resType) {
		final Context ctx = context.getApplicationContext();
		submitDataFillEvent(ctx, pageId, posId, resId, resType, 0);
	}

	/**
	 * 
	 * Description: 提交数据填充完毕的事件，稍后递交至服务端
	 * 
	 * 
	 * @param context
	 * @param pageId
	 *            页面ID
	 * @param posId
	 *            位置ID
	 * @param resId
	 *            资源ID
	 * @param resType
	 *            资源类型
	 * @param sourceId
	 *            0为本地，其他为服务端ID
	 */
	public static void submitDataFillEvent(final Context context, final int pageId, final int posId, final int resId,
			final int resType, final int sourceId) {
		final long sessionId = getPageSessionId(pageId);
		final Context ctx = context.getApplicationContext();
		ThreadUtil.executeOnSingleThreadPool(new Runnable() {

			@Override
			public void run() {
				// One row per page, position, resource, type and session: update it if present,
				// otherwise insert it.
				int count = DataBase.getInstance(ctx).update(
						"events",
						DBUtil.getDataFillEventValues(sourceId),
						DBUtil.getUpdateDataFillEventWhereSql(pageId, posId, resId, resType, sessionId),
						null);
				// update returns -1 on error and 0 when no row matched; both fall through to an
				// insert.
				if (count <= 0) {
					DataBase.getInstance(ctx).execSQL(
							DBUtil.getInsertDataFillEventSql(pageId, posId, resId, resType, sessionId,
									sourceId));
				}
			}
		});
	}

	/**
	 * 
	 * Description: 提交视图展示的事件，稍后递交至服务端
	 * 
	 * 
	 * @param context
	 * @param pageId
	 *            页面ID
	 * @param posId
	 *            位置ID
	 * @param resId
	 *            资源ID
	 * @param resType
	 *            资源类型
	 */
	public static void submitShowEvent(final Context context, final int pageId, final int posId, final int resId,
			final int resType) {
		final Context ctx = context.getApplicationContext();
		submitShowEvent(ctx, pageId, posId, resId, resType, 0);
	}

	/**
	 * 
	 * Description: 提交视图展示的事件，稍后递交至服务端
	 * 
	 * 
	 * @param context
	 * @param pageId
	 *            页面ID
	 * @param posId
	 *            位置ID
	 * @param resId
	 *            资源ID
	 * @param resType
	 *            资源类型
	 * @param sourceId
	 *            0为本地，其他为服务端ID
	 */
	public static void submitShowEvent(final Context context, final int pageId, final int posId, final int resId,
			final int resType, final int sourceId) {
		final long sessionId = getPageSessionId(pageId);
		// Taken at call time, so queue delay on the worker thread does not shift the recorded
		// time.
		final long currentTimeMillis = System.currentTimeMillis();
		final Context ctx = context.getApplicationContext();
		ThreadUtil.executeOnSingleThreadPool(new Runnable() {

			@Override
			public void run() {
				// Show and click share one match clause, so a click after a show on the same item
				// updates that row rather than adding one.
				int count = DataBase.getInstance(ctx).update(
						"events",
						DBUtil.getShowEventValues(currentTimeMillis),
						DBUtil.getUpdateShowOrClickEventWhereSql(pageId, posId, resId, resType, sessionId),
						null);
				if (count <= 0) {
					DataBase.getInstance(ctx).execSQL(
							DBUtil.getInsertShowEventSql(pageId, posId, resId, resType, sessionId,
									sourceId, currentTimeMillis));
				}
			}
		});
	}

	/**
	 * 
	 * Description: 提交点击事件
	 * 
	 * 
	 * @param context
	 * @param pageId
	 *            页面ID
	 * @param posId
	 *            位置ID
	 * @param resId
	 *            资源ID
	 * @param resType
	 *            资源类型
	 */
	public static void submitClickEvent(final Context context, final int pageId, final int posId, final int resId,
			final int resType) {
		final Context ctx = context.getApplicationContext();
		submitClickEvent(ctx, pageId, posId, resId, resType, 0);
	}

	/**
	 * 
	 * Description: 提交点击事件
	 * 
	 * 
	 * @param context
	 * @param pageId
	 *            页面ID
	 * @param posId
	 *            位置ID
	 * @param resId
	 *            资源ID
	 * @param resType
	 *            资源类型
	 * @param sourceId
	 *            0为本地，其他为服务端ID
	 */
	public static void submitClickEvent(final Context context, final int pageId, final int posId, final int resId,
			final int resType, final int sourceId) {
		final long sessionId = getPageSessionId(pageId);
		final long currentTimeMillis = System.currentTimeMillis();
		final Context ctx = context.getApplicationContext();
		ThreadUtil.executeOnSingleThreadPool(new Runnable() {

			@Override
			public void run() {
				// If no show row exists yet, the click creates the row itself.
				int count = DataBase.getInstance(ctx).update(
						"events",
						DBUtil.getClickEventValues(currentTimeMillis),
						DBUtil.getUpdateShowOrClickEventWhereSql(pageId, posId, resId, resType, sessionId),
						null);
				if (count <= 0) {
					DataBase.getInstance(ctx).execSQL(
							DBUtil.getInsertClickEventSql(pageId, posId, resId, resType, sessionId,
									sourceId, currentTimeMillis));
				}
			}
		});
	}

	/**
	 * Runs on the worker thread for the session that was current when the end event was submitted,
	 * even if the page has started again since.
	 */
	private static void updateDataOnPageEnd(Context context, int pageId, long sessionId) {

		/*
		 * 为保证当前page的所有视图都结束，这里进行对应的展示事件更新
		 */
		final long currentTimeMillis = System.currentTimeMillis();
		final Context ctx = context.getApplicationContext();

		DataBase.getInstance(ctx).execSQL(DBUtil.getPageEndSql(pageId, sessionId, currentTimeMillis));

	}

	/**
	 * Does not touch pageSession; the CPC click goes straight to DBUtil on the worker thread.
	 */
	public static void submitCpcClickEvent(final Context context, final int posId, final int resId,
			final int resType, final int sourceId) {
		final Context ctx = context.getApplicationContext();
		ThreadUtil.executeOnSingleThreadPool(new Runnable() {

			@Override
			public void run() {

				DBUtil.postCpcDataOnRealTime(ctx, posId, resId, resType, sourceId);

			}
		});

	}

	/**
	 * An event for a page with no start gets a session created at the time of that first lookup; a
	 * later start replaces it.
	 */
	private static long getPageSessionId(int pageId) {
		// The check and put are separate steps, so two threads calling this together for a new
		// pageId can each store a time, and the later put wins.
		if (!pageSession.containsKey(pageId)) {
			pageSession.put(pageId, System.currentTimeMillis());
		}

		return pageSession.get(pageId);
	}

	/**
	 * 
	 * Description:上报模式切换函数 , true为全实时上报模式，false为缓存模式
	 * 
	 * @param value
	 */
	public static void setPostOnRealtimeMode(boolean value) {
		POST_ON_REALTIME_MODE = value;
	}

}
