/*
 * Holds a list of notification items with a code, a message and two counts that default to 0,
 * rendered as JSON by toString.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ObjectContentNotification {

	public ArrayList<ObjectFomulaMess> result;
	public int msgCode;
	public String msgContent;
	public int total = 0;
	public int totalAll = 0;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

}
