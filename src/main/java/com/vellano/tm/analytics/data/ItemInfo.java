/*
 * Plain row holder whose public fields mirror the columns of the events table plus a time field,
 * with no behavior of its own.
 */
package com.vellano.tm.analytics.data;

/**
 * SQL查询结果映射类
 * 
 * 
 */
public class ItemInfo {
	public long id;
	public int pageId;
	public int posId;
	public int resId;
	public int sourceId;
	public int netMode;

	public long startShowTime;// 开始时间
	public long endShowTime;// 结束显示时间

	public int resType;
	public int type;

	public long sessionId;// page会话ID，也可以说是进入该页面的时间戳，用以唯一区分同一页面不同的打开时间。同一会话ID下不能有相同Item
	public long time;

}
