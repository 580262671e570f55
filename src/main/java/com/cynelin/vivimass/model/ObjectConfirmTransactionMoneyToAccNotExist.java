/*
 * Holds a source and destination account, with VMApp defaulting to 1, and renders them as JSON via
 * Gson.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class ObjectConfirmTransactionMoneyToAccNotExist {
    public String fromAcc = "";
    public String toAcc = "";
    public int VMApp = 1;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
