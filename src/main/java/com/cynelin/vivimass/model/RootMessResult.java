/*
 * Generic response whose untyped result is filled by Gson with maps, lists or primitives.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class RootMessResult {
    public int msgCode;
    public String msgContent;
    public Object result;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
