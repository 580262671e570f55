package com.cynelin.vivimass.model;

import java.util.List;

/**
 * Province record. CHILDS holds SubProvince entries and is null unless assigned.
 */
public class Province {
    public int ID;
    public String NAME_EN;
    public String NAME_VI;
    public String LAT;
    public String LNG;
    public String SMS;
    public int ORDER;
    public boolean isChecked = false;
    public List<SubProvince> CHILDS;
    public int CODE;

    /**
     * Instantiates a new Province.
     *
     * @param id the id
     * @param code the code
     * @param name the name
     * @param sms the sms
     * @param order the order
     */
    public Province(int id, int code, String name, String sms, int order) {
        // Leaves NAME_EN, LAT, LNG and CHILDS null, and isChecked false.
        this.ID = id;
        this.NAME_VI = name;
        this.CODE = code;
        this.SMS = sms;
        this.ORDER = order;
    }

    /**
     * Instantiates a new Province.
     *
     * @param id the id
     * @param code the code
     * @param name the name
     * @param sms the sms
     * @param order the order
     * @param latLogo the lat logo
     * @param lnglogo the lnglogo
     */
    public Province(int id, int code, String name, String sms, int order, String latLogo, String lnglogo) {
        // Like the short constructor but also sets LAT and LNG. NAME_EN stays null.
        this.ID = id;
        this.NAME_VI = name;
        this.CODE = code;
        this.SMS = sms;
        this.ORDER = order;
        this.LAT = latLogo;
        this.LNG = lnglogo;
    }

    /**
     * Instantiates a new Province.
     *
     * @param id the id
     * @param code the code
     * @param name the name
     * @param sms the sms
     * @param order the order
     * @param latLogo the lat logo
     * @param lnglogo the lnglogo
     * @param isChecked the is checked
     */
    public Province(int id, int code, String name, String sms, int order, String latLogo, String lnglogo, boolean isChecked) {
        // The only constructor that can set isChecked. NAME_EN and CHILDS stay null.
        this.ID = id;
        this.NAME_VI = name;
        this.CODE = code;
        this.SMS = sms;
        this.ORDER = order;
        this.LAT = latLogo;
        this.LNG = lnglogo;
        this.isChecked = isChecked;
    }
}
