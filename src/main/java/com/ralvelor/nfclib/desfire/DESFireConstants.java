package com.ralvelor.nfclib.desfire;

/** Constants of the DESFire NDEF (T4T) application and of ISO file selection. */
public final class DESFireConstants {
    /** NDEF Tag Application DF name D2760000850101 (NFC Forum T4T). */
    public static final byte[] NDEF_APP_DFNAME = {(byte) 0xD2, 0x76, 0x00, 0x00, (byte) 0x85, 0x01, 0x01};
    /** ISO file ID of the NDEF application, E110. */
    public static final byte[] NDEF_APP_FID = {(byte) 0xE1, 0x10};
    /** ISO file ID of the capability container file, E103. */
    public static final byte[] NDEF_FID_CC = {(byte) 0xE1, 0x03};
    /** ISO file ID of the NDEF data file, E104. */
    public static final byte[] NDEF_FID_DATA = {(byte) 0xE1, 0x04};

    private DESFireConstants() {
    }

    public enum CipherMode { ENCRYPT, DECRYPT }

    /** Kind of the last ISO-selected file: master file, dedicated file, elementary file. */
    public enum SELECTED_ISO_FILE_TYPE { MF, DF, EF }
}
