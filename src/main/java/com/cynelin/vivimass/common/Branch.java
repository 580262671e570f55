/*
 * Holds one branch record in public fields; the constructor sets every field except NAME_EN, which
 * stays null.
 */
package com.cynelin.vivimass.common;

public class Branch {
	public int ID;
	public int PROVINCE_ID;
	public String CODE;
	public String NAME_VI;
	public String NAME_EN;
	public int PARENT_ID;
	
	public String SMS;
	public Branch(int id, String name, String code, int provinceId, int parentId, String sms) {
		SMS = sms;
		ID = id;
		CODE = code;
		NAME_VI = name;
		PROVINCE_ID = provinceId;
		PARENT_ID = parentId;
	}
}
