/*
 * Card snapshot with ids, a checksum, file4Content and two int money values, printed as JSON by
 * toString.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;

public class OjbectOfflineThe {

    public String uId;
    public String idVid;
    public String checkSum;
    public String file4Content;
    public int moneyValueOnlineCard;
    public int moneyValueOfflineCard;

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
