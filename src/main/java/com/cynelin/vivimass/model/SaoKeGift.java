/*
 * Statement query for a phone, type and date range, paged by start, with limit 100 and VMApp 1 by
 * default.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class SaoKeGift {

    public long fromDate;
    public int type;
    public String phone;
    public int start;
    public long toDate;
    public int limit = 100;
    public int VMApp = 1;

    @Override
    public String toString() {
        return new Gson().toJson(SaoKeGift.this);
    }
}
