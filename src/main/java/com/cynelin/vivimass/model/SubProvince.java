/*
 * Plain holder of a name, lat and lng strings, a selection flag and PARRENT_ID. The constructor
 * sets all five fields, so isChecked always takes the argument.
 */
package com.cynelin.vivimass.model;

public class SubProvince {
    public String NAME;
    public String LAT;
    public String LNG;
    public boolean isChecked = false;
    public int PARRENT_ID;


    public SubProvince(String name, String lat, String lng, boolean isCheck, int parrentId) {
        LNG = lng;
        LAT = lat;
        this.NAME = name;
        this.isChecked = isCheck;
        this.PARRENT_ID = parrentId;
    }

}
