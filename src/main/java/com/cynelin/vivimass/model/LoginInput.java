/*
 * Login request whose companyCode, type and CynelinMH default to "", 1 and 1; user and pass stay
 * null, and so stay out of the JSON, until set.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class LoginInput {
    public String user;
    public String pass;
    public String companyCode = "";
    public int type = 1;
    public int CynelinMH = 1;

    public LoginInput() {
    }
    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }
}
