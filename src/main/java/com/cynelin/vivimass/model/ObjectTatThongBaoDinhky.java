/*
 * Holds id, user, session and authentication fields for Gson. appId starts null and is omitted
 * until assigned, while VMApp has no default and serialises as 0.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectTatThongBaoDinhky {
    public int VMApp;
    public String id;
    public String user;
    public Integer appId = null;
    public String session;
    public String token;
    public String otpConfirm;
    public int typeAuthenticate;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
