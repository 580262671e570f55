/*
 * Holds one bank row. The six-argument constructor sets both names, while the five-argument one
 * fills only NAME_VI, leaving NAME_EN null so that Gson leaves it out of toString.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class Bank {
	public String SMS;
	public int ID;
	public int CODE;
    public String NAME_VI;
    public String NAME_EN;
    public int ORDER;
    
    public Bank(int id, int code, String NameVV, String NameEN, String sms, int order) {
    	SMS = sms;
    	ID = id;
    	CODE = code;
    	ORDER = order;
    	NAME_EN = NameEN;
    	NAME_VI = NameVV;
	}
    
    public Bank(int id, int code, String Name, String sms, int order) {
    	SMS = sms;
    	ID = id;
    	CODE = code;
    	ORDER = order;
    	NAME_VI = Name;
	}

	@Override
	public String toString() {
		final Gson gson = new Gson();
		return gson.toJson(this);
	}
}
