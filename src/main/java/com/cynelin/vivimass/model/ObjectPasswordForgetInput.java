/*
 * Holds a phone number and a new password, rendered as JSON by Gson in toString.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectPasswordForgetInput {

    public String phone;
    public String newPass;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
