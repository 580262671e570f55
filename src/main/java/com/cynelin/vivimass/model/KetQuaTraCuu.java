/*
 * Wraps a NoiDungTraCuu under the aps key, created up front so that a fresh instance serializes
 * with its defaults.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class KetQuaTraCuu{
	public NoiDungTraCuu aps = new NoiDungTraCuu();
	public KetQuaTraCuu(){}
	@Override
	public String toString() {
		final Gson gson = new Gson();
		return gson.toJson(this);
	}
}
