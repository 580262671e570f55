/*
 * Package-private byte-array constants shared across the icode classes.
 */
package com.ralvelor.nfclib.icode;

interface IcodeConstants {
    public static final byte[] EMPTY_BYTES = {};
    public static final byte[] AUTH_HEADER = {-38, -125};
    public static final byte[] SUCCESS_BYTES = {-89};
}
