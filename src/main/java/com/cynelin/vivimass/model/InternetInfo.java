/*
 * Holds user, maNhaCungCap and maThueBao; the constructor sets VMApp to 1, so a fresh instance
 * serializes with VMApp 1.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class InternetInfo {
	public String user;
	public int maNhaCungCap;
	public String maThueBao;
	public int VMApp;

	public InternetInfo(){
		this.VMApp = 1;
	}
	@Override
	public String toString() {
		final Gson gson = new Gson();
		return gson.toJson(this);
	}
}
