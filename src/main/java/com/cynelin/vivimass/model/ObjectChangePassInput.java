/*
 * Holds user, pass and newPass as Strings; any left null is dropped from the JSON that toString
 * produces.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectChangePassInput {
    public String user;
    public String pass;
    public String newPass;

    public ObjectChangePassInput() {
    }
    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }
}
