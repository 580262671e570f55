/*
 * Plain holder of ID, NAME_VI and PARENT_ID, all set by its only constructor; it has no toString
 * override.
 */
package com.cynelin.vivimass.model;

public class LoaiThe {
	public int ID;
    public String NAME_VI;
    public int PARENT_ID;
    public LoaiThe(int id, String NameVV, int parentID) {
    	ID = id;
    	NAME_VI = NameVV;
    	PARENT_ID = parentID;
	}
}
