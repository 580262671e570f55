/*
 * Generic response envelope. Because result is typed Object, Gson parses a JSON object there into
 * a map and JSON numbers into doubles.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class MessResult {
	public int msgCode;
	public String msgContent;
	public String msgContent_en;
	public Object result;
	@Override
	public String toString() {
		final Gson gson = new Gson();
		return gson.toJson(this);
	}
}
