/*
 * Groups an id, owner phone, type and authentication fields, rendered as JSON by Gson. companyCode
 * starts as an empty string, so it is kept unless set to null.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectDeleteAccUsedInput {

	public String id;
	public String phoneOwner;
	public String companyCode = "";
	public int type;
	public int appId;

	public int typeAuthenticate;
	public String token;
	public String otpConfirm;
	public int VMApp = 1;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

}
