/*
 * Wraps a list of ObjectItemVIDOfflineSaveDataInDevice items for JSON. items stays null, and so is
 * left out of the JSON, until assigned.
 */
package com.cynelin.vivimass.model;

import com.google.gson.Gson;
import com.cynelin.vivimass.db.ObjectItemVIDOfflineSaveDataInDevice;

import java.util.ArrayList;

public class OjbectOfflineEncrypt {

    public ArrayList<ObjectItemVIDOfflineSaveDataInDevice> items;


    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

}
