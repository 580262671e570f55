/*
 * Holds an owner phone, with type and VMApp both defaulting to 1, rendered as JSON through Gson.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectSearchAccUsedInput {

	public String phoneOwner;
	public int type = 1;
	public int VMApp = 1;
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

}
