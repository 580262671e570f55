/*
 * Named integer result codes for callers to compare a response code against.
 */
package com.cynelin.vivimass.model;

public class RootCodeResult {
    public static final int ROOT_SUCCESS = 1;
    public static final int SUCCESS_LOGIN = 5000; // LOGIN OK
    public static final int SUCCESS_UPDATE_PASS = 5003; // update ok
    public static final int SUCCESS = 9000;
}
