/*
 * Holds phone, email and a fromDate–toDate range as longs, with VMApp and CynelinMH defaulting to
 * 1, all serialised to JSON by Gson.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectSendAllMail {

    public String phone;
    public String email;
    public int VMApp = 1;
    public int CynelinMH = 1;
    public long fromDate;
    public long toDate;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
