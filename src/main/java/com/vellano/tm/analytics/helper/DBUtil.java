/*
 * Records page and ad events in a local SQLite store and uploads them as JSON to a collector. The
 * SQL builders and ContentValues factories shape rows in the events table, keyed by page,
 * position, resource, resource type and session. postData later reads those rows, groups them per
 * session, posts them and deletes what matched. Real-time clicks go through postCpcDataOnRealTime
 * and fall back to the events_cpc table, which postCpcDataOnStart drains. Each stat upload first
 * makes sure a terminal ID is stored through checkTerminalID, then signs its parameters with
 * addGlobalRequestValue.
 */
package com.vellano.tm.analytics.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.vellano.tm.analytics.data.DataBase;
import com.vellano.tm.analytics.data.ItemInfo;
import com.felink.sdk.common.CommonUtil;
import com.felink.sdk.common.DigestUtil;
import com.felink.sdk.common.HttpCommon;
import com.felink.sdk.common.ServerResultHeader;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBUtil {
	public static String SupPhone = null; 	//手机型号
	public static String SupFirm = null;	//操作系统版本
	public static final String MT = "4";//手机平台
	public static String IMEI = null;//IMEI
	public static String IMSI = null;//IMSI
	public static String CUID = null;
	/**
	 * Filled lazily by getJSONObjectStr from the URL-encoded CUID and then reused for the rest of
	 * the process.
	 */
	public static String DUID = null;// 用户唯一标识编码,暂定为CUID
	public static String DivideVersion;// 客户端版本编号(当前apk版本号)
	/**
	 * Overwritten with "10" or "30" on every addGlobalRequestValue call, so it holds the mode of
	 * the most recent request.
	 */
	public static String NetMode = "0"; // 网络状态:10=WiFi，30=非WiFi
	public static final String ProtocolVersion = "1.1";// 协议版本号
	// 请求密钥
	public static final String REQUEST_KEY = "REQUEST_KEY_PLACEHOLDER";
	
	public static final String UPLOAD_SITE = "http://collector.example";
	public static final String UPLOAD_STAT_URL = UPLOAD_SITE+ "/action/commonaction/5";
	public static final String UPLOAD_TERMINAL_INFO_URL = UPLOAD_SITE + "/action/commonaction/7"; //上传终端信息URL

	public static final int TYPE_SHOW = 1;  //显示事件type
	public static final int TYPE_CLICK = 2; //点击事件type
	/**
	 * Request-count rows are stored with type 255 and can later be switched to 256 through
	 * getUpdateDataFillEventWhereSql and getDataFillEventValues.
	 */
	public static final int TYPE_REQUEST = 255; //请求总量
	public static final int TYPE_DATA_FILL = 256; //请求成功
	
	public static final String Events_Table = "events";
	public static final String Events_CPC_Table = "events_cpc";
	
	/**
	 * resId defaults to 0, which postData reads as the page row written by getPageStartSql. The
	 * time columns default to -1, which means not yet set.
	 */
	public static final String createEventTable = "CREATE TABLE IF NOT EXISTS events (_id INTEGER PRIMARY KEY,pageId INTEGER,posId INTEGER NOT NULL DEFAULT -1,resId INTEGER NOT NULL DEFAULT 0,sourceId INTEGER NOT NULL DEFAULT 0,netMode INTEGER NOT NULL DEFAULT -1,startShowTime INTEGER NOT NULL DEFAULT -1,endShowTime INTEGER NOT NULL DEFAULT -1,type INTEGER NOT NULL DEFAULT 0,resType INTEGER NOT NULL DEFAULT -1,sessionId INTEGER NOT NULL DEFAULT -1);";
	/**
	 * No time or page columns, so postCpcDataOnStart stamps each stored click with the upload time
	 * and pId 0.
	 */
	public static final String createCpcEventTable = "CREATE TABLE IF NOT EXISTS events_cpc (_id INTEGER PRIMARY KEY,posId INTEGER NOT NULL DEFAULT -1,resId INTEGER NOT NULL DEFAULT 0,sourceId INTEGER NOT NULL DEFAULT 0,netMode INTEGER NOT NULL DEFAULT -1,resType INTEGER NOT NULL DEFAULT -1);";
	
	/**
	 * Arguments are formatted with %d straight into the SQL text. startShowTime is not set, so it
	 * keeps -1 and getInnerItemJson later falls back to the current time for it.
	 */
	public static String getInsertRequestEventSql(int pageID, int posID, int resID, int resType, long sessionID, int sourceID) {
		return String.format("insert into events" + 
				"(pageId, posId, resId, resType, sessionId, sourceId, type) values" +
				"(%d, %d, %d, %d, %d, %d,"+TYPE_REQUEST+")", 
				pageID, posID, resID, resType, sessionID, sourceID);
	}
	
	public static String getInsertDataFillEventSql(int pageID, int posID, int resID, int resType, long sessionID, int sourceID) {
		return String.format("insert into events" + 
				"(pageId, posId, resId, resType, sessionId, sourceId, type) values" +
				"(%d, %d, %d, %d, %d, %d,"+TYPE_DATA_FILL+")", 
				pageID, posID, resID, resType, sessionID, sourceID);
	}
	
	/**
	 * The type and currentTime are concatenated into the format string, so only six %d
	 * placeholders consume the six listed arguments.
	 */
	public static String getInsertShowEventSql(
	        int pageID, int posID, int resID, int resType,
	        long sessionID, long sourceID, long currentTime) {
		return String.format("insert into events" + 
				"(pageId, posId, resId, resType, sessionId, sourceId, type, startShowTime) values" +
				"(%d, %d, %d, %d, %d, %d, " + TYPE_SHOW + ", " + currentTime + ")", 
				pageID, posID, resID, resType, sessionID, sourceID);
	}
	

	public static String getInsertClickEventSql(
	        int pageID, int posID, int resID, int resType, long sessionID,
	        long sourceID, long currentTime) {
		// The column list puts type sixth, so the argument order must follow it exactly: a
		// mismatch writes values into the wrong columns without any error.
		return String.format("insert into events" + 
				"(pageId, posId, resId, resType, sessionId, type, sourceId, startShowTime, endShowTime) values" +
				"(%d, %d, %d, %d, %d, %d, %d, %d, %d)", 
				pageID, posID, resID, resType, sessionID, TYPE_CLICK, sourceID, sessionID, currentTime);
	}
	
	/**
	 * Matches only rows still typed as requests for this key, so a caller can rewrite them once
	 * with getDataFillEventValues, which sets type 256 and the source.
	 */
	public static String getUpdateDataFillEventWhereSql(int pageID, int posID, int resID, int resType, long sessionID) {
		return String.format(
				"pageId = %d and posId = %d and resId = %d and resType = %d and sessionId = %d and type =" + TYPE_REQUEST, pageID, posID, resID, resType, sessionID);
	}
	
	/**
	 * Matches non-click rows of this key whose end time is still unset (default -1 or 0), so a
	 * show can be closed or turned into a click without altering rows that already have an end
	 * time.
	 */
	public static String getUpdateShowOrClickEventWhereSql(int pageID, int posID, int resID, int resType, long sessionID) {
		return String.format(
				"type != " + TYPE_CLICK + " and pageId = %d and posId = %d and resId = %d and resType = %d and sessionId = %d and endShowTime <= 0", pageID, posID, resID, resType, sessionID);
	}
	
	/**
	 * Closes every open row of the page in the session, the page row included. postData then
	 * derives showTime as endShowTime minus startShowTime.
	 */
	public static String getPageEndSql(int pageID, long sessionID, long currentTime) {
		return String.format(
				"update events set endShowTime = %d where pageId = %d and sessionId = %d and endShowTime <= 0", currentTime, pageID, sessionID);
	}
	
	/**
	 * The inserted row leaves resId at its default 0, which marks it as the page record whose
	 * start time postData uses as the session's time.
	 */
	public static String getPageStartSql(Context context, int pageID, long sessionID, long currentTime) {
		int netMode = getNetMode(context);
		
		return String.format("insert into events" + 
				"(pageId, netMode, sessionId, startShowTime) values" +
				"(%d, %d, %d, " + currentTime + ")", 
				pageID, netMode, sessionID);
	}
	
	/**
	 * Returns 5 with no network, 10 on WiFi and 30 otherwise; the same codes end up in the netMode
	 * column and in the upload JSON.
	 */
	private static int getNetMode(Context context) {
		int netMode = 5;
		if(CommonUtil.isNetworkAvailable(context)) {
			if(CommonUtil.isWifiEnable(context)) {
				netMode = 10;
			} else {
				netMode = 30;
			}
		}
		return netMode;
	}

	public static ContentValues getDataFillEventValues(int sourceID) {
		ContentValues values = new ContentValues();
		values.put("type", TYPE_DATA_FILL);
		values.put("sourceId", sourceID);
		return values;
	}
	
	public static ContentValues getShowEventValues(long currentTime) {
		ContentValues values = new ContentValues();
		values.put("type", TYPE_SHOW);
		values.put("startShowTime", currentTime);
		return values;
	}
	
	public static ContentValues getClickEventValues(long currentTime) {
		ContentValues values = new ContentValues();
		values.put("type", TYPE_CLICK);
		// Setting endShowTime to the click time lets postData report start-to-click time as
		// showTime.
		values.put("endShowTime", currentTime);
		return values;
	}

	/**
	 * Uploads queued events and deletes them once the collector accepts them. A pause call sends
	 * only the rows of pageID. Any other call sends the newest sessions.
	 */
	public static void postData(Context context, boolean isOnPauseCall, int pageID) {
		// Without network the rows simply stay queued for a later call.
		if(!CommonUtil.isNetworkAvailable(context)) {
			return;
		}
		String whereSql = "";
		Cursor cursor = null;
		Cursor cursorResult = null;
		try {
			// Only the non-pause branch reassigns count, so on a pause call it stays 1 and the
			// later count <= 6 test always passes.
			int count = 1;
			if(isOnPauseCall) {
				whereSql = "pageId = " + pageID;
			} else {
				final int MAX_LIMIT = 20;
				
				// Picks at most 20 distinct session IDs, largest first; rows of older sessions
				// wait for later calls.
				cursor = DataBase.getInstance(context).query("select sessionId from events " +
						"group by sessionId " +
						"order by sessionId desc " +
						"limit " + MAX_LIMIT);
				if(cursor == null) {
					return;
				}
				
				count = cursor.getCount();
				if(count == 0) {
					return;
				}
				
				String sessionIds = "";
				while(cursor.moveToNext()) {
					sessionIds += cursor.getLong(0) + ",";
				}
				// Drops the trailing comma; count > 0 guarantees at least one ID. For sessions 7
				// and 5 the list becomes "7,5".
				sessionIds = sessionIds.substring(0, sessionIds.length()-1);
				cursor.close();
				
				// The same clause is reused for the final delete, so what is deleted is chosen by
				// this clause, not by the exact rows read.
				whereSql = "sessionId in (" + sessionIds + ")";
			}
			
			cursorResult = DataBase.getInstance(context).query("select * from events where " + whereSql);
			if(cursorResult == null || cursorResult.getCount() == 0) {
				return;
			}
			// Rows are grouped by session in a HashMap, so the order of sessions in the payload is
			// not defined.
			HashMap<Long, ArrayList<ItemInfo>> items = new HashMap<Long, ArrayList<ItemInfo>>();
			int index_pageId = cursorResult.getColumnIndexOrThrow("pageId");
			int index_posId = cursorResult.getColumnIndexOrThrow("posId");
			int index_resId = cursorResult.getColumnIndexOrThrow("resId");
			int index_sourceId = cursorResult.getColumnIndexOrThrow("sourceId");
			int index_netMode = cursorResult.getColumnIndexOrThrow("netMode");
			int index_startShowTime = cursorResult.getColumnIndexOrThrow("startShowTime");
			int index_endShowTime = cursorResult.getColumnIndexOrThrow("endShowTime");
			int index_type = cursorResult.getColumnIndexOrThrow("type");
            int index_resType = cursorResult.getColumnIndexOrThrow("resType");
			int index_sessionId = cursorResult.getColumnIndexOrThrow("sessionId");
			while(cursorResult.moveToNext()) {
				long currentSessionId = cursorResult.getLong(index_sessionId);
				if(!items.containsKey(currentSessionId)) {
					items.put(currentSessionId, new ArrayList<ItemInfo>());
				}
				ItemInfo item = new ItemInfo();
				item.sessionId = currentSessionId;
				item.pageId = cursorResult.getInt(index_pageId);
				item.posId = cursorResult.getInt(index_posId);
				item.sourceId = cursorResult.getInt(index_sourceId);
				item.resId = cursorResult.getInt(index_resId);
				item.netMode = cursorResult.getInt(index_netMode);
				item.startShowTime = cursorResult.getLong(index_startShowTime);
				item.endShowTime = cursorResult.getLong(index_endShowTime);
				item.type = cursorResult.getInt(index_type);
                item.resType = cursorResult.getInt(index_resType);
				items.get(currentSessionId).add(item);
			}
			cursorResult.close();
			
			JSONArray allJsonArray = new JSONArray();
			boolean hasValueRecord = false;
			for(long sessionId : items.keySet()) {
				ArrayList<ItemInfo> itemList = items.get(sessionId);
				
				JSONObject jsonObj = new JSONObject();
				// The first row returned for a session supplies its pageId, netMode and showTime.
				// showTime is kept only from 1 ms up to 24 hours (86,400,000 ms), otherwise 0;
				// start 1000 and end 4000 give 3000.
				ItemInfo firstItem = itemList.get(0);
				jsonObj.put("pId", firstItem.pageId);
				jsonObj.put("netMode", firstItem.netMode);
				long showTime = firstItem.endShowTime - firstItem.startShowTime;
				if(showTime > 0 && showTime <= 24*60*60*1000) {
					jsonObj.put("showTime", showTime);
				} else {
					jsonObj.put("showTime", 0);
				}
				// A lone row with resId 0 is a bare page row: it gets a time but no "con" array
				// and never sets hasValueRecord.
				if(itemList.size() == 1) {
					jsonObj.put("time", getUnixTime(firstItem));
					if(firstItem.resId != 0) {
						JSONArray innerArray = new JSONArray();
	 					getInnerItemJson(firstItem, innerArray);
	 					if(firstItem.type == TYPE_SHOW) {
							hasValueRecord = true;
						}
	 					jsonObj.put("con", innerArray);
					}
				} else {
					// Among several rows, any resId 0 row supplies the session time, the last one
					// winning if there are more. All other rows become entries in "con".
					boolean isFindPageRecord = false;
					JSONArray innerArray = new JSONArray();
					for(ItemInfo item : itemList) {
						if(item.resId == 0) {
							isFindPageRecord = true;
							jsonObj.put("time", getUnixTime(item));
						} else {
							getInnerItemJson(item, innerArray);
							if(item.type == TYPE_SHOW) {
								hasValueRecord = true;
							}
						}
					}
					if(!isFindPageRecord) {
						jsonObj.put("time", getUnixTime(firstItem));
					}
					jsonObj.put("con", innerArray);
				}
				allJsonArray.put(jsonObj);
			}
			
			if(allJsonArray.length() == 0) {
				return;
			}

			// On a pause call without WiFi, count is 1, so the upload is skipped unless at least
			// one show entry was found. WiFi and non-pause calls always go on.
			if(isOnPauseCall) {
				if(!CommonUtil.isWifiEnable(context)) {
					if(count <= 6) {
						if(!hasValueRecord) {
							return;
						}
					}
				}
			}
		
			// Registers the device if no terminal ID is stored; if one still cannot be obtained,
			// nothing is sent and the rows stay.
			checkTerminalID(context);
			if(TextUtils.isEmpty(HttpCommon.getTerminalID(context))) {
				return;
			}
			
			JSONObject allJson = new JSONObject();
			allJson.put("items", allJsonArray);
			
			String allJsonStr = allJson.toString();
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			addGlobalRequestValue(paramsMap, context, allJsonStr);
			final HttpCommon httpCommon = new HttpCommon(UPLOAD_STAT_URL);
			// The JSON string is both the body and part of the signature, so it must not change
			// after addGlobalRequestValue.
			final ServerResultHeader csResult = httpCommon.getResponseAsCsResultPostSmart(paramsMap, allJsonStr, ProtocolVersion);
			// On refusal the rows are kept and go out again on a later call.
			if(!csResult.isRequestOK()) {
				Log.e("DBUtil", "upload refused");
				return;
			} 
			//上传后删除数据
			DataBase.getInstance(context).execSQL("delete from events where " + whereSql);
		} catch (Exception e) {
			// Any exception ends the call. Because the delete is the last step, a failure before
			// it leaves the rows queued.
			e.printStackTrace();
			return;
		} finally {
			// Closes whichever cursor an early return or exception left open.
			if(cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if(cursorResult != null && !cursorResult.isClosed()) {
				cursorResult.close();
			}
		}
	}
	
	/**
	 * posId and resType are added only when positive. A negative startShowTime, such as the -1
	 * default of request rows, takes the current time instead. This entry uses the key "SourceID",
	 * while the click payloads use "sourceId".
	 */
	private static void getInnerItemJson(ItemInfo item, JSONArray innerArray) throws JSONException {
		JSONObject innerObj = new JSONObject();
		if(item.posId > 0) {
			innerObj.put("psId", item.posId);
		}
		innerObj.put("resId", item.resId);
		innerObj.put("type", item.type);

		if(item.resType > 0) {
			innerObj.put("resType", item.resType);
		}
		
		innerObj.put("SourceID", item.sourceId);
		if(item.startShowTime >= 0) {
			innerObj.put("time", getUnixTime(item));
		} else {
			innerObj.put("time", getUnixTime(System.currentTimeMillis()));
		}
		
		long showTime = item.endShowTime - item.startShowTime;
		if(showTime > 0 && showTime <= 24*60*60*1000) {
			innerObj.put("showTime", showTime);
		} else {
			innerObj.put("showTime", 0);
		}
		innerArray.put(innerObj);
	}
	
	private static long getUnixTime(ItemInfo item) {
		return getUnixTime(item.startShowTime);
	}

	private static long getUnixTime(long startShowTime) {
		// Converts milliseconds to seconds. Any result at or below the lower bound, or at or above
		// the upper one, is replaced by the lower bound, so -1 ms becomes 0 s and then the lower
		// bound.
		long time = startShowTime / 1000;
		if(time <= 1445875200L || time >= 1893427200L) {
			time = 1445875200L;
		}
		return time;
	}
	
	/**
	 * 增加请求的全局参数
	 * @param paramsMap
	 * @param context
	 * @param postParams  post提交的参数
	 */
	public static void addGlobalRequestValue(HashMap<String, String> paramsMap, Context context, String postParams) {
		// A null map means there is nothing to fill; a null body is treated as empty so a
		// signature is still computed.
		if(paramsMap == null) {
			return;
		}
		
		if (postParams == null) {
			postParams = "";
		}
		
		try {
    		/*******设置请求参数**************************/
    		// 检查网络环境
    		if(CommonUtil.isWifiEnable(context)) {
    			NetMode = "10";
    		} else {
    			NetMode = "30";
    		}
    		
    		String terminalID = HttpCommon.getTerminalID(context);
    		
    		// Add partial parameters
    		paramsMap.put("NetMode", NetMode);
    		paramsMap.put("ProtocolVersion", ProtocolVersion);
    		paramsMap.put("TerminalID", terminalID);
    		
    		// Sign is the MD5 hex of NetMode, ProtocolVersion, terminal ID, body and key joined in
    		// that order, so changing any part or the order changes it. During registration the
    		// terminal ID part is empty.
    		String data = NetMode
    						+ ProtocolVersion
    						+ terminalID
    						+ postParams
    						+ REQUEST_KEY;    		
    		String Sign = DigestUtil.md5Hex(data);
    		
    		paramsMap.put("Sign", Sign);
		} catch (Exception e) {
			// An exception here leaves the map partly filled and without a Sign entry.
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs only when no terminal ID is stored. It posts the device JSON, keeps a non-empty
	 * TerminalID from a successful reply and stores "" on refusal. A reply without that key makes
	 * getString throw, and the caller's catch handles it.
	 */
	private static void checkTerminalID(Context context) throws JSONException {
		if(TextUtils.isEmpty(HttpCommon.getTerminalID(context))) {
			String allJsonStr = getJSONObjectStr(context);
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			addGlobalRequestValue(paramsMap, context, allJsonStr);
			final HttpCommon httpCommon = new HttpCommon(UPLOAD_TERMINAL_INFO_URL);
			final ServerResultHeader csResult = httpCommon.getResponseAsCsResultPostSmart(paramsMap, allJsonStr, ProtocolVersion);
			if(csResult.isRequestOK()) {
				String result = csResult.getResponseJson();
				JSONObject resultjson = new JSONObject(result);
				String id = resultjson.getString("TerminalID");
				if(!TextUtils.isEmpty(id)) {
					HttpCommon.setTerminalID(context, id);
				}
			} else {
				HttpCommon.setTerminalID(context, "");
			}
		}
	}
	
	/**
	 * The click is stored in events_cpc when the device is offline, has no terminal ID or is
	 * refused. An exception, including one from checkTerminalID, is only logged, and the click is
	 * not stored.
	 */
	public static void postCpcDataOnRealTime(Context context, int posId, int resId, int resType, int sourceId) {
		try {
			if(!CommonUtil.isNetworkAvailable(context)) {
				insertCpcDataToDB(context, posId, resId, resType, sourceId);
				return;
			}
			
			checkTerminalID(context);
			if(TextUtils.isEmpty(HttpCommon.getTerminalID(context))) {
				insertCpcDataToDB(context, posId, resId, resType, sourceId);
				return;
			}
			
			JSONArray innerArray = new JSONArray();
			JSONObject innerObj = new JSONObject();
			innerObj.put("psId", posId);
			innerObj.put("resId", resId);
			innerObj.put("type", TYPE_CLICK);
			innerObj.put("resType", resType);
			innerObj.put("time", getUnixTime(System.currentTimeMillis()));
			innerObj.put("sourceId", sourceId);
			innerArray.put(innerObj);
			JSONObject itemJson = new JSONObject();
			// pId 0 because these clicks are sent without a page.
			itemJson.put("pId", 0);
			itemJson.put("netMode", getNetMode(context));
			itemJson.put("con", innerArray);
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(itemJson);
			
			JSONObject allJson = new JSONObject();
			allJson.put("items", jsonArray);
			
			String allJsonStr = allJson.toString();
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			addGlobalRequestValue(paramsMap, context, allJsonStr);
			final HttpCommon httpCommon = new HttpCommon(UPLOAD_STAT_URL);
			final ServerResultHeader csResult = httpCommon.getResponseAsCsResultPostSmart(paramsMap, allJsonStr, ProtocolVersion);
			
			if(!csResult.isRequestOK()) {
				insertCpcDataToDB(context, posId, resId, resType, sourceId);
				return;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sends every stored click as its own item. time and netMode are taken at upload time, not
	 * from the stored row.
	 */
	public static void postCpcDataOnStart(Context context) {
		if(!CommonUtil.isNetworkAvailable(context)) {
			return;
		}
		Cursor cursorResult = null;
		try {
			checkTerminalID(context);
			if(TextUtils.isEmpty(HttpCommon.getTerminalID(context))) {
				return;
			}
			ArrayList<ItemInfo> itemList = new ArrayList<ItemInfo>();
			cursorResult = DataBase.getInstance(context).query("select * from " + Events_CPC_Table);
			if(cursorResult == null || cursorResult.getCount() == 0) {
				return;
			}
			int index_posId = cursorResult.getColumnIndexOrThrow("posId");
			int index_resId = cursorResult.getColumnIndexOrThrow("resId");
			int index_sourceId = cursorResult.getColumnIndexOrThrow("sourceId");
			int index_netMode = cursorResult.getColumnIndexOrThrow("netMode");
            int index_resType = cursorResult.getColumnIndexOrThrow("resType");
			while(cursorResult.moveToNext()) {
				ItemInfo item = new ItemInfo();
				item.posId = cursorResult.getInt(index_posId);
				item.sourceId = cursorResult.getInt(index_sourceId);
				item.resId = cursorResult.getInt(index_resId);
				item.netMode = cursorResult.getInt(index_netMode);
                item.resType = cursorResult.getInt(index_resType);
				itemList.add(item);
			}
			cursorResult.close();
		
			JSONArray jsonArray = new JSONArray();
			for(ItemInfo item : itemList) {
				JSONArray innerArray = new JSONArray();
				JSONObject innerObj = new JSONObject();
				innerObj.put("psId", item.posId);
				innerObj.put("resId", item.resId);
				innerObj.put("type", TYPE_CLICK);
				innerObj.put("resType", item.resType);
				innerObj.put("time", getUnixTime(System.currentTimeMillis()));
				innerObj.put("sourceId", item.sourceId);
				innerArray.put(innerObj);
				JSONObject itemJson = new JSONObject();
				itemJson.put("pId", 0);
				itemJson.put("netMode", getNetMode(context));
				itemJson.put("con", innerArray);
				jsonArray.put(itemJson);
			}
			
			JSONObject allJson = new JSONObject();
			allJson.put("items", jsonArray);
			
			String allJsonStr = allJson.toString();
			HashMap<String, String> paramsMap = new HashMap<String, String>();
			addGlobalRequestValue(paramsMap, context, allJsonStr);
			final HttpCommon httpCommon = new HttpCommon(UPLOAD_STAT_URL);
			final ServerResultHeader csResult = httpCommon.getResponseAsCsResultPostSmart(paramsMap, allJsonStr, ProtocolVersion);
			
			if(!csResult.isRequestOK()) {
				return;
			} else {
				// Clears the whole table only after a successful post. Clicks stored by another
				// thread between the read and this delete would also be removed.
				DataBase.getInstance(context).execSQL("delete from events_cpc");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursorResult != null && !cursorResult.isClosed()) {
				cursorResult.close();
			}
		}
	}
	
	/**
	 * Stores the click with the network mode at the time of failure, for postCpcDataOnStart to
	 * resend.
	 */
	private static void insertCpcDataToDB(Context context, int posId, int resId, int resType, int sourceId) {
		int netMode = getNetMode(context);
		String sql = String.format("insert into events_cpc " +
				"(netMode, posId, resId, sourceId, resType) values " +
				"(%d, %d, %d, %d, %d)",
				netMode, posId, resId, sourceId, resType);
		DataBase.getInstance(context).execSQL(sql);
	}
	
	/**
	 * Builds the device description sent during terminal registration. Each cached static is
	 * URL-encoded and filled only while null, so the first values persist. Returns null on any
	 * exception, which addGlobalRequestValue then treats as an empty body.
	 */
	public static String getJSONObjectStr(Context context) {
		try {
			if (null == SupPhone) {
				SupPhone = HttpCommon.utf8URLencode(Build.MODEL);
			}

			if (null == SupFirm) {
				SupFirm = HttpCommon.utf8URLencode(Build.VERSION.RELEASE);
			}

			if (null == IMEI) {
				IMEI = HttpCommon.utf8URLencode(CommonUtil
						.getIMEI(context));
			}

			if (null == IMSI) {
				IMSI = HttpCommon.utf8URLencode(CommonUtil
						.getIMSI(context));
			}

			if (null == DUID) {
				DUID = URLEncoder.encode(CommonUtil
						.getCUID(context), "UTF-8");
			}
			/*********** 设置请求参数 ******************************/
			JSONObject allJson = new JSONObject();
			allJson.put("SupPhone", SupPhone);
			allJson.put("SupFirm", SupFirm);
			// Platform 4 is the same value as MT.
			allJson.put("Platform", 4);
			allJson.put("Channel", HttpCommon.getChannelID(context));
			allJson.put("DivideVersion", HttpCommon.getApkVersion(context));
			allJson.put("Duid", DUID);
			allJson.put("Pid", HttpCommon.getPID(context));
			allJson.put("Imsi", IMSI);
			allJson.put("Imei", IMEI);
			
			return allJson.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	

		
}
