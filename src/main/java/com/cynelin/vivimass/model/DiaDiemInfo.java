/*
 * Serializable place with an id, a name and coordinates, plus an arrSub list of child places of
 * the same type. Both constructors leave arrSub null, so Gson omits it.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

public class DiaDiemInfo implements Serializable {
	public int id;
	public String name;
	public double latitude;
	public double longtitude;
	public ArrayList<DiaDiemInfo> arrSub;

	public DiaDiemInfo(int nId, String sName, double dLat, double dLong){
		arrSub = null;
		id = nId;
		name = sName;
		latitude = dLat;
		longtitude = dLong;
	}

	/**
	 * Same as the four-argument constructor, but with id fixed at 0.
	 */
	public DiaDiemInfo(String sName, double dLat, double dLong){
		arrSub = null;
		id = 0;
		name = sName;
		latitude = dLat;
		longtitude = dLong;
	}

	@Override
	public String toString() {
		final Gson gson = new Gson();
		return gson.toJson(this);
	}
}
