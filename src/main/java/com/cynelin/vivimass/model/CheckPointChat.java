/*
 * Plain holder of appId, idDoiTac, time, funcId and id, which toString writes out as JSON through
 * Gson.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class CheckPointChat {

	public int appId;
	public String idDoiTac;
	public long time;
	public int funcId;
	public String id;

	@Override
	public String toString() {
		final Gson gson = new Gson();
		return gson.toJson(this);
	}
}
