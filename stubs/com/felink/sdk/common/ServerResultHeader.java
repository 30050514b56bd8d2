/*
 * Stand-in for ServerResultHeader of the outside common library com.felink.sdk.common, which no
 * registry serves: the result of one HttpCommon request, with only the members the SDK calls.
 */
package com.felink.sdk.common;

public class ServerResultHeader {
	private final int responseCode;
	private final String responseJson;

	/** responseCode is the HTTP status, or -1 when the request did not get an answer. */
	public ServerResultHeader(int responseCode, String responseJson) {
		this.responseCode = responseCode;
		this.responseJson = responseJson;
	}

	public boolean isRequestOK() {
		return responseCode == 200;
	}

	public String getResponseJson() {
		return responseJson;
	}
}
