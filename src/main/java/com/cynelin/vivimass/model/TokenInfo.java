/*
 * Int codes for a token type; only 0, 1 and 3 are defined.
 */
package com.cynelin.vivimass.model;

public class TokenInfo {

    //Loại token
    public static final int none = 0;
    public static final int hardToken = 1;
    public static final int softToken = 3;
}
