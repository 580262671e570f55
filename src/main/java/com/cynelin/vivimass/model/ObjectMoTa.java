/*
 * Holds two lists, both created empty with each instance, and a ThongTinDauThu reference that
 * stays null until set. toString serialises all of them through Gson.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

import java.util.ArrayList;

public class ObjectMoTa {
	public ArrayList<ThongTinGoiKenh> thongTinGoiKenh = new ArrayList<ThongTinGoiKenh>();
	public ArrayList<Object> thongTinThanhToan = new ArrayList<Object>();
	public ThongTinDauThu thongTinDauThu;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
