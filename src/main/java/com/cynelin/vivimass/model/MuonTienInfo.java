/*
 * Holds fromAcc, toAcc, amount, message, token and otpConfirm. The constructor sets VMApp to 1 and
 * leaves the rest at Java defaults, so the strings stay null until set.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class MuonTienInfo {
    public int VMApp;
    public String fromAcc;
	public String toAcc;
	public double amount;
	public String message;
	public String token;
	public String otpConfirm;
	public int typeAuthenticate;
	public int appId;

	public MuonTienInfo(){
		this.VMApp = 1;
	}
	@Override
	public String toString() {
		final Gson gson = new Gson();
		return gson.toJson(this);
	}
}
