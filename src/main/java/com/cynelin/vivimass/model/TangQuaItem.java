/*
 * Gson data class whose amount, message and name each nest a TangQuaContent, so toString emits
 * them as nested JSON objects.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class TangQuaItem {

    public int id;
    public int status;
    public TangQuaContent amount;
    public TangQuaContent message;
    public String image;
    public TangQuaContent name;
    public int type;
    public int pos;

    public String toString() {
        return new Gson().toJson(this);
    }
}
