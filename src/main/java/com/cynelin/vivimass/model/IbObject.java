/*
 * Wraps one Msg; Gson serializes the Msg fields even though Msg has no toString.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class IbObject {
	public Msg msg;
	@Override
	public String toString() {
		final Gson gson = new Gson();
		return gson.toJson(this);
	}
}
