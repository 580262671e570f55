/*
 * Groups int result codes as constants; the class holds no state or methods.
 */
package com.cynelin.vivimass.model;

public class CodeResult {

    public static final int SUCCESS = 1;
    public static final int SUCCESS_LOGIN = 5000;
    public static final int SUCCESS_UPDATE_PASS = 5003;
}
