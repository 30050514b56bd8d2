/*
 * Stand-in for HttpCommon of the outside common library com.felink.sdk.common, which no registry
 * serves: written from the SDK's calls, with only the members it uses. Requests go out through
 * HttpURLConnection, so the JVM's proxy settings apply to them.
 */
package com.felink.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpCommon {
	private static int pid;
	private static String channelId;
	private static String apkVersion;

	private final String url;

	public HttpCommon(String url) {
		this.url = url;
	}

	public static void init(Context context, int pId, String chId) {
		pid = pId;
		channelId = chId;
	}

	public static int getPID(Context context) {
		return pid;
	}

	public static String getChannelID(Context context) {
		return channelId;
	}

	/** Reads the app's version name again. */
	public static void resetDevideVersion(Context context) {
		try {
			apkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			apkVersion = "";
		}
	}

	public static String getApkVersion(Context context) {
		return apkVersion;
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("felink_sdk_common", Context.MODE_PRIVATE);
	}

	/** The ID the collector gave this device, or empty when it has none. */
	public static String getTerminalID(Context context) {
		return prefs(context).getString("TerminalID", "");
	}

	public static void setTerminalID(Context context, String terminalId) {
		prefs(context).edit().putString("TerminalID", terminalId).commit();
	}

	public static String utf8URLencode(String text) {
		return text == null ? "" : URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/**
	 * POSTs body to this url with each entry of params as a request header. A request that fails
	 * gives a result that is not OK rather than an exception.
	 */
	public ServerResultHeader getResponseAsCsResultPostSmart(Map<String, String> params, String body,
			String protocolVersion) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			for (Map.Entry<String, String> param : params.entrySet()) {
				connection.setRequestProperty(param.getKey(), param.getValue());
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write((body == null ? "" : body).getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
			if (in == null) {
				return new ServerResultHeader(code, "");
			}
			try (InputStream stream = in) {
				return new ServerResultHeader(code, new String(stream.readAllBytes(), StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			return new ServerResultHeader(-1, null);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
