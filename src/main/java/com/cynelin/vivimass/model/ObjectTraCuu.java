/*
 * Wraps a lookup response (code, message and one ObjectTraCuuResutl) and prints it as JSON.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectTraCuu {

    public int msgCode;
    public String msgContent;
    public ObjectTraCuuResutl result;




    @Override
    public String toString() {
        return new Gson().toJson(ObjectTraCuu.this);
    }
}
