package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class SaoKeInput {
    /**
     * Both dates default to 0 unless set.
     */
    public long fromDate = 0;
    public long toDate = 0;
    public int type; // loai giao dich
    public String phone; // sdt can tra cuu
    public int start;
    /**
     * start defaults to 0 and limit to 100. VMApp and CynelinMH are sent as 1.
     */
    public int limit = 100;
    public int typeTrans;
    public int VMApp = 1;
    public String searchTextQR;
    public int CynelinMH = 1;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
